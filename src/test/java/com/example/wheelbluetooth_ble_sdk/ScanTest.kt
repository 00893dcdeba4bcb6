/*
 * Checks scanning against a single simulated wheel that advertises service FFE0 with extra
 * manufacturer bytes. The tests cover starting and stopping with their events, the permission and
 * adapter checks, service UUID filters, the batching of repeat sightings, the reuse of a running
 * scan and the cache of kept results. They also cover the 15-second automatic stop, the throttling
 * of frequent starts, scanner failures, and retrieving devices by address. Timings are driven by
 * advancing the main looper's clock. Sightings arrive as deviceDiscovered events and the whole
 * kept list as scanResult events, which the helpers unpack.
 */
package com.example.wheelbluetooth_ble_sdk

import android.Manifest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import simulated.SimulatedPeripheral

@RunWith(RobolectricTestRunner::class)
class ScanTest {
    private val host = PluginHost()
    private val wheel = SimulatedPeripheral("C0:FF:EE:00:00:01", "Wheel-01", 0xFFE0, 0x1234, byteArrayOf(0xAA.toByte()))

    @After
    fun detach() = host.detach()

    @Suppress("UNCHECKED_CAST")
    private fun discovered() = host.events("deviceDiscovered").map { it["device"] as Map<String, Any?> }

    @Suppress("UNCHECKED_CAST")
    private fun lastResults() = (host.events("scanResult").lastOrNull()?.get("devices") as List<Map<String, Any?>>?)?.map { it["id"] }

    @Test
    fun startScanReportsANewDeviceAtOnceAndStopScanEndsIt() {
        assertEquals(true, host.call("startScan").value)
        assertEquals(1, host.events("scanStarted").size)
        assertEquals(true, host.call("isScanning").value)
        wheel.advertise(rssi = -42)
        // A first sighting is reported without running the looper: one deviceDiscovered event,
        // plus a scanResult that lists the wheel.
        val device = discovered().single()
        assertEquals(listOf(wheel.address), lastResults())
        assertEquals("Wheel-01", device["name"])
        assertEquals(-42, device["rssi"])
        assertEquals("disconnected", device["state"])
        @Suppress("UNCHECKED_CAST")
        val advertisement = device["advertisementData"] as Map<String, Any?>
        assertEquals("Wheel-01", advertisement["localName"])
        // The wheel's 0x1234 appears as 34 12, low byte first, followed by its 0xAA byte.
        assertEquals("34 12 aa", (advertisement["manufacturerData"] as ByteArray).toHex())
        assertEquals(listOf("0000ffe0-0000-1000-8000-00805f9b34fb"), advertisement["serviceUuids"])
        assertEquals(true, advertisement["isConnectable"])
        // An advertisement without transmit power leaves the key out rather than setting it to
        // null.
        assertFalse(advertisement.containsKey("txPowerLevel"))

        assertEquals(true, host.call("stopScan").value)
        assertEquals(1, host.events("scanStopped").size)
        assertEquals(false, host.call("isScanning").value)
    }

    @Test
    fun startScanNeedsPermissionsAndAnAdapterThatIsOn() {
        val app = shadowOf(host.context)
        app.denyPermissions(Manifest.permission.BLUETOOTH_SCAN)
        assertEquals("permission_denied", host.call("startScan").errorCode)
        app.grantPermissions(Manifest.permission.BLUETOOTH_SCAN)
        app.denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        // Each missing permission gives permission_denied with its own message; with both granted,
        // an adapter that is off gives bluetooth_unavailable, naming its state.
        assertEquals("Bluetooth connect permission is not granted.", host.call("startScan").errorMessage)
        app.grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(host.adapter).setEnabled(false)
        val reply = host.call("startScan")
        assertEquals("bluetooth_unavailable", reply.errorCode)
        assertEquals("Bluetooth is poweredOff.", reply.errorMessage)
    }

    @Test
    fun serviceUuidsFilterTheScan() {
        // A 4-character id is a 16-bit UUID; an id that fails to parse is dropped.
        host.call("startScan", "serviceUuids" to listOf("180D", "not-a-uuid"))
        wheel.advertise()
        assertEquals(emptyList<Any>(), discovered())
        host.call("startScan", "serviceUuids" to listOf("ffe0", "not-a-uuid"))
        wheel.advertise()
        // Starting with another filter drops the earlier results, so the wheel is reported again
        // as new; a list of only invalid ids scans unfiltered.
        assertEquals(1, discovered().size)
        // Only invalid ids: the scan is unfiltered.
        host.call("startScan", "serviceUuids" to listOf("not-a-uuid"))
        wheel.advertise()
        assertEquals(2, discovered().size)
    }

    @Test
    fun laterSightingsOfAKnownDeviceAreBatchedOver300Ms() {
        host.call("startScan")
        wheel.advertise(rssi = -70)
        wheel.advertise(rssi = -60)
        wheel.advertise(rssi = -50)
        // Only the first of three quick sightings is reported at once; the later ones wait up to
        // 300 ms.
        assertEquals(1, discovered().size)
        host.advance(299)
        assertEquals(1, discovered().size)
        host.advance(1)
        // At 300 ms a single batched event carries the latest RSSI, -50; the -60 sighting was
        // replaced before it was sent.
        assertEquals(listOf(-70, -50), discovered().map { it["rssi"] })
    }

