/*
 * Completes a disconnect call at most once. It removes the device's manager from the plugin's maps
 * if that manager is still the registered one, then answers the channel result with false.
 */
package com.example.wheelbluetooth_ble_sdk

import android.bluetooth.BluetoothDevice
import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.internal.Ref

internal class DisconnectTask(
    private val done: Ref.BooleanRef,
    private val plugin: WheelbluetoothBleSdkPlugin,
    private val device: BluetoothDevice,
    private val manager: WheelBleManager,
    private val result: MethodChannel.Result,
) : Runnable {
    override fun run() {
        with(plugin) {
            // The shared flag makes the task one-shot: a second run, or a run after another path
            // set the flag, does nothing.
            if (done.element) return
            done.element = true
            // The identity check leaves alone any newer manager registered under the same address.
            if (bleManagers[device.address] === manager) {
                knownDevices.remove(device.address)
                bleManagers.remove(device.address)
                runCatching { manager.close() }
            }
            result.success(false)
        }
    }
}
