package com.example.wheelbluetooth_ble_sdk;

public final class BuildConfig {
}
