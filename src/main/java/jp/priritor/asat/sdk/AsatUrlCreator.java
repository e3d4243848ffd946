/*
 * Builds the request URLs for the track, event, virgin and delete endpoints. Each starts from
 * createBaseParameters, which collects the access code, app, locale and device details, and adds
 * the install time, advertising id and sandbox flag when present. It returns null when neither
 * advertising id nor UUID is present, then adds endpoint-specific parameters and hands the builder
 * to UrlBuilderCrypto with a fixed endpoint. audienceOne instead assembles a plain URL on
 * AUDIENCE_ONE_DOMAIN from the access code, advertising id and url scheme. An empty access code
 * makes every method throw IllegalArgumentException.
 */
package jp.priritor.asat.sdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;
import java.util.Map;

import jp.priritor.asat.BuildConfig;
import jp.priritor.asat.utils.AdStoreDevice;
import jp.priritor.asat.utils.AdStoreDeviceManager;
import jp.priritor.asat.utils.Encoder;
import jp.priritor.asat.utils.QueryParameterBuilder;
import jp.priritor.asat.utils.UrlBuilderCrypto;
import jp.priritor.asat.utils.__Log;

class AsatUrlCreator {

	private final static String AUDIENCE_ONE_URLSCHEME_KEY = "rdr";
	private final static String AUDIENCE_ONE_AUID_KEY = "cid";
	private final static String AUDIENCE_ONE_ACCESSCODE_KEY = "oid";
	private final static String AUDIENCE_ONE_ADD_PARAM = "sp=sdi";
	private final static String AUDIENCE_ONE_ACCESSCODE_PREFIX = "adstoid.";

	/**
	 * With SDK_VERSION "1.5.0" this value is "android_1.5.0".
	 */
	private static final String PARAM_SDK_VERSION_VALUE = "android_" + BuildConfig.SDK_VERSION;

	private static final String PARAM_SANDBOX_ENABLED_VALUE = "1";

	public static final String PARAM_AES = "xa";
	public static final String PARAM_ACCESS_CODE = "accessCode";
	private static final String PARAM_OS_VERSION = "osVersion";
	private static final String PARAM_APP_VERSION = "appVersion";
	private static final String PARAM_SDK_VERSION = "sdkVersion";
	private static final String PARAM_COUNTRY_CODE = "countryCode";
	private static final String PARAM_LANGUAGE_CODE = "languageCode";
	private static final String PARAM_DEVICE_NAME = "deviceName";
	private static final String PARAM_DEVICE_TYPE = "deviceType";
	private static final String PARAM_DEVICE_ID_MAC_ADDRESS = "macAddress";
	private static final String PARAM_DEVICE_ID_IMEI = "imei";
	private static final String PARAM_DEVICE_ID_UUID = "uuid";
	private static final String PARAM_DEVICE_ID_ANDROID_ID = "androidId";
	private static final String PARAM_ADVERTISING_ID = "advertisingId";
	private static final String PARAM_ADVERTISING_ID_ENABLED = "advertisingIdEnabled";
	private static final String PARAM_APP_BUNDLE_ID = "bundleId";
	private static final String PARAM_RANDOM_NUMBER = "rdm";
	private static final String PARAM_EVENT_KEY = "eventKey";
	private static final String PARAM_EVENT_CURRENCY = "eventCurrency";
	private static final String PARAM_EVENT_PRICE = "eventPrice";
	private static final String PARAM_EVENT_COUNT = "eventCount";
	private static final String PARAM_REFERRER = "referrer";
	private static final String PARAM_ID = "id";
	private static final String PARAM_URL_SCHEME = "urlScheme";
	private static final String PARAM_SANDBOX = "sandbox";
	private static final String PARAM_APP_INSTALL_TIME = "appInstallTime";

	/**
	 * Returns null rather than a URL when no device identifier exists, and the caller must handle
	 * that.
	 */
	public static String track(Context context) {
		QueryParameterBuilder builder = createBaseParameters(context, null);
		if(!hasNeedParameter(builder)) {
			__Log.e("UUID,ADIDが取得できなかったため、送信しませんでした。");
			return null;
		}
		UrlBuilderCrypto builderCrypto = new UrlBuilderCrypto("https://api.adstapi.com/app/track", builder);
		return builderCrypto.build();
	}

