package com.scoreloop.client.android.core.model;

import com.scoreloop.client.android.core.PublishedFor__1_0_0;

/**
 * <p>Class representing a range given by a non-negative location and length.</p>
 * 
 */
public class Range {

	private int	length;
	private int	location;

	/**
	 * Construct a new range with provided location & length.<br>
	 * 
	 * @param location of the range<br>
	 * @param length of the range<br>
	 */
	@PublishedFor__1_0_0
	public Range(int location, int length) {
		// Both values must be non-negative. A zero length is allowed.
		if (location >= 0 && length >= 0) {
			this.location = location;
			this.length = length;
		} else {
			throw new IllegalArgumentException("length & location must be >= 0");
		}
	}

	/**
	 * Return length of this range
	 * @return length of this range
	 */
	@PublishedFor__1_0_0
	public int getLength() {
		return this.length;
	}
	/**
	 * Return location of this range
	 * @return location of this range
	 */
	@PublishedFor__1_0_0
	public int getLocation() {
		return this.location;
	}


	/**
	 * Set new location of this range<br>
	 * 
	 * @param location of the range<br>
	 */

	public final void setLocation(int location) {
		if (location >= 0) {
			this.location = location;
		} else {
			throw new IllegalArgumentException("location must be >= 0");
		}
	}

	/**
	 * Get start location of the range
	 *
	 * @return start location of the range
	 */
	final int getStart() {
		return this.location;
	}

	/**
	 * Get end location of the range
	 *
	 * @return end location of the range
	 */
	final int getEnd() {
		// The end is location plus length, e.g. Range(3, 4) ends at 7.
		return this.location + this.length;
	}


	@Override
	public final String toString() {
		// Prints start and end, not the length: Range(3, 4) gives " [3, 7] ".
		return " [" + this.location + ", " + this.getEnd() + "] ";
	}

	@Override
	public final boolean equals(Object object) {
		if (object == null) {
			return false;
		} else if (!(object instanceof Range)) {
			// For a non-Range argument this falls back to identity, which is never true here.
			return super.equals(object);
		} else {
			Range range = (Range) object;
			// Once the locations match, comparing ends is the same as comparing lengths.
			if (this.location == range.location && this.getEnd() == range.getEnd()) {
				return true;
			} else {
				return false;
			}
		}
	}

	@Override
	public final int hashCode() {
		// Built from the same two values as equals, so equal ranges hash equally.
		return Integer.valueOf(this.location).hashCode() ^ Integer.valueOf(this.getEnd()).hashCode();
	}

}
