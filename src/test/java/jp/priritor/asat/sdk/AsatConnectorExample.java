/*
 * Walks through the SDK's public calls in the order an app would make them and prints the results
 * instead of asserting. It starts from a fresh SDK state in sandbox with logging on, tracks,
 * prints the browser Intent and sends four events. After waiting for the requests, it turns on
 * setAudienceOneNotice, tracks again and deletes the device. Finally it prints every request the
 * server saw and the ASAT log.
 */
package jp.priritor.asat.sdk;

import android.app.Application;

import com.adstapi.ApiServer;

import java.util.Collections;

import jp.priritor.asat.AsatTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The SDK's start: calls AsatConnector as an app does, against the API server stand-in, and
 * prints each request that the stand-in decrypted with its answer, each browser Intent and the ids.
 */
@RunWith(AsatTestRunner.class)
public class AsatConnectorExample {

  @Test
  public void run() throws Exception {
    Sdk.fresh();
    Application app = RuntimeEnvironment.getApplication();
    AsatConnector.setLogEnabled(true);
    AsatConnector.setEnvironment(app, AsatConnector.ASAT_ENVIRONMENT_SANDBOX);
    System.out.println("[sdk] environment: " + AsatConnector.getEnvironment(app));

    AsatConnector.track(app);
    Sdk.printBrowser(Sdk.awaitBrowser(app));
    AsatConnector.event(app, "tutorial", 1);
    AsatConnector.event(app, "purchase", "JPY", 120, 1);
    AsatConnector.event(app, "stage", 2, Collections.singletonMap("stage", "3"));
    AsatConnector.event(app, "purchase", "JPY", 480, 1, Collections.singletonMap("item", "sword"));
    // Waits for five requests, one track plus four events; the work runs on the SDK's worker
    // threads, so without the wait the user id and the request list could print too early.
    ApiServer.await(5, 10000);
    System.out.println("[sdk] userId: " + AsatConnector.getUserId(app));

    AsatConnector.setAudienceOneNotice(app, true);
    AsatConnector.track(app);
    Sdk.printBrowser(Sdk.awaitBrowser(app));
    AsatConnector.deleteDevice(app);
    Sdk.printBrowser(Sdk.awaitBrowser(app));

    for (ApiServer.Request request : ApiServer.requests) {
      System.out.println("[sdk] request: " + request);
    }
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ASAT")) {
      System.out.println("[sdk] log: " + item.msg);
    }
  }
}
