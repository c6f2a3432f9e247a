/*
 * Checks the JRebel license: it initializes the licensing Watcher, reads the status from the
 * JRebelLicensing singleton and shows a warning balloon in the IDE when that status is not valid.
 */
package com.talnolio.jrebel.ide.jdev.licensing;

import com.talnolio.jrebel.ide.jdev.config.util.UiHelper;
import com.talnolio.jrebel.ide.jdev.util.JRebelConsole;
import com.talnolio.jrebel.util.MsgProvider;

import oracle.javatools.icons.OracleIcons;

import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;

public class LicenseChecker {

    public void checkLicense() {
        try {
            Watcher.init();
            LicensingStatus licenseStatus = JRebelLicensing.getInstance().getLicensingStatus();
            if(!licenseStatus.isValid()){
                UiHelper.showBalloon("ballon.no.valid.license.header", MsgProvider.getMsg("ballon.no.valid.license.text"), OracleIcons.getIcon("exception.png"));
            }
        } catch (RuntimeException e){
            // A runtime failure is logged with its stack trace, the console is opened so the user
            // sees it, and the exception is rethrown so the caller still fails.
            JRebelConsole.getInstance().error("Could not check JRebel licensing status", e);
            JRebelConsole.getInstance().openConsole();
            throw e;
        }
    }

}
