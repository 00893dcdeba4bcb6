/*
 * Checks disconnect in four cases: one connected device, a connect still pending, a device with no
 * manager, and every device when no id is given. Each case expects the manager to be removed from
 * bleManagers at once and a disconnecting state, never a final disconnected one, even after time
 * passes.
 */
package com.example.wheelbluetooth_ble_sdk

import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import simulated.SimulatedPeripheral

@RunWith(RobolectricTestRunner::class)
class DisconnectTest {
    private val host = PluginHost()
    private val wheel = wheel("C0:FF:EE:00:00:01")
    private val id = "deviceId" to wheel.address

    /**
     * Each call builds a peripheral with its own address and a readable FFE1 characteristic, so
     * one test can connect several of them.
     */
    private fun wheel(address: String) = SimulatedPeripheral(address, "Wheel", 0xFFE0, 0x1234, byteArrayOf()).also {
        it.addCharacteristic(0xFFE1, PROPERTY_READ, byteArrayOf(1))
    }

    @After
    fun detach() = host.detach()

    private fun states() = host.events("connectionState").map { it["state"] }

    @Test
    fun disconnectClosesTheLinkOfOneDevice() {
        host.call("startScan")
        wheel.advertise()
        host.call("connect", id)
        assertEquals(true, host.call("disconnect", id).value)
        assertEquals("disconnecting", states().last())
        assertTrue(host.plugin.bleManagers.isEmpty())
        assertEquals(false, host.call("isConnected", id).value)
        host.advance(5_000)
        assertFalse("disconnected" in states())
        // The next sighting counts as new and is reported at once.
        wheel.advertise()
        // The first sighting was also reported at once, so the count of two shows that disconnect
        // forgot the device instead of batching its next sighting.
        assertEquals(2, host.events("deviceDiscovered").size)
    }

    @Test
    fun disconnectCancelsAConnectStillPending() {
        wheel.silent = true
        val connect = host.send("connect", id)
        // Waits until the silent wheel's manager holds its connectRequest, so the disconnect meets
        // a connect that has started but has not been answered.
        host.waitUntil { host.plugin.bleManagers[wheel.address]?.connectRequest != null }
        val disconnect = host.send("disconnect", id)
        host.waitUntil { connect.done && disconnect.done }
        assertEquals(false, connect.value)
        assertEquals(true, disconnect.value)
        assertTrue(host.plugin.bleManagers.isEmpty())
        assertFalse("disconnected" in states())
    }

    @Test
    fun disconnectWithoutAManagerAnswersAtOnce() {
        // Uses send with no looper run: with no manager for the device, the reply is already true
        // when send returns.
        assertEquals(true, host.send("disconnect", id).value)
    }

    @Test
    fun disconnectWithoutAnIdDisconnectsEveryDevice() {
        val other = wheel("C0:FF:EE:00:00:02")
        // Without a deviceId, isConnected answers for all devices: false while none is connected,
        // true once any is.
        assertEquals(false, host.call("isConnected").value)
        host.call("connect", id)
        host.call("connect", "deviceId" to other.address)
        assertEquals(true, host.call("isConnected").value)
        val reply = host.call("disconnect")
        assertEquals(true, reply.value)
        // One disconnecting state is emitted for each of the two managers that were closed.
        assertEquals(2, states().count { it == "disconnecting" })
        assertTrue(host.plugin.bleManagers.isEmpty())
        assertEquals(false, host.call("isConnected").value)
    }
}
