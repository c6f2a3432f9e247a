/*
 * Opens a tunnel from the broker to a local endpoint of the JVM for each CreateTunnelRequest. A
 * request path ending in /sync/reverse is bridged in-process by a WsToTcpProxy to the JVM's
 * remoting port on 127.0.0.1. Any other path goes to BrokerSidecar and targets the JVM's debugger
 * host and port. Both branches build the tunnel URL by replacing the base config's path with the
 * request path.
 */
package com.talnolio.broker.agent.jvm;

import com.talnolio.broker.agent.BrokerConnectionConfig;
import com.talnolio.broker.agent.log.ConsoleLogger;
import com.talnolio.broker.agent.util.BrokerSidecar;
import com.talnolio.broker.agent.websocketbridege.WsToTcpProxy;
import com.talnolio.broker.protocol.message.CreateTunnelRequest;
import com.talnolio.jrebel.bundled.org.slf4j.Logger;
import com.talnolio.jrebel.bundled.org.slf4j.LoggerFactory;

import java.io.IOException;
import java.util.Collections;

public class TunnelHandler {
    private static Logger log = LoggerFactory.getLogger(TunnelHandler.class);

    private final BrokerConnectionConfig connectionConfig;
    private final Jvm jvm;

    public TunnelHandler(BrokerConnectionConfig connectionConfig, Jvm jvm) {
        this.connectionConfig = connectionConfig;
        this.jvm = jvm;
    }


    /**
     * Interrupted and I/O failures from either branch are rethrown unchecked as RuntimeException.
     */
    void createTunnel(CreateTunnelRequest message, ConsoleLogger consoleLogger) {
        try {
            log.info("message.getPath() {}", message.getPath());
            if (message.getPath().endsWith("/sync/reverse")) {
                String hostname = "127.0.0.1";
                Integer port = jvm.getRemotingPort();
                // Keeps scheme, host, port and trust settings but drops the query, so getWsUrl
                // only switches http(s) to ws(s).
                BrokerConnectionConfig tunnelConnectionConfig = connectionConfig.cloneWithNewPath(message.getPath());
                log.info("Creating tunnel: {} -> {}:{}", tunnelConnectionConfig.getWsUrl(), hostname, port);

                WsToTcpProxy wsToTcpBridge = new WsToTcpProxy(tunnelConnectionConfig, "127.0.0.1", port);
                wsToTcpBridge.connect();
            } else {
                String hostname = jvm.getDebuggerHostname();
                Integer port = jvm.getDebuggerPort();
                BrokerConnectionConfig tunnelConnectionConfig = connectionConfig.cloneWithNewPath(message.getPath());
                log.info("Creating debugger tunnel: {} -> {}:{}", tunnelConnectionConfig.getUrl(), hostname, port);
                String tunnelWsURL = tunnelConnectionConfig.getWsUrl().toString();
                BrokerSidecar.Config config = new BrokerSidecar.Config();
                config.websocketUrl = tunnelWsURL;
                // Token, verification flag, fingerprint and trust anchors come from the base
                // config, which the clone shares. The trust anchors are passed as PEM text and are
                // read from disk again on each tunnel request.
                config.authToken = connectionConfig.getAuthToken();
                config.certificateVerify = connectionConfig.isVerifySsl();
                // An absent fingerprint becomes an empty list rather than a list holding null.
                config.certificateFingerprint = connectionConfig.getFingerprint() != null ? Collections.singletonList(connectionConfig.getFingerprint()): Collections.emptyList();
                config.trustAnchors = connectionConfig.getTrustAnchorsPem();
                config.tcpAddress = hostname + ":" + port;

                BrokerSidecar.executeTunnel(config, consoleLogger);
            }
        } catch (InterruptedException | IOException e) {
            throw new RuntimeException(e);
        }
    }

}
