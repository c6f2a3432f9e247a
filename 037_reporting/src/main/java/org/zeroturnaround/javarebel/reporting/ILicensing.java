/*
 * Groups the license facts that the reporting code reads: who holds the license, how many seats it
 * has, where it came from, its type, and its validity windows. InHouseMetricsUtil reads the
 * organization and e-mail, message types take it to decide what to send, and AbstractLicenseInfo
 * gives neutral defaults for all of it.
 */
package org.zeroturnaround.javarebel.reporting;

import java.net.URI;
import java.util.Calendar;
import java.util.List;

public interface ILicensing {

    /**
     * A read-only query view; none of its methods takes an argument or changes state.
     */
    public interface SDKLicenseInfo {

        String getEMail();

        boolean isValid();

        boolean areSeatsUnlimited();

        int getNumberOfSeats();

        boolean isLicenseTypeEval();

        boolean isLicenseTypeUnlicensed();

        String getLicenseeOrganization();

        String getGuid();

        String getActivationTimestamp();

        boolean isLicenseSourceServer();

        boolean isLicenseSourceFile();

        boolean isLicenseSourceNone();

        boolean isLicenseSourceRemoting();

        String getLicenseServerVersion();

        URI getLicenseLocation();

        boolean isOfflineLease();

        List<String> getTags();

        String getOrderId();

        String getFirstName();

        String getLastName();

        List<String> getZeroIds();

        List<String> getAccountIds();

        String getLicenseServerGuid();

        String getUid();

        /**
         * Two separate date windows are kept, one for the license-server license and one for the
         * license itself, and either may be absent.
         */
        Calendar getLicenseServerLicenseValidFrom();

        Calendar getLicenseServerLicenseValidUntil();

        Calendar getValidFrom();

        Calendar getValidUntil();

        String getLicenseSourceCode();

        boolean isLicenseServerIsEvaluationLicense();

        String getLicenseServerSeatPoolType();

        String getLicenseTypeName();
    }
}
