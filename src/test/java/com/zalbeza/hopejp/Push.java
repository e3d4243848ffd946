/*
 * Builds the two GCM intents the service handles: a registration carrying one extra, and a
 * received message carrying title and message extras, either of which may be null.
 */
package com.zalbeza.hopejp;

import android.content.Intent;

/**
 * GCM's intents, as the push example and tests deliver them.
 */
final class Push {

  private Push() {}

  static Intent registration(String extra, String value) {
    return new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra(extra, value);
  }

  static Intent message(String title, String message) {
    return new Intent("com.google.android.c2dm.intent.RECEIVE")
            .putExtra("title", title).putExtra("message", message);
  }
}
