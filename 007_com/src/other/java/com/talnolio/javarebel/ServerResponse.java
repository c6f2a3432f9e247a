/*
 * Maps a json-simple JSONObject from the license server onto public final fields. The base type
 * reads status, message, company, server identity, randomness and signature values. LicenseDetails
 * adds the license and order ids, an offline flag, four validity times converted from boxed
 * milliseconds by CalendarUtil, id lists, the seat pool type and an evaluation flag.
 */
package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.annotation.Nonnull;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ServerResponse {

  public final String statusCode;
  public final String statusMessage;

  public final String message;
  public final String company;
  public final String serverVersion;
  public final String serverProtocolVersion;
  public final String serverRandomness;
  public final String signature;

  public final String serverGuid;

  /**
   * Each value is cast straight from the map. A missing key gives null, and a value of another
   * type throws ClassCastException.
   */
  ServerResponse(@Nonnull JSONObject json) {
    this.statusCode = (String) json.get("statusCode");
    this.statusMessage = (String) json.get("statusMessage");
    // The JSON key for this field is "msg".
    this.message = (String) json.get("msg");
    this.company = (String) json.get("company");
    this.serverVersion = (String) json.get("serverVersion");
    this.serverProtocolVersion = (String) json.get("serverProtocolVersion");
    this.signature = (String) json.get("signature");
    this.serverRandomness = (String) json.get("serverRandomness");

    this.serverGuid = (String) json.get("serverGuid");
  }

  public final static class LicenseDetails extends ServerResponse {

    public final Long licenseId;
    public final String orderId;
    public final boolean offline;

    public final Calendar validFrom;
    public final Calendar validUntil;
    public final Calendar licenseValidFrom;
    public final Calendar licenseValidUntil;

    /**
     * Both lists start empty, so they are never null, even when the response lacks the key.
     */
    public final List<String> zeroIds = new ArrayList<>();
    public final List<String> accountIds = new ArrayList<>();

    public final String seatPoolType;
    public final boolean evaluationLicense;

    LicenseDetails(@Nonnull JSONObject json) {
      super(json);
      // Cast to Long because json-simple parses integral numbers as Long.
      this.licenseId = (Long) json.get("id");
      this.orderId = (String) json.get("orderId");
      // This is false when the key is missing or its value is not a Boolean.
      this.offline = Boolean.TRUE.equals(json.get("offline"));

      // Date values
      this.validFrom = CalendarUtil.calendarFromBoxedMillis((Long) json.get("validFrom"));
      this.validUntil = CalendarUtil.calendarFromBoxedMillis((Long) json.get("validUntil"));
      this.licenseValidFrom = CalendarUtil.calendarFromBoxedMillis((Long) json.get("licenseValidFrom"));
      this.licenseValidUntil = CalendarUtil.calendarFromBoxedMillis((Long) json.get("licenseValidUntil"));

      JSONArray zeroIdsDetails = (JSONArray) json.get("zeroIds");
      if (zeroIdsDetails != null) {
        // JSONArray is a raw List, so its elements are copied in without any type check.
        zeroIds.addAll(zeroIdsDetails);
      }

      JSONArray accountIdsDetails = (JSONArray) json.get("accountIds");
      if (accountIdsDetails != null) {
        accountIds.addAll(accountIdsDetails);
      }

      this.seatPoolType = (String) json.get("seatPoolType");
      this.evaluationLicense = Boolean.TRUE.equals(json.get("evaluationLicense"));
    }
  }

}
