/*
 * Supplies the data a support form shows and prefills: the current log level, the log files that
 * exist on disk with readable sizes, the comment and email last entered, and limits on their
 * length. Comment and email live in static volatile fields, so a value stored through storeComment
 * or storeEmail is seen by every instance and thread until it is replaced. Subclasses must provide
 * the log-level tooltip and may add a debugger log by overriding getIdeDebuggerLogName.
 */
package org.zeroturnaround.jrebel.ide.common.support;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.bundled.org.apache.commons.lang3.ArrayUtils;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.jrebel.client.common.JRebelCommon;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * Provides information for the support form of the IDE plugin.
 */
public abstract class SupportFormInfoProvider {

    private static final Log log = JRebelClientAdapter.getInstance().getLogger(SupportFormInfoProvider.class);

    /**
     * Null until a store call; the getters turn null into an empty string.
     */
    private static volatile String lastWrittenComment;
    private static volatile String lastWrittenEmail;

    @NotNull
    public String getCurrentJRebelLogLevel() {
        return JRebelConfiguration.getDefault().logLevel().getValue().toString();
    }

    @NotNull
    public abstract String getTooltipHowToChangeLogLevel();

    public static void storeComment(@Nullable String comment) {
        lastWrittenComment = comment;
    }

    public static void storeEmail(@NotNull String email) {
        lastWrittenEmail = email;
    }

    @NotNull
    public File[] getLogFiles() {
        List<File> result = new ArrayList<>();

        File jrebelBaseDir = JRebelCommon.getUserHomeDir();
        // Candidates are the configured log file (or its default) plus two files in the user home
        // directory, and this order is kept in the result.
        File[] logs = {
            JRebelConfiguration.getDefault().logFile().getValueOrDefault(),
            new File(jrebelBaseDir, log.getIdeLogFileName()),
            new File(jrebelBaseDir, "jrebel-licensing.log")
        };

        // A subclass that names a debugger log gets it appended as the last candidate.
        if (getIdeDebuggerLogName() != null) {
            logs = ArrayUtils.add(logs, new File(jrebelBaseDir, getIdeDebuggerLogName()));
        }

        for (File file : logs) {
            // Candidates that do not exist or are directories are dropped, so the array may be
            // empty but never lists a missing file.
            if (file.isFile()) {
                result.add(file);
            }
        }

        return result.toArray(new File[result.size()]);
    }

    @Nullable
    protected String getIdeDebuggerLogName() {
        return null;
    }

    @NotNull
    public String getCommentText() {
        return lastWrittenComment == null ? "" : lastWrittenComment;
    }

    @NotNull
    public String getEmail() {
        // An email the user typed wins over the one from the current license.
        if (lastWrittenEmail != null) {
            return lastWrittenEmail;
        }

        String result = null;
        try {
            result = getLicenseEmailFromWatcher();
        } catch (Exception ex) {
            log.error("Can't get email from Watcher", ex);
        }
        return result == null ? "" : result;
    }

    @Nullable
    private String getLicenseEmailFromWatcher() {
        Licensing.SDKLicenseInfo license = Watcher.getLastLicensingInfo();
        return (license != null) ? license.getEMail() : null;
    }

    public int getMaxCommentLength() {
        return 400000;
    }

    public int getMaxEmailLength() {
        return 100;
    }

    public String getHumanReadableSize(File file) {
        int unit = 1024;
        long sizeInBytes = file.length();
        if (sizeInBytes < unit) {
            return sizeInBytes + " B";
        }
        
        // The exponent picks the unit: 1536 bytes gives log(1536)/log(1024) ≈ 1.06, so exp is 1,
        // the prefix is K and the text is "1.5 KB"; sizes below 1024 take the early return as
        // plain bytes.
        int exp = (int) (Math.log(sizeInBytes) / Math.log(unit));
        char prefix = "KMGTPE".charAt(exp-1);
        return String.format("%.1f %sB", sizeInBytes / Math.pow(unit, exp), prefix);
	}


}
