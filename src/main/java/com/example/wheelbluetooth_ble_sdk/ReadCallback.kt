/*
 * Adapts the BLE library's read success and failure callbacks to one result callback taking bytes
 * and an error. Success passes the data's bytes with no error.
 */
package com.example.wheelbluetooth_ble_sdk

import android.bluetooth.BluetoothDevice
import no.nordicsemi.android.ble.callback.DataReceivedCallback
import no.nordicsemi.android.ble.callback.FailCallback
import no.nordicsemi.android.ble.data.Data

internal class ReadCallback(
    private val readCallback: ReadResultCallback,
) : DataReceivedCallback, FailCallback {
    override fun onDataReceived(device: BluetoothDevice, data: Data) {
        readCallback.invoke(data.value, null)
    }

    override fun onRequestFailed(device: BluetoothDevice, status: Int) {
        // For example, status 133 gives "Read failed: 133" with null bytes.
        readCallback.invoke(null, "Read failed: $status")
    }
}
