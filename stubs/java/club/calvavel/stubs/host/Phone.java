/*
 * Host stand-in (not app code): plays the phone around MainActivity under Robolectric. It launches
 * the app from the launcher intent and then delivers what a phone would: the WebView page's events
 * and bridge messages, the network, power and thermal state, audio focus, media keys, permission
 * answers, intents, the back key, leaving and coming back, picture-in-picture, the video surface,
 * the accelerometer, the window's insets, a finger's taps, the notification shade, the clock with
 * its alarms, scheduled jobs and started services, boot, and the app's update server (a local
 * UpdateServer) and package installer, which replaces the app in a fresh process. At each commit
 * the WebView's page is a fresh Page, which runs the app's document-start script. The start
 * command (Session) and the tests drive the app through it.
 */
package club.calvavel.stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.graphics.Insets;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import club.calvavel.android.BridgeHost;
import club.calvavel.android.MainActivity;
import club.calvavel.android.PlaybackService;
import club.calvavel.android.update.AppPresence;
import club.calvavel.android.update.UpdateJobService;
import club.calvavel.android.update.Updater;
import club.calvavel.stubs.updateserver.ReleaseApk;
import club.calvavel.stubs.updateserver.UpdateServer;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.shadows.ShadowStatFs;

public final class Phone {
  public static final String SITE = "https://videosite.example";

  public final Application app = RuntimeEnvironment.getApplication();
  public ActivityController<MainActivity> controller;
  public MainActivity activity;
  /** Every message the app posted to the page, in order. */
  public final List<String> toPage = new ArrayList<>();
  /** Told of each line the page shows: the app's messages to it (page <= ...), its events and js values. */
  public Consumer<String> onPage = m -> {};
  /** The page the WebView shows since its last commit, or null. */
  private Page livePage;

  private int requestSeq = 0;
  private boolean pipShown = false;
  private Network lastNetwork;
  private final Map<Integer, Long> jobDue = new HashMap<>();
  private final Map<Integer, JobInfo> jobSeen = new HashMap<>();
  /** Static: a service an earlier Phone or process left running ends with the next fresh process. */
  private static ServiceController<PlaybackService> playback;

  private final JavaScriptReplyProxy proxy = new JavaScriptReplyProxy() {
    @Override public void postMessage(String message) { toPage(message); }
    @Override public void postMessage(byte[] message) { toPage(new String(message, StandardCharsets.UTF_8)); }
  };

  private void toPage(String message) {
    toPage.add(message);
    onPage.accept("page <= " + message);
    if (livePage != null) livePage.deliver(message);
  }

