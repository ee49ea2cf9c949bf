/*
 * Plays one voice message through the web-layer calls and the audio service, and checks its
 * notification at each step. The play call starts the service with a file path, and the test
 * registers that path as a playable clip. It then runs the service and feeds each later command
 * intent into it by hand, reading the title of the first action on notification 7306 after each
 * one. At the end the service must have stopped itself and removed its notification, and an empty
 * payload must be refused.
 */
package eu.caldevex.digame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    @Test
    public void aVoiceMessagePlaysWithItsNotificationPausesResumesAndStops() throws Exception {
        WebLayer web = WebLayer.launch(null);
        MainActivity app = web.app.get();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The first bytes of an MP4 file, as URL-safe base64.
        assertEquals("{\"started\":true}", web.call("DigameAudio.play",
            "{\"data\":\"AAAAGGZ0eXA\",\"mime\":\"audio/mp4\",\"title\":\"Nota de Ana\"}").toString());
        Intent play = shadowOf(app).getNextStartedService();
        // The device's media: the clip the service plays, ready after 10 ms; a start before then is an error.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(play.getStringExtra(DigameAudioService.EXTRA_PATH)),
            new ShadowMediaPlayer.MediaInfo(3000, 10));
        // Registered before buildService so that the player the service creates gets this
        // behaviour.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        // startCommand with the captured play intent runs the same path a real start would, as
        // start id 1.
        ServiceController<DigameAudioService> audio = Robolectric.buildService(DigameAudioService.class, play).create().startCommand(0, 1);
        // This resume arrives before the 10 ms preparation has ended; the 20 ms idle that follows
        // lets preparation finish with the resume already delivered.
        audio.withIntent(new Intent(DigameAudioService.ACTION_RESUME)).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        // The unread notification comes and goes beside the player's.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Setting unread to true and then to false must not disturb the player's notification or
        // its title and action.
        for (String unread : new String[] {"true", "false"}) {
            web.call("DigamePush.setUnread", "{\"unread\":" + unread + "}");
            Notification playing = shadowOf(notifications).getNotification(7306);
            assertEquals("Nota de Ana", playing.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            assertEquals("Pausar", playing.actions[0].title.toString());
        }

        // Each command reaches the service as Android delivers it.
        for (String[] step : new String[][] {{"pause", "Reproducir"}, {"resume", "Pausar"}, {"stop", null}}) {
            web.call("DigameAudio." + step[0]);
            // Robolectric records the started service without running it, so each command intent
            // is taken from the recorded starts and handed to the running controller.
            audio.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
            // The stop step has no expected title because the notification is checked for absence
            // after the loop instead.
            if (step[1] != null) assertEquals(step[1], shadowOf(notifications).getNotification(7306).actions[0].title.toString());
        }
        assertTrue(shadowOf(audio.get()).isStoppedBySelf());
        assertNull(shadowOf(notifications).getNotification(7306));

        // Even an empty data string is refused with the size message, so playback never starts for
        // it.
        assertEquals("audio payload too large", web.call("DigameAudio.play", "{\"data\":\"\"}").getString("rejected"));
    }
}