	public static String event(Context context,
							   String eventKey,
							   String currencyCode,
							   double price,
							   int eventCount) {
		QueryParameterBuilder builder = createBaseParameters(context, null);
		if(!hasNeedParameter(builder)) {
			__Log.e("UUID,ADIDが取得できなかったため、送信しませんでした。");
			return null;
		}
		if (TextUtils.isEmpty(eventKey)) {
			Log.e("ASAT", "eventKey was null.");
			return null;
		}
		// The count is sent as decimal text, so eventCount 3 becomes "3".
		builder.addQueryParameterWithEncode(PARAM_EVENT_KEY, eventKey);
		builder.addQueryParameterWithEncode(PARAM_EVENT_COUNT, String.valueOf(eventCount));
		// Currency and price are sent together or not at all. Price uses String.valueOf(double),
		// so 120 becomes "120.0".
		if (!TextUtils.isEmpty(currencyCode)) {
			builder.addQueryParameterWithEncode(PARAM_EVENT_CURRENCY, currencyCode);
			builder.addQueryParameterWithEncode(PARAM_EVENT_PRICE, String.valueOf(price));
		}
		UrlBuilderCrypto builderCrypto = new UrlBuilderCrypto("https://api.adstapi.com/app/event", builder);
		return builderCrypto.build();
	}

	public static String virgin(Context context, String urlScheme) {

		QueryParameterBuilder builder = createBaseParameters(context, null);
		if(!hasNeedParameter(builder)) {
			__Log.e("UUID,ADIDが取得できなかったため、送信しませんでした。");
			return null;
		}
		builder.addQueryParameterWithEncode(PARAM_URL_SCHEME, urlScheme);
		UrlBuilderCrypto builderCrypto = new UrlBuilderCrypto("https://api.adstapi.com/app/virgin", builder);
		return builderCrypto.build();
	}

	public static String audienceOne(Context context, String urlScheme) {
		QueryParameterBuilder builder = createBaseParameters(context, null);
		// Unlike the other builders this needs the advertising id itself; a UUID alone is not
		// enough and yields null.
		if (builder.contains(AsatUrlCreator.PARAM_ADVERTISING_ID)) {
			StringBuilder sb = new StringBuilder();
			// Produces the domain, then "?oid=adstoid." followed by the access code, "&cid=" and
			// the advertising id, "&sp=sdi", and "&rdr=" with the encoded scheme. Only urlScheme
			// is encoded here; the other two values come from builder.get as the builder holds
			// them. The URL does not pass through UrlBuilderCrypto.
			sb.append(BuildConfig.AUDIENCE_ONE_DOMAIN).append("?")
					.append(AUDIENCE_ONE_ACCESSCODE_KEY)
					.append("=")
					.append(AUDIENCE_ONE_ACCESSCODE_PREFIX)
					.append(builder.get(AsatUrlCreator.PARAM_ACCESS_CODE))
					.append("&").append(AUDIENCE_ONE_AUID_KEY).append("=")
					.append(builder.get(AsatUrlCreator.PARAM_ADVERTISING_ID))
					.append("&").append(AUDIENCE_ONE_ADD_PARAM).append("&")
					.append(AUDIENCE_ONE_URLSCHEME_KEY)
					.append("=").append(Encoder.encode(urlScheme));
			return sb.toString();
		} else {
			return null;
		}
	}

	/**
	 * Delete Device
	 */
	public static String delete(Context context, String urlScheme) {
		QueryParameterBuilder builder = createBaseParameters(context, null);
		if(!hasNeedParameter(builder)) {
			__Log.e("UUID,ADIDが取得できなかったため、送信しませんでした。");
			return null;
		}
		// An empty or null scheme leaves the urlScheme parameter out entirely.
		if (!TextUtils.isEmpty(urlScheme)) {
			builder.addQueryParameterWithEncode(PARAM_URL_SCHEME, urlScheme);
		}
		UrlBuilderCrypto builderCrypto = new UrlBuilderCrypto("https://api.adstapi.com/app/delete", builder);
		return builderCrypto.build();
	}

