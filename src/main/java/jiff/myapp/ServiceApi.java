/*
 * Static wrappers around platform calls that exist only on newer API levels, annotated so lint
 * accepts them. PushService checks the SDK level before the foreground and channel calls it makes.
 */
package jiff.myapp;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.Service;
import android.media.AudioFocusRequest;
import android.os.Build;

public final class ServiceApi {

  @TargetApi(Build.VERSION_CODES.N)
  public static void stopForeground(Service service, int flags) {
    service.stopForeground(flags);
  }

  /**
   * Passes the foreground service type, which PushService supplies on API 34 and later.
   */
  @TargetApi(Build.VERSION_CODES.Q)
  public static void startForeground(Service service, int id, Notification notification, int type) {
    service.startForeground(id, notification, type);
  }

  @SuppressLint("NewApi")
  public static AudioFocusRequest.Builder newAudioFocusRequestBuilder(int focus) {
    return new AudioFocusRequest.Builder(focus);
  }

  @TargetApi(Build.VERSION_CODES.O)
  public static NotificationChannel createChannel(String id, CharSequence name, int importance) {
    return new NotificationChannel(id, name, importance);
  }

  @TargetApi(Build.VERSION_CODES.O_MR1)
  public static void setShowWhenLocked(MainActivity activity, boolean on) {
    activity.setShowWhenLocked(on);
  }

  @TargetApi(Build.VERSION_CODES.O_MR1)
  public static void setTurnScreenOn(MainActivity activity, boolean on) {
    activity.setTurnScreenOn(on);
  }

}
