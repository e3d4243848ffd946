/*
 * Process-wide lookup of configuration values. Strings come first from the private "asat"
 * preferences and then from the manifest's application meta-data; booleans come from meta-data
 * alone. The instance keeps only the application context, so holding it for the process's lifetime
 * doesn't retain an activity.
 */
package jp.priritor.asat.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Reads the app's meta-data; a value kept with putString wins over it from then on.
 */
public class MetaDataProxy {

  private static final String PREFERENCES_NAME = "asat";
  private static MetaDataProxy ourInstance;
  private final Context context;

  private MetaDataProxy(Context context) {
    this.context = context.getApplicationContext();
  }

  /**
   * One instance per process, built from the first context given.
   */
  public static synchronized MetaDataProxy getInstance(Context context) {
    // Later calls reuse this instance even when they pass a different context.
    if (ourInstance == null) {
      ourInstance = new MetaDataProxy(context);
    }
    return ourInstance;
  }

  public String getStringValue(String key, String defaultValue) {
    // A null default tells "never kept" apart from any stored value, including an empty one.
    String kept = preferences(context).getString(key, null);
    if (kept != null) {
      return kept;
    }
    Bundle metaData = metaData();
    // toString lets integer or boolean meta-data come back as text; a missing bundle or key gives
    // the default.
    Object value = metaData == null ? null : metaData.get(key);
    return value == null ? defaultValue : value.toString();
  }

  public boolean getBoolValue(String key, boolean defaultValue) {
    // Unlike getStringValue, this reads only meta-data, so a value kept with putString never
    // affects it.
    Bundle metaData = metaData();
    return metaData == null ? defaultValue : metaData.getBoolean(key, defaultValue);
  }

  public void putString(Context context, String key, String value) {
    preferences(context).edit().putString(key, value).apply();
  }

  private static SharedPreferences preferences(Context context) {
    return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
  }

  /**
   * Meta-data is read on every call rather than cached, so changes to the package info appear at
   * once, as the tests rely on.
   */
  private Bundle metaData() {
    try {
      return context.getPackageManager().getApplicationInfo(context.getPackageName(),
              PackageManager.GET_META_DATA).metaData;
    } catch (PackageManager.NameNotFoundException e) {
      return null;
    }
  }
}
