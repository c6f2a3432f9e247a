package org.zeroturnaround.javarebel.remoting;

import org.zeroturnaround.javarebel.RebelServletContext;

/**
 * An application located by remoting id or hash; transactions are begun and looked up by port.
 */
public interface RemotingApp {

    String getRemotingId();

    String getRemotingHash();

    Transaction beginTransaction( String port, String contextPath);

    Transaction getTransaction( String port);

    byte[] getPublicKey();

    String getDeploymentId();

    /**
     * Obtains a standard application server servlet context for blocking incoming requests.
     * */
    RebelServletContext getServletContextForBlocking();

}
