/*
 * Covers the plugin behaviour that needs no peripheral: platform queries, turning Bluetooth on,
 * translating adapter broadcasts, the thread that events are delivered on, and detaching. A helper
 * creates each test's host and remembers it, so @After detaches whichever host a test made and
 * skips tests that detached their host themselves.
 */
package com.example.wheelbluetooth_ble_sdk

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Build
import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PluginBasicsTest {
    /**
     * Null when a test made no host or already detached it.
     */
    private var host: PluginHost? = null

    private fun host(grant: Boolean = true) = PluginHost(grant).also { host = it }

    @After
    fun detach() {
        host?.detach()
    }

    @Test
    fun platformVersionSupportAndState() {
        val host = host()
        assertEquals("Android ${Build.VERSION.RELEASE}", host.call("getPlatformVersion").value)
        assertEquals(true, host.call("isSupported").value)
        assertEquals("poweredOn", host.call("getBluetoothState").value)
        shadowOf(host.adapter).setEnabled(false)
        assertEquals("poweredOff", host.call("getBluetoothState").value)
        // A method the plugin does not know is answered with notImplemented, not an error.
        assertTrue(host.call("noSuchMethod").notImplemented)
    }

    @Test
    fun withoutAnAdapterBluetoothIsUnsupported() {
        // Only the application context is taken from this host; the plugin under test is attached
        // by hand to a context whose Bluetooth service is null.
        val app = PluginHost().context
        val noBluetooth = object : ContextWrapper(app) {
            override fun getSystemService(name: String): Any? =
                if (name == Context.BLUETOOTH_SERVICE) null else super.getSystemService(name)
        }
        val messenger = BinaryMessenger()
        val plugin = WheelbluetoothBleSdkPlugin()
        val binding = FlutterPlugin.FlutterPluginBinding(noBluetooth, messenger)
        plugin.onAttachedToEngine(binding)
        val supported = Reply()
        val state = Reply()
        // Both calls are sent before detaching, and their replies are read afterwards.
        messenger.send(PluginHost.CHANNEL, MethodCall("isSupported", null), supported)
        messenger.send(PluginHost.CHANNEL, MethodCall("getBluetoothState", null), state)
        plugin.onDetachedFromEngine(binding)
        assertEquals(false, supported.value)
        assertEquals("unsupported", state.value)
    }

    @Test
    fun turnOnWithTheAdapterOn() {
        val host = host()
        assertEquals(true, host.call("turnOn").value)
        assertEquals("poweredOn", host.events("bluetoothState").single()["state"])
    }

    @Test
    fun turnOnAsksTheUserToEnableBluetooth() {
        val host = host()
        shadowOf(host.adapter).setEnabled(false)
        assertEquals(true, host.call("turnOn").value)
        val intent = shadowOf(host.context).nextStartedActivity
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, intent.action)
        // An activity started from an application context needs FLAG_ACTIVITY_NEW_TASK; the flag
        // is tested bitwise because other flags may be set as well.
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertEquals("turningOn", host.events("bluetoothState").single()["state"])
    }

    @Test
    fun turnOnWithoutConnectPermissionIsDenied() {
        val host = host(grant = false)
        shadowOf(host.adapter).setEnabled(false)
        assertEquals("permission_denied", host.call("turnOn").errorCode)
        // Without BLUETOOTH_CONNECT, no enable request is started, so no activity is queued.
        assertNull(shadowOf(host.context).nextStartedActivity)
    }

    @Test
    fun adapterBroadcastsBecomeStateEvents() {
        val host = host()
        for (state in listOf(BluetoothAdapter.STATE_TURNING_ON, BluetoothAdapter.STATE_ON, BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_OFF)) {
            host.context.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state))
        }
        // The broadcasts reach the plugin's receiver only when the main looper runs, and the four
        // states then appear in the order they were sent.
        host.idle()
        assertEquals(listOf("turningOn", "poweredOn", "turningOff", "poweredOff"), host.events("bluetoothState").map { it["state"] })
    }

    @Test
    fun anEventRaisedOffTheMainThreadReachesTheChannelOnTheMainThread() {
        val host = host()
        var onMain: Boolean? = null
        host.onEvent = { onMain = Looper.myLooper() == Looper.getMainLooper() }
        // emitEvent called from a worker thread is handed to the main looper: nothing has arrived
        // after join, and idle then delivers the event on the main thread.
        val worker = Thread { host.plugin.emitEvent(mapOf("type" to "bleDiagnostic")) }
        worker.start()
        worker.join()
        assertNull(onMain)
        host.idle()
        assertEquals(true, onMain)
    }

    @Test
    fun detachingStopsEverything() {
        val host = host()
        // Counts the receivers listening for adapter state changes: attaching registers exactly
        // one, and detaching removes it.
        val receivers = { shadowOf(host.context).registeredReceivers.count { it.intentFilter.hasAction(BluetoothAdapter.ACTION_STATE_CHANGED) } }
        assertEquals(1, receivers())
        host.detach()
        this.host = null
        assertEquals(0, receivers())
        // After detaching, calls come back notImplemented, and a later broadcast adds no event.
        assertTrue(host.call("getPlatformVersion").notImplemented)
        host.context.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF))
        host.idle()
        assertEquals(emptyList<Any>(), host.events)
    }
}
