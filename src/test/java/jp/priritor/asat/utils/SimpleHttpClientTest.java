/*
 * Runs SimpleHttpClient against a local JDK HttpServer that answers every request with the status
 * and body the test has set, and records each request's X-Asat-RetryCount header. A request
 * without the header records null, so the recorded list shows both how many requests arrived and
 * how each retry was numbered.
 */
package jp.priritor.asat.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.priritor.asat.AsatTestRunner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * SimpleHttpClient's rules: JSON only on 200; 500 and 503 retried up to four times, each retry
 * numbered in X-Asat-RetryCount; other statuses not retried.
 */
@RunWith(AsatTestRunner.class)
public class SimpleHttpClientTest {

  private HttpServer server;
  /**
   * A synchronized list, because the server's thread adds to it while the test thread reads it.
   */
  private final List<String> retryCounts = Collections.synchronizedList(new ArrayList<String>());
  /**
   * Volatile, so the status and body the test thread sets are seen by the server's thread.
   */
  private volatile int status;
  private volatile String body;

  @Before
  public void setUp() throws Exception {
    // Port 0 lets the system pick a free port, which url() reads back.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      retryCounts.add(exchange.getRequestHeaders().getFirst("X-Asat-RetryCount"));
      // Reads the whole request body before answering, so a POST's form data is fully consumed.
      exchange.getRequestBody().readAllBytes();
      byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(status, bytes.length);
      exchange.getResponseBody().write(bytes);
      exchange.close();
    });
    server.start();
  }

  @After
  public void tearDown() {
    server.stop(0);
  }

  private String url() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/app/track";
  }

  @Test
  public void jsonComesBackOnlyWith200() throws Exception {
    status = 200;
    body = "{\"errorCode\":\"\"}";
    // A 200 with a valid JSON body is parsed and returned.
    JSONObject json = SimpleHttpClient.get(RuntimeEnvironment.getApplication(), url());
    assertEquals("", json.getString("errorCode"));
    body = "not json";
    // A 200 whose body isn't JSON gives null.
    assertNull(SimpleHttpClient.get(RuntimeEnvironment.getApplication(), url()));
    status = 404;
    body = "{\"errorCode\":\"\"}";
    // A 404 gives null without any retry.
    assertNull(SimpleHttpClient.post(RuntimeEnvironment.getApplication(), url(),
            AsatUtil.map("eventData", "{}")));
    // Three requests, none with the header, shows that none of them was retried.
    assertEquals(Arrays.asList(null, null, null), retryCounts);
  }

  @Test
  public void a503IsRetriedFourTimesThenGivesNull() {
    status = 503;
    body = "";
    assertNull(SimpleHttpClient.get(RuntimeEnvironment.getApplication(), url()));
    // One first try plus four retries numbered 1 to 4, after which the client gives up with null.
    assertEquals(Arrays.asList(null, "1", "2", "3", "4"), retryCounts);
    retryCounts.clear();
    status = 500;
    assertNull(SimpleHttpClient.post(RuntimeEnvironment.getApplication(), url(),
            AsatUtil.map("eventData", "{}")));
    // A 500 follows the same retry sequence as a 503.
    assertEquals(Arrays.asList(null, "1", "2", "3", "4"), retryCounts);
  }
}
