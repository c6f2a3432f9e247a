package com.talnolio.jrebel.android;

import org.joda.time.DateTime;

/**
 * A read and verified license.
 */
public final class License {
    public String firstName;
    public String lastName;
    public String organization;
    public String email;
    public LicenseType type;
    public ExpiryStatus expiryStatus;
    public DateTime validFrom;
    public DateTime validUntil;
    public String uid;
    public String orderId;
    public String zeroId;
    public Integer seats;
    public Integer validDays;
}
