/*
 * Handles a failed notification setup. It logs a notifyFailed diagnostic with the status, emits an
 * error event with code notify_failed and a readable message, and reports false to the waiting
 * result.
 */
package com.example.wheelbluetooth_ble_sdk

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import kotlin.jvm.internal.Ref
import no.nordicsemi.android.ble.callback.FailCallback
import unnamed.ErrorTextFormatter

internal class NotifyFailedCallback(
    private val manager: WheelBleManager,
    private val characteristic: BluetoothGattCharacteristic,
    private val callback: ResultForwarder,
    private val timestamp: Long,
    private val startTimeRef: Ref.ObjectRef<Long?>
) : FailCallback {
    override fun onRequestFailed(device: BluetoothDevice, status: Int) {

        // Shares startTimeRef with NotifyStartCallback, which set it when the request began.
        WheelBleManager.sendDiagnostic(manager, characteristic, timestamp, startTimeRef, "notifyFailed", status)

        manager.eventSink(
            mapOf(
                "type" to "error",
                "code" to "notify_failed",
                "deviceId" to manager.device?.address,
                "serviceUuid" to characteristic.service.uuid.toString(),
                "characteristicUuid" to characteristic.uuid.toString(),
                "message" to ErrorTextFormatter.format(status, "Set notify failed: ")
            )
        )
        callback.invoke(false)
    }
}
