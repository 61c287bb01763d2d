/*
 * Scans for a BLE device that advertises BleService.CORE, and forwards the screen's buttons and
 * switch to BleService. The activity binds the service in onCreate, and the ServiceConnection
 * fills the service field. Every button handler checks that field first, so a press made before
 * binding completes does nothing. Results come back through show, ready and lost, which each write
 * the single status line. The auto-connect switch and saved device names are kept in the shared
 * preferences, which AppData.prefs returns. resume only starts the service once the permissions
 * are granted and a device address has been saved.
 */
package com.jalmebex.app;

import static com.jalmebex.app.AppData.prefs;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {
  private BleService service;
  private TextView status;
  private EditText command;
  private EditText name;

  /**
   * Links both ways: the activity gets the service, and the service's activity field points back
   * here until onDestroy clears it.
   */
  private final ServiceConnection connection =
      new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName component, IBinder binder) {
          // The cast holds because BleService hands out its LocalBinder from onBind within the
          // same process.
          service = ((BleService.LocalBinder) binder).service();
          service.activity = MainActivity.this;
        }

        @Override
        public void onServiceDisconnected(ComponentName component) {
          service = null;
        }
      };

  @SuppressLint("MissingPermission")
  private final ScanCallback found =
      new ScanCallback() {
        @Override
        public void onScanResult(int type, ScanResult result) {
          // Stops scanning at the first match, which hands this same callback to stopScan, so the
          // callback does not fire again for later advertisements.
          getSystemService(BluetoothManager.class).getAdapter().getBluetoothLeScanner().stopScan(this);
          // Starts the service with the "start" action, unlike resume, so the service takes this
          // scanned device instead of reconnecting a saved one by itself.
          startForegroundService(new Intent(MainActivity.this, BleService.class).setAction("start"));
          // Passing show as the callback makes the service's value or error land on the status
          // line.
          if (service != null) service.connect(result.getDevice(), true, MainActivity.this::show);
        }

        @Override
        public void onScanFailed(int code) {
          show(null, "Tarama başarısız: " + code);
        }
      };

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    setContentView(R.layout.activity_main);
    status = findViewById(R.id.status);
    command = findViewById(R.id.command);
    name = findViewById(R.id.name);
    Switch automatic = findViewById(R.id.automatic);
    // Only a stored "off" unchecks the switch; a missing key reads as "on".
    automatic.setChecked(!"off".equals(prefs(this).getString("jalmebex.autoconnect.v1", "on")));
    automatic.setOnCheckedChangeListener((view, on) -> {
      var edit = prefs(this).edit().putString("jalmebex.autoconnect.v1", on ? "on" : "off");
      // connect() refuses the user while a manual disconnect's pause is set.
      if (on) edit.putBoolean("native.paused", false);
      edit.apply();
      // Switching on also starts the service; switching off only stores "off" and tells a bound
      // service through autoChanged.
      if (on) startForegroundService(new Intent(this, BleService.class));
      if (service != null) service.autoChanged();
    });
    findViewById(R.id.connect).setOnClickListener(view -> scan());
    findViewById(R.id.battery).setOnClickListener(view -> {
      if (service != null) service.battery(this::show);
    });
    findViewById(R.id.send).setOnClickListener(view -> send());
    findViewById(R.id.disconnect).setOnClickListener(view -> {
      if (service != null) service.manualDisconnect();
    });
    findViewById(R.id.save).setOnClickListener(view -> saveName());
    // BIND_AUTO_CREATE creates the service if needed, and binding does not wait for any
    // permission.
    bindService(new Intent(this, BleService.class), connection, BIND_AUTO_CREATE);
    // The permission set depends on the SDK level: API 33 and up adds POST_NOTIFICATIONS, API 31
    // and 32 ask for Bluetooth scan and connect, and older levels ask for fine location.
    if (BleService.permitted(this)) resume();
    else requestPermissions(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        ? new String[] {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS}
        : Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            ? new String[] {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
            : new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 1);
  }

  @Override
  public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
    // The request code and per-permission results are ignored; the overall state is checked again,
    // and if it is still denied nothing starts.
    if (BleService.permitted(this)) resume();
  }

  @Override
  protected void onDestroy() {
    if (service != null) service.activity = null;
    unbindService(connection);
    super.onDestroy();
  }

  /** Without the "start" action the service reconnects the saved device by itself. */
  private void resume() {
    // The empty default means no saved device, and then no service is started.
    if (!prefs(this).getString("native.device", "").isEmpty())
      startForegroundService(new Intent(this, BleService.class));
  }

  @SuppressLint("MissingPermission")
  private void scan() {
    var adapter = getSystemService(BluetoothManager.class).getAdapter();
    // The adapter is null on hardware without Bluetooth, and the scanner is null while Bluetooth
    // is off; both cases end at the same message.
    var scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
    if (scanner == null) {
      show(null, "Bluetooth kapalı");
      return;
    }
    status.setText("IQOS aranıyor…");
    // The filter passes only advertisers of the CORE service UUID; the scan uses default settings.
    scanner.startScan(
        List.of(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(BleService.CORE)).build()),
        new ScanSettings.Builder().build(),
        found);
  }

  private void send() {
    byte[] packet;
    try {
      // Only a parse failure is reported here; any other rejection of the packet reaches show
      // through the service's callback.
      packet = Scp.hex(command.getText().toString().trim());
    } catch (NumberFormatException error) {
      show(null, "Geçersiz SCP komutu");
      return;
    }
    if (service != null) service.request(packet, this::show);
  }

  /** Keeps other devices and drops an older name of the current one. */
  private void saveName() {
    if (service == null) return;
    var address = service.address();
    try {
      // The stored shape is {"devices": {name: {"id": address}}}, keyed by the user's name; "{}"
      // starts an empty map.
      var all = new JSONObject(prefs(this).getString("sphere.devices.v1", "{}"));
      var devices = all.optJSONObject("devices");
      if (devices == null) all.put("devices", devices = new JSONObject());
      // Removing through the iterator drops every name held by this address. For example, with
      // "Cep" saved for it, saving "Ev" leaves only "Ev". A put under a name already used by
      // another address replaces that entry.
      for (var it = devices.keys(); it.hasNext(); )
        if (address.equals(devices.getJSONObject(it.next()).optString("id"))) it.remove();
      devices.put(name.getText().toString().trim(), new JSONObject().put("id", address));
      prefs(this).edit().putString("sphere.devices.v1", all.toString()).apply();
    } catch (JSONException error) {
      show(null, error.getMessage());
      return;
    }
    // Reached only when the JSON was read and written, so the widget title follows the newly saved
    // name.
    UsageWidget.update(this);
  }

  void show(Object value, String error) {
    // The error wins whenever it is non-null; otherwise the value is shown as text, so a battery
    // level of 42 shows "42".
    status.setText(error != null ? error : String.valueOf(value));
  }

  void ready() {
    // Reads the address from the bound service, and builds the line from the label and today's
    // count for that address.
    show(AppData.label(this) + " bağlı · Bugün " + AppData.count(this, service.address()), null);
  }

  void lost(String reason) {
    show(null, reason);
  }
}
