/*
 * Collects the device identifiers the SDK reports: a random UUID kept on external storage, the
 * Wi-Fi MAC address, the IMEI, the Android ID and the Google advertising id with its tracking
 * flag. Every method is static and stands alone. The hardware lookups turn a null or a
 * SecurityException into an empty string, so callers always get a string. getUuid and
 * getGoogleAdvertisingId return null when they fail instead.
 */
package jp.priritor.asat.utils;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.UUID;

/**
 * デバイスの識別子
 */
public class AdStoreDevice {

  /**
   * Kept on external storage, so every app on the device that uses the SDK shares the UUID.
   */
  private static final String UUID_FILE = ".asat/uuid";

  /**
   * A random UUID made once and kept in a file; null when the file can't be read or written.
   */
  public static synchronized String getUuid(Context context) {
    // The method is synchronized on the class, so two threads of this process can't each write a
    // different UUID; the lock covers only this process.
    File file = new File(Environment.getExternalStorageDirectory(), UUID_FILE);
    try {
      // Only a non-empty first line is reused; an empty file falls through and is overwritten with
      // a new UUID.
      if (file.exists()) {
        BufferedReader reader = new BufferedReader(new FileReader(file));
        try {
          String uuid = reader.readLine();
          if (uuid != null && uuid.length() > 0) {
            return uuid;
          }
        } finally {
          reader.close();
        }
      }
      String uuid = UUID.randomUUID().toString();
      // Creates the .asat directory on the first run; its result is ignored, and a failure shows
      // up as an IOException from FileWriter, which makes the method return null.
      file.getParentFile().mkdirs();
      FileWriter writer = new FileWriter(file);
      try {
        writer.write(uuid);
      } finally {
        writer.close();
      }
      return uuid;
    } catch (IOException e) {
      __Log.e("UUID file error", e);
      return null;
    }
  }

  /**
   * With force, Wi-Fi is switched on to read the address when it is off, and back off.
   */
  public static String getMacAddress(Context context, boolean force) {
    try {
      WifiManager wifi = (WifiManager) context.getApplicationContext()
              .getSystemService(Context.WIFI_SERVICE);
      // Wi-Fi is toggled only when forced and currently off, so Wi-Fi the user already had on is
      // never turned off afterwards.
      boolean switchOn = force && !wifi.isWifiEnabled();
      if (switchOn) {
        wifi.setWifiEnabled(true);
      }
      String macAddress = wifi.getConnectionInfo().getMacAddress();
      if (switchOn) {
        wifi.setWifiEnabled(false);
      }
      // A null address becomes "", like a denied permission.
      return macAddress == null ? "" : macAddress;
    } catch (SecurityException e) {
      return "";
    }
  }

  public static String getImei(Context context) {
    try {
      TelephonyManager telephony = (TelephonyManager) context
              .getSystemService(Context.TELEPHONY_SERVICE);
      // A device without telephony can give null here, which is returned as "".
      String imei = telephony.getDeviceId();
      return imei == null ? "" : imei;
    } catch (SecurityException e) {
      return "";
    }
  }

  public static String getAndroidId(Context context) {
    try {
      String androidId = Settings.Secure.getString(context.getContentResolver(),
              Settings.Secure.ANDROID_ID);
      // A missing id is returned as "", the same as a SecurityException.
      return androidId == null ? "" : androidId;
    } catch (SecurityException e) {
      return "";
    }
  }

  /**
   * Null when Google Play services can't give the id.
   */
  public static AdvertisingId getGoogleAdvertisingId(Context context) {
    try {
      AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
      // The flag is the inverse of limit-ad-tracking: limited gives "0", allowed gives "1".
      return new AdvertisingId(info.getId(), info.isLimitAdTrackingEnabled() ? "0" : "1");
    } catch (Exception e) {
      __Log.w("advertising id error: " + e);
      return null;
    }
  }

  /**
   * Immutable pair of the id and its "1"/"0" tracking flag, built only inside this package.
   */
  public static class AdvertisingId {
    private final String advertisingId;
    private final String enable;

    AdvertisingId(String advertisingId, String enable) {
      this.advertisingId = advertisingId;
      this.enable = enable;
    }

    public String getAdvertisingId() {
      return advertisingId;
    }

    /**
     * "1" when ad tracking is allowed, "0" when it is limited.
     */
    public String isEnable() {
      return enable;
    }
  }
}
