/*
 * Per-project component that runs a minimal HTTP-style listener on an ephemeral loopback port, so
 * a local process can push notifications into the IDE. initComponent creates the single-thread
 * executor and the protocol; projectOpened starts the accept loop on that executor; projectClosed
 * clears the run flag and closes the socket to unblock accept. Connections are handled one at a
 * time: the body is read, passed to NotificationProtocol, and answered with a bare 200 status
 * line. getPort reports the bound port, or 0 before binding or after a bind failure.
 */
package com.talnolio.javarebel.idea.plugin.notifications;

import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.project.Project;
import com.talnolio.javarebel.idea.plugin.logger.RebelLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.jetbrains.annotations.NotNull;

public class NotificationServer implements ProjectComponent {

    private NotificationProtocol protocol;
    private Project project;
    private Executor executor;
    private ServerSocket serverSocket = null;
    private volatile boolean run = true;
    private volatile int port = 0;

    public NotificationServer(Project project) {
        this.project = project;
    }

    private Runnable getRunnable() {
        return new Runnable() {
            public void run() {
                try {
                    // Port 0 asks the system for any free port, and backlog 0 selects the default
                    // queue length; binding to loopback accepts only local connections.
                    serverSocket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
                    port = serverSocket.getLocalPort();
                    RebelLog.info("Using port " + port + " for notification server.");
                } catch (Exception e) {
                    RebelLog.error("Couldn't listen on port " + port + ". Cause:");
                    RebelLog.error(e);
                    port = 0;
                    // With run false, the accept loop below is skipped, so the thread ends right
                    // after a failed bind.
                    run = false;
                }

                while (run) {
                    Socket clientSocket = null;
                    try {
                        clientSocket = serverSocket.accept();
                    } catch (SocketException e) {
                        RebelLog.info("Notification server socket interrupted: " + e.getMessage());
                        continue;
                    } catch (IOException e) {
                        RebelLog.error(e);
                        continue;
                    }
                    // A failure with one client is logged, and the loop moves on to the next
                    // connection.
                    try {
                        communicate(clientSocket);
                    } catch (IOException e) {
                        RebelLog.error(e);
                    } catch (RuntimeException e) {
                        RebelLog.error(e);
                    }
                }
            }
        };
    }

    private void communicate(Socket clientSocket) throws IOException {
        PrintWriter out = null;
        BufferedReader in = null;
        try {
            out = new PrintWriter(clientSocket.getOutputStream(), true);
            in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream(), "UTF-8"));

            String post = readData(in);
            protocol.processInput(post);
            respond(out);
        } finally {
            if (out != null) out.close();
            if (in != null) in.close();
            clientSocket.close();
        }
    }

    private void respond(PrintWriter out) {
        out.write("HTTP/1.1 200 OK\n");
        out.flush();
    }

    // Skips the request headers up to the first blank line, then reads Content-Length bytes of body.
    private String readData(BufferedReader in) throws IOException {
        String inputLine;
        StringBuilder post = new StringBuilder();
        boolean read = false;
        int content = 0;
        while (((inputLine = in.readLine()) != null)) {
            // All non-digits are stripped from the header line, so "Content-Length: 42" yields 42.
            if (!read && inputLine.toLowerCase().startsWith("content-length")) {
                content = Integer.parseInt(inputLine.replaceAll("\\D+",""));
            }
            // Any line containing a letter or digit counts as a header and is skipped; the first
            // line without one is taken as the blank line before the body.
            if (inputLine.matches(".*[\\p{Alnum}].*")) continue;
            while (content > 0) {
                int ch = in.read();
                if (ch == -1) break;
                post.append(Character.toChars(ch));
                // read returns characters, so the remaining byte count drops by each character's
                // UTF-8 length: 1 below 0x80, 2 below 0x800 or for a surrogate half, otherwise 3.
                // For example, a body of é followed by a counts 2 + 1 = 3 bytes.
                content -= ch < 0x80 ? 1 : ch < 0x800 || Character.isSurrogate((char) ch) ? 2 : 3;
            }
            // Only one body is read per connection; the loop stops after the blank line.
            break;
        }
        return post.toString();
    }

    @Override
    public void projectOpened() {
        executor.execute(getRunnable());
    }

    @Override
    public void projectClosed() {
        protocol = null;
        project =  null;
        run = false;
        try {
            serverSocket.close();
        } catch (IOException e) { }
    }

    @Override
    public void initComponent() {
        executor = Executors.newSingleThreadExecutor();
        protocol = new NotificationProtocol(project);
    }

    @Override
    public void disposeComponent() {
    }

    @NotNull
    @Override
    public String getComponentName() {
        return "NotificiationServer";
    }

    public int getPort() {
        return port;
    }
}
