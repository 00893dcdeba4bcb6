/*
 * Runnable that sends one event map to the Dart side under the method name "onBleEvent".
 */
package com.example.wheelbluetooth_ble_sdk

class BleEventDispatcher(
    private val plugin: WheelbluetoothBleSdkPlugin,
    private val event: Map<String, Any?>
) : Runnable {
    override fun run() {
        val channel = plugin.channel
        channel.invokeMethod("onBleEvent", event)
    }
}
