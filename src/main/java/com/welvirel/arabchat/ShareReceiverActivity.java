package com.welvirel.arabchat;

import A0.m_2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Handles incoming share intents on a background thread.
 */
public final class ShareReceiverActivity extends Activity {
    public static final int DEFAULT_FLAG = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final var intent = getIntent();
        // The intent is read on the main thread and handed to a new thread, so onCreate returns
        // without waiting for the share.
        new Thread(new m_2(24, this, intent)).start();
    }
}
