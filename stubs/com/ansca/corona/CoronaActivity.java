/*
 * Only records itself for CoronaEnvironment; Corona's own activity also starts the Corona runtime.
 */
package com.ansca.corona;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for Corona's CoronaActivity (Corona is not served): an Activity that
 * CoronaEnvironment.getCoronaActivity() returns while it exists.
 */
public class CoronaActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CoronaEnvironment.coronaActivity = this;
	}

	@Override
	protected void onDestroy() {
		if (CoronaEnvironment.coronaActivity == this) {
			CoronaEnvironment.coronaActivity = null;
		}
		super.onDestroy();
	}
}
