package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

/**
 * Stand-in for Google Play services' AdvertisingIdClient (its client is an AAR that needs the Play
 * services app): the id is a random UUID kept for the process, and tracking is not limited.
 */
public class AdvertisingIdClient {

	private static final String ID = UUID.randomUUID().toString();

	/**
	 * Never throws and runs on any thread, unlike Play services, which refuses the main thread.
	 */
	public static Info getAdvertisingIdInfo(Context context) {
		return new Info(ID, false);
	}

	public static final class Info {
		private final String id;
		private final boolean limitAdTrackingEnabled;

		Info(String id, boolean limitAdTrackingEnabled) {
			this.id = id;
			this.limitAdTrackingEnabled = limitAdTrackingEnabled;
		}

		public String getId() {
			return id;
		}

		public boolean isLimitAdTrackingEnabled() {
			return limitAdTrackingEnabled;
		}
	}
}