  /** A phone on Wi-Fi with picture-in-picture and 4 GB free; the app's process is fresh; the app is launched by {@link #launch}. */
  public Phone() {
    net("wifi");
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
    shadowOf(app.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    ShadowStatFs.registerStats("/", 2_000_000, 1_000_000, 1_000_000);
    shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
    freshProcess();
  }

  /** The launcher's intent for the app. */
  public static Intent launcher() {
    return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
  }

  public Phone launch() {
    return launch(launcher());
  }

  /** Whether the app's activity is up: launched, neither finishing nor destroyed. */
  public boolean running() {
    return activity != null && !activity.isFinishing() && !activity.isDestroyed();
  }

  /**
   * The system starts MainActivity with intent: a new intent to the running activity (a stopped one
   * comes forward around it: restart, new intent, resume), else a launch in a fresh process.
   */
  public void start(Intent intent) {
    if (!running()) {
      endProcess();
      launch(intent);
      return;
    }
    intent.setClassName(app, MainActivity.class.getName());
    boolean stopped = (Boolean) field(activity, "stopped");
    if (stopped) controller.restart();
    controller.newIntent(intent);
    if (stopped) controller.resume();
    settle();
  }

  public Phone launch(Intent intent) {
    intent.setClassName(app, MainActivity.class.getName());
    startUpdater();
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    activity = controller.get();
    settle();
    until(() -> !updaterBusy(), 10);
    return this;
  }

  public WebView webView() {
    WebView view = (WebView) field(activity, "webView");
    if (view == null) throw new IllegalStateException("no page: the app has not created its WebView yet");
    return view;
  }

  public BridgeHost bridge() { return (BridgeHost) field(activity, "bridge"); }

  public static Object field(Object owner, String name) {
    try {
      Field f = owner.getClass().getDeclaredField(name);
      f.setAccessible(true);
      return f.get(owner);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  // --- the page -------------------------------------------------------------------------

  /** The page posts {method, args} from the site's main frame; returns the request id it added. */
  public int page(String method, String args) {
    return page(SITE, true, method, args);
  }

  /** Returns the request id, or 0 when the WebView's rules give origin no listener to post to. */
  public int page(String origin, boolean mainFrame, String method, String args) {
    JSONArray list = new JSONArray();
    try {
      if (args != null && !args.isBlank()) {
        Object v = new JSONArray("[" + args + "]").get(0);
        if (v instanceof JSONArray) list = (JSONArray) v; else list.put(v);
      }
      int id = ++requestSeq;
      list.put(id);
      String envelope = new JSONObject().put("method", method).put("args", list).toString();
      if (!post(origin, mainFrame, envelope)) return 0;
      settle();
      return id;
    } catch (org.json.JSONException e) {
      throw new IllegalArgumentException("bad JSON arguments: " + args, e);
    }
  }

  /** As the WebView does: a message from origin reaches the app's listener, on the next turn, if its rules take origin. */
  boolean post(String origin, boolean mainFrame, String message) {
    WebView view = webView();
    ShadowPageWebView web = (ShadowPageWebView) shadowOf(view);
    Uri from = Uri.parse(origin);
    if (web.listener == null || !ShadowPageWebView.matches(web.listenerRules, from)) return false;
    new Handler(Looper.getMainLooper()).post(() ->
        web.listener.onPostMessage(view, new WebMessageCompat(message), from, mainFrame, proxy));
    return true;
  }

  /** Runs code in the page; returns its value shown as JSON (a promise's once it has settled, else null). */
  public String js(String code) {
    if (livePage == null) throw new IllegalStateException("no page: none has committed yet (web committed URL)");
    String v = livePage.run(code);
    if (v != null) onPage.accept("page js => " + v);
    settle();
    return v != null ? v : livePage.settled;
  }

  /** The WebView reports a page event: started, history, committed, finished, failed, gone. */
  public void web(String event, String url) {
    WebView view = webView();
    ShadowPageWebView web = (ShadowPageWebView) shadowOf(view);
    WebViewClient client = web.getWebViewClient();
    switch (event) {
      case "started": client.onPageStarted(view, url, null); break;
      case "history": // the page's address changes and joins its history
        shadowOf(view).pushEntryToHistory(url);
        client.doUpdateVisitedHistory(view, url, false);
        break;
      case "committed": // a fresh page, drawing from now on
        livePage = new Page(this, web, url);
        web.live = true;
        client.onPageCommitVisible(view, url);
        break;
      case "finished": client.onPageFinished(view, url); break;
      case "failed":
        client.onReceivedError(view, request(url), new WebResourceError() {
          @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
          @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
        break;
      case "gone":
        livePage = null;
        web.live = false;
        client.onRenderProcessGone(view, new RenderProcessGoneDetail() {
          @Override public boolean didCrash() { return true; }
          @Override public int rendererPriorityAtExit() { return WebView.RENDERER_PRIORITY_BOUND; }
        });
        break;
      default: throw new IllegalArgumentException("web " + event);
    }
    settle();
  }

  /** The page has drawn a new frame: pending visual state callbacks complete. */
  public void drawn() {
    ShadowPageWebView.drawn(webView());
    settle();
  }

  /** Asks the client whether a main-frame navigation leaves the page; true when the app takes it. */
  public boolean link(String url) {
    WebView view = webView();
    boolean handled = shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, request(url));
    settle();
    return handled;
  }

  private static WebResourceRequest request(String url) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return true; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return true; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
    };
  }

  // --- the system -----------------------------------------------------------------------

  /** The default network becomes wifi, metered or none, and the registered callbacks hear of it. */
  public void net(String kind) {
    ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
    ShadowConnectivityManager scm = shadowOf(cm);
    if (kind.equals("none")) {
      Network gone = cm.getActiveNetwork() != null ? cm.getActiveNetwork() : lastNetwork;
      scm.setDefaultNetworkActive(false);
      scm.setActiveNetworkInfo(null);
      if (gone != null) for (ConnectivityManager.NetworkCallback cb : scm.getNetworkCallbacks()) cb.onLost(gone);
    } else {
      if (cm.getActiveNetwork() == null) {
        // A fresh info: after "none" the shadow has forgotten the network infos it had.
        scm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            kind.equals("wifi") ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true,
            NetworkInfo.State.CONNECTED));
      }
      scm.setDefaultNetworkActive(true);
      Network nw = cm.getActiveNetwork();
      NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
      shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
      shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
      if (kind.equals("wifi")) {
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
      } else {
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
      }
      scm.setNetworkCapabilities(nw, caps);
      lastNetwork = nw;
      for (ConnectivityManager.NetworkCallback cb : scm.getNetworkCallbacks()) cb.onCapabilitiesChanged(nw, caps);
    }
    if (activity != null) settle();
  }

