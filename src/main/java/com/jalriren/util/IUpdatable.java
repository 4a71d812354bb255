package com.jalriren.util;

/**
 * A record that can take newer details from another record of its kind.
 */
public interface IUpdatable {
	/**
	 * Takes the other record's details.
	 */
	void copy(Object other);

	/**
	 * True when the other record brings details this one should take.
	 */
	boolean shouldUpdate(Object other);
}
