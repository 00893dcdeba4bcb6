/*
 * Connect-flow callback with two modes chosen by constructor argument order. Mode 0 takes a
 * Boolean connected flag and mode 1 takes an error message. Both modes finish the pending connect
 * through the plugin, unless the shared done flag is already set.
 */
package com.example.wheelbluetooth_ble_sdk

import android.bluetooth.BluetoothDevice
import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.internal.Ref

internal class WrappedResultCallback : (Any?) -> Unit {
    private val mode: Int
    private val done: Ref.BooleanRef
    private val plugin: WheelbluetoothBleSdkPlugin
    private val device: BluetoothDevice
    private val resultRef: Ref.ObjectRef<Any?>
    private val result: MethodChannel.Result

    /**
     * Passing device before resultRef selects mode 1, the error path.
     */
    constructor(
        done: Ref.BooleanRef,
        plugin: WheelbluetoothBleSdkPlugin,
        device: BluetoothDevice,
        resultRef: Ref.ObjectRef<Any?>,
        result: MethodChannel.Result,
    ) {
        this.mode = 1
        this.done = done
        this.plugin = plugin
        this.device = device
        this.resultRef = resultRef
        this.result = result
    }

    /**
     * Passing resultRef before device selects mode 0, the Boolean path.
     */
    constructor(
        done: Ref.BooleanRef,
        plugin: WheelbluetoothBleSdkPlugin,
        resultRef: Ref.ObjectRef<Any?>,
        device: BluetoothDevice,
        result: MethodChannel.Result,
    ) {
        this.mode = 0
        this.done = done
        this.plugin = plugin
        this.resultRef = resultRef
        this.device = device
        this.result = result
    }

    override fun invoke(arg: Any?) {
        when (mode) {
            0 -> {
                // The cast runs before the done check, so a non-Boolean argument throws even if
                // the call has already finished.
                val connected = arg as Boolean
                if (!done.element) {
                    plugin.completeConnect(
                        done,
                        resultRef,
                        device,
                        result,
                        connected,
                    )
                }
            }
            else -> {
                val error = arg as String
                if (!done.element) {
                    // The disconnected event is emitted before the connect completes with false.
                    plugin.emitDisconnected(device, error)
                    plugin.completeConnect(done, resultRef, device, result, false)
                }
            }
        }
    }
}
