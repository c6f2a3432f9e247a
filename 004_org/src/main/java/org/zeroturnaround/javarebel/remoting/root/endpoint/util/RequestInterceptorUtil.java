/*
 * Static helpers for request interception: they log how each request is handled and decide whether
 * a request is a remoting request, while a shared counter tracks running remoting requests.
 */
package org.zeroturnaround.javarebel.remoting.root.endpoint.util;

import java.util.concurrent.atomic.AtomicInteger;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class RequestInterceptorUtil {

    private static final Logger log = LoggerFactory.getInstance().productPrefix("Remoting");

    /**
     * Nothing here changes this counter, and isRemotingRequestExecuting reports true only while it
     * is above zero.
     */
    public static AtomicInteger runningRemotingRequestCount = new AtomicInteger();

    public static void logInvalidRequestResponseObjectTypes(Object request, Object response){
        log.log("Non-servlet request with: " + request.getClass() + " and " + response.getClass() + ", Ignoring it and allowing it to proceed");
    }

    public static boolean checkAndLogIsRemotingRequest(String method, String idHeader, String statsHeader, String url){
        // A POST with an id header qualifies, but a GET with only an id header does not. Any
        // method qualifies when the stats header is present.
        if(("POST".equals(method) && idHeader != null)
                || statsHeader != null){
            log.log("Received remoting request: " + url);
            return true;
        } else {
            log.log("normal " + method + " request: '" + url + "'. Ignoring it and allowing it to proceed");
            return false;
        }
    }
    
    public static boolean isRemotingRequestExecuting() {
        return runningRemotingRequestCount.get() > 0;
    }

}
