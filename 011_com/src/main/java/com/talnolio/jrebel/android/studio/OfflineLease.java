/*
 * Protobuf message for an offline lease, with ten optional scalar fields, one repeated string
 * field, and any unknown fields kept from decoding. Builder collects values and build creates the
 * message. The nested adapter converts instances to bytes and back, binding each field to a fixed
 * tag from 1 to 11, so encodedSize, encode and decode must agree on tags and types. equals and
 * hashCode cover every field plus the unknown fields, while toString lists only the non-null known
 * fields.
 */
package com.talnolio.jrebel.android.studio;

import java.io.IOException;
import java.util.List;

/**
 * ProtoBuf-backed POJO for storing offline leases.
 */
public final class OfflineLease extends Message<OfflineLease, OfflineLease.Builder> {
    /**
     * A single shared adapter; it is passed to the superclass by every instance and is used by the
     * store to decode files.
     */
    public static final ProtoAdapter<OfflineLease> ADAPTER = new OfflineLeaseAdapter();

    private static final long serialVersionUID = 0L;

    /**
     * Builder and decode do not apply these defaults: a field that is not set or not read stays
     * null.
     */
    public static final Long DEFAULT_LEASE_ID = 0L;

    public static final Boolean DEFAULT_OFFLINE = false;

    public static final Long DEFAULT_VALID_FROM = 0L;

    public static final Long DEFAULT_VALID_UNTIL = 0L;

    /**
     * Wire tags follow declaration order: leaseId 1, serverRandomness 2, clientRandomness 3, guid
     * 4, offline 5, validFrom 6, validUntil 7, signature 8, company 9, orderId 10, zeroIds 11.
     */
    public final Long leaseId;

    public final String serverRandomness;

    public final String clientRandomness;

    public final String guid;

    public final Boolean offline;

    /**
     * Epoch milliseconds: the converter fills it from getMillis and rebuilds the date-time from
     * it.
     */
    public final Long validFrom;

    public final Long validUntil;

    public final String signature;

    public final String company;

    public final String orderId;

    public final List<String> zeroIds;

    /**
     * unknownFields holds tags this class does not recognise, so a decode followed by an encode
     * writes them back.
     */
    public OfflineLease(Long leaseId, String serverRandomness,
                        String clientRandomness, String guid, Boolean offline,
                        Long validFrom, Long validUntil, String signature,
                        String company, String orderId, List<String> zeroIds,
                        ByteString unknownFields) {
        super(ADAPTER, unknownFields);
        this.leaseId = leaseId;
        this.serverRandomness = serverRandomness;
        this.clientRandomness = clientRandomness;
        this.guid = guid;
        this.offline = offline;
        this.validFrom = validFrom;
        this.validUntil = validUntil;
        this.signature = signature;
        this.company = company;
        this.orderId = orderId;
        this.zeroIds = Internal.immutableCopyOf("zeroIds", zeroIds);
    }

    @Override
    public boolean equals(Object other) {
        // Short-circuits on identity and on foreign types; otherwise every field and the unknown
        // fields must match, so two leases with the same known fields but different unknown bytes
        // are not equal.
        if (other == this) return true;
        if (!(other instanceof OfflineLease)) return false;
        OfflineLease o = (OfflineLease) other;
        return Internal.equals(unknownFields(), o.unknownFields())
                && Internal.equals(leaseId, o.leaseId)
                && Internal.equals(serverRandomness, o.serverRandomness)
                && Internal.equals(clientRandomness, o.clientRandomness)
                && Internal.equals(guid, o.guid)
                && Internal.equals(offline, o.offline)
                && Internal.equals(validFrom, o.validFrom)
                && Internal.equals(validUntil, o.validUntil)
                && Internal.equals(signature, o.signature)
                && Internal.equals(company, o.company)
                && Internal.equals(orderId, o.orderId)
                && Internal.equals(zeroIds, o.zeroIds);
    }

