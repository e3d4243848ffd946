/*
 * Checks what AsatConnector visibly does: the requests the server receives, the browser Intents
 * that start, what lands in the SDK's preferences and what the SDK logs. Each test first resets
 * the singletons and the server with Sdk.fresh, because the SDK keeps process-wide state. The
 * calls return before their work finishes, so the tests wait with ApiServer.await or
 * Sdk.awaitBrowser. Several tests change the package info in place, which MetaDataProxy reads on
 * every call, to alter meta-data or permissions partway through.
 */
package jp.priritor.asat.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.adstapi.ApiServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import jp.priritor.asat.AsatTestRunner;
import jp.priritor.asat.BuildConfig;
import jp.priritor.asat.utils.AdStoreDeviceManager;
import jp.priritor.asat.utils.MetaDataProxy;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * AsatConnector as an app calls it, against the API server stand-in, under the app's
 * own manifest (production by default: it sets no asat_environment).
 */
@RunWith(AsatTestRunner.class)
public class AsatConnectorTest {

  private Application app;

  @Before
  public void setUp() throws Exception {
    Sdk.fresh();
    app = RuntimeEnvironment.getApplication();
  }

  @Test
  public void trackSendsTheDeviceKeepsItsIdAndOpensTheBrowserOnlyWhileActive() throws Exception {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    // A set-up activity plays the app's foreground screen for trackOnUiThread.
    AsatConnector.trackOnUiThread(activity);
    // The browser URL carries its parameters encrypted; ApiServer.decrypt recovers them so the
    // test can inspect them.
    Map<String, String> virgin = ApiServer.decrypt(Sdk.awaitBrowser(app).getDataString());
    ApiServer.Request track = ApiServer.requests.get(0);
    assertEquals("/app/track", track.path);
    // The uuid sent to the server is the same id that getUserId returns.
    assertEquals(AsatConnector.getUserId(app), track.parameters.get("uuid"));
    assertEquals("com.zalbeza.hopejp", track.parameters.get("bundleId"));
    // The deviceId from the server's JSON answer is kept as asat_device_id in the SDK preferences,
    // where MetaDataProxy finds it first.
    assertEquals(new JSONObject(track.answer).getString("deviceId"),
            MetaDataProxy.getInstance(app).getStringValue("asat_device_id", null));
    assertEquals("hopejp://asat", virgin.get("urlScheme"));

    // The device is known now: in production the server answers "inactive" and nothing opens.
    AsatConnector.track(app);
    // Two requests means both the first and the second track reached the server.
    assertTrue(ApiServer.await(2, 10000));
    // A short 500 ms wait is enough here, because null is the expected result and a ten-second
    // wait would only slow the test.
    assertNull(Sdk.awaitBrowserWithin(app, 500));
  }

  @Test
  public void eventSendsKeyCountThePricePairAndEventDataAsPost() throws Exception {
    AsatConnector.track(app);
    // Waiting for the track first makes it request 0, so the three events fill indices 1 to 3.
    assertTrue(ApiServer.await(1, 10000));
    AsatConnector.event(app, "tutorial", 1);
    AsatConnector.event(app, "purchase", "JPY", 120, 2);
    AsatConnector.event(app, "stage", 1, Collections.singletonMap("stage", "3"));
    assertTrue(ApiServer.await(4, 10000));
    // The events are sent concurrently, so their order within requests 1 to 3 is not fixed; each
    // is told apart by its eventKey.
    for (ApiServer.Request request : ApiServer.requests.subList(1, 4)) {
      assertEquals("", new JSONObject(request.answer).getString("errorCode"));
      Map<String, String> parameters = request.parameters;
      if ("purchase".equals(parameters.get("eventKey"))) {
        assertEquals("GET", request.method);
        assertEquals("2", parameters.get("eventCount"));
        assertEquals("JPY", parameters.get("eventCurrency"));
        // The integer price 120 travels as "120.0".
        assertEquals("120.0", parameters.get("eventPrice"));
      } else if ("stage".equals(parameters.get("eventKey"))) {
        // An event with extra data goes as a POST, with its map as JSON in the eventData form
        // field.
        assertEquals("POST", request.method);
        assertEquals("{\"stage\":\"3\"}", request.form.get("eventData"));
      } else {
        assertEquals("GET", request.method);
        assertEquals("tutorial", parameters.get("eventKey"));
        assertEquals("1", parameters.get("eventCount"));
        // An event without a currency sends no price parameter.
        assertFalse(parameters.containsKey("eventPrice"));
      }
    }
  }

