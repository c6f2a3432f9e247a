package com.zt.jrebel.android.service.connection;

import java.io.IOException;

/**
 * The agent answered 404 Not Found.
 */
public class NotFound extends IOException {
	public NotFound(String uri) {
		super(uri);
	}
}
