/*
 * Native notification and push-token bridge for the web layer. A static volatile flag tracks
 * whether the app is in the foreground; this plugin's resume and pause hooks set it, and
 * package-level accessors can read or override it. setUnread shows or clears a silent, persistent
 * unread notice. The token methods wrap FirebaseMessaging and record state in the preference file
 * named by DigameFirebaseMessagingService.PREFERENCES. getNotificationPermission relies on a flag
 * written by requestNotificationPermission to tell a never-asked state apart from a denial.
 */
package eu.caldevex.digame;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

@CapacitorPlugin(name = "DigamePush")
public class DigamePushPlugin extends Plugin {
    private static final int NOTIFICATION_PERMISSION_REQUEST = 7301;
    private static final String UNREAD_CHANNEL_ID = "digame_unread_messages";
    /**
     * Fixed id, so each setUnread call replaces or cancels the same single notice.
     */
    private static final int UNREAD_NOTIFICATION_ID = 7304;
    /**
     * Static and volatile so a value written by the lifecycle hooks is visible to any thread that
     * reads it through isAppForeground.
     */
    private static volatile boolean appForeground = false;

    /**
     * Package-private accessors let code outside a plugin instance read or override the foreground
     * flag.
     */
    static boolean isAppForeground() {
        return appForeground;
    }

    static void setAppForeground(boolean value) {
        appForeground = value;
    }

    @Override
    protected void handleOnResume() {
        appForeground = true;
    }

    @Override
    protected void handleOnPause() {
        appForeground = false;
    }

    @PluginMethod
    public void notifyIncoming(PluginCall call) {
        String nonce = call.getString("nonce", "");
        // Passes a "message" event and the nonce (empty when absent) to
        // DigameFirebaseMessagingService.postVisibleEvent, and returns whether it posted.
        boolean posted = DigameFirebaseMessagingService.postVisibleEvent(getContext(), "message", nonce);
        JSObject value = new JSObject();
        value.put("posted", posted);
        call.resolve(value);
    }

