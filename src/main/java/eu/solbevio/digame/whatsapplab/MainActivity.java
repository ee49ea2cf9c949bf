/*
 * Builds a single code-only screen that links this phone to WhatsApp through a native library,
 * then shows a status line, a pairing code, a send form and a transcript. Every button and a
 * repeating status poll go through request, which turns the inputs into a JSON command, runs the
 * native invoke on one background thread, and posts the parsed reply to render on the main thread.
 * render sets which sections are shown and enabled from the reply's status snapshot, then
 * schedules the next poll 750 ms later. The busy flag allows only one command at a time, and
 * visible stops rendering and polling once the activity stops.
 */
package eu.solbevio.digame.whatsapplab;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
  static {
    // invoke is native, so this library must be loaded before any command runs; the static block
    // loads it once when the class is loaded.
    System.loadLibrary("digame_whatsapp_local");
  }

  /**
   * Static, so every instance of this activity shares one thread and commands reach invoke one at
   * a time, in order.
   */
  private static final ExecutorService worker = Executors.newSingleThreadExecutor();
  private static final int PAPER = Color.rgb(247, 243, 234);
  private static final int INK = Color.rgb(23, 22, 20);
  private static final int CORAL = Color.rgb(198, 61, 50);
  private static final int RULE = Color.rgb(223, 209, 195);

  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Polling reuses request with empty number and body. Keeping one Runnable instance lets
   * removeCallbacks cancel a pending poll.
   */
  private final Runnable poll = () -> request("status", "", "");

  /**
   * Sent as "dir" in every command. It is only computed here; nothing in this class creates the
   * directory.
   */
  private String privateDir;
  private boolean visible;
  /**
   * True from the moment request accepts a command until render runs for its reply on the main
   * thread.
   */
  private boolean busy;

  private TextView status;
  private TextView code;
  private TextView error;
  private TextView transcript;
  private Button connect;
  private Button pair;
  private Button send;
  private LinearLayout pairing;
  private LinearLayout chatting;
  private EditText account;
  private EditText recipient;
  private EditText message;

  @Override
  public void onCreate(Bundle saved) {
    super.onCreate(saved);
    // FLAG_SECURE keeps the window out of screenshots and non-secure displays, which hides the
    // pairing code and messages.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    getWindow().setStatusBarColor(PAPER);
    getWindow().setNavigationBarColor(PAPER);
    getWindow().getDecorView().setSystemUiVisibility(
        View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                : 0));
    // The no-backup directory is left out of automatic backups.
    privateDir = new File(getNoBackupFilesDir(), "whatsapp-lab").getAbsolutePath();

    ScrollView scroll = new ScrollView(this);
    scroll.setBackgroundColor(PAPER);
    scroll.setFillViewport(true);
    // Only API 30 and up pad the scroll view by the system bar and cutout insets; older versions
    // get no padding here.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      scroll.setOnApplyWindowInsetsListener((view, insets) -> {
        Insets bars = insets.getInsets(
            WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        return insets;
      });
    }
    LinearLayout page = column();
    page.setPadding(dp(20), dp(20), dp(20), dp(20));
    // Autofill and, from API 30, content capture are turned off for the page and everything inside
    // it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      page.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
      page.setImportantForContentCapture(View.IMPORTANT_FOR_CONTENT_CAPTURE_NO_EXCLUDE_DESCENDANTS);
    page.setFocusableInTouchMode(true);
    scroll.addView(page);
    setContentView(scroll);

    LinearLayout header = new LinearLayout(this);
    header.setGravity(Gravity.CENTER_VERTICAL);
    Button back = button(header, "←", this::finish);
    back.setContentDescription("Volver a Dígame");
    back.setTextColor(INK);
    back.setBackgroundColor(Color.TRANSPARENT);
    back.setLayoutParams(new LinearLayout.LayoutParams(dp(48), dp(48)));
    // If the logo asset cannot be opened, a plain text title is shown in its place.
    try (InputStream logo = getAssets().open("public/assets/logo.png")) {
      ImageView mark = new ImageView(this);
      mark.setImageBitmap(BitmapFactory.decodeStream(logo));
      mark.setContentDescription("Dígame Manolita");
      mark.setScaleType(ImageView.ScaleType.FIT_START);
      header.addView(mark, new LinearLayout.LayoutParams(0, dp(58), 1));
    } catch (IOException denied) {
      text(header, "Dígame Manolita", 24);
    }
    page.addView(header);

    View rule = new View(this);
    rule.setBackgroundColor(RULE);
    LinearLayout.LayoutParams ruleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(1));
    ruleParams.setMargins(0, dp(12), 0, dp(20));
    page.addView(rule, ruleParams);

    text(page, "Vincular WhatsApp", 24).setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    text(page, "Este teléfono se conecta directamente a WhatsApp. La sesión y los textos quedan aquí; no pasan por el servidor de Dígame.", 16);
    status = text(page, "Preparando la conexión…", 16);
    status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);

    connect = button(page, "Conectar", () -> request("connect", "", ""));
    // Stays disabled until the first render enables it from the snapshot's canConnect.
    connect.setEnabled(false);
    error = text(page, "", 16);
    error.setVisibility(View.GONE);
    error.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);

    pairing = column();
    pairing.setVisibility(View.GONE);
    page.addView(pairing);
    account = input(pairing, "Tu número de WhatsApp (+34…)",
        InputType.TYPE_CLASS_PHONE, 16);
    pair = button(pairing, "Obtener código", () -> {
      // The number is read and the field cleared before the request, so it does not stay on screen
      // while the command runs. A tap that request would drop leaves the number in place.
      if (busy) return;
      String number = account.getText().toString();
      account.setText("");
      hideKeyboard(account);
      request("pair", number, "");
    });
    code = text(pairing, "", 20);
    code.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);

    chatting = column();
    chatting.setVisibility(View.GONE);
    page.addView(chatting);
    recipient = input(chatting, "Número del destinatario (+34…)",
        InputType.TYPE_CLASS_PHONE, 16);
    message = input(chatting, "Escribe un mensaje",
        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, 1000);
    // The message is not cleared here. render clears it only after a successful send, and only if
    // the text has not changed.
    send = button(chatting, "Enviar texto", () -> {
      hideKeyboard(message);
      request("send", recipient.getText().toString(), message.getText().toString());
    });
    transcript = text(chatting, "", 16);

    text(page, "Integración en pruebas: sólo texto y con esta pantalla abierta. Los textos se mantienen en memoria. Para desvincular, abre Dispositivos vinculados en WhatsApp.", 14);
  }

  @Override
  protected void onStart() {
    super.onStart();
    visible = true;
    // The first status request starts the poll chain, because each render schedules the next poll.
    request("status", "", "");
  }

  @Override
  protected void onStop() {
    visible = false;
    // Only the pending poll is cancelled. A command already running still finishes; its render
    // clears busy and returns without scheduling another poll.
    handler.removeCallbacks(poll);
    super.onStop();
  }

  private void request(String action, String phone, String body) {
    // Calls made while busy are dropped, not queued. If a poll is running when the user taps
    // Enviar, nothing is sent and the tap has to be repeated.
    if (busy) return;
    busy = true;
    handler.removeCallbacks(poll);
    // User actions disable all three buttons until render sets them again; status polls leave them
    // alone so the buttons do not flicker.
    if (!"status".equals(action)) {
      connect.setEnabled(false);
      pair.setEnabled(false);
      send.setEnabled(false);
    }
    worker.execute(() -> {
      JSONObject result;
      try {
        JSONObject command = new JSONObject();
        command.put("dir", privateDir);
        command.put("action", action);
        command.put("number", phone);
        command.put("body", body);
        // The command is UTF-8 JSON such as
        // {"dir":…,"action":"send","number":"+34…","body":"hola"}, and the reply is parsed the
        // same way. Any exception gives an empty object, which render shows as the fallback status
        // text.
        byte[] bytes = invoke(command.toString().getBytes(StandardCharsets.UTF_8));
        result = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
      } catch (Exception unavailable) {
        result = new JSONObject();
      }
      JSONObject reply = result;
      handler.post(() -> render(action, body, reply));
    });
  }

  private void render(String action, String body, JSONObject reply) {
    // busy is cleared before the visibility check, so after onStop and onStart a new request is
    // not blocked.
    busy = false;
    if (!visible) return;
    JSONObject snapshot = reply.optJSONObject("status");
    // With no snapshot, only the status line changes; the other views keep their last state and
    // polling still continues.
    if (snapshot == null) {
      status.setText(reply.optString("error", "No se pudo abrir la conexión local."));
    } else {
      String failure = reply.optString("error");
      // The error line changes only after a user action, so polls do not hide the error from the
      // last action.
      if (!"status".equals(action)) {
        error.setText(failure);
        error.setVisibility(failure.isEmpty() ? View.GONE : View.VISIBLE);
      }
      // Comparing with the sent body keeps any text the user typed while the send was in progress.
      if ("send".equals(action) && failure.isEmpty() && message.getText().toString().equals(body)) {
        message.setText("");
      }
      setText(status, snapshot.optString("label"));
      // A missing flag reads as false, which hides the section and disables its button.
      connect.setVisibility(snapshot.optBoolean("canConnect") ? View.VISIBLE : View.GONE);
      connect.setEnabled(snapshot.optBoolean("canConnect"));
      pairing.setVisibility(snapshot.optBoolean("canPair") ? View.VISIBLE : View.GONE);
      pair.setEnabled(snapshot.optBoolean("canPair"));
      String pairCode = snapshot.optString("code");
      setText(code, pairCode.isEmpty() ? "" : pairCode
          + "\nEn WhatsApp abre Dispositivos vinculados y elige Vincular con el número de teléfono.");
      chatting.setVisibility(snapshot.optBoolean("canSend") ? View.VISIBLE : View.GONE);
      send.setEnabled(snapshot.optBoolean("canSend"));
      JSONArray messages = snapshot.optJSONArray("messages");
      StringBuilder lines = new StringBuilder();
      // The transcript is rebuilt from the whole messages array on every render. Entries that are
      // not objects are skipped. A sent entry with chat X and text hola becomes "A X\nhola\n\n".
      for (int i = 0; messages != null && i < messages.length(); i++) {
        JSONObject saved = messages.optJSONObject(i);
        if (saved == null) continue;
        lines.append(saved.optBoolean("sent") ? "A " : "De ")
            .append(saved.optString("chat")).append('\n')
            .append(saved.optString("text")).append("\n\n");
      }
      setText(transcript, lines.length() == 0
          ? "Todavía no hay mensajes en esta pantalla."
          : lines.toString());
    }
    // Scheduled after every render, failures included, so status is polled every 750 ms while the
    // screen is visible.
    handler.postDelayed(poll, 750);
  }

  private void setText(TextView view, String value) {
    // Setting only changed text avoids extra layout passes and repeated announcements from the
    // live regions on every poll.
    if (!value.contentEquals(view.getText())) view.setText(value);
  }

  private void hideKeyboard(EditText field) {
    ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
        .hideSoftInputFromWindow(field.getWindowToken(), 0);
    field.clearFocus();
  }

  private int dp(int value) {
    // Rounds dp to pixels; at density 2.75, dp(20) = 55 px.
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  private LinearLayout column() {
    LinearLayout value = new LinearLayout(this);
    value.setOrientation(LinearLayout.VERTICAL);
    return value;
  }

  private TextView text(LinearLayout parent, String value, int sp) {
    TextView view = new TextView(this);
    view.setText(value);
    view.setTextColor(INK);
    view.setTextSize(sp);
    view.setPadding(0, dp(6), 0, dp(8));
    parent.addView(view);
    return view;
  }

  /**
   * A single-line field limited to max characters (16 for phone numbers, 1000 for the message).
   * Personalized keyboard learning is off, and because saving is off the text is not restored from
   * saved view state.
   */
  private EditText input(LinearLayout parent, String hint, int type, int max) {
    EditText value = new EditText(this);
    value.setHint(hint);
    value.setTextColor(INK);
    value.setHintTextColor(Color.rgb(117, 107, 100));
    value.setTextSize(18);
    value.setPadding(dp(12), dp(10), dp(12), dp(10));
    value.setMinHeight(dp(48));
    GradientDrawable shape = new GradientDrawable();
    shape.setColor(Color.WHITE);
    shape.setCornerRadius(dp(6));
    shape.setStroke(dp(1), RULE);
    value.setBackground(shape);
    value.setSingleLine(true);
    value.setInputType(type);
    value.setFilters(new InputFilter[] { new InputFilter.LengthFilter(max) });
    value.setImeOptions(EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
    value.setSaveEnabled(false);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    params.setMargins(0, dp(8), 0, dp(8));
    parent.addView(value, params);
    return value;
  }

  /**
   * A full-width coral button whose click runs action.
   */
  private Button button(LinearLayout parent, String label, Runnable action) {
    Button value = new Button(this);
    value.setText(label);
    value.setAllCaps(false);
    value.setTextColor(Color.WHITE);
    value.setTextSize(16);
    value.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    value.setMinHeight(dp(48));
    value.setPadding(dp(12), dp(10), dp(12), dp(10));
    GradientDrawable shape = new GradientDrawable();
    shape.setColor(CORAL);
    shape.setCornerRadius(dp(6));
    value.setBackground(shape);
    value.setOnClickListener(ignored -> action.run());
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    params.setMargins(0, dp(8), 0, dp(8));
    parent.addView(value, params);
    return value;
  }

  /**
   * Takes a UTF-8 JSON command and returns UTF-8 JSON bytes; it is only called from the worker
   * thread.
   */
  private static native byte[] invoke(byte[] command);
}
