/*
 * Retries a failed connect after the delay set by ConnectAttemptCallback. It re-checks plugin
 * state first, since that state may have changed while the task waited.
 */
package com.example.wheelbluetooth_ble_sdk;

import android.bluetooth.BluetoothDevice;

import kotlin.jvm.functions.Function1;

public final class ReconnectRunnable implements Runnable {
    public final WheelbluetoothBleSdkPlugin plugin;
    public final BluetoothDevice device;
    public final WheelBleManager manager;
    public final Function1 onResult;
    public final int attempt;
    public final Function1 onFailure;

    public ReconnectRunnable(WheelbluetoothBleSdkPlugin wheelbluetoothBleSdkPlugin, BluetoothDevice bluetoothDevice, WheelBleManager wheelBleManager, Function1 onResult, int attempt, Function1 onFailure) {
        this.plugin = wheelbluetoothBleSdkPlugin;
        this.device = bluetoothDevice;
        this.manager = wheelBleManager;
        this.onResult = onResult;
        this.attempt = attempt;
        this.onFailure = onFailure;
    }

    @Override
    public final void run() {
        WheelbluetoothBleSdkPlugin wheelbluetoothBleSdkPlugin = this.plugin;
        // A suppressed address, or a different manager now registered for the device, ends the
        // retry chain with onResult(false) and does not call onFailure.
        if (wheelbluetoothBleSdkPlugin.suppressedAddresses.contains(this.device.getAddress()) || wheelbluetoothBleSdkPlugin.bleManagers.get(this.device.getAddress()) != this.manager) {
            this.onResult.invoke(Boolean.FALSE);
            return;
        }
        // The attempt number rises by one and the same callbacks carry on, so the next
        // ConnectAttemptCallback can compare it against maxConnectAttempts.
        wheelbluetoothBleSdkPlugin.connectDevice(this.device, this.attempt + 1, false, this.onResult, this.onFailure);
    }
}
