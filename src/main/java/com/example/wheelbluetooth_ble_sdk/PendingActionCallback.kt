/*
 * Runs the manager's pending disconnect action once, whether the request succeeds or fails.
 */
package com.example.wheelbluetooth_ble_sdk

import android.bluetooth.BluetoothDevice
import no.nordicsemi.android.ble.callback.FailCallback
import no.nordicsemi.android.ble.callback.SuccessCallback

internal class PendingActionCallback(
    private val manager: WheelBleManager
) : SuccessCallback, FailCallback {
    override fun onRequestFailed(device: BluetoothDevice, status: Int) {
        val pending = manager.disconnectCallback
        if (pending != null) {
            // The field is cleared before the call, so a repeat callback or re-entry from inside
            // the action finds null and does nothing.
            manager.disconnectCallback = null
            pending.invoke()
        }
    }

    override fun onRequestCompleted(device: BluetoothDevice) {
        val pending = manager.disconnectCallback
        if (pending != null) {
            manager.disconnectCallback = null
            pending.invoke()
        }
    }
}