    @PluginMethod
    public void setUnread(PluginCall call) {
        NotificationManager manager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            call.reject("Notification manager unavailable");
            return;
        }
        // A missing unread value counts as false: the unread notice and both the new-message and
        // call-request notifications are cancelled.
        if (!Boolean.TRUE.equals(call.getBoolean("unread"))) {
            manager.cancel(UNREAD_NOTIFICATION_ID);
            manager.cancel(DigameFirebaseMessagingService.NEW_MESSAGE_NOTIFICATION_ID);
            manager.cancel(DigameFirebaseMessagingService.CALL_REQUEST_NOTIFICATION_ID);
            call.resolve();
            return;
        }
        // On Android 13 and later without notification permission the call resolves without
        // posting, so the caller sees no error.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) {
            call.resolve();
            return;
        }
        // Channels exist only from Android 8; re-creating an existing channel id is allowed, so
        // this runs on every call, and low importance keeps the notice without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                UNREAD_CHANNEL_ID,
                "Mensajes sin leer",
                NotificationManager.IMPORTANCE_LOW
            );
            channel.setShowBadge(true);
            manager.createNotificationChannel(channel);
        }
        Intent launch = getContext().getPackageManager()
            .getLaunchIntentForPackage(getContext().getPackageName());
        // FLAG_IMMUTABLE is required for pending intents on Android 12 and later.
        // FLAG_UPDATE_CURRENT refreshes one already held under the same request code. With no
        // launch intent the notice is posted without a tap action.
        PendingIntent intent = launch == null
            ? null
            : PendingIntent.getActivity(
                getContext(),
                UNREAD_NOTIFICATION_ID,
                launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
        // Silent, alert-once and not auto-cancelled: tapping opens the app but leaves the notice
        // until setUnread is called with unread false.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
            getContext(),
            UNREAD_CHANNEL_ID
        )
            .setSmallIcon(R.drawable.ic_stat_digame)
            .setContentTitle("Dígame")
            .setContentText("Tienes mensajes sin leer")
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setAutoCancel(false);
        if (intent != null) builder.setContentIntent(intent);
        manager.notify(UNREAD_NOTIFICATION_ID, builder.build());
        call.resolve();
    }

    @PluginMethod
    public void getNotificationPermission(PluginCall call) {
        SharedPreferences preferences = getContext().getSharedPreferences(
            DigameFirebaseMessagingService.PREFERENCES,
            Context.MODE_PRIVATE
        );
        String status;
        // On Android 13 and later without the grant, the stored flag separates a prompt already
        // shown, reported as denied, from one never requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) {
                status = "granted";
            } else {
                status = preferences.getBoolean("notification_permission_requested", false)
                    ? "denied"
                    : "not_requested";
            }
        } else {
            // Before Android 13 there is no runtime permission, so the app-level notification
            // setting decides.
            status = NotificationManagerCompat.from(getContext()).areNotificationsEnabled()
                ? "granted"
                : "denied";
        }
        JSObject value = new JSObject();
        value.put("status", status);
        call.resolve(value);
    }

    @PluginMethod
    public void getToken(PluginCall call) {
        // Rejects before touching FirebaseMessaging when no FirebaseApp is initialized in this
        // context.
        if (FirebaseApp.getApps(getContext()).isEmpty()) {
            call.reject("FCM is not configured for this installation");
            return;
        }
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            // A failed task, a null token and an empty token all reject with the same message.
            if (!task.isSuccessful() || task.getResult() == null || task.getResult().isEmpty()) {
                call.reject("FCM token unavailable");
                return;
            }
            String token = task.getResult();
            // Records that a token was obtained; getStatus reports this flag as token_available.
            getContext().getSharedPreferences(DigameFirebaseMessagingService.PREFERENCES, Context.MODE_PRIVATE)
                .edit()
                .putBoolean("token_registered_locally", true)
                .apply();
            JSObject value = new JSObject();
            value.put("token", token);
            call.resolve(value);
        });
    }

    @PluginMethod
    public void rotateToken(PluginCall call) {
        if (FirebaseApp.getApps(getContext()).isEmpty()) {
            call.reject("FCM is not configured for this installation");
            return;
        }
        // Deletes the current token, then reuses this same call for getToken, so the call resolves
        // with the newly issued token or rejects.
        FirebaseMessaging.getInstance().deleteToken().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                call.reject("Private notifications reset unavailable");
                return;
            }
            // The flag is set false before fetching, so it stays false if a new token cannot be
            // obtained.
            getContext().getSharedPreferences(DigameFirebaseMessagingService.PREFERENCES, Context.MODE_PRIVATE)
                .edit()
                .putBoolean("token_registered_locally", false)
                .apply();
            getToken(call);
        });
    }

    @PluginMethod
    public void getStatus(PluginCall call) {
        SharedPreferences preferences = getContext().getSharedPreferences(
            DigameFirebaseMessagingService.PREFERENCES,
            Context.MODE_PRIVATE
        );
        JSObject status = new JSObject();
        // Keys never written read as their defaults: false, 0 or the empty string.
        status.put("token_available", preferences.getBoolean("token_registered_locally", false));
        status.put("last_wakeup_at", preferences.getLong("last_wakeup_at", 0));
        status.put("last_reason", preferences.getString("last_reason", ""));
        status.put("last_received", preferences.getBoolean("last_received", false));
        status.put("notification_opened_at", preferences.getLong("notification_opened_at", 0));
        try {
            status.put(
                "wrapper_version",
                getContext().getPackageManager()
                    .getPackageInfo(getContext().getPackageName(), 0)
                    .versionName
            );
        } catch (PackageManager.NameNotFoundException error) {
            // If the app's own package info cannot be found, the version is reported as unknown.
            status.put("wrapper_version", "unknown");
        }
        call.resolve(status);
    }

    @PluginMethod
    public void consumeNativeRecovery(PluginCall call) {
        SharedPreferences preferences = getContext().getSharedPreferences(
            DigameFirebaseMessagingService.PREFERENCES,
            Context.MODE_PRIVATE
        );
        // Read-and-clear: a pending recovery is reported as true once, and later calls return
        // false until the flag is set again.
        boolean pending = preferences.getBoolean("native_recovery_pending", false);
        if (pending) {
            preferences.edit()
                .putBoolean("native_recovery_pending", false)
                .apply();
        }
        JSObject status = new JSObject();
        status.put("pending", pending);
        call.resolve(status);
    }

    @PluginMethod
    public void requestNotificationPermission(PluginCall call) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) {
            // The request is recorded before prompting so getNotificationPermission can later
            // report denied instead of not_requested.
            getContext().getSharedPreferences(DigameFirebaseMessagingService.PREFERENCES, Context.MODE_PRIVATE)
                .edit()
                .putBoolean("notification_permission_requested", true)
                .apply();
            ActivityCompat.requestPermissions(
                getActivity(),
                new String[]{Manifest.permission.POST_NOTIFICATIONS},
                NOTIFICATION_PERMISSION_REQUEST
            );
        }
        // Resolves at once without waiting for the user's answer; callers learn the outcome from
        // getNotificationPermission.
        call.resolve();
    }
}
