/*
 * Turns each incoming GCM message into an in-process broadcast. Only the "message" extra is
 * forwarded, and a push without one carries null.
 */
package com.ralviro.servicecall.gcm;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.gcm.GcmListenerService;

/**
 * Receives GCM pushes and hands each one's "message" to the resumed MainActivity as the local
 * broadcast "pushNotification".
 */
public class PushListenerService extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {
        Intent pushNotification = new Intent("pushNotification");
        pushNotification.putExtra("message", data.getString("message"));
        // LocalBroadcastManager delivers only to receivers registered in this process at send
        // time, so a push that arrives with none registered is dropped.
        LocalBroadcastManager.getInstance(this).sendBroadcast(pushNotification);
    }
}
