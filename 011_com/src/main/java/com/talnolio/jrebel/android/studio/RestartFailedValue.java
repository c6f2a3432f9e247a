/*
 * Value holder for a failed restart: the restart type, whether a service blocked it, the reason
 * and the duration. Type and reason are required, and equality covers all four fields.
 */
package com.talnolio.jrebel.android.studio;

abstract class RestartFailedValue extends RestartFailedBase {

	private final RestartType type;
	private final boolean blockedByService;
	private final RestartReason reason;
	private final long duration;

	RestartFailedValue(RestartType type, boolean blockedByService, RestartReason reason, long duration) {
		// Type and reason are checked for null, so equals and hashCode can dereference them
		// directly; blockedByService and duration are primitives.
		if (type == null) {
			throw new NullPointerException("Null type");
		}
		this.type = type;
		this.blockedByService = blockedByService;
		if (reason == null) {
			throw new NullPointerException("Null reason");
		}
		this.reason = reason;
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
	public RestartReason reason() {
		return reason;
	}

	@Override
	public long duration() {
		return duration;
	}

	@Override
	public String toString() {
		return "RestartFailed{"
				+ "type=" + type + ", "
				+ "blockedByService=" + blockedByService + ", "
				+ "reason=" + reason + ", "
				+ "duration=" + duration
				+ "}";
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		// Accepts any RestartFailedBase and compares through its accessors, so the concrete class
		// does not matter.
		if (o instanceof RestartFailedBase) {
			RestartFailedBase that = (RestartFailedBase) o;
			return (this.type.equals(that.type()))
					&& (this.blockedByService == that.blockedByService())
					&& (this.reason.equals(that.reason()))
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
		// 1231 and 1237 are the hash values Boolean.hashCode uses for true and false.
		h ^= this.blockedByService ? 1231 : 1237;
		h *= 1000003;
		h ^= this.reason.hashCode();
		h *= 1000003;
		// Folds the long duration into the int hash the way Long.hashCode does.
		h ^= (this.duration >>> 32) ^ this.duration;
		return h;
	}

}
