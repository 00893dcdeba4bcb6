/*
 * Wraps either a MethodChannel result or a service-name filter behind one function type, chosen by
 * type.
 */
package com.example.wheelbluetooth_ble_sdk

import io.flutter.plugin.common.MethodChannel
import android.bluetooth.BluetoothGattService

internal class ResultForwarder private constructor(private val type: Int, private val payload: Any?) : Function1<Any?, Any?> {

    constructor(result: MethodChannel.Result, kind: Int) : this(kind, result)
    constructor(name: String?, manager: WheelBleManager) : this(2, name)

    override fun invoke(value: Any?): Any? {
        // Kinds 0 and 1 both send the value as a Boolean success. Any other kind tests a service
        // UUID against name, and a null name matches every service.
        return when (type) {
            0 -> {
                val result = payload as MethodChannel.Result
                result.success(value as Boolean)
            }
            1 -> {
                val result = payload as MethodChannel.Result
                result.success(value as Boolean)
            }
            else -> {
                val name = payload as String?
                val service = value as BluetoothGattService
                name == null || WheelBleManager.matchesUuid(service.uuid, name)
            }
        }
    }
}
