/*
 * Keeps a Bluetooth LE link to one remembered device alive from a foreground service, reconnecting
 * on its own with growing delays after failures. Every GATT callback is re-posted to a main-looper
 * handler, so all connection fields, the job queue and the reply assembler are read and changed
 * only on the main thread. A connection runs in a fixed order: connectGatt, discoverServices, find
 * the two characteristics, enable notifications on the command channel, then mark ready and start
 * polling. Battery reads and command writes share a single queue that runs one job at a time, each
 * job bounded by a timeout. Status changes refresh both the widget and the ongoing notification.
 */
package com.jalmebex.app;

import static com.jalmebex.app.AppData.prefs;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BleService extends Service {
  /**
   * Service UUID looked up after discovery; the two characteristics below must both exist inside
   * it, or the connection is dropped.
   */
  static final UUID CORE = UUID.fromString("daebb240-b041-11e4-9e45-0002a5d5c51b");
  private static final UUID BATTERY = UUID.fromString("f8a54120-b041-11e4-9be7-0002a5d5c51b");
  private static final UUID SCP = UUID.fromString("e16c6e20-b041-11e4-a4c3-0002a5d5c51b");
  /**
   * Descriptor written to switch on notifications or indications for the command characteristic.
   */
  private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
  private static final String CHANNEL = "iqos_connection";

  interface Result {
    /**
     * Called exactly once per request, with a value and a null error on success or a null value
     * and an error message on failure.
     */
    void done(Object value, String error);
  }

  public final class LocalBinder extends Binder {
    BleService service() {
      return BleService.this;
    }
  }

  /**
   * Queued unit of GATT work: kind 0 reads the battery characteristic, kind 1 writes a command as
   * the fragments from Scp.fragments and waits for a matching reply.
   */
  private static final class Job {
    final int kind;
    final byte[] command;
    final List<byte[]> fragments;
    final Result result;
    /**
     * Index of the next fragment to write; it only grows, so a job never writes the same fragment
     * twice.
     */
    int part;

    Job(byte[] command, Result result) {
      kind = 1;
      this.result = result;
      this.command = command.clone();
      fragments = Scp.fragments(command);
    }

    Job(Result result) {
      kind = 0;
      this.result = result;
      command = null;
      fragments = Collections.emptyList();
    }
  }

  /**
   * Set in onCreate and cleared in onDestroy, so it is non-null only while the service exists.
   */
  static BleService instance;
  /**
   * Receives ready and lost calls; it may be null, and every use checks for that.
   */
  MainActivity activity;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final LocalBinder binder = new LocalBinder();
  private BluetoothGatt gatt;
  private BluetoothGattCharacteristic batteryChar;
  private BluetoothGattCharacteristic scpChar;
  private String deviceId = "";
  private String deviceName = "IQOS";
  /**
   * ready and connecting are never both true; begin sets connecting, connected swaps it for ready,
   * and drop clears both.
   */
  private boolean ready;
  private boolean connecting;
  private boolean foreground;
  private boolean closing;
  /**
   * Index into the reconnect delay table; connected resets it to zero.
   */
  private int attempt;
  private int failedPolls;
  /**
   * Callers waiting for the link now being opened; they all receive the same outcome from
   * connected or drop.
   */
  private final List<Result> opening = new ArrayList<>();
  private final ArrayDeque<Job> jobs = new ArrayDeque<>();
  /**
   * The job in progress; null means next may start the head of the queue.
   */
  private Job current;
  private final Scp.Assembler assembler = new Scp.Assembler();

  @Override
  public void onCreate() {
    super.onCreate();
    instance = this;
    // Restores the last device so reconnectNow can find it by address after a restart.
    deviceId = prefs(this).getString("native.device", "");
    deviceName = prefs(this).getString("native.name", "IQOS");
    var channel = new NotificationChannel(
        CHANNEL,
        "IQOS bağlantısı",
        NotificationManager.IMPORTANCE_LOW);
    channel.setDescription("Arka planda Bluetooth bağlantısı ve widget güncellemeleri");
    getSystemService(NotificationManager.class).createNotificationChannel(channel);
    var filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
    // From Android 13 the receiver is registered as not exported, so only system broadcasts reach
    // it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(adapterReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    else registerReceiver(adapterReceiver, filter);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The stop action comes from the notification button and pauses automatic connection before
    // stopping.
    if (intent != null && "stop".equals(intent.getAction())) {
      manualDisconnect();
      return START_NOT_STICKY;
    }
    if (!permitted(this)) {
      stopSelf();
      return START_NOT_STICKY;
    }
    try {
      // Foreground start can throw when the app may not start a foreground service; the service
      // then stops instead of running without a notification.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(7, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
      else startForeground(7, notification());
      foreground = true;
    } catch (RuntimeException error) {
      stopSelf();
      return START_NOT_STICKY;
    }
    // A null intent means the system restarted the sticky service, which is handled as a resume.
    var action = intent == null ? "resume" : intent.getAction();
    if ("refresh".equals(action)) {
      // Refresh polls now if linked; otherwise it makes one connect attempt and polls once that
      // succeeds.
      if (ready) pollNow();
      else if (BluetoothAdapter.checkBluetoothAddress(deviceId)) {
        try {
          var adapter = getSystemService(BluetoothManager.class).getAdapter();
          if (adapter != null && adapter.isEnabled())
            connect(adapter.getRemoteDevice(deviceId), false, (value, error) -> {
              if (error == null) pollNow();
            });
        } catch (RuntimeException ignored) {}
      }
    } else if (!"start".equals(action)) schedule(0);
    return START_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }

  @Override
  public void onDestroy() {
    // Set first so reconnectNow and schedule refuse any work once teardown has begun.
    closing = true;
    handler.removeCallbacksAndMessages(null);
    // Passing false keeps drop from scheduling a reconnect on a service that is going away.
    drop("Bağlantı servisi durdu", false);
    unregisterReceiver(adapterReceiver);
    instance = null;
    UsageWidget.update(this);
    super.onDestroy();
  }

  static boolean permitted(Context context) {
    // Android 12 and later need both the connect and scan permissions; older releases need fine
    // location instead.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
        ? context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
        && context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
        : context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
  }

  boolean isReady() {
    return ready;
  }

  String address() {
    return deviceId;
  }

  private boolean automatic() {
    // Automatic mode needs both the auto-connect setting to be anything other than off and the
    // manual pause flag to be unset.
    return !"off".equals(prefs(this).getString("jalmebex.autoconnect.v1", "on")) && !prefs(this).getBoolean("native.paused", false);
  }

  void autoChanged() {
    handler.removeCallbacks(reconnect);
    // Only an idle service reacts; an open or opening link is left alone whatever the setting.
    if (!ready && !connecting) {
      if (automatic()) schedule(0);
      else {
        stopForeground(STOP_FOREGROUND_REMOVE);
        foreground = false;
        stopSelf();
      }
    }
  }

  void connect(BluetoothDevice device, boolean userInitiated, Result result) {
    // A user-initiated connect is refused while automatic mode is off, but internal refresh calls
    // pass false and still connect.
    if (userInitiated && !automatic()) {
      result.done(null, "Otomatik bağlantı duraklatıldı");
      return;
    }
    var address = device.getAddress();
    if (ready && address.equals(deviceId)) {
      result.done(description(), null);
      return;
    }
    // A second request for the device already being opened joins the waiters instead of opening
    // another GATT.
    if (connecting && address.equals(deviceId)) {
      opening.add(result);
      return;
    }
    // Switching devices tears down the old link without scheduling a reconnect, since a new
    // attempt starts right away.
    if (ready || connecting) drop("Başka cihaza bağlanılıyor", false);
    prefs(this).edit().putBoolean("native.paused", false).apply();
    // A stored battery level belongs to the old device, so it is cleared when the address changes.
    if (!address.equals(deviceId)) prefs(this).edit().remove("native.battery").remove("native.batteryAt").apply();
    deviceId = address;
    var name = device.getName();
    // When the device reports no name, the stored name is kept.
    deviceName = name == null ? prefs(this).getString("native.name", "IQOS") : name;
    prefs(this).edit().putString("native.device", deviceId).putString("native.name", deviceName).apply();
    opening.add(result);
    begin(device);
  }

  private JSONObject description() {
    try {
      return new JSONObject()
          .put("id", deviceId)
          .put("name", deviceName)
          .put("info", new JSONObject());
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }

  @SuppressLint("MissingPermission")
  private void begin(BluetoothDevice device) {
    // Any pending reconnect or old timeout is cancelled so only this attempt drives the state.
    handler.removeCallbacks(reconnect);
    handler.removeCallbacks(connectionTimeout);
    connecting = true;
    ready = false;
    notifyStatus();
    try {
      gatt =
          device.connectGatt(this, false, callbacks, BluetoothDevice.TRANSPORT_LE);
      if (gatt == null) throw new IllegalStateException("GATT açılamadı");
      // If the GATT never finishes setup within 25 seconds, connectionTimeout drops it and
      // schedules a retry.
      handler.postDelayed(connectionTimeout, 25_000);
    } catch (RuntimeException error) {
      drop("Bluetooth bağlantısı başlatılamadı", true);
    }
  }

  private final Runnable reconnect = this::reconnectNow;
  private final Runnable connectionTimeout =
      () -> drop("Cihaz yanıt vermiyor; yeniden bağlanılacak", true);
  /**
   * Fires 7 seconds after a job starts if nothing finished it.
   */
  private final Runnable jobTimeout =
      () -> {
        if (current != null) {
          // A stalled battery read means the link itself is unresponsive.
          var reconnect = current.kind == 0;
          finish(null, "Cihaz okuması zaman aşımına uğradı");
          if (reconnect) drop("Cihaz yanıt vermiyor", true);
        }
      };

  private void reconnectNow() {
    // Each guard stops work that cannot or should not start, such as a duplicate attempt or a
    // paused service; a plain return leaves no retry pending.
    if (closing
        || ready
        || connecting
        || !automatic()
        || !permitted(this)
        || !BluetoothAdapter.checkBluetoothAddress(deviceId)) return;
    try {
      var adapter = getSystemService(BluetoothManager.class).getAdapter();
      // While the adapter is off or missing, this checks again every 15 seconds instead of
      // failing.
      if (adapter == null || !adapter.isEnabled()) schedule(15_000);
      else begin(adapter.getRemoteDevice(deviceId));
    } catch (RuntimeException error) {
      schedule(30_000);
    }
  }

  private void schedule(long delay) {
    handler.removeCallbacks(reconnect);
    // Nothing is posted unless the service is in the foreground, automatic mode is on and a valid
    // address is stored, so schedule may quietly do nothing.
    if (!closing
        && foreground
        && automatic()
        && BluetoothAdapter.checkBluetoothAddress(deviceId)) handler.postDelayed(reconnect, delay);
  }

  private void drop(String reason, boolean reconnect) {
    // Recorded before the flags are cleared, so the activity hears about a loss only if a link was
    // open or opening.
    var wasActive = ready || connecting;
    ready = false;
    connecting = false;
    handler.removeCallbacks(connectionTimeout);
    handler.removeCallbacks(jobTimeout);
    handler.removeCallbacks(poll);
    handler.removeCallbacks(this.reconnect);
    var oldGatt = gatt;
    // Cleared before closing, so late callbacks from the old GATT fail their g == gatt checks and
    // are ignored.
    gatt = null;
    batteryChar = null;
    scpChar = null;
    assembler.reset();
    if (oldGatt != null) {
      try {
        oldGatt.disconnect();
        oldGatt.close();
      } catch (RuntimeException ignored) {}
    }
    var activeJob = current;
    current = null;
    // Waiters are copied and the lists cleared before any callback runs, so a callback that
    // enqueues or reconnects finds clean state.
    var queued = new ArrayList<>(jobs);
    jobs.clear();
    if (activeJob != null) activeJob.result.done(null, reason);
    for (var job : queued) job.result.done(null, reason);
    var attempts = new ArrayList<>(opening);
    opening.clear();
    for (var pending : attempts) pending.done(null, reason);
    if (wasActive && activity != null) activity.lost(reason);
    notifyStatus();
    if (reconnect) {
      // Back off between reconnect attempts, capped at the last delay.
      var round = Math.min(attempt++, 3);
      final var delays = new long[] {3_000, 10_000, 30_000, 60_000};
      schedule(delays[round]);
    }
  }

  void manualDisconnect() {
    // Persisting the pause keeps automatic() false, so schedule and reconnectNow will not reopen
    // the link.
    prefs(this).edit().putBoolean("native.paused", true).apply();
    drop("Bağlantı kesildi", false);
    stopForeground(STOP_FOREGROUND_REMOVE);
    foreground = false;
    stopSelf();
  }

  @SuppressLint("MissingPermission")
  private final BluetoothGattCallback callbacks =
      new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
          handler.post(
              () -> {
                // Events from a GATT that has since been replaced or dropped are ignored.
                if (g != gatt) return;
                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                  if (!g.discoverServices()) drop("Cihaz servisleri bulunamadı", true);
                } else if (status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED)
                  drop("Bluetooth bağlantısı kesildi", true);
              });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
          handler.post(
              () -> {
                if (g != gatt) return;
                var service = g.getService(CORE);
                if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
                  drop("IQOS servisi bulunamadı", true);
                  return;
                }
                batteryChar = service.getCharacteristic(BATTERY);
                scpChar = service.getCharacteristic(SCP);
                if (batteryChar == null || scpChar == null) {
                  drop("IQOS kontrol kanalı bulunamadı", true);
                  return;
                }
                try {
                  var descriptor = scpChar.getDescriptor(CCC);
                  if (descriptor == null || !g.setCharacteristicNotification(scpChar, true)) {
                    drop("Cihaz bildirimleri açılamadı", true);
                    return;
                  }
                  // Notify is chosen when the characteristic supports it, otherwise indications
                  // are requested.
                  var value =
                      (scpChar.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
                          ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                          : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
                  boolean started;
                  // Android 13 and later return a status code from writeDescriptor; older releases
                  // take the value on the descriptor and return a boolean.
                  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    started = g.writeDescriptor(descriptor, value) == BluetoothGatt.GATT_SUCCESS;
                  } else {
                    descriptor.setValue(value);
                    started = g.writeDescriptor(descriptor);
                  }
                  if (!started) drop("Bildirim kaydı yapılamadı", true);
                } catch (RuntimeException error) {
                  drop("Bluetooth izni veya bağlantısı kesildi", true);
                }
              });
        }

        @Override
        public void onDescriptorWrite(
            BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
          handler.post(
              () -> {
                // The connecting check stops a descriptor write from counting once the link is
                // ready or after drop.
                if (g == gatt && connecting) {
                  if (status == BluetoothGatt.GATT_SUCCESS) connected();
                  else drop("Cihaz bildirimleri reddedildi", true);
                }
              });
        }

        @Override
        public void onCharacteristicRead(
            BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
          // Below Android 13 this older callback does the work; on later releases the byte-array
          // overload handles the read.
          if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            var value = characteristic.getValue();
            handler.post(
                () -> {
                  if (g == gatt) batteryValue(value == null ? new byte[0] : value, status);
                });
          }
        }

        @Override
        public void onCharacteristicRead(
            BluetoothGatt g,
            BluetoothGattCharacteristic characteristic,
            byte[] value,
            int status) {
          // The bytes are copied before posting so the queued task handles the value exactly as it
          // was received.
          var copy = value.clone();
          handler.post(
              () -> {
                if (g == gatt) batteryValue(copy, status);
              });
        }

        @Override
        public void onCharacteristicWrite(
            BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
          handler.post(
              () -> {
                // Only command jobs react to write acknowledgements; battery reads and stale
                // events are ignored.
                if (g != gatt || current == null || current.kind != 1) return;
                if (status != BluetoothGatt.GATT_SUCCESS) finish(null, "Cihaz komutu alamadı");
                else if ((characteristic.getProperties()
                        & BluetoothGattCharacteristic.PROPERTY_WRITE)
                    != 0) writeNext();
              });
        }

        @Override
        public void onCharacteristicChanged(
            BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
          if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            var value = characteristic.getValue();
            if (value != null) {
              var copy = value.clone();
              handler.post(
                  () -> {
                    if (g == gatt) receive(copy);
                  });
            }
          }
        }

        @Override
        public void onCharacteristicChanged(
            BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
          var copy = value.clone();
          handler.post(
              () -> {
                if (g == gatt) receive(copy);
              });
        }
      };

  private void connected() {
    // Ends the 25-second setup timeout, resets the backoff and failure counters, and hands the
    // device description to every waiter.
    handler.removeCallbacks(connectionTimeout);
    ready = true;
    connecting = false;
    attempt = 0;
    failedPolls = 0;
    var attempts = new ArrayList<>(opening);
    opening.clear();
    for (var pending : attempts) pending.done(description(), null);
    notifyStatus();
    if (activity != null) activity.ready();
    handler.removeCallbacks(poll);
    // The first poll runs 2.5 seconds after the link is ready.
    handler.postDelayed(poll, 2_500);
  }

  void battery(Result result) {
    if (!ready) {
      result.done(null, "Cihaz bağlı değil");
      return;
    }
    enqueue(new Job(result));
  }

  void request(byte[] command, Result result) {
    if (!ready) {
      result.done(null, "Cihaz bağlı değil");
      return;
    }
    if (!Scp.valid(command)) {
      result.done(null, "Geçersiz SCP komutu");
      return;
    }
    enqueue(new Job(command, result));
  }

  private void enqueue(Job job) {
    // A job is rejected only when more than 64 wait, so the queue can hold 65 jobs beside the
    // current one.
    if (jobs.size() > 64) {
      job.result.done(null, "Bluetooth kuyruğu dolu");
      return;
    }
    jobs.add(job);
    next();
  }

  @SuppressLint("MissingPermission")
  private void next() {
    // Only one GATT operation runs at a time; the next job starts from finish once the current one
    // ends.
    if (current != null || !ready) return;
    current = jobs.poll();
    if (current == null) return;
    assembler.reset();
    // The timeout is armed before the operation starts, so a read or write that never answers
    // still ends the job.
    handler.postDelayed(jobTimeout, 7_000);
    try {
      if (current.kind == 0) {
        if (!gatt.readCharacteristic(batteryChar)) finish(null, "Pil okunamadı");
      } else writeNext();
    } catch (RuntimeException error) {
      finish(null, "Bluetooth işlemi başlatılamadı");
    }
  }

  @SuppressLint("MissingPermission")
  private void writeNext() {
    // Returns after the last fragment; the job then stays current until receive or jobTimeout ends
    // it.
    if (current == null || current.kind != 1 || current.part >= current.fragments.size()) return;
    var job = current;
    var fragment = job.fragments.get(job.part++);
    var withResponse =
        (scpChar.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0;
    var type =
        withResponse
            ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
    boolean started;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      started = gatt.writeCharacteristic(scpChar, fragment, type) == BluetoothGatt.GATT_SUCCESS;
    } else {
      scpChar.setWriteType(type);
      scpChar.setValue(fragment);
      started = gatt.writeCharacteristic(scpChar);
    }
    if (!started) {
      finish(null, "Komut gönderilemedi");
    } else if (!withResponse) handler.postDelayed(() -> {
      // Without write callbacks, pace the next fragment by time.
      if (current == job) writeNext();
    }, 40);
  }

  private void finish(Object value, String error) {
    var job = current;
    if (job == null) return;
    // Clearing current first makes any later callback for this job, such as a late reply or a
    // timeout, do nothing.
    current = null;
    handler.removeCallbacks(jobTimeout);
    assembler.reset();
    job.result.done(value, error);
    // The next job is posted instead of called directly, so it starts after this result callback
    // has returned.
    handler.post(this::next);
  }

  private void receive(byte[] fragment) {
    if (current == null || current.kind != 1) return;
    try {
      var reply = assembler.push(fragment);
      // Incomplete replies and replies that do not match the current command are ignored, leaving
      // the job waiting.
      if (reply == null || !Scp.matches(current.command, reply)) return;
      if (!Scp.valid(reply)) finish(null, "Cihaz yanıtının sağlama toplamı geçersiz");
      else if ((reply[2] & 0x20) != 0) finish(null, "Cihaz komutu reddetti");
      else {
        // Usage counts are recorded only for devices whose upper-cased name contains the model
        // string tested here.
        if (deviceName.toUpperCase(Locale.ROOT).contains("ILUMA I PRIME")) {
          var uses = Scp.usage(reply);
          if (uses >= 0) AppData.observe(this, deviceId, uses, System.currentTimeMillis());
        }
        var values = new JSONArray();
        // Each byte is stored as an unsigned value from 0 to 255, so a byte of -1 becomes 255.
        for (var value : reply) values.put(value & 0xff);
        finish(values, null);
      }
    } catch (IllegalArgumentException error) {
      // A malformed fragment resets the assembler so that the next reply starts clean.
      assembler.reset();
      finish(null, error.getMessage());
    }
  }

  private void batteryValue(byte[] value, int status) {
    if (current == null || current.kind != 0) return;
    // The third byte carries the battery percentage.
    if (status == BluetoothGatt.GATT_SUCCESS && value.length >= 3 && (value[2] & 255) <= 100) {
      var level = value[2] & 255;
      prefs(this).edit().putInt("native.battery", level).putLong("native.batteryAt", System.currentTimeMillis()).apply();
      notifyStatus();
      finish(level, null);
    } else finish(null, "Pil bilgisi okunamadı");
  }

  private final Runnable poll =
      new Runnable() {
        @Override
        public void run() {
          if (ready) {
            // Each tick skips the reads while other work is queued but still re-arms itself every
            // 60 seconds until the link is no longer ready.
            if (current == null && jobs.isEmpty()) pollNow();
            handler.postDelayed(this, 60_000);
          }
        }
      };

  void pollNow() {
    if (!ready) return;
    battery(
        (value, error) -> {
          // A single failed battery read is tolerated; a second one in a row drops the link and
          // schedules a reconnect, and any success resets the count.
          if (error != null && ++failedPolls >= 2) drop("Cihaz okumaları kesildi", true);
          else if (error == null) failedPolls = 0;
        });
    if (deviceName.toUpperCase(Locale.ROOT).contains("ILUMA I PRIME"))
      request(
          Scp.TELEMETRY,
          (value, error) -> {
            // A failed telemetry request still refreshes the widget so it does not keep showing
            // stale data.
            if (error != null) UsageWidget.update(this);
          });
  }

  private final BroadcastReceiver adapterReceiver =
      new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          var state =
              intent.getIntExtra(
                  BluetoothAdapter.EXTRA_STATE,
                  -1);
          // With the adapter off, drop schedules a retry, and reconnectNow then checks again every
          // 15 seconds until the adapter comes back on.
          if (state == BluetoothAdapter.STATE_OFF) drop("Bluetooth kapalı", true);
          else if (state == BluetoothAdapter.STATE_ON) schedule(0);
        }
      };

  private Notification notification() {
    int battery = prefs(this).getInt("native.battery", -1);
    // The text follows the connection state: battery and today's count when ready, then
    // connecting, waiting, or off.
    var state =
        ready
            ? (battery < 0 ? "Bağlı" : battery + "% pil") + " · Bugün " + AppData.count(this, deviceId)
            : connecting
                ? "IQOS'a bağlanılıyor…"
                : automatic() ? "Cihaz bekleniyor · otomatik bağlantı açık" : "Bağlantı kapalı";
    // The stop button sends the stop action back to this service, which onStartCommand handles
    // with manualDisconnect.
    var stop = PendingIntent.getService(this, 3, new Intent(this, BleService.class).setAction("stop"),
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    return new Notification.Builder(this, CHANNEL)
        .setSmallIcon(R.drawable.ic_device)
        .setContentTitle(AppData.label(this))
        .setContentText(state)
        .setContentIntent(UsageWidget.open(this))
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setCategory(Notification.CATEGORY_SERVICE)
        .addAction(new Notification.Action.Builder(null, "Durdur", stop).build())
        .build();
  }

  private void notifyStatus() {
    UsageWidget.update(this);
    // The notification is reposted under the same id 7 used by startForeground, so the ongoing one
    // is updated in place only while the service is in the foreground.
    if (foreground)
      getSystemService(NotificationManager.class).notify(7, notification());
  }
}
