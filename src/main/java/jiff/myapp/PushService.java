/*
 * Keeps a foreground service holding a long-lived server-sent-events connection and turns its
 * events into notifications and incoming-call alerts. onStartCommand reads settings from the
 * intent, saves them, goes foreground and starts one background thread running loop, which calls
 * pull repeatedly. pull reads the token_push cookie through cookie and pushCookie, then streams
 * lines and hands each finished event to show. A call event stores its data for takeCall and runs
 * bring to ring, wake the screen and open MainActivity. Static state (visible, notices,
 * pendingCall, ringtone, vibrator) is shared with callers outside the service through shown,
 * notice, lift, takeCall, quiet and disable.
 */
package jiff.myapp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

public class PushService extends Service {

  /**
   * Preferences file holding "on", "url" and the text and sound settings; save writes it, restore
   * and lift read it.
   */
  private static final String PREFS = "jiff_push";
  private static final String CHANNEL_SOUND = "jiff_messages_sound";
  private static final String CHANNEL_QUIET = "jiff_messages_quiet";
  private static final String CHANNEL_ONGOING = "jiff_push_ongoing";
  private static final String CHANNEL_CALL = "jiff_calls";
  /**
   * Fixed ids, so each start replaces the same ongoing notification and quiet can cancel the call
   * notification; message ids are always 2000 or higher, so they cannot take these values.
   */
  private static final int ONGOING_ID = 41;
  private static final int CALL_ID = 42;
  private static final Handler main = new Handler(Looper.getMainLooper());
  /**
   * One shared Runnable instance, so removeCallbacks can cancel the pending 45 s ring timeout.
   */
  private static final Runnable stopRing = PushService::quiet;
  /**
   * Ids of posted message notifications; both the stream thread and shown touch it, so all access
   * synchronizes on the list.
   */
  private static final ArrayList<Integer> notices = new ArrayList<>();
  /**
   * Running instance, set in onCreate and cleared in onDestroy only if it is still this one; lift
   * delegates to it.
   */
  private static PushService live;
  /**
   * True while the app UI is shown; show, notice and lift return early while it is set.
   */
  private static volatile boolean visible;
  /**
   * Raw call JSON held until takeCall hands it over.
   */
  private static volatile String pendingCall;
  private static Ringtone ringtone;
  private static Vibrator vibrator;
  /**
   * Application context for the static methods; stays null until onCreate, notice or lift has run.
   */
  private static Context appContext;

  /**
   * Cleared by onDestroy; the stream thread checks it between steps so it stops instead of
   * reconnecting.
   */
  private volatile boolean running;
  /**
   * Current stream connection, published so read and onDestroy can disconnect it from another
   * thread, which unblocks readLine.
   */
  private volatile HttpURLConnection connection;
  /**
   * Limits the WebView cookie warm-up to one attempt per instance.
   */
  private boolean warmed;
  private Thread thread;
  private String url = "";
  private String title = "jiff";
  private String message = "Новое сообщение";
  private String call = "Входящий звонок";
  private String auth = "Код подтверждения: {{code}}";
  private String ongoing = "Уведомления о сообщениях включены";
  private String channel = "Сообщения";
  private boolean sound = true;
  private boolean callSound = true;

