/*
 * Value holder for one agent metrics event. It has a required common part and three optional
 * restart parts: started, finished and failed. Equality, hashing and toString cover all four
 * fields, and the optional ones are compared null-safely.
 */
package com.talnolio.jrebel.android.studio;

abstract class AgentMetricsEventValue extends AgentMetricsBase {

	/**
	 * Only common is required. The three restart fields may be null, and the constructor accepts
	 * them without checks.
	 */
	private final CommonBase common;
	private final RestartStarted restartStarted;
	private final RestartFinishedBase restartFinished;
	private final RestartFailedBase restartFailed;

	AgentMetricsEventValue(CommonBase common, RestartStarted restartStarted, RestartFinishedBase restartFinished, RestartFailedBase restartFailed) {
		if (common == null) {
			throw new NullPointerException("Null common");
		}
		this.common = common;
		this.restartStarted = restartStarted;
		this.restartFinished = restartFinished;
		this.restartFailed = restartFailed;
	}

	@Override
	public CommonBase common() {
		return common;
	}

	@Override
	public RestartStarted restartStarted() {
		return restartStarted;
	}

	@Override
	public RestartFinishedBase restartFinished() {
		return restartFinished;
	}

	@Override
	public RestartFailedBase restartFailed() {
		return restartFailed;
	}

	@Override
	public String toString() {
		return "AgentMetricsEvent{"
				+ "common=" + common + ", "
				+ "restartStarted=" + restartStarted + ", "
				+ "restartFinished=" + restartFinished + ", "
				+ "restartFailed=" + restartFailed
				+ "}";
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		// Accepts any AgentMetricsBase, comparing through accessors. Two null restart parts count
		// as equal, and a null on one side only makes the objects unequal.
		if (o instanceof AgentMetricsBase) {
			AgentMetricsBase that = (AgentMetricsBase) o;
			return (this.common.equals(that.common()))
					&& (this.restartStarted == null ? that.restartStarted() == null : this.restartStarted.equals(that.restartStarted()))
					&& (this.restartFinished == null ? that.restartFinished() == null : this.restartFinished.equals(that.restartFinished()))
					&& (this.restartFailed == null ? that.restartFailed() == null : this.restartFailed.equals(that.restartFailed()));
		}
		return false;
	}

	@Override
	public int hashCode() {
		int h = 1;
		h *= 1000003;
		h ^= this.common.hashCode();
		h *= 1000003;
		// A null part adds 0, so absent restart parts still yield a stable hash.
		h ^= (restartStarted == null) ? 0 : this.restartStarted.hashCode();
		h *= 1000003;
		h ^= (restartFinished == null) ? 0 : this.restartFinished.hashCode();
		h *= 1000003;
		h ^= (restartFailed == null) ? 0 : this.restartFailed.hashCode();
		return h;
	}

}
