/*
 * Finishes releasing one device. The done flag turns later calls into no-ops, and the pending
 * timeout runnable is removed.
 */
package com.example.wheelbluetooth_ble_sdk

import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.internal.Ref

class ReleaseAction(
    private val done: Ref.BooleanRef,
    private val plugin: WheelbluetoothBleSdkPlugin,
    private val timeoutRunnable: Ref.ObjectRef<Any?>,
    private val address: String,
    private val manager: WheelBleManager?,
    private val pendingCount: Ref.IntRef,
    private val result: MethodChannel.Result
) : () -> Unit {
    override fun invoke() {
        if (!done.element) {
            done.element = true
            val handler = plugin.handler
            val bleManagers = plugin.bleManagers
            handler.removeCallbacks(timeoutRunnable.element as Runnable)
            val key = address
            val current = bleManagers[key]
            val target = manager
            // Only the manager this action was made for is torn down; a newer manager registered
            // for the address in the meantime is left alone.
            if (current === target) {
                plugin.connectDevices.remove(key)
                plugin.knownDevices.remove(key)
                bleManagers.remove(key)
                target?.close()
                plugin.suppressedAddresses.remove(key)
            }
            // pendingCount is shared across releases, so only the last one replies. With a count
            // of 3, only the third call sends success.
            if (--pendingCount.element == 0) {
                result.success(true)
            }
        }
    }
}
