/*
 * Starts a BLE scan for one scan generation, and reposts itself when the plugin's throttle asks
 * for a wait. A start attempt either succeeds or throws a scanner error that maps to a channel
 * error code. After either outcome, the plugin's active flag, runnable and pending result are
 * cleared.
 */
package com.example.wheelbluetooth_ble_sdk

import kotlin.jvm.internal.Ref
import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat
import no.nordicsemi.android.support.v18.scanner.ScanFilter
import no.nordicsemi.android.support.v18.scanner.ScanSettings

internal class ScanStartTask(
    private val scanId: Long,
    private val plugin: WheelbluetoothBleSdkPlugin,
    private val startScanRunnable: Ref.ObjectRef<Runnable?>,
    private val filters: ArrayList<ScanFilter>,
    private val scanSettings: ScanSettings,
) : Runnable {
    override fun run() {
        with(plugin) {
            // A scan id that no longer matches the generation, or a scan no longer active, marks
            // this start as stale, so it is dropped silently.
            if (scanId != scanGeneration || !scanActive) return

            val waitMs = WheelbluetoothBleSdkPlugin.scanThrottleDelay(this)
            if (waitMs > 0) {
                emitScanThrottled(waitMs)
                val runnable = this@ScanStartTask.startScanRunnable.element
                    ?: throw UninitializedPropertyAccessException(
                        "lateinit property startScanRunnable has not been initialized",
                    )
                // Reposts the same runnable. Returning before the try keeps the pending result and
                // flags in place for the retry.
                handler.postDelayed(runnable, waitMs)
                return
            }

            try {
                BluetoothLeScannerCompat.getScanner().startScan(filters, scanSettings, scanCallback)
                // Seen addresses are reset only once the scanner has accepted the start.
                emittedAddresses.clear()
                WheelbluetoothBleSdkPlugin.recordScanStart(this)
                scanning = true
                emitEvent(mapOf("type" to "scanStarted"))
                emitScanResults()
                restartScanTimeout(scanId)
                pendingScanResult?.success(true)
            } catch (error: SecurityException) {
                pendingScanResult?.error("permission_denied", error.message, null)
            } catch (error: IllegalStateException) {
                pendingScanResult?.error("scan_failed", error.message, null)
            } finally {
                // Inside with(plugin) these assignments clear the plugin's fields. Any copy of
                // this task still posted then exits at the scanActive check.
                scanActive = false
                startScanRunnable = null
                pendingScanResult = null
            }
        }
    }
}