  @Test
  public void eventGuardsSendNothing() throws Exception {
    // An empty key, a count of 0 and an empty currency each send nothing; the final valid event
    // shows that the SDK is still sending.
    AsatConnector.event(app, "", 1);
    AsatConnector.event(app, "tutorial", 0);
    AsatConnector.event(app, "purchase", "", 120, 1);
    AsatConnector.event(app, "sent", 1);
    assertTrue(ApiServer.await(1, 10000));
    // The short sleep gives any request the guards let through time to arrive before the count is
    // taken.
    Thread.sleep(300);
    assertEquals(1, ApiServer.requests.size());
    assertEquals("sent", ApiServer.requests.get(0).parameters.get("eventKey"));
  }

  @Test
  public void deleteDeviceOpensTheDeleteUrlInSandboxOnly() throws Exception {
    // In production deleteDevice throws instead of opening the browser.
    assertThrows(IllegalStateException.class, () -> AsatConnector.deleteDevice(app));
    AsatConnector.setEnvironment(app, AsatConnector.ASAT_ENVIRONMENT_SANDBOX);
    AsatConnector.deleteDevice(app);
    Intent browser = Sdk.awaitBrowser(app);
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    assertEquals("/app/delete", browser.getData().getPath());
    // The delete URL marks sandbox with "1", like every other sandbox request.
    assertEquals("1", ApiServer.decrypt(browser.getDataString()).get("sandbox"));
  }

  @Test
  public void getUserIdIsTheSameUuidOnEveryCall() {
    String userId = AsatConnector.getUserId(app);
    assertNotNull(userId);
    // An activity that was only built, never created, still yields the same id.
    assertEquals(userId, AsatConnector.getUserId(Robolectric.buildActivity(Activity.class).get()));
  }

  @Test
  public void setEnvironmentWinsOverMetaDataAndSandboxMarksEveryRequest() throws Exception {
    // The manifest sets no asat_environment, so production is the default.
    assertEquals(AsatConnector.ASAT_ENVIRONMENT_PRODUCTION, AsatConnector.getEnvironment(app));
    // The capitalised meta-data value "Sandbox" switches to sandbox; the change is seen at once
    // because meta-data is read on every call.
    packageInfo().applicationInfo.metaData.putString("asat_environment", "Sandbox");
    assertEquals(AsatConnector.ASAT_ENVIRONMENT_SANDBOX, AsatConnector.getEnvironment(app));
    // setEnvironment is kept in the preferences, which take precedence over meta-data from then
    // on.
    AsatConnector.setEnvironment(app, AsatConnector.ASAT_ENVIRONMENT_PRODUCTION);
    assertEquals(AsatConnector.ASAT_ENVIRONMENT_PRODUCTION, AsatConnector.getEnvironment(app));

    AsatConnector.setEnvironment(app, AsatConnector.ASAT_ENVIRONMENT_SANDBOX);
    AsatConnector.track(app);
    AsatConnector.event(app, "tutorial", 1);
    assertTrue(ApiServer.await(2, 10000));
    for (ApiServer.Request request : ApiServer.requests) {
      // Every request, tracks and events alike, carries sandbox=1.
      assertEquals("1", request.parameters.get("sandbox"));
    }
    assertNotNull(Sdk.awaitBrowser(app));
  }

