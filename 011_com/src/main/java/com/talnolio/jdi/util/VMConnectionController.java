/*
 * Callbacks for a connection's lifecycle: wrapping, VM creation, per-packet reads and writes that
 * return bytes, and closing.
 */
package com.talnolio.jdi.util;

public interface VMConnectionController {

	void onConnectionWrapped(Object oldConnection, Object newConnection);

	void onVirtualMachineCreated(Object connection, Object vm);

	byte[] connectionReadPacket(Object connection, byte[] packet);

	byte[] connectionWritePacket(Object connection, byte[] packet);

	boolean connectionClosing(Object connection);
}
