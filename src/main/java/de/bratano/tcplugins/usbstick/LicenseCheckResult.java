/*
 * Tracks one license verdict for a device id and decides whether use is allowed, falling back on a
 * stored, hash-checked record when no fresh verdict applies. The set methods record a licensing
 * outcome by its Policy reason code. checkForAllow then turns that outcome into a CACHED_ state,
 * writing or reading the record in SimplePersistence under ConstData.PERSIST_NAME_LICENSE_INFO.
 * The record holds a timestamp t, an info string i, and h, the uppercase hex MD5 of device id,
 * info, timestamp and ConstData.SECRET; the record counts only if h matches the recomputed hash.
 */
package de.bratano.tcplugins.usbstick;

import android.content.Context;
import android.util.Log;

import de.bratano.tcplugin.ConstData;
import de.bratano.tcplugins.usbstick.util.SimplePersistence;

import java.security.MessageDigest;

public class LicenseCheckResult {
  private static final String HEX = "0123456789ABCDEF";
  /**
   * The CACHED_ states are final for checkForAllow: once one is reached, it returns at once
   * without touching storage.
   */
  enum LCResult { UNKNOWN, ALLOW, NOT_LICENSED, DONT_ALLOW, ERROR, MANUAL_LICENSE, CACHED_ALLOW, CACHED_NOT_LICENSED, CACHED_MANUAL_LICENSE };
  private LCResult lcResult;
  private String message;
  /**
   * Set only by a licensed or not-licensed verdict or by a manual license, and stored as t. A
   * stored t of 0 is read back as no record.
   */
  private long licenseCheckTimestamp;
  private String deviceId;
  public static final String TAG = "USBSTICK.LIC";