  @Test
  public void audienceOneNoticeRedirectsTheBrowserThroughAudienceOne() throws Exception {
    AsatConnector.setAudienceOneNotice(app, true);
    assertTrue(AsatConnector.getAudienceOneNotice(app));
    AsatConnector.track(app);
    String urlScheme = ApiServer.decrypt(Sdk.awaitBrowser(app).getDataString()).get("urlScheme");
    String advertisingId = ApiServer.requests.get(0).parameters.get("advertisingId");
    assertEquals(BuildConfig.AUDIENCE_ONE_DOMAIN + "?oid=adstoid.YOUR_ASAT_ACCESS_CODE&cid="
            + advertisingId + "&sp=sdi&rdr=hopejp%3A%2F%2Fasat", urlScheme);
  }

  @Test
  public void setLogEnabledShowsTheSdkLogOnlyWhileEnabled() throws Exception {
    AsatConnector.track(app);
    Sdk.awaitBrowser(app);
    // Sdk.fresh turned logging off, so the first track leaves no ASAT log lines.
    assertTrue(ShadowLog.getLogsForTag("ASAT").isEmpty());
    AsatConnector.setLogEnabled(true);
    AsatConnector.track(app);
    assertTrue(ApiServer.await(2, 10000));
    // The sleep lets the worker thread log after the server answers, before the log is checked.
    Thread.sleep(300);
    assertFalse(ShadowLog.getLogsForTag("ASAT").isEmpty());
  }

  @Test
  public void theAccessCodeComesFromMetaDataOrSetAccessCodeAndIsRequired() {
    // With nothing else set, the access code comes from the asat_access_code meta-data.
    assertEquals("YOUR_ASAT_ACCESS_CODE", ApiServer.decrypt(AsatUrlCreator.track(app)).get("accessCode"));
    // setAccessCode overrides the meta-data; setting null falls back to it again.
    AdStoreDeviceManager.getInstance(app).setAccessCode("OTHER_CODE");
    assertEquals("OTHER_CODE", ApiServer.decrypt(AsatUrlCreator.track(app)).get("accessCode"));
    AdStoreDeviceManager.getInstance(app).setAccessCode(null);
    packageInfo().applicationInfo.metaData.remove("asat_access_code");
    // With neither a set code nor meta-data, building the track URL throws
    // IllegalArgumentException.
    assertThrows(IllegalArgumentException.class, () -> AsatUrlCreator.track(app));
  }

  @Test
  public void theDeviceManagerDemandsThePermissionsThatItsSwitchesNeed() {
    PackageInfo info = packageInfo();
    List<String> permissions = new ArrayList<String>(Arrays.asList(info.requestedPermissions));
    // Without WRITE_EXTERNAL_STORAGE, getUserId throws IllegalStateException.
    permissions.remove("android.permission.WRITE_EXTERNAL_STORAGE");
    info.requestedPermissions = permissions.toArray(new String[0]);
    assertThrows(IllegalStateException.class, () -> AsatConnector.getUserId(app));

    permissions.add("android.permission.WRITE_EXTERNAL_STORAGE");
    info.requestedPermissions = permissions.toArray(new String[0]);
    // Turning on the asat_mac_address switch also demands ACCESS_WIFI_STATE, so the call throws
    // again until that permission is added.
    info.applicationInfo.metaData.putBoolean("asat_mac_address", true);
    assertThrows(IllegalStateException.class, () -> AsatConnector.getUserId(app));

    permissions.add("android.permission.ACCESS_WIFI_STATE");
    info.requestedPermissions = permissions.toArray(new String[0]);
    assertNotNull(AsatConnector.getUserId(app));
    // Once the permission is granted, the track parameters include macAddress.
    assertTrue(ApiServer.decrypt(AsatUrlCreator.track(app)).containsKey("macAddress"));
  }

  /**
   * The mutable package info behind the PackageManager; edits to it show up in later lookups of
   * meta-data and permissions.
   */
  private PackageInfo packageInfo() {
    return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
  }
}
