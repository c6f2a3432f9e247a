/*
 * Stores and reads, per project, the time rebel.xml was last generated, as text under the
 * REBEL_XML_GENERATED_AT key of the project's property storage. Writing and parsing use the same
 * GMT pattern, so a round trip keeps the instant to the second. A stored value that cannot be
 * parsed is logged to the console and read back as null, the same as a missing one.
 */
package com.talnolio.jrebel.ide.jdev.preferences;

import com.talnolio.jrebel.ide.jdev.storage.JDeveloperStorageAdapter;
import com.talnolio.jrebel.ide.jdev.storage.PropertyStorageBackedStorage;
import com.talnolio.jrebel.ide.jdev.util.JRebelConsole;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import oracle.javatools.data.PropertyStorage;

import org.jetbrains.annotations.NotNull;

public class RebelProjectProperties {

    private final PropertyStorageBackedStorage storage;
    public static final String REBEL_XML_GENERATED_AT = "REBEL_XML_GENERATED_AT";
    private static final JRebelConsole consoleLog = JRebelConsole.getInstance();

    public RebelProjectProperties(PropertyStorageBackedStorage storage) {
        this.storage = storage;
    }

    public static RebelProjectProperties getInstance(PropertyStorage storage) {
        return new RebelProjectProperties(JDeveloperStorageAdapter.getProjectPreferencesStorage(storage));
    }

    public void setRebelXmlGenerateAt(Date date) {
        // The pattern has no milliseconds, so for example 12:00:00.750 is stored and later read
        // back as 12:00:00.
        storage.setString(REBEL_XML_GENERATED_AT, getSimpleDateFormat().format(date));
    }

    public Date getRebelXmlGenerateAt() {
        String value = storage.getString(REBEL_XML_GENERATED_AT);
        if (value != null) {
            try {
                final SimpleDateFormat dateFormatGmt = getSimpleDateFormat();
                return dateFormatGmt.parse(value);
            } catch (ParseException e) {
                consoleLog.error("Error parsing date value: " + value);
                return null;
            }
        }
        return null;
    }

    @NotNull
    private SimpleDateFormat getSimpleDateFormat() {
        final SimpleDateFormat dateFormatGmt
                = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss");
        // Fixing GMT makes the stored text the same whatever the machine's time zone.
        dateFormatGmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        return dateFormatGmt;
    }

}
