/*
 * Value holder for a finished restart: the restart type, whether a service blocked it, whether old
 * classes were involved, and the duration. Only type is an object, so it is the only field checked
 * for null.
 */
package com.talnolio.jrebel.android.studio;

abstract class RestartFinishedValue extends RestartFinishedBase {

	private final RestartType type;
	private final boolean blockedByService;
	private final boolean oldClasses;
	private final long duration;

	RestartFinishedValue(RestartType type, boolean blockedByService, boolean oldClasses, long duration) {
		// The remaining fields are primitives and cannot be null.
		if (type == null) {
			throw new NullPointerException("Null type");
		}
		this.type = type;
		this.blockedByService = blockedByService;
		this.oldClasses = oldClasses;
		this.duration = duration;
	}

	@Override
	public RestartType type() {
		return type;
	}

	@Override
	public boolean blockedByService() {
		return blockedByService;
	}

	@Override
	public boolean oldClasses() {
		return oldClasses;
	}

	@Override
	public long duration() {
		return duration;
	}

	@Override
	public String toString() {
		return "RestartFinished{"
			+ "type=" + type + ", "
			+ "blockedByService=" + blockedByService + ", "
			+ "oldClasses=" + oldClasses + ", "
			+ "duration=" + duration
			+ "}";
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		// Compares with any RestartFinishedBase through its accessors, so equality does not depend
		// on the concrete class.
		if (o instanceof RestartFinishedBase) {
			RestartFinishedBase that = (RestartFinishedBase) o;
			return (this.type.equals(that.type()))
				&& (this.blockedByService == that.blockedByService())
				&& (this.oldClasses == that.oldClasses())
				&& (this.duration == that.duration());
		}
		return false;
	}

	@Override
	public int hashCode() {
		int h = 1;
		h *= 1000003;
		h ^= this.type.hashCode();
		h *= 1000003;
		// Both flags hash to 1231 for true and 1237 for false, matching Boolean.hashCode.
		h ^= this.blockedByService ? 1231 : 1237;
		h *= 1000003;
		h ^= this.oldClasses ? 1231 : 1237;
		h *= 1000003;
		// XOR-ing the high and low 32 bits of the duration gives the same value as Long.hashCode.
		h ^= (this.duration >>> 32) ^ this.duration;
		return h;
	}

}
