/*
 * Holds registered NotificationListeners. For each message it hands every listener whose type and
 * subtype match to the shared scheduler's executor, so handle does not wait for listener work. It
 * always returns false.
 */
package org.zeroturnaround.jrebel.ide.common.notifications.handlers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zeroturnaround.jrebel.client.startup.SharedScheduler;
import org.zeroturnaround.jrebel.ide.common.notifications.NotificationListener;
import org.zeroturnaround.jrebel.ide.common.notifications.NotificationMessage;

public class RegisteredListenersHandler extends AbstractHandler {

	/**
	 * CopyOnWriteArrayList lets add and remove run while handle iterates; each loop walks a
	 * snapshot taken when it started.
	 */
	private final List<NotificationListener> listeners = new CopyOnWriteArrayList<>();

	@Override
	public boolean handle(NotificationMessage message, String serverId) {
		for (NotificationListener listener : listeners) {
			if (isSameTypeAndSubtype(listener.type(), message)) {
				SharedScheduler.getExecutor().execute(listener::run);
			}
		}
		return false;
	}

	public void addListener(NotificationListener listener) {
		listeners.add(listener);
	}

	public void removeListener(NotificationListener listener) {
		listeners.remove(listener);
	}
}
