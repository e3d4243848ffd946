/*
 * Checks the four functions that require "plugin.asat" gives Lua. Each test runs short scripts,
 * then reads the requests that ApiServer decrypted and kept and the browser Intents that
 * Sdk.awaitBrowser returns. Each test starts from setUp's fresh SDK and a newly built
 * CoronaActivity. Each script runs on a LuaState of its own, so the module is required anew every
 * time.
 */
package plugin.asat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.adstapi.ApiServer;
import com.ansca.corona.CoronaActivity;
import com.naef.jnlua.LuaState;

import java.util.Map;

import jp.priritor.asat.AsatTestRunner;
import jp.priritor.asat.BuildConfig;
import jp.priritor.asat.sdk.AsatConnector;
import jp.priritor.asat.sdk.Sdk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Lua through LuaLoader as Corona loads it, against the API server stand-in.
 */
@RunWith(AsatTestRunner.class)
public class LuaLoaderTest {

  private Application app;

  @Before
  public void setUp() throws Exception {
    Sdk.fresh();
    app = RuntimeEnvironment.getApplication();
    Robolectric.buildActivity(CoronaActivity.class).setup();
  }

  /** Runs the script after {@code local asat = require "plugin.asat"}; its results stay pushed. */
  private static LuaState lua(String script, int results) {
    LuaState L = new LuaState();
    L.load("local asat = require \"plugin.asat\"\n" + script, "test.lua");
    // The results are left on the stack, so a caller that asks for n results reads them at -n to
    // -1.
    L.call(0, results);
    return L;
  }

  @Test
  public void requireGivesTheFourFunctions() {
    LuaState L = lua("return type(asat.track), type(asat.event), type(asat.deleteDevice),"
            + " type(asat.getUserId)", 4);
    // -4 holds the type of asat.track and -1 the type of asat.getUserId, in the order the script
    // returned them.
    for (int i = -4; i < 0; i++) {
      assertEquals("function", L.toString(i));
    }
  }

  @Test
  public void trackWithNoTableStillTracks() throws Exception {
    lua("asat.track()", 0);
    assertTrue(ApiServer.await(1, 10000));
    assertEquals("/app/track", ApiServer.requests.get(0).path);
    assertEquals("YOUR_ASAT_ACCESS_CODE", ApiServer.requests.get(0).parameters.get("accessCode"));
    assertNotNull(Sdk.awaitBrowser(app));
  }

  @Test
  public void trackOptionsSetTheAccessCodeTheEnvironmentAndTheAudienceOneNotice() throws Exception {
    lua("asat.track{ android = \"LUA_CODE\", sandbox = true, audienceOne = true }", 0);
    // The browser Intent's data is a URL that carries its own xa, so the decryption used for
    // requests also gives its parameters.
    Map<String, String> virgin = ApiServer.decrypt(Sdk.awaitBrowser(app).getDataString());
    Map<String, String> track = ApiServer.requests.get(0).parameters;
    assertEquals("LUA_CODE", track.get("accessCode"));
    assertEquals("1", track.get("sandbox"));
    assertTrue(virgin.get("urlScheme").startsWith(BuildConfig.AUDIENCE_ONE_DOMAIN + "?oid=adstoid.LUA_CODE"));

    // This second track passes no android code. The environment and the notice it sets are read
    // back through AsatConnector, and await(2) shows that it also sent a request.
    lua("asat.track{ sandbox = false, audienceOne = false }", 0);
    assertEquals(AsatConnector.ASAT_ENVIRONMENT_PRODUCTION, AsatConnector.getEnvironment(app));
    assertFalse(AsatConnector.getAudienceOneNotice(app));
    assertTrue(ApiServer.await(2, 10000));
  }

  @Test
  public void eventSendsAKeyOrATable() throws Exception {
    lua("asat.event(\"tutorial\")\n"
            + "asat.event{ eventKey = \"purchase\", eventPrice = 120, currencyCode = \"JPY\","
            + " eventData = { item = \"sword\" } }\n"
            + "asat.event{ eventKey = \"stage\", currencyCode = \"JPY\" }", 0);
    assertTrue(ApiServer.await(3, 10000));
    for (ApiServer.Request request : ApiServer.requests) {
      Map<String, String> parameters = request.parameters;
      // Each call, with a key or with a table, sends one request with eventCount 1, so the three
      // calls give three requests.
      assertEquals("1", parameters.get("eventCount"));
      // Only the priced purchase goes as a POST with a currency and a form. "stage" names JPY but
      // has no price, so it arrives as a GET with no eventCurrency.
      if ("purchase".equals(parameters.get("eventKey"))) {
        assertEquals("POST", request.method);
        assertEquals("JPY", parameters.get("eventCurrency"));
        assertEquals("120.0", parameters.get("eventPrice"));
        assertEquals("{\"item\":\"sword\"}", request.form.get("eventData"));
      } else {
        assertEquals("GET", request.method);
        assertFalse(parameters.containsKey("eventCurrency"));
      }
    }
  }

  @Test
  public void eventWithAPriceButNoCurrencyRaisesALuaError() throws Exception {
    LuaState L = lua("return pcall(asat.event, { eventKey = \"purchase\", eventPrice = 120 })", 2);
    // pcall returns false and the error message, so -2 holds the status.
    assertFalse(L.checkBoolean(-2));
    // A later event is sent, and 300 ms after it arrives exactly one request is counted, which
    // shows that the failed call sent nothing.
    lua("asat.event(\"sent\")", 0);
    assertTrue(ApiServer.await(1, 10000));
    Thread.sleep(300);
    assertEquals(1, ApiServer.requests.size());
  }

  @Test
  public void deleteDeviceOpensTheDeleteUrlInSandbox() throws Exception {
    lua("asat.track{ sandbox = true }", 0);
    // Takes the Intent that the track opened, so the next await returns the one that deleteDevice
    // opens.
    Sdk.awaitBrowser(app);
    lua("asat.deleteDevice()", 0);
    Intent browser = Sdk.awaitBrowser(app);
    assertEquals("/app/delete", browser.getData().getPath());
  }

  @Test
  public void getUserIdReturnsTheUuid() {
    assertEquals(AsatConnector.getUserId(app), lua("return asat.getUserId()", 1).toString(-1));
  }
}
