package org.zeroturnaround.javarebel.remoting;

import java.io.IOException;
import java.io.InputStream;

/**
 * A remoting request as the container received it (servlet or not).
 */
public interface RemotingRequestFacade {

    String getHeader(String name);

    InputStream getInputStream() throws IOException;

}
