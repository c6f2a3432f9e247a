/*
 * Handles HTTP requests for the root target. It flattens the request parameters to one value each,
 * parses them with NotificationMessageParser and passes the result to NotificationProtocol.
 */
package org.zeroturnaround.jrebel.ide.common.notifications;

import com.talnolio.jrebel.bundled.javax.servlet.http.HttpServletRequest;
import com.talnolio.jrebel.bundled.javax.servlet.http.HttpServletResponse;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.http.server.RequestHandler;

public class NotificationRequestHandler implements RequestHandler {

    private static final Log log = JRebelClientAdapter.getInstance().getLogger(NotificationRequestHandler.class);

    private final NotificationProtocol notificationProtocol;

    public NotificationRequestHandler(NotificationProtocol notificationProtocol) {
        this.notificationProtocol = notificationProtocol;
    }

    @Override
    public boolean handle(String target, HttpServletRequest request, HttpServletResponse response) {
        // Any other target is declined with false, and no response status is set.
        if (!"/".equals(target)) {
            return false;
        }

        Map<String, String> flattenedRequestParameters = new HashMap<>();

        for (Map.Entry<String, String[]> entry : request.getParameterMap().entrySet()) {
            // Each parameter must have exactly one value. A repeated parameter such as
            // level=a&level=b is logged and the whole request is declined with false, before
            // anything is sent or a status is set.
            if (entry.getValue().length != 1) {
                log.error("Malformed Notification request: {}, has more than one value ({}) for parameter {}", request, Arrays.toString(entry.getValue()), entry.getKey());
                return false;
            }

            flattenedRequestParameters.put(entry.getKey(), entry.getValue()[0]);
        }

        // The parser returns null for all-empty parameters. send ignores null, yet the status
        // below is still 200.
        notificationProtocol.send(NotificationMessageParser.toIdeMessage(flattenedRequestParameters));

        response.setStatus(HttpServletResponse.SC_OK);

        return true;
    }

}
