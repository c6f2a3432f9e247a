package com.talnolio.jrebel.android.studio;

import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;

/**
 * A lease of a seat that the license server gave this client: who holds it, for how long, and the server's signature
 * over it.
 */
public class Activation {

    private Long id;
    private String licenseId;
    private String productName;
    private String owner;
    private Date leaseStart;
    private Date leaseEnd;
    private String serverRandomness;
    private String clientRandomness;
    private String guid;
    private boolean offline;
    private DateTime validFrom;
    private DateTime validUntil;
    private String signature;
    private String company;
    private String orderId;
    private List<String> zeroIds;

    public static Builder builder() {
        return new Builder();
    }

    public Long getId() {
        return id;
    }

    public String getLicenseId() {
        return licenseId;
    }

    public String getProductName() {
        return productName;
    }

    public String getOwner() {
        return owner;
    }

    /** Whether the lease carries the period it may be used offline. */
    public boolean hasOfflineLease() {
        return leaseStart != null && leaseEnd != null;
    }

    public Date getLeaseStart() {
        return leaseStart;
    }

    public Date getLeaseEnd() {
        return leaseEnd;
    }

    public String getServerRandomness() {
        return serverRandomness;
    }

    public String getClientRandomness() {
        return clientRandomness;
    }

    public String getGuid() {
        return guid;
    }

    public boolean isOffline() {
        return offline;
    }

    public DateTime getValidFrom() {
        return validFrom;
    }

    public DateTime getValidUntil() {
        return validUntil;
    }

    public String getSignature() {
        return signature;
    }

    public String getCompany() {
        return company;
    }

    public String getOrderId() {
        return orderId;
    }

    public List<String> getZeroIds() {
        return zeroIds;
    }

    public static class Builder {
        private final Activation activation = new Activation();

        public Builder id(Long id) {
            activation.id = id;
            return this;
        }

        public Builder serverRandomness(String serverRandomness) {
            activation.serverRandomness = serverRandomness;
            return this;
        }

        public Builder clientRandomness(String clientRandomness) {
            activation.clientRandomness = clientRandomness;
            return this;
        }

        public Builder guid(String guid) {
            activation.guid = guid;
            return this;
        }

        public Builder offline(boolean offline) {
            activation.offline = offline;
            return this;
        }

        public Builder validFrom(DateTime validFrom) {
            activation.validFrom = validFrom;
            return this;
        }

        public Builder validUntil(DateTime validUntil) {
            activation.validUntil = validUntil;
            return this;
        }

        public Builder signature(String signature) {
            activation.signature = signature;
            return this;
        }

        public Builder company(String company) {
            activation.company = company;
            return this;
        }

        public Builder orderId(String orderId) {
            activation.orderId = orderId;
            return this;
        }

        public Builder zeroIds(List<String> zeroIds) {
            activation.zeroIds = zeroIds;
            return this;
        }

        public Activation build() {
            return activation;
        }
    }
}