  public LicenseCheckResult(String deviceId) {
    this.deviceId = deviceId;
    this.lcResult = LCResult.UNKNOWN;
    this.licenseCheckTimestamp = 0;
    this.message = "not connected";
  }
  /**
   * Only Policy.LICENSED counts as a fresh allow that checkForAllow will persist. Any other reason
   * becomes CACHED_ALLOW straight away, which is allowed without writing a record.
   */
  public void setAllow(int reason) {
    // see com.google.android.vending.licensing.Policy
    this.message = "allow " + reason;
    if (reason == com.google.android.vending.licensing.Policy.LICENSED) {
      lcResult = LCResult.ALLOW;
      licenseCheckTimestamp = System.currentTimeMillis();
    } else {
      lcResult = LCResult.CACHED_ALLOW;
    }
  }
  public void setManualLicense(LCResult realResult) {
    this.message = "manual license " + realResult;
    lcResult = realResult;
    licenseCheckTimestamp = System.currentTimeMillis();
  }
  /**
   * NOT_LICENSED and DONT_ALLOW both reach the fallback branch of checkForAllow, where a valid
   * stored record can still grant use.
   */
  public void setDontAllow(int reason) {
    // see com.google.android.vending.licensing.Policy
    this.message = "do not allow " + reason;
    if (reason == com.google.android.vending.licensing.Policy.NOT_LICENSED) {
      lcResult = LCResult.NOT_LICENSED;
      licenseCheckTimestamp = System.currentTimeMillis();
    } else {
      lcResult = LCResult.DONT_ALLOW;
    }
  }
  public void setError(int reason) {
    this.message = "error " + reason;
    lcResult = LCResult.ERROR;
  }
  public String getMessage() {
    return message;
  }
  /**
   * Example: after setAllow(Policy.LICENSED), the ALLOW branch reads storage first. If storage
   * holds a manual record, the state becomes CACHED_MANUAL_LICENSE and that record is kept;
   * otherwise the state becomes CACHED_ALLOW and a new record with the fresh timestamp is written.
   */
  public boolean checkForAllow(Context context) {
    if (lcResult == LCResult.CACHED_MANUAL_LICENSE) {
      return true;
    } else if (lcResult == LCResult.CACHED_ALLOW) {
      return true;
    } else if (lcResult == LCResult.CACHED_NOT_LICENSED) {
      return false;
    } else if (lcResult == LCResult.MANUAL_LICENSE) {
      lcResult = LCResult.CACHED_MANUAL_LICENSE;
      Log.i(TAG, "MANUAL LICENSE");
      updateLicenseCache(context);
      return true;
    } else if (lcResult == LCResult.ALLOW) {
      readLicenseFromCache(context);
      if (lcResult != LCResult.CACHED_MANUAL_LICENSE) {
        lcResult = LCResult.CACHED_ALLOW;
        Log.i(TAG, "VALID LICENSE");
        updateLicenseCache(context);
      }
      return true;
    } else {
      // Covers UNKNOWN, NOT_LICENSED, DONT_ALLOW and ERROR. If reading storage throws, the state
      // stays unchanged and the result is false.
      readLicenseFromCache(context);
      return (lcResult == LCResult.CACHED_ALLOW) || (lcResult == LCResult.CACHED_MANUAL_LICENSE);
    }
  }
  /**
   * Forces a decision through checkForAllow unless a CACHED_ state is already set.
   */
  public boolean isManualLicense(Context context) {
    if ((lcResult != LCResult.CACHED_ALLOW) && (lcResult != LCResult.CACHED_NOT_LICENSED) && (lcResult != LCResult.CACHED_MANUAL_LICENSE)) {
      checkForAllow(context);
    }
    return (lcResult == LCResult.CACHED_MANUAL_LICENSE) || (lcResult == LCResult.MANUAL_LICENSE);
  }
  private void updateLicenseCache(Context context) {
    try {
      String info = getInfoString();
      String h = calcLicenseHash(info, licenseCheckTimestamp);
      storeLicenseHash(context, info, licenseCheckTimestamp, h);
    } catch (Exception e) {
      Log.e(TAG, "updateLicenseCache failed", e);
    }
  }
  private void readLicenseFromCache(Context context) {
    try {
      Log.i(TAG, "reading cached license for " + lcResult.toString());
      SimplePersistence persistence = new SimplePersistence(context, ConstData.PERSIST_NAME_LICENSE_INFO);
      long t = persistence.getLong("t", 0);
      String i = persistence.getString("i", "");
      String h = persistence.getString("h", "?");
      // A missing t defaults to 0 and a missing h to ?, which never equals a hex digest, so an
      // absent record never passes.
      if (t == 0) {
        Log.i(TAG, "no cached license found");
        lcResult = LCResult.CACHED_NOT_LICENSED;
      } else if (! calcLicenseHash(i, t).equals(h)) {
        Log.i(TAG, "cached license has invalid hash");
        lcResult = LCResult.CACHED_NOT_LICENSED;
      } else {
        Log.i(TAG, "using cached license");
        lcResult = LCResult.CACHED_ALLOW;
        parseInfoString(i);
      }
    } catch (Exception e) {
      Log.e(TAG, "readLicenseFromCache failed", e);
    }
  }
  private String getInfoString() {
    String result = "";
    if ((lcResult == LCResult.MANUAL_LICENSE) || (lcResult == LCResult.CACHED_MANUAL_LICENSE)) {
      result = "m";
    }
    return result;
  }
  private void parseInfoString(String i) {
    if ("m".equals(i)) {
      lcResult = LCResult.CACHED_MANUAL_LICENSE;
    }
  }
  private void storeLicenseHash(Context context, String info, long t, String h) {
    SimplePersistence persistence = new SimplePersistence(context, ConstData.PERSIST_NAME_LICENSE_INFO);
    persistence.putLong("t", t);
    persistence.putString("i", info);
    persistence.putString("h", h);
    persistence.commit();
  }
  /**
   * Because deviceId is part of the hashed text, a record written for another device id does not
   * match. Returns null if MD5 or UTF-8 is unavailable.
   */
  private String calcLicenseHash(String info, long t) {
    String toHash = deviceId + (info == null ? "" : info) + Long.toString(t) + ConstData.SECRET;
    try {
      MessageDigest md = MessageDigest.getInstance("MD5");
      return toHex(md.digest(toHash.getBytes("UTF-8")));
    } catch (Exception e) {
      return null;
    }
  }
  private static String toHex(byte[] bytes) {
    if (bytes == null) {
      return "";
    }
    final StringBuffer sb = new StringBuffer(bytes.length * 2);
    for (int i = 0; i < bytes.length; i++) {
      appendHex(sb, bytes[i]);
    }
    return sb.toString();
  }
  private static void appendHex(StringBuffer sb, byte bytin) {
    // Masks each nibble to 0..15 before the lookup, since bytin >> 4 keeps the sign. For byte -1
    // both nibbles are 15, giving FF; for 0x3A the result is 3A.
    sb.append(HEX.charAt((bytin >> 4) & 0x0F)).append(HEX.charAt(bytin & 0x0F));
  }
}
