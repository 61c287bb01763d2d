package com.jalmebex.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for the part of Android that Robolectric leaves out: it grants the permissions, turns
 * Bluetooth on, creates BleService, binds it for the activity and hands each started service
 * intent to its onStartCommand.
 */
final class Phone {
  final Application app = RuntimeEnvironment.getApplication();
  final BleService service;
  private int starts;

  Phone() {
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS);
    shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
    service = Robolectric.buildService(BleService.class).create().get();
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName(app, BleService.class), service.onBind(null));
  }

  /** Lets the given time pass on the main looper, then runs what is due and every started intent. */
  void run(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
      service.onStartCommand(intent, 0, ++starts);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }
}
