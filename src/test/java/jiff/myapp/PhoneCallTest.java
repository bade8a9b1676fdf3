/*
 * Checks three PhoneCall bridge methods by driving the app through Start. It covers permission
 * requests whose answers follow Start.grant, the audio switch made by talk and undone by idle,
 * read back from AudioManager, and install refusing an http url and then an APK served over https.
 * Each test builds and launches its own Start before its first call.
 */
package jiff.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhoneCallTest {
  @Test
  public void permissionStateFollowsTheUsersAnswer() throws Exception {
    Start app = new Start();
    app.launch();
    assertTrue(app.call("PhoneCall", "requestMedia", "{}").contains("\"microphone\":\"granted\",\"camera\":\"granted\""));
    // From here on, every permission dialog Start answers is denied, and the answer() step writes
    // the "user denied" line the last assertion looks for.
    app.grant = false;
    String denied = app.call("PhoneCall", "requestNotify", "{}");
    assertTrue(denied.contains("\"success\":true"));
    // The test accepts either denied state for notifications, so it does not depend on which one
    // the plugin reports after a denial.
    assertTrue(denied.contains("\"notifications\":\"denied\"") || denied.contains("\"notifications\":\"prompt-with-rationale\""));
    assertTrue(app.said.contains("system: user denied android.permission.POST_NOTIFICATIONS"));
  }

  @Test
  public void idleRestoresNormalAudioAfterTalk() throws Exception {
    Start app = new Start();
    app.launch();
    AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
    app.call("PhoneCall", "talk", "{}");
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
    assertTrue(audio.isSpeakerphoneOn());
    app.call("PhoneCall", "idle", "{}");
    assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    assertFalse(audio.isSpeakerphoneOn());
  }

  @Test
  public void installRejectsHttpAndForeignApk() throws Exception {
    // The stub serves a framework APK over https on 18443 with the test certificate, and trust()
    // must come before launch() so the app's https connections accept it.
    try (Stub stub = new Stub("--port", "18086", "--file", "/usr/share/android-framework-res/framework-res.apk", "--https-port", "18443", "--cert", "target/test-cert.pem")) {
      Start app = new Start();
      app.trust("target/test-cert.pem");
      app.launch();
      // A plain http url is refused with message "url", and the APK is never requested.
      assertTrue(app.call("PhoneCall", "install", "{\"url\":\"http://127.0.0.1:18443/framework-res.apk\"}").contains("\"message\":\"url\""));
      String url = "{\"url\":\"https://localhost:18443/framework-res.apk\"}";
      // The first https attempt answers "permission"; Start.open then sees the unknown-sources
      // settings screen and allows installs, so the second attempt gets past that check and fails
      // with "install".
      assertTrue(app.call("PhoneCall", "install", url).contains("\"message\":\"permission\""));
      assertTrue(app.call("PhoneCall", "install", url).contains("\"message\":\"install\""));
      // After the failed install, the downloaded APK is not left in the cache directory.
      assertFalse(new File(RuntimeEnvironment.getApplication().getCacheDir(), "jiff-update.apk").exists());
    }
  }
}
