/*
 * After a failed reconnect, decides whether to give up, which cancels reconnects and reports the
 * disconnect, or to schedule a disconnect notice and keep retrying.
 */
package com.example.wheelbluetooth_ble_sdk

import android.bluetooth.BluetoothDevice

internal class ReconnectErrorHandler(
    private val plugin: WheelbluetoothBleSdkPlugin,
    private val device: BluetoothDevice,
    private val maxRetries: Int
) : Function1<String, Unit> {
    override fun invoke(reconnectError: String) {
        // From the third attempt on, stop reconnecting and report the disconnect
        if ((plugin.reconnectAttempts[device.address] ?: maxRetries) >= plugin.maxConnectAttempts) {
            plugin.cancelReconnects(device.address)
            plugin.emitDisconnected(device, reconnectError)
        } else {
            plugin.scheduleDisconnectNotice(device, reconnectError)
        }
    }
}