    @Test
    fun aRunningScanWithTheSameFilterIsReusedAndItsTimeoutRestarted() {
        host.call("startScan", "serviceUuids" to listOf("FFE0"))
        wheel.advertise()
        host.advance(10_000)
        // The same filter in another case counts as the same filter: no second scanStarted, but
        // the kept results are sent again as a second scanResult.
        assertEquals(true, host.call("startScan", "serviceUuids" to listOf("ffe0")).value)
        assertEquals(1, host.events("scanStarted").size)
        assertEquals(2, host.events("scanResult").size)
        // The restart at 10 s moves the automatic stop to 25 s: the scan is still running at 20 s
        // and stopped at 25 s, with a single scanStopped event.
        host.advance(10_000)
        assertEquals(true, host.call("isScanning").value)
        host.advance(5_000)
        assertEquals(false, host.call("isScanning").value)
        assertEquals(1, host.events("scanStopped").size)
    }

    @Test
    fun clearCacheOrAnotherFilterReplacesTheResults() {
        host.call("startScan")
        wheel.advertise()
        host.call("stopScan")
        host.call("startScan")
        // Kept results are reported again when a scan starts.
        assertEquals(2, host.events("scanResult").size)
        host.call("stopScan")
        // clearCache empties the kept results, so this start reports nothing. The wheel's next
        // sighting adds the third scanResult, and the start with another filter adds none.
        host.call("startScan", "clearCache" to true)
        assertEquals(2, host.events("scanResult").size)
        wheel.advertise()
        host.call("stopScan")
        host.call("startScan", "serviceUuids" to listOf("FFE0"))
        assertEquals(3, host.events("scanResult").size)
    }

    @Test
    fun resultsUnseenForOver30SecondsAreDropped() {
        host.call("startScan")
        wheel.advertise()
        // The wheel is last seen at 0 s. At exactly 30 s its result is still kept and is reported
        // by the restart; at 60.001 s it has gone unseen for over 30 s, so the next start reports
        // nothing.
        host.advance(30_000)
        host.call("startScan")
        assertEquals(listOf(wheel.address), lastResults())
        host.advance(30_001)
        host.call("startScan")
        assertEquals(2, host.events("scanResult").size)
    }

    @Test
    fun everyScanStopsItself15SecondsAfterItStarted() {
        host.call("startScan")
        // The scan stops at exactly 15,000 ms after it started.
        host.advance(14_999)
        assertEquals(true, host.call("isScanning").value)
        host.advance(1)
        assertEquals(1, host.events("scanStopped").size)
        assertEquals(false, host.call("isScanning").value)
    }

    @Test
    fun moreThanFiveStartsIn30SecondsAreThrottled() {
        repeat(5) {
            // Each start uses a different filter, so no scan is reused and all five count; one
            // second apart, they fall at 0 s through 4 s, and the sixth is sent at 5 s.
            host.call("startScan", "serviceUuids" to listOf("%04x".format(it)))
            host.advance(1_000)
        }
        val reply = host.send("startScan")
        host.idle()
        val throttled = host.events("scanThrottled").single()
        // The sixth start must wait until 30 s after the first start at 0 s, so 30,000 − 5,000 =
        // 25,000 ms, and it is answered true only when that delay runs out.
        assertEquals(25_000L, throttled["delayMs"])
        assertEquals(30_000L, throttled["windowMs"])
        assertEquals(5, throttled["maxStarts"])
        host.advance(24_999)
        assertFalse(reply.done)
        host.advance(1)
        assertEquals(true, reply.value)
    }

    @Test
    fun stopScanAnswersAStartStillWaitingWithFalse() {
        repeat(5) { host.call("startScan", "serviceUuids" to listOf("%04x".format(it))) }
        val reply = host.send("startScan")
        host.call("stopScan")
        // stopScan answers the waiting sixth start with false and cancels it, so 30 s later there
        // are still only five scanStarted events.
        assertEquals(false, reply.value)
        host.advance(30_000)
        assertEquals(5, host.events("scanStarted").size)
    }

    @Test
    fun scannerFailuresBecomeErrors() {
        host.call("startScan")
        // Fails the scan through its single registered callback; status 2 is carried into the
        // message, and the scan no longer counts as running.
        shadowOf(host.adapter.bluetoothLeScanner).scanCallbacks.single().onScanFailed(2)
        host.idle()
        val error = host.events("error").single()
        assertEquals("scan_failed", error["code"])
        assertEquals("Scan failed: 2", error["message"])
        assertEquals(false, host.call("isScanning").value)
    }

    @Test
    fun retrievePeripheralsReturnsTheAddressesTheAdapterAccepts() {
        @Suppress("UNCHECKED_CAST")
        val devices = host.call("retrievePeripherals", "identifiers" to listOf(wheel.address, "not an address")).value as List<Map<String, Any?>>
        // An identifier that the adapter does not accept as an address is left out rather than
        // failing the call.
        assertEquals(listOf(wheel.address), devices.map { it["id"] })
        // Retrieved devices have no RSSI, yet the key is present with a null value, unlike
        // txPowerLevel in advertisement data.
        assertNull(devices.single()["rssi"])
        assertTrue(devices.single().containsKey("rssi"))
    }
}
