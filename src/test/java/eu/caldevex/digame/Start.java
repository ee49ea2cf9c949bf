package eu.caldevex.digame;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches the app under Robolectric and, as its web layer, makes the plugin calls
 * given in the calls property, printing what each answers and the screens it starts, which it
 * starts in turn as Android would. For example:
 * mvn -q test -Dtest=Start -Dcalls='DigamePush.getStatus {} DigameBarrio.getStatus {}'
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        WebLayer web = WebLayer.launch(null);
        MainActivity app = web.app.get();
        JSONTokener calls = new JSONTokener(System.getProperty("calls", "").trim());
        while (calls.more()) {
            String target = (String) calls.nextValue();
            JSONObject options = (JSONObject) calls.nextValue();
            JSONObject answer = web.await(web.start(target, options.toString()), 5000);
            System.out.println(target + " " + options + " -> "
                + (answer == null ? "no answer yet" : answer));
            for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null;) {
                System.out.println("  started " + started);
                if (started.getComponent() == null) continue;
                Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
                    .asSubclass(Activity.class), started).setup();
            }
        }
    }
}
