/*
 * Wraps the Apache HttpClient for GET and form-POST requests that expect a JSON object in reply.
 * Each public call creates a fresh DefaultHttpClient with a cached User-Agent, runs the request
 * through a ResponseHandler and shuts the connection manager down afterward. A 200 response is
 * parsed as JSON. A 500 or 503 causes a recursive retry on the same client, carrying a retry-count
 * header. Every other outcome, including I/O and parse errors, yields null.
 */
package jp.priritor.asat.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 簡易HTTP通信Library
 */
public class SimpleHttpClient {

  /**
   * Sent only on retries, carrying the attempt number 1 to 4.
   */
  private final static String RETRY_HEADER = "X-Asat-RetryCount";
  /**
   * The count runs from 0 to RETRY_MAX, so one request is sent at most five times.
   */
  private final static int RETRY_MAX = 4;

  /**
   * Static cache shared by all requests, filled lazily by getUserAgent.
   */
  private static String ua = null;

  /**
   * Calling this early fills the User-Agent cache before the first request.
   */
  public static void init(Context context) {
    getUserAgent(context);
  }

  public static JSONObject get(Context context, String url) {
    final HttpClient httpClient = new DefaultHttpClient();
    final HttpParams httpParameters = httpClient.getParams();
    httpParameters.setParameter(CoreProtocolPNames.USER_AGENT, getUserAgent(context));

    try {
      // Starts at count 0, so the first attempt carries no retry header.
      return get(httpClient, url, 0);
    } finally {
      // Retries run inside this call, so the shutdown happens only after the last attempt.
      httpClient.getConnectionManager().shutdown();
    }
  }

  public static JSONObject post(Context context, String url, Map<String, String> parameter) {
    final HttpClient httpClient = new DefaultHttpClient();
    final HttpParams httpParameters = httpClient.getParams();
    httpParameters.setParameter(CoreProtocolPNames.USER_AGENT, getUserAgent(context));

    try {
      return post(httpClient, url, parameter, 0);
    } finally {
      httpClient.getConnectionManager().shutdown();
    }
  }

  private static JSONObject get(final HttpClient httpClient, final String url, final int count) {
    final HttpGet get = new HttpGet(url);
    if (count > 0) {
      get.setHeader(RETRY_HEADER, Integer.toString(count));
    }

    try {
      return httpClient.execute(get, new ResponseHandler<JSONObject>() {

        @Override
        public JSONObject handleResponse(HttpResponse response) throws ClientProtocolException,
                IOException {
          try {
            // Only exactly 200 counts as success; any other 2xx status returns null.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
              try {
                return new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
              } catch (JSONException e) {
                __Log.e("json parse error", e);
                return null;
              }
            }
            __Log.w("http status error :" + response.getStatusLine().getStatusCode());
          } finally {
            // Consuming the entity before a retry releases the connection so the next attempt on
            // the same client can use it.
            if (response.getEntity() != null) {
              response.getEntity().consumeContent();
            }
          }
          // 500/503 の場合はレスポンスを破棄した後にリトライする
          if ((response.getStatusLine().getStatusCode() == HttpStatus.SC_INTERNAL_SERVER_ERROR
                  || response.getStatusLine().getStatusCode() == HttpStatus.SC_SERVICE_UNAVAILABLE)
                  && count < RETRY_MAX) {
            // Example: five 503 replies in a row send attempts with no header, then headers 1 to
            // 4, log "http retry over" and return null.
            return get(httpClient, url, count + 1);
          } else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_INTERNAL_SERVER_ERROR
                  || response.getStatusLine().getStatusCode() == HttpStatus.SC_SERVICE_UNAVAILABLE) {
            __Log.w("http retry over :" + response.getStatusLine().getStatusCode());
          }
          // Statuses other than 200, 500 and 503 end here without a retry.
          return null;
        }
      });
    } catch (IOException e) {
      // An IOException from any attempt, including a nested retry, ends in null.
      __Log.e("get request", e);
      return null;
    }
  }

  private static JSONObject post(final HttpClient httpClient, final String url,
                                 final Map<String, String> parameter, final int count) {
    final HttpPost post = new HttpPost(url);
    if (count > 0) {
      post.setHeader(RETRY_HEADER, Integer.toString(count));
    }
    try {
      final List<NameValuePair> nvps = new LinkedList<NameValuePair>();
      // Values are added raw; UrlEncodedFormEntity does the UTF-8 form encoding. A null map throws
      // NullPointerException, which the IOException catch does not stop.
      for (Map.Entry<String, String> e : parameter.entrySet()) {
        nvps.add(new BasicNameValuePair(e.getKey(), e.getValue()));
      }
      post.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
      return httpClient.execute(post, new ResponseHandler<JSONObject>() {

        @Override
        public JSONObject handleResponse(HttpResponse response) throws ClientProtocolException,
                IOException {
          try {
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
              try {
                return new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
              } catch (JSONException e) {
                __Log.e("json parse error", e);
                return null;
              }
            }
            __Log.w("http status error :" + response.getStatusLine().getStatusCode());
          } finally {
            if (response.getEntity() != null) {
              response.getEntity().consumeContent();
            }
          }
          // 500/503 の場合はレスポンスを破棄した後にリトライする
          if ((response.getStatusLine().getStatusCode() == HttpStatus.SC_INTERNAL_SERVER_ERROR
                  || response.getStatusLine().getStatusCode() == HttpStatus.SC_SERVICE_UNAVAILABLE)
                  && count < RETRY_MAX) {
            // Each retry rebuilds the form entity from the same parameter map.
            return post(httpClient, url, parameter, count + 1);
          } else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_INTERNAL_SERVER_ERROR
                  || response.getStatusLine().getStatusCode() == HttpStatus.SC_SERVICE_UNAVAILABLE) {
            __Log.w("http retry over :" + response.getStatusLine().getStatusCode());
          }
          return null;
        }
      });
    } catch (IOException e) {
      __Log.e("get request", e);
      return null;
    }
  }

  private static String getUserAgent(Context context) {
    // Once cached, later calls skip both lookups.
    if(ua != null) {
      return ua;
    }
    // WebSettings.getDefaultUserAgent exists from API 17; older devices must create a WebView to
    // read the string.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      ua = NewApiWrapper.getDefaultUserAgent(context);
      return ua;
    } else {
      // The WebView path caches ua itself, but the http.agent fallback is not cached, so a failed
      // WebView lookup is tried again on the next call.
      return NewApiWrapper.getUserAgent(context);
    }
  }

  private static class NewApiWrapper {

    /**
     * The lint warning is suppressed because the only caller checks the API level first.
     */
    @SuppressLint("NewApi")
    static String getDefaultUserAgent(Context context) {
      return WebSettings.getDefaultUserAgent(context);
    }

    static String getUserAgent(Context context) {
      WebView webView = null;
      try {
        webView = new WebView(context);
        // The assignment stores the string in the shared cache as well as returning it.
        return ua = webView.getSettings().getUserAgentString();
      } catch (RuntimeException e) {
        __Log.e("aaa", e);
        return System.getProperty("http.agent");
      } finally {
        if (webView != null) {
          // Only the settings string is needed, so the WebView is destroyed whether or not the
          // read succeeded.
          webView.destroy();
        }
      }
    }
  }
}
