/*
 * Wraps URLEncoder for UTF-8 and turns its checked exception, which can't occur because every JVM
 * must support UTF-8, into an unchecked one.
 */
package jp.priritor.asat.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * クエリの値をURLエンコードします。
 */
public class Encoder {

  /**
   * The value URL-encoded in UTF-8.
   */
  public static String encode(String value) {
    try {
      return URLEncoder.encode(value, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }
}
