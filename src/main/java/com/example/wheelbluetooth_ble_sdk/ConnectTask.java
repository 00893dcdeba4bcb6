/*
 * Runs one scheduled reconnect of a device for the plugin, and a suppressed address only cancels
 * reconnects. Otherwise the per-address count in reconnectAttempts rises by one on each run,
 * starting at 1 when no entry exists. The same counter is used whether or not the adapter is on.
 * With a usable adapter the task calls emitReconnecting and starts one connect. Without one it
 * reports progress, or emits a disconnect once the limit is reached.
 */
package com.example.wheelbluetooth_ble_sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

public final class ConnectTask implements Runnable {
    public final WheelbluetoothBleSdkPlugin plugin;
    public final BluetoothDevice device;
    public final String reason;

    public ConnectTask(WheelbluetoothBleSdkPlugin wheelbluetoothBleSdkPlugin, BluetoothDevice bluetoothDevice, String reason) {
        this.plugin = wheelbluetoothBleSdkPlugin;
        this.device = bluetoothDevice;
        this.reason = reason;
    }

    @Override
    public final void run() {
        WheelbluetoothBleSdkPlugin wheelbluetoothBleSdkPlugin = this.plugin;
        BluetoothDevice bluetoothDevice = this.device;
        if (wheelbluetoothBleSdkPlugin.suppressedAddresses.contains(bluetoothDevice.getAddress())) {
            wheelbluetoothBleSdkPlugin.cancelReconnects(bluetoothDevice.getAddress());
            return;
        }
        BluetoothAdapter bluetoothAdapter = wheelbluetoothBleSdkPlugin.getBluetoothAdapter();
        // A null adapter is handled the same way as a disabled one.
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            Integer previous = wheelbluetoothBleSdkPlugin.reconnectAttempts.get(bluetoothDevice.getAddress());
            if (previous == null) {
                previous = 0;
            }
            int attemptCount = previous + 1;
            wheelbluetoothBleSdkPlugin.reconnectAttempts.put(bluetoothDevice.getAddress(), attemptCount);
            wheelbluetoothBleSdkPlugin.emitReconnecting(bluetoothDevice, attemptCount, this.reason);
            // Passing maxConnectAttempts means ConnectAttemptCallback makes no quick retries. A
            // failure goes to ReconnectErrorHandler with this count, and a success cancels
            // reconnects through BleConnectFunction mode 1.
            wheelbluetoothBleSdkPlugin.connectDevice(bluetoothDevice, wheelbluetoothBleSdkPlugin.maxConnectAttempts, false, new BleConnectFunction(1, wheelbluetoothBleSdkPlugin, bluetoothDevice), new ReconnectErrorHandler(wheelbluetoothBleSdkPlugin, bluetoothDevice, attemptCount));
            return;
        }
        // Adapter unavailable: count the attempt and give up after three.
        Integer previousCount = wheelbluetoothBleSdkPlugin.reconnectAttempts.get(bluetoothDevice.getAddress());
        if (previousCount == null) {
            previousCount = 0;
        }
        int failedCount = previousCount + 1;
        wheelbluetoothBleSdkPlugin.reconnectAttempts.put(bluetoothDevice.getAddress(), failedCount);
        // The limit is maxConnectAttempts, and runs made while the adapter was enabled count
        // toward it too. With a maximum of 3 and a stored count of 2, this run reaches 3, cancels
        // reconnects and calls emitDisconnected with the adapter state.
        if (failedCount >= wheelbluetoothBleSdkPlugin.maxConnectAttempts) {
            wheelbluetoothBleSdkPlugin.cancelReconnects(bluetoothDevice.getAddress());
            wheelbluetoothBleSdkPlugin.emitDisconnected(bluetoothDevice, "Reconnect failed: Bluetooth adapter is ".concat(wheelbluetoothBleSdkPlugin.getBluetoothStateName()));
            return;
        }
        // Below the limit, progress is reported with the adapter state as the reason and a
        // disconnect notice is scheduled. No connect is attempted.
        wheelbluetoothBleSdkPlugin.emitReconnecting(bluetoothDevice, failedCount, "Bluetooth adapter is ".concat(wheelbluetoothBleSdkPlugin.getBluetoothStateName()));
        wheelbluetoothBleSdkPlugin.scheduleDisconnectNotice(bluetoothDevice, "Bluetooth adapter is ".concat(wheelbluetoothBleSdkPlugin.getBluetoothStateName()));
    }
}
