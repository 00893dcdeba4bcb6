/*
 * Checks the connect path against a simulated wheel with one readable characteristic. It covers
 * the state events a connect emits, the argument and permission checks, the connect timeout,
 * retries after a refusal, and reconnect tries after the adapter switches off. Tests step the main
 * looper's clock with advance to reach the one-second retry spacing and the 10-second default
 * timeout, and use waitUntil where work finishes in real time. The helpers turn recorded events
 * into plain lists of states and attempt numbers, so each test compares whole sequences.
 */
package com.example.wheelbluetooth_ble_sdk

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.content.Intent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import simulated.SimulatedPeripheral

@RunWith(RobolectricTestRunner::class)
class ConnectTest {
    private val host = PluginHost()
    private val wheel = SimulatedPeripheral("C0:FF:EE:00:00:01", "Wheel-01", 0xFFE0, 0x1234, byteArrayOf())
    /**
     * The argument pair that every call in this class passes; the peripheral's address serves as
     * the device id.
     */
    private val id = "deviceId" to wheel.address

    init {
        wheel.addCharacteristic(0xFFE1, PROPERTY_READ, byteArrayOf(1))
    }

    @After
    fun detach() = host.detach()

    private fun states() = host.events("connectionState").map { it["state"] }

    private fun reconnecting() = host.events("reconnecting").map { it["attempt"] }

    private fun isConnected() = host.call("isConnected", id).value

