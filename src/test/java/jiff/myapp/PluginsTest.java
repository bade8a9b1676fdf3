/*
 * Calls one method of each plugin through the bridge and checks the JSON answer, then clears
 * ANDROID_ID to see DeviceId report an error.
 */
package jiff.myapp;

import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
  @Test
  public void eachPluginAnswersThroughTheBridge() throws Exception {
    Start app = new Start();
    app.launch();
    assertTrue(app.call("DebugLog", "enabled", "{}").contains("\"data\":{\"value\":false}"));
    // The expected id is Start's default -DandroidId value, written to Settings.Secure by
    // launch().
    assertTrue(app.call("DeviceId", "getId", "{}").contains("\"value\":\"5f3c9a0e1b7d2c48\""));
    assertTrue(app.call("PhoneCall", "version", "{}").contains("{\"name\":\"14.20\",\"code\":41}"));
    assertTrue(app.call("MessagePush", "takeCall", "{}").contains("{\"payload\":\"\"}"));
    // An empty ANDROID_ID makes getId answer success false with an error message.
    Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "");
    assertTrue(app.call("DeviceId", "getId", "{}").contains("\"success\":false,\"error\":{\"message\":\"ANDROID_ID is not available\"}"));
  }
}
