/*
 * Runs the app's push flow from start to finish and prints each step instead of asserting. It
 * looks up the launcher from the manifest and starts MainActivity so that its static instance
 * exists. It then feeds GCMIntentService a registration, two messages, a deleted-messages notice
 * and two errors. It prints the key, the notification after each message and, at the end, every
 * log line the service wrote.
 */
package com.zalbeza.hopejp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start: launches MainActivity as Android does, then does GCM's part through the
 * GCMBaseIntentService stand-in, and prints the push key, each notification and the error logs.
 */
@RunWith(RobolectricTestRunner.class)
public class PushExample {

  @Test
  public void run() {
    Application app = RuntimeEnvironment.getApplication();
    // The launch intent comes from the app's manifest; if no launcher were declared it would be
    // null and the next line would fail.
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    System.out.println("[app] launcher: " + launch.getComponent().getClassName());
    // setup runs onCreate, which sets MainActivity._instance before the registration below is
    // delivered.
    Robolectric.buildActivity(MainActivity.class, launch).setup();
    GCMIntentService service = Robolectric.setupService(GCMIntentService.class);

    service.onHandleIntent(Push.registration("registration_id", "APA91b-example-registration-id"));
    System.out.println("[app] push key: " + MainActivity._instance.pushKey);
    service.onHandleIntent(Push.message("Hope", "A new quest has begun."));
    printNotification(app);
    service.onHandleIntent(Push.message("Event", "Double experience this weekend."));
    printNotification(app);
    // The title and message are null; this notice is driven by message_type and total_deleted.
    service.onHandleIntent(Push.message(null, null).putExtra("message_type", "deleted_messages")
            .putExtra("total_deleted", "5"));
    printNotification(app);
    service.onHandleIntent(Push.registration("error", "SERVICE_NOT_AVAILABLE"));
    service.onHandleIntent(Push.registration("error", "ACCOUNT_MISSING"));
    // The recoverable and fatal errors both log under this tag, in the order the intents were
    // delivered.
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GCMIntentService")) {
      System.out.println("[app] log: " + item.msg);
    }
  }

  private static void printNotification(Context context) {
    // Always id 0, so each call prints only the latest notification.
    Notification notification = shadowOf((NotificationManager) context
            .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
    System.out.println("[app] notification: " + notification.extras.get(Notification.EXTRA_TITLE)
            + " | " + notification.extras.get(Notification.EXTRA_TEXT) + " | tap opens "
            + shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
  }
}
