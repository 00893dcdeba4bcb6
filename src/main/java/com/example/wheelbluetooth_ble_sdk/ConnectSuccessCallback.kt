/*
 * Completion handler for a connect request. It clears the manager's pending request, then either
 * reports the connect as cancelled or emits connection states and reports success.
 */
package com.example.wheelbluetooth_ble_sdk

import android.bluetooth.BluetoothDevice
import no.nordicsemi.android.ble.callback.SuccessCallback

internal class ConnectSuccessCallback(
    private val manager: WheelBleManager,
    private val callback: ConnectAttemptCallback,
    private val initializing: Boolean,
    private val device: BluetoothDevice,
) : SuccessCallback {
    override fun onRequestCompleted(it: BluetoothDevice) {
        // Cleared first so that a later disconnect takes the queued path instead of cancelling a
        // request that has already finished.
        manager.connectRequest = null
        if (manager.disconnecting) {
            callback.invoke(false, "Connection cancelled")
            return
        }
        // When initializing, "connectionInitializing" is sent just before "connected", so
        // listeners see both states in that order.
        if (initializing) {
            manager.sendConnectionState(device, "connectionInitializing", null)
        }
        manager.sendConnectionState(device, "connected", null)
        callback.invoke(true, null)
    }
}
