/*
 * Robolectric tests of AppData's usage counting and its device label. Both work against the shared
 * preferences of the test application, using a fixed device address.
 */
package com.jalmebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppDataTest {
  static final String ADDRESS = "A4:C1:38:00:00:02";
  final Context context = RuntimeEnvironment.getApplication();
  final long now = System.currentTimeMillis();

  /**
   * Reads the usage record for ADDRESS, or an empty object when nothing is stored.
   */
  JSONObject stored() throws Exception {
    return new JSONObject(AppData.prefs(context).getString(AppData.usageKey(ADDRESS), "{}"));
  }

  @Test
  public void observeCountsOnlySameDayRises() throws Exception {
    AppData.prefs(context).edit().putString("native.name", "IQOS ILUMA i PRIME").apply();
    // Traced: a total of 100 from yesterday and then 110 now gives count "0" but an unassigned
    // rise of 10. 115 then adds 5, and a fall to 90 adds nothing but sets reset. An older
    // timestamp, -1 and 65536 each leave lastTotal at 90.
    AppData.observe(context, ADDRESS, 100, now - 86_400_000);
    AppData.observe(context, ADDRESS, 110, now);
    assertEquals("0", AppData.count(context, ADDRESS));
    assertEquals(10, stored().getInt("unassigned"));
    AppData.observe(context, ADDRESS, 115, now);
    assertEquals("5", AppData.count(context, ADDRESS));
    AppData.observe(context, ADDRESS, 90, now);
    assertEquals("5", AppData.count(context, ADDRESS));
    assertTrue(stored().getBoolean("reset"));
    AppData.observe(context, ADDRESS, 200, now - 1000);
    AppData.observe(context, ADDRESS, -1, now);
    AppData.observe(context, ADDRESS, 65536, now);
    assertEquals(90, stored().getInt("lastTotal"));
  }

  @Test
  public void countNeedsTheModelAndLabelPrefersTheSavedName() throws Exception {
    var prefs = AppData.prefs(context);
    prefs.edit().putString("native.device", ADDRESS).putString("native.name", "IQOS ILUMA").apply();
    AppData.observe(context, ADDRESS, 100, now);
    // With only this shorter saved name, count gives "—" even after an observation.
    assertEquals("—", AppData.count(context, ADDRESS));
    assertEquals("IQOS ILUMA", AppData.label(context));
    prefs.edit().putString("sphere.devices.v1",
        "{\"devices\":{\"Cep\":{\"id\":\"" + ADDRESS + "\"},\"Ev\":{\"id\":\"00:00:00:00:00:09\"}}}").apply();
    // A name in sphere.devices.v1 mapped to this address outranks native.name; the "Ev" entry's
    // other address does not match.
    assertEquals("Cep", AppData.label(context));
  }
}
