package org.joda.time;

import com.talnolio.jrebel.android.DateFormats;
import com.talnolio.jrebel.android.LocalTimestamp;

/**
 * Thrown when a local instant does not exist because of a time zone
 * offset transition (daylight savings time 'gap').
 */
public class IllegalInstantException extends IllegalArgumentException {

    /**
     * Constructs an IllegalInstantException with the given message.
     */
    public IllegalInstantException(String message) {
        super(message);
    }

    /**
     * Constructs an IllegalInstantException with a message based on the
     * specified instant and zone.
     *
     * @param instantLocal the local instant that doesn't exist
     * @param zoneId the zone ID, may be null
     */
    public IllegalInstantException(long instantLocal, String zoneId) {
        // The message is built in a static helper because the superclass call must come first.
        super(a(instantLocal, zoneId));
    }

    /**
     * Creates an IllegalInstantException message from the instant and zone.
     *
     * @param instantLocal the instant
     * @param zoneId the zone ID, may be null
     * @return the message
     */
    private static String a(long instantLocal, String zoneId) {
        // The local time is shown to the millisecond, with no zone offset.
        String localDateTime = DateFormats.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS").format(new LocalTimestamp(instantLocal));
        // A zone ID of "UTC" adds " (UTC)", and a null zone adds nothing.
        String zoneName = (zoneId != null) ? " (" + zoneId + ")" : "";
        return "Illegal instant due to time zone offset transition (daylight savings time 'gap'): " + localDateTime + zoneName;
    }

}
