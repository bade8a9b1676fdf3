/*
 * Starts PushService again with its saved settings after the device restarts or the app is
 * updated, when PushService.restore finds it was on.
 */
package jiff.myapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

public class RestoreReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    Intent start = PushService.restore(context);
    if (start != null) ContextCompat.startForegroundService(context, start);
  }
}
