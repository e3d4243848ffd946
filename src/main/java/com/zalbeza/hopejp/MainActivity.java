/*
 * Launcher activity that stores itself in a static field on creation, so a push service with no
 * reference to it can still hand it the registration key.
 */
package com.zalbeza.hopejp;

import android.app.Activity;
import android.os.Bundle;

/**
 * The app's launcher activity; it holds the GCM push key that GCMIntentService hands over.
 */
public class MainActivity extends Activity {
	public static MainActivity _instance;
	String pushKey;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before anything can call SetPushKey through _instance; the field holds the most
		// recently created activity.
		_instance = this;
	}

	public void SetPushKey(String pushKey) {
		this.pushKey = pushKey;
	}
}