    @Override
    public int hashCode() {
        // Caches the result in the inherited hashCode field, where 0 means not yet computed, so a
        // message whose hash is 0 is recomputed on each call. Each step multiplies by 37 and adds
        // the field's hash, or 0 for null; a null zeroIds adds 1. With every scalar null and an
        // empty zeroIds list, whose hash is 1, the result is the unknown-fields hash times 37 to
        // the 11th power plus 1, wrapping on int overflow.
        int result = hashCode;
        if (result == 0) {
            result = unknownFields().hashCode();
            result = result * 37 + (leaseId != null ? leaseId.hashCode() : 0);
            result = result * 37 + (serverRandomness != null ? serverRandomness.hashCode() : 0);
            result = result * 37 + (clientRandomness != null ? clientRandomness.hashCode() : 0);
            result = result * 37 + (guid != null ? guid.hashCode() : 0);
            result = result * 37 + (offline != null ? offline.hashCode() : 0);
            result = result * 37 + (validFrom != null ? validFrom.hashCode() : 0);
            result = result * 37 + (validUntil != null ? validUntil.hashCode() : 0);
            result = result * 37 + (signature != null ? signature.hashCode() : 0);
            result = result * 37 + (company != null ? company.hashCode() : 0);
            result = result * 37 + (orderId != null ? orderId.hashCode() : 0);
            result = result * 37 + (zeroIds != null ? zeroIds.hashCode() : 1);
            hashCode = result;
        }
        return result;
    }

    @Override
    public String toString() {
        // Each present field is appended with a leading comma and space. For example, leaseId 5
        // and offline true give ", id=5, offline=true", and the replace turns the first two
        // characters into the prefix, giving "OfflineLease{id=5, offline=true}". With every field
        // null the buffer is empty, replace clamps its end to length 0, and the result is
        // "OfflineLease{}".
        StringBuilder builder = new StringBuilder();
        if (leaseId != null) builder.append(", id=").append(leaseId);
        if (serverRandomness != null) builder.append(", serverRandomness=").append(serverRandomness);
        if (clientRandomness != null) builder.append(", clientRandomness=").append(clientRandomness);
        if (guid != null) builder.append(", guid=").append(guid);
        if (offline != null) builder.append(", offline=").append(offline);
        if (validFrom != null) builder.append(", validFrom=").append(validFrom);
        if (validUntil != null) builder.append(", validUntil=").append(validUntil);
        if (signature != null) builder.append(", signature=").append(signature);
        if (company != null) builder.append(", company=").append(company);
        if (orderId != null) builder.append(", orderId=").append(orderId);
        if (zeroIds != null) builder.append(", zeroIds=").append(zeroIds);
        return builder.replace(0, 2, "OfflineLease{").append('}').toString();
    }

    /**
     * Mutable collector with public fields; decode appends to zeroIds directly instead of going
     * through a setter.
     */
    public static final class Builder extends Message.Builder<OfflineLease, Builder> {
        public Long leaseId;

        public String serverRandomness;

        public String clientRandomness;

        public String guid;

        public Boolean offline;

        public Long validFrom;

        public Long validUntil;

        public String signature;

        public String company;

        public String orderId;

        public List<String> zeroIds;

        public Builder() {
            // Starts with an empty mutable list so decode can append each repeated tag-11 value as
            // it arrives.
            zeroIds = Internal.newMutableList();
        }

        public Builder setLeaseId(Long leaseId) {
            this.leaseId = leaseId;
            return this;
        }

        public Builder setServerRandomness(String serverRandomness) {
            this.serverRandomness = serverRandomness;
            return this;
        }

        public Builder setClientRandomness(String clientRandomness) {
            this.clientRandomness = clientRandomness;
            return this;
        }

        public Builder setGuid(String guid) {
            this.guid = guid;
            return this;
        }

        public Builder setOffline(Boolean offline) {
            this.offline = offline;
            return this;
        }

        public Builder setValidFrom(Long validFrom) {
            this.validFrom = validFrom;
            return this;
        }

        public Builder setValidUntil(Long validUntil) {
            this.validUntil = validUntil;
            return this;
        }

        public Builder setSignature(String signature) {
            this.signature = signature;
            return this;
        }

        public Builder setCompany(String company) {
            this.company = company;
            return this;
        }

        public Builder setOrderId(String orderId) {
            this.orderId = orderId;
            return this;
        }

        /**
         * Element nulls are checked before assignment; the caller's list then becomes the
         * builder's list instead of being appended to it.
         */
        public Builder setZeroIds(List<String> zeroIds) {
            Internal.checkElementsNotNull(zeroIds);
            this.zeroIds = zeroIds;
            return this;
        }

        @Override
        public OfflineLease build() {
            return new OfflineLease(leaseId, serverRandomness, clientRandomness, guid, offline, validFrom, validUntil, signature, company, orderId, zeroIds, buildUnknownFields());
        }
    }

    /**
     * A whole message is length-delimited on the wire.
     */
    static final class OfflineLeaseAdapter extends ProtoAdapter<OfflineLease> {

        OfflineLeaseAdapter() {
            super(FieldEncoding.LENGTH_DELIMITED, OfflineLease.class);
        }

