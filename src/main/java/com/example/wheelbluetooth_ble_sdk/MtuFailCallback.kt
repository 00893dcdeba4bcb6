/*
 * Handles a failed MTU negotiation by reporting the error without stopping setup. It clears the
 * requesting flag and emits mtuChanged with the target MTU, the current MTU and the error, then
 * continues with the manager's readiness.
 */
package com.example.wheelbluetooth_ble_sdk

import android.bluetooth.BluetoothDevice
import no.nordicsemi.android.ble.callback.FailCallback
import unnamed.ErrorTextFormatter

internal class MtuFailCallback(
    private val manager: WheelBleManager,
    private val device: BluetoothDevice,
    private val callback: BleConnectFunction
) : FailCallback {
    /**
     * The device argument is ignored, and the address comes from the device captured at
     * construction.
     */
    override fun onRequestFailed(unusedDevice: BluetoothDevice, status: Int) {
        manager.mtuRequesting = false
        manager.eventSink(
            mapOf(
                "type" to "mtuChanged",
                "deviceId" to device.address,
                "targetMtu" to WheelBleManager.TARGET_MTU,
                "mtu" to manager.mtu,
                "error" to ErrorTextFormatter.format(
                    status,
                    "MTU negotiation failed, using current MTU: "
                )
            )
        )
        callback(manager.isReady())
    }
}
