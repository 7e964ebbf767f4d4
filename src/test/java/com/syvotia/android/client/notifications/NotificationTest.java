/*
 * Feeds push messages straight into NotificationService.onMessageReceived and checks where they
 * end up. They become a system notification while no activity is in front, or a dialog in
 * PQFActivity while it is. The second test covers the server's messages: a storage-limit push must
 * open the storage dialog and mark the message read on the server, and a provider-failed push must
 * show the drawer badge. Time passes through TestApp.run, so the service's delays play out.
 */
package com.syvotia.android.client.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.syvotia.android.client.R;
import com.syvotia.android.client.TestApp;
import com.syvotia.android.client.ui.PQFActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

import stub.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 25: push messages and the server's messages. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    /**
     * Pairs consecutive arguments, e.g. ("a","1","b","2") gives {a=1, b=2}; an odd count throws
     * ArrayIndexOutOfBoundsException on the last key.
     */
    static Map<String, String> data(String... keysAndValues) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put(keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    /**
     * Reads the notification posted under the given id from Robolectric's NotificationManager, or
     * null if there is none; the tests look it up by the push's messageId.
     */
    static Notification shown(int id) {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(id);
    }

    /** The push service delivers: a notification in the background, the app's own dialog when it is in front. */
    @Test
    public void aPushShowsANotificationOrGoesToTheAppInFront() {
        TestApp.signedIn("nora@example.org", "free");
        NotificationService service = Robolectric.buildService(NotificationService.class).create().get();

        service.onMessageReceived(new RemoteMessage(data("messageId", "5", "type", "general", "title", "Hello", "body", "New dents arrived")));
        // With background "false", message 6 must never produce a notification.
        service.onMessageReceived(new RemoteMessage(data("messageId", "6", "background", "false", "title", "Quiet")));
        // Message 5 is still absent after 4 s and present after 5.5 s, which brackets the delay
        // before it is shown.
        TestApp.run(4000);
        assertNull("shown after 5 s", shown(5));
        TestApp.run(1500);
        Notification n = shown(5);
        assertEquals("Hello", shadowOf(n).getContentTitle().toString());
        assertEquals("New dents arrived", shadowOf(n).getContentText().toString());
        assertNull("background false: no notification", shown(6));

        // The app is brought to the front: the test waits for the splash to end, then one more
        // second.
        TestApp.launch();
        assertTrue(TestApp.runUntil(15000, () -> !PQFActivity.mSplash));
        TestApp.run(1000);
        // titleForeground and bodyForeground carry what the in-app dialog shows, as the message
        // assertion below checks.
        service.onMessageReceived(new RemoteMessage(data("messageId", "7", "type", "general", "title", "Hi",
                "titleForeground", "Welcome back", "bodyForeground", "3 new dents")));
        // Same 5.5 s wait as for message 5, so a notification would have appeared by now if one
        // were going to be posted.
        TestApp.run(5500);
        assertNull("the app in front took it", shown(7));
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("3 new dents", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Every broadcast the app sent must name its own package explicitly.
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            assertEquals(sent.getAction() + " stays in the app", "com.syvotia.android.client", sent.getPackage());
    }

    /** A storage-limit message opens the storage dialog and is marked read; a provider failure shows the badge. */
    @Test
    public void storageAndProviderFailureMessagesAreShown() throws Exception {
        stub.Account a = TestApp.signedIn("olga@example.org", "free");
        // A provider record on the account, so the provider list has an entry whose failed flag
        // can be flipped later.
        JSONObject sms = new JSONObject().put("id", 900001L).put("providerType", 3).put("providerTypeUuid", "276cee01-5a9f-5d90-9956-1ba721a406e2")
                .put("displayName", "SMS:phone").put("failed", false);
        a.providers.add(sms);
        TestApp.launch();
        assertTrue(TestApp.runUntil(15000, () -> !PQFActivity.mSplash));
        TestApp.run(2000);
        View badge = PQFActivity.getInstance().findViewById(R.id.drawer_passive_badge);
        // The badge stays hidden while no provider has failed.
        assertEquals(View.GONE, badge.getVisibility());

        // the server's message list holds a storage limit message once the free account is over its limit
        synchronized (StubServer.class) {
            // A limit of 10 bytes against a 64-byte dent puts the free account over its limit.
            a.freeLimit = 10;
            a.addDent(new JSONObject().put("category", "media").put("contentType", "image/png"), new byte[64]);
            sms.put("failed", true);
        }
        NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
        service.onMessageReceived(new RemoteMessage(data("messageId", "1", "type", "storagelimit", "title", "Storage full")));
        TestApp.run(3000);
        // The latest dialog is identified as the storage dialog because it contains ok_click.
        assertNotNull("the storage dialog", ShadowDialog.getLatestDialog().findViewById(R.id.ok_click));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Marking the message read is a request to the server, so the test waits for it to show up
        // in the server log.
        assertTrue(TestApp.runUntil(5000, () -> StubServer.log().toString().contains("/messageread/")));
        assertFalse(Message.shouldShowStorage());

        // A provider-failed push; the badge appears once the app sees the provider with failed set
        // to true.
        service.onMessageReceived(new RemoteMessage(data("messageId", "101", "type", "providerfailed", "title", "Provider failed")));
        assertTrue(TestApp.runUntil(5000, () -> badge.getVisibility() == View.VISIBLE));
    }
}
