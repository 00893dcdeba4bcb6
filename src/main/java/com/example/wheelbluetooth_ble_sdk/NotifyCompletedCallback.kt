/*
 * Runs when enabling or disabling notifications on a characteristic succeeds. It logs a diagnostic
 * and emits notificationState. It then either reports readiness at once or, for FFE1 with
 * notifications on and a connected device, settles the MTU first. MTU success goes through
 * GattCallbackHandler and failure through MtuFailCallback. Both end by passing readiness to the
 * same BleConnectFunction.
 */
package com.example.wheelbluetooth_ble_sdk

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import kotlin.jvm.internal.Ref
import no.nordicsemi.android.ble.callback.SuccessCallback

internal class NotifyCompletedCallback(
    private val manager: WheelBleManager,
    private val characteristic: BluetoothGattCharacteristic,
    private val notifying: Boolean,
    private val callback: ResultForwarder,
    private val timestamp: Long,
    private val startTimeRef: Ref.ObjectRef<Long?>
) : SuccessCallback {
    override fun onRequestCompleted(device: BluetoothDevice) {
        WheelBleManager.sendDiagnostic(manager, characteristic, timestamp, startTimeRef, "notifyCompleted", null)

        manager.eventSink(
            mapOf(
                "type" to "notificationState",
                "deviceId" to manager.device?.address,
                "serviceUuid" to characteristic.service.uuid.toString(),
                "characteristicUuid" to characteristic.uuid.toString(),
                "isNotifying" to notifying,
                "characteristic" to manager.characteristicInfo(
                    characteristic.service,
                    characteristic
                )
            )
        )

        val connected = manager.device
        // Once notifications on FFE1 are on, try to raise the MTU before reporting the result
        if (notifying && WheelBleManager.matchesUuid(characteristic.uuid, "FFE1") && connected != null) {
            val done: BleConnectFunction = BleConnectFunction(0, manager, callback)
            // 23 is the default BLE ATT MTU. A larger current MTU is adopted directly, with no
            // negotiation.
            if (manager.currentMtu() > 23) {
                manager.mtu = manager.currentMtu()
                done.invoke(manager.isReady())
                return
            }
            // The flag marks negotiation as in progress, and both the success and the failure
            // callback clear it.
            manager.mtuRequesting = true
            manager.eventSink(
                mapOf(
                    "type" to "mtuRequesting",
                    "deviceId" to connected.address,
                    "targetMtu" to WheelBleManager.TARGET_MTU
                )
            )
            manager.requestMtu(WheelBleManager.TARGET_MTU)
                .done(GattCallbackHandler(manager, done))
                .fail(MtuFailCallback(manager, connected, done))
                .enqueue()
        } else {
            // A disconnect already under way reports false even if the manager reports ready.
            callback.invoke(!manager.disconnecting && manager.isReady())
        }
    }
}
