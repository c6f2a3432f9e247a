/*
 * Connects to an agent inside an Android app over ADB, and installs the agent APK when a
 * connection shows it is missing or rejected. connect checks the device and then calls
 * installAndConnect, which tries connectTimed once; an AgentInstallRequiredException triggers
 * installer.installApk and one more attempt. connectTimed records how long each attempt takes,
 * connectOnce starts the agent or waits for it, and connectToPort forwards the agent's port and
 * runs the handshake through connectTo. The installedThisRun flag is set after a successful
 * connect. Once it is set, later attempts first check for crashes, and a stopped process asks the
 * user to rerun instead of reinstalling.
 */
package com.zt.jrebel.android.service.connection;

import com.google.common.base.Stopwatch;
import com.talnolio.jrebel.android.AbstractConnector;
import com.talnolio.jrebel.android.Adb;
import com.talnolio.jrebel.android.AgentChannel;
import com.talnolio.jrebel.android.AgentConfig;
import com.talnolio.jrebel.android.AgentErrorMonitor;
import com.talnolio.jrebel.android.AgentStarter;
import com.talnolio.jrebel.android.ApkBuilder;
import com.talnolio.jrebel.android.ConnectRequest;
import com.talnolio.jrebel.android.ConnectionResult;
import com.talnolio.jrebel.android.DeviceSession;
import com.talnolio.jrebel.android.ExecutionState;
import com.talnolio.jrebel.android.JrebelVersionProvider;
import com.talnolio.jrebel.android.PortForwarder;
import com.talnolio.jrebel.android.runtime.json.AgentStatusInfo;
import com.talnolio.jrebel.android.runtime.json.timeline.Task;
import com.talnolio.jrebel.android.runtime.json.timeline.Timeline;
import com.talnolio.jrebel.android.runtime.json.timeline.Worker;

import java.io.IOException;
import java.net.ConnectException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;
import org.apache.http.client.utils.URIBuilder;

/**
 * Either installs or connects to the agent.
 */
public final class AdbConnector extends AbstractConnector {

    /**
     * Signals need for Agent installation.
     */
    static class AgentInstallRequiredException extends ConnectException {
        /**
         * Private, so only AdbConnector raises it; it carries no message because installAndConnect
         * catches it as a control signal rather than reporting it.
         */
        private AgentInstallRequiredException() {}
    }

    private final ApkBuilder installer;
    private final ExecutionState metrics;
    private final AgentErrorMonitor session;
    private final Timeline timeline;
    private final AgentConfig config;

    private DeviceSession device;
    /**
     * Written after a successful connect and read by connectOnce, possibly from a different
     * thread, which the volatile modifier covers.
     */
    private volatile boolean installedThisRun;

    public AdbConnector(DeviceSession device, AgentConfig config, String packageName, JrebelVersionProvider digestSource, ApkBuilder installer, ExecutionState metrics, AgentErrorMonitor session, Timeline timeline) {
        super(packageName, digestSource);

        this.device = device;
        this.config = config;
        this.installer = installer;
        this.metrics = metrics;
        this.session = session;
        this.timeline = timeline;
    }

    @Override
    public ConnectionResult connect(ConnectRequest request) {
        // Checked before any install attempt, so a missing device surfaces as an
        // IllegalApplicationStateException that needs user action.
        if (!Adb.isDeviceConnected(device)) {
            throw new IllegalApplicationStateException("Device is not connected via Android Debug Bridge (ADB). Please connect it.");
        }
        ConnectionResult rv = installAndConnect(request);

        // Starting error monitoring.
        installedThisRun = true;
        // connectOnce later calls checkError, which relies on this path from the agent's init
        // result.
        session.setErrorReportPath(rv.initResult.errorReportPath);

        return rv;
    }

