package com.example.wheelbluetooth_ble_sdk;

import io.flutter.plugin.common.MethodChannel;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class ReadResultCallback implements Function2 {
    public final MethodChannel.Result result;

    public ReadResultCallback(MethodChannel.Result result) {
        this.result = result;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        byte[] data = (byte[]) obj;
        String error = (String) obj2;
        MethodChannel.Result result = this.result;
        // A null error means success, even if data is null. Any non-null error is reported as
        // read_failed with no details.
        if (error == null) {
            result.success(data);
        } else {
            result.error("read_failed", error, null);
        }
        return Unit.INSTANCE;
    }
}
