/*
 * Exercises service and characteristic discovery, reads, writes and notification setup on a
 * connected simulated wheel. Four characteristics cover the cases: FFE1 supports read, both kinds
 * of write and notify; FFE2 only notifies; FFE3 indicates and takes writes; FFE4 only reads. Most
 * tests connect first, because without a link the calls answer not_connected or false. They then
 * check the replies and the recorded events: bleDiagnostic stages, error events, notification
 * state and MTU changes.
 */
package com.example.wheelbluetooth_ble_sdk

import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_INDICATE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
import android.bluetooth.BluetoothGattDescriptor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import simulated.SimulatedPeripheral

@RunWith(RobolectricTestRunner::class)
class GattTest {
    private val host = PluginHost()
    private val wheel = SimulatedPeripheral("C0:FF:EE:00:00:01", "Wheel-01", 0xFFE0, 0x1234, byteArrayOf())
    private val data = wheel.addCharacteristic(0xFFE1, PROPERTY_READ or PROPERTY_WRITE_NO_RESPONSE or PROPERTY_WRITE or PROPERTY_NOTIFY, byteArrayOf(0x55, 0x01))
    private val status = wheel.addCharacteristic(0xFFE2, PROPERTY_NOTIFY, byteArrayOf(7))
    private val alarm = wheel.addCharacteristic(0xFFE3, PROPERTY_INDICATE or PROPERTY_WRITE)
    private val info = wheel.addCharacteristic(0xFFE4, PROPERTY_READ)
    private val id = "deviceId" to wheel.address

    @After
    fun detach() = host.detach()

    private fun connect() = host.call("connect", id)

    /**
     * The full 128-bit string of a 16-bit UUID, the form in which the plugin returns UUIDs.
     */
    private fun uuid(value: Int) = SimulatedPeripheral.uuid16(value).toString()

    /**
     * Reply values arrive untyped; discovered characteristics come back as a list of maps keyed by
     * field name.
     */
    @Suppress("UNCHECKED_CAST")
    private fun characteristics(vararg args: Pair<String, Any?>) = host.call("discoverCharacteristics", *args).value as List<Map<String, Any?>>

    /**
     * Expects exactly one error event with this code; single fails the test if there is none or
     * more than one.
     */
    private fun error(code: String) = host.events("error").single { it["code"] == code }

    @Test
    fun discoverServicesListsThePeripheralsServices() {
        assertEquals("not_connected", host.call("discoverServices", id).errorCode)
        connect()
        // Each service map gives the service UUID under both uuid and serviceUuid, and the device
        // id as remoteId.
        val expected = mapOf("remoteId" to wheel.address, "uuid" to uuid(0xFFE0), "serviceUuid" to uuid(0xFFE0), "isPrimary" to true)
        assertEquals(listOf(expected), host.call("discoverServices", id).value)
    }

    @Test
    fun discoverCharacteristicsDescribesEachCharacteristic() {
        connect()
        val all = characteristics(id)
        // The flag letters follow the properties, judged from these four characteristics: r read,
        // w write, x write without response, n notify and i indicate. So FFE1 gives "rwxn" and
        // FFE3 gives "wi", while the properties list names them in its own order.
        assertEquals(listOf("rwxn", "n", "wi", "r"), all.map { it["flags"] })
        assertEquals(listOf("read", "writeWithoutResponse", "write", "notify"), all.first()["properties"])
        assertEquals(uuid(0xFFE1), all.first()["characteristicUuid"])
        assertEquals(uuid(0xFFE0), all.first()["serviceUuid"])
        // The serviceUuid filter accepts the short form in lower case and the full form in upper
        // case; an unknown service gives an empty list, not an error.
        assertEquals(all, characteristics(id, "serviceUuid" to "ffe0"))
        assertEquals(all, characteristics(id, "serviceUuid" to uuid(0xFFE0).uppercase()))
        assertEquals(emptyList<Any>(), characteristics(id, "serviceUuid" to "180D"))
    }

    @Test
    fun readReturnsThePeripheralsBytes() {
        connect()
        assertEquals("55 01", (host.call("read", id, "characteristicUuid" to "FFE1").value as ByteArray).toHex())
    }

    @Test
    fun readErrors() {
        val ffe1 = "characteristicUuid" to "FFE1"
        // Before connect, read answers with the not_connected error, whereas write answers false.
        assertEquals("not_connected", host.call("read", id, ffe1).errorCode)
        connect()
        assertEquals("invalid_arguments", host.call("read", id).errorCode)
        // A characteristic absent from discovery fails with read_failed; a characteristic without
        // the read property fails the same way with its own message.
        val unknown = host.call("read", id, "characteristicUuid" to "FFF9")
        assertEquals("read_failed", unknown.errorCode)
        assertEquals("Characteristic must be discovered before reading.", unknown.errorMessage)
        assertEquals("Characteristic does not support read.", host.call("read", id, "characteristicUuid" to "FFE2").errorMessage)
        val failed = host.send("read", id, "characteristicUuid" to "FFE4")
        // The wheel fails the read only after the diagnostic shows readCharacteristic was issued,
        // so the failure answers this pending request, and its status 2 ends up in "Read failed:
        // 2".
        host.waitUntil { host.events("bleDiagnostic").any { "readCharacteristic" in it["message"].toString() } }
        wheel.failRead(info, 2)
        host.waitUntil { failed.done }
        assertEquals("read_failed", failed.errorCode)
        assertEquals("Read failed: 2", failed.errorMessage)
    }

