/*
 * The start: runs the app with Robolectric as its host (mvn test -Dtest=Start, see README). It
 * launches MainActivity, hands each line of the calls file, a message as the web layer posts it
 * (pluginId, methodName, options, callbackId), to the bridge's message handler and prints each
 * answer sent back to the web view. A blank line is the user leaving the app for -Dgap ms. It does
 * the system's part: starts and stops the services the app asks for, answers permission dialogs
 * (-Dpermissions=grant or deny), opens the screens the app starts, and prints the notifications
 * posted. -Dpush sets the token_push cookie for that url as the site's sign-in would; -Dtrust is
 * the certificate of the https server to trust; -DandroidId is the device's id. It ends -Dwait ms after the last line.
 */
package jiff.myapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.VibratorManager;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Robolectric gives each test a fresh application; run() is the command-line entry, and the other
 * tests construct a Start and use launch(), call(), leave() and pass() directly.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  /**
   * Payload of each fromNative answer in arrival order; call() finds its own answer by index.
   */
  final List<String> answers = new ArrayList<>();
  /**
   * Every printed line, kept so tests can search for system events.
   */
  final List<String> said = new ArrayList<>();
  /**
   * Chooses whether answer() grants or denies; tests may change it between calls.
   */
  boolean grant = true;
  ActivityController<MainActivity> controller;
  MainActivity activity;
  private WebView webView;
  private MessageHandler handler;
  /**
   * Last JavaScript recorded, compared by reference so one evaluation is not recorded twice when
   * later tasks run without evaluating new script.
   */
  private String script;
  /**
   * True from leave() until a MainActivity intent brings the activity back, so pausing and
   * restarting happen once each.
   */
  private boolean away;
  /**
   * Starts as a fresh device's state, so only changes are printed.
   */
  private String sound = "audio mode 0, speaker off, not vibrating";
  private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
  /**
   * Notification id to the Notification object last printed for it.
   */
  private final Map<Integer, Notification> shown = new HashMap<>();

  @Test
  public void run() throws Exception {
    // Anything but "deny", including no property, grants.
    grant = !"deny".equals(System.getProperty("permissions"));
    // Done before launch so https connections the app opens use the given certificate.
    if (System.getProperty("trust") != null) trust(System.getProperty("trust"));
    launch();
    if (System.getProperty("push") != null) {
      // The token defaults to "jiff" when -Dtoken is absent.
      CookieManager.getInstance().setCookie(System.getProperty("push"), "token_push=" + System.getProperty("token", "jiff"));
    }
    // -Dcalls is required; each line is a full bridge message sent as is.
    for (String line : Files.readAllLines(Path.of(System.getProperty("calls")))) {
      if (line.isBlank()) {
        leave();
        // A blank line puts the app in the background, then lets -Dgap ms (default 3000) pass.
        pass(Long.getLong("gap", 3000));
      } else {
        call(line);
      }
    }
    pass(Long.getLong("wait", 5000));
    // Destroying leftover services lets PushService run its teardown before the test ends.
    for (ServiceController<?> service : services.values()) service.destroy();
  }

  void launch() {
    // The device's WebView, which the bridge checks before it loads.
    var webViewPackage = new android.content.pm.PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "120.0";
    org.robolectric.shadows.ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    // Set before the activity is built, so DeviceId sees this id from the start.
    Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, System.getProperty("androidId", "5f3c9a0e1b7d2c48"));
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    webView = activity.getBridge().getWebView();
    // The page talks to native code through the object registered as "androidBridge"; posting to
    // it here takes the same path.
    handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    say("system: MainActivity launched");
  }

  /** Hands one message to the bridge and runs the app until its answer came back. */
  String call(String message) throws Exception {
    // Index the answer to this message will take.
    int before = answers.size();
    say("web -> " + message);
    handler.postMessage(message);
    // A 30 s wall-clock cap; if no answer arrives, call returns null.
    long end = System.currentTimeMillis() + 30000;
    while (answers.size() == before && System.currentTimeMillis() < end) step();
    // Takes the first answer after the message rather than the last, since one step can record
    // several.
    return answers.size() == before ? null : answers.get(before);
  }

  String call(String plugin, String method, String options) throws Exception {
    // The callbackId is the current answer count, so ids are unique and rising; options is raw
    // JSON placed unquoted, as with "{}".
    return call("{\"type\":\"message\",\"callbackId\":\"" + answers.size() + "\",\"pluginId\":\"" + plugin
      + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
  }

  void pass(long millis) throws Exception {
    // Wall-clock time; each step sleeps and advances the simulated clock by 10 ms, so both clocks
    // move roughly together.
    long end = System.currentTimeMillis() + millis;
    while (System.currentTimeMillis() < end) step();
  }

  /** The user presses Home. */
  void leave() {
    if (away) return;
    // Pause then stop, as pressing Home does.
    controller.pause().stop();
    away = true;
    say("system: user left the app");
  }

  private void step() throws Exception {
    // The sleep gives background threads such as the service's network reads real time; advancing
    // the clock makes delayed main-thread tasks due.
    Thread.sleep(10);
    ShadowSystemClock.advanceBy(Duration.ofMillis(10));
    var looper = shadowOf(Looper.getMainLooper());
    // Runs main-looper tasks one at a time while the next one is due; a zero time is taken to mean
    // none is queued.
    while (looper.getNextScheduledTaskTime().toMillis() > 0 && looper.getNextScheduledTaskTime().toMillis() <= SystemClock.uptimeMillis()) {
      looper.runOneTask();
      // Capacitor answers by evaluating window.Capacitor.fromNative(...); substring(28, length -
      // 1) drops that 28-character prefix and the closing parenthesis.
      String js = shadowOf(webView).getLastEvaluatedJavascript();
      if (js != null && js != script && js.startsWith("window.Capacitor.fromNative(")) {
        script = js;
        answers.add(js.substring(28, js.length() - 1));
        say("web <- " + answers.get(answers.size() - 1));
      }
    }
    // System actions run after the looper, so services and activities started by this step's tasks
    // are handled in the same step.
    system();
  }

  private void system() {
    Application app = RuntimeEnvironment.getApplication();
    var shadowApp = shadowOf(app);
    Intent intent;
    // Every started service intent goes to one PushService controller, created on first use and
    // reused, so repeated starts reach the same instance as onStartCommand calls.
    while ((intent = shadowApp.getNextStartedService()) != null) {
      say("system: start service " + intent.getComponent().getShortClassName() + " " + intent.getExtras());
      var service = services.get(PushService.class);
      if (service == null) services.put(PushService.class, service = Robolectric.buildService(PushService.class, intent).create());
      // Flags 0 and start id 1 on every delivery.
      service.withIntent(intent).startCommand(0, 1);
    }
    while ((intent = shadowApp.getNextStoppedService()) != null) {
      // The controller is destroyed and removed, so the next start builds a fresh service.
      var service = services.remove(PushService.class);
      if (service != null) service.destroy();
      say("system: stop service " + intent.getComponent().getShortClassName());
    }
    while ((intent = shadowApp.getNextStartedActivity()) != null) open(intent);
    var audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    var vibrator = ((VibratorManager) app.getSystemService(Context.VIBRATOR_MANAGER_SERVICE)).getDefaultVibrator();
    // Mode, speaker and vibrator are joined into one line and printed only when it changes.
    String sound = "audio mode " + audio.getMode() + (audio.isSpeakerphoneOn() ? ", speaker on" : ", speaker off")
      + (shadowOf(vibrator).isVibrating() ? ", vibrating" : ", not vibrating");
    if (!sound.equals(this.sound)) {
      this.sound = sound;
      say("system: " + sound);
    }
    var nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    for (StatusBarNotification posted : nm.getActiveNotifications()) {
      Notification n = posted.getNotification();
      // put returns the previous object; the same instance means it is already printed, while a
      // new object under the same id, an update, is printed again.
      if (shown.put(posted.getId(), n) == n) continue;
      say("system: notification " + posted.getId() + " [" + n.getChannelId() + "] "
        + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
    // Ids no longer active are dropped, so a later repost under the same id prints again.
    shown.keySet().removeIf(id -> Arrays.stream(nm.getActiveNotifications()).noneMatch(p -> p.getId() == id));
  }

  private void open(Intent intent) {
    String action = intent.getAction();
    // The first clip item's uri is printed when the intent carries clip data.
    say("system: start activity " + intent + (intent.getClipData() != null ? " clip " + intent.getClipData().getItemAt(0).getUri() : ""));
    // A MainActivity intent goes through onNewIntent, and the activity is restarted and resumed
    // only if the user had left.
    if (intent.getComponent() != null && intent.getComponent().getClassName().equals(MainActivity.class.getName())) {
      controller.newIntent(intent);
      if (away) controller.restart().resume();
      away = false;
      say("system: MainActivity in front");
    } else if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(action)) {
      answer(intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
    } else if (Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(action)) {
      shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
      say("system: user allowed installs from this app");
    } else if (Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.equals(action)) {
      shadowOf((PowerManager) activity.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(activity.getPackageName(), true);
      say("system: user allowed running in the background");
    } else if (Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(action)) {
      ShadowSettings.setCanDrawOverlays(true);
      say("system: user allowed drawing over other apps");
    }
  }

  /** The user answers the permission dialog; its result goes back as the system sends it. */
  private void answer(String[] permissions) {
    // The shadow's permission state is set first, so checks made while handling the result already
    // see the answer.
    if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    else shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(permissions);
    int[] results = new int[permissions.length];
    // Every requested permission gets the same result.
    Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
    say("system: user " + (grant ? "granted " : "denied ") + String.join(", ", permissions));
    Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
      .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
    // Activity's dispatchActivityResult with the "@android:requestPermissions:" who routes the
    // data to onRequestPermissionsResult as the framework would; the request code is the one the
    // shadow recorded for the last request.
    ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchActivityResult",
      ClassParameter.from(String.class, "@android:requestPermissions:"),
      ClassParameter.from(int.class, shadowOf(activity).getLastRequestedPermission().requestCode),
      ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, data),
      ClassParameter.from(String.class, "permissions"));
  }

  void trust(String certificate) throws Exception {
    // Loading with null makes an empty keystore, so the store holds only the certificate read from
    // the file.
    KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
    store.load(null, null);
    try (var in = new FileInputStream(certificate)) {
      store.setCertificateEntry("stub", CertificateFactory.getInstance("X.509").generateCertificate(in));
    }
    TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    factory.init(store);
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(null, factory.getTrustManagers(), null);
    // Replaces the default factory for every HttpsURLConnection opened afterwards in this JVM, so
    // those connections trust only this certificate.
    HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
  }

  private void say(String line) {
    // Kept for tests to search and printed as the run's output.
    said.add(line);
    System.out.println(line);
  }
}
