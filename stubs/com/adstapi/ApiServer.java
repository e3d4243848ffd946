package com.adstapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.Security;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the SDK's API server (api.adstapi.com, an ad service that is not rebuilt): serves
 * /app/track and /app/event over HTTPS on 127.0.0.1:443 in this JVM. The hosts file and trust
 * store that surefire's argLine names point the SDK's URLs here; its key store is made at build
 * time (asat.stub.keyStore). Answers are computed from the request: xa is decrypted with the
 * accessCode. Every request is kept, with its answer, in {@link #requests}.
 */
public final class ApiServer {

  /** One request as this server understood it. */
  public static final class Request {
    public final String path;
    public final String method;
    /** The decrypted query parameters; empty when xa could not be decrypted. */
    public final Map<String, String> parameters;
    /** The POST form; empty for a GET. */
    public final Map<String, String> form;
    public final String answer;

    Request(String path, String method, Map<String, String> parameters, Map<String, String> form,
            String answer) {
      this.path = path;
      this.method = method;
      this.parameters = parameters;
      this.form = form;
      this.answer = answer;
    }

    @Override
    public String toString() {
      return method + " " + path + " " + parameters + (form.isEmpty() ? "" : " form " + form)
              + " -> " + answer;
    }
  }

  public static final List<Request> requests = new CopyOnWriteArrayList<Request>();
  private static final Set<String> trackedDevices = new HashSet<String>();
  private static HttpsServer server;

  private ApiServer() {}

  /** Starts the server once for this JVM. */
  public static synchronized void start() throws Exception {
    if (server != null) {
      return;
    }
    char[] password = System.getProperty("asat.stub.keyStorePassword").toCharArray();
    KeyStore keyStore = KeyStore.getInstance("PKCS12", "SUN");
    try (InputStream in = new FileInputStream(System.getProperty("asat.stub.keyStore"))) {
      keyStore.load(in, password);
    }
    KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
    keys.init(keyStore, password);
    SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
    ssl.init(keys.getKeyManagers(), null, null);
    // SunJSSE sets up its named groups once per JVM and fails where Conscrypt, the first provider
    // inside Robolectric, answers for "EC": let that setup run with the JDK's providers.
    Provider first = Security.getProviders()[0];
    Security.removeProvider(first.getName());
    try {
      ssl.createSSLEngine();
    } finally {
      Security.insertProviderAt(first, 1);
    }
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext("/app/", new HttpHandler() {
      @Override
      public void handle(HttpExchange exchange) throws IOException {
        answer(exchange);
      }
    });
    server.start();
  }

  /** Waits at most timeoutMillis until count requests have come in. */
  public static boolean await(int count, long timeoutMillis) throws InterruptedException {
    long end = System.currentTimeMillis() + timeoutMillis;
    while (requests.size() < count && System.currentTimeMillis() < end) {
      Thread.sleep(20);
    }
    return requests.size() >= count;
  }

  /** Forgets the requests and the devices that tracked. */
  public static synchronized void reset() {
    requests.clear();
    trackedDevices.clear();
  }

  /** The query parameters that a URL of the SDK carries encrypted in xa. */
  public static Map<String, String> decrypt(String url) {
    Map<String, String> outer = parse(URI.create(url).getRawQuery());
    try {
      byte[] digest = MessageDigest.getInstance("SHA-256")
              .digest(outer.get("accessCode").getBytes(StandardCharsets.UTF_8));
      byte[] xa = Base64.getDecoder().decode(outer.get("xa"));
      Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", "SunJCE");
      cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(digest, 16), "AES"),
              new IvParameterSpec(xa, 0, 16));
      return parse(new String(cipher.doFinal(xa, 16, xa.length - 16), StandardCharsets.UTF_8));
    } catch (Exception e) {
      return new LinkedHashMap<String, String>();
    }
  }

  private static synchronized void answer(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    Map<String, String> parameters = decrypt(exchange.getRequestURI().toString());
    Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(),
            StandardCharsets.UTF_8));
    String uuid = parameters.get("uuid");
    String advertisingId = parameters.get("advertisingId");
    String device = advertisingId != null ? advertisingId : uuid;
    JSONObject json = new JSONObject();
    try {
      if (device == null) {
        json.put("errorCode", "E400");
      } else if ("/app/track".equals(path)) {
        boolean first = trackedDevices.add(device);
        json.put("errorCode", "");
        json.put("deviceId", UUID.nameUUIDFromBytes((uuid + "/" + advertisingId)
                .getBytes(StandardCharsets.UTF_8)).toString());
        json.put("browserStatus", first || "1".equals(parameters.get("sandbox"))
                ? "active" : "inactive");
      } else if ("/app/event".equals(path)) {
        json.put("errorCode", trackedDevices.contains(device) ? "" : "E404");
        if (form.containsKey("eventData")) {
          json.put("eventData", new JSONObject(form.get("eventData")));
        }
      } else {
        json.put("errorCode", "E404");
      }
    } catch (JSONException e) {
      throw new IOException(e);
    }
    String answer = json.toString();
    requests.add(new Request(path, exchange.getRequestMethod(), parameters, form, answer));
    byte[] body = answer.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
    exchange.sendResponseHeaders(200, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  private static Map<String, String> parse(String query) {
    Map<String, String> map = new LinkedHashMap<String, String>();
    if (query == null || query.isEmpty()) {
      return map;
    }
    for (String pair : query.split("&")) {
      int equals = pair.indexOf('=');
      try {
        map.put(URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), "UTF-8"),
                equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
      } catch (UnsupportedEncodingException e) {
        throw new IllegalStateException(e);
      }
    }
    return map;
  }
}
