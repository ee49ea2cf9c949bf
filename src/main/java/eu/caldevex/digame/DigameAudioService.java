/*
 * Plays one cached audio clip in a foreground service with a notification and a MediaSession.
 * Commands arrive as intent actions, from the plugin or from the notification's own buttons, and
 * the session callbacks reach the same pause, resume and stop methods. The player field is the
 * shared state: startPlayback replaces it, pause acts only when it exists, resume only once it is
 * prepared, and stopPlayback releases it, removes the notification and ends the service.
 */
package eu.caldevex.digame;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.io.File;

public class DigameAudioService extends Service {
    static final String ACTION_PLAY = "eu.caldevex.digame.PLAY";
    static final String ACTION_PAUSE = "eu.caldevex.digame.PAUSE";
    static final String ACTION_RESUME = "eu.caldevex.digame.RESUME";
    static final String ACTION_STOP = "eu.caldevex.digame.STOP";
    static final String EXTRA_PATH = "path";
    static final String EXTRA_TITLE = "title";
    static final String EXTRA_MIME = "mime";
    private static final String CHANNEL = "digame_audio";
    private static final int NOTIFICATION_ID = 7306;

    private MediaPlayer player;
    private MediaSession session;
    private boolean prepared;
    /**
     * Kept between commands so later notifications reuse the title of the clip that started
     * playback.
     */
    private String title = "Mensaje de voz";

    @Override
    public void onCreate() {
        super.onCreate();
        createChannel();
        session = new MediaSession(this, "DigameAudio");
        session.setCallback(new MediaSession.Callback() {
            @Override public void onPlay() { resumePlayback(); }
            @Override public void onPause() { pausePlayback(); }
            @Override public void onStop() { stopPlayback(); }
        });
        session.setActive(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a restart by the system, is treated as stop, and unknown actions do
        // nothing. A command that finds no player, as a pause after the clip ended, ends the
        // service. START_NOT_STICKY asks the system not to restart the service after it is killed.
        String action = intent == null ? ACTION_STOP : intent.getAction();
        if (ACTION_PLAY.equals(action)) startPlayback(intent.getStringExtra(EXTRA_PATH), intent.getStringExtra(EXTRA_TITLE));
        else if (ACTION_PAUSE.equals(action)) pausePlayback();
        else if (ACTION_RESUME.equals(action)) resumePlayback();
        else if (ACTION_STOP.equals(action)) stopPlayback();
        if (player == null) stopSelf();
        return START_NOT_STICKY;
    }

    private void startPlayback(String path, String rawTitle) {
        // A missing path or file ends the service at once.
        if (path == null || !new File(path).isFile()) { stopSelf(); return; }
        title = rawTitle == null || rawTitle.trim().isEmpty() ? "Mensaje de voz" : rawTitle;
        // Releasing first means a new play request replaces any clip already playing.
        releasePlayer();
        try {
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build());
            player.setDataSource(path);
            // Playback begins only after asynchronous preparation finishes, and the notification
            // is then rebuilt in its playing state.
            player.setOnPreparedListener(ready -> { prepared = true; ready.start(); updateNotification(); });
            player.setOnCompletionListener(done -> stopPlayback());
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            player.setOnErrorListener((failed, what, extra) -> { stopPlayback(); return true; });
            // Enters the foreground with the paused-state notification before preparing; the
            // prepared listener later switches it to playing.
            startForeground(NOTIFICATION_ID, notification(false));
            player.prepareAsync();
        } catch (Exception error) { stopPlayback(); }
    }

    private void pausePlayback() { if (player != null && player.isPlaying()) { player.pause(); updateNotification(); } }
    private void resumePlayback() { if (player != null && prepared && !player.isPlaying()) { player.start(); updateNotification(); } }

    /**
     * Completion, errors, the Cerrar action and the session's stop all end here, which leaves no
     * player, notification or running service.
     */
    private void stopPlayback() {
        releasePlayer();
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            try { player.reset(); player.release(); } catch (Exception ignored) {}
            player = null;
            prepared = false;
        }
    }

    private void updateNotification() {
        if (player != null) ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification(player.isPlaying()));
    }

    private Notification notification(boolean playing) {
        // Each action has its own request code, so updating one button's PendingIntent leaves the
        // others intact.
        PendingIntent primary = actionIntent(playing ? ACTION_PAUSE : ACTION_RESUME, playing ? 1 : 2);
        PendingIntent stop = actionIntent(ACTION_STOP, 3);
        // Only a playing notification is ongoing, so a paused one can be swiped away.
        return new NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_digame)
            .setContentTitle("Dígame")
            .setContentText(title)
            .setOnlyAlertOnce(true)
            .setOngoing(playing)
            .addAction(new NotificationCompat.Action(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play, playing ? "Pausar" : "Reproducir", primary))
            .addAction(new NotificationCompat.Action(android.R.drawable.ic_menu_close_clear_cancel, "Cerrar", stop))
            .build();
    }

    private PendingIntent actionIntent(String action, int requestCode) {
        return PendingIntent.getService(this, requestCode, new Intent(this, DigameAudioService.class).setAction(action),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void createChannel() {
        // Notification channels exist only from Android O; on older versions NotificationCompat
        // ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(CHANNEL, "Reproducción de Dígame", NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (session != null) { session.setActive(false); session.release(); }
        super.onDestroy();
    }
}
