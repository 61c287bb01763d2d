/*
 * Drives MainActivity and BleService together through button taps, notification actions and the
 * passage of time. Phone delivers each started service intent and advances the main looper, while
 * IqosDevice answers the BLE traffic. open builds Phone and IqosDevice before the activity, so
 * that binding resolves and the scan finds a device. Each test then checks the status line, the
 * notification with id 7, a widget or the preferences.
 */
package com.jalmebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Each job through MainActivity and BleService as the app joins them, with the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  Phone phone;
  IqosDevice device;
  MainActivity activity;

  @Before
  public void open() {
    phone = new Phone();
    device = new IqosDevice();
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Delivers the service intents that onCreate started.
    phone.run(0);
  }

  @After
  public void close() {
    phone.service.onDestroy();
  }

  String status() {
    return ((TextView) activity.findViewById(R.id.status)).getText().toString();
  }

  String tap(int id) {
    activity.findViewById(id).performClick();
    // Running the due work and started intents after a click lets the status show the outcome, not
    // an intermediate step.
    phone.run(0);
    return status();
  }

  String type(int id, String text) {
    ((TextView) activity.findViewById(id)).setText(text);
    return tap(R.id.send);
  }

  Notification notification() {
    return shadowOf(phone.app.getSystemService(NotificationManager.class)).getNotification(7);
  }

  @Test
  public void connectReachesTheDevice() {
    // With auto-connect off, connect is refused; switching it back on clears the pause, so the
    // second connect gets through.
    tap(R.id.automatic);
    assertEquals("Otomatik bağlantı duraklatıldı", tap(R.id.connect));
    tap(R.id.automatic);
    assertEquals("IQOS ILUMA i PRIME bağlı · Bugün —", tap(R.id.connect));
    phone.run(2_500);
    tap(R.id.battery);
    assertEquals("85% pil · Bugün 0", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
  }

  @Test
  public void batteryShowsAndSavesTheLevel() {
    tap(R.id.connect);
    device.battery(42);
    assertEquals("42", tap(R.id.battery));
    assertEquals(42, AppData.prefs(phone.app).getInt("native.battery", -1));
  }

  @Test
  public void commandShowsTheReplyOrTheError() {
    tap(R.id.connect);
    // A reply to the telemetry command keeps the command header with 0x80 set in byte 2 (0x10
    // becomes 0x90, which is 144), and byte 3 becomes 18.
    assertTrue(type(R.id.command, "00 C9 10 02 01 01 75 D6").startsWith("[0,201,144,18,1,1,"));
    assertEquals("Geçersiz SCP komutu", type(R.id.command, "pil"));
    assertEquals("Geçersiz SCP komutu", type(R.id.command, "00 C9 10 02"));
    // IqosDevice sets 0x20 on commands it does not know, and the app reports that as a refusal.
    assertEquals("Cihaz komutu reddetti", type(R.id.command, "00 C9 10 02 01 02 98 49"));
  }

  @Test
  public void pollsCountTodaysUsesInTheWidget() {
    var manager = shadowOf(AppWidgetManager.getInstance(phone.app));
    var widget = manager.createWidget(UsageWidget.class, R.layout.usage_widget);
    tap(R.id.connect);
    phone.run(2_500);
    // Three uses are added after the first poll, and the widget shows 3 after another 60 s.
    device.usage += 3;
    phone.run(60_000);
    assertEquals("3", ((TextView) manager.getViewFor(widget).findViewById(R.id.widget_count)).getText());
  }

  @Test
  public void reconnectsWithBackoffUntilSwitchedOff() {
    tap(R.id.connect);
    // The link is dropped, then restored after 3 s. Within 25 s the status reports no answer, and
    // after 10 s more the service is ready again.
    device.range(false);
    phone.run(0);
    assertEquals("Bluetooth bağlantısı kesildi", status());
    phone.run(3_000);
    device.range(true);
    phone.run(25_000);
    assertEquals("Cihaz yanıt vermiyor; yeniden bağlanılacak", status());
    phone.run(10_000);
    assertTrue(phone.service.isReady());
    device.range(false);
    phone.run(0);
    // Switching auto-connect off while the link is down makes the service stop itself.
    tap(R.id.automatic);
    assertTrue(shadowOf(phone.service).isStoppedBySelf());
  }

  @Test
  public void disconnectEndsTheLink() throws Exception {
    tap(R.id.connect);
    // The first notification action disconnects, and toggling the switch off and on reconnects.
    notification().actions[0].actionIntent.send();
    phone.run(0);
    assertEquals("Bağlantı kesildi", status());
    tap(R.id.automatic);
    tap(R.id.automatic);
    assertTrue(phone.service.isReady());
    assertEquals("Bağlantı kesildi", tap(R.id.disconnect));
    assertFalse(phone.service.isReady());
  }

  @Test
  public void savedNameTitlesTheWidgetAndNotification() {
    var manager = shadowOf(AppWidgetManager.getInstance(phone.app));
    var widget = manager.createWidget(UsageWidget.class, R.layout.usage_widget);
    tap(R.id.connect);
    ((TextView) activity.findViewById(R.id.name)).setText("Cep");
    tap(R.id.save);
    // The saved name titles both the widget and the notification.
    assertEquals("Cep", ((TextView) manager.getViewFor(widget).findViewById(R.id.widget_name)).getText());
    tap(R.id.battery);
    assertEquals("Cep", notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
  }
}
