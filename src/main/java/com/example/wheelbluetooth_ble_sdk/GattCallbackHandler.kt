/*
 * One class serves three request callbacks and casts the stored callback object to a different
 * type in each. It must be registered only for the callback whose expected type matches that
 * object.
 */
package com.example.wheelbluetooth_ble_sdk

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import no.nordicsemi.android.ble.callback.DataReceivedCallback
import no.nordicsemi.android.ble.callback.FailCallback
import no.nordicsemi.android.ble.callback.SuccessCallback
import no.nordicsemi.android.ble.data.Data
import unnamed.ErrorTextFormatter

internal class GattCallbackHandler(
    private val manager: WheelBleManager,
    private val callback: Any
) : FailCallback, SuccessCallback, DataReceivedCallback {
    override fun onRequestFailed(device: BluetoothDevice, status: Int) {
        val connectAttempt = callback as ConnectAttemptCallback
        // The failed connect request is cleared from the manager before the caller is told, with
        // the status turned into readable text.
        manager.connectRequest = null
        connectAttempt.invoke(false, ErrorTextFormatter.format(status, "Connect failed: "))
    }

    override fun onRequestCompleted(device: BluetoothDevice) {
        val connect = callback as BleConnectFunction
        // The MTU request succeeded, so the flag set before it is lowered and setup continues with
        // the manager's readiness.
        manager.mtuRequesting = false
        connect.invoke(manager.isReady())
    }

    override fun onDataReceived(device: BluetoothDevice, data: Data) {
        val characteristic = callback as BluetoothGattCharacteristic
        // Each notification becomes a characteristicValue event carrying the raw bytes and tagged
        // with the device, service and characteristic UUIDs.
        manager.eventSink(
            mapOf(
                "type" to "characteristicValue",
                "deviceId" to manager.device?.address,
                "serviceUuid" to characteristic.service.uuid.toString(),
                "characteristicUuid" to characteristic.uuid.toString(),
                "value" to data.value
            )
        )
    }
}
