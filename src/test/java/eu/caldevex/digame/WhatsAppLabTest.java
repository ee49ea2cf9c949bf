/*
 * Drives the WhatsApp lab end to end under Robolectric: WebLayer calls DigameWhatsApp.open, the
 * test builds the activity that this call started, and helpers read the screen by collecting the
 * text or hint of each shown view. Each action is followed by polling until the screen matches,
 * which gives the lab's worker thread and the main looper time to run.
 */
package eu.caldevex.digame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WhatsAppLabTest {
    /**
     * Matches a whole screen holding two groups of four capitals or digits joined by a dash, with
     * the linking instruction on the next line; (?s) lets .* span newlines.
     */
    private static final String CODE = "(?s).*[A-Z0-9]{4}-[A-Z0-9]{4}\nEn WhatsApp abre Dispositivos vinculados.*";

    /** Opens the lab as the web layer does, starts the screen that the open asked for and connects. */
    private static Activity connectedLab() throws Exception {
        WebLayer web = WebLayer.launch(null);
        assertEquals("{}", web.call("DigameWhatsApp.open").toString());
        Intent started = shadowOf(web.app.get()).getNextStartedActivity();
        assertEquals(eu.solbevio.digame.whatsapplab.MainActivity.class.getName(), started.getComponent().getClassName());
        // Robolectric does not run the started intent itself, so the lab activity is built from
        // the captured intent.
        Activity lab = Robolectric.buildActivity(eu.solbevio.digame.whatsapplab.MainActivity.class, started).setup().get();
        until(lab, screen -> screen.contains("Sin conexión"));
        view(lab, "Conectar").performClick();
        until(lab, screen -> screen.contains("Tu número de WhatsApp (+34…)"));
        return lab;
    }

    private static List<TextView> texts(View view) {
        List<TextView> found = new ArrayList<>();
        if (view instanceof TextView) found.add((TextView) view);
        // Recurses depth-first, so found texts keep the view tree's order, and view relies on that
        // order to return the first match.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return found;
    }

    /** The text of every shown view, with the hints of empty fields. */
    private static String screen(Activity lab) {
        // An empty field shows its hint instead, so the predicates can see prompts; each entry
        // ends in a newline.
        return texts(lab.getWindow().getDecorView()).stream().filter(View::isShown)
            .map(text -> (text.length() == 0 && text.getHint() != null ? text.getHint() : text.getText()) + "\n")
            .collect(Collectors.joining());
    }

    private static TextView view(Activity lab, String textOrHint) {
        // String.valueOf turns a missing hint into "null", so only a real hint matches; get throws
        // when nothing matches.
        return texts(lab.getWindow().getDecorView()).stream().filter(text -> textOrHint.equals(text.getText().toString())
            || textOrHint.equals(String.valueOf(text.getHint()))).findFirst().get();
    }

    /** Lets the lab's worker answer and the main thread render until the screen shows what is expected. */
    private static void until(Activity lab, Predicate<String> expected) throws InterruptedException {
        // At most 250 rounds of 20 ms, about five seconds, before the assertion below fails with
        // the screen as its message.
        for (int i = 0; i < 250 && !expected.test(screen(lab)); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(screen(lab), expected.test(screen(lab)));
    }

    private static void linkPhone(Activity lab) throws InterruptedException {
        view(lab, "Tu número de WhatsApp (+34…)").setText("+34600111222");
        view(lab, "Obtener código").performClick();
        until(lab, screen -> screen.matches(CODE) && screen.contains("vincular +34600111222"));
        // The stand-in enters the code as the phone would; the next poll sees the link.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(750));
        until(lab, screen -> screen.contains("Vinculado con +34600111222") && screen.contains("Enviar texto"));
    }

    @Test
    public void theWebLayerOpensTheLabWhereTheUserLinksThePhoneAndSendsAText() throws Exception {
        Activity lab = connectedLab();
        linkPhone(lab);
        String text = "Hola \"tú\" \\ ñ 😀 </b>";
        view(lab, "Número del destinatario (+34…)").setText("+34600333444");
        view(lab, "Escribe un mensaje").setText(text);
        view(lab, "Enviar texto").performClick();
        until(lab, screen -> screen.contains("A +34600333444\n" + text + "\n"));
        // Sending a message clears the input field.
        assertEquals("", view(lab, "Escribe un mensaje").getText().toString());
    }

    @Test
    public void refusalsAreShownAndLeaveTheStateAsItWas() throws Exception {
        Activity lab = connectedLab();
        // Without the leading plus the number is refused, and the form stays on Obtener código
        // with no code shown.
        view(lab, "Tu número de WhatsApp (+34…)").setText("600111222");
        view(lab, "Obtener código").performClick();
        until(lab, screen -> screen.contains("El número debe empezar por + y tener de 8 a 15 cifras.")
            && screen.contains("Obtener código") && !screen.matches(CODE));

        linkPhone(lab);
        view(lab, "Número del destinatario (+34…)").setText("+34600333444");
        // With no message typed, sending is refused and the message list stays empty.
        view(lab, "Enviar texto").performClick();
        until(lab, screen -> screen.contains("Escribe un mensaje antes de enviarlo.")
            && screen.contains("Todavía no hay mensajes en esta pantalla."));
    }
}
