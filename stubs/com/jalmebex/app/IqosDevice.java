package com.jalmebex.app;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import java.util.UUID;

import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for an IQOS device in BLE range, built on Robolectric's Bluetooth shadows (no device is
 * in reach of these machines). It advertises BleService.CORE, offers the battery and SCP
 * characteristics on connectGatt, gathers the app's SCP fragments into packets and answers each
 * from its own battery level and usage total. Not the device's firmware.
 */
final class IqosDevice {
  static final String ADDRESS = "A4:C1:38:00:00:01";
  private static final UUID BATTERY = UUID.fromString("f8a54120-b041-11e4-9be7-0002a5d5c51b");
  private static final UUID SCP = UUID.fromString("e16c6e20-b041-11e4-a4c3-0002a5d5c51b");
  private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

  int usage = 120;
  private int battery = 85;
  private boolean inRange = true;
  private BluetoothGatt gatt;
  private BluetoothGattCallback app;
  private BluetoothGattCharacteristic batteryChar;
  private BluetoothGattCharacteristic scpChar;
  private final Scp.Assembler gathered = new Scp.Assembler();

  IqosDevice() {
    var adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
    var device = adapter.getRemoteDevice(ADDRESS);
    shadowOf(device).setName("IQOS ILUMA i PRIME");
    shadowOf(device).setGattConnectionInterceptor(this::connect);
    // Advertising data: one complete list of 128-bit service UUIDs (type 0x07), little-endian.
    var raw = new byte[18];
    raw[0] = 17;
    raw[1] = 7;
    for (int i = 0; i < 8; ++i) {
      raw[2 + i] = (byte) (BleService.CORE.getLeastSignificantBits() >>> (8 * i));
      raw[10 + i] = (byte) (BleService.CORE.getMostSignificantBits() >>> (8 * i));
    }
    shadowOf(adapter.getBluetoothLeScanner())
        .addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(raw), -60, 0L));
  }

  void battery(int level) {
    battery = level;
    if (batteryChar != null) batteryChar.setValue(new byte[] {0, 0, (byte) level});
  }

  /** Out of range the link drops and connection attempts go unanswered. */
  void range(boolean in) {
    inRange = in;
    if (!in && gatt != null) shadowOf(gatt).notifyDisconnection(ADDRESS);
  }

  private void connect(BluetoothGatt g) {
    gatt = g;
    app = shadowOf(g).getGattCallback();
    gathered.reset();
    var service = new BluetoothGattService(BleService.CORE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    batteryChar = new BluetoothGattCharacteristic(BATTERY,
        BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
    scpChar = new BluetoothGattCharacteristic(SCP,
        BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
        BluetoothGattCharacteristic.PERMISSION_WRITE);
    scpChar.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
    service.addCharacteristic(batteryChar);
    service.addCharacteristic(scpChar);
    battery(battery);
    shadowOf(g).addDiscoverableService(service);
    shadowOf(g).allowCharacteristicNotification(scpChar);
    // Sees every fragment the app writes, and passes each callback on to the app.
    shadowOf(g).setGattCallback(new BluetoothGattCallback() {
      @Override
      public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
        app.onConnectionStateChange(g, status, state);
      }

      @Override
      public void onServicesDiscovered(BluetoothGatt g, int status) {
        app.onServicesDiscovered(g, status);
      }

      @Override
      public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
        app.onDescriptorWrite(g, d, status);
      }

      @Override
      public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
        app.onCharacteristicRead(g, c, value, status);
      }

      @Override
      public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
        app.onCharacteristicWrite(g, c, status);
        if (c == scpChar) gather(c.getValue());
      }
    });
    if (inRange) shadowOf(g).notifyConnection(ADDRESS);
  }

  private void gather(byte[] part) {
    var command = gathered.push(part);
    if (command == null) return;
    for (var reply : Scp.fragments(answer(command))) app.onCharacteristicChanged(gatt, scpChar, reply);
  }

  /**
   * A telemetry command (16-bit form, bytes 4-5 = 01 01) gets two 8-byte records, the second ending
   * in 0x8e with the usage total at offset 4, low byte first; any other command is refused.
   */
  private byte[] answer(byte[] command) {
    var known = (command[2] & 0x10) != 0 && command[4] == 1 && command[5] == 1;
    byte[] reply;
    if (known) {
      reply = new byte[24];
      System.arraycopy(command, 0, reply, 0, 6);
      reply[3] = 18;
      reply[6] = (byte) battery;
      reply[13] = 0x01;
      reply[18] = (byte) usage;
      reply[19] = (byte) (usage >> 8);
      reply[21] = (byte) 0x8e;
    } else reply = command.clone();
    reply[2] |= known ? 0x80 : 0xa0;
    var wide = (reply[2] & 0x10) != 0;
    var end = reply.length - (wide ? 2 : 1);
    var crc = Scp.crc(reply, end, wide);
    reply[end] = (byte) crc;
    if (wide) reply[end + 1] = (byte) (crc >> 8);
    return reply;
  }
}
