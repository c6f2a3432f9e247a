package com.talnolio.jrebel.android;

import java.util.Date;

/**
 * The fields of a license as they are stored in it.
 */
public final class LicenseData {
    public String product;
    public String type;
    public String name;
    public String firstName;
    public String lastName;
    public String organization;
    public String email;
    public String orderId;
    public String uid;
    public Date validFrom;
    public Date validUntil;
    public Integer validDays;
    public String zeroId;
    public String seats;
}
