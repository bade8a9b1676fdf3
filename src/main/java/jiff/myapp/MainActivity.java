/*
 * Hosts the Capacitor bridge and registers the app's native plugins. It tells PushService whether
 * the activity is in the foreground on create, resume and pause. For an intent with a true "call"
 * extra, it lets the window show over the lock screen and turn the screen on.
 */
package jiff.myapp;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  // Регистрация нативных плагинов
  @Override
  public void onCreate(Bundle state) {
    // Plugins are registered before super.onCreate so the bridge created there already knows them.
    registerPlugin(DeviceIdPlugin.class);
    registerPlugin(PhoneCallPlugin.class);
    registerPlugin(MessagePushPlugin.class);
    registerPlugin(DebugLogPlugin.class);
    super.onCreate(state);
    wake(getIntent());
    PushService.shown(true);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    wake(intent);
  }

  @Override
  public void onResume() {
    super.onResume();
    PushService.shown(true);
  }

  @Override
  public void onPause() {
    PushService.shown(false);
    super.onPause();
  }

  // Для входящего звонка экран включается и показывается поверх блокировки
  private void wake(Intent intent) {
    // Runs for the launch intent and for every new intent, so a later intent without the extra
    // turns both settings and both window flags off again.
    boolean call = intent != null && intent.getBooleanExtra("call", false);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(call);
      setTurnScreenOn(call);
    }
    if (call && getWindow() != null) {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    } else if (getWindow() != null) {
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }
  }
}
