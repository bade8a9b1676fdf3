/*
 * Exposes a Capacitor plugin named DebugLog whose enabled method always resolves with value false,
 * so the web side sees debug logging as off.
 */
package jiff.myapp;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "DebugLog")
public class DebugLogPlugin extends Plugin {
    @PluginMethod
    public void enabled(PluginCall call) {
        JSObject res = new JSObject();
        res.put("value", false);
        call.resolve(res);
    }
}