  /**
   * Becoming visible cancels every tracked message notification and forgets its id; becoming
   * invisible only clears the flag.
   */
  static void shown(boolean active) {
    visible = active;
    if (!active || appContext == null) return;
    var nm = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm == null) return;
    synchronized (notices) {
      for (var id : notices) nm.cancel(id);
      notices.clear();
    }
  }

  /**
   * Stops ringing, removes the call notification and clears "url", so restore returns null
   * afterwards.
   */
  static void disable(Context context) {
    quiet();
    context.getSharedPreferences(PREFS, MODE_PRIVATE)
      .edit()
      .putBoolean("on", false)
      .remove("url")
      .apply();
  }

  /**
   * Returns null unless "on" is set and a non-empty url is stored; otherwise builds a start intent
   * carrying every saved setting with the same defaults as the fields.
   */
  static Intent restore(Context context) {
    var pref = context.getSharedPreferences(PREFS, MODE_PRIVATE);
    if (!pref.getBoolean("on", false)) return null;
    var target = pref.getString("url", "");
    if (target == null || target.isEmpty()) return null;
    var intent = new Intent(context, PushService.class);
    intent.putExtra("url", target);
    intent.putExtra("title", pref.getString("title", "jiff"));
    intent.putExtra("message", pref.getString("message", "Новое сообщение"));
    intent.putExtra("call", pref.getString("call", "Входящий звонок"));
    intent.putExtra("auth", pref.getString("auth", "Код подтверждения: {{code}}"));
    intent.putExtra("ongoing", pref.getString("ongoing", "Уведомления о сообщениях включены"));
    intent.putExtra("channel", pref.getString("channel", "Сообщения"));
    intent.putExtra("sound", pref.getBoolean("sound", true));
    intent.putExtra("callSound", pref.getBoolean("callSound", true));
    return intent;
  }

  /**
   * Hands the pending call over once; a second call returns "". It also stops ringing and removes
   * the call notification.
   */
  static String takeCall() {
    var call = pendingCall;
    pendingCall = null;
    quiet();
    return call == null ? "" : call;
  }

  /**
   * Ringtone and vibrator are cleared even when stop or cancel throws, and the call notification
   * is cancelled only once appContext is known.
   */
  static void quiet() {
    main.removeCallbacks(stopRing);
    if (ringtone != null) {
      try {
        if (ringtone.isPlaying()) ringtone.stop();
      } catch (Exception ignored) {}
      ringtone = null;
    }
    if (vibrator != null) {
      try {
        vibrator.cancel();
      } catch (Exception ignored) {}
      vibrator = null;
    }
    if (appContext == null) return;
    var nm = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm != null) nm.cancel(CALL_ID);
  }

  @Override public void onCreate() {
    super.onCreate();
    live = this;
    appContext = getApplicationContext();
  }

  /**
   * Repeated starts update settings but reuse a live thread. If going foreground throws, the
   * service stops and returns START_NOT_STICKY so it is not restarted. START_REDELIVER_INTENT
   * gives read the url again after a restart.
   */
  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    read(intent);
    if (!url.isEmpty()) save();
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
        ServiceApi.startForeground(this, ONGOING_ID, ongoing(), ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING);
      else startForeground(ONGOING_ID, ongoing());
    } catch (Exception e) {
      stopSelf();
      return START_NOT_STICKY;
    }
    running = true;
    if (thread == null || !thread.isAlive()) {
      thread = new Thread(this::loop, "jiff-push");
      thread.start();
    }
    return START_REDELIVER_INTENT;
  }

  @Override public IBinder onBind(Intent intent) { return null; }

  /**
   * running is cleared before disconnecting and interrupting, so the woken thread exits instead of
   * retrying.
   */
  @Override public void onDestroy() {
    if (live == this) live = null;
    running = false;
    var c = connection;
    if (c != null) c.disconnect();
    if (thread != null) thread.interrupt();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) stopForeground(STOP_FOREGROUND_REMOVE);
    else stopForeground(true);
    super.onDestroy();
  }

  /**
   * A null intent keeps all settings. A new url disconnects the current stream so loop reconnects
   * to it, while the same url leaves the stream alone. channels is rerun so channel names follow
   * the new texts.
   */
  private void read(Intent intent) {
    if (intent == null) return;
    var value = intent.getStringExtra("url");
    if (value != null && !value.isEmpty()) {
      if (!value.equals(url) && connection != null) connection.disconnect();
      url = value;
    }
    title = extra(intent, "title", title);
    message = extra(intent, "message", message);
    call = extra(intent, "call", call);
    auth = extra(intent, "auth", auth);
    ongoing = extra(intent, "ongoing", ongoing);
    channel = extra(intent, "channel", channel);
    sound = intent.getBooleanExtra("sound", sound);
    callSound = intent.getBooleanExtra("callSound", callSound);
    channels();
  }

  /**
   * Missing or blank values keep the fallback; for example "  " returns fallback.
   */
  private String extra(Intent intent, String name, String fallback) {
    var value = intent.getStringExtra(name);
    return value == null || value.trim().isEmpty() ? fallback : value;
  }

  // Reconnects to the event stream, doubling the pause up to 30 s.
  private void loop() {
    var delay = 2000;
    while (running) {
      try {
        // Only a pull that returns true resets the pause. Repeated failures sleep 2, 4, 8, 16,
        // then 30 s each time.
        if (pull()) delay = 2000;
      } catch (Exception ignored) {
        // A failed pull leaves the pause growing.
        if (!running) return;
      }
      if (!running) return;
      try {
        Thread.sleep(delay);
      } catch (InterruptedException ignored) {
        if (!running) return;
      }
      delay = Math.min(30000, delay * 2);
    }
  }

  /**
   * Returns false without connecting when there is no url or no token_push cookie. The 50 s read
   * timeout makes readLine throw after a silent gap, which loop treats as a failure. Returns true
   * when a 2xx stream ends normally.
   */
  private boolean pull() throws Exception {
    if (!running || url.isEmpty()) return false;
    var cookie = pushCookie(cookie(url));
    if (!running || cookie.isEmpty()) return false;
    var c = (HttpURLConnection) new URL(url).openConnection();
    c.setInstanceFollowRedirects(true);
    c.setConnectTimeout(15000);
    c.setReadTimeout(50000);
    c.setRequestProperty("Accept", "text/event-stream");
    // Asks for an uncompressed body.
    c.setRequestProperty("Accept-Encoding", "identity");
    c.setRequestProperty("Cache-Control", "no-cache");
    c.setRequestProperty("Cookie", "token_push=" + cookie);
    connection = c;
    try {
      var code = c.getResponseCode();
      if (code < 200 || code >= 300) return false;
      var reader = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
      var data = new StringBuilder();
      String line;
      while (running && (line = reader.readLine()) != null) {
        // Lines starting with ':' are keep-alive comments. Other fields such as event: or id: fall
        // through and are ignored. For example, "data: a", "data: b" and then an empty line give
        // show("a\nb").
        if (line.startsWith(":")) continue;
        if (line.startsWith("data:")) {
          if (data.length() > 0) data.append('\n');
          // substring(5) drops "data:"; trim also removes the optional space after the colon.
          data.append(line.substring(5).trim());
          continue;
        }
        if (line.isEmpty() && data.length() > 0) {
          show(data.toString());
          data.setLength(0);
        }
      }
      // An event still buffered when the stream ends is dropped.
      return true;
    } finally {
      c.disconnect();
      // Clears the field only if read has not already replaced it.
      if (connection == c) connection = null;
    }
  }

  /**
   * CookieManager is used on the main thread, so this posts the lookup and waits up to 3 s. On
   * timeout it returns whatever was set, usually "", and pull then skips connecting. The result is
   * the whole cookie header for url.
   */
  private String cookie(String url) {
    var value = new AtomicReference<>("");
    var done = new CountDownLatch(1);
    main.post(() -> {
      try {
        var manager = CookieManager.getInstance();
        manager.setAcceptCookie(true);
        manager.flush();
        var item = manager.getCookie(url);
        if ((item == null || item.isEmpty()) && !warmed) {
          warmed = true;
          // creating a WebView once loads the stored cookies
          try {
            new WebView(getApplicationContext()).destroy();
          } catch (Exception ignored) {}
          item = manager.getCookie(url);
        }
        value.set(item == null ? "" : item);
      } catch (Exception ignored) {
        value.set("");
      } finally {
        done.countDown();
      }
    });
    try {
      done.await(3, TimeUnit.SECONDS);
    } catch (InterruptedException ignored) {
      // While running, the interrupt is swallowed and the current value is returned; when
      // stopping, the flag is set again.
      if (!running) Thread.currentThread().interrupt();
    }
    return value.get();
  }

  // Picks the token_push value out of a cookie header.
  private String pushCookie(String input) {
    // For "a=1; token_push=xyz; b=2" it returns "xyz". Entries with no '=' or an empty name are
    // skipped, and the first match wins.
    if (input == null || input.isEmpty()) return "";
    for (var item : input.split(";")) {
      var text = item.trim();
      var separator = text.indexOf('=');
      if (separator <= 0) continue;
      if ("token_push".equals(text.substring(0, separator).trim()))
        return text.substring(separator + 1).trim();
    }
    return "";
  }

  /**
   * Posts a message notification from outside the service, using the same id scheme as show, so
   * notifications with the same tag replace each other. Nothing is posted while the UI is
   * visible.
   */
  static void notice(Context context, String title, String message, String tag, boolean sound) {
    if (visible || context == null) return;
    var app = context.getApplicationContext();
    appContext = app;
    var key = tag == null || tag.isEmpty() ? "jiff-message" : tag;
    // Masking the sign bit keeps the hash non-negative, giving ids from 2000 to 21999; a hash of
    // -5 gives 2147483643 % 20000 = 3643, so id 5643. Different keys can collide and replace each
    // other.
    var id = (key.hashCode() & 0x7fffffff) % 20000 + 2000;
    var n = new NotificationCompat.Builder(app, sound ? CHANNEL_SOUND : CHANNEL_QUIET)
      .setSmallIcon(R.drawable.ic_stat_jiff)
      .setContentTitle(title == null || title.isEmpty() ? "jiff" : title)
      .setContentText(message == null ? "" : message)
      .setStyle(new NotificationCompat.BigTextStyle().bigText(message == null ? "" : message))
      .setAutoCancel(true)
      .setCategory(NotificationCompat.CATEGORY_MESSAGE)
      .setPriority(sound ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_DEFAULT)
      .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
      .setContentIntent(PendingIntent.getActivity(app, 3, new Intent(app, MainActivity.class)
        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    if (sound) {
      n.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
      n.setVibrate(new long[]{0, 180, 80, 180});
    } else {
      n.setSilent(true);
    }
    var nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm == null) return;
    nm.notify(id, n.build());
    synchronized (notices) {
      if (!notices.contains(id)) notices.add(id);
    }
  }

  /**
   * With a live service, the call is delegated to bring, which also rings. Otherwise it posts the
   * call notification from saved preferences, relying on the channel for sound, and tries to open
   * MainActivity directly, ignoring any failure.
   */
  static void lift(Context context) {
    if (visible || context == null) return;
    var instance = live;
    if (instance != null) {
      instance.bring();
      return;
    }
    var app = context.getApplicationContext();
    appContext = app;
    var pref = app.getSharedPreferences(PREFS, MODE_PRIVATE);
    var intent = new Intent(app, MainActivity.class)
      .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
      .putExtra("call", true);
    // Request code 7 is shared with bring, so both reuse one PendingIntent, which
    // FLAG_UPDATE_CURRENT refreshes.
    var open = PendingIntent.getActivity(app, 7, intent,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    var allow = pref.getBoolean("callSound", true);
    var n = new NotificationCompat.Builder(app, allow ? CHANNEL_CALL : CHANNEL_QUIET)
      .setSmallIcon(R.drawable.ic_stat_jiff)
      .setContentTitle(pref.getString("title", "jiff"))
      .setContentText(pref.getString("call", "Входящий звонок"))
      .setCategory(NotificationCompat.CATEGORY_CALL)
      .setPriority(NotificationCompat.PRIORITY_MAX)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setOngoing(true)
      .setFullScreenIntent(open, true)
      .setContentIntent(open);
    if (!allow) n.setSilent(true);
    var nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm != null) nm.notify(CALL_ID, n.build());
    try {
      app.startActivity(intent);
    } catch (Exception ignored) {}
  }

  /**
   * Event JSON types: a missing type counts as "notification", unknown types are ignored, and any
   * parse error drops the event. Auth codes always alert regardless of the sound setting. The data
   * field's text is parsed as its own JSON object.
   */
  private void show(String raw) {
    if (visible) return;
    try {
      var item = new JSONObject(raw);
      var type = item.optString("type", "notification");
      String text;
      boolean alert;
      String key;
      if ("auth".equals(type)) {
        String code;
        try {
          code = new JSONObject(item.optString("data", "{}")).optString("code", "");
        } catch (Exception ignored) {
          code = "";
        }
        // Every "{{code}}" in the template is replaced; a missing code leaves an empty gap.
        text = auth.replace("{{code}}", code);
        alert = true;
        key = "jiff-auth";
      } else if ("call".equals(type)) {
        openCall(item.optString("data", ""));
        return;
      } else if ("notification".equals(type)) {
        alert = sound;
        text = message;
        key = "jiff-message";
        try {
          var data = new JSONObject(item.optString("data", "{}"));
          var id = data.optString("mid", "");
          // A mid gives each message its own id so messages stack; without one, they all share one
          // id and replace each other.
          if (!id.isEmpty()) key = "jiff-" + id;
        } catch (Exception ignored) {}
      } else {
        return;
      }
      var id = (key.hashCode() & 0x7fffffff) % 20000 + 2000;
      var n = new NotificationCompat.Builder(this, alert ? CHANNEL_SOUND : CHANNEL_QUIET)
        .setSmallIcon(R.drawable.ic_stat_jiff)
        .setContentTitle(title)
        .setContentText(text)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
        .setAutoCancel(true)
        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
        .setPriority(alert ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_DEFAULT)
        .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
        .setContentIntent(open());
      if (alert) {
        n.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        n.setVibrate(new long[]{0, 180, 80, 180});
      } else {
        n.setSilent(true);
      }
      var nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      if (nm == null) return;
      nm.notify(id, n.build());
      synchronized (notices) {
        if (!notices.contains(id)) notices.add(id);
      }
    } catch (Exception ignored) {}
  }

  /**
   * Low priority and alerting only once, so restarts refresh it quietly; tapping it opens
   * MainActivity.
   */
  private Notification ongoing() {
    return new NotificationCompat.Builder(this, CHANNEL_ONGOING)
      .setSmallIcon(R.drawable.ic_stat_jiff)
      .setContentTitle(title)
      .setContentText(ongoing)
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setCategory(NotificationCompat.CATEGORY_SERVICE)
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .setContentIntent(open())
      .build();
  }

  /**
   * Request code 0 and FLAG_UPDATE_CURRENT make every message and ongoing notification share one
   * PendingIntent.
   */
  private PendingIntent open() {
    var intent = new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  /**
   * Creates four channels on API 26 and later, rerun on each read so names follow current texts;
   * the system keeps the sound and vibration a channel had when it was first created. The sound
   * and quiet channels show the same name.
   */
  private void channels() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    var nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm == null) return;
    var sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    var attrs = new AudioAttributes.Builder()
      .setUsage(AudioAttributes.USAGE_NOTIFICATION)
      .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
      .build();
    var main = ServiceApi.createChannel(CHANNEL_SOUND, channel, NotificationManager.IMPORTANCE_HIGH);
    main.setSound(sound, attrs);
    main.enableVibration(true);
    main.setVibrationPattern(new long[]{0, 180, 80, 180});
    main.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
    var quiet = ServiceApi.createChannel(CHANNEL_QUIET, channel, NotificationManager.IMPORTANCE_DEFAULT);
    quiet.setSound(null, null);
    quiet.enableVibration(false);
    var bg = ServiceApi.createChannel(CHANNEL_ONGOING, title, NotificationManager.IMPORTANCE_LOW);
    bg.setSound(null, null);
    bg.enableVibration(false);
    bg.setShowBadge(false);
    var ringSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
    var ringAttrs = new AudioAttributes.Builder()
      .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
      .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
      .build();
    var call = ServiceApi.createChannel(CHANNEL_CALL, this.call, NotificationManager.IMPORTANCE_HIGH);
    call.setSound(ringSound, ringAttrs);
    call.enableVibration(true);
    call.setVibrationPattern(new long[]{0, 700, 500, 700});
    call.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    nm.createNotificationChannel(main);
    nm.createNotificationChannel(quiet);
    nm.createNotificationChannel(bg);
    nm.createNotificationChannel(call);
  }

  /**
   * Marks the service on and stores every setting for restore; apply writes asynchronously.
   */
  private void save() {
    getSharedPreferences(PREFS, MODE_PRIVATE)
      .edit()
      .putBoolean("on", true)
      .putString("url", url)
      .putString("title", title)
      .putString("message", message)
      .putString("call", call)
      .putString("auth", auth)
      .putString("ongoing", ongoing)
      .putString("channel", channel)
      .putBoolean("sound", sound)
      .putBoolean("callSound", callSound)
      .apply();
  }

  /**
   * Ignores calls without a non-empty userId or an offer key; otherwise keeps the raw text for
   * takeCall before alerting.
   */
  private void openCall(String raw) {
    if (raw == null || raw.isEmpty()) return;
    try {
      var data = new JSONObject(raw);
      if (data.optString("userId", "").isEmpty() || !data.has("offer")) return;
      pendingCall = raw;
    } catch (Exception ignored) {
      return;
    }
    bring();
  }

  /**
   * Posts the ongoing full-screen call notification under CALL_ID, wakes the screen, rings when
   * callSound is set, then tries to open MainActivity with call=true.
   */
  private void bring() {
    var intent = new Intent(this, MainActivity.class)
      .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
      .putExtra("call", true);
    var open = PendingIntent.getActivity(this, 7, intent,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    var n = new NotificationCompat.Builder(this, callSound ? CHANNEL_CALL : CHANNEL_QUIET)
      .setSmallIcon(R.drawable.ic_stat_jiff)
      .setContentTitle(title)
      .setContentText(call)
      .setCategory(NotificationCompat.CATEGORY_CALL)
      .setPriority(NotificationCompat.PRIORITY_MAX)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setOngoing(true)
      .setAutoCancel(false)
      .setFullScreenIntent(open, true)
      .setContentIntent(open);
    if (!callSound) n.setSilent(true);
    var nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm != null) nm.notify(CALL_ID, n.build());
    wakeScreen();
    if (callSound) ring();
    try {
      startActivity(intent);
    } catch (Exception ignored) {}
  }

  private void wakeScreen() {
    try {
      var power = (PowerManager) getSystemService(Context.POWER_SERVICE);
      if (power == null) return;
      var lock = power.newWakeLock(
        PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
        PowerManager.ACQUIRE_CAUSES_WAKEUP,
        "jiff:call");
      // The 3000 ms timeout releases the lock by itself.
      lock.acquire(3000);
    } catch (Exception ignored) {}
  }

  /**
   * Work runs on the main thread. hush stops any earlier ring first, so only one ringtone plays,
   * and the notification sound stands in when no ringtone is set. Removing the old timeout makes
   * the 45 s count from the latest call.
   */
  private void ring() {
    main.removeCallbacks(stopRing);
    main.post(() -> {
      hush();
      var uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
      if (uri == null) uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
      ringtone = RingtoneManager.getRingtone(this, uri);
      if (ringtone != null) {
        ringtone.setAudioAttributes(new AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
          .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
          .build());
        // Looping exists only on API 28 and later; earlier versions play the tone once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ringtone.setLooping(true);
        ringtone.play();
      }
      vibrator = buzz();
      if (vibrator != null) {
        var pattern = new long[]{0, 700, 500, 700, 1200};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          // Repeat index 0 loops the whole pattern: 700 ms on, 500 off, 700 on, 1200 off.
          vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0));
        } else {
          vibrator.vibrate(pattern, 0);
        }
      }
    });
    // ringing stops by itself after 45 s
    main.postDelayed(stopRing, 45000);
  }

  /**
   * Stops sound and vibration but keeps the timeout and the call notification, unlike quiet.
   */
  private static void hush() {
    if (ringtone != null) {
      try { if (ringtone.isPlaying()) ringtone.stop(); } catch (Exception ignored) {}
      ringtone = null;
    }
    if (vibrator != null) {
      try { vibrator.cancel(); } catch (Exception ignored) {}
      vibrator = null;
    }
  }

  /**
   * Uses VibratorManager on API 31 and later, and the older vibrator service before that.
   */
  private Vibrator buzz() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      var manager = (VibratorManager) getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
      return manager == null ? null : manager.getDefaultVibrator();
    }
    return (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
  }
}
