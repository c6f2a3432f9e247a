package org.zeroturnaround.javarebel.remoting;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The reply to a remoting request.
 */
public interface RemotingResponseFacade {

    void setHeader(String name, String value);

    OutputStream getOutputStream() throws IOException;

}
