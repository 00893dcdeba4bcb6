/*
 * Turns a request's outcome into a Boolean for a ResultForwarder: true on completion, false on
 * failure. The failure status is dropped.
 */
package com.example.wheelbluetooth_ble_sdk

import android.bluetooth.BluetoothDevice
import no.nordicsemi.android.ble.callback.FailCallback
import no.nordicsemi.android.ble.callback.SuccessCallback

internal class FlagResultCallback(
    private val callback: ResultForwarder
) : SuccessCallback, FailCallback {
    override fun onRequestFailed(device: BluetoothDevice, status: Int) {
        callback.invoke(false)
    }

    override fun onRequestCompleted(device: BluetoothDevice) {
        callback.invoke(true)
    }
}
