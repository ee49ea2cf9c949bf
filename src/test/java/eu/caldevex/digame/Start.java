package eu.caldevex.digame;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches the app under Robolectric and, as its web layer, makes the plugin calls
 * given in the calls property, printing what each answers. For example:
 * mvn -q test -Dtest=Start -Dcalls='DigamePush.getStatus {} DigameBarrio.getStatus {}'
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        WebLayer web = new WebLayer(WebLayer.launch(null).get().getBridge());
        JSONTokener calls = new JSONTokener(System.getProperty("calls", "").trim());
        while (calls.more()) {
            String[] target = ((String) calls.nextValue()).split("\\.");
            JSONObject options = (JSONObject) calls.nextValue();
            JSONObject answer = web.await(web.start(target[0], target[1], options.toString()), 5000);
            System.out.println(target[0] + "." + target[1] + " " + options + " -> "
                + (answer == null ? "no answer yet" : answer));
        }
    }
}
