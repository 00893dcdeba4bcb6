/*
 * Drives the plugin through one whole session the way a Dart app would, against a simulated wheel.
 * It queries the platform, scans for service FFE0, connects, discovers, reads, writes, subscribes
 * and disconnects, and prints each request, reply and event. A local call helper wraps
 * PluginHost.call so that every step logs its arguments and its answer, while host.onEvent prints
 * each onBleEvent as it arrives. The device id is not written into the code but taken from the
 * last deviceDiscovered event, so the scan must run before connect.
 */
package com.example.wheelbluetooth_ble_sdk

import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import simulated.SimulatedPeripheral

/**
 * Does the Flutter host's part: attaches the real plugin with Robolectric's application context
 * (permissions granted, adapter on) and sends what a Dart app would, against a simulated wheel.
 * Run it with `mvn -B -ntp -q test -Dtest=ExampleHost`; it is not part of the test suite.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    /**
     * Renders values for the log: byte arrays as bracketed hex, maps without their null entries,
     * and nested lists and maps recursively, so mapOf("a" to null, "b" to byteArrayOf(1)) prints
     * as {b=[01]}.
     */
    private fun show(value: Any?): String = when (value) {
        is ByteArray -> "[" + value.toHex() + "]"
        is Map<*, *> -> value.entries.filter { it.value != null }
            .joinToString(", ", "{", "}") { "${it.key}=${show(it.value)}" }
        is List<*> -> value.joinToString(", ", "[", "]") { show(it) }
        else -> value.toString()
    }

    @Test
    fun run() {
        val host = PluginHost()
        // The type key is dropped from the printed map because it is already shown in front of it.
        host.onEvent = { event -> println("  event ${event["type"]} ${show(event - "type")}") }
        val wheel = SimulatedPeripheral("C0:FF:EE:00:00:01", "Wheel-01", 0xFFE0, 0x0A5B, byteArrayOf(0x01, 0x2C))
        val data = wheel.addCharacteristic(0xFFE1, PROPERTY_READ or PROPERTY_WRITE or PROPERTY_WRITE_NO_RESPONSE or PROPERTY_NOTIFY, byteArrayOf(0x55, 0x0A, 0x64))

        fun call(method: String, vararg args: Pair<String, Any?>): Any? {
            println("> $method ${show(mapOf(*args))}")
            val reply = host.call(method, *args)
            // A null value, as left by an error or notImplemented, falls back to the Reply's own
            // text, such as "error code: message".
            println("< $method ${show(reply.value ?: reply.toString())}")
            return reply.value
        }

        call("getPlatformVersion")
        call("isSupported")
        call("getBluetoothState")
        call("startScan", "serviceUuids" to listOf("FFE0"))
        // The advertisement is seen only while the scan is running; idle then runs whatever it
        // posted to the main looper.
        wheel.advertise()
        host.idle()
        call("stopScan")
        // The id is read from the deviceDiscovered event rather than written into the code.
        @Suppress("UNCHECKED_CAST")
        val scanned = host.events("deviceDiscovered").last()["device"] as Map<String, Any?>
        val id = scanned["id"]
        call("connect", "deviceId" to id)
        call("discoverServices", "deviceId" to id)
        call("discoverCharacteristics", "deviceId" to id, "serviceUuid" to "FFE0")
        call("read", "deviceId" to id, "characteristicUuid" to "FFE1")
        call("write", "deviceId" to id, "characteristicUuid" to "FFE1", "data" to byteArrayOf(0x5A, 0x01), "withResponse" to true)
        // latestWrittenBytes shows what the write delivered to the wheel, here "5a 01".
        println("  wheel received [${wheel.latestWrittenBytes?.toHex()}]")
        call("setNotify", "deviceId" to id, "characteristicUuid" to "FFE1", "enable" to true)
        // The notification is delivered through the main looper, so idle must run before its
        // characteristicValue event is printed.
        wheel.notify(data, byteArrayOf(0x55, 0x0B, 0x20))
        host.idle()
        call("isConnected", "deviceId" to id)
        call("disconnect", "deviceId" to id)
        host.detach()
    }
}
