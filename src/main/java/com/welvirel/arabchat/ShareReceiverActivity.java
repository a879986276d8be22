/*
 * The launching intent is handed, together with this activity, to a DeferredTask with code 24 on a
 * new thread, so onCreate returns without waiting for that work.
 */
package com.welvirel.arabchat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import support.DeferredTask;

/**
 * Handles incoming share intents on a background thread.
 */
public final class ShareReceiverActivity extends Activity {
    public static final int DEFAULT_FLAG = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final var intent = getIntent();
        new Thread(new DeferredTask(24, this, intent)).start();
    }
}