	private static QueryParameterBuilder createBaseParameters(Context context,
															  Map<String, String> getParameters) {

		AdStoreDeviceManager deviceManager = AdStoreDeviceManager
				.getInstance(context);
		String accessCode = deviceManager.getAccessCode(context);
		
		// The access code is mandatory. The exception message asks for it in the manifest meta
		// tag, and it aborts every URL builder.
		if(TextUtils.isEmpty(accessCode)) {
			throw new IllegalArgumentException("AccessCodeは必須です。ManifestファイルのMetaタグにAccessCodeを設定してください。");
		}

		AdStoreDevice.AdvertisingId advertisingId = deviceManager
				.getGoogleAdvertisingId(context);
		// Every caller in this class passes null for getParameters.
		QueryParameterBuilder builder = new QueryParameterBuilder(getParameters);
		String time = getInstallTime(context);
		builder.addQueryParameterWithEncode(PARAM_ID, null)
				.addQueryParameterWithEncode(PARAM_ACCESS_CODE, accessCode)
				.addQueryParameterWithEncode(PARAM_DEVICE_NAME, Build.MODEL)
				.addQueryParameterWithEncode(PARAM_DEVICE_TYPE, "android")
				.addQueryParameterWithEncode(PARAM_OS_VERSION, Build.VERSION.RELEASE)
				.addQueryParameterWithEncode(PARAM_COUNTRY_CODE,
						Locale.getDefault().getCountry())
				.addQueryParameterWithEncode(PARAM_LANGUAGE_CODE,
						Locale.getDefault().getLanguage())
				.addQueryParameterWithEncode(PARAM_APP_BUNDLE_ID,
						context.getPackageName())
				.addQueryParameterWithEncode(PARAM_APP_VERSION,
						getAppVersion(context))
				.addQueryParameterWithEncode(PARAM_SDK_VERSION, PARAM_SDK_VERSION_VALUE)
				.addQueryParameterWithEncode(PARAM_DEVICE_ID_UUID,
						deviceManager.getUuid(context))
				.addQueryParameterWithEncode(PARAM_DEVICE_ID_MAC_ADDRESS,
						deviceManager.getMacAddress(context))
				.addQueryParameterWithEncode(PARAM_DEVICE_ID_IMEI,
						deviceManager.getImei(context))
				.addQueryParameterWithEncode(PARAM_DEVICE_ID_ANDROID_ID,
						deviceManager.getAndroidId(context));
		// The install time is null when the package lookup failed, and the parameter is then
		// omitted.
		if(time != null) {
			builder.addQueryParameterWithEncode(PARAM_APP_INSTALL_TIME, time);
		}
		// Without an advertising id neither it nor its enabled flag is added, so hasNeedParameter
		// then depends on the UUID alone.
		if (advertisingId != null) {
			builder.addQueryParameterWithEncode(PARAM_ADVERTISING_ID,
					advertisingId.getAdvertisingId());
			builder.addQueryParameterWithEncode(PARAM_ADVERTISING_ID_ENABLED,
					advertisingId.isEnable());
		}
		// The sandbox parameter is added with value "1" only in sandbox mode; production requests
		// carry no sandbox key at all.
		if (deviceManager.isSandbox(context)) {
			builder.addQueryParameterWithEncode(PARAM_SANDBOX, PARAM_SANDBOX_ENABLED_VALUE);
		}
		return builder;
	}

	private static boolean hasNeedParameter(QueryParameterBuilder builder) {
		// At least one of these identifiers must be present for a request URL to be built.
		return builder.contains(PARAM_ADVERTISING_ID) ||
				builder.contains(PARAM_DEVICE_ID_UUID);
	}

	private static String getAppVersion(Context context) {
		// Falls back to "1.0.0" if the app's own package cannot be found.
		String versionName = "1.0.0";
		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			versionName = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// keep the default version
		}
		return versionName;
	}

	private static String getInstallTime(Context context) {
		String installTime = null;
		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			// firstInstallTime is milliseconds since the epoch, written as decimal text; for
			// example, 1000 becomes "1000".
			installTime = Long.toString(info.firstInstallTime);
		} catch (PackageManager.NameNotFoundException e) {
			// install time stays unknown
		}
		return installTime;
	}
}
