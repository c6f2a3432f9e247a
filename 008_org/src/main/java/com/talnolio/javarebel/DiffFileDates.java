/*
 * Keeps a fourteen-day evaluation window whose start time is persisted as the eval string in
 * LicensePreferences. The constructor decodes an existing string into a map that holds the start
 * date and a SHA-1 digest of its serialized form. If there is no string, it creates a new start
 * time of now, encodes it and writes it back. Both paths set startDate and endDate, and the
 * getters return clones rather than the stored Calendar instances.
 */
package com.talnolio.javarebel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

public final class DiffFileDates {

  private Calendar endDate;

  public final Calendar startDate;

  public final Calendar getStartDate() {
    return (Calendar)startDate.clone();
  }

  public final Calendar getEndDate() {
    return (Calendar)endDate.clone();
  }

  /** The end of the trial. */
  public final Calendar getValidUntil() {
    // The end of the trial is the same instant as the end date. Each call returns a fresh clone.
    return getEndDate();
  }

  /**
   * Creates new diff file or reads existing.
   */
  DiffFileDates(LicensePreferences licensePreferences) {
    String previousData = licensePreferences.getEvalString();
    // An empty eval string is treated the same as an absent one, so a new window is created.
    if (previousData != null && previousData.length() > 0) {
      // Elements 1 and 2 are the start and end dates. If decoding fails, both are null.
      Object[] data = readDiffData(previousData);
      this.startDate = (Calendar)data[1];
      this.endDate = (Calendar)data[2];
    } else {
      Object[] data = createDiffData();
      // The new string is stored before the fields are set, so the next construction reads the
      // same start time back.
      licensePreferences.setEvalString((String)data[0]);
      this.startDate = (Calendar)data[1];
      this.endDate = (Calendar)data[2];
    }
  }

  /**
   * Creates new diff evaluation data.
   * @return Object[] { signature:String, startDate:Calendar, endDate:Calendar }
   */
  private static Object[] createDiffData() {
    try {
      HashMap<String,Object> data = new HashMap<String,Object>();

      Calendar startDate = new GregorianCalendar();
      Calendar endDate = (Calendar)startDate.clone();
      // The end is fourteen calendar days after now in the default time zone. For example, day 1
      // at 10:00 gives day 15 at 10:00.
      endDate.add(Calendar.DAY_OF_YEAR, 14);

      // calculate digest of start date
      MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
      // The digest covers the Java-serialized Date bytes, which is the same input that
      // readDiffData hashes again.
      sha1.update(serialize(startDate.getTime()));
      byte[] digest = sha1.digest();

      data.put("start-date", startDate.getTime());
      data.put("digest", digest);

      // The whole map is serialized, and ActivationKeyCodec turns those bytes into the stored
      // string.
      byte[] bytes = serialize(data);
      String signature = ActivationKeyCodec.encode(bytes);

      return new Object[]{ signature, startDate, endDate };
    } catch (NoSuchAlgorithmException e) {
      // The checked exception is wrapped as unchecked. SHA-1 is a required algorithm on standard
      // Java platforms.
      throw new RuntimeException("Problem initializing JRebel diff file", e);
    }
  }

  /**
   * Read data from string
   * @param existingData String
   * @return Object[] array of
   *      boolean - true if verified
   *      Calendar - start date
   *      Calendar - end date
   */
  private static Object[] readDiffData(String existingData) {
    try {
      byte[] bytes = ActivationKeyCodec.decode(existingData);
      // The cast is unchecked. A stored object of another type fails later with a
      // ClassCastException, which is not caught here.
      Map<String,Object> data = (Map<String,Object>)ActivationKeyCodec.deserialize(bytes);

      Date startTime = (Date)data.get("start-date");
      byte[] digest = (byte[])data.get("digest");

      MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
      sha1.update(serialize(startTime));
      byte[] calculatedDigest = sha1.digest();

      // This is true only when the stored digest has the same length and bytes as the one
      // recomputed from the start time.
      boolean verified = MessageDigest.isEqual(digest, calculatedDigest);

      Calendar startDate = new GregorianCalendar();
      startDate.setTime(startTime);

      Calendar endDate = new GregorianCalendar();
      endDate.setTime(startTime);
      // The end is derived from the stored start rather than stored itself: 336 hours is 14 × 24.
      endDate.add(Calendar.HOUR, 336);

      return new Object[]{verified, startDate, endDate};
    } catch (NoSuchAlgorithmException e) {
    } catch (IOException e) {
    } catch (ClassNotFoundException e) {
    }

    // Only the three checked exceptions above are absorbed. They give false and two null dates.
    return new Object[]{Boolean.FALSE, null, null};
  }

  /**
   * Returns null instead of throwing if writing to the in-memory stream fails.
   */
  private static byte[] serialize(Serializable obj) {
    try {
      ByteArrayOutputStream bo = new ByteArrayOutputStream();
      ObjectOutputStream so = new ObjectOutputStream(bo);
      so.writeObject(obj);
      so.flush();
      return bo.toByteArray();
    }
    catch (IOException e) {
      return null;
    }
  }
}
