/*
 * Records when a notification request actually begins in the shared startTimeRef, which the
 * completed and failed callbacks later read, then logs a notifyStarted diagnostic.
 */
package com.example.wheelbluetooth_ble_sdk

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.os.SystemClock
import kotlin.jvm.internal.Ref
import no.nordicsemi.android.ble.callback.BeforeCallback

internal class NotifyStartCallback(
    private val startTimeRef: Ref.ObjectRef<Long?>,
    private val manager: WheelBleManager,
    private val characteristic: BluetoothGattCharacteristic,
    private val timestamp: Long
) : BeforeCallback {
    override fun onRequestStarted(device: BluetoothDevice) {
        // elapsedRealtime is monotonic, so wall-clock changes do not skew the timing.
        val now = SystemClock.elapsedRealtime()
        startTimeRef.element = now

        WheelBleManager.sendDiagnostic(manager, characteristic, timestamp, startTimeRef, "notifyStarted", null)
    }
}
