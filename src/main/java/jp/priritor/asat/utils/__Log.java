/*
 * Thin gate over android.util.Log: every message goes out under the tag ASAT, and only while
 * AsatConnector.sLogEnabled is true, so with logging disabled the SDK writes nothing at any level.
 */
package jp.priritor.asat.utils;

import android.util.Log;

import jp.priritor.asat.sdk.AsatConnector;

/**
 * The SDK's own log, shown only while AsatConnector.setLogEnabled(true) is in force.
 */
public class __Log {

  private static final String TAG = "ASAT";

  public static void d(String message) {
    if (AsatConnector.sLogEnabled) Log.d(TAG, message);
  }

  public static void w(String message) {
    if (AsatConnector.sLogEnabled) Log.w(TAG, message);
  }

  public static void e(String message) {
    if (AsatConnector.sLogEnabled) Log.e(TAG, message);
  }

  public static void e(String message, Throwable throwable) {
    if (AsatConnector.sLogEnabled) Log.e(TAG, message, throwable);
  }
}
