package org.zeroturnaround.javarebel.reporting.backend;

import org.zeroturnaround.javarebel.reporting.model.IReportMessage;

/**
 * Message backend sends messages to remote repository.
 */
public interface MessageBackend {

    /**
     * Sends message to remote repository.
     *
     * @throws Exception if unable to send message to remote repository
     */
    public void sendMessage(IReportMessage message) throws Exception;

    /**
     * The destination is chosen in init, so init must run before sendMessage.
     */
    interface Lazy extends MessageBackend {

        void init(boolean isInHouseMetrics);

    }
}
