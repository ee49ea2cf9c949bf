/*
 * Tests the DigamePush plugin together with the messaging service. Each test launches from a
 * notification-tap intent, so the first consumeNativeRecovery reports pending. The tests cover
 * recovery of the tap, message notifications limited to one per nonce and to the background, the
 * unread notification 7304 and its clearing, the permission states, refused tokens, the status
 * after a wakeup and a new token, and the rules for call wakeups. The service is created once per
 * test, and its callbacks are called directly with the messages built by wakeup.
 */
package eu.caldevex.digame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.JSObject;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = context.getSystemService(NotificationManager.class);
    private final Intent tap = new Intent(context, MainActivity.class).putExtra("digame_native_recovery", true);
    private final WebLayer web = WebLayer.launch(tap);
    private final ActivityController<MainActivity> app = web.app;
    /**
     * Only created, so onMessageReceived and onNewToken run synchronously when the test calls
     * them.
     */
    private final DigameFirebaseMessagingService fcm = Robolectric.buildService(DigameFirebaseMessagingService.class).create().get();

    private JSObject push(String method, String options) throws Exception {
        return web.call("DigamePush." + method, options);
    }

    private JSObject push(String method) throws Exception {
        return push(method, "{}");
    }

    private Notification shown(int id) {
        return shadowOf(notifications).getNotification(id);
    }

    private String text(int id) {
        return shown(id).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private boolean posted(String nonce) throws Exception {
        return push("notifyIncoming", "{\"nonce\":\"" + nonce + "\"}").getBool("posted");
    }

    /**
     * Builds a data-only message; a null argument leaves that key absent.
     */
    private static RemoteMessage wakeup(String type, String reason, String nonce) {
        Bundle data = new Bundle();
        data.putString("type", type);
        data.putString("reason", reason);
        data.putString("nonce", nonce);
        return new RemoteMessage(data);
    }

    @Test
    public void aNotificationTapIsRecoveredOnceAtLaunchAndOnANewIntent() throws Exception {
        for (int round = 0; round < 2; round++) {
            // In the second round, a new intent with the same extra makes recovery pending again.
            if (round == 1) app.newIntent(tap);
            assertEquals("{\"pending\":true}", push("consumeNativeRecovery").toString());
            assertEquals("{\"pending\":false}", push("consumeNativeRecovery").toString());
        }
        assertTrue(push("getStatus").getLong("notification_opened_at") > 0);
    }

    @Test
    public void anIncomingMessageIsNotifiedOncePerNonceAndOnlyInBackground() throws Exception {
        // Pausing puts the app in the background, which a message notification needs.
        app.pause();
        assertTrue(posted("m1"));
        assertEquals("Tienes un mensaje nuevo", text(DigameFirebaseMessagingService.NEW_MESSAGE_NOTIFICATION_ID));
        // Cancelling removes the notification but not the claim on nonce m1, so the repeat is
        // refused; WakeupEventPolicy.claim keeps a nonce for 24 hours.
        notifications.cancelAll();
        assertFalse(posted("m1"));
        // An empty nonce fails the 1 to 128 character rule.
        assertFalse(posted(""));
        app.resume();
        // m2 is a new nonce, but the resumed app is in the foreground, so nothing is posted.
        assertFalse(posted("m2"));
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void unreadIsShownAndClearingItCancelsTheMessageAndCallNotifications() throws Exception {
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        app.pause();
        assertTrue(posted("m1"));
        // A call event with its own nonce posts a second notification beside the message one.
        assertTrue(DigameFirebaseMessagingService.postVisibleEvent(context, "call", "c1"));
        push("setUnread", "{\"unread\":true}");
        assertEquals("Tienes mensajes sin leer", text(7304));
        // Three notifications: the message, the call and the unread one.
        assertEquals(3, shadowOf(notifications).size());
        push("setUnread", "{\"unread\":false}");
        // Clearing unread cancels all three, not only 7304.
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void notificationPermissionIsNotRequestedThenDeniedThenGranted() throws Exception {
        assertEquals("not_requested", push("getNotificationPermission").getString("status"));
        push("requestNotificationPermission");
        // Robolectric leaves the request unanswered, so the status moves from not requested to
        // denied.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
            shadowOf(app.get()).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("denied", push("getNotificationPermission").getString("status"));
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals("granted", push("getNotificationPermission").getString("status"));
    }

    @Test
    public void tokensAreRefusedWhileFcmIsNotConfigured() throws Exception {
        assertEquals("FCM is not configured for this installation", push("getToken").getString("rejected"));
        assertEquals("FCM is not configured for this installation", push("rotateToken").getString("rejected"));
    }

    @Test
    public void statusReportsTheLastWakeupTheTokenFlagAndTheVersion() throws Exception {
        // An "activity" wakeup changes the status fields even though it posts no notification.
        fcm.onMessageReceived(wakeup("digame_wakeup", "activity", "w1"));
        fcm.onNewToken("token");
        JSObject status = push("getStatus");
        assertEquals("activity", status.getString("last_reason"));
        assertTrue(status.getLong("last_wakeup_at") > 0);
        assertTrue(status.getBoolean("token_available"));
        assertEquals("0.7.0-beta.7", status.getString("wrapper_version"));
    }

    @Test
    public void callWakeupsNotifyOncePerNonceEvenInForegroundAndMalformedOnesChangeNothing() throws Exception {
        // The foreground flag is set directly; message wakeups then post nothing, while call
        // wakeups still notify.
        DigamePushPlugin.setAppForeground(true);
        // The wrong type, an unknown reason, an empty nonce and a 129-character nonce leave
        // last_wakeup_at at 0, so none of them is recorded.
        fcm.onMessageReceived(wakeup("other", "call", "c1"));
        fcm.onMessageReceived(wakeup("digame_wakeup", "ring", "c1"));
        fcm.onMessageReceived(wakeup("digame_wakeup", "call", ""));
        fcm.onMessageReceived(wakeup("digame_wakeup", "call", "c".repeat(129)));
        assertEquals(0, push("getStatus").getLong("last_wakeup_at"));
        // A valid message wakeup records its reason but, in the foreground, shows nothing.
        fcm.onMessageReceived(wakeup("digame_wakeup", "message", "m1"));
        assertEquals("message", push("getStatus").getString("last_reason"));
        assertEquals(0, shadowOf(notifications).size());

        // 128 characters is the longest nonce accepted, and a call posts its notification even in
        // the foreground.
        fcm.onMessageReceived(wakeup("digame_wakeup", "call", "c".repeat(128)));
        assertEquals("Solicitud de llamada. Abre Dígame.", text(DigameFirebaseMessagingService.CALL_REQUEST_NOTIFICATION_ID));
        // Tapping the call notification opens MainActivity with the recovery extra, so the launch
        // check in the first test applies.
        Intent open = shadowOf(shown(DigameFirebaseMessagingService.CALL_REQUEST_NOTIFICATION_ID).contentIntent).getSavedIntent();
        assertTrue(open.getBooleanExtra("digame_native_recovery", false));
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        notifications.cancelAll();
        // After cancelAll, the same 128-character nonce is refused as already claimed.
        fcm.onMessageReceived(wakeup("digame_wakeup", "call", "c".repeat(128)));
        assertEquals(0, shadowOf(notifications).size());
    }
}
