/*
 * Keeps a 14-day trial window whose start is persisted through LeaseStorage. The first getInstance
 * call builds the single instance. With no stored state it creates a state, writes it and counts
 * as valid. With stored state it decodes it, and counts as valid only if the stored digest matches
 * one recomputed from the stored start date. The static date accessors read the window from that
 * instance.
 */
package com.talnolio.javarebel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.bundled.org.apache.commons.codec.binary.Base64;
import org.zeroturnaround.bundled.org.apache.commons.codec.binary.StringUtils;

// CHECKSTYLE.OFF: HideUtilityClassConstructor
@SuppressWarnings({"UtilityClass", "ClassWithOnlyPrivateConstructors"})
public final class TrialPeriod {
  private static final String KEY_DIGEST = "digest";
  private static final String KEY_START_DATE = "start-date";
  private static final int TRIAL_PERIOD_DURATION = 14;
  // Created lazily under the class lock in getInstance and reused on every later call.
  private static TrialPeriod instance;
  private final boolean valid;
  private Date validFrom;
  private Date validUntil;

  private static boolean checkValid() {
    return TrialPeriod.getInstance().isValid();
  }

  public static Calendar getValidFrom() {
    Calendar cal = Calendar.getInstance();
    cal.setTime(TrialPeriod.getInstance().validFrom);
    return cal;
  }

  public static Calendar getValidUntil() {
    Calendar cal = Calendar.getInstance();
    cal.setTime(TrialPeriod.getInstance().validUntil);
    return cal;
  }

  private TrialPeriod() {
    String state = LeaseStorage.readState();

    // A null or empty stored string counts as no trial yet, so a new start date is created and
    // written.
    if (state != null && state.length() > 0) {
      Object[] answer = parseState(state);
      this.valid = (Boolean) answer[0];
      this.validFrom = (Date) answer[1];
      this.validUntil = (Date) answer[2];
    } else {
      Object[] answer = createState();
      state = (String) answer[0];
      LeaseStorage.writeState(state);
      this.validFrom = (Date) answer[1];
      this.validUntil = (Date) answer[2];
      this.valid = true;
    }
  }

  private boolean isValid() {
    return this.valid;
  }

  private static synchronized TrialPeriod getInstance() {
    if (instance == null) {
      instance = new TrialPeriod();
    }
    return instance;
  }

  // Builds the state as Base64 text of a serialized map that holds the start date and a SHA-1
  // digest of the date's serialized form. It returns this text together with a window that runs
  // from now to 14 calendar days later.
  private static Object[] createState() {
    try {
      HashMap<String, Object> state = new HashMap<String, Object>();
      Calendar cal = new GregorianCalendar();
      Date startDate = (Date) cal.getTime().clone();
      Date validFrom = (Date) cal.getTime().clone();
      cal.add(Calendar.DAY_OF_YEAR, TRIAL_PERIOD_DURATION);
      Date validUntil = (Date) cal.getTime().clone();
      MessageDigest md = MessageDigest.getInstance("SHA-1");
      md.update(serialize(startDate));
      byte[] digest = md.digest();
      state.put(KEY_START_DATE, startDate);
      state.put(KEY_DIGEST, digest);
      return new Object[] {StringUtils.newStringIso8859_1(Base64.encodeBase64Chunked(serialize(state))), validFrom,
        validUntil};
    } catch (NoSuchAlgorithmException e) {
      throw new RuntimeException("Problem initializing JRebel diff file", e);
    }
  }

  // Reverses createState and recomputes the digest. The window is the stored start plus 336 hours,
  // which is 14 days of 24 hours. Any I/O, class or algorithm failure yields invalid with both
  // dates null.
  @SuppressWarnings("unchecked")
  private static Object[] parseState(String state) {
    Object[] errorState = new Object[] {Boolean.FALSE, null, null};
    try {
      final byte[] bytes = Base64.decodeBase64(state);
      ObjectInputStream stream = new ObjectInputStream(new ByteArrayInputStream(bytes));
      final Map<String, Object> map = (Map<String, Object>) stream.readObject();
      Date startDate = (Date) map.get(KEY_START_DATE);
      byte[] digest = (byte[]) map.get(KEY_DIGEST);
      MessageDigest md = MessageDigest.getInstance("SHA-1");
      md.update(serialize(startDate));
      byte[] control = md.digest();
      Calendar cal = new GregorianCalendar();
      cal.setTime(startDate);
      Date validFrom = (Date) cal.getTime().clone();
      cal.add(Calendar.HOUR, 2 * 7 * 24);
      Date validUntil = (Date) cal.getTime().clone();
      return new Object[] {MessageDigest.isEqual(digest, control), validFrom, validUntil};
    } catch (NoSuchAlgorithmException e) {
      return errorState;
    } catch (IOException e) {
      return errorState;
    } catch (ClassNotFoundException e) {
      return errorState;
    }
  }

  // Java serialization to bytes, used both for the stored map and for the digest input, so a start
  // date digests the same way at creation and at parsing.
  private static byte[] serialize(Serializable obj) {
    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      ObjectOutputStream os = new ObjectOutputStream(bos);
      os.writeObject(obj);
      os.flush();
      return bos.toByteArray();
    } catch (IOException e) {
      return null;
    }
  }
}
