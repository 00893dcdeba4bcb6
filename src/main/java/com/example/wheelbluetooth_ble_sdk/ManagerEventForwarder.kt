/*
 * Forwards events from a manager to the plugin only while that exact manager instance is still
 * registered for its address. Events from a replaced manager are dropped.
 */
package com.example.wheelbluetooth_ble_sdk

import kotlin.jvm.internal.Ref

class ManagerEventForwarder(
    private val plugin: WheelbluetoothBleSdkPlugin,
    private val address: String,
    private val managerRef: Ref.ObjectRef<Any?>
) : Function1<Map<String, Any?>, Unit> {

    override fun invoke(event: Map<String, Any?>) {
        val current = plugin.bleManagers[address]
        val manager = managerRef.element as WheelBleManager
        if (current === manager) {
            plugin.emitEvent(event)
        }
    }
}
