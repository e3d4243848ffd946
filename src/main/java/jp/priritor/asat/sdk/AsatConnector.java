/*
 * Static entry point for reporting installs and events to the server. Each call first touches
 * AdStoreDeviceManager and initialises SimpleHttpClient on the caller's thread. It then starts a
 * new thread that builds the URL through AsatUrlCreator, sends it, and logs any errorCode in the
 * JSON reply. track also stores the returned deviceId and may open a browser through Virgin once
 * per reply. The OnUiThread variants post the same calls to an activity's UI thread using its
 * application context. Environment, audience notice and user id calls delegate straight to
 * AdStoreDeviceManager.
 */
package jp.priritor.asat.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.Map;

import jp.priritor.asat.utils.AdStoreDeviceManager;
import jp.priritor.asat.utils.AsatUtil;
import jp.priritor.asat.utils.MetaDataProxy;
import jp.priritor.asat.utils.SimpleHttpClient;
import jp.priritor.asat.utils.__Log;

import org.json.JSONException;
import org.json.JSONObject;

public final class AsatConnector {

	private AsatConnector() {}	
	
	private static final String TAG = "ASAT";

	public static final String ASAT_ENVIRONMENT_PRODUCTION = "production";
	public static final String ASAT_ENVIRONMENT_SANDBOX = "sandbox";
	
	/**
	 * Cleared at the start of every track call and set just before openBrowserVirgin, so one track
	 * reply opens the browser at most once.
	 */
	private static boolean opened = false;
	private static boolean ___sdebug = false;
	public static boolean sLogEnabled = false;
	
	/**
	 * Track
	 * @param applicationContext Contextオブジェクト
	 */
	public static void track(final Context applicationContext) {
		// The returned manager is discarded; the call only makes sure the instance exists, built
		// on the caller's thread, before the worker starts.
		AdStoreDeviceManager.getInstance(applicationContext);
		if(opened) opened = false;

		SimpleHttpClient.init(applicationContext);
		final Thread thread = new Thread(new Runnable() {
			public void run() {
				// Returns null when neither UUID nor advertising id is available. It can throw
				// IllegalArgumentException for an empty access code, and that throw happens on
				// this worker thread, not in the caller of track.
				String url = AsatUrlCreator.track(applicationContext);
				JSONObject json = SimpleHttpClient.get(applicationContext, url);
				// A null reply is dropped silently; no retry is made.
				if (json != null) {
					__Log.d(json.toString());
					try {
						// org.json getString throws when the key is absent. A reply therefore
						// needs an errorCode entry, even an empty one, to reach the deviceId and
						// browser steps; otherwise it ends in the catch below.
						if (!TextUtils.isEmpty(json.getString("errorCode"))) {
							__Log.e("ERROR_CODE: " + json.getString("errorCode"));
						} else {
							if(!json.isNull("deviceId")) {
								MetaDataProxy.getInstance(applicationContext).putString(applicationContext, "asat_device_id", json.getString("deviceId"));							
							}
							// The browser is opened only when browserStatus is exactly "active"
							// and no browser has yet been opened for this call.
							if (!json.isNull("browserStatus")
									&& "active".equals(json.getString("browserStatus"))
										&& !opened) {
								opened = true;
								Virgin.openBrowserVirgin(applicationContext);
							}
						}
					} catch (JSONException e) {
						__Log.e("JSONの形が変です。 : ", e);
					}
				}
			}
		});
		thread.start();
	}

	/**
	 * Opens the device-delete URL in a browser. Outside the sandbox environment it throws
	 * IllegalStateException on the caller's thread before any work starts.
	 */
	public static void deleteDevice(final Context applicationContext) {
		if (!isSandbox(applicationContext)) {
			throw new IllegalStateException("This method is sandbox only.");
		}
		AdStoreDeviceManager.getInstance(applicationContext);
		SimpleHttpClient.init(applicationContext);
		final Thread thread = new Thread(new Runnable() {
			public void run() {
				// The empty urlScheme makes AsatUrlCreator.delete leave out the urlScheme
				// parameter.
				String url = AsatUrlCreator.delete(applicationContext, "");

				Intent browserIntent = new Intent();
				browserIntent.setAction(Intent.ACTION_VIEW);
				browserIntent.setData(Uri.parse(url));
				// NEW_TASK is required because the activity is started from an application
				// context, not from an activity.
				browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				applicationContext.startActivity(browserIntent);
			}
		});
		thread.start();
	}