    /**
     * Lets the checked exceptions from connectTimed and installApk pass through connect, which
     * declares none.
     */
    @SneakyThrows
    private ConnectionResult installAndConnect(ConnectRequest request) {
        Worker worker = request.getWorker();

        try {
            return connectTimed(request, worker);
        } catch (AgentInstallRequiredException e) {
            // Only one retry: a second AgentInstallRequiredException from the call below is not
            // caught and leaves connect.
            installer.installApk(worker);
            request.markAgentInstalled();
            return connectTimed(request, worker);
        }
    }

    private ConnectionResult connectTimed(ConnectRequest request, Worker worker) throws IOException, URISyntaxException {
        Stopwatch duration = Stopwatch.createStarted();

        try {
            return connectOnce(request, worker);
        } finally {
            // Runs in finally, so failed attempts are timed too; an install followed by a retry
            // adds two separate durations.
            metrics.addDuration(duration.stop().elapsed(TimeUnit.MILLISECONDS));
        }
    }

    @SneakyThrows
    private ConnectionResult connectOnce(ConnectRequest request, Worker worker) throws IOException, URISyntaxException {
        // Ensure that there is no crash in the application right after installation.
        if (installedThisRun) {
            Task task = worker.addTask("Check Exception");
            session.checkError();
            task.finish();
        }

        // Start only if have not started yet.
        AgentStatusInfo state;
        if (!request.isProcessRunning() || !request.isActivityRunning()) {
            // Both branches get the same 15000L limit; a null state skips the connection and falls
            // through to the user-facing errors below.
            state = AgentStarter.startAgent(device, request.getApiLevel(), packageName, 15000L, worker);
        } else {
            state = AgentStarter.waitForStatus(device, packageName, 15000L, worker);
        }

        if (state != null) {
            logger.debug("Application is running.");

            try {
                return connectToPort(state.port, worker);
            } catch (IOException e) {
                // AgentInstallRequiredException and AgentVersionMismatchException are
                // ConnectExceptions and therefore IOExceptions, so an install request from
                // connectToPort is rethrown here unchanged.
                throw e;
            } catch (NotFound e) {
                logger.debug("Failed to connect using remote port {}: {}", state.port, e.toString());
            } catch (Exception e) {
                logger.debug("Failed to connect using remote port {}:", state.port, e);
            }

            // Install anyway if all attempts failed.
            throw new AgentInstallRequiredException();
        }

        // User must start the application and use Run with JRebel.
        if (request.isProcessRunning()) {
            // The process exists but has given no agent status yet, so the caller is told to wait.
            throw new AgentStartingException("Waiting for the application process to be started.");
        } else {
            if (installedThisRun) {
                // After a successful connect in this run, a stopped process means the user must
                // relaunch, not that the agent needs reinstalling.
                throw new UnsupportedChangeException("Use Run with JRebel for Android to start again.");
            } else {
                throw new AgentInstallRequiredException();
            }
        }
    }

    private ConnectionResult connectToPort(int port, Worker worker) throws IOException, URISyntaxException {
        // Forward port
        int local;
        AgentChannel channel;
        Task task = worker.addTask("Forward");
        local = PortForwarder.forwardPort(device, port);
        channel = new AgentChannel(device, local);
        task.finish();

        URI remote = new URIBuilder()
                .setScheme("http")
                .setHost(HOST)
                .setPort(local)
                .setPath("/")
                .build();

        logger.debug("Found URI to connect to: {}", remote);

        // Connect
        ConnectionResult rv;
        task = worker.addTask("Init");
        try {
            rv = connectTo(remote, channel);
        } catch (AgentVersionMismatchException e) {
            logger.debug(e.getMessage());
            throw new AgentInstallRequiredException();
        } finally {
            task.finish();
        }

        // Check installed application version.
        timeline.merge(rv.initResult.timeline, task);
        // The agent's timeline is merged first, so it is recorded even when the installed APK is
        // rejected and a reinstall follows.
        if (!installer.isInstalled(rv.initResult)) {
            throw new AgentInstallRequiredException();
        }
        return rv;
    }
}
