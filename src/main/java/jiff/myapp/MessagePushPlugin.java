/*
 * Bridges the web layer to PushService. start checks the events URL and notification permission,
 * then starts the foreground service with the URL, display texts and sound flags as intent extras.
 * notice, lift, takeCall and stop forward to PushService. prepare opens at most one system
 * settings screen per call, trying battery optimization, full-screen intents, overlays and a
 * manufacturer autostart screen in that order. Each launched screen is recorded in the private
 * "jiff_push" preferences, so repeated prepare calls move down the list and do not show the same
 * screen again.
 */
package jiff.myapp;

import android.Manifest;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.webkit.CookieManager;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "MessagePush")
public class MessagePushPlugin extends Plugin {
  @PluginMethod
  public void start(PluginCall call) {
    String url = call.getString("url", "");
    if (url == null || (!url.startsWith("https://") && !url.startsWith("http://")) || !url.contains("/push/events")) {
      call.reject("url");
      return;
    }

    JSObject res = new JSObject();
    // A missing notification permission resolves with ok false instead of rejecting, so the caller
    // can request permission and call start again.
    if (!granted()) {
      res.put("ok", false);
      call.resolve(res);
      return;
    }

    Intent intent = new Intent(getContext(), PushService.class);
    intent.putExtra("url", url);
    // text() replaces missing or blank values with these defaults, so every string extra the
    // service receives is non-empty.
    intent.putExtra("title", text(call, "title", "jiff"));
    intent.putExtra("message", text(call, "message", "Новое сообщение"));
    intent.putExtra("call", text(call, "call", "Входящий звонок"));
    intent.putExtra("auth", text(call, "auth", "Код подтверждения: {{code}}"));
    intent.putExtra("ongoing", text(call, "ongoing", "Уведомления о сообщениях включены"));
    intent.putExtra("channel", text(call, "channel", "Сообщения"));
    intent.putExtra("sound", call.getBoolean("sound", true));
    intent.putExtra("callSound", call.getBoolean("callSound", true));
    // Writes the WebView's cookie store to persistent storage before the service starts; any
    // failure is swallowed so the service still starts.
    try { CookieManager.getInstance().flush(); } catch (Exception ignored) {}
    // On API 26+ this uses startForegroundService, which requires the started service to promote
    // itself to the foreground shortly after starting.
    ContextCompat.startForegroundService(getContext(), intent);
    res.put("ok", true);
    call.resolve(res);
  }

  @PluginMethod
  public void prepare(PluginCall call) {
    Context ctx = getContext();
    // Each ask method returns true only when it actually launched a settings screen. So one call
    // shows at most one screen, and the next call skips items that are already satisfied or
    // already asked.
    if (askBattery(ctx)) {
      call.resolve();
      return;
    }
    if (askScreen(ctx)) {
      call.resolve();
      return;
    }
    if (askOverlay(ctx)) {
      call.resolve();
      return;
    }
    askAutostart(ctx);
    call.resolve();
  }

  @PluginMethod
  public void notice(PluginCall call) {
    PushService.notice(getContext(), text(call, "title", "jiff"), text(call, "body", ""), text(call, "tag", "jiff-message"), call.getBoolean("sound", true));
    call.resolve();
  }

  @PluginMethod
  public void lift(PluginCall call) {
    PushService.lift(getContext());
    call.resolve();
  }

  @PluginMethod
  public void takeCall(PluginCall call) {
    JSObject res = new JSObject();
    res.put("payload", PushService.takeCall());
    call.resolve(res);
  }

  @PluginMethod
  public void stop(PluginCall call) {
    PushService.disable(getContext());
    getContext().stopService(new Intent(getContext(), PushService.class));
    call.resolve();
  }

  // Проверка разрешения на уведомления для текущей версии Android
  private boolean granted() {
    // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions count as
    // granted.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true;
    return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
  }

  private String text(PluginCall call, String key, String fallback) {
    String value = call.getString(key, fallback);
    // For key "title", a value of "   " returns the fallback "jiff", while "Hi" is returned
    // unchanged.
    if (value == null || value.trim().isEmpty()) return fallback;
    return value;
  }

  private boolean askBattery(Context ctx) {
    PowerManager power = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
    // An app already exempt from battery optimization, or a missing power service, returns false
    // so prepare moves on to the next item.
    if (power == null || power.isIgnoringBatteryOptimizations(ctx.getPackageName())) return false;
    if (asked(ctx, "asked_battery")) return false;
    Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
    intent.setData(Uri.parse("package:" + ctx.getPackageName()));
    return launch(ctx, intent, "asked_battery");
  }

  private boolean askScreen(Context ctx) {
    // canUseFullScreenIntent exists only from API 34; below that there is nothing to ask for.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return false;
    NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    if (manager == null || manager.canUseFullScreenIntent()) return false;
    if (asked(ctx, "asked_screen")) return false;
    Intent intent = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT);
    intent.setData(Uri.parse("package:" + ctx.getPackageName()));
    return launch(ctx, intent, "asked_screen");
  }

  private boolean askOverlay(Context ctx) {
    if (Settings.canDrawOverlays(ctx)) return false;
    if (asked(ctx, "asked_overlay")) return false;
    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + ctx.getPackageName()));
    return launch(ctx, intent, "asked_overlay");
  }

  private void askAutostart(Context ctx) {
    if (asked(ctx, "asked_autostart")) return;
    // The lowercased manufacturer name is matched by substring against a few brands. Each match
    // selects the package and activity of that vendor's autostart settings screen.
    String vendor = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase();
    String[] target = null;
    if (vendor.contains("xiaomi") || vendor.contains("redmi") || vendor.contains("poco")) {
      target = new String[] { "com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity" };
    } else if (vendor.contains("huawei") || vendor.contains("honor")) {
      target = new String[] { "com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity" };
    } else if (vendor.contains("oppo") || vendor.contains("realme")) {
      target = new String[] { "com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity" };
    } else if (vendor.contains("vivo")) {
      target = new String[] { "com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity" };
    }
    // With no matching brand, the key is marked at once so later prepare calls skip this check.
    if (target == null) {
      mark(ctx, "asked_autostart");
      return;
    }

    Intent intent = new Intent();
    intent.setComponent(new ComponentName(target[0], target[1]));
    // If the vendor activity cannot be started, the key is still marked so the failing launch is
    // not retried on every prepare call.
    if (!launch(ctx, intent, "asked_autostart")) mark(ctx, "asked_autostart");
  }

  private boolean launch(Context ctx, Intent intent, String key) {
    try {
      // FLAG_ACTIVITY_NEW_TASK lets startActivity work from a context that may not be an activity.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      ctx.startActivity(intent);
      // The key is marked only after startActivity returns normally; an exception such as a
      // missing target activity leaves it unmarked and returns false.
      mark(ctx, key);
      return true;
    } catch (Exception ignored) {
      return false;
    }
  }

  private boolean asked(Context ctx, String key) {
    // Flags default to false, so each screen counts as not yet asked until mark stores true;
    // clearing app data resets them.
    return ctx.getSharedPreferences("jiff_push", Context.MODE_PRIVATE).getBoolean(key, false);
  }

  private void mark(Context ctx, String key) {
    ctx.getSharedPreferences("jiff_push", Context.MODE_PRIVATE).edit().putBoolean(key, true).apply();
  }
}
