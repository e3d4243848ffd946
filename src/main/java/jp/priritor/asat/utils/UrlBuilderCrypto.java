/*
 * Turns the parameters gathered by QueryParameterBuilder into a URL whose query is encrypted. Only
 * the access code is left in the clear, so the receiver can derive the same key from it. A fresh
 * random IV on each call means two builds of the same parameters give different xa values.
 */
package jp.priritor.asat.utils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Builds {@code <url>?accessCode=<access code>&xa=<encrypted query>}. xa is the Base64 of a random
 * 16-byte IV followed by the AES/CBC/PKCS5Padding cipher text of the whole query string, keyed by
 * the first 16 bytes of the SHA-256 digest of the access code.
 */
public class UrlBuilderCrypto extends QueryParameterBuilder {

  private final String url;

  public UrlBuilderCrypto(String url, QueryParameterBuilder parameterBuilder) {
    super(parameterBuilder);
    this.url = url;
  }

  @Override
  public String build() {
    String accessCode = get("accessCode");
    try {
      // The stored access code is in query form, so it is decoded before hashing; it is appended
      // to the URL as it is.
      byte[] digest = MessageDigest.getInstance("SHA-256")
              .digest(URLDecoder.decode(accessCode, "UTF-8").getBytes("UTF-8"));
      byte[] iv = new byte[16];
      new SecureRandom().nextBytes(iv);
      Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      // Sixteen bytes of the digest give an AES-128 key.
      cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(digest, 16), "AES"),
              new IvParameterSpec(iv));
      byte[] encrypted = cipher.doFinal(createQueryString().getBytes("UTF-8"));
      // copyOf pads the IV with zeros to the total length, and arraycopy then fills the tail; a
      // 16-byte IV and 32 bytes of cipher text give 48 bytes.
      byte[] xa = Arrays.copyOf(iv, iv.length + encrypted.length);
      System.arraycopy(encrypted, 0, xa, iv.length, encrypted.length);
      // NO_WRAP keeps the Base64 on one line, and URL-encoding protects the + / and = that Base64
      // can contain.
      return url + "?accessCode=" + accessCode
              + "&xa=" + Encoder.encode(Base64.encodeToString(xa, Base64.NO_WRAP));
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }
}
