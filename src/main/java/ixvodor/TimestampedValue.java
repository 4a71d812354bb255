/*
 * Pairs a date with a text label in two public, mutable fields.
 */
package ixvodor;

import java.util.Date;

public final class TimestampedValue {
	public TimestampedValue(final Date timestamp, final String label) {
		this.timestamp = timestamp;
		this.label = label;
	}
	public Date timestamp;
	public String label;
}
