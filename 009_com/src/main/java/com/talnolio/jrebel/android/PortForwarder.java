/*
 * Manages adb port forwards from host ports to a device's TCP ports. forwardPort first tries the
 * same number on both ends and, when adb reports that the host port cannot be bound, takes a free
 * loopback port from the OS and forwards that instead. removeForward deletes a forward and ignores
 * a failing exit status. Each adb call goes through runForwardCommand, which fails on a nonzero
 * exit and keeps the output for inspection.
 */
package com.talnolio.jrebel.android;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.exec.InvalidExitValueException;
import org.zeroturnaround.exec.MessageLoggers;
import org.zeroturnaround.exec.stream.slf4j.Slf4jStream;

public class PortForwarder {

    private static final Logger logger = LoggerFactory.getLogger(PortForwarder.class);

    /**
     * Forwards a host port to the tcp:localPort on device. If the same port
     * can't be bound on the host, a free local port is used instead.
     *
     * @return the host port that was forwarded
     */
    public static int forwardPort(DeviceSession adb, int localPort) throws IOException {
        try {
            forwardPortPair(adb, localPort, localPort);
            return localPort;

        } catch (BindException ex) {
            // we can't bind the forward port, just try to find a new one
        }
        // Binding to port 0 lets the OS pick a free port, and the socket is closed so adb can bind
        // that number; for example, with 4000 busy the OS might give 53012, which is forwarded to
        // tcp:4000 and returned.
        ServerSocket ss = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
        ss.close();

        int localJRebelPort = ss.getLocalPort();
        forwardPortPair(adb, localJRebelPort, localPort);
        return localJRebelPort;
    }


    @SneakyThrows
    private static void forwardPortPair(DeviceSession session, int localPort, int devicePort) throws BindException {
        logger.debug("Forwarding port {} -> {}", localPort, devicePort);
        try {
            runForwardCommand(session, "tcp:" + localPort, "tcp:" + devicePort);

        } catch (InvalidExitValueException ex) {
            if (ex.getResult().getOutput().getString().contains("error: cannot bind")) {
                throw new BindException("Cannot forward socket connection - failed on bind on local port " + localPort);
            }
            throw ex;
        }
    }

    public static void removeForward(DeviceSession session, int portNr) throws IOException, InterruptedException, TimeoutException {
        try {
            // Only a failing exit status is ignored; a timeout or interruption still propagates.
            runForwardCommand(session, "--remove", "tcp:" + portNr);
        } catch (InvalidExitValueException ex) {
            // ignored
        }
    }


    private static void runForwardCommand(DeviceSession session, String arg1, String arg2) throws IOException, InterruptedException, TimeoutException {
        // exitValueNormal makes a nonzero exit throw InvalidExitValueException, and readOutput
        // keeps the output in that result for forwardPortPair to check.
        session.command("forward", arg1, arg2)
                .exitValueNormal()
                .redirectOutput(Slf4jStream.ofCaller().asDebug())
                .setMessageLogger(MessageLoggers.TRACE)
                .readOutput(true)
                .timeout(1, TimeUnit.MINUTES)
                .execute();
    }

}
