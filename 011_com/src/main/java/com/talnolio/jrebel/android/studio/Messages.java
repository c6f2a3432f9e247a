/*
 * Holds user-facing text as static constants and small formatting methods, grouped in nested
 * classes by feature. The trial notices build their links from NotificationLink URLs with added
 * utm and dismiss query parameters. They are computed once, when each nested class is first
 * loaded, so NotificationLink and TrialSettingsProvider.currentVersion must be usable by then.
 * Most strings are HTML fragments wrapped in <html> so Swing renders them, and the license status
 * formats put a color in as hex digits. Formatting uses fixed locales, so numbers do not vary with
 * the user's locale.
 */
package com.talnolio.jrebel.android.studio;

import java.util.Locale;

public class Messages {
    public static class TrialMessages {
        public static class TrialStartMessages {
            /**
             * The links are concatenated into the format string before formatting, so a '%' in a
             * URL would be read as a directive. Worked through: %d becomes 14, the first anchor
             * points to jrebel:start-trial-free-notification, and the second points to
             * jrebel:trial-extension-learn-more?utm=trial1&dismiss=false.
             */
            public final static String message =
                    String.format(Locale.ENGLISH, "<html>You can try the Enterprise features for %d days.<br />"
                                    + NotificationLink.TRIAL_AVAILABLE_START_TRIAL.getUrl().toHtmlLink("Start trial")
                                    + " &nbsp; &nbsp; &nbsp; " + NotificationLink.TRIAL_EXTENSION_LEARN_MORE.getUrl().toBuilder()
                                    .addQuery("utm", "trial1").addQuery("dismiss", "false").build().toHtmlLink("Learn more")
                                    + "</html>",
                            14);
        }

        public static class TrialExtendedMessages {
            /**
             * The link text carries a %s, so after concatenation the format string holds %d and
             * then %s, filled in that order by 14 and the current version string.
             */
            public final static String message =
                    String.format(Locale.ENGLISH, "<html>We have added %d days to your trial to celebrate the release of "
                                    + NotificationLink.TRIAL_EXTENSION_LEARN_MORE.getUrl().toBuilder().addQuery("utm", "trial2")
                                    .build().toHtmlLink("JRebel for Android %s") + "</html>", 14,
                            TrialSettingsProvider.currentVersion.getVersion());
        }

        public static class TrialResetMessages {
            /**
             * Same layout as the start notice, but the start link targets the reset notification
             * and the learn-more link carries utm=trial3.
             */
            public final static String message =
                    String.format(Locale.ENGLISH, "<html>You can try the Enterprise features for %d days.<br />"
                                    + NotificationLink.TRIAL_RESET_START_TRIAL.getUrl().toHtmlLink("Start trial")
                                    + " &nbsp; &nbsp; &nbsp; " + NotificationLink.TRIAL_EXTENSION_LEARN_MORE.getUrl().toBuilder()
                                    .addQuery("utm", "trial3").addQuery("dismiss", "false").build().toHtmlLink("Learn more")
                                    + "</html>",
                            14);
        }

        public static class WarmupMessages {
            /**
             * The only argument fills the %s after the link, and this link carries utm=trial4 with
             * no dismiss parameter.
             */
            public final static String message = String.format(Locale.ENGLISH,
                    "<html>We have added the " + NotificationLink.TRIAL_EXTENSION_LEARN_MORE.getUrl().toBuilder()
                            .addQuery("utm", "trial4").build().toHtmlLink("warmup feature")
                            + " in JRebel for Android %s.</html>",
                    TrialSettingsProvider.currentVersion.getVersion());
        }

        @Deprecated
        public static class DeprecatedTrialMessages {
            public final static String trialAddedMessage =
                    String.format(Locale.ENGLISH, "%d days added to your JRebel for Android trial!", 14);

            /**
             * Argument order follows the placeholders: the version fills %s, then 14 fills %d.
             */
            public final static String celebrationMessage = String.format(Locale.ENGLISH,
                    "To celebrate the release of <a href=''>JRebel for Android %s</a>, we have added %d "
                            + "free days to your trial. Use Run with JRebel for Android to get started.",
                    TrialSettingsProvider.currentVersion.getVersion(), 14);
        }

        public static class AnnotationProcessorMessages {
            /**
             * Example: {"a", "b"} gives the heading line, a blank line, then "* a" and "* b", each
             * ending in a newline. An empty array gives the heading alone.
             */
            public static String buildList(String[] annotationProcessors) {
                StringBuilder builder = new StringBuilder();
                builder.append("I am using the following annotation processors:\n\n");
                for (String annotationProcessor : annotationProcessors) {
                    builder.append("* ").append(annotationProcessor).append("\n");
                }
                return builder.toString();
            }
        }

        public static class TrialExpiryMessages {
            /**
             * The Alt constants produce text identical to their counterparts, because each pair is
             * built from the same format and argument.
             */
            public static final String trialExpiring3DaysMessage =
                    String.format(Locale.US, "<html>%s<br /><a href=''>Get a license.</a></html>",
                            "JRebel for Android trial expires in 3 days.");

