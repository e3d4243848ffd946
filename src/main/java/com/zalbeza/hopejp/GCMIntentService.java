/*
 * Handles push-messaging callbacks through GCMBaseIntentService. A new registration id is handed
 * to the main activity. Incoming messages and deleted-message counts both become a status-bar
 * notification, while unregistration and errors are only logged. The static generateNotification
 * is shared by both message paths; it builds a notification that reopens MainActivity and always
 * posts it under id 0, so each new notification replaces the one shown before.
 */
package com.zalbeza.hopejp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService {
	private static final String TAG = "GCMIntentService";
	private Handler postHandler = new Handler();
	public GCMIntentService() {
		// The base class receives the sender id that this service registers under.
		super("YOUR_GCM_SENDER_ID");
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.i(TAG, "Device registered: regId = " + registrationId);
		
		// hand the push key over to the main activity
		MainActivity._instance.SetPushKey(registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.i(TAG, "Device unregistered");

	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		Log.i(TAG, "Received message");
		// getStringExtra returns null for an absent extra, so a message without "message" or
		// "title" shows empty text rather than failing here.
		String msg = intent.getStringExtra("message");
		String title = intent.getStringExtra("title");
		
		generateNotification(context, title, msg);

	}

	@Override
	protected void onDeletedMessages(Context context, int total) {
		Log.i(TAG, "Received deleted messages notification");
		// The deleted-message count is formatted into the gcm_deleted string, which then serves as
		// both title and body.
		String message = getString(R.string.gcm_deleted, total);
		generateNotification(context, message, message);
	}

	
	
	
	
	
	@Override
	public void onError(Context context, String errorId) {
		Log.i(TAG, "Received error: " + errorId);

	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		Log.i(TAG, "Received recoverable error: " + errorId);
		// Delegates to the base class, whose return value decides whether registration is retried.
		return super.onRecoverableError(context, errorId);
	}

	/**
	 * Issues a notification to inform the user that server has sent a message.
	 */
	public static void generateNotification(final Context context, final String title, final String message) {
		
		// pending intent that brings the main activity to the front
		int icon = R.drawable.ic_small;
		Intent notificationIntent = new Intent(context, MainActivity.class);
		// CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of stacking a
		// new copy; NEW_TASK is added because the context here may be a service rather than an
		// activity.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Request code 0 and flags 0 mean every notification shares the same PendingIntent.
		PendingIntent contentIntent = PendingIntent.getActivity(context,0, notificationIntent, 0);
		
		Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(),R.drawable.ic_large);

		
		

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
		mBuilder.setContentTitle(title)		
			    .setContentText(message)
			    .setSmallIcon(icon)
			    .setDefaults(Notification.DEFAULT_ALL)
		        .setLargeIcon(largeIcon)		        
		        .setContentIntent(contentIntent)
		        .setStyle(new NotificationCompat.BigTextStyle().bigText(message));//make it grow a bit...
		
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed id 0 makes each notify call replace the previous notification instead of
		// adding another.
		mNotificationManager.notify(0, mBuilder.build());
		
		
	}
}