  public void powerSave(boolean on) {
    shadowOf(app.getSystemService(PowerManager.class)).setIsPowerSaveMode(on);
    app.sendBroadcast(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
    settle();
  }

  public void thermal(int status) {
    shadowOf(app.getSystemService(PowerManager.class)).setCurrentThermalStatus(status);
    settle();
  }

  /** The audio focus holder hears a focus change (AudioManager.AUDIOFOCUS_*). */
  public void audioFocus(int change) {
    ShadowAudioManager.AudioFocusRequest r = shadowOf(app.getSystemService(AudioManager.class)).getLastAudioFocusRequest();
    if (r == null) throw new IllegalStateException("the app has asked for no audio focus");
    r.listener.onAudioFocusChange(change);
    settle();
  }

  /** Headphones unplugged: the system's "audio becoming noisy" broadcast. */
  public void noisy() {
    app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    settle();
  }

  /** A media key (KeyEvent.KEYCODE_MEDIA_*) pressed: the active media session hears it. */
  public void mediaButton(int keyCode) {
    if (ShadowHostMediaSession.active == null) throw new IllegalStateException("no active media session");
    ShadowHostMediaSession.active.mediaButton(keyCode);
    settle();
  }

  /** The user answers the activity's last permission request. */
  public void permission(boolean grant) {
    ShadowActivity.PermissionsRequest r = shadowOf(activity).getLastRequestedPermission();
    if (r == null) throw new IllegalStateException("the app has asked for no permission");
    if (grant) shadowOf(app).grantPermissions(r.requestedPermissions);
    int[] results = new int[r.requestedPermissions.length];
    java.util.Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
    activity.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, results);
    settle();
  }

  /** A new intent to the running activity. */
  public void intent(String action, String uri) {
    Intent i = new Intent(action.contains(".") ? action : "club.calvavel.android." + action);
    if (action.equals("VIEW")) i.setAction(Intent.ACTION_VIEW);
    if (uri != null) i.setData(Uri.parse(uri));
    start(i);
  }

  /** Sends the app's DEBUG broadcast with the given extras. */
  public void debug(String cmd, Map<String, Object> extras) {
    Intent i = new Intent("club.calvavel.android.DEBUG").putExtra("cmd", cmd);
    for (Map.Entry<String, Object> e : extras.entrySet()) {
      Object v = e.getValue();
      if (v instanceof Boolean) i.putExtra(e.getKey(), (Boolean) v);
      else if (v instanceof Integer) i.putExtra(e.getKey(), (Integer) v);
      else if (v instanceof Long) i.putExtra(e.getKey(), (Long) v);
      else if (v instanceof Float) i.putExtra(e.getKey(), (Float) v);
      else i.putExtra(e.getKey(), String.valueOf(v));
    }
    app.sendBroadcast(i);
    settle();
  }

  public void back() {
    activity.onBackPressed();
    settle();
  }

