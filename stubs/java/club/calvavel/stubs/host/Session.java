/*
 * Host stand-in (not app code): the start command's session. It launches MainActivity under
 * Robolectric as a phone would, prints the app's own log lines (tags ahd*) as they come, then reads
 * typed commands from standard input, one a line, and hands each to the Phone; it prints what the
 * window shows and what the notification shade holds. Run through Start.
 * The app's update server is a local UpdateServer offering 0.1.4 (104), optional; START_UPDATE
 * (or -Dstart.update) = mandatory offers it as mandatory, none offers nothing.
 */
package club.calvavel.stubs.host;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Checkable;
import android.widget.TextView;
import club.calvavel.android.MainActivity;
import club.calvavel.stubs.updateserver.UpdateServer;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Session {
  private static final Set<String> LONG_KEYS = Set.of("hold");
  private static final Set<String> FLOAT_KEYS = Set.of("to", "by");
  /** Commands that need the app's activity up. */
  private static final Set<String> NEED_APP = Set.of("page", "js", "web", "back", "background", "foreground", "pip", "quit",
      "screen", "tap", "permission", "focus", "surface", "tilt", "insets");
  private static final Map<String, Integer> FOCUS = Map.of("loss", AudioManager.AUDIOFOCUS_LOSS,
      "transient", AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, "duck", AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK,
      "gain", AudioManager.AUDIOFOCUS_GAIN);
  private static final Map<String, Integer> KEYS = Map.of("play", KeyEvent.KEYCODE_MEDIA_PLAY,
      "pause", KeyEvent.KEYCODE_MEDIA_PAUSE, "playpause", KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
      "next", KeyEvent.KEYCODE_MEDIA_NEXT, "previous", KeyEvent.KEYCODE_MEDIA_PREVIOUS, "stop", KeyEvent.KEYCODE_MEDIA_STOP,
      "ff", KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, "rew", KeyEvent.KEYCODE_MEDIA_REWIND);

  static final PrintStream out = new PrintStream(new java.io.FileOutputStream(java.io.FileDescriptor.out), true, StandardCharsets.UTF_8);

  @Test
  public void run() throws Exception {
    ShadowLog.stream = new PrintStream(new OutputStream() {
      private final StringBuilder line = new StringBuilder();
      @Override public void write(int b) {
        // Bytes are gathered until a newline, each taken as one Latin-1 char and then re-decoded
        // as UTF-8, so multi-byte characters in the app's log come out whole; a last line with no
        // trailing newline is never printed.
        if (b != '\n') { line.append((char) (b & 0xFF)); return; }
        String s = new String(line.toString().getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
        line.setLength(0);
        // Only the app's own tags pass (for example "D/ahd-player: ..."); every other Robolectric
        // log line is dropped, unlike logcat, which shows them all.
        if (s.matches("^[VDIWEA]/ahd[-a-z]*:.*")) out.println(s);
      }
    }, true);
    // Robolectric prints every broadcast it delivers to System.err; the session keeps to the app's lines.
    System.setErr(new PrintStream(new java.io.FileOutputStream(java.io.FileDescriptor.err), true) {
      @Override public PrintStream format(String f, Object... a) { return f.startsWith("Intent = ") ? this : super.format(f, a); }
    });
    Phone phone = new Phone();
    phone.onPage = out::println;
    String update = System.getProperty("start.update", System.getenv().getOrDefault("START_UPDATE", "optional"));
    if (!update.equals("none")) {
      UpdateServer server = phone.updateServer(update.equals("mandatory"));
      out.println("> update server " + server.url() + " offers 0.1.4 (104)" + (update.equals("mandatory") ? ", mandatory" : ""));
    }
    phone.launch();
    out.println("> ready: type commands (debug, page, js, web, net, power, thermal, intent, install, back, background, foreground, pip,"
        + " screen, tap, shade, permission, focus, noisy, key, surface, tilt, rotate, insets, recents, boot, launch, wait, quit)");
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    String line;
    while ((line = in.readLine()) != null) {
      line = line.trim();
      if (line.isEmpty() || line.startsWith("#")) continue;
      out.println("> " + line);
      try {
        command(phone, line);
        phone.until(() -> !phone.updaterBusy(), 10);
        // Robolectric only records an activity the app asks to start and never launches it, so the
        // session reports the recorded intent instead of showing a new screen.
        String started = next(phone);
        if (!started.isEmpty()) out.println(">" + started.substring(1));
      } catch (IllegalStateException e) {
        out.println("> " + e.getMessage());
      } catch (Exception e) {
        out.println("> error: " + e);
      }
    }
    phone.endProcess();
    out.println("> ended");
  }

  private static void command(Phone phone, String line) throws Exception {
    String[] w = line.split("\\s+", 3);
    String arg1 = w.length > 1 ? w[1] : "";
    String rest = w.length > 2 ? w[2] : null;
    // The refusal is an IllegalStateException, so the loop prints its bare message rather than the
    // "error:" form used for other failures.
    if (NEED_APP.contains(w[0]) && !phone.running()) throw new IllegalStateException("the app is not running (launch starts it)");
    switch (w[0]) {
      case "debug": {
        Map<String, Object> extras = new LinkedHashMap<>();
        String cmd = "state";
        for (String kv : line.substring(5).trim().split("\\s+")) {
          int eq = kv.indexOf('=');
          if (eq < 0) continue;
          String k = kv.substring(0, eq), v = kv.substring(eq + 1);
          if (k.equals("cmd")) cmd = v; else extras.put(k, typed(k, v));
        }
        phone.debug(cmd, extras);
        return;
      }
      case "page": {
        // page [from ORIGIN | frame] METHOD JSON-ARGS: METHOD stands at word `at`
        int at = arg1.equals("from") ? 3 : arg1.equals("frame") ? 2 : 1;
        String[] p = line.split("\\s+", at + 2);
        String origin = at == 3 ? p[2] : Phone.SITE;
        int id = phone.page(origin, at != 2, p[at], p.length > at + 1 ? p[at + 1] : null);
        out.println(id == 0 ? "> not posted: the WebView gives " + origin + " no listener" : "> page request " + id + " sent");
        return;
      }
      case "js": phone.js(line.substring(2).trim()); return;
      case "web":
        if (arg1.equals("link")) out.println("> link " + (phone.link(rest) ? "leaves the page" : "stays in the page"));
        else phone.web(arg1, rest);
        return;
      case "net": phone.net(arg1); return;
      case "power": phone.powerSave("on".equals(w.length > 2 ? w[2] : arg1)); return;
      case "thermal": phone.thermal(Integer.parseInt(arg1)); return;
      case "intent": phone.intent(arg1, rest); return;
      case "install":
        if (arg1.equals("allow")) phone.allowInstalls(); else phone.install(arg1);
        if (arg1.equals("success")) phone.packageReplaced("0.1.4", 104); // the system replaces the app with the update
        return;
      case "back": phone.back(); out.println("> finishing=" + phone.activity.isFinishing()); return;
      case "background": phone.background(); return;
      case "foreground": phone.foreground(); return;
      case "pip": if (arg1.equals("close")) phone.pipClosed(); else phone.pip(arg1.equals("on")); return;
      case "wait": phone.waitSeconds(Double.parseDouble(arg1)); return;
      case "screen": screen(phone); return;
      case "tap": tap(phone, line.substring(3).trim()); return;
      case "shade": {
        String[] t = line.split("\\s+", 4);
        if (!arg1.equals("tap")) shade(phone); else phone.shadeTap(Integer.parseInt(t[2]), t.length > 3 ? t[3] : null);
        return;
      }
      case "permission": phone.permission(arg1.equals("grant")); return;
      case "focus": phone.audioFocus(named(FOCUS, w)); return;
      case "noisy": phone.noisy(); return;
      case "key": phone.mediaButton(named(KEYS, w)); return;
      case "surface": phone.surface(arg1.equals("on")); return;
      case "tilt": phone.tilt(Integer.parseInt(arg1)); return;
      case "rotate": {
        boolean on = arg1.equals("on");
        phone.autoRotate(on);
        out.println("> auto-rotate " + (on ? "on" : "off"));
        return;
      }
      case "recents":
        if (!arg1.equals("remove")) throw new IllegalArgumentException("recents remove");
        if (!phone.recentsRemove()) out.println("> no playback service runs to hear that the task is removed");
        return;
      case "insets": {
        String[] px = line.split("\\s+");
        phone.insets(Integer.parseInt(px[1]), Integer.parseInt(px[2]), px.length > 3 ? Integer.parseInt(px[3]) : 0);
        return;
      }
      case "boot": phone.boot(); return;
      case "launch": phone.start(Phone.launcher()); return;
      case "quit": phone.quit(); return;
      default: out.println("> unknown command " + w[0]);
    }
  }

  /** The value that names[w[1]] gives; an unknown name is refused with the names known. */
  private static int named(Map<String, Integer> names, String[] w) {
    Integer v = w.length > 1 ? names.get(w[1]) : null;
    if (v == null) throw new IllegalArgumentException(w[0] + " " + String.join("|", new java.util.TreeSet<>(names.keySet())));
    return v;
  }

  /** The views shown in the window, top-down (depth-first, in drawing order), each with its depth. */
  private static Map<View, Integer> shown(View v, int depth, Map<View, Integer> into) {
    // A view that is not VISIBLE, has alpha 0 or has no visible rect on screen is skipped together
    // with its whole subtree, since the recursion stops there.
    if (v.getVisibility() != View.VISIBLE || v.getAlpha() == 0 || !v.getGlobalVisibleRect(new android.graphics.Rect())) return into;
    into.put(v, depth);
    if (v instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) shown(((ViewGroup) v).getChildAt(i), depth + 1, into);
    return into;
  }

  private static Map<View, Integer> shown(Phone phone) {
    return shown(phone.activity.getWindow().getDecorView(), 0, new LinkedHashMap<>());
  }

  /** A view's id name, or its class's simple name (an anonymous class's superclass's) when it has none. */
  private static String name(View v) {
    if (v.getId() != View.NO_ID) return v.getResources().getResourceEntryName(v.getId());
    Class<?> c = v.getClass();
    while (c.isAnonymousClass()) c = c.getSuperclass();
    return c.getSimpleName();
  }

  /** A view's text (a TextView's, else its content description) on one line, or null. */
  private static String text(View v) {
    CharSequence t = v instanceof TextView && ((TextView) v).length() > 0 ? ((TextView) v).getText() : v.getContentDescription();
    return t == null ? null : t.toString().replaceAll("\\s+", " ").trim();
  }

  /** Prints the views the window shows, one a line (name, bounds on screen, text, state), then the window's state. */
  private static void screen(Phone phone) {
    for (Map.Entry<View, Integer> e : shown(phone).entrySet()) {
      View v = e.getKey();
      int[] at = new int[2];
      v.getLocationOnScreen(at);
      StringBuilder b = new StringBuilder("> ").append("  ".repeat(e.getValue())).append(name(v))
          .append(" [").append(at[0]).append(',').append(at[1]).append("][").append(at[0] + v.getWidth()).append(',')
          .append(at[1] + v.getHeight()).append(']');
      String t = text(v);
      if (t != null) b.append(" \"").append(t.length() > 80 ? t.substring(0, 80) + "…" : t).append('"');
      if (!v.isEnabled()) b.append(" disabled");
      if (v instanceof Checkable) b.append(((Checkable) v).isChecked() ? " checked" : " unchecked");
      if (v.isSelected()) b.append(" selected");
      out.println(b);
    }
    MainActivity a = phone.activity;
    out.println("> window: orientation " + ActivityInfo.screenOrientationToString(a.getRequestedOrientation())
        + ", fullscreen " + a.isFullscreen()
        + ", keep screen on " + ((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0)
        + ", picture-in-picture " + a.isInPictureInPictureMode());
  }

  /** Taps the shown view with that id name or that exact text (or content description). */
  private static void tap(Phone phone, String target) {
    for (View v : shown(phone).keySet()) {
      if (!target.equals(name(v)) && !target.equals(text(v))) continue;
      out.println("> tapping " + name(v) + (text(v) == null ? "" : " \"" + text(v) + "\""));
      phone.tap(v);
      return;
    }
    throw new IllegalStateException("nothing shown is named or reads \"" + target + "\"");
  }

  /** Prints the posted notifications: id, channel, title, text and buttons. */
  private static void shade(Phone phone) {
    StatusBarNotification[] posted = phone.app.getSystemService(NotificationManager.class).getActiveNotifications();
    if (posted.length == 0) out.println("> the shade is empty");
    for (StatusBarNotification s : posted) {
      Notification n = s.getNotification();
      List<String> buttons = new ArrayList<>();
      if (n.actions != null) for (Notification.Action a : n.actions) buttons.add(String.valueOf(a.title));
      out.println("> notification " + s.getId() + " (" + n.getChannelId() + "): " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
          + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT) + (buttons.isEmpty() ? "" : " [" + String.join(" / ", buttons) + "]"));
    }
  }

  private static String next(Phone phone) {
    android.content.Intent i = org.robolectric.Shadows.shadowOf(phone.activity).getNextStartedActivity();
    return i == null ? "" : "; started " + i.toUri(0);
  }

  /**
   * Values become Boolean for true/false, Long for hold, Float for to and by, Integer otherwise,
   * and stay String when parsing fails: hold=5 gives 5L, to=0.5 gives 0.5f, x=abc gives "abc".
   */
  private static Object typed(String key, String v) {
    if (v.equals("true") || v.equals("false")) return Boolean.parseBoolean(v);
    try {
      if (LONG_KEYS.contains(key)) return Long.parseLong(v);
      if (FLOAT_KEYS.contains(key)) return Float.parseFloat(v);
      return Integer.parseInt(v);
    } catch (NumberFormatException e) {
      return v;
    }
  }
}