	/**
	 * Event
	 * @param applicationContext Contextオブジェクト
	 * @param eventKey イベントKEY
	 * @param numberOfTimes イベント回数
	 */
	public static void event(final Context applicationContext,
							String eventKey, int numberOfTimes) {
		event(applicationContext, eventKey, numberOfTimes, null);
	}

	/**
	 * Event
	 * @param applicationContext Contextオブジェクト
	 * @param eventKey イベントKEY
	 * @param numberOfTimes イベント回数
	 * @param eventData ユーザ任意のデータ
	 */
	public static void event(final Context applicationContext,
							String eventKey,
							int numberOfTimes,
							Map<String, String> eventData) {
		// Invalid input is only logged, never thrown. An empty key or a count of 0 or below sends
		// nothing; for example, numberOfTimes = 0 logs and returns.
		if (TextUtils.isEmpty(eventKey)) Log.e(TAG, "Event not send, because eventKey was null.");
		else if (numberOfTimes <= 0) Log.e(TAG, "Event not send, because numberOfTimes less than (equals) 0.");
		else _event(applicationContext, eventKey, null, 0f, numberOfTimes, eventData);
	}

	/**
	 * Event
	 * @param applicationContext Contextオブジェクト
	 * @param eventKey イベントKEY
	 * @param currencyCode 通貨コード
	 * @param eventPrice 額
	 * @param numberOfTimes イベント回数
	 */
	public static void event(final Context applicationContext,
							String eventKey,
							String currencyCode,
							double eventPrice,
							int numberOfTimes) {
		// This overload additionally rejects an empty currency code, because it is the priced form
		// of the event.
		if (TextUtils.isEmpty(eventKey)) Log.e(TAG, "Event not send, because eventKey was null.");
		else if (numberOfTimes <= 0) Log.e(TAG, "Event not send, because numberOfTimes less than (equals) 0.");
		else if (TextUtils.isEmpty(currencyCode)) {
			Log.e(TAG, "You MUST set CURRENCY CODE, if you call event(context,eventKey, currencyCode, eventPrice, numberOfTimes)");
		}
		else event(applicationContext, eventKey, currencyCode, eventPrice, numberOfTimes, null);
	}

	/**
	 * Event
	 * @param applicationContext Contextオブジェクト
	 * @param eventKey イベントKEY
	 * @param currencyCode 通貨コード
	 * @param eventPrice 額
	 * @param numberOfTimes イベント回数
	 * @param eventData ユーザ任意のデータ
	 */
	public static void event(final Context applicationContext,
							String eventKey,
							String currencyCode,
							double eventPrice,
							int numberOfTimes,
							Map<String, String> eventData) {
		// Performs no validation of its own and forwards straight to _event. An empty eventKey
		// still yields a null URL from AsatUrlCreator.event.
		_event(applicationContext, eventKey, currencyCode, eventPrice, numberOfTimes, eventData);
	}

	/**
	 *
	 * @param applicationContext Contextオブジェクト
	 * @param eventKey イベントKEY
	 * @param currencyCode 通貨コード
	 * @param eventPrice 額
	 * @param numberOfTimes イベント回数
	 * @param eventData ユーザ任意のデータ
	 */
	private static void _event(final Context applicationContext,
							   final String eventKey,
							   final String currencyCode,
							   final double eventPrice,
							   final int numberOfTimes,
							   final Map<String, String> eventData) {
		// Shared by all event overloads; the network work runs on a fresh thread, so the caller
		// never blocks and never sees the reply.
		AdStoreDeviceManager.getInstance(applicationContext);
		SimpleHttpClient.init(applicationContext);
		final Thread thread = new Thread(new Runnable() {
			public void run() {
				String url = AsatUrlCreator.event(applicationContext, eventKey, currencyCode, eventPrice, numberOfTimes);

				JSONObject json = null;
				// Without custom data the event is a GET. With data, the map is turned into JSON
				// by AsatUtil.toJson and posted as a single "eventData" entry.
				if(AsatUtil.isMapEmpty(eventData)) {
					json = SimpleHttpClient.get(applicationContext, url);
				} else {
					json = SimpleHttpClient.post(applicationContext, url,
							AsatUtil.map("eventData", AsatUtil.toJson(eventData)));
				}
				if (json != null) {
					__Log.d(json.toString());
					try {
						// As in track, a reply missing errorCode throws and is logged by the
						// catch.
						if (!TextUtils.isEmpty(json.getString("errorCode"))) {
							__Log.e("ERROR_CODE: " + json.getString("errorCode"));
						}
					} catch (JSONException e) {
						__Log.e("JSONの形が変です。 : ", e);
					}
				}
			}
		});
		thread.start();
	}

