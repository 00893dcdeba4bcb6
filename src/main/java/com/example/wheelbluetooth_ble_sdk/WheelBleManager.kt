/*
 * Wraps the Nordic BleManager for one device and forwards MTU changes, library log lines and
 * connection states as maps through an event sink. Discovered services are cached when the library
 * checks required services and cleared when it invalidates them; characteristic lookups search
 * that cache. disconnect stores a one-shot callback, which the connection observer fires after the
 * plugin's disconnect handler. close tears everything down without firing it. connectRequest and
 * disconnecting are shared with the connect success callback.
 */
package com.example.wheelbluetooth_ble_sdk

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.content.Context
import android.os.SystemClock
import kotlin.jvm.internal.Ref
import no.nordicsemi.android.ble.BleManager
import no.nordicsemi.android.ble.ConnectRequest
import no.nordicsemi.android.ble.observer.ConnectionObserver
import java.util.UUID

class WheelBleManager(
    context: Context,
    val deviceId: String,
    val eventSink: ManagerEventForwarder,
    private val connectionCallback: DisconnectHandler,
    private val addressFilter: (String) -> Boolean,
) : BleManager(context) {
    /**
     * Set in isRequiredServiceSupported and taken by close, which disconnects it directly.
     */
    private var gatt: BluetoothGatt? = null
    var services: List<BluetoothGattService> = emptyList()
    /**
     * Null until the first MTU change, and null again after services are invalidated. It is
     * included in every connection-state event.
     */
    var mtu: Int? = null
    /**
     * Reset to false when services are invalidated, and reported in connection-state events.
     */
    var mtuRequesting = false
    /**
     * The pending connect. disconnect and close cancel it, and the connect success callback clears
     * it.
     */
    var connectRequest: ConnectRequest? = null
    /**
     * Set by disconnect and close and never cleared in this class. The connect success callback
     * checks it to report cancellation.
     */
    var disconnecting = false
    /**
     * Makes close run its teardown only once.
     */
    @JvmField var closed = false
    @JvmField var connecting = false
    /**
     * Held until the next onDeviceDisconnected, which clears it before invoking it. close drops it
     * so that it never fires.
     */
    var disconnectCallback: (() -> Unit)? = null
    var device: BluetoothDevice? = null
    var diagnosticsEnabled = true
    var allowReconnect = false

    init {
        // Only the disconnected event does any work; the other observer events are ignored.
        setConnectionObserver(
            object : ConnectionObserver {
                override fun onDeviceConnecting(device: BluetoothDevice) {
                }

                override fun onDeviceDisconnected(device: BluetoothDevice, reason: Int) {
                    // The callback is taken and cleared first so it cannot run twice, and the
                    // plugin's handler always runs before it.
                    val callback = disconnectCallback
                    disconnectCallback = null
                    connectionCallback.invoke(device, reason)
                    callback?.invoke()
                }

                override fun onDeviceConnected(device: BluetoothDevice) {
                }

                override fun onDeviceFailedToConnect(device: BluetoothDevice, reason: Int) {
                }

                override fun onDeviceReady(device: BluetoothDevice) {
                }

                override fun onDeviceDisconnecting(device: BluetoothDevice) {
                }
            },
        )
    }

    /**
     * Supplies a new GattCallback on every call.
     */
    override fun getGattCallback() = GattCallback()

    protected inner class GattCallback : BleManagerGattCallback() {
        // Stores the negotiated value and reports it beside TARGET_MTU so listeners can compare
        // them, for example target 512 and mtu 247.
        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int) {
            this@WheelBleManager.mtu = mtu
            eventSink.invoke(
                mapOf(
                    "type" to "mtuChanged",
                    "deviceId" to gatt.device.address,
                    "targetMtu" to TARGET_MTU,
                    "mtu" to mtu,
                ),
            )
        }

        // Resets cached state so a reconnect starts with no services, no MTU and no request in
        // flight.
        override fun onServicesInvalidated() {
            services = emptyList()
            mtu = null
            mtuRequesting = false
        }

        // Always returns true, so every device passes this check. A null service list is stored as
        // empty.
        override fun isRequiredServiceSupported(gatt: BluetoothGatt): Boolean {
            this@WheelBleManager.gatt = gatt
            services = gatt.services ?: emptyList()
            return true
        }
    }

    /**
     * State is detached and the flags are set before any outside call, so callbacks during
     * teardown see disconnecting true and no request or callback.
     */
    override fun close() {
        if (closed) return
        closed = true
        disconnecting = true
        val request = connectRequest
        connectRequest = null
        val gattToDisconnect = gatt
        gatt = null
        disconnectCallback = null
        try {
            // A failing GATT disconnect is swallowed so the pending connection still gets
            // cancelled. super.close runs in finally even if cancelling throws.
            runCatching { gattToDisconnect?.disconnect() }
            request?.cancelPendingConnection()
        } finally {
            super.close()
        }
    }

    /**
     * DEBUG priority lets debug-level library messages reach log.
     */
    override fun getMinLogPriority(): Int {
        return android.util.Log.DEBUG
    }

    override fun log(priority: Int, message: String) {
        // When diagnostics are off, every library log line is dropped.
        if (!diagnosticsEnabled) return
        eventSink.invoke(
            mapOf(
                "type" to "bleDiagnostic",
                "deviceId" to deviceId,
                "stage" to "nativeGatt",
                "priority" to priority,
                "message" to message,
            ),
        )
    }

    fun characteristicInfo(
        service: BluetoothGattService,
        characteristic: BluetoothGattCharacteristic,
    ): Map<String, Any?> {
        // Builds a compact flags string in the fixed order r, w, x, n, i. For example, read plus
        // notify gives "rn", and write without response appears as "x".
        val flags = buildString {
            if ((characteristic.properties and BluetoothGattCharacteristic.PROPERTY_READ) != 0) append("r")
            if ((characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) append("w")
            if ((characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
                append("x")
            }
            if ((characteristic.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) append("n")
            if ((characteristic.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) append("i")
        }
        // Builds the full property names, one per set bit, in a fixed order.
        val properties = buildList {
            if ((characteristic.properties and BluetoothGattCharacteristic.PROPERTY_BROADCAST) != 0) add("broadcast")
            if ((characteristic.properties and BluetoothGattCharacteristic.PROPERTY_READ) != 0) add("read")
            if ((characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
                add("writeWithoutResponse")
            }
            if ((characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) add("write")
            if ((characteristic.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) add("notify")
            if ((characteristic.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) add("indicate")
            if ((characteristic.properties and BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE) != 0) {
                add("authenticatedSignedWrites")
            }
            if ((characteristic.properties and BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS) != 0) {
                add("extendedProperties")
            }
        }
        // "uuid" and "characteristicUuid" carry the same value, and isNotifying is reported as
        // false regardless of the characteristic's real state.
        return mapOf(
            "remoteId" to deviceId,
            "uuid" to characteristic.uuid.toString(),
            "serviceUuid" to service.uuid.toString(),
            "characteristicUuid" to characteristic.uuid.toString(),
            "flags" to flags,
            "properties" to properties,
            "isNotifying" to false,
        )
    }

    /**
     * If a connect is still pending, it is only cancelled and no GATT disconnect is queued.
     * Otherwise, queued operations are dropped and a disconnect request is enqueued. The stored
     * callback is run only from onDeviceDisconnected.
     */
    fun disconnect(callback: () -> Unit) {
        disconnecting = true
        device?.let { sendConnectionState(it, "disconnecting", null) }
        disconnectCallback = callback
        val request = connectRequest
        connectRequest = null
        if (request != null) {
            request.cancelPendingConnection()
            return
        }
        // Dropping queued operations first keeps the disconnect from waiting behind reads or
        // writes still in the queue.
        cancelQueue()
        val pending = PendingActionCallback(this)
        disconnect()
            .done(pending)
            .fail(pending)
            .enqueue()
    }

    /**
     * Keeps only services for which the filter returns true; a null result counts as no match.
     * Characteristics are then searched in service order, and the first UUID match wins, or null
     * if none match.
     */
    fun findCharacteristic(serviceUuid: String?, characteristicUuid: String): BluetoothGattCharacteristic? {
        val serviceFilter = ResultForwarder(serviceUuid, this)
        return services
            .asSequence()
            .filter { serviceFilter(it) == true }
            .flatMap { it.characteristics.asSequence() }
            .firstOrNull { matchesUuid(it.uuid, characteristicUuid) }
    }

    /**
     * Reads the library's MTU value, not the mtu field set in onMtuChanged.
     */
    fun currentMtu(): Int = getMtu()

    /**
     * These overrides only widen the protected library methods to public so the plugin can build
     * requests on them.
     */
    public override fun readCharacteristic(characteristic: BluetoothGattCharacteristic?) =
        super.readCharacteristic(characteristic)

    public override fun writeCharacteristic(characteristic: BluetoothGattCharacteristic?, data: ByteArray?, writeType: Int) =
        super.writeCharacteristic(characteristic, data, writeType)

    public override fun setNotificationCallback(characteristic: BluetoothGattCharacteristic?) =
        super.setNotificationCallback(characteristic)

    public override fun enableNotifications(characteristic: BluetoothGattCharacteristic?) =
        super.enableNotifications(characteristic)

    public override fun disableNotifications(characteristic: BluetoothGattCharacteristic?) =
        super.disableNotifications(characteristic)

    public override fun enableIndications(characteristic: BluetoothGattCharacteristic?) =
        super.enableIndications(characteristic)

    public override fun disableIndications(characteristic: BluetoothGattCharacteristic?) =
        super.disableIndications(characteristic)

    public override fun requestMtu(mtu: Int) = super.requestMtu(mtu)

    /**
     * A "disconnected" state is dropped when the address filter returns true; every other state is
     * sent. The name field is always empty.
     */
    fun sendConnectionState(device: BluetoothDevice, state: String, error: String?) {
        if (state == "disconnected" && addressFilter(device.address)) return
        eventSink.invoke(
            mapOf(
                "type" to "connectionState",
                "deviceId" to device.address,
                "device" to mapOf(
                    "id" to device.address,
                    "name" to "",
                    "state" to state,
                ),
                "state" to state,
                "error" to error,
                "mtu" to mtu,
                "mtuRequesting" to mtuRequesting,
            ),
        )
    }

    companion object {
        /**
         * Only reported in mtuChanged events; this class makes no request for it.
         */
        const val TARGET_MTU = 512

        /**
         * elapsedMs runs from queuedMs to now, and queueMs runs from queuedMs to the start time,
         * or is null if there is none. For example, queued 1000, started 1040 and now 1100 give
         * 100 and 40.
         */
        fun sendDiagnostic(
            manager: WheelBleManager,
            characteristic: BluetoothGattCharacteristic,
            queuedMs: Long,
            startTimeRef: Ref.ObjectRef<Long?>,
            stage: String,
            status: Int?,
        ) {
            manager.eventSink.invoke(
                mapOf(
                    "type" to "bleDiagnostic",
                    "deviceId" to manager.deviceId,
                    "stage" to stage,
                    "characteristicUuid" to characteristic.uuid.toString(),
                    "elapsedMs" to SystemClock.elapsedRealtime() - queuedMs,
                    "queueMs" to startTimeRef.element?.let { it - queuedMs },
                    "status" to status,
                    "mtu" to manager.currentMtu(),
                    "bondState" to manager.device?.bondState,
                ),
            )
        }

        /**
         * Hyphens are stripped and case is ignored, so "0000180D00001000800000805F9B34FB" matches
         * the same UUID in hyphenated form.
         */
        fun matchesUuid(actual: UUID, expected: String): Boolean {
            val normalizedExpected = expected.replace("-", "")
            val canonicalActual = actual.toString().replace("-", "")
            if (canonicalActual.equals(normalizedExpected, ignoreCase = true)) return true

            // A 4-digit value is matched against the 16-bit part of the full UUID
            if (normalizedExpected.length == 4) {
                // Takes characters 4 to 7 of the 32-digit form. For example, "180d" matches
                // 0000180d-0000-1000-8000-00805f9b34fb.
                val shortActual = canonicalActual.substring(4, 8)
                if (shortActual.equals(normalizedExpected, ignoreCase = true)) return true
            }

            return false
        }
    }
}
