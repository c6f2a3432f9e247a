package com.zt.jrebel.android.service.connection;

/**
 * The agent answered 404 Not Found (unchecked: AdbConnector handles it apart from I/O failures).
 */
public class NotFound extends RuntimeException {
	public NotFound(String uri) {
		super(uri);
	}
}
