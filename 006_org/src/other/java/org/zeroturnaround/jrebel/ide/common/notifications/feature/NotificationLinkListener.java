/*
 * Callback for a click on a notification link, plus a UID helper holding a random UUID string
 * fixed at construction.
 */
package org.zeroturnaround.jrebel.ide.common.notifications.feature;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;

public interface NotificationLinkListener {

	void onClick();

	class UID {
		private final String uid;

		public UID() {
			uid = UUID.randomUUID().toString();
		}

		public static UID create() {
			return new UID();
		}

		@NotNull
		public String getUid() {
			return uid;
		}
	}
}
