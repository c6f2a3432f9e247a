package com.talnolio.jrebel.android;

import com.zt.jrebel.android.ide.spi.json.Timing;

import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple storage for execution counters.
 * <p>
 * <b>Warning</b> This class is not thread safe!
 */
public class ExecutionState {
    public static final Logger log = LoggerFactory.getLogger(ExecutionState.class);

    /**
     * Fields stay null until first set, so null means "not recorded" rather than zero.
     */
    public boolean failed;
    public Long totalDuration;
    public Integer retryCount;
    public Set<String> tags;
    /** Whether the app was installed with the agent at this start (its connect request's). */
    public boolean installed;

    public List<Timing> timelineTasks;
    public final InstallTracker counters = new InstallTracker();
    public final EventLog timer = new EventLog();
    public final AgentLoadStats report = new AgentLoadStats();

    /**
     * The first call starts from 0, e.g. addDuration(120) then addDuration(30) leaves 150.
     */
    public final void addDuration(long duration) {
        if (totalDuration == null) {
            totalDuration = 0L;
        }
        totalDuration += duration;
    }
}
