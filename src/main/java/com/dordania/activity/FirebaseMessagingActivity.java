/*
 * A Unity player activity that differs only in adopting each intent delivered while it runs as its
 * current intent.
 */
package com.dordania.activity;

import android.content.Intent;

import com.unity3d.player.UnityPlayerActivity;

public class FirebaseMessagingActivity extends UnityPlayerActivity {

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent delivered to the running activity becomes its intent, so later getIntent()
        // calls read it.
        setIntent(intent);
    }
}
