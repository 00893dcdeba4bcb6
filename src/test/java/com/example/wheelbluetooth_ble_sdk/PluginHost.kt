/*
 * Gives tests a Flutter host for the plugin under Robolectric. PluginHost attaches the plugin to a
 * test BinaryMessenger, sends method calls on the channel, and records every onBleEvent the plugin
 * sends back, in order. Reply collects the answer to one call. The looper helpers let a test
 * choose how far to run: send runs nothing, idle runs the main looper until it is empty, advance
 * moves its clock, and waitUntil polls in real time. A call made with send may stay pending until
 * one of the others runs the looper.
 */
package com.example.wheelbluetooth_ble_sdk

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.time.Duration
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** One reply of the plugin to a call. */
class Reply : MethodChannel.Result {
    var done = false
    var value: Any? = null
    var errorCode: String? = null
    var errorMessage: String? = null
    var notImplemented = false

    override fun success(result: Any?) {
        // A second answer fails the test at once, so each reply gets exactly one success or error.
        check(!done) { "answered twice" }
        done = true
        value = result
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        check(!done) { "answered twice" }
        done = true
        this.errorCode = errorCode
        this.errorMessage = errorMessage
    }

    override fun notImplemented() {
        // notImplemented sets done without the check for a second answer.
        done = true
        notImplemented = true
    }

    override fun toString() = when {
        notImplemented -> "notImplemented"
        errorCode != null -> "error $errorCode: $errorMessage"
        // Byte arrays print as hex, such as "55 01", rather than as an array reference.
        value is ByteArray -> (value as ByteArray).toHex()
        else -> value.toString()
    }
}

/**
 * Prints each byte as two lowercase hex digits, separated by spaces; Java's formatter prints a
 * negative Byte as unsigned, so 0xAA.toByte(), which is -86, gives "aa".
 */
fun ByteArray.toHex() = joinToString(" ") { "%02x".format(it) }

/**
 * Does the Flutter host's part: attaches the real plugin through the stand-in binding, sends the
 * calls a Dart app would and keeps every onBleEvent event.
 */
class PluginHost(grant: Boolean = true) {
    val context = RuntimeEnvironment.getApplication()
    val adapter: BluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
    val messenger = BinaryMessenger()
    val plugin = WheelbluetoothBleSdkPlugin()
    val binding = FlutterPlugin.FlutterPluginBinding(context, messenger)
    val events = mutableListOf<Map<String, Any?>>()
    var onEvent: (Map<String, Any?>) -> Unit = {}

    init {
        if (grant) {
            shadowOf(context).grantPermissions(
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION,
            )
        }
        shadowOf(adapter).setEnabled(true)
        // The handler is set before onAttachedToEngine so that any event the plugin emits while
        // attaching is recorded too; host-side methods other than onBleEvent are ignored.
        messenger.setHostHandler(CHANNEL) { call, _ ->
            @Suppress("UNCHECKED_CAST")
            val event = call.arguments as Map<String, Any?>
            if (call.method == "onBleEvent") {
                events += event
                onEvent(event)
            }
        }
        plugin.onAttachedToEngine(binding)
    }

    fun send(method: String, vararg args: Pair<String, Any?>): Reply {
        val reply = Reply()
        // With no arguments the call carries null, not an empty map.
        messenger.send(CHANNEL, MethodCall(method, if (args.isEmpty()) null else mapOf(*args)), reply)
        return reply
    }

    /** Sends a call and runs the main looper (and real time, for Nordic's timers) until it is answered. */
    fun call(method: String, vararg args: Pair<String, Any?>): Reply {
        val reply = send(method, *args)
        waitUntil { reply.done }
        return reply
    }

    fun events(type: String) = events.filter { it["type"] == type }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Advances the main looper's clock, running what falls due. */
    fun advance(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Waits in real time (this package's clock is Robolectric's), in steps of 5 ms. */
    fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        // The default 10,000 ms gives 2,000 steps. The condition is checked after each idle, so
        // one that is already true returns without sleeping.
        repeat((timeoutMs / 5).toInt()) {
            idle()
            if (condition()) return
            Thread.sleep(5)
        }
        // Reached only when the condition was false at every step.
        throw AssertionError("timed out")
    }

    fun detach() = plugin.onDetachedFromEngine(binding)

    companion object {
        const val CHANNEL = "wheelbluetooth_ble_sdk"
    }
}
