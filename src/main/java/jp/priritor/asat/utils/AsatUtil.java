/*
 * Small static helpers the SDK shares: a permission check for a set of permissions, a null-safe
 * test for an empty map, and a one-entry map that toJson turns into a JSON object string.
 */
package jp.priritor.asat.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * SDK内の共通処理
 */
public class AsatUtil {

  /**
   * True when every one of the permissions is granted to this app.
   */
  public static boolean hasNeedPermission(Context context, String[] permissions) {
    PackageManager manager = context.getPackageManager();
    // An empty array returns true; the loop stops at the first permission that is not granted.
    for (String permission : permissions) {
      if (manager.checkPermission(permission, context.getPackageName())
              != PackageManager.PERMISSION_GRANTED) {
        return false;
      }
    }
    return true;
  }

  public static boolean isMapEmpty(Map<?, ?> map) {
    return map == null || map.isEmpty();
  }

  public static Map<String, String> map(String key, String value) {
    Map<String, String> map = new HashMap<String, String>();
    map.put(key, value);
    return map;
  }

  public static String toJson(Map<String, String> map) {
    // For example, map("stage", "3") gives {"stage":"3"}, the eventData form field that the tests
    // expect.
    return new JSONObject(map).toString();
  }
}
