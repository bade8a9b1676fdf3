/*
 * Tests MessagePush start and stop against the python stub's event stream, driven through Start.
 * Start must reject bad urls and run without notification permission. Once running, the service
 * turns auth and notification events into notifications and stores a call for takeCall. Its saved
 * url survives for RestoreReceiver until stop clears it.
 */
package jiff.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.WindowManager;
import android.webkit.CookieManager;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
  /**
   * Host, port 18085 and path /push/events match what the stub in the second test serves.
   */
  private static final String URL = "http://127.0.0.1:18085/push/events";

  @Test
  public void startChecksUrlAndPermission() throws Exception {
    Start app = new Start();
    app.launch();
    // An ftp scheme and a path other than /push/events are both answered with message "url".
    assertTrue(app.call("MessagePush", "start", "{\"url\":\"ftp://127.0.0.1/push/events\"}").contains("\"message\":\"url\""));
    assertTrue(app.call("MessagePush", "start", "{\"url\":\"http://127.0.0.1/events\"}").contains("\"message\":\"url\""));
    // POST_NOTIFICATIONS has not been granted yet, so start answers ok false and no service start
    // reaches the shadow application.
    assertTrue(app.call("MessagePush", "start", "{\"url\":\"" + URL + "\"}").contains("{\"ok\":false}"));
    assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
  }

  @Test
  public void eventsBecomeNotificationsAndCalls() throws Exception {
    // Each line is one event whose data field is itself a JSON string: an auth code, a message id,
    // and a call with its user and offer.
    Path events = Files.createTempFile("events", ".jsonl");
    Files.writeString(events, "{\"type\":\"auth\",\"data\":\"{\\\"code\\\":\\\"4821\\\"}\"}\n"
      + "{\"type\":\"notification\",\"data\":\"{\\\"mid\\\":\\\"7\\\"}\"}\n"
      + "{\"type\":\"call\",\"data\":\"{\\\"userId\\\":\\\"u1\\\",\\\"offer\\\":\\\"sdp\\\"}\"}\n");
    try (Stub stub = new Stub("--port", "18085", "--events", events.toString(), "--every", "0.5")) {
      Application context = RuntimeEnvironment.getApplication();
      Start app = new Start();
      app.launch();
      // Granted directly on the shadow, so no permission dialog is needed.
      shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
      // Stands in for the sign-in cookie that start is expected to read for this url.
      CookieManager.getInstance().setCookie(URL, "token_push=t1");
      // The app goes to the background first, so the call event has to bring MainActivity back to
      // the front.
      app.leave();
      assertTrue(app.call("MessagePush", "start", "{\"url\":\"" + URL + "\",\"title\":\"jiff\"}").contains("{\"ok\":true}"));
      assertEquals(URL, PushService.restore(context).getStringExtra("url"));
      // Waits up to 100 rounds of 100 ms for MainActivity to be opened.
      for (int i = 0; i < 100 && !app.said.contains("system: MainActivity in front"); i++) app.pass(100);
      // The id is the tag's hashCode masked non-negative, modulo 20000, plus 2000, so ids fall in
      // 2000..21999; the title "jiff" comes from the start options.
      assertTrue(app.said.contains("system: notification " + (("jiff-auth".hashCode() & 0x7fffffff) % 20000 + 2000) + " [jiff_messages_sound] jiff: Код подтверждения: 4821"));
      assertTrue(app.said.contains("system: notification " + (("jiff-7".hashCode() & 0x7fffffff) % 20000 + 2000) + " [jiff_messages_sound] jiff: Новое сообщение"));
      // takeCall hands over the stored call data once; the next call gets an empty payload.
      assertTrue(app.call("MessagePush", "takeCall", "{}").contains("{\"payload\":\"{\\\"userId\\\":\\\"u1\\\",\\\"offer\\\":\\\"sdp\\\"}\"}"));
      assertTrue(app.call("MessagePush", "takeCall", "{}").contains("{\"payload\":\"\"}"));
      // While the call brings the activity up, the window shows over the lock screen; a plain new
      // intent clears the flag again.
      assertTrue((app.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
      app.controller.newIntent(new Intent(context, MainActivity.class));
      assertEquals(0, app.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

      // A boot broadcast restarts the service with the url start saved.
      new RestoreReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
      assertEquals(URL, shadowOf(context).getNextStartedService().getStringExtra("url"));
      app.call("MessagePush", "stop", "{}");
      assertTrue(app.said.contains("system: stop service .PushService"));
      // After stop, restore finds nothing saved and returns null.
      assertNull(PushService.restore(context));
    }
  }
}
