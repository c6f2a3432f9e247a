package com.talnolio.jrebel.android.studio;

import java.io.IOException;

public final class ActivationConfiguration extends Message<ActivationConfiguration, ActivationConfiguration.ActivationConfigurationBuilder> {
    public static final ProtoAdapter<ActivationConfiguration> ADAPTER = new ActivationConfiguration.ActivationConfigurationAdapter();
    private static final long serialVersionUID = 0L;
    public static final Boolean DEFAULT_USING_LICENSE_SERVER = false;
    public final String licenseServerUrl;
    public final String licenseServerEmail;
    public final Boolean usingLicenseServer;

    public ActivationConfiguration(String licenseServerUrl, String licenseServerEmail, Boolean usingLicenseServer) {
        this(licenseServerUrl, licenseServerEmail, usingLicenseServer, ByteString.EMPTY);
    }

    public ActivationConfiguration(String licenseServerUrl, String licenseServerEmail, Boolean usingLicenseServer, ByteString unknownFields) {
        super(ADAPTER, unknownFields);
        this.licenseServerUrl = licenseServerUrl;
        this.licenseServerEmail = licenseServerEmail;
        this.usingLicenseServer = usingLicenseServer;
    }

    public boolean equals(Object other) {
        if(other == this) {
            return true;
        } else if(!(other instanceof ActivationConfiguration)) {
            return false;
        } else {
            ActivationConfiguration o = (ActivationConfiguration)other;
            return Internal.equals(this.unknownFields(), o.unknownFields()) && Internal.equals(this.licenseServerUrl, o.licenseServerUrl) && Internal.equals(this.licenseServerEmail, o.licenseServerEmail) && Internal.equals(this.usingLicenseServer, o.usingLicenseServer);
        }
    }

    public int hashCode() {
        int result = this.memoizedHashCode;
        if(result == 0) {
            result = this.unknownFields().hashCode();
            result = result * 37 + (this.licenseServerUrl != null?this.licenseServerUrl.hashCode():0);
            result = result * 37 + (this.licenseServerEmail != null?this.licenseServerEmail.hashCode():0);
            result = result * 37 + (this.usingLicenseServer != null?this.usingLicenseServer.hashCode():0);
            this.memoizedHashCode = result;
        }

        return result;
    }

    public String toString() {
        StringBuilder builder = new StringBuilder();
        if(this.licenseServerUrl != null) {
            builder.append(", licenseServerUrl=").append(this.licenseServerUrl);
        }

        if(this.licenseServerEmail != null) {
            builder.append(", licenseServerEmail=").append(this.licenseServerEmail);
        }

        if(this.usingLicenseServer != null) {
            builder.append(", usingLicenseServer=").append(this.usingLicenseServer);
        }

        return builder.replace(0, 2, "ActivationConfiguration{").append('}').toString();
    }

    static final class ActivationConfigurationAdapter extends ProtoAdapter<ActivationConfiguration> {
        ActivationConfigurationAdapter() {
            super(FieldEncoding.LENGTH_DELIMITED, ActivationConfiguration.class);
        }

        public int encodedSize(ActivationConfiguration value) {
            return (value.licenseServerUrl != null?ProtoAdapter.STRING.encodedSizeWithTag(1, value.licenseServerUrl):0) + (value.licenseServerEmail != null?ProtoAdapter.STRING.encodedSizeWithTag(2, value.licenseServerEmail):0) + (value.usingLicenseServer != null?ProtoAdapter.BOOL.encodedSizeWithTag(3, value.usingLicenseServer):0) + value.unknownFields().size();
        }

        public void encode(ProtoWriter writer, ActivationConfiguration value) throws IOException {
            if(value.licenseServerUrl != null) {
                ProtoAdapter.STRING.encodeWithTag(writer, 1, value.licenseServerUrl);
            }

            if(value.licenseServerEmail != null) {
                ProtoAdapter.STRING.encodeWithTag(writer, 2, value.licenseServerEmail);
            }

            if(value.usingLicenseServer != null) {
                ProtoAdapter.BOOL.encodeWithTag(writer, 3, value.usingLicenseServer);
            }

            writer.writeBytes(value.unknownFields());
        }

        public ActivationConfiguration decode(ProtoReader reader) throws IOException {
            ActivationConfiguration.ActivationConfigurationBuilder builder = new ActivationConfiguration.ActivationConfigurationBuilder();
            long token = reader.beginMessage();

            while(true) {
                int tag = reader.nextTag();
                if(tag == -1) {
                    reader.endMessage(token);
                    return builder.build();
                }

                switch(tag) {
                case 1:
                    builder.setLicenseServerUrl((String)ProtoAdapter.STRING.decode(reader));
                    break;
                case 2:
                    builder.setLicenseServerEmail((String)ProtoAdapter.STRING.decode(reader));
                    break;
                case 3:
                    builder.setUsingLicenseServer((Boolean)ProtoAdapter.BOOL.decode(reader));
                    break;
                default:
                    FieldEncoding fieldEncoding = reader.peekFieldEncoding();
                    builder.addUnknownField(tag, fieldEncoding, fieldEncoding.rawProtoAdapter().decode(reader));
                }
            }
        }
    }

    public static final class ActivationConfigurationBuilder extends Builder<ActivationConfiguration, ActivationConfiguration.ActivationConfigurationBuilder> {
        public String licenseServerUrl;
        public String licenseServerEmail;
        public Boolean usingLicenseServer;

        public ActivationConfigurationBuilder() {
        }

        public ActivationConfiguration.ActivationConfigurationBuilder setLicenseServerUrl(String licenseServerUrl) {
            this.licenseServerUrl = licenseServerUrl;
            return this;
        }

        public ActivationConfiguration.ActivationConfigurationBuilder setLicenseServerEmail(String licenseServerEmail) {
            this.licenseServerEmail = licenseServerEmail;
            return this;
        }

        public ActivationConfiguration.ActivationConfigurationBuilder setUsingLicenseServer(Boolean usingLicenseServer) {
            this.usingLicenseServer = usingLicenseServer;
            return this;
        }

        public ActivationConfiguration build() {
            return new ActivationConfiguration(this.licenseServerUrl, this.licenseServerEmail, this.usingLicenseServer, this.buildUnknownFields());
        }
    }
}
