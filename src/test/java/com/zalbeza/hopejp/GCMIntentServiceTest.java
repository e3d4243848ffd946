/*
 * Drives GCMIntentService directly with the intents GCM would deliver and checks what each one
 * leaves behind: the registration id on MainActivity, the notification posted with id 0, and the
 * log lines under the tag GCMIntentService. Each test gets a new application and a service created
 * through Robolectric's lifecycle. onHandleIntent runs on the test thread, so the checks need no
 * waiting.
 */
package com.zalbeza.hopejp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * GCM's intents delivered to GCMIntentService in the app that its manifest declares.
 */
@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {

  private Application app;
  private GCMIntentService service;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    service = Robolectric.setupService(GCMIntentService.class);
  }

  /**
   * Reads notification id 0, where the service's posts land; each new post replaces the one
   * before.
   */
  private Notification notification() {
    return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
            .getNotification(0);
  }

  @Test
  public void theRegistrationIdReachesMainActivity() {
    // The activity is built first so that onCreate sets MainActivity._instance before the
    // registration arrives; otherwise the key has nowhere to go.
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    service.onHandleIntent(Push.registration("registration_id", "REG-1"));
    assertEquals("REG-1", activity.pushKey);
  }

  @Test
  public void aMessagePostsItsTitleAndTextAndItsTapBringsMainActivityForward() {
    service.onHandleIntent(Push.message("Hope", "A new quest"));
    Notification notification = notification();
    assertEquals("Hope", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals("A new quest", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    // Masks the flags so that any other flag the service adds doesn't fail the check.
    assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP,
            tap.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
  }

  @Test
  public void deletedMessagesPostTheCount() {
    service.onHandleIntent(Push.message(null, null).putExtra("message_type", "deleted_messages")
            .putExtra("total_deleted", "7"));
    // The expected text comes from the same resource formatted with 7; the contains check proves
    // the format actually shows the count.
    String text = app.getString(R.string.gcm_deleted, 7);
    assertTrue(text.contains("7"));
    assertEquals(text, notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals(text, notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
  }

  @Test
  public void errorsAreLoggedAndARecoverableOneKeepsTheBaseAnswer() {
    // onRecoverableError is called before the error intent, so its log line is entry 0 and the
    // error's line is entry 1.
    assertTrue(service.onRecoverableError(app, "SERVICE_NOT_AVAILABLE"));
    service.onHandleIntent(Push.registration("error", "ACCOUNT_MISSING"));
    assertEquals("Received recoverable error: SERVICE_NOT_AVAILABLE",
            ShadowLog.getLogsForTag("GCMIntentService").get(0).msg);
    assertEquals("Received error: ACCOUNT_MISSING",
            ShadowLog.getLogsForTag("GCMIntentService").get(1).msg);
  }
}
