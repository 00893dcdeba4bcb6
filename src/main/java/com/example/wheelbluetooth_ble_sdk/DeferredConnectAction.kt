/*
 * Captures the state needed to finish a disconnect and hands all of it to the plugin's static
 * completeDisconnect when invoked, so that step can be stored and run later as a plain function.
 */
package com.example.wheelbluetooth_ble_sdk

import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.internal.Ref

class DeferredConnectAction(
    private val done: Ref.BooleanRef,
    private val plugin: WheelbluetoothBleSdkPlugin,
    private val managerRef: Ref.ObjectRef<Any?>,
    private val address: String,
    private val manager: WheelBleManager?,
    private val result: MethodChannel.Result
) : Function0<Unit> {

    override fun invoke() {
        WheelbluetoothBleSdkPlugin.completeDisconnect(
            done,
            plugin,
            managerRef,
            address,
            manager,
            result
        )
    }
}
