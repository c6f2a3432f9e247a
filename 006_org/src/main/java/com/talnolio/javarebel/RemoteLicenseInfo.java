package com.talnolio.javarebel;

import java.util.Calendar;

import org.zeroturnaround.javarebel.LicenseType;
import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;

/**
 * Hold information about remote license.
 */
public final class RemoteLicenseInfo extends License {
    private static final LicensingLogger LOG = LicensingLoggerFactory.getInstance("Licensing");

    private final RemoteLicensing.RemoteLicence remoteLicence;


    private RemoteLicenseInfo(RemoteLicensing.RemoteLicence remoteLicence) {
        super(Source.REMOTING);
        this.remoteLicence = remoteLicence;
        LOG.info("Created LicenseInfo for remote licensing.");
    }

    @Override
    public final Calendar getValidUntil() {
        String value = getRemoteData().getValidUntilMillis();
        return value != null ? CalendarUtil.toCalendar(Long.parseLong(value)) : null;
    }

    @Override
    public final Calendar getValidFrom() {
        String value = getRemoteData().getValidFromMillis();
        return value != null ? CalendarUtil.toCalendar(Long.parseLong(value)) : null;
    }

    @Override
    public final String getLicenseId() {
        return getRemoteData().getLicenseId();
    }

    @Override
    public final String getTypeName() {
        LicenseType type = getLicenseType();
        if (type != null) {
            return type.toString();
        } else if (getType() == LicenseType.UNLICENSED) {
            return "UNKNOWN";
        } else {
            return super.getTypeName();
        }
    }

    public final LicenseType getLicenseType() {
        String value = getRemoteData().getTypeId();
        return value != null ? licenceTypeFromId(Integer.parseInt(value)) : LicenseType.UNLICENSED;
    }

    private LicenseType licenceTypeFromId(int id) {
        LOG.debug("getOriginalTypeByID. id = {}. This type = {}", id, getType());
        switch(id) {
            case 128: return LicenseType.UNLICENSED;
            case 129: return LicenseType.EVALUATION;
            case 130: return LicenseType.PERSONAL;
            case 131: return LicenseType.BASE;
            case 132: return LicenseType.ENTERPRISE;
            case 133: return LicenseType.FLOATING;
            case 134: return LicenseType.DEDICATED;
            case 135: return LicenseType.FULL;
            case 136: return LicenseType.MANAGED;
            default: return null;
        }
    }


    @Override
    public final String getSourceName() {
        Source source = null;
        String value = getRemoteData().getSourceId();
        if (value != null) {
            int id = Integer.parseInt(value);
            LOG.debug("getOriginalSourceByID. id = {}. This source = {}", id, getSource());
            switch(id) {
                case 4: source = Source.LICENSE_FILE; break;
                case 3: source = Source.LICENSE_SERVER; break;
                default: source = null; break;
            }
        }

        return source != null ? source.toString() : super.getSourceName();
    }

    @Override
    public final String getLicenseeName() {
        return getRemoteData().getLicenseeName();
    }

    public final String getComment() {
        return getRemoteData().getComment();
    }

    public final String getOrganization() {
        return getRemoteData().getOrganization();
    }

    public final String getProduct() {
        return getRemoteData().getProduct();
    }

    public final String getZeroId() {
         return getRemoteData().getZeroId();
    }

    public final String getOrderId() {
        return getRemoteData().getOrderId();
    }

    private Source getSourceFromRemote() {
        String value = getRemoteData().getSourceId();
        return value != null ? sourceFromId(Integer.parseInt(value)) : null;
    }

    public final int getSourceId() {
        String value = getRemoteData().getSourceId();
        return value != null ? Integer.parseInt(value) : 0;
    }

    private Source sourceFromId(int i) {
        LOG.debug("getOriginalSourceByID. id = {}. This source = {}", i, getSource());
        switch(i) {
            case 3: return Source.LICENSE_SERVER;
            case 4: return Source.LICENSE_FILE;
            default: return null;
        }
    }

    public final String getEmail() {
        return getRemoteData().getEmail();
    }

    public final String getUserName() {
        return getRemoteData().getUserName();
    }

    /** The source of the licence on the remote machine. */
    public final org.zeroturnaround.javarebel.LicenseSource getSource2() {
        Source source = getSourceFromRemote();
        if (source == Source.LICENSE_FILE) return org.zeroturnaround.javarebel.LicenseSource.FILE;
        if (source == Source.LICENSE_SERVER) return org.zeroturnaround.javarebel.LicenseSource.SERVER;
        return org.zeroturnaround.javarebel.LicenseSource.NONE;
    }

    public final LicenseType getOriginalType() {
        return getLicenseType();
    }

    private RemoteLicenseData getRemoteData() {
        return remoteLicence.getData();
    }
}
