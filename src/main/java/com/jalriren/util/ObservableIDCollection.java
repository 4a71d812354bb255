package com.jalriren.util;

public final class ObservableIDCollection {

	/**
	 * True when the other value brings a new detail: it is set and differs from the current one.
	 */
	public static boolean shouldUpdate(final String current, final String other) {
		return other != null && !other.equals(current);
	}

}
