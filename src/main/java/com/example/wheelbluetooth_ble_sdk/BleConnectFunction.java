/*
 * Kotlin callback that takes a connection result, with mode choosing the action. Mode 0 finishes a
 * WheelBleManager connect attempt, and any other mode stops pending reconnects for a device on the
 * plugin.
 */
package com.example.wheelbluetooth_ble_sdk;

import android.bluetooth.BluetoothDevice;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class BleConnectFunction implements Function1<Boolean, Unit> {
    public final int mode;
    public final Object receiver;
    public final Object argument;

    public BleConnectFunction(int mode, Object receiver, Object argument) {
        this.mode = mode;
        this.receiver = receiver;
        this.argument = argument;
    }

    @Override
    public final Unit invoke(Boolean connected) {
        switch (this.mode) {
            case 0:
                WheelBleManager wheelBleManager = (WheelBleManager) this.receiver;
                ResultForwarder resultForwarder = (ResultForwarder) this.argument;
                // The connecting flag is cleared first. A success is forwarded only while the
                // manager is not closed, so a manager closed during the attempt reports false.
                wheelBleManager.connecting = false;
                resultForwarder.invoke(connected && !wheelBleManager.closed);
                break;
            default:
                WheelbluetoothBleSdkPlugin wheelbluetoothBleSdkPlugin = (WheelbluetoothBleSdkPlugin) this.receiver;
                BluetoothDevice bluetoothDevice = (BluetoothDevice) this.argument;
                // Reconnects are cancelled whatever the Boolean is, so a false result stops them
                // as well.
                wheelbluetoothBleSdkPlugin.cancelReconnects(bluetoothDevice.getAddress());
                break;
        }
        return Unit.INSTANCE;
    }
}
