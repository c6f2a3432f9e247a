/*
 * Value holder for the timestamp shared by metrics events. Equality and hashing cover only that
 * long.
 */
package com.talnolio.jrebel.android.studio;

abstract class CommonPropsValue extends CommonBase {

	private final long timestamp;

	CommonPropsValue(long timestamp) {
		this.timestamp = timestamp;
	}

	@Override
	public long timestamp() {
		return timestamp;
	}

	@Override
	public String toString() {
		return "CommonProps{"
			+ "timestamp=" + timestamp
			+ "}";
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (o instanceof CommonBase) {
			CommonBase that = (CommonBase) o;
			// Compares against any CommonBase, so equality depends only on the timestamp value.
			return (this.timestamp == that.timestamp());
		}
		return false;
	}

	@Override
	public int hashCode() {
		int h = 1;
		h *= 1000003;
		// Folds the 64-bit timestamp into the int hash by XOR-ing its high and low halves, as
		// Long.hashCode does.
		h ^= ((this.timestamp >>> 32) ^ this.timestamp);
		return h;
	}

}
