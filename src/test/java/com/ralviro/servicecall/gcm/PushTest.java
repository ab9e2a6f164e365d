/*
 * Exercises the push flow under Robolectric. The first test feeds a message straight into
 * PushListenerService and expects an alert dialog showing its text, whose positive button makes
 * MainActivity finish and start a new MainActivity. The second runs GcmIntentService's register
 * request and expects a local "registrationComplete" broadcast that carries a token. Both tests
 * wait through AppTest's waitFor before asserting.
 */
package com.ralviro.servicecall.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.ralviro.servicecall.AppTest;
import com.ralviro.servicecall.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class PushTest extends AppTest {

    @Test
    public void aPushShowsTheNewTaskDialogWhoseOkRefreshes() {
        NotificationManager notifications = (NotificationManager) brain.getSystemService(Context.NOTIFICATION_SERVICE);
        // This notification is posted before MainActivity opens, so the zero count below shows
        // that opening the synced main screen clears it.
        notifications.notify(1, new Notification.Builder(brain, "calls").setContentTitle("old").build());
        MainActivity main = syncedMain(1, "דני כהן", 0);
        assertEquals(0, shadowOf(notifications).size());

        Bundle data = new Bundle();
        data.putString("message", "קריאה 1005 ממתינה");
        // The service is created but never started; onMessageReceived is called directly, as GCM
        // would call it on delivery.
        Robolectric.buildService(PushListenerService.class).create().get().onMessageReceived("sender", data);
        // The wait matches on the message text, so an earlier, unrelated dialog can't satisfy it.
        waitFor("the dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("קריאה 1005 ממתינה"));
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        // Pressing OK refreshes by finishing this activity and starting a new MainActivity.
        assertTrue(main.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void registrationBroadcastsRegistrationComplete() {
        // A one-slot array lets the anonymous receiver hand its intent back to the test.
        final Intent[] received = new Intent[1];
        LocalBroadcastManager.getInstance(brain).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received[0] = intent;
            }
        }, new IntentFilter("registrationComplete"));
        Intent register = new Intent(brain, GcmIntentService.class).putExtra("key", "register");
        // onHandleIntent is called by hand with the same intent, whose "register" key chooses
        // registration.
        Robolectric.buildIntentService(GcmIntentService.class, register).create().get().onHandleIntent(register);
        waitFor("registrationComplete", () -> received[0] != null);
        assertNotNull(received[0].getStringExtra("token"));
    }
}