        @Override
        public int encodedSize(OfflineLease value) {
            return (value.leaseId != null ? ProtoAdapter.INT64.encodedSizeWithTag(1, value.leaseId) : 0)
                    + (value.serverRandomness != null ? ProtoAdapter.STRING.encodedSizeWithTag(2, value.serverRandomness) : 0)
                    + (value.clientRandomness != null ? ProtoAdapter.STRING.encodedSizeWithTag(3, value.clientRandomness) : 0)
                    + (value.guid != null ? ProtoAdapter.STRING.encodedSizeWithTag(4, value.guid) : 0)
                    + (value.offline != null ? ProtoAdapter.BOOL.encodedSizeWithTag(5, value.offline) : 0)
                    + (value.validFrom != null ? ProtoAdapter.INT64.encodedSizeWithTag(6, value.validFrom) : 0)
                    + (value.validUntil != null ? ProtoAdapter.INT64.encodedSizeWithTag(7, value.validUntil) : 0)
                    + (value.signature != null ? ProtoAdapter.STRING.encodedSizeWithTag(8, value.signature) : 0)
                    + (value.company != null ? ProtoAdapter.STRING.encodedSizeWithTag(9, value.company) : 0)
                    + (value.orderId != null ? ProtoAdapter.STRING.encodedSizeWithTag(10, value.orderId) : 0)
                    + ProtoAdapter.STRING.asRepeated().encodedSizeWithTag(11, value.zeroIds)
                    + value.unknownFields().size();
        }

        @Override
        public void encode(ProtoWriter writer, OfflineLease value) throws IOException {
            if (value.leaseId != null) ProtoAdapter.INT64.encodeWithTag(writer, 1, value.leaseId);
            if (value.serverRandomness != null)
                ProtoAdapter.STRING.encodeWithTag(writer, 2, value.serverRandomness);
            if (value.clientRandomness != null)
                ProtoAdapter.STRING.encodeWithTag(writer, 3, value.clientRandomness);
            if (value.guid != null) ProtoAdapter.STRING.encodeWithTag(writer, 4, value.guid);
            if (value.offline != null) ProtoAdapter.BOOL.encodeWithTag(writer, 5, value.offline);
            if (value.validFrom != null) ProtoAdapter.INT64.encodeWithTag(writer, 6, value.validFrom);
            if (value.validUntil != null) ProtoAdapter.INT64.encodeWithTag(writer, 7, value.validUntil);
            if (value.signature != null) ProtoAdapter.STRING.encodeWithTag(writer, 8, value.signature);
            if (value.company != null) ProtoAdapter.STRING.encodeWithTag(writer, 9, value.company);
            if (value.orderId != null) ProtoAdapter.STRING.encodeWithTag(writer, 10, value.orderId);
            if (value.zeroIds != null) ProtoAdapter.STRING.asRepeated().encodeWithTag(writer, 11, value.zeroIds);
            writer.writeBytes(value.unknownFields());
        }

        @Override
        public OfflineLease decode(ProtoReader reader) throws IOException {
            Builder builder = new Builder();
            long token = reader.beginMessage();
            int tag;
            while ((tag = reader.nextTag()) != -1) {
                switch (tag) {
                    case 1:
                        builder.setLeaseId(ProtoAdapter.INT64.decode(reader));
                        break;
                    case 2:
                        builder.setServerRandomness(ProtoAdapter.STRING.decode(reader));
                        break;
                    case 3:
                        builder.setClientRandomness(ProtoAdapter.STRING.decode(reader));
                        break;
                    case 4:
                        builder.setGuid(ProtoAdapter.STRING.decode(reader));
                        break;
                    case 5:
                        builder.setOffline(ProtoAdapter.BOOL.decode(reader));
                        break;
                    case 6:
                        builder.setValidFrom(ProtoAdapter.INT64.decode(reader));
                        break;
                    case 7:
                        builder.setValidUntil(ProtoAdapter.INT64.decode(reader));
                        break;
                    case 8:
                        builder.setSignature(ProtoAdapter.STRING.decode(reader));
                        break;
                    case 9:
                        builder.setCompany(ProtoAdapter.STRING.decode(reader));
                        break;
                    case 10:
                        builder.setOrderId(ProtoAdapter.STRING.decode(reader));
                        break;
                    case 11:
                        builder.zeroIds.add(ProtoAdapter.STRING.decode(reader));
                        break;
                    // Unrecognised tags are read with their own wire encoding and kept, so they
                    // survive a later encode.
                    default: {
                        FieldEncoding fieldEncoding = reader.peekFieldEncoding();
                        builder.addUnknownField(tag, fieldEncoding, fieldEncoding.rawProtoAdapter().decode(reader));
                    }
                }
            }
            reader.endMessage(token);
            return builder.build();
        }
    }
}
