/*
 * Gives the web layer native call and update support: notification, microphone and camera
 * permission requests, a ringtone with vibration, switching audio into communication mode and
 * back, the installed version, and installing an update APK. The ringtone, vibrator, audio and
 * focusRequest fields are shared across ring, talk, idle and quiet. talking records a mode change
 * so handleOnDestroy can undo it. install downloads over https into the cache and keeps the file
 * only if its package name and signing certificate match this app. It then hands the file to the
 * system installer through a FileProvider URI.
 */
package jiff.myapp;

import android.Manifest;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

@CapacitorPlugin(
  name = "PhoneCall",
  permissions = {
    @Permission(alias = "camera", strings = { Manifest.permission.CAMERA }),
    @Permission(alias = "microphone", strings = { Manifest.permission.RECORD_AUDIO }),
    @Permission(alias = "notifications", strings = { Manifest.permission.POST_NOTIFICATIONS })
  }
)
public class PhoneCallPlugin extends Plugin {
  private Ringtone ringtone;
  private Vibrator vibrator;
  private AudioManager audio;
  private AudioFocusRequest focusRequest;
  // Set by talk and cleared by idle; handleOnDestroy restores normal audio only while this is
  // true.
  private boolean talking;

  // Разрешение на уведомления запрашивается только начиная с Android 13
  @PluginMethod
  public void requestNotify(PluginCall call) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
      call.resolve(state());
      return;
    }
    if (getPermissionState("notifications") == PermissionState.GRANTED) {
      call.resolve(state());
      return;
    }
    // The result arrives in notifyCallback, which resolves with the same state map whether the
    // user granted or denied.
    requestPermissionForAlias("notifications", call, "notifyCallback");
  }

  @PermissionCallback
  private void notifyCallback(PluginCall call) {
    call.resolve(state());
  }

  // Микрофон нужен всегда, камера только для видеозвонка
  @PluginMethod
  public void requestMedia(PluginCall call) {
    // An absent "video" counts as true, so an audio-only call must pass false explicitly;
    // Boolean.TRUE.equals also turns a null into false.
    boolean video = Boolean.TRUE.equals(call.getBoolean("video", true));
    boolean mic = getPermissionState("microphone") == PermissionState.GRANTED;
    // For audio-only calls the camera counts as satisfied: video false with the microphone granted
    // resolves at once, even if the camera is denied.
    boolean cam = !video || getPermissionState("camera") == PermissionState.GRANTED;
    if (mic && cam) {
      call.resolve(state());
      return;
    }
    requestPermissionForAliases(video ? new String[] { "camera", "microphone" } : new String[] { "microphone" }, call, "mediaCallback");
  }

  @PermissionCallback
  private void mediaCallback(PluginCall call) {
    call.resolve(state());
  }

  // Рингтон и вибрация входящего звонка
  @PluginMethod
  public void ring(PluginCall call) {
    // Stops any earlier ringing first, so repeated ring calls do not stack players or vibrations.
    // Audio focus is then requested before playback starts.
    quiet();
    Context ctx = getContext();
    audio = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
    askFocus();
    Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
    // Falls back to the notification sound when there is no default ringtone; if getRingtone still
    // returns null, only vibration runs.
    if (uri == null) uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    ringtone = RingtoneManager.getRingtone(ctx, uri);
    if (ringtone != null) {
      ringtone.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
      // setLooping exists from API 28; on older versions the ringtone plays once.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ringtone.setLooping(true);
      ringtone.play();
    }
    vibrator = vibrator();
    if (vibrator != null) {
      // Два сигнала по 700 мс с паузами, повтор с начала
      long[] pattern = { 0, 700, 500, 700, 1200 };
      // Repeat index 0 loops the whole pattern until quiet cancels the vibrator.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0));
      else vibrator.vibrate(pattern, 0);
    }
    call.resolve();
  }

  @PluginMethod
  public void quiet(PluginCall call) {
    quiet();
    call.resolve();
  }

  // Разговор переключает поток звука Android из звонка в разговорный режим
  @PluginMethod
  public void talk(PluginCall call) {
    quiet();
    boolean speaker = Boolean.TRUE.equals(call.getBoolean("speaker", true));
    // audio is still null when talk is called without a prior ring, so it is fetched here.
    if (audio == null) audio = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
    if (audio != null) {
      audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
      audio.setSpeakerphoneOn(speaker);
      talking = true;
    }
    call.resolve();
  }

  @PluginMethod
  public void version(PluginCall call) {
    try {
      PackageInfo info = selfInfo();
      // getLongVersionCode exists from API 28; older versions read the int versionCode. Any
      // exception rejects with "version".
      long code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
      JSObject res = new JSObject();
      res.put("name", info.versionName == null ? "" : info.versionName);
      res.put("code", code);
      call.resolve(res);
    } catch (Exception e) {
      call.reject("version");
    }
  }

  // APK загружается в cache и открывается системным установщиком через FileProvider
  @PluginMethod
  public void install(PluginCall call) {
    String url = call.getString("url", "");
    // Only https URLs are accepted; an http link rejects with "url".
    if (url == null || !url.startsWith("https://")) {
      call.reject("url");
      return;
    }
    // From API 26, installing APKs needs this app's unknown-sources permission. The settings
    // screen is opened and the call rejects with "permission", so the caller must call install
    // again after the user allows it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getContext().getPackageManager().canRequestPackageInstalls()) {
      Intent allow = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getContext().getPackageName()));
      allow.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getContext().startActivity(allow);
      call.reject("permission");
      return;
    }
    try {
      // The fixed file name means each download overwrites the previous one in the cache
      // directory.
      File file = new File(getContext().getCacheDir(), "jiff-update.apk");
      download(url, file);
      // A mismatch deletes the file and falls into the catch, so the caller sees "install" rather
      // than a separate signature error.
      if (!signedLikeSelf(file)) {
        file.delete();
        throw new Exception("signature");
      }
      // The authority is the package name plus ".fileprovider"; if no provider matches it,
      // getUriForFile throws and the call rejects with "install".
      Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", file);
      Intent install = new Intent(Intent.ACTION_VIEW);
      install.setDataAndType(uri, "application/vnd.android.package-archive");
      // The ClipData holding the URI, together with FLAG_GRANT_READ_URI_PERMISSION, gives the
      // installer read access to the content URI.
      install.setClipData(ClipData.newRawUri("", uri));
      install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
      Runnable start = () -> getContext().startActivity(install);
      // The installer is started on the UI thread when an activity is attached; the download above
      // ran on the thread that invoked the plugin method.
      if (getActivity() != null) getActivity().runOnUiThread(start);
      else start.run();
      call.resolve();
    } catch (Exception e) {
      call.reject("install");
    }
  }

  @PluginMethod
  public void idle(PluginCall call) {
    quiet();
    // Unlike handleOnDestroy, idle resets the speaker and mode whenever audio is known, even if
    // talk was never called.
    if (audio != null) {
      audio.setSpeakerphoneOn(false);
      audio.setMode(AudioManager.MODE_NORMAL);
    }
    talking = false;
    call.resolve();
  }

  @Override
  protected void handleOnDestroy() {
    quiet();
    if (talking && audio != null) {
      audio.setSpeakerphoneOn(false);
      audio.setMode(AudioManager.MODE_NORMAL);
      talking = false;
    }
  }

  // Один метод тишины используется и при старте, и при закрытии, и при остановке звонка
  private void quiet() {
    // Each resource is nulled after release, so repeated quiet calls only abandon audio focus
    // again.
    if (ringtone != null) {
      if (ringtone.isPlaying()) ringtone.stop();
      ringtone = null;
    }
    if (vibrator != null) {
      vibrator.cancel();
      vibrator = null;
    }
    dropFocus();
  }

  // Системный вибратор с учётом версии Android
  private Vibrator vibrator() {
    Context ctx = getContext();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      VibratorManager manager = (VibratorManager) ctx.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
      return manager == null ? null : manager.getDefaultVibrator();
    }
    return (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
  }

  private void askFocus() {
    if (audio == null) return;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      AudioAttributes attrs = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
      // Transient gain claims focus only for the ringing. The request is kept so dropFocus
      // abandons the same object.
      focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT).setAudioAttributes(attrs).build();
      audio.requestAudioFocus(focusRequest);
      return;
    }
    audio.requestAudioFocus(null, AudioManager.STREAM_RING, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
  }

  private void dropFocus() {
    if (audio == null) return;
    // With a stored request on API 26+, that request is abandoned. Otherwise the legacy call with
    // a null listener runs, matching the null listener askFocus uses below API 26.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      if (focusRequest != null) {
        audio.abandonAudioFocusRequest(focusRequest);
        focusRequest = null;
        return;
      }
    }
    audio.abandonAudioFocus(null);
  }

  private PackageInfo selfInfo() throws Exception {
    PackageManager pm = getContext().getPackageManager();
    String name = getContext().getPackageName();
    // From API 33, flags are passed as PackageInfoFlags; earlier versions use the int overload.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return pm.getPackageInfo(name, PackageManager.PackageInfoFlags.of(0));
    return pm.getPackageInfo(name, 0);
  }

  // Обновление должно быть тем же приложением, подписанным тем же ключом
  private boolean signedLikeSelf(File file) throws Exception {
    PackageManager pm = getContext().getPackageManager();
    String name = getContext().getPackageName();
    String path = file.getAbsolutePath();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      PackageInfo apk = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNING_CERTIFICATES);
      // Rejects an archive that cannot be parsed or whose package name differs from this app's.
      if (apk == null || !name.equals(apk.packageName) || apk.signingInfo == null) return false;
      SigningInfo info = apk.signingInfo;
      boolean multiple = info.hasMultipleSigners();
      // With several signers, every signer must be one this app has. With a single signer, its
      // certificate history is checked, and any one known certificate in it is enough.
      Signature[] signers = multiple ? info.getApkContentsSigners() : info.getSigningCertificateHistory();
      if (signers == null || signers.length == 0) return false;
      boolean any = false;
      for (Signature signer : signers) {
        boolean known = pm.hasSigningCertificate(name, signer.toByteArray(), PackageManager.CERT_INPUT_RAW_X509);
        // With two signers where only the first is known, the loop returns false at the second; a
        // single-signer history of [old, new] where only old matches returns true through any.
        if (multiple && !known) return false;
        any |= known;
      }
      return any;
    }
    PackageInfo apk = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
    if (apk == null || !name.equals(apk.packageName) || apk.signatures == null || apk.signatures.length == 0) return false;
    // Before API 28, the archive's signature set must equal the installed app's set exactly,
    // ignoring order.
    PackageInfo self = pm.getPackageInfo(name, PackageManager.GET_SIGNATURES);
    if (self.signatures == null) return false;
    return new HashSet<>(Arrays.asList(apk.signatures)).equals(new HashSet<>(Arrays.asList(self.signatures)));
  }

  private void download(String address, File target) throws Exception {
    HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
    // Redirects are followed, so the status check below sees the final response.
    conn.setInstanceFollowRedirects(true);
    // 15 s to connect; the 120 s read timeout applies to each blocking read, not to the whole
    // download.
    conn.setConnectTimeout(15000);
    conn.setReadTimeout(120000);
    conn.connect();
    int code = conn.getResponseCode();
    // A non-2xx status such as 404 throws before the output file is opened, so any earlier cached
    // APK is left in place.
    if (code < 200 || code >= 300) {
      conn.disconnect();
      throw new Exception("download");
    }
    // Copies in 8 KiB chunks; both streams are closed and the connection is dropped even if a read
    // fails, which throws out of install before the signature check.
    try (InputStream input = conn.getInputStream(); FileOutputStream output = new FileOutputStream(target)) {
      byte[] buffer = new byte[8192];
      int read;
      while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
    } finally {
      conn.disconnect();
    }
  }

  private JSObject state() {
    JSObject res = new JSObject();
    // String.valueOf also turns a null permission state into the string "null", so all three keys
    // are always present.
    res.put("microphone", String.valueOf(getPermissionState("microphone")));
    res.put("camera", String.valueOf(getPermissionState("camera")));
    res.put("notifications", String.valueOf(getPermissionState("notifications")));
    return res;
  }
}
