/*
 * Handles the outcome of one connect attempt for a device on the plugin. A result from a
 * suppressed address, or from a manager no longer registered for that address, is reported as
 * false and changes no plugin state. A current success stores the device in connectDevices and
 * scannedDevices, sets autoConnectDeviceId and cancels reconnects. A current failure either
 * schedules a delayed retry through ReconnectRunnable or, once attempts run out, calls onFailure.
 */
package com.example.wheelbluetooth_ble_sdk;

import android.bluetooth.BluetoothDevice;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class ConnectAttemptCallback implements Function2<Boolean, String, Unit> {
    public final WheelbluetoothBleSdkPlugin plugin;
    public final BluetoothDevice device;
    public final WheelBleManager manager;
    public final Function1 onResult;
    public final int attempt;
    public final Function1 onFailure;

    public ConnectAttemptCallback(WheelbluetoothBleSdkPlugin wheelbluetoothBleSdkPlugin, BluetoothDevice bluetoothDevice, WheelBleManager wheelBleManager, Function1 onResult, int attempt, Function1 onFailure) {
        this.plugin = wheelbluetoothBleSdkPlugin;
        this.device = bluetoothDevice;
        this.manager = wheelBleManager;
        this.onResult = onResult;
        this.attempt = attempt;
        this.onFailure = onFailure;
    }

    @Override
    public final Unit invoke(Boolean connected, String error) {
        WheelbluetoothBleSdkPlugin wheelbluetoothBleSdkPlugin = this.plugin;
        // Suppressed and stale results call only onResult, never onFailure, and leave reconnect
        // state untouched.
        if (wheelbluetoothBleSdkPlugin.suppressedAddresses.contains(this.device.getAddress())) {
            this.onResult.invoke(Boolean.FALSE);
        } else if (wheelbluetoothBleSdkPlugin.bleManagers.get(this.device.getAddress()) != this.manager) {
            // A newer manager took over this device, so this result is stale.
            this.onResult.invoke(Boolean.FALSE);
        } else {
            // The device leaves knownDevices on both success and failure of a current attempt.
            wheelbluetoothBleSdkPlugin.knownDevices.remove(this.device.getAddress());
            if (connected) {
                wheelbluetoothBleSdkPlugin.connectDevices.put(this.device.getAddress(), this.device);
                wheelbluetoothBleSdkPlugin.autoConnectDeviceId = this.device.getAddress();
                wheelbluetoothBleSdkPlugin.cancelReconnects(this.device.getAddress());
                wheelbluetoothBleSdkPlugin.scannedDevices.put(this.device.getAddress(), this.device);
                this.onResult.invoke(Boolean.TRUE);
            } else {
                // Retries continue while attempt is below maxConnectAttempts. With a maximum of 3,
                // a failure on attempt 1 emits attempt 2 and retries after 1000 ms, while a
                // failure on attempt 3 goes to onFailure. ReconnectRunnable adds the 1 when it
                // reconnects.
                if (this.attempt < wheelbluetoothBleSdkPlugin.maxConnectAttempts) {
                    wheelbluetoothBleSdkPlugin.emitEvent(MapsKt.mapOf(new Pair("type", "reconnecting"), new Pair("deviceId", this.device.getAddress()), new Pair("attempt", this.attempt + 1), new Pair("maxAttempts", wheelbluetoothBleSdkPlugin.maxConnectAttempts), new Pair("error", error)));
                    wheelbluetoothBleSdkPlugin.handler.postDelayed(new ReconnectRunnable(wheelbluetoothBleSdkPlugin, this.device, this.manager, this.onResult, this.attempt, this.onFailure), 1000L);
                } else {
                    // A null error is replaced by a fixed message, so onFailure always receives
                    // text.
                    if (error == null) {
                        error = "Connect failed";
                    }
                    this.onFailure.invoke(error);
                }
            }
        }
        return Unit.INSTANCE;
    }
}
