/*
 * A report message with a flag fixed at construction that callers can read back. It can also
 * render a fixed list of watched properties as a single string of "name=value" pairs joined by
 * "|", with each value URL-encoded.
 */
package org.zeroturnaround.javarebel.reporting.model;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.reporting.MessageType;

public class IdeStatsReportMessage extends ReportMessage {

    /**
     * Fixed order from Arrays.asList; getEncodedPropValues emits pairs in this order, so
     * reordering or adding names changes the produced string.
     */
    public final static Collection<String> WATCHED_PROPERTY_NAMES = initWatchedPropertyNames();
    private final boolean checkPropertiesOnSend;

    private static Collection<String> initWatchedPropertyNames() {
        return Arrays.asList("jrebel-version", "license-source", "license-type", "os.name", "jvm.name", "jvm.version", "ide",
            "ide-plugin-version", "ide-product", "remote.projects", "app-server", "app-server-version");
    }

    public IdeStatsReportMessage(MessageType type, Licensing.SDKLicenseInfo info, boolean checkPropertiesOnSend) {
        super(type, info);
        this.checkPropertiesOnSend = checkPropertiesOnSend;
    }

    public boolean isCheckPropertiesOnSend() {
        return checkPropertiesOnSend;
    }
    
    public String getEncodedPropValues() {
        try {
            Map<String, Object> messageProps = getProperties();
            List<String> elements = new ArrayList<>();
            for (String propertyName : WATCHED_PROPERTY_NAMES) {
                Object value = messageProps.get(propertyName);
                // A missing or removed property is concatenated as the text "null", e.g.
                // "ide=null"; values are encoded with spaces as "+", so os.name "Mac OS X" gives
                // "os.name=Mac+OS+X", while names are not encoded.
                elements.add(propertyName + "=" + URLEncoder.encode("" + value, "UTF-8"));
            }
            return String.join("|", elements);
        } catch (UnsupportedEncodingException e) {
            // Java requires every platform to support UTF-8, so this branch is not reached in
            // practice.
            return null;
        }
    }
}