	/**
	 * Only the call to track moves onto the UI thread; track still does its network work on its
	 * own background thread.
	 */
	public static void trackOnUiThread(final Activity activity) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				AsatConnector.track(activity.getApplicationContext());
			}
		});
	}
	
	/**
	 * Event from UI Thread
	 * @param activity Activityオブジェクト
	 * @param eventKey イベントKEY
	 * @param currencyCode 通貨コード
	 * @param eventPrice 額
	 * @param numberOfTimes イベント回数
	 */
	public static void eventOnUiThread(final Activity activity,
										final String eventKey,
										final String currencyCode,
										final double eventPrice,
										final int numberOfTimes) {
		// Goes through the validating event overload, so an empty currency or a non-positive count
		// is logged and dropped.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				AsatConnector.event(activity.getApplicationContext(), eventKey, currencyCode, eventPrice, numberOfTimes);
			}
		});
	}

	/**
	 * Event from UI Thread
	 * @param activity Activityオブジェクト
	 * @param eventKey イベントKEY
	 * @param currencyCode 通貨コード
	 * @param eventPrice 額
	 * @param numberOfTimes イベント回数
	 * @param eventData ユーザ任意のデータ
	 */
	public static void eventOnUiThread(final Activity activity,
										final String eventKey,
										final String currencyCode,
										final double eventPrice,
										final int numberOfTimes,
										final Map<String, String> eventData) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				AsatConnector.event(activity.getApplicationContext(), eventKey, currencyCode, eventPrice, numberOfTimes, eventData);
			}
		});
	}

	/**
	 * Event from UI Thread
	 * @param activity Activityオブジェクト
	 * @param eventKey イベントKEY
	 * @param numberOfTimes イベント回数
	 */
	public static void eventOnUiThread(final Activity activity,
										final String eventKey,
										final int numberOfTimes) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				AsatConnector.event(activity.getApplicationContext(), eventKey, numberOfTimes);
			}
		});
	}

	/**
	 * Event from UI Thread
	 * @param activity Activityオブジェクト
	 * @param eventKey イベントKEY
	 * @param numberOfTimes イベント回数
	 * @param eventData ユーザ任意のデータ
	 */
	public static void eventOnUiThread(final Activity activity,
										final String eventKey,
										final int numberOfTimes,
										final Map<String, String> eventData) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				AsatConnector.event(activity.getApplicationContext(), eventKey, numberOfTimes, eventData);
			}
		});
	}

	/**
	 * deleteDevice's sandbox check runs on the UI thread here, so a non-sandbox
	 * IllegalStateException is thrown there rather than to this caller.
	 */
	public static void deleteDeviceOnUiThread(final Activity activity) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				AsatConnector.deleteDevice(activity.getApplicationContext());
			}
		});
	}

	/**
	 * The user id is the UUID held by AdStoreDeviceManager for the application context, the same
	 * value sent as the uuid parameter.
	 */
	public static String getUserId(Context context) {
		Context applicationContext = context.getApplicationContext();
		AdStoreDeviceManager deviceManager = AdStoreDeviceManager
				.getInstance(applicationContext);
		return deviceManager.getUuid(applicationContext);
	}

	public static void setLogEnabled(boolean enabled) {
		sLogEnabled = enabled;
	}

	/**
	 * The string is passed to the manager unchecked; the ASAT_ENVIRONMENT_ constants are the named
	 * values.
	 */
	public static void setEnvironment(Context context, String environment) {
		AdStoreDeviceManager.getInstance(context.getApplicationContext()).setEnvironment(environment);
	}

	public static String getEnvironment(Context context) {
		return AdStoreDeviceManager.getInstance(context.getApplicationContext()).getEnvironment(context);
	}

	/**
	 * Used only as the guard in deleteDevice.
	 */
	private static boolean isSandbox(Context context) {
		return AdStoreDeviceManager.getInstance(context.getApplicationContext()).isSandbox(context);
	}

	/**
	 * Stores the flag in the shared AdStoreDeviceManager instance, which getAudienceOneNotice
	 * reads back.
	 */
	public static void setAudienceOneNotice(Context context, boolean isNotice) {
		 AdStoreDeviceManager.getInstance(context.getApplicationContext())
                 .setAudienceOneNotice(isNotice);
	}

	public static boolean getAudienceOneNotice(Context context) {
		return AdStoreDeviceManager.getInstance(context.getApplicationContext())
                .getAudienceOneNotice();
	}
}
