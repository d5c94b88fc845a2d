/*
 * Callback that tells a listener a connection's Bluetooth device has changed, passing both the
 * connection and the device.
 */
package app.data.convert;

import android.bluetooth.BluetoothDevice;

public interface BluetoothDeviceListener {
    void onDeviceChanged(CallConnection connection, BluetoothDevice bluetoothDevice);
}