            public static final String trialExpiring3DaysMessageAlt =
                    String.format(Locale.US, "<html>%s<br /><a href=''>Get a license.</a></html>",
                            "JRebel for Android trial expires in 3 days.");
            public static final String trialExpiring24HoursMessage =
                    String.format(Locale.US, "<html>%s<br /><a href=''>Get a license.</a></html>",
                            "JRebel for Android trial expires in 24 hours.");
            public static final String trialExpiring24HoursMessageAlt =
                    String.format(Locale.US, "<html>%s<br /><a href=''>Get a license.</a></html>",
                            "JRebel for Android trial expires in 24 hours.");

        }

    }

    public static class FeedbackMessages {
        /**
         * Plain concatenation, so a null email appears as the word "null".
         */
        public static String feedbackContactMessage(String email) {
            return "Let us contact you at " + email;
        }

        public static String sendFeedbackLabel = "Send feedback";

        public static String noThanksLabel = "No thanks";
    }

    public static class AttachMessages {
        public static String attachFailedMessage = "Could not attach debugger.";

        public static String noDevicesMessage = "No devices found, is adb working?";
    }

    public static class InstallMessages {
        /**
         * errorMsg is placed into the HTML unchanged, between the fixed text and the closing tag.
         */
        public static String installFailedMessage(String errorMsg) {
            return "<html>App install with JRebel for Android failed. Uninstall is needed to continue.<br />Error: "
                    + errorMsg + "</html>";
        }

        public static String uninstallLabel = "Uninstall";

        public static String cancelLabel = "Cancel";
    }

    public final static class LicenseMessages {
        public final static class PlainTextMessages {
            public static String plainText(String text) {
                return text;
            }
        }

        public final static class LicenseStatusMessages {
            public final static class LicenseStatusFormats {
                /**
                 * %06x prints at least six lowercase hex digits, so color 255 becomes "0000ff". A
                 * value with bits above the low 24 prints more digits, for example eight when
                 * alpha bits are set.
                 */
                public static String validStatus(int color) {
                    return String.format(Locale.US, "<html><b><font color='#%06x'>Valid</font></b></html>",
                            color);
                }

                public static String expiredStatus(int color) {
                    return String.format(Locale.US, "<html><b><font color='#%06x'>Expired</font></b></html>",
                            color);
                }

                public static String connectionFailedStatus(int color) {
                    return String.format(Locale.US,
                            "<html><b><font color='#%06x'>Could not connect to license server</font></b></html>",
                            color);
                }

                /**
                 * text is inserted into the font element as given, and its color is formatted the
                 * same way as in validStatus.
                 */
                public static String statusWithText(int color, String text) {
                    return String.format(Locale.US, "<html><b><font color='#%06x'>%s</font></b></html>",
                            color, text);
                }

                public static String offlineLeaseExpired(int color, String date) {
                    return String.format(Locale.US,
                            "<html><b><font color='#%06x'>Offline lease expired</font></b> on %s</html>", color,
                            date);
                }

                public static String validUntil(int color, String date) {
                    return String.format(Locale.US, "<html><b><font color='#%06x'>Valid</font></b> until %s</html>",
                            color, date);
                }

                public static String expiredOn(int color, String date) {
                    return String.format(Locale.US, "<html><b><font color='#%06x'>Expired</font></b> on %s</html>",
                            color, date);
                }

                public static String offlineSeatValidUntil(int color, String date) {
                    return String.format(Locale.US, "<html><b>Offline seat <font color='%06x'>valid</font></b> until %s</html>",
                            color, date);
                }

                /**
                 * all goes between the bold name and the word "license".
                 */
                public static String licenseLabel(String all) {
                    return "<html><b>JRebel for Android</b> " + all + " license</html>";
                }
            }
        }

        public final static class TitleMessages {
            public static String licenseTitle(String product) {
                return "<b>" + product + "</b>";
            }
        }

        public final static class ReloadHintMessages {
            /**
             * shortcut is inserted as given, for example "Press X to immediately see...".
             */
            public static String pressToReloadHint(String shortcut) {
                return "Press " + shortcut
                        + " to immediately see your code and resource updates. Builds an APK when none is present on the device.";
            }
        }

        public final static class OfflineMessages {
            public static String offlineNotice(String connectionStatus) {
                // connectionStatus fills the first div, and the fixed sentence fills the second.
                return String.format(Locale.ENGLISH, "<html><div>%s</div><br />" + "<div>"
                        + "You can use JRebel for Android Free until the connection is restored" + "</div>"
                        + "</html>", connectionStatus);
            }
        }
    }

    public final static class UrlMessages {
        /**
         * maybeId is appended unescaped as the campaign query value.
         */
        public static String trialUrl(String maybeId) {
            return "https://vendor.example/blog/product-2-5/?utm_source=androidstudio&utm_medium=notification&utm_campaign="
                    + maybeId;
        }
    }

}
