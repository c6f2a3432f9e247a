/*
 * Maps a JSON response from the license server into public final fields, where missing string keys
 * become null. LicenseInfo adds lease and license details to the common status fields. Its numeric
 * timestamps are converted through CalendarUtil, its flags are true only for a JSON boolean true,
 * and its id arrays are copied as strings.
 */
package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LicenseResponse {
    public final String statusCode;
    public final String statusMessage;
    public final String statusParameter;
    public final String message;
    public final String company;
    public final String serverVersion;
    public final String serverProtocolVersion;
    public final String serverRandomness;
    public final String signature;
    public final String serverGuid;

    /**
     * Each string field uses null as the default, so a missing key cannot be told apart from a key
     * with no value. The JSON key "msg" is stored in the field named message.
     */
    LicenseResponse(JSONObject jSONObject) {
        this.statusCode = jSONObject.optString("statusCode", null);
        this.statusMessage = jSONObject.optString("statusMessage", null);
        this.statusParameter = jSONObject.optString("statusParameter", null);
        this.message = jSONObject.optString("msg", null);
        this.company = jSONObject.optString("company", null);
        this.serverVersion = jSONObject.optString("serverVersion", null);
        this.serverProtocolVersion = jSONObject.optString("serverProtocolVersion", null);
        this.signature = jSONObject.optString("signature", null);
        this.serverRandomness = jSONObject.optString("serverRandomness", null);
        this.serverGuid = jSONObject.optString("serverGuid", null);
    }

    public static final class LicenseInfo extends LicenseResponse {
        public final Long licenseId;
        public final String orderId;
        public final boolean offline;
        public final Calendar validFrom;
        public final Calendar validUntil;
        public final Calendar licenseValidFrom;
        public final Calendar licenseValidUntil;
        public final Calendar licenseValidFromShortest;
        public final Calendar licenseValidUntilShortest;
        public final List<String> zeroIds;
        public final List<String> accountIds;
        public final String seatPoolType;
        public final boolean evaluationLicense;

        LicenseInfo(JSONObject jSONObject) {
            super(jSONObject);
            this.zeroIds = new ArrayList<>();
            this.accountIds = new ArrayList<>();
            // Reading the id as a Number keeps licenseId null when it is missing, rather than
            // defaulting it to 0.
            Number optNumber = jSONObject.optNumber("id");
            this.licenseId = optNumber != null ? Long.valueOf(optNumber.longValue()) : null;
            this.orderId = jSONObject.optString("orderId", null);
            // Only a JSON boolean true gives true. A missing key, a string "true", or any other
            // value gives false.
            this.offline = Boolean.TRUE.equals(jSONObject.opt("offline"));
            // Each timestamp is read as a number, and the conversion receives null when the key is
            // missing.
            this.validFrom = CalendarUtil.toCalendar(jSONObject.optNumber("validFrom"));
            this.validUntil = CalendarUtil.toCalendar(jSONObject.optNumber("validUntil"));
            this.licenseValidFrom = CalendarUtil.toCalendar(jSONObject.optNumber("licenseValidFrom"));
            this.licenseValidUntil = CalendarUtil.toCalendar(jSONObject.optNumber("licenseValidUntil"));
            this.licenseValidFromShortest = CalendarUtil.toCalendar(jSONObject.optNumber("licenseValidFromShortest"));
            this.licenseValidUntilShortest = CalendarUtil.toCalendar(jSONObject.optNumber("licenseValidUntilShortest"));
            // When present, the value must be a JSON array, or the cast fails. Each element is
            // stored through toString, so a numeric id 42 becomes "42". The lists are always
            // non-null and are empty when the key is absent.
            JSONArray jSONArray = (JSONArray) jSONObject.opt("zeroIds");
            if (jSONArray != null) {
                jSONArray.forEach(obj -> {
                    this.zeroIds.add(obj.toString());
                });
            }
            JSONArray jSONArray2 = (JSONArray) jSONObject.opt("accountIds");
            if (jSONArray2 != null) {
                jSONArray2.forEach(obj2 -> {
                    this.accountIds.add(obj2.toString());
                });
            }
            this.seatPoolType = jSONObject.optString("seatPoolType", null);
            // Uses the same strict boolean rule as the offline flag.
            this.evaluationLicense = Boolean.TRUE.equals(jSONObject.opt("evaluationLicense"));
        }
    }
}
