/*
 * Deferred task chosen by mode. Mode 0 flushes the plugin's pending scan, and any other mode
 * invokes the held ReleaseAction.
 */
package com.example.wheelbluetooth_ble_sdk;

public final class PluginDeferredRunnable implements Runnable {
    public final int mode;
    public final Object target;

    public PluginDeferredRunnable(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void run() {
        // target is cast by mode, so it must be the plugin for 0 and a ReleaseAction otherwise.
        switch (this.mode) {
            case 0:
                ((WheelbluetoothBleSdkPlugin) this.target).flushPendingScan();
                return;
            default:
                ((ReleaseAction) this.target).invoke();
                return;
        }
    }
}
