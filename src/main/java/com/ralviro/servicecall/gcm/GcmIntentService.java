/*
 * Runs registration on the IntentService worker thread, one intent at a time, so the blocking
 * token request stays off the main thread. Intents whose "key" extra is missing or different are
 * ignored. A failed token request is only logged, so no "registrationComplete" broadcast goes out
 * and its listeners hear nothing.
 */
package com.ralviro.servicecall.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.ralviro.servicecall.R;

/**
 * Registers the device with GCM when started with the extra key = "register", then broadcasts
 * "registrationComplete" locally with the token.
 */
public class GcmIntentService extends IntentService {

    private static final String TAG = GcmIntentService.class.getSimpleName();

    public GcmIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The literal is compared first, so a missing extra (null) just falls through.
        if ("register".equals(intent.getStringExtra("key"))) {
            try {
                InstanceID instanceID = InstanceID.getInstance(this);
                String token = instanceID.getToken(getString(R.string.gcm_sender_id),
                        GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
                Intent registrationComplete = new Intent("registrationComplete");
                registrationComplete.putExtra("token", token);
                LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
            } catch (Exception e) {
                Log.e(TAG, "GCM registration failed", e);
            }
        }
    }
}
