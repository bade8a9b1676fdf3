/*
 * Returns the device's ANDROID_ID from secure settings to the web layer through a Capacitor plugin
 * named DeviceId, under the key "value".
 */
package jiff.myapp;

import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "DeviceId")
public class DeviceIdPlugin extends Plugin {
  @PluginMethod
  public void getId(PluginCall call) {
    String id = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    // A null or empty ID rejects the call, so callers never receive a blank identifier.
    if (id == null || id.isEmpty()) {
      call.reject("ANDROID_ID is not available");
      return;
    }

    JSObject res = new JSObject();
    res.put("value", id);
    call.resolve(res);
  }
}
