/*
 * Adapts Licensing.SDKLicenseInfo to the reporting module's ILicensing.SDKLicenseInfo interface.
 * Most methods forward unchanged to the wrapped object. The rest turn its LicenseType and
 * LicenseSource enum values into boolean checks or strings, so reporting code can ask about
 * license type and source without using those enums. The wrapped object is fixed at construction
 * but read afresh on every call, so results follow its current state.
 */
package org.zeroturnaround.javarebel.reporting.model;

import java.net.URI;
import java.util.Calendar;
import java.util.List;

import org.zeroturnaround.javarebel.LicenseSource;
import org.zeroturnaround.javarebel.LicenseType;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.reporting.ILicensing;

public class MetricsSDKLicenseInfoWrapper implements ILicensing.SDKLicenseInfo {

    /**
     * Every method dereferences this, so it must be non-null; ReportMessage.getLicenseInfo only
     * creates a wrapper for non-null info.
     */
    private final Licensing.SDKLicenseInfo info;

    public MetricsSDKLicenseInfoWrapper(Licensing.SDKLicenseInfo info) {
        this.info = info;
    }

    @Override
    public String getEMail() {
        return info.getEMail();
    }

    @Override
    public boolean isValid() {
        return info.isValid();
    }

    @Override
    public boolean areSeatsUnlimited() {
        return info.areSeatsUnlimited();
    }

    @Override
    public int getNumberOfSeats() {
        return info.getNumberOfSeats();
    }

    @Override
    public boolean isLicenseTypeEval() {
        // Identity comparison works for enum constants; any other type, including null, yields
        // false.
        return info.getLicenseType() == LicenseType.EVALUATION;
    }

    @Override
    public boolean isLicenseTypeUnlicensed() {
        return info.getLicenseType() == LicenseType.UNLICENSED;
    }

    @Override
    public String getLicenseeOrganization() {
        return info.getLicenseeOrganization();
    }

    @Override
    public String getGuid() {
        return info.getGuid();
    }

    @Override
    public String getActivationTimestamp() {
        return info.getActivationTimestamp();
    }

    @Override
    public boolean isLicenseSourceServer() {
        // Exactly one of the three source checks is true for a non-null source, e.g. FILE makes
        // this false and isLicenseSourceFile true; a null source makes all three false.
        return info.getLicenseSource() == LicenseSource.SERVER;
    }

    @Override
    public boolean isLicenseSourceFile() {
        return info.getLicenseSource() == LicenseSource.FILE;
    }

    @Override
    public boolean isLicenseSourceNone() {
        return info.getLicenseSource() == LicenseSource.NONE;
    }

    @Override
    public boolean isLicenseSourceRemoting() {
        // Remoting is a separate flag rather than a LicenseSource value, so it can be true
        // together with any source check; MessageHelper.getLicenseSource combines it with
        // isLicenseSourceNone.
        return info.isLicenseSourceRemoting();
    }

    @Override
    public String getLicenseServerVersion() {
        return info.getLicenseServerVersion();
    }

    @Override
    public URI getLicenseLocation() {
        return info.getLicenseLocation();
    }

    @Override
    public boolean isOfflineLease() {
        return info.isOfflineLease();
    }

    @Override
    public List<String> getTags() {
        return info.getTags();
    }

    @Override
    public String getOrderId() {
        return info.getOrderId();
    }

    @Override
    public String getFirstName() {
        return info.getFirstName();
    }

    @Override
    public String getLastName() {
        return info.getLastName();
    }

    @Override
    public List<String> getZeroIds() {
        return info.getZeroIds();
    }

    @Override
    public List<String> getAccountIds() {
        return info.getAccountIds();
    }

    @Override
    public String getLicenseServerGuid() {
        return info.getLicenseServerGuid();
    }

    @Override
    public String getUid() {
        return info.getUid();
    }

    @Override
    public Calendar getLicenseServerLicenseValidFrom() {
        return info.getLicenseServerLicenseValidFrom();
    }

    @Override
    public Calendar getLicenseServerLicenseValidUntil() {
        return info.getLicenseServerLicenseValidUntil();
    }

    @Override
    public Calendar getValidFrom() {
        return info.getValidFrom();
    }

    @Override
    public Calendar getValidUntil() {
        return info.getValidUntil();
    }

    @Override
    public String getLicenseSourceCode() {
        // Unlike the boolean source checks, this dereferences the source and throws
        // NullPointerException if the wrapped info has none.
        return info.getLicenseSource().getCode();
    }

    @Override
    public boolean isLicenseServerIsEvaluationLicense() {
        return info.isLicenseServerIsEvaluationLicense();
    }

    @Override
    public String getLicenseServerSeatPoolType() {
        return info.getLicenseServerSeatPoolType();
    }

    @Override
    public String getLicenseTypeName() {
        // Returns the enum constant's name, e.g. "EVALUATION" or "UNLICENSED";
        // MessageHelper.getLicenseType uses it for every non-server license, and a null type
        // throws.
        return info.getLicenseType().name();
    }
}
