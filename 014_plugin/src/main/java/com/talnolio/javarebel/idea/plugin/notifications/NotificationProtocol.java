/*
 * Parses a form-encoded body of key=value pairs joined by ampersands and shows it as a balloon
 * reading "title: message" for the given project. Keys are lowercased and values URL-decoded as
 * UTF-8. A pair that fails to split or decode is logged and skipped, so the other pairs still
 * count.
 */
package com.talnolio.javarebel.idea.plugin.notifications;

import com.intellij.openapi.project.Project;
import com.talnolio.javarebel.idea.plugin.logger.RebelLog;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class NotificationProtocol {

    private final static String message = "message";
    private final static String level = "level";
    private final static String category = "category";
    private final static String title = "title";

    Project project;

    public void processInput(String input) {
        if (input == null || input.trim().isEmpty()) return;
        try {
            PopupManager.JRebelPopup popup = parse(input);
            popup.execute();
        } catch (NullPointerException e) {
            RebelLog.warning("Illegal notification received: \n" + input);
        }
    }

    private PopupManager.JRebelPopup parse(String input) {
        PopupManager.JRebelPopup popup = PopupManager.create(project);
        Map<String, String> params = toMap(input);
        // Example: title=Build&message=Done%21 gives "Build: Done!". A missing key shows as null,
        // and an empty map leaves the popup's default text.
        if (!params.isEmpty()) popup.setText(params.get(title) + ": " + params.get(message));
        return popup;
    }

    private Map<String,String> toMap(String input) {
        Map<String,String> map = new HashMap<String, String>();
        if (input == null || input.trim().isEmpty()) return map;
        // A pair without an equals sign throws on split[1] and is only logged; for a value holding
        // a further equals sign, only the part before it is kept, so a=b=c stores b.
        for (String spl : input.split("\\&")) {
            try {
                String[] split = spl.split("=");
                map.put(split[0].toLowerCase(), URLDecoder.decode(split[1], "UTF-8"));
            } catch (Exception e) {
                RebelLog.warning("Parsing error (Notifications) " + input);
            }
        }
        return map;
    }


    public NotificationProtocol(Project project) {
        this.project = project;
    }
}
