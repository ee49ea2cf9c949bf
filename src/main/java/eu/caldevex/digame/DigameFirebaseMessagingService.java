/*
 * Filters incoming FCM data messages down to well-formed wakeups, records each one in the push
 * preferences and posts a local notification for call requests. postVisibleEvent is static and
 * takes a context. It posts only after WakeupEventPolicy, the system notification switch, the
 * foreground rule and a claim on the nonce all pass. showNewMessageNotification then builds a
 * notification whose tap relaunches the app marked as a native recovery.
 */
package eu.caldevex.digame;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Native FCM boundary of Dígame.
 *
 * Accepts only "digame_wakeup" data messages; it posts one local
 * notification at most per message and stores no recovery payload.
 */
public class DigameFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "DigameFCM";
    private static final String MESSAGE_CHANNEL_ID = "digame_new_messages";
    /**
     * Calls and other events use separate IDs, so a call request and a message notification can
     * show together while a repeat of either replaces its own.
     */
    static final int NEW_MESSAGE_NOTIFICATION_ID = 7303;
    static final int CALL_REQUEST_NOTIFICATION_ID = 7305;
    static final String PREFERENCES = "digame_push_debug";
    static final String EXTRA_NATIVE_RECOVERY = "digame_native_recovery";

    @Override
    public void onNewToken(String token) {
        // Records only that a token arrived and when; the token itself is neither stored nor
        // logged.
        getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .edit()
            .putBoolean("token_registered_locally", true)
            .putLong("token_updated_at", System.currentTimeMillis())
            .apply();
        Log.i(TAG, "fcm_token_refreshed");
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        if (!"digame_wakeup".equals(data.get("type"))) {
            Log.i(TAG, "fcm_message_ignored type=unknown");
            return;
        }
        String reason = data.get("reason");
        if (!"activity".equals(reason) && !"message".equals(reason) && !"call".equals(reason)) {
            Log.i(TAG, "fcm_message_ignored reason=unknown");
            return;
        }
        String nonce = data.get("nonce");
        // A nonce must have 1 to 128 characters; anything else drops the message before any state
        // changes.
        if (nonce == null || nonce.isEmpty() || nonce.length() > 128) {
            Log.i(TAG, "fcm_message_ignored nonce=invalid");
            return;
        }
        // Written for every valid wakeup whatever its reason; apply saves in the background.
        getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .edit()
            .putLong("last_wakeup_at", System.currentTimeMillis())
            .putString("last_reason", reason)
            .putBoolean("last_received", true)
            .apply();
        // Logs at most the first eight nonce characters, so a five-character nonce is logged
        // whole.
        Log.i(TAG, "fcm_wakeup_received nonce=" + nonce.substring(0, Math.min(8, nonce.length())));
        // Only call wakeups post a notification here; activity and message wakeups are just
        // recorded.
        if ("call".equals(reason)) postVisibleEvent(this, reason, nonce);
    }

    static boolean postVisibleEvent(Context context, String reason, String nonce) {
        if (!WakeupEventPolicy.visible(reason, nonce)) return false;
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return false;
        // Call requests are shown even in foreground; other events only in background.
        if (!"call".equals(reason) && DigamePushPlugin.isAppForeground()) return false;
        // The nonce is claimed only after every other check has passed, and nothing is posted if
        // the claim is refused.
        if (!WakeupPersistence.claim(
            context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE),
            nonce,
            System.currentTimeMillis()
        )) return false;
        showNewMessageNotification(context, "call".equals(reason));
        return true;
    }

    private static void showNewMessageNotification(Context context, boolean call) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;

        // Registering an existing channel again on each post leaves it unchanged, so the user's
        // changes to it are kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                MESSAGE_CHANNEL_ID,
                "Mensajes nuevos de Dígame",
                NotificationManager.IMPORTANCE_HIGH
            );
            channel.setShowBadge(false);
            manager.createNotificationChannel(channel);
        }

        // Marks a launch from this notification as a native recovery.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            launch.putExtra(EXTRA_NATIVE_RECOVERY, true);
            // SINGLE_TOP with CLEAR_TOP reuses a running app activity instead of stacking a new
            // one on top.
            launch.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        // Without a launch intent the notification still appears, just with no tap action.
        PendingIntent open = launch == null ? null : PendingIntent.getActivity(
            context,
            7302,
            launch,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, MESSAGE_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_digame)
            .setContentTitle("Dígame")
            .setContentText(call ? "Solicitud de llamada. Abre Dígame." : "Tienes un mensaje nuevo")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true);
        if (open != null) builder.setContentIntent(open);
        manager.notify(call ? CALL_REQUEST_NOTIFICATION_ID : NEW_MESSAGE_NOTIFICATION_ID, builder.build());
    }
}
