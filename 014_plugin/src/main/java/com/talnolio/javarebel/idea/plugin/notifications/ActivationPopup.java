/*
 * Turns a license activation result into a balloon message. A valid license on the right side
 * gives an HTML summary; otherwise the left-side text or a fixed failure message is used. show
 * builds the text, skips it when empty, marks the popup to show even with notifications off, and
 * uses the bad color when the result is a left.
 */
package com.talnolio.javarebel.idea.plugin.notifications;

import com.talnolio.javarebel.idea.plugin.logger.RebelLog;
import com.talnolio.javarebel.idea.plugin.settings.LicenseInfoFormatter;

import java.text.DateFormat;
import java.util.Locale;

import org.zeroturnaround.common.Either;
import org.zeroturnaround.javarebel.Licensing;

public class ActivationPopup {

    private Either<String, Licensing.SDKLicenseInfo> result;
    private DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG, Locale.ENGLISH);

    public ActivationPopup(Either<String,Licensing.SDKLicenseInfo> result) {
        this.result = result;
    }

    public void show() {
        String text = getText();
        // getSuccess returns empty text after it has already shown its own error popup, so this
        // stops a second, blank popup.
        if (text.isEmpty()) return;
        PopupManager.JRebelPopup popup = PopupManager.create().setText(text).setShowAlways();
        if (result.isLeft()) popup.setBadColor();
        popup.execute();
    }

    private String getText() {
        if (result.isRight() && result.getRight().isValid()) return getSuccess();
        if (result.getLeft() != null) return result.getLeft();
        return "Failed to validate license.";
    }

    private String getSuccess() {
        try {
            final Licensing.SDKLicenseInfo info = result.getRight();
            // With no expiry date, both the label and the date are empty, leaving only the
            // trailing line break.
            String validUntil = info.getValidUntil() != null ? "Valid until: " : "";
            String validUntilInf = info.getValidUntil() != null ? dateFormat.format(info.getValidUntil().getTime()) : "";
            // The licensee line and its break are added only when a name is present.
            boolean named = (info.getLicenseeName() != null);
            String text = compose("<b>License successfully activated</b>",
                    "<br/>",
                    named ? "Registered to: " : "", named ? info.getLicenseeName(): "", named ? "<br/>": "",
                    "License type: ", LicenseInfoFormatter.translateLicenseType(info.getLicenseType()), "<br/>",
                    validUntil, validUntilInf, "<br/>");
            return text;
        } catch (Exception e) {
            RebelLog.error(e);
            PopupManager.create().setBadColor().setText("Unknown error occurred.<br /> See idea.log for details.").execute();
            return "";
        }
    }

    private String compose(String ... strs) {
         StringBuilder strb = new StringBuilder();
         for(String s: strs) strb.append(s);
        return strb.toString();
    }
}
