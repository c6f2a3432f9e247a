package com.talnolio.javarebel;

import java.util.Calendar;

import org.zeroturnaround.bundled.org.apache.commons.lang3.builder.ToStringBuilder;
import org.zeroturnaround.javarebel.LicenceType;
import org.zeroturnaround.javarebel.Licensing;

public abstract class LicenseInfo {
	
	private LicenceType type = LicenceType.UNLICENSED;
	
	private String licenseId;

    public LicenseInfo(LicenseSource source) {
        this.source = source;
    }

    public static LicenseInfo createUnlicensed() {

        return new LicenseInfo(null) {

            @Override
            public final String getLicenseeName() {
                return null;
            }

            @Override
            public final Calendar getValidUntil() {
                return null;
            }

            @Override
            public final Calendar getValidFrom() {
                return null;
            }
        };
    }

    public static enum LicenseSource {
        LICENSE_FILE("license_file"),
        LICENSE_SERVER("license_server"),
        REMOTING("remoting");

        public static LicenseSource[] copyValues() {
            return values().clone();
        }

        private static LicenseSource fromName(String name) {
            return Enum.<LicenseSource>valueOf(LicenseSource.class, name);
        }

        private String key;

        private LicenseSource(String key) {
            this.key = key;
        }

        private String getKey() {
            return key;
        }
    }

    private final LicenseSource source;
    private boolean valid = false;
    private LicenseException error;

    public final LicenseInfo setError(LicenseException error) {
        this.error = error;
        this.valid = false;
        return this;
    }

    public final LicenseInfo setValid() {
        this.valid = true;
        return this;
    }

    public final boolean isValid() {
        return valid;
    }

    public final boolean isManagedLicensePending() {
        Throwable error = this.error.getCause();
        if (!(error instanceof Licensing.ActivationException)) {
        	return false;
        }
        return Licensing.ActivationException.isManagedLicensePendingException((Licensing.ActivationException) error);
    }

    public final boolean isExpired() {
        return getValidUntil() != null && getValidUntil().before(Calendar.getInstance());
    }

    public final boolean hasError() {
        return error != null;
    }

    public final LicenseException getError() {
        return error;
    }

    public abstract String getLicenseeName();

    public final LicenseSource getSource() {
        return source;
    }

    public String getSourceName() {
        return source != null ? source.name() : "null";
    }

    public final LicenceType getType() {
		return type;
	}

	public final void setType(LicenceType type) {
		this.type = type;
	}

	public String getTypeName() {
        return type.name();
    }

    public abstract Calendar getValidUntil();

    public abstract Calendar getValidFrom();


    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("valid", valid)
                .append("source", source)
                .append("type", type)
                .toString();
    }

	public String getLicenseId() {
		return licenseId;
	}

	public void setLicenseId(String licenseId) {
		this.licenseId = licenseId;
	}
}
