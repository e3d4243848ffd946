/*
 * The SDK's two run modes, each with the lowercase string used to name it.
 */
package jp.priritor.asat.utils;

/**
 * 実行モード
 */
public enum AsatEnvironment {
  SNADBOX("sandbox"),
  PRODUCTION("production");

  public final String environment;

  AsatEnvironment(String environment) {
    this.environment = environment;
  }
}
