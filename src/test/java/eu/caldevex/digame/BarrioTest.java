/*
 * Checks how the DigameBarrio plugin hands over links and opens the return URL. A capsule from the
 * launch link is returned once and then reads as empty. A link arriving on a new intent fires the
 * linkRequest listener, and a second link that arrives while the first is still unconsumed is
 * dropped. Links that carry a query or use another host are neither stored nor signalled.
 * openBarrio starts a browser VIEW intent only for an allowed return URL.
 */
package eu.caldevex.digame;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BarrioTest {
    private static Intent link(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    @Test
    public void linksAreHandedOverOnceSignalledOnNewIntentsAndOthersRefused() throws Exception {
        WebLayer web = WebLayer.launch(link("digame://barrio-link/tokenA"));
        assertEquals("{\"capsule\":\"tokenA\"}", web.call("DigameBarrio.consumeLinkRequest").toString());
        // A second consume returns an empty object, which shows that the first consume cleared the
        // stored capsule.
        assertEquals("{}", web.call("DigameBarrio.consumeLinkRequest").toString());

        String listener = web.start("DigameBarrio.addListener", "{\"eventName\":\"linkRequest\"}");
        web.app.newIntent(link("digame://barrio-link/tokenB"));
        // tokenB produced exactly one listener event.
        assertEquals(1, web.answers(listener).size());
        // tokenB has not been consumed yet, so tokenC is not stored: the consume below returns
        // tokenB, and a later consume returns nothing.
        web.app.newIntent(link("digame://barrio-link/tokenC"));
        assertEquals("{\"capsule\":\"tokenB\"}", web.call("DigameBarrio.consumeLinkRequest").toString());
        // The query on tokenD and the other host on tokenE each cause the link to be refused;
        // nothing is stored and the event count stays at 1.
        web.app.newIntent(link("digame://barrio-link/tokenD?next=1"));
        web.app.newIntent(link("digame://barrio-elsewhere/tokenE"));
        assertEquals("{}", web.call("DigameBarrio.consumeLinkRequest").toString());
        assertEquals(1, web.answers(listener).size());
        assertEquals("{\"version\":1}", web.call("DigameBarrio.getStatus").toString());
    }

    @Test
    public void onlyBarriosReturnUrlIsOpenedInTheBrowser() throws Exception {
        WebLayer web = WebLayer.launch(null);
        String back = "https://barrio.example/barrio/#digame-app-result=abc_123";
        assertEquals("{}", web.call("DigameBarrio.openBarrio", "{\"url\":\"" + back + "\"}").toString());
        Intent browser = shadowOf(web.app.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(back, browser.getDataString());
        // The refused host begins with the allowed host, so the check has to compare the whole
        // host and not a prefix of it.
        assertEquals("Retorno de Barrio no autorizado", web.call("DigameBarrio.openBarrio",
            "{\"url\":\"https://barrio.example.evil/barrio/#digame-app-result=abc\"}").getString("rejected"));
    }
}