    @Test
    fun writeSendsTheBytesToThePeripheral() {
        connect()
        assertEquals(true, host.call("write", id, "characteristicUuid" to "FFE1", "data" to byteArrayOf(1, 2, 3)).value)
        // latestWrittenBytes shows the bytes that reached the peripheral, rendered by toHex.
        assertEquals("01 02 03", wheel.latestWrittenBytes?.toHex())
        // Without response, a characteristic that only takes writes with response is accepted too.
        assertEquals(true, host.call("write", id, "characteristicUuid" to "FFE3", "data" to byteArrayOf(4), "withResponse" to false).value)
        assertEquals("04", wheel.latestWrittenBytes?.toHex())
    }

    @Test
    fun writeErrors() {
        val bytes = "data" to byteArrayOf(1)
        // Without a link, write answers false, not an error.
        assertEquals(false, host.call("write", id, "characteristicUuid" to "FFE1", bytes).value)
        connect()
        assertEquals("invalid_arguments", host.call("write", id, bytes).errorCode)
        assertEquals("invalid_arguments", host.call("write", id, "characteristicUuid" to "FFE1").errorCode)
        // Once connected, only a missing characteristicUuid or missing data is an argument error;
        // an unknown characteristic, a notify-only one, and a read-only one written without
        // response all answer false.
        assertEquals(false, host.call("write", id, "characteristicUuid" to "FFF9", bytes).value)
        assertEquals(false, host.call("write", id, "characteristicUuid" to "FFE2", bytes).value)
        assertEquals(false, host.call("write", id, "characteristicUuid" to "FFE4", bytes, "withResponse" to false).value)
    }

    @Test
    fun setNotifyDeliversNotifications() {
        connect()
        host.call("startScan")
        // Enabling notify stops the running scan, as the later isScanning shows.
        assertEquals(true, host.call("setNotify", id, "characteristicUuid" to "FFE2", "enable" to true).value)
        assertEquals(false, host.call("isScanning").value)
        // The nativeGatt diagnostics are filtered out; the notify stages then follow queued,
        // started, completed.
        val stages = host.events("bleDiagnostic").map { it["stage"] }.filter { it != "nativeGatt" }
        assertEquals(listOf("notifyQueued", "notifyStarted", "notifyCompleted"), stages)
        val state = host.events("notificationState").single()
        assertEquals(true, state["isNotifying"])
        assertEquals(uuid(0xFFE2), (state["characteristic"] as Map<*, *>)["characteristicUuid"])
        // No MTU request is made for FFE2, unlike for FFE1 below.
        assertTrue(host.events("mtuRequesting").isEmpty())

        // A notification sent by the wheel after subscribing becomes a single characteristicValue
        // event once the looper runs.
        wheel.notify(status, byteArrayOf(9, 8))
        host.idle()
        val value = host.events("characteristicValue").single()
        assertEquals(uuid(0xFFE2), value["characteristicUuid"])
        assertEquals("09 08", (value["value"] as ByteArray).toHex())
    }

    @Test
    fun setNotifyUsesIndicationsWithoutNotify() {
        connect()
        assertEquals(true, host.call("setNotify", id, "characteristicUuid" to "FFE3", "enable" to true).value)
        val cccd = alarm.getDescriptor(SimulatedPeripheral.uuid16(0x2902))
        // FFE3 has indicate but not notify, so its 0x2902 descriptor receives the indication
        // value.
        assertEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE.toHex(), cccd.value.toHex())
    }

    @Test
    fun setNotifyErrors() {
        connect()
        assertEquals(false, host.call("setNotify", id, "characteristicUuid" to "FFF9").value)
        // The error event carries the characteristicUuid as it was passed, in its short form.
        assertEquals("FFF9", error("characteristic_not_found")["characteristicUuid"])
        assertEquals(false, host.call("setNotify", id, "characteristicUuid" to "FFE4").value)
        error("notify_not_supported")
        // A characteristic without its 0x2902 descriptor: the descriptor write fails.
        status.descriptors.clear()
        assertEquals(false, host.call("setNotify", id, "characteristicUuid" to "FFE2").value)
        val failed = host.events("bleDiagnostic").single { it["stage"] == "notifyFailed" }
        // The status is read from the notifyFailed diagnostic rather than fixed in the test, so
        // the message is checked against whatever code the failed descriptor write gave.
        val code = failed["status"] as Int
        assertEquals("Set notify failed: $code", error("notify_failed")["message"])
        assertTrue(host.events("notificationState").isEmpty())
    }

    @Test
    fun enablingNotifyOnFfe1RaisesTheMtuFirst() {
        connect()
        assertEquals(true, host.call("setNotify", id, "characteristicUuid" to "FFE1", "enable" to true).value)
        val types = host.events.map { it["type"] }.filter { it == "mtuRequesting" || it == "mtuChanged" || it == "notificationState" }
        // For FFE1 the MTU request comes after the notificationState event, and the wheel settles
        // on an MTU of 512.
        assertEquals(listOf("notificationState", "mtuRequesting", "mtuChanged"), types)
        assertEquals(512, host.events("mtuChanged").single()["mtu"])
        // The MTU is already above 23: it is taken without another request.
        assertEquals(true, host.call("setNotify", id, "characteristicUuid" to "FFE1", "enable" to true).value)
        assertEquals(1, host.events("mtuRequesting").size)
        assertFalse(host.events("mtuChanged").size > 1)
    }
}
