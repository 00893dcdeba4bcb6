/*
 * Answers a Flutter call from a read result. A null error sends the bytes as success, and any
 * error string is reported under the code read_failed with the data dropped.
 */
package com.example.wheelbluetooth_ble_sdk;

import io.flutter.plugin.common.MethodChannel;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class ReadResultCallback implements Function2<byte[], String, Unit> {
    public final MethodChannel.Result result;

    public ReadResultCallback(MethodChannel.Result result) {
        this.result = result;
    }

    @Override
    public final Unit invoke(byte[] data, String error) {
        if (error == null) {
            result.success(data);
        } else {
            result.error("read_failed", error, null);
        }
        return Unit.INSTANCE;
    }
}
