package eu.caldevex.digame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WhatsAppLabTest {
    private static final String CODE = "(?s).*[A-Z0-9]{4}-[A-Z0-9]{4}\nEn WhatsApp abre Dispositivos vinculados.*";

    /** Opens the lab as the web layer does, and starts the screen that the open asked for. */
    private static Activity openLab() throws Exception {
        MainActivity app = WebLayer.launch(null).get();
        assertEquals("{}", new WebLayer(app.getBridge()).call("DigameWhatsApp", "open", "{}").toString());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(eu.solbevio.digame.whatsapplab.MainActivity.class.getName(), started.getComponent().getClassName());
        Activity lab = Robolectric.buildActivity(eu.solbevio.digame.whatsapplab.MainActivity.class, started).setup().get();
        until(lab, screen -> screen.contains("Sin conexión"));
        return lab;
    }

    /** The text of every shown view, with the hints of empty fields. */
    private static String screen(View view) {
        if (!view.isShown()) return "";
        if (view instanceof ViewGroup) {
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) text.append(screen(((ViewGroup) view).getChildAt(i)));
            return text.toString();
        }
        if (!(view instanceof TextView)) return "";
        TextView text = (TextView) view;
        return (text.length() == 0 && text.getHint() != null ? text.getHint() : text.getText()) + "\n";
    }

    private static TextView view(View root, String textOrHint) {
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = view(((ViewGroup) root).getChildAt(i), textOrHint);
                if (found != null) return found;
            }
        } else if (root instanceof TextView && (textOrHint.equals(((TextView) root).getText().toString())
            || textOrHint.equals(String.valueOf(((TextView) root).getHint())))) {
            return (TextView) root;
        }
        return null;
    }

    /** Lets the lab's worker answer and the main thread render until the screen shows what is expected. */
    private static void until(Activity lab, Predicate<String> expected) throws InterruptedException {
        View root = lab.getWindow().getDecorView();
        for (int i = 0; i < 250 && !expected.test(screen(root)); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(screen(root), expected.test(screen(root)));
    }

    private static void tap(Activity lab, String button) {
        assertTrue(button, view(lab.getWindow().getDecorView(), button).performClick());
    }

    private static void type(Activity lab, String hint, String text) {
        ((EditText) view(lab.getWindow().getDecorView(), hint)).setText(text);
    }

    private static void connect(Activity lab) throws InterruptedException {
        tap(lab, "Conectar");
        until(lab, screen -> screen.contains("Tu número de WhatsApp (+34…)"));
    }

    private static void linkPhone(Activity lab) throws InterruptedException {
        type(lab, "Tu número de WhatsApp (+34…)", "+34600111222");
        tap(lab, "Obtener código");
        until(lab, screen -> screen.matches(CODE) && screen.contains("vincular +34600111222"));
        // The stand-in enters the code as the phone would; the next poll sees the link.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(750));
        until(lab, screen -> screen.contains("Vinculado con +34600111222") && screen.contains("Enviar texto"));
    }

    @Test
    public void theWebLayerOpensTheLabWhereTheUserLinksThePhoneAndSendsAText() throws Exception {
        Activity lab = openLab();
        connect(lab);
        linkPhone(lab);
        String text = "Hola \"tú\" \\ ñ 😀 </b>";
        type(lab, "Número del destinatario (+34…)", "+34600333444");
        type(lab, "Escribe un mensaje", text);
        tap(lab, "Enviar texto");
        until(lab, screen -> screen.contains("A +34600333444\n" + text + "\n"));
        assertEquals("", view(lab.getWindow().getDecorView(), "Escribe un mensaje").getText().toString());
    }

    @Test
    public void refusalsAreShownAndLeaveTheStateAsItWas() throws Exception {
        Activity lab = openLab();
        connect(lab);
        type(lab, "Tu número de WhatsApp (+34…)", "600111222");
        tap(lab, "Obtener código");
        until(lab, screen -> screen.contains("El número debe empezar por + y tener de 8 a 15 cifras.")
            && screen.contains("Obtener código") && !screen.matches(CODE));

        linkPhone(lab);
        type(lab, "Número del destinatario (+34…)", "+34600333444");
        tap(lab, "Enviar texto");
        until(lab, screen -> screen.contains("Escribe un mensaje antes de enviarlo.")
            && screen.contains("Todavía no hay mensajes en esta pantalla."));
    }
}
