/*
 * Maps between Activation and OfflineLease field by field, turning date-times into epoch
 * milliseconds and back. Only offline activations can go to the stored form.
 */
package com.talnolio.jrebel.android.studio;

/**
 * Converts lease POJO from and to ProtoBuf equivalent
 */
class OfflineLeaseConverter {

    /**
     * offline, validFrom and validUntil are unboxed, so a lease missing tag 5, 6 or 7 throws
     * NullPointerException here rather than IOException.
     */
    static Activation toOnlineLease(OfflineLease lease) {
        return Activation.builder()
                .id(lease.leaseId)
                .serverRandomness(lease.serverRandomness)
                .clientRandomness(lease.clientRandomness)
                .guid(lease.guid)
                .offline(lease.offline.booleanValue())
                .validFrom(new DateTime(lease.validFrom.longValue()))
                .validUntil(new DateTime(lease.validUntil.longValue()))
                .signature(lease.signature)
                .company(lease.company)
                .orderId(lease.orderId)
                .zeroIds(lease.zeroIds)
                .build();
    }

    static OfflineLease toOfflineLease(Activation activation) {
        // Online activations are rejected before any field is read, so only leases flagged offline
        // are ever written to disk.
        if (!activation.isOffline()) {
            throw new IllegalStateException("Cannot convert an online lease to offline lease!");
        }

        return new OfflineLease.Builder()
                .setLeaseId(activation.getId())
                .setServerRandomness(activation.getServerRandomness())
                .setClientRandomness(activation.getClientRandomness())
                .setGuid(activation.getGuid())
                .setOffline(activation.isOffline())
                .setValidFrom(activation.getValidFrom().getMillis())
                .setValidUntil(activation.getValidUntil().getMillis())
                .setSignature(activation.getSignature())
                .setCompany(activation.getCompany())
                .setOrderId(activation.getOrderId())
                .setZeroIds(activation.getZeroIds())
                .build();
    }
}
