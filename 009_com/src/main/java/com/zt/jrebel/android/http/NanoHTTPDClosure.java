/*
 * Runs an accept loop until the ServerSocket is closed, wrapping each accepted connection in a
 * task handed to the server's f field. The task builds a session over the socket's streams and
 * calls its a method while the socket stays open. It then closes both streams and the socket, and
 * passes the socket to the server's b method.
 */
package com.zt.jrebel.android.http;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

/**
 * Accept loop of a NanoHTTPD server: each accepted connection is handed to the
 * server's runner, which serves it until the socket is closed.
 */
public final class NanoHTTPDClosure implements Runnable {
	private ServerSocket                serverSocket;
	final NanoHTTPD httpd;
	public NanoHTTPDClosure(final NanoHTTPD httpd, ServerSocket se) {
		this.httpd=httpd;
		this.serverSocket = se;
	}

	public final void run() {
		do {
			Socket acceptedSocket = null;
			try {
				final Socket clientSocket = acceptedSocket = serverSocket.accept();
				httpd.a(clientSocket);
				// 20*60*1000 ms sets a twenty-minute read timeout.
				clientSocket.setSoTimeout(20*60*1000);
				final InputStream inputStream = clientSocket.getInputStream();
				((NanoHTTPD)httpd).f.a(new Runnable() {
					@Override
					public final void run() {
						OutputStream outputStream = null;
						try {
							outputStream = clientSocket.getOutputStream();
							NanoHTTPD.j tempFileManager = ((NanoHTTPD)httpd).g_2.a();
							NanoHTTPD.e session = httpd.new e(tempFileManager, inputStream, outputStream, clientSocket.getInetAddress());
							while(!clientSocket.isClosed()) {
								session.a();
							}
						} catch(Exception e) {
							// A SocketException with exactly this message ends the task without
							// logging; the finally block still runs.
							if((e instanceof SocketException) && "NanoHttpd Shutdown".equals(e.getMessage())) return;
							NanoHTTPD.a_3.error("Failed", e);
						} finally {
							NanoHTTPD.access$5100(outputStream);
							NanoHTTPD.access$5100(inputStream);
							NanoHTTPD.d(clientSocket);
							httpd.b(clientSocket);
						}
					}
				});
			} catch (Exception e) {
				if(e instanceof SocketException) {
					NanoHTTPD.a_3.debug("Failed to accept socket: {}", e.toString());
				}else NanoHTTPD.a_3.error("Failed to accept socket:", e);
					// acceptedSocket is non-null only if accept succeeded, so b runs only for a
					// socket that was actually accepted.
					if (acceptedSocket != null) httpd.b(acceptedSocket);
			}
		} while(!this.serverSocket.isClosed());
	}
}