    /**
     * Sets both the shadow adapter's enabled flag and the state broadcast, so the plugin's queries
     * and its receiver agree; idle delivers the broadcast.
     */
    private fun adapterOff() {
        shadowOf(host.adapter).setEnabled(false)
        host.context.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF))
        host.idle()
    }

    @Test
    fun connectBringsTheLinkUp() {
        assertEquals(true, host.call("connect", id).value)
        // A successful connect passes through exactly these three states, in this order.
        assertEquals(listOf("connecting", "connectionInitializing", "connected"), states())
        assertEquals(true, isConnected())
        assertTrue(host.events("bleDiagnostic").any { it["stage"] == "nativeGatt" && it["deviceId"] == wheel.address })
        // Already connected: answered at once.
        assertEquals(true, host.send("connect", id).value)
        // The repeated connect added no connectionState event.
        assertEquals(3, states().size)
    }

    @Test
    fun detachingClosesTheManagersWithoutAnotherEvent() {
        host.call("connect", id)
        host.detach()
        val before = host.events.size
        // The GATT closes in real time, so the test waits for the last GATT handed out for the
        // wheel's device to be closed. It then advances five seconds so that any delayed work
        // would show up as an event.
        host.waitUntil { shadowOf(wheel.device).bluetoothGatts.last().let { shadowOf(it).isClosed } }
        host.advance(5_000)
        assertTrue(host.plugin.bleManagers.isEmpty())
        assertEquals(emptyList<Any>(), host.events.drop(before))
    }

    @Test
    fun connectChecksItsArgumentsAndPermission() {
        assertEquals("invalid_arguments", host.call("connect").errorCode)
        assertEquals("device_not_found", host.call("connect", "deviceId" to "not an address").errorCode)
        shadowOf(host.context).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        assertEquals("permission_denied", host.call("connect", id).errorCode)
    }

    @Test
    fun aRefusingPeripheralIsRetriedTwiceASecondApart() {
        // Every attempt is refused, so the reconnecting events number the retries 2 and 3, after
        // the first attempt, and report maxAttempts 3.
        wheel.refuseStatus = 133
        val reply = host.send("connect", id)
        host.waitUntil { reconnecting().size == 1 }
        // The real-time sleep followed by idle shows that the next retry does not come early,
        // because it waits one second on the looper clock.
        Thread.sleep(300)
        host.idle()
        assertEquals(listOf(2), reconnecting())
        host.advance(1_000)
        host.waitUntil { reconnecting().size == 2 }
        host.advance(1_000)
        host.waitUntil { reply.done }
        // After three refused attempts the pending connect is answered false, and the last state
        // is disconnected with the refusal status in its error.
        assertEquals(false, reply.value)
        assertEquals(listOf(2, 3), reconnecting())
        assertEquals(3, host.events("reconnecting").first()["maxAttempts"])
        val disconnected = host.events("connectionState").last()
        assertEquals("disconnected", disconnected["state"])
        assertEquals("Connect failed: 133", disconnected["error"])
    }

    @Test
    fun noAnswerWithinTheTimeoutAnswersFalseAndDropsTheManager() {
        wheel.silent = true
        val reply = host.send("connect", id)
        // After 9,999 ms there is still no answer, and the 10,000th ms answers false, so 10
        // seconds is the timeout when timeoutMillis is not passed.
        host.advance(9_999)
        assertFalse(reply.done)
        host.advance(1)
        assertEquals(false, reply.value)
        assertTrue(host.plugin.bleManagers.isEmpty())
    }

    @Test
    fun aTimedOutConnectLeavesNoRetryBehind() {
        wheel.refuseStatus = 133
        // With timeoutMillis 50 the reply is false at 50 ms on the looper clock, before any
        // refusal is handled.
        val reply = host.send("connect", id, "timeoutMillis" to 50)
        host.advance(50)
        assertEquals(false, reply.value)
        // The refusal reaches a manager that is no longer current: no retry and no notice.
        host.waitUntil { wheel.address !in host.plugin.knownDevices }
        host.advance(5_000)
        assertEquals(emptyList<Any>(), reconnecting())
        // Only the initial connecting state was emitted; the timeout leaves neither a disconnected
        // state nor a reconnecting notice.
        assertEquals(listOf("connecting"), states())
    }

    @Test
    fun linkLossIsReportedAsDisconnected() {
        host.call("connect", id)
        wheel.dropLink()
        host.waitUntil { "disconnected" in states() }
        // The status left by the dropped link, 10, follows "Disconnected: ".
        assertEquals("Disconnected: 10", host.events("connectionState").last()["error"])
        assertEquals(false, isConnected())
    }

    @Test
    fun adapterOffEndsTheLinkAfterThreeTriesASecondApart() {
        host.call("connect", id)
        host.call("startScan")
        adapterOff()
        // Power-off emits one bluetoothState event, stops the scan and empties bleManagers at
        // once, yet it adds no connectionState event.
        assertEquals("poweredOff", host.events("bluetoothState").single()["state"])
        assertEquals(false, host.call("isScanning").value)
        assertTrue(host.plugin.bleManagers.isEmpty())
        assertEquals(listOf("connecting", "connectionInitializing", "connected"), states())
        // Tries run a second apart on the looper clock: none by 999 ms, the first at 1,000 ms and
        // the second at 2,000 ms, and each carries the adapter state as its error.
        host.advance(999)
        assertEquals(emptyList<Any>(), reconnecting())
        host.advance(1)
        host.advance(1_000)
        assertEquals(listOf(1, 2), reconnecting())
        assertEquals("Bluetooth adapter is poweredOff", host.events("reconnecting").last()["error"])
        // isConnected stays true during the chain. Only the third failure, at 3,000 ms, reports
        // "Reconnect failed: " with the reason and turns it false.
        assertEquals(true, isConnected())
        host.advance(1_000)
        assertEquals("Reconnect failed: Bluetooth adapter is poweredOff", host.events("connectionState").last()["error"])
        assertEquals(false, isConnected())
    }

    @Test
    fun theAdapterBackBeforeTheThirdTryConnectsAgain() {
        host.call("connect", id)
        adapterOff()
        host.advance(1_000)
        // With the adapter back on after the first try, the second try, at 2,000 ms, connects, and
        // no further reconnecting event comes in the next five seconds.
        shadowOf(host.adapter).setEnabled(true)
        host.advance(1_000)
        host.waitUntil { states().last() == "connected" }
        assertEquals(listOf(1, 2), reconnecting())
        host.advance(5_000)
        assertEquals(listOf(1, 2), reconnecting())
        assertEquals(true, isConnected())
    }

    @Test
    fun adapterOffTriesAndConnectTriesCountTogether() {
        host.call("connect", id)
        adapterOff()
        shadowOf(host.adapter).setEnabled(true)
        wheel.refuseStatus = 133
        // Each pass advances to the next try and waits until it ends. With the adapter on, the
        // wheel's refusals take the later places of the same three-try budget, so the attempts
        // read 1, 2, 3 and the last error is the refusal's.
        repeat(3) {
            host.advance(1_000)
            // A try has ended when its device is no longer among those being connected.
            host.waitUntil { wheel.address !in host.plugin.knownDevices }
        }
        assertEquals(listOf(1, 2, 3), reconnecting())
        assertEquals("Connect failed: 133", host.events("connectionState").last()["error"])
    }

    @Test
    fun anIntendedDisconnectEndsTheReconnectChain() {
        host.call("connect", id)
        adapterOff()
        host.advance(1_000)
        // A disconnect after the first try stops the chain: there is no second try and no
        // disconnected state, and isConnected is false.
        assertEquals(true, host.call("disconnect", id).value)
        host.advance(5_000)
        assertEquals(listOf(1), reconnecting())
        assertFalse("disconnected" in states())
        assertEquals(false, isConnected())
    }
}
