/*
 * Collects key/value pairs in a HashMap and joins them into a key=value&key=value query string.
 * Values are encoded with Encoder.encode as they are added, but keys never are. The output order
 * follows HashMap iteration, so it is unspecified and can differ from insertion order.
 */
package jp.priritor.asat.utils;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * リクエストパラメーターを作成するBuilderです。
 */
public class QueryParameterBuilder {

  /**
   * Holds values already encoded, so build joins them without further encoding.
   */
  protected final Map<String, String> parameters = new HashMap<String, String>();

  //-------------------------------//
  // コンストラクタ
  //-------------------------------//
  /**
   * 引数なしのデフォルトコンストラクタ。
   */
  public QueryParameterBuilder() {
  }

  /**
   * Mapを渡すことでQueryを作成.
   * @param defaultParam デフォルトの値
   */
  public QueryParameterBuilder(Map<String, String> defaultParam) {
    this();
    // Unlike addQueryParameterWithEncode, empty values are not skipped here; each one is still
    // passed to Encoder.encode.
    if(defaultParam != null && !defaultParam.isEmpty()) {
      for(String key : defaultParam.keySet()) {
        this.parameters.put(key, Encoder.encode(defaultParam.get(key)));
      }
    }
  }

  /**
   * 既存のQueryParameterBuilderを渡す。
   * @param parameterBuilder 既存のQueryParameterBuilder
   */
  public QueryParameterBuilder(QueryParameterBuilder parameterBuilder) {
    this();
    if (!parameterBuilder.parameters.isEmpty()) {
      // Copies the already-encoded values as they are, so nothing is encoded twice; a null builder
      // throws NullPointerException.
      parameters.putAll(parameterBuilder.parameters);
    }
  }

  //-------------------------------//
  // 追加メソッド
  //-------------------------------//
  /**
   * キーと値をエンコードして追加する。
   * @param key キー
   * @param value 値
   * @return QueryParameterBuilderオブジェクト
   */
  public QueryParameterBuilder addQueryParameterWithEncode(String key, String value) {
    // A null or empty key or value is ignored without error; a repeated key replaces the earlier
    // value.
    if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
      parameters.put(key, Encoder.encode(value));
    }
    return this;
  }

  public boolean contains(String key) {
    return parameters.containsKey(key);
  }

  public String get(String key) {
    // Returns the encoded form of the value, or null if the key was never added.
    return parameters.get(key);
  }

  //-------------------------------//
  // Query文字作成
  //-------------------------------//
  /**
   * クエリーの作成
   * @return Query文字
   */
  public String build() {
    return createQueryString();
  }

  /**
   * クエリの作成処理。
   * @return Query文字
   */
  protected String createQueryString() {
    StringBuilder sb = new StringBuilder();
    // パラメーターがない場合は空文字を返す
    if (parameters.isEmpty()) {
      return sb.toString();
    }

    final Set<String> keySet = parameters.keySet();
    final String [] query = new String[parameters.keySet().size()];

    int idx = 0;
    for(String key: keySet) {
      // Example: a→1 and b→x give "a=1&b=x" or "b=x&a=1", depending on HashMap order.
      query[idx] = key + "=" + parameters.get(key);
      idx++;
    }
    sb.append(TextUtils.join("&",query));
    return sb.toString();
  }
}