  /** The user leaves the app (home): leave hint, pause, stop. */
  public void background() {
    controller.userLeaving();
    settle();
    PictureInPictureParams p = ((ShadowHostActivity) shadowOf(activity)).pipParams;
    if (!pipShown && p != null && p.isAutoEnterEnabled()) {  // the system enters PiP by itself
      controller.pause();
      pip(true);
      return;
    }
    controller.pause().stop();
    settle();
  }

  public void foreground() {
    controller.restart().resume();
    settle();
  }

  /** The system enters or leaves picture-in-picture (a closed window also stops the activity). */
  public void pip(boolean on) {
    pipShown = on;
    ((ShadowHostActivity) shadowOf(activity)).setInPip(on);
    activity.onPictureInPictureModeChanged(on, new Configuration(activity.getResources().getConfiguration()));
    settle();
  }

  /** The user closes the picture-in-picture window: the activity stops and leaves it. */
  public void pipClosed() {
    controller.stop();
    pip(false);
  }

  /** The video's surface goes away (off) or comes back (on), as the system does when hiding the window. */
  public void surface(boolean on) {
    SurfaceView v = (SurfaceView) field(activity, "video");
    Surface surface = new Surface(new SurfaceTexture(false));
    ShadowSurfaceView.FakeSurfaceHolder h = new ShadowSurfaceView.FakeSurfaceHolder() {
      @Override public Surface getSurface() { return surface; }
    };
    for (SurfaceHolder.Callback cb : new ArrayList<>(shadowOf(v).getFakeSurfaceHolder().getCallbacks())) {
      if (!on) { cb.surfaceDestroyed(h); continue; }
      cb.surfaceCreated(h);
      cb.surfaceChanged(h, PixelFormat.RGBX_8888, v.getWidth(), v.getHeight());
    }
    settle();
  }

