package com.talnolio.jrebel.android;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Date;
import java.util.Map;

/**
 * Reads the license's data: a serialized map of its fields.
 */
public final class LicenseConverter {

    public static LicenseData convert(byte[] license) throws IOException, ClassNotFoundException {
        Map<?, ?> map;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(license))) {
            map = (Map<?, ?>) in.readObject();
        }
        LicenseData data = new LicenseData();
        data.product = (String) map.get("product");
        data.type = (String) map.get("type");
        data.name = (String) map.get("name");
        data.firstName = (String) map.get("firstName");
        data.lastName = (String) map.get("lastName");
        data.organization = (String) map.get("organization");
        data.email = (String) map.get("email");
        data.orderId = (String) map.get("orderId");
        data.uid = (String) map.get("uid");
        data.validFrom = (Date) map.get("validFrom");
        data.validUntil = (Date) map.get("validUntil");
        data.validDays = (Integer) map.get("validDays");
        data.zeroId = (String) map.get("zeroId");
        data.seats = (String) map.get("seats");
        return data;
    }
}
