package com.talnolio.javarebel;

import java.util.Calendar;

import org.zeroturnaround.javarebel.LicenceType;
import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;

/**
 * Hold information about remote license.
 */
public final class RemoteLicenseInfo extends LicenseInfo {
    private static final LicensingLogger LOG = LicensingLoggerFactory.getInstance("Licensing");

    private final RemoteLicensing.RemoteLicence remoteLicence;


    private RemoteLicenseInfo(RemoteLicensing.RemoteLicence remoteLicence) {
        super(LicenseSource.REMOTING);
        this.remoteLicence = remoteLicence;
        LOG.info("Created LicenseInfo for remote licensing.");
    }

    @Override
    public final Calendar getValidUntil() {
        String value = getRemoteData().getValidUntilMillis();
        return value != null ? CalendarUtil.fromMillis(Long.parseLong(value)) : null;
    }

    @Override
    public final Calendar getValidFrom() {
        String value = getRemoteData().getValidFromMillis();
        return value != null ? CalendarUtil.fromMillis(Long.parseLong(value)) : null;
    }

    @Override
    public final String getLicenseId() {
        return getRemoteData().getLicenseId();
    }

    @Override
    public final String getTypeName() {
        LicenceType type = getLicenceType();
        if (type != null) {
            return type.toString();
        } else if (getType() == LicenceType.UNLICENSED) {
            return "UNKNOWN";
        } else {
            return super.getTypeName();
        }
    }

    public final LicenceType getLicenceType() {
        String value = getRemoteData().getTypeId();
        return value != null ? licenceTypeFromId(Integer.parseInt(value)) : LicenceType.UNLICENSED;
    }

    private LicenceType licenceTypeFromId(int id) {
        LOG.debug("getOriginalTypeByID. id = {}. This type = {}", id, getType());
        switch(id) {
            case 128: return LicenceType.UNLICENSED;
            case 129: return LicenceType.EVALUATION;
            case 130: return LicenceType.PERSONAL;
            case 131: return LicenceType.BASE;
            case 132: return LicenceType.ENTERPRISE;
            case 133: return LicenceType.FLOATING;
            case 134: return LicenceType.DEDICATED;
            case 135: return LicenceType.FULL;
            case 136: return LicenceType.MANAGED;
            default: return null;
        }
    }


    @Override
    public final String getSourceName() {
        LicenseSource source = null;
        String value = getRemoteData().getSourceId();
        if (value != null) {
            int id = Integer.parseInt(value);
            LOG.debug("getOriginalSourceByID. id = {}. This source = {}", id, getSource());
            switch(id) {
                case 4: source = LicenseSource.LICENSE_FILE; break;
                case 3: source = LicenseSource.LICENSE_SERVER; break;
                default: source = null; break;
            }
        }

        return source != null ? source.toString() : super.getSourceName();
    }

    @Override
    public final String getLicenseeName() {
        return getRemoteData().getLicenseeName();
    }

    private String getComment() {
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

    private LicenseSource getSourceFromRemote() {
        String value = getRemoteData().getSourceId();
        return value != null ? sourceFromId(Integer.parseInt(value)) : null;
    }

    public final int getSourceId() {
        String value = getRemoteData().getSourceId();
        return value != null ? Integer.parseInt(value) : 0;
    }

    private LicenseSource sourceFromId(int i) {
        LOG.debug("getOriginalSourceByID. id = {}. This source = {}", i, getSource());
        switch(i) {
            case 3: return LicenseSource.LICENSE_SERVER;
            case 4: return LicenseSource.LICENSE_FILE;
            default: return null;
        }
    }

    private RemoteLicenseData getRemoteData() {
        return remoteLicence.getData();
    }
}
