/*
 * Reacts to a device disconnect for one address. It cancels reconnects and reports the disconnect
 * only when the manager that saw it is still the one registered for that address and the address
 * is neither suppressed nor in knownDevices.
 */
package com.example.wheelbluetooth_ble_sdk

import android.bluetooth.BluetoothDevice
import kotlin.jvm.internal.Ref

class DisconnectHandler(
    private val plugin: WheelbluetoothBleSdkPlugin,
    private val address: String,
    private val managerRef: Ref.ObjectRef<Any?>
) : Function2<BluetoothDevice, Int, Unit> {
    override fun invoke(device: BluetoothDevice, reason: Int) {
        val current = plugin.bleManagers[address]
        val manager = managerRef.element as WheelBleManager
        // Identity comparison: a manager that was replaced or removed for this address stays
        // silent.
        if (current === manager && !plugin.suppressedAddresses.contains(device.address) &&
            !plugin.knownDevices.containsKey(device.address)
        ) {
            plugin.cancelReconnects(device.address)
            // The raw reason value is included in the message.
            plugin.emitDisconnected(device, "Disconnected: $reason")
        }
    }
}
