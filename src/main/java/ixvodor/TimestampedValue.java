package ixvodor;

import java.util.Date;

/**
 * Pairs a date with a label. Both fields are public and mutable.
 */
public final class TimestampedValue {
	public TimestampedValue(final Date d, final String value) {
		this.timestamp = d;
		this.label = value;
	}
	public Date timestamp;
	public String label;
}
