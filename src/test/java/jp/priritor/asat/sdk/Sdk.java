/*
 * Gives each test the state of a newly started app, and turns the SDK's asynchronous browser
 * launches into bounded polls, so a test can wait without hanging.
 */
package jp.priritor.asat.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.adstapi.ApiServer;

import java.lang.reflect.Field;

import jp.priritor.asat.utils.AdStoreDeviceManager;
import jp.priritor.asat.utils.MetaDataProxy;

/**
 * What the SDK's and the plug-in's examples and tests share: a fresh SDK state, bounded waits
 * for the SDK's worker threads, and the browser Intents in plain words.
 */
public final class Sdk {

  private Sdk() {}

  /**
   * The SDK keeps its singletons for the process; Robolectric gives each test a new application,
   * so each test drops them (and the stand-in's memory) to start as a newly started app.
   */
  public static void fresh() throws Exception {
    for (Class<?> singleton : new Class<?>[] {AdStoreDeviceManager.class, MetaDataProxy.class}) {
      // Reflection on the private static ourInstance field; the field name must match in both
      // classes, or every test fails here.
      Field field = singleton.getDeclaredField("ourInstance");
      field.setAccessible(true);
      field.set(null, null);
    }
    // The log switch is static and survives between tests, so it is reset to off.
    AsatConnector.setLogEnabled(false);
    // The server is started, then cleared of requests left over from the previous test.
    ApiServer.start();
    ApiServer.reset();
  }

  /** The next browser Intent that the SDK started, waiting at most ten seconds. */
  public static Intent awaitBrowser(Application app) throws InterruptedException {
    return awaitBrowserWithin(app, 10000);
  }

  public static Intent awaitBrowserWithin(Application app, long millis) throws InterruptedException {
    // Polls every 20 ms, for millis / 20 tries: 10000 gives 500 tries, and anything under 20 gives
    // none and an immediate null. getNextStartedActivity consumes the Intent, so each one is
    // returned only once.
    for (long i = 0; i < millis / 20; i++) {
      Intent intent = shadowOf(app).getNextStartedActivity();
      if (intent != null) {
        return intent;
      }
      Thread.sleep(20);
    }
    return null;
  }

  /** Prints the browser Intent's path and the parameters that it carries encrypted. */
  public static void printBrowser(Intent intent) {
    // A null Intent prints "[browser] null".
    System.out.println("[browser] " + (intent == null ? null
            : intent.getData().getPath() + " " + ApiServer.decrypt(intent.getDataString())));
  }
}
