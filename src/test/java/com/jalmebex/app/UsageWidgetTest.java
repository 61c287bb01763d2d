/*
 * Robolectric test of UsageWidget. It renders the name, battery, count and offline status from the
 * saved preferences, and a refresh with no saved device opens MainActivity instead.
 */
package com.jalmebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UsageWidgetTest {
  final Application app = RuntimeEnvironment.getApplication();

  String text(View widget, int id) {
    return ((TextView) widget.findViewById(id)).getText().toString();
  }

  @Test
  public void showsTheSavedDeviceAndOpensTheAppWithoutOne() {
    var now = System.currentTimeMillis();
    AppData.prefs(app).edit().putString("native.device", AppDataTest.ADDRESS)
        .putString("native.name", "IQOS ILUMA i PRIME").putInt("native.battery", 85)
        .putLong("native.batteryAt", now).apply();
    // Two observations on the same day, 40 and then 44, give a count of "4".
    AppData.observe(app, AppDataTest.ADDRESS, 40, now);
    AppData.observe(app, AppDataTest.ADDRESS, 44, now);
    var manager = shadowOf(AppWidgetManager.getInstance(app));
    var widget = manager.getViewFor(manager.createWidget(UsageWidget.class, R.layout.usage_widget));
    assertEquals("IQOS ILUMA i PRIME", text(widget, R.id.widget_name));
    assertEquals("85%", text(widget, R.id.widget_battery));
    assertEquals("4", text(widget, R.id.widget_count));
    assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_status).getVisibility());
    // With no connected service, the status line is visible and starts with the offline prefix.
    assertTrue(text(widget, R.id.widget_status).startsWith("Çevrimdışı · "));

    // Once the saved device is removed, a refresh tap opens the app.
    AppData.prefs(app).edit().remove("native.device").apply();
    widget.findViewById(R.id.widget_refresh).performClick();
    // Idling the main looper lets the refresh click's work run before the started activity is
    // checked.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(MainActivity.class.getName(),
        shadowOf(app).getNextStartedActivity().getComponent().getClassName());
  }
}