  /** The accelerometer reports the phone turned to {@code degrees} (0 upright, 90 landscape). */
  public void tilt(int degrees) {
    SensorManager sm = app.getSystemService(SensorManager.class);
    double a = Math.toRadians(90 - degrees);
    float[] v = {(float) (-9.81 * Math.cos(a)), (float) (9.81 * Math.sin(a)), 0f};
    shadowOf(sm).sendSensorEventToListeners(
        SensorEventBuilder.newBuilder().setSensor(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(v).build());
    settle();
  }

  /** The status bar, navigation bar and keyboard take top, bottom and keyboard px: the window's new insets reach its views. */
  public void insets(int top, int bottom, int keyboard) {
    Insets status = Insets.of(0, top, 0, 0), nav = Insets.of(0, 0, 0, bottom);
    WindowInsets ins = new WindowInsets.Builder()
        .setInsets(WindowInsets.Type.statusBars(), status).setInsetsIgnoringVisibility(WindowInsets.Type.statusBars(), status)
        .setInsets(WindowInsets.Type.navigationBars(), nav).setInsetsIgnoringVisibility(WindowInsets.Type.navigationBars(), nav)
        .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, keyboard))
        .setVisible(WindowInsets.Type.systemBars(), true).setVisible(WindowInsets.Type.ime(), keyboard > 0)
        .build();
    activity.getWindow().getDecorView().dispatchApplyWindowInsets(ins);
    settle();
  }

  /** A finger taps the middle of view: down and up reach the window as the touch screen sends them. */
  public void tap(View view) {
    int[] at = new int[2];
    view.getLocationInWindow(at);
    float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
    long t = SystemClock.uptimeMillis();
    for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
      MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
      activity.getWindow().getDecorView().dispatchTouchEvent(e);
      e.recycle();
    }
    settle();
  }

  /** The user taps notification id in the shade: its content, or its action titled button; the system sends that intent. */
  public void shadeTap(int id, String button) throws PendingIntent.CanceledException {
    NotificationManager nm = app.getSystemService(NotificationManager.class);
    Notification n = shadowOf(nm).getNotification(id);
    if (n == null) throw new IllegalStateException("no notification " + id);
    PendingIntent pi = n.contentIntent;
    if (button != null) {
      pi = null;
      for (Notification.Action a : n.actions != null ? n.actions : new Notification.Action[0])
        if (a.title.toString().equals(button)) pi = a.actionIntent;
    }
    if (pi == null) throw new IllegalStateException("notification " + id + " has no " + (button == null ? "content intent" : "button " + button));
    if (button == null && (n.flags & Notification.FLAG_AUTO_CANCEL) != 0) nm.cancel(id);
    pi.send();
    Intent started = shadowOf(app).peekNextStartedActivity();
    if (started != null && started.getComponent() != null && started.getComponent().getClassName().equals(MainActivity.class.getName()))
      start(shadowOf(app).getNextStartedActivity()); // settles
    else settle();
  }

  /** The phone has started up: BOOT_COMPLETED reaches the app. */
  public void boot() {
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    settle();
  }

  /** The user turns the system's auto-rotate setting on or off. */
  public void autoRotate(boolean on) {
    Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, on ? 1 : 0);
  }

  /**
   * The user removes the app from the recent apps: the system tells the running PlaybackService,
   * then the activity goes as by quit. Returns whether a PlaybackService ran to be told.
   */
  public boolean recentsRemove() {
    boolean told = playback != null;
    if (told) {
      playback.get().onTaskRemoved(activity != null ? activity.getIntent() : launcher());
      settle();
    }
    if (activity != null && !activity.isDestroyed()) quit();
    return told;
  }

  public void quit() {
    controller.pause().stop().destroy();
    livePage = null; // gone with its WebView
    settle();
  }

  /** The clock moves on; due alarms, jobs and services run on the way, second by second. */
  public void waitSeconds(double seconds) {
    long end = SystemClock.uptimeMillis() + (long) (seconds * 1000);
    while (SystemClock.uptimeMillis() < end) {
      ShadowLooper.idleMainLooper(Math.min(1000, end - SystemClock.uptimeMillis()), java.util.concurrent.TimeUnit.MILLISECONDS);
      settle();
    }
  }

  /** Runs what is due now: the main looper, alarms, jobs, started services, a requested PiP. */
  public void settle() {
    for (int round = 0; round < 20; round++) {
      ShadowLooper.idleMainLooper();
      boolean more = fireAlarms() | runJobs() | startServices();
      if (activity != null && !pipShown && activity.isInPictureInPictureMode()) {
        pip(true);
        return;
      }
      if (!more) return;
    }
  }

  private boolean fireAlarms() {
    AlarmManager am = app.getSystemService(AlarmManager.class);
    boolean fired = false;
    for (ShadowAlarmManager.ScheduledAlarm a : new ArrayList<>(shadowOf(am).getScheduledAlarms())) {
      boolean elapsed = a.type == AlarmManager.ELAPSED_REALTIME || a.type == AlarmManager.ELAPSED_REALTIME_WAKEUP;
      long now = elapsed ? SystemClock.elapsedRealtime() : System.currentTimeMillis();
      if (a.triggerAtTime > now) continue;
      if (a.operation != null) {
        am.cancel(a.operation);
        try { a.operation.send(); } catch (android.app.PendingIntent.CanceledException e) { continue; }
      } else if (a.onAlarmListener != null) {
        am.cancel(a.onAlarmListener);
        a.onAlarmListener.onAlarm();
      }
      fired = true;
    }
    return fired;
  }

  private boolean runJobs() {
    JobScheduler js = app.getSystemService(JobScheduler.class);
    long now = SystemClock.elapsedRealtime();
    boolean ran = false;
    for (JobInfo job : js.getAllPendingJobs()) {
      int id = job.getId();
      if (jobSeen.get(id) != job) {
        jobSeen.put(id, job);
        jobDue.put(id, now + (job.isPeriodic() ? job.getIntervalMillis() : job.getMinLatencyMillis()));
      }
      if (now < jobDue.get(id)) continue;
      if (job.isPeriodic()) jobDue.put(id, now + job.getIntervalMillis());
      else js.cancel(id);
      runJob(id);
      ran = true;
    }
    return ran;
  }

  /** Runs one scheduled job in UpdateJobService, as the system would. */
  public void runJob(int id) {
    startUpdater();
    UpdateJobService service = Robolectric.buildService(UpdateJobService.class).create().get();
    JobParameters params = new JobParameters(null, null, id, new android.os.PersistableBundle(),
        null, null, 0, false, false, false, null, null, null);
    service.onStartJob(params);
  }

  private boolean startServices() {
    boolean started = false;
    Intent i;
    while ((i = shadowOf(app).getNextStartedService()) != null) {
      if (i.getComponent() == null || !i.getComponent().getClassName().equals(PlaybackService.class.getName())) continue;
      if (playback == null) playback = Robolectric.buildService(PlaybackService.class, i).create();
      playback.withIntent(i).startCommand(0, 1);
      started = true;
    }
    if (playback != null && shadowOf((Service) playback.get()).isStoppedBySelf()) {
      playback.destroy();
      playback = null;
    }
    return started;
  }

  /** The running PlaybackService, or null. */
  public PlaybackService playbackService() { return playback == null ? null : playback.get(); }

  // --- updates: the app's update server and the system's package installer --------------------

  private static UpdateServer server;
  private static ReleaseApk next;
  private static final Updater.Host NO_HOST = new Updater.Host() {
    @Override public void onUpdateState(Updater.State s) {}
    @Override public void openUrl(String url) {}
    @Override public void openInstallPermissionSettings() {}
    @Override public void startInstallConfirmation(Intent i) {}
    @Override public Updater.Policy updatePolicy() { return null; }
  };
  private String updateApi;
  private byte[] updateKey;

  /** The app's next release, 0.1.4 (104): an APK made once per run by ReleaseApk. */
  public static synchronized ReleaseApk nextRelease() throws IOException {
    if (next == null) next = ReleaseApk.make(Files.createTempDirectory("calvavel-release").toFile(), 104, "0.1.4");
    return next;
  }

  /** A local update server offering 0.1.4 (104), mandatory or not; the installed app has its signer. */
  public UpdateServer updateServer(boolean mandatory) throws IOException {
    ReleaseApk r = nextRelease();
    return updateServer(new UpdateServer.Release(r.apk(), "0.1.4", 104, mandatory, null, 26, "Fixes and improvements."), r.cert());
  }

  /** A local update server offering release (null: nothing) becomes the app's; signer (DER) signs the installed app. */
  public UpdateServer updateServer(UpdateServer.Release release, byte[] signer) throws IOException {
    if (server != null) server.stop();
    server = new UpdateServer(release).start();
    updater(server.url(), java.util.Base64.getDecoder().decode(server.publicKeyBase64()));
    if (signer != null) signer(signer);
    return server;
  }

  /** The app's updater uses api (cleartext allowed) and key from its next start in this process. */
  public void updater(String api, byte[] key) {
    updateApi = api;
    updateKey = key;
    setCurrent(null);
  }

  /** The installed app's signing certificate (DER). */
  public void signer(byte[] der) {
    SigningInfo si = new SigningInfo();
    ((ShadowSigningInfo) org.robolectric.shadow.api.Shadow.extract(si)).setSignatures(new Signature[] {new Signature(der)});
    PackageInfo pi = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
    pi.signingInfo = si;
    pi.signatures = new Signature[] {new Signature(der)};
  }

  /**
   * The app's updater for this process, made through the app's own entry (Updater.obtain) with the
   * host's update server; MainActivity's obtain() then joins it. Without a UI attached yet it is
   * detached again, keeping the next check time it found. Without a server set, a local one that
   * offers nothing stands in, so no run reaches outside.
   */
  private void startUpdater() {
    if (Updater.Companion.getCurrent() != null) return;
    if (updateApi == null) {
      try {
        updateServer(null, null);
      } catch (IOException e) {
        throw new IllegalStateException(e);
      }
    }
    SharedPreferences prefs = app.getSharedPreferences(Updater.PREFS, 0);
    Long nextCheck = prefs.contains("nextCheck") ? prefs.getLong("nextCheck", 0) : null;
    Updater.Config cfg = new Updater.Config(updateApi, updateKey, "stable", Updater.Companion.buildArch(app), 0L, false, true, 0L);
    Updater.Companion.obtain(app, cfg, NO_HOST).detach(NO_HOST);
    if (nextCheck != null) prefs.edit().putLong("nextCheck", nextCheck).apply();
    else prefs.edit().remove("nextCheck").apply();
  }

  /** The app's process ends: its activity, if not destroyed yet, goes as by quit; the next start is fresh. */
  public void endProcess() {
    if (activity != null && !activity.isDestroyed()) quit();
    freshProcess();
  }

  /** The app's process starts afresh: no updater yet, nothing visible or playing. */
  public void freshProcess() {
    if (playback != null) playback.destroy();
    playback = null;
    setCurrent(null);
    AppPresence.INSTANCE.setActivityAlive(false);
    AppPresence.INSTANCE.setVisible(false);
    AppPresence.INSTANCE.setPlaybackOpen(false);
    AppPresence.INSTANCE.setLastActiveAt(0L);
  }

  private static void setCurrent(Updater u) {
    try {
      Field f = Updater.class.getDeclaredField("current");
      f.setAccessible(true);
      f.set(null, u);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Whether the updater's workers have work in flight: a check, download, verification or install commit. */
  public boolean updaterBusy() {
    Updater u = Updater.Companion.getCurrent();
    if (u == null) return false;
    Updater.Phase p = u.state().getPhase();
    return (Boolean) field(u, "checking") || field(u, "download") != null || p == Updater.Phase.VERIFYING
        || (p == Updater.Phase.INSTALLING && ShadowHostInstallSession.none());
  }

  /** Idles the main looper with short real pauses (workers post their results there) until done, at most maxSeconds. */
  public boolean until(BooleanSupplier done, double maxSeconds) {
    long end = System.nanoTime() + (long) (maxSeconds * 1e9);
    while (true) {
      settle();
      if (done.getAsBoolean()) return true;
      if (System.nanoTime() > end) return false;
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return false;
      }
    }
  }

  /** In the settings screen the app opened, the user allows it to install apps, and comes back. */
  public void allowInstalls() {
    boolean running = activity != null && !activity.isDestroyed();
    if (running) controller.pause().stop();
    shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
    if (running) controller.restart().resume();
    settle();
    until(() -> !updaterBusy(), 10);
  }

  /**
   * The system reports the status of the last committed install session: success, pending (the
   * user must confirm; the confirmation intent goes with it), failure, blocked, aborted, invalid,
   * conflict, storage or incompatible.
   */
  public void install(String status) throws IntentSender.SendIntentException {
    List<String> names = List.of("success", "failure", "blocked", "aborted", "invalid", "conflict", "storage", "incompatible");
    int code = status.equals("pending") ? PackageInstaller.STATUS_PENDING_USER_ACTION : names.indexOf(status);
    if (code == -1 && !status.equals("pending")) throw new IllegalArgumentException("install " + status);
    int id;
    IntentSender sender;
    synchronized (ShadowHostInstallSession.committed) {
      if (ShadowHostInstallSession.committed.isEmpty()) throw new IllegalStateException("no committed install session");
      id = new ArrayList<>(ShadowHostInstallSession.committed.keySet()).get(ShadowHostInstallSession.committed.size() - 1);
      sender = code == PackageInstaller.STATUS_PENDING_USER_ACTION
          ? ShadowHostInstallSession.committed.get(id) : ShadowHostInstallSession.committed.remove(id);
    }
    Intent fill = new Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, id).putExtra(PackageInstaller.EXTRA_STATUS, code);
    if (code == PackageInstaller.STATUS_PENDING_USER_ACTION)
      fill.putExtra(Intent.EXTRA_INTENT, new Intent("android.content.pm.action.CONFIRM_INSTALL"));
    else if (code != PackageInstaller.STATUS_SUCCESS)
      fill.putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_" + status.toUpperCase());
    sender.sendIntent(app, 0, fill, null, null);
    settle();
  }

  /** The system replaced the app with versionName (versionCode): the app's process ends; a fresh one hears of it by its package-replaced broadcast. */
  public void packageReplaced(String versionName, long versionCode) {
    PackageInfo pi = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
    pi.versionName = versionName;
    pi.setLongVersionCode(versionCode);
    endProcess();
    app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
    settle();
  }
}
