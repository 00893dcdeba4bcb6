/*
 * Connects a Flutter method channel named wheelbluetooth_ble_sdk to Android Bluetooth LE. Dart
 * calls arrive in onMethodCall and go to the scan, connect, disconnect and GATT read, write and
 * notify handlers. Results come back through each call's Result, and asynchronous changes are sent
 * as onBleEvent maps through emitEvent. Scanning keeps results for 30 seconds after a device was
 * last seen, batches repeat sightings over 300 ms, stops by itself after 15 seconds and is
 * throttled to five starts per 30 seconds. Each address gets one WheelBleManager in bleManagers.
 * Shared maps and sets record which devices count as connected, which may be retried and which are
 * being dropped on purpose; scanGeneration numbers every scan start and stop so that delayed tasks
 * can tell when they are stale.
 */
package com.example.wheelbluetooth_ble_sdk

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.os.SystemClock

import androidx.core.content.ContextCompat

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

import java.util.ArrayDeque
import java.util.UUID

import kotlin.jvm.internal.Ref

import no.nordicsemi.android.ble.WriteRequest
import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat
import no.nordicsemi.android.support.v18.scanner.ScanCallback
import no.nordicsemi.android.support.v18.scanner.ScanFilter
import no.nordicsemi.android.support.v18.scanner.ScanResult
import no.nordicsemi.android.support.v18.scanner.ScanSettings

/**
 * Helper tasks and callbacks are constructed with this instance passed in, so the maps, flags and
 * handler below are state shared between them and the channel handlers.
 */
class WheelbluetoothBleSdkPlugin : FlutterPlugin, MethodCallHandler {
    /**
     * Assigned in onAttachedToEngine; emitEvent needs it assigned before any event can be sent.
     */
    lateinit var channel: MethodChannel
    private lateinit var context: Context

    /**
     * Bound to the main looper. Every delayed step posted here runs on the main thread: the scan
     * start, the scan timeout, the 300 ms batch flush, connect and disconnect timeouts, and
     * reconnect tries.
     */
    @JvmField val handler = Handler(Looper.getMainLooper())
    /**
     * Keyed by device address. It is filled by scan results and retrievePeripherals, and
     * pruneStaleDevices drops entries not seen for 30 s. connect looks here before asking the
     * adapter.
     */
    @JvmField val scannedDevices = mutableMapOf<String, BluetoothDevice>()
    /**
     * An address in this map makes isConnected report true even when no live link exists.
     * emitDisconnected and completeDisconnect remove it; connect adds it when the manager is
     * already connected.
     */
    @JvmField val connectDevices = mutableMapOf<String, BluetoothDevice>()
    /**
     * Holds every device that connectDevice has tried. The adapter-off receiver uses it to choose
     * which devices get reconnect tries.
     */
    @JvmField val knownDevices = mutableMapOf<String, BluetoothDevice>()
    /**
     * One manager per address, created lazily by getOrPut. Adapter shutdown, detach,
     * emitDisconnected and completeDisconnect each close it and remove it.
     */
    @JvmField val bleManagers = mutableMapOf<String, WheelBleManager>()
    /**
     * Stops a second registration when the engine attaches again.
     */
    private var receiverRegistered = false
    /**
     * Cleared by stopScanInternal. The reuse branch of startScan checks it to decide whether a
     * running scan can be kept.
     */
    var scanning = false
    /**
     * Result of the latest startScan, answered at most once. stopScanInternal answers it false
     * when resolvePending is set, then drops it.
     */
    var pendingScanResult: Result? = null

    /**
     * Before Android 12 there is no runtime BLUETOOTH_CONNECT permission, so the check always
     * passes there.
     */
    private val hasConnectPermission: Boolean
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
        } else {
            true
        }

    /**
     * Looked up again on every access. It is null when the system has no BluetoothManager or no
     * adapter.
     */
    val bluetoothAdapter: BluetoothAdapter?
        get() = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    /**
     * An absent adapter is reported as "unsupported", which is different from an adapter that is
     * switched off.
     */
    val bluetoothStateName: String
        get() = when (bluetoothAdapter?.isEnabled) {
            true -> "poweredOn"
            false -> "poweredOff"
            null -> "unsupported"
        }

    /**
     * Registered in onAttachedToEngine and unregistered in onDetachedFromEngine. It only acts on
     * adapter state-change broadcasts.
     */
    private val adapterStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(receivedContext: Context?, intent: Intent?) {
            if (intent?.action != BluetoothAdapter.ACTION_STATE_CHANGED) return

            // A missing extra falls back to ERROR and is reported as "unknown".
            val state = when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                BluetoothAdapter.STATE_ON -> "poweredOn"
                BluetoothAdapter.STATE_OFF -> "poweredOff"
                BluetoothAdapter.STATE_TURNING_ON -> "turningOn"
                BluetoothAdapter.STATE_TURNING_OFF -> "turningOff"
                else -> "unknown"
            }

            // The new state is emitted before any teardown, so Dart sees the adapter state ahead
            // of the reconnect and disconnect events.
            emitEvent(mapOf("type" to "bluetoothState", "state" to state))

            // On turningOff or poweredOff the scan and every manager are torn down at once. Each
            // affected device then gets reconnect tries a second apart (ConnectTask), and a
            // disconnect notice when they run out, unless it is being disconnected on purpose.
            if (state == "poweredOff" || state == "turningOff") {
                stopScan(notifyListener = false, force = true)
                // A device can sit in both maps, so distinctBy by address gives it a single
                // notice.
                val disconnectedDevices = (connectDevices.values + knownDevices.values)
                    .distinctBy { it.address }
                // knownDevices is emptied here but connectDevices is kept, so isConnected can
                // still report those devices during the retries.
                knownDevices.clear()
                // Each close is wrapped on its own, so one failing manager does not stop the
                // others from closing.
                bleManagers.values.forEach { manager -> runCatching { manager.close() } }
                bleManagers.clear()
                disconnectedDevices.forEach { device ->
                    val error = "Bluetooth adapter is $state"
                    if (device.address !in suppressedAddresses) {
                        // Resetting the count to 0 also puts the address into reconnectAttempts,
                        // which isConnected and shouldSuppressDisconnectedEvent both read.
                        reconnectAttempts[device.address] = 0
                        scheduleDisconnectNotice(device, error)
                    }
                }
            }
        }
    }

    /**
     * stopScanInternal passes this same object to stopScan, so the scanner matches the scan that
     * was started with it.
     */
    val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            WheelbluetoothBleSdkPlugin.onScanResult(this@WheelbluetoothBleSdkPlugin, result)
        }

        override fun onBatchScanResults(results: MutableList<ScanResult>) {
            // With a report delay of 0 batches are not expected, but any that arrive take the same
            // path one result at a time.
            results.forEach { WheelbluetoothBleSdkPlugin.onScanResult(this@WheelbluetoothBleSdkPlugin, it) }
        }

        override fun onScanFailed(errorCode: Int) {
            // Forced, and without answering the pending start result; Dart learns of the failure
            // only through the error event below.
            stopScan(notifyListener = false, resolvePendingResult = false, force = true)
            emitEvent(
                mapOf(
                    "type" to "error",
                    "code" to "scan_failed",
                    "message" to "Scan failed: $errorCode",
                ),
            )
        }
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // The application context outlives any single activity. It is used for permission checks,
        // the receiver and starting the enable-Bluetooth activity.
        context = flutterPluginBinding.applicationContext
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "wheelbluetooth_ble_sdk")
        channel.setMethodCallHandler(this)
        // Registration happens only once per plugin instance, however many times the engine
        // attaches.
        if (!receiverRegistered) {
            ContextCompat.registerReceiver(
                context,
                adapterStateReceiver,
                IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED),
                ContextCompat.RECEIVER_NOT_EXPORTED,
            )
            receiverRegistered = true
        }
    }

    /**
     * Reconnect tasks are cancelled first, so none runs against the maps cleared below. stopScan
     * then emits scanStopped while the channel is still in use.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        cancelReconnects(null)
        stopScan()
        if (receiverRegistered) {
            runCatching { context.unregisterReceiver(adapterStateReceiver) }
            receiverRegistered = false
        }
        bleManagers.values.forEach { manager -> runCatching { manager.close() } }
        bleManagers.clear()
        connectDevices.clear()
        knownDevices.clear()
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        // Names not listed below are answered with notImplemented.
        when (call.method) {
            "getPlatformVersion" -> result.success("Android ${Build.VERSION.RELEASE}")
            "isSupported" -> result.success(bluetoothAdapter != null)
            "getBluetoothState" -> result.success(bluetoothStateName)
            "turnOn" -> turnOn(result)
            "startScan" -> startScan(call, result)
            "stopScan" -> {
                // Uses the defaults: it emits scanStopped and answers any pending start with
                // false. The call itself always returns true, even when no scan was running.
                stopScan()
                result.success(true)
            }
            "isScanning" -> result.success(scanning)
            "retrievePeripherals" -> retrievePeripherals(call, result)
            "connect" -> connect(call, result)
            "disconnect" -> disconnect(call, result)
            "isConnected" -> isConnected(call, result)
            "discoverServices" -> discoverServices(call, result)
            "discoverCharacteristics" -> discoverCharacteristics(call, result)
            "read" -> readCharacteristic(call, result)
            "write" -> writeCharacteristic(call, result)
            "setNotify" -> setNotify(call, result)
            else -> result.notImplemented()
        }
    }

    /**
     * Turns known addresses into device maps without scanning, and records them as if they had
     * just been seen.
     */
    private fun retrievePeripherals(call: MethodCall, methodResult: Result) {
        if (!hasConnectPermission) {
            methodResult.error("permission_denied", "Bluetooth connect permission is not granted.", null)
            return
        }
        // A missing adapter yields an empty list rather than an error.
        val adapter = bluetoothAdapter ?: run { methodResult.success(emptyList<Map<String, Any?>>()); return }

        val identifiers = call.argument<List<String>>("identifiers") ?: emptyList()
        // getRemoteDevice throws for an address that is not valid, so such ids are skipped without
        // an error.
        val devices = identifiers.mapNotNull { id -> runCatching { adapter.getRemoteDevice(id) }.getOrNull() }
        devices.forEach { device -> scannedDevices[device.address] = device }
        // Built without a ScanResult, so rssi is null, isConnectable is false and the name falls
        // back to device.name.
        devices.forEach { device -> scanResults[device.address] = buildDeviceMap(device, null) }
        // The timestamp keeps these entries through pruning for 30 s, like a fresh sighting.
        devices.forEach { device -> lastSeenTimes[device.address] = System.currentTimeMillis() }

        methodResult.success(devices.map { device -> buildDeviceMap(device, null) })
    }

    /**
     * Answers true when the adapter is already on, or when the system enable dialog was launched.
     * Answers false when there is no adapter.
     */
    private fun turnOn(methodResult: Result) {
        val adapter = bluetoothAdapter ?: run { methodResult.success(false); return }
        if (adapter.isEnabled) {
            emitEvent(mapOf("type" to "bluetoothState", "state" to "poweredOn"))
            methodResult.success(true)
            return
        }
        if (!hasConnectPermission) {
            methodResult.error("permission_denied", "Bluetooth connect permission is not granted.", null)
            return
        }
        // The context is the application context, not an activity, and Android requires
        // FLAG_ACTIVITY_NEW_TASK to start an activity from it.
        val intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        runCatching {
            context.startActivity(intent)
            emitEvent(mapOf("type" to "bluetoothState", "state" to "turningOn"))
            // True only means the request dialog started; the real power-on arrives later through
            // adapterStateReceiver.
            methodResult.success(true)
        }
            .onFailure { error -> methodResult.error("turn_on_failed", error.message, null) }
    }

    /**
     * Incremented by every scan start and stop. restartScanTimeout compares against it to tell
     * whether a delayed task belongs to the current scan.
     */
    var scanGeneration = 0L
    /**
     * Set while a 300 ms batch flush is posted, so repeat sightings do not post a second one.
     */
    private var scanPending = false
    /**
     * Newest device map from onScanResult. flushPendingScan sends it as deviceDiscovered and then
     * clears it.
     */
    private var pendingDeviceMap: Map<String, Any?>? = null

    /**
     * Set as soon as a start is requested, before the delayed start runs. This lets
     * stopScanInternal act on a scan that is only scheduled.
     */
    var scanActive = false
    /**
     * Addresses already announced at once. Only the clearCache reuse branch and a single-device
     * disconnect remove entries, so pruning alone does not make a device count as new again.
     */
    val emittedAddresses = mutableSetOf<String>()
    /**
     * Wall-clock time of each device's last sighting; pruneStaleDevices drops devices older than
     * 30 s.
     */
    private val lastSeenTimes = mutableMapOf<String, Long>()
    /**
     * Latest device map per address; every scanResult event sends all of its values.
     */
    private val scanResults = mutableMapOf<String, Map<String, Any?>>()
    /**
     * The posted 15 s auto-stop. It is replaced by restartScanTimeout and removed by
     * stopScanInternal.
     */
    private var scanTimeoutTask: Runnable? = null

    private fun startScan(call: MethodCall, methodResult: Result) {
        // Before Android 12 BLE scanning is gated by fine location instead of BLUETOOTH_SCAN.
        val hasScanPermission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
        } else {
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        }
        if (!hasScanPermission) {
            methodResult.error("permission_denied", "Bluetooth scan permission is not granted.", null)
            return
        }
        if (!hasConnectPermission) {
            methodResult.error("permission_denied", "Bluetooth connect permission is not granted.", null)
            return
        }
        val adapter = bluetoothAdapter
        if (adapter == null || !adapter.isEnabled) {
            methodResult.error("bluetooth_unavailable", "Bluetooth is ${bluetoothStateName}.", null)
            return
        }

        val serviceUuids = call.argument<List<String>>("serviceUuids").orEmpty()
        // Case and order are ignored: ["FFE0", "180A"] and ["180a", "ffe0"] both give the key
        // "180a,ffe0".
        val serviceFilterKey = serviceUuids.map { it.lowercase() }.sorted().joinToString(",")
        // clearCache must be exactly true. The first scan with no filter gives the key "", which
        // equals the initial lastServiceFilter, so its results are kept unless clearCache is set.
        val replaceResults = call.argument<Any>("clearCache") == true ||
            serviceFilterKey != lastServiceFilter

        // A scan with the same filter is already running: reuse it and only extend its timeout.
        if (scanning && serviceFilterKey == lastServiceFilter) {
            // Clearing emittedAddresses as well means every device seen next is announced again at
            // once.
            if (replaceResults) {
                scannedDevices.clear()
                scanResults.clear()
                lastSeenTimes.clear()
                emittedAddresses.clear()
            }
            emitScanResults()
            // The timeout restarts under the current generation without bumping it, so a scheduled
            // start or timeout of this scan stays valid.
            restartScanTimeout(scanGeneration)
            methodResult.success(true)
            return
        }

        // A 4-character id is taken as a 16-bit UUID on the Bluetooth base UUID: "FEE7" becomes
        // 0000fee7-0000-1000-8000-00805f9b34fb. Strings that fail to parse are dropped without an
        // error.
        val serviceUuidValues = serviceUuids
            .mapNotNull { id ->
                runCatching {
                    if (id.length == 4) {
                        UUID.fromString("0000${id.lowercase()}-0000-1000-8000-00805f9b34fb")
                    } else {
                        UUID.fromString(id)
                    }
                }.getOrNull()
            }

        // One filter per UUID, and Android accepts a result that matches any one filter in the
        // list.
        val filters = serviceUuidValues.map { uuid ->
            ScanFilter.Builder()
                .setServiceUuid(ParcelUuid(uuid))
                .build()
        }

        // Low latency scanning, with each result delivered on its own instead of in delayed
        // batches.
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .setReportDelay(0L)
            .build()

        // Forced so that a scheduled start or timeout is always cancelled. It also answers a
        // previous pending start with false and bumps the generation before the new one is taken.
        stopScan(notifyListener = false, force = true)

        // A filter change or clearCache wipes the cache; otherwise only devices unseen for 30 s
        // go. emittedAddresses is kept in both cases.
        if (replaceResults) {
            scannedDevices.clear()
            scanResults.clear()
            lastSeenTimes.clear()
        } else {
            pruneStaleDevices(this)
        }

        lastServiceFilter = serviceFilterKey
        // The delay is computed before this start is recorded, so it reflects only earlier starts.
        val delay = scanThrottleDelay(this)
        scanActive = true
        pendingScanResult = methodResult
        // Example: after the forced stop moved the counter from 3 to 4, this start takes 5. Any
        // older timeout holding 4 or less then does nothing.
        scanGeneration += 1
        val gen = scanGeneration
        // ScanStartTask drops a start that a later stop or start has overtaken, and counts the
        // start only when the scanner really starts; it then posts the scan's 15 s timeout. The
        // Flutter result is answered there, or as false by stopScanInternal if the start is
        // cancelled first.
        val startRunnable = Ref.ObjectRef<Runnable?>()
        startRunnable.element = ScanStartTask(gen, this, startRunnable, ArrayList(filters), settings)
        startScanRunnable = startRunnable.element
        // Dart is told how long the start is held back before it is posted.
        if (delay > 0) {
            emitScanThrottled(delay)
        }
        handler.postDelayed(startRunnable.element!!, maxOf(0L, delay))
    }

    /**
     * At most one timeout is pending, since posting a new one removes the old one. Example: a scan
     * started with generation 5 and then stopped (6) has its old timeout find 5 != 6 and do
     * nothing.
     */
    fun restartScanTimeout(generation: Long) {
        scanTimeoutTask?.let { handler.removeCallbacks(it) }
        val timeoutTask = Runnable {
            if (generation == scanGeneration) {
                stopScan()
            }
        }
        scanTimeoutTask = timeoutTask
        handler.postDelayed(timeoutTask, 15_000L)
    }

    /**
     * Stale devices are pruned first, so the event carries only devices seen in the last 30 s.
     * Nothing is sent when the cache is empty.
     */
    fun emitScanResults() {
        pruneStaleDevices(this)
        if (scanResults.isNotEmpty()) {
            emitEvent(mapOf("type" to "scanResult", "devices" to scanResults.values.toList()))
        }
    }

    private var lastServiceFilter: String = ""

    /**
     * Runs when the 300 ms batch ends, when a new address is seen and when a scan stops. It does
     * nothing if no batch is pending and no new map is waiting.
     */
    fun flushPendingScan() {
        if (!scanPending && pendingDeviceMap == null) return
        scanPending = false
        pruneStaleDevices(this)
        val deviceMap = pendingDeviceMap
        pendingDeviceMap = null
        // When pruning has emptied the cache, even the waiting deviceDiscovered map is dropped.
        if (scanResults.isNotEmpty()) {
            emitEvent(
                mapOf(
                    "type" to "scanResult",
                    "devices" to scanResults.values.toList(),
                ),
            )
            if (deviceMap != null) {
                emitEvent(
                    mapOf(
                        "type" to "deviceDiscovered",
                        "device" to deviceMap,
                    ),
                )
            }
        }
    }

    /**
     * With the defaults it only acts when a scan is running or scheduled, answers a pending start
     * with false and emits scanStopped.
     */
    fun stopScan(notifyListener: Boolean = true, resolvePendingResult: Boolean = true, force: Boolean = false) {
        stopScanInternal(notifyListener, resolvePendingResult, force)
    }

    /**
     * The scheduled ScanStartTask, kept so that a stop before the delay ends can remove it from
     * the handler.
     */
    var startScanRunnable: Runnable? = null

    private fun stopScanInternal(notifyListener: Boolean, resolvePending: Boolean, force: Boolean) {
        // force skips this guard, so callers can clean up timers and the pending result even when
        // neither flag is set.
        if (!force && !scanning && !scanActive) return
        // The bump makes any delayed task that still holds the old generation stale.
        scanGeneration += 1
        scanTimeoutTask?.let { handler.removeCallbacks(it) }
        scanTimeoutTask = null
        startScanRunnable?.let { handler.removeCallbacks(it) }
        startScanRunnable = null
        if (resolvePending) {
            pendingScanResult?.success(false)
        }
        pendingScanResult = null
        // Flushes any pending batch, so the last updates reach Dart before the scan is reported as
        // stopped.
        flushPendingScan()
        // Stopping is wrapped because it also runs when no scan was ever started.
        runCatching {
            val scanner = BluetoothLeScannerCompat.getScanner()
            scanner.stopScan(scanCallback)
        }
        scanning = false
        scanActive = false
        if (notifyListener) {
            emitEvent(mapOf("type" to "scanStopped"))
        }
    }

    /**
     * Times of recent scan starts, oldest first. Only the current time is ever appended, so the
     * entries stay in order.
     */
    private val scanStartTimes = ArrayDeque<Long>()

    private fun trimScanStarts(now: Long) {
        while (scanStartTimes.isNotEmpty()) {
            val first = scanStartTimes.peekFirst() ?: break
            // Removes from the front until the oldest start is younger than the window. Example:
            // with now = 40 000 and starts at 5 000 and 12 000, both are 28 000 ms or more old, so
            // 5 000 is dropped and 12 000 kept.
            if (now - first < SCAN_THROTTLE_WINDOW_MS) break
            scanStartTimes.removeFirst()
        }
    }

    private val SCAN_THROTTLE_WINDOW_MS = 30_000L
    private val SCAN_THROTTLE_MAX_STARTS = 5

    /**
     * Tells Dart how long the start is held back, along with the limits that caused it.
     */
    fun emitScanThrottled(delayMs: Long) {
        emitEvent(
            mapOf(
                "type" to "scanThrottled",
                "delayMs" to delayMs,
                "windowMs" to SCAN_THROTTLE_WINDOW_MS,
                "maxStarts" to SCAN_THROTTLE_MAX_STARTS,
            ),
        )
    }

    /**
     * Builds the map Dart receives for a device. With a null result only the address, a fallback
     * name and the connection state are filled in.
     */
    private fun buildDeviceMap(device: BluetoothDevice, result: ScanResult?): Map<String, Any?> {
        val scanRecord = result?.scanRecord
        // Name order: the parsed scan record name, then a name found in the raw advertisement,
        // then device.name, then "".
        val localName: String = scanRecord?.deviceName ?: run {
            val advertisedBytes = scanRecord?.bytes
            var advertisedName: String? = null
            if (advertisedBytes != null && advertisedBytes.isNotEmpty()) {
                // Walk the raw advertising structures for a shortened (0x08) or complete (0x09) local name.
                var index = 0
                while (index < advertisedBytes.size) {
                    // Each structure is a length byte, a type byte and length-1 data bytes.
                    // Example: 02 01 06 05 09 57 68 6C 78 skips the type-01 entry, then takes
                    // bytes 5 to 9 of the type-09 entry as a 4-byte name.
                    val length = advertisedBytes[index].toInt() and 0xff
                    if (length == 0) break
                    val typeIndex = index + 1
                    val dataStart = index + 2
                    index += length + 1
                    // Stops on a type byte or a declared length that runs past the end of the
                    // buffer, so copyOfRange never gets an end beyond the array.
                    if (typeIndex >= advertisedBytes.size || index > advertisedBytes.size) break
                    val type = advertisedBytes[typeIndex].toInt() and 0xff
                    if (type != 8 && type != 9) continue
                    val name = String(advertisedBytes.copyOfRange(dataStart, index), Charsets.UTF_8)
                    if (name.isNotBlank()) {
                        advertisedName = name
                    }
                    // Parsing ends at the first name structure found; if that name is blank, the
                    // fallback below is used.
                    break
                }
            }
            // device.name is read only with connect permission and an enabled adapter, and a
            // thrown error gives "" as well.
            advertisedName ?: run {
                var fallbackName = ""
                if (hasConnectPermission) {
                    val adapter = bluetoothAdapter
                    if (adapter != null && adapter.isEnabled) {
                        runCatching { device.name }.getOrNull()?.let { fallbackName = it }
                    }
                }
                fallbackName
            }
        }

        // The first manufacturer entry is reported as a little-endian company id followed by its payload.
        val manufacturerSpecificData = scanRecord?.manufacturerSpecificData
        // Only the first entry is used. Example: company id 0x1234 with payload AA BB becomes 34
        // 12 AA BB.
        val manufacturerData = if (manufacturerSpecificData != null && manufacturerSpecificData.size() != 0) {
            val companyId = manufacturerSpecificData.keyAt(0)
            val payload = manufacturerSpecificData.valueAt(0)
            byteArrayOf((companyId and 0xff).toByte(), (companyId shr 8 and 0xff).toByte()) + payload
        } else {
            null
        }

        // Keys are turned from ParcelUuid into UUID strings, which are usable as map keys over the
        // channel.
        val serviceData = (scanRecord?.serviceData ?: emptyMap()).mapKeys { it.key.uuid.toString() }
        val serviceUuids = (scanRecord?.serviceUuids ?: emptyList()).map { it.uuid.toString() }

        val advertisementData = mutableMapOf<String, Any?>(
            "localName" to localName,
            "manufacturerData" to manufacturerData,
            "serviceData" to serviceData,
            "serviceUuids" to serviceUuids,
            "isConnectable" to (result != null && result.isConnectable),
        )
        if (result != null) {
            // txPowerLevel is set only when the advertisement carried a value; otherwise the key
            // is absent.
            result.txPower.takeIf { it != ScanResult.TX_POWER_NOT_PRESENT }?.let { advertisementData["txPowerLevel"] = it }
        }

        // rssiFiltered carries the same raw value as rssi. The state comes from the live manager,
        // not from connectDevices.
        return mapOf(
            "id" to device.address,
            "name" to localName,
            "rssi" to result?.rssi,
            "rssiFiltered" to result?.rssi,
            "state" to if (bleManagers[device.address]?.isConnected == true) "connected" else "disconnected",
            "connectionProgress" to if (bleManagers[device.address]?.isConnected == true) 1.0 else 0.0,
            "advertisementData" to advertisementData,
        )
    }

    /**
     * Answers true or false once, through completeConnect or the timeout task. Argument and lookup
     * problems are answered as errors instead.
     */
    private fun connect(call: MethodCall, methodResult: Result) {
        if (!hasConnectPermission) {
            methodResult.error("permission_denied", "Bluetooth connect permission is not granted.", null)
            return
        }

        val deviceId = call.argument<String>("deviceId")
        if (deviceId.isNullOrBlank()) {
            methodResult.error("invalid_arguments", "deviceId is required.", null)
            return
        }

        // Defaults to 10 s. A value of 0 or less becomes 1 ms.
        val timeoutMs = (call.argument<Number>("timeoutMillis")?.toLong() ?: 10_000L).coerceAtLeast(1L)
        // Falls back to the adapter, so an address never seen in a scan can still be connected.
        val device = scannedDevices[deviceId]
            ?: runCatching { bluetoothAdapter?.getRemoteDevice(deviceId) }.getOrNull()

        if (device == null) {
            methodResult.error("device_not_found", "No scanned device exists for deviceId $deviceId.", null)
            return
        }

        val existingManager = bleManagers[device.address]
        // An already live link is answered true right away and becomes the default target for
        // calls without a deviceId.
        if (existingManager?.isConnected == true) {
            connectDevices[device.address] = device
            autoConnectDeviceId = device.address
            methodResult.success(true)
            return
        }

        // An explicit connect lifts any earlier on-purpose disconnect, and it cancels a pending
        // reconnect for this address.
        suppressedAddresses.remove(device.address)
        cancelReconnects(device.address)
        val manager = bleManagers.getOrPut(device.address) {
            createBleManager(device.address)
        }
        // Shared by the timeout task and both callbacks, so only the first of them answers
        // methodResult.
        val done = Ref.BooleanRef()
        val timeoutRunnable = Ref.ObjectRef<Any?>()

        // On timeout the manager is dropped and false is returned. A later done or fail callback
        // then finds done already set and does nothing.
        timeoutRunnable.element = DisconnectTask(done, this, device, manager, methodResult)
        // The timeout is posted before the connect starts, so a connect that never calls back is
        // still answered.
        handler.postDelayed(timeoutRunnable.element as Runnable, timeoutMs)

        connectDevice(
            device = device,
            attempt = 1,
            emitConnecting = true,
            onResult = WrappedResultCallback(done, this, timeoutRunnable, device, methodResult),
            onFailure = WrappedResultCallback(done, this, device, timeoutRunnable, methodResult),
        )
    }

    /**
     * Whichever of success, failure or timeout comes first answers the call; later calls return at
     * the done check.
     */
    fun completeConnect(
        done: Ref.BooleanRef,
        timeoutRunnable: Ref.ObjectRef<Any?>,
        device: BluetoothDevice,
        methodResult: Result,
        success: Boolean,
    ) {
        if (done.element) return
        done.element = true
        // Removes the pending timeout, so it cannot later tear down a connection that already
        // succeeded.
        handler.removeCallbacks(timeoutRunnable.element as Runnable)
        if (success) {
            connectTimeouts.remove(device.address)
        }
        methodResult.success(success)
    }

    /**
     * Chosen by findManager when a call gives no deviceId and this device is connected.
     */
    @JvmField var autoConnectDeviceId: String? = null

    private val connectTimeouts = mutableMapOf<String, Runnable>()

    /**
     * An entry means a reconnect is scheduled or running for that address. The value is the
     * attempt count, reset to 0 when the adapter turns off.
     */
    @JvmField val reconnectAttempts = LinkedHashMap<String, Int>()

    private val reconnectRunnables = mutableMapOf<String, Runnable>()

    /**
     * Addresses being disconnected on purpose. The adapter-off path skips them, and
     * shouldSuppressDisconnectedEvent returns false for them. connect removes an address again.
     */
    @JvmField val suppressedAddresses = mutableSetOf<String>()

    /**
     * Reported as maxAttempts in every reconnecting event.
     */
    @JvmField val maxConnectAttempts = 3

    /**
     * Makes one connect attempt and reports through the callbacks. Missing or disabled Bluetooth
     * fails at once, without touching any manager.
     */
    fun connectDevice(
        device: BluetoothDevice,
        attempt: Int,
        emitConnecting: Boolean,
        onResult: (Boolean) -> Unit,
        onFailure: (String) -> Unit,
    ) {
        val adapter = bluetoothAdapter
        if (adapter == null || !adapter.isEnabled) {
            onFailure("Bluetooth adapter is $bluetoothStateName")
            return
        }

        // Recorded before the attempt, so the adapter-off receiver can retry this device even if
        // the attempt never finishes.
        knownDevices[device.address] = device
        val manager = bleManagers.getOrPut(device.address) {
            createBleManager(device.address)
        }
        val attemptCallback = ConnectAttemptCallback(this, device, manager, onResult, attempt, onFailure)
        // Set before each attempt. The manager's own device is also refreshed, so it reports on
        // the device that was passed in.
        manager.allowReconnect = false
        manager.device = device
        if (emitConnecting) {
            manager.sendConnectionState(device, "connecting", null)
        }
        // The request is stored on the manager; the library then tries the connection up to 2 more
        // times, 100 ms apart, before fail is called.
        val request = manager.connect(device)
        manager.connectRequest = request
        request
            .retry(2, 100)
            .done(ConnectSuccessCallback(manager, attemptCallback, emitConnecting, device))
            .fail(GattCallbackHandler(manager, attemptCallback))
            .enqueue()
    }

    /**
     * The forwarder and disconnect handler receive managerRef before the manager exists. It is
     * filled right after construction, so it is empty only while the constructor runs.
     */
    private fun createBleManager(address: String): WheelBleManager {
        val managerRef = Ref.ObjectRef<Any?>()
        val manager = WheelBleManager(
            context,
            address,
            ManagerEventForwarder(this, address, managerRef),
            DisconnectHandler(this, address, managerRef),
            ::shouldSuppressDisconnectedEvent,
        )
        managerRef.element = manager
        return manager
    }

    // True while the device is not being disconnected on purpose and a scan, a pending notice or a connection is active.
    private fun shouldSuppressDisconnectedEvent(deviceId: String): Boolean =
        deviceId !in suppressedAddresses &&
            (scanning || scanActive || reconnectAttempts.containsKey(deviceId) || connectDevices.containsKey(deviceId))

    /**
     * Schedules a reconnect try (ConnectTask) after 1 s. A new one replaces a pending one. While
     * one is pending, reconnectAttempts holds the address, so isConnected still reports true.
     */
    fun scheduleDisconnectNotice(device: BluetoothDevice, error: String?) {
        // Removing the old task first leaves at most one pending try per address.
        reconnectRunnables.remove(device.address)?.let(handler::removeCallbacks)
        val retry = ConnectTask(this, device, error)
        reconnectRunnables[device.address] = retry
        handler.postDelayed(retry, 1_000L)
    }

    /**
     * Forgets the device in all three maps and closes its manager before emitting. The event
     * carries an empty name, since no scan data is used.
     */
    fun emitDisconnected(device: BluetoothDevice, error: String?) {
        connectDevices.remove(device.address)
        knownDevices.remove(device.address)
        bleManagers.remove(device.address)?.close()
        emitEvent(
            mapOf(
                "type" to "connectionState",
                "deviceId" to device.address,
                "device" to mapOf(
                    "id" to device.address,
                    "name" to "",
                    "state" to "disconnected",
                ),
                "state" to "disconnected",
                "error" to error,
            ),
        )
    }

    /**
     * attemptIndex is passed through as given; maxAttempts is always maxConnectAttempts.
     */
    fun emitReconnecting(device: BluetoothDevice, attemptIndex: Int, error: String?) {
        emitEvent(
            mapOf(
                "type" to "reconnecting",
                "deviceId" to device.address,
                "attempt" to attemptIndex,
                "maxAttempts" to maxConnectAttempts,
                "error" to error,
            ),
        )
    }

    /**
     * Flutter channels must be called on the platform (main) thread. Calls from other threads are
     * posted to the main-looper handler, which keeps events in posting order.
     */
    fun emitEvent(event: Map<String, Any?>) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            channel.invokeMethod("onBleEvent", event)
        } else {
            handler.post(BleEventDispatcher(this, event))
        }
    }

    /**
     * Without a deviceId every managed device is dropped; with one, only that device is dropped.
     * Either way the call answers true once the work completes or times out.
     */
    private fun disconnect(call: MethodCall, methodResult: Result) {
        val deviceId = call.argument<String>("deviceId")
        if (deviceId.isNullOrBlank()) {
            // Copied to a list, so releases that remove managers cannot disturb the loop.
            val deviceIds = bleManagers.keys.toList()
            if (deviceIds.isEmpty()) {
                connectDevices.clear()
                knownDevices.clear()
                methodResult.success(true)
                return
            }

            // Starts at the number of devices and is shared by every release action, along with
            // the one methodResult.
            val pending = Ref.IntRef()
            pending.element = deviceIds.size
            deviceIds.forEach { trackedDeviceId ->
                suppressedAddresses.add(trackedDeviceId)
                // Marked as suppressed and stripped of reconnects before disconnecting, so the
                // drop is not treated as a lost link to retry.
                cancelReconnects(trackedDeviceId)
                val manager = bleManagers[trackedDeviceId]
                val timeout = Ref.ObjectRef<Any?>()
                // Each device gets its own done flag, so its timeout and its disconnect callback
                // count only once.
                val release = ReleaseAction(Ref.BooleanRef(), this, timeout, trackedDeviceId, manager, pending, methodResult)
                timeout.element = PluginDeferredRunnable(release, 1)
                // A device whose manager is already gone is released at once, without a timeout.
                if (manager == null) {
                    release()
                    return@forEach
                }
                // A manager that never reports back is released after 5 s.
                handler.postDelayed(timeout.element as Runnable, 5_000L)
                manager.disconnect(DelegatingAction(release))
            }
            return
        }

        // Forgetting the address means the next scan sighting of this device is announced at once.
        emittedAddresses.remove(deviceId)
        suppressedAddresses.add(deviceId)
        cancelReconnects(deviceId)
        val manager = bleManagers[deviceId]
        // With no manager there is nothing to wait for: the maps are cleared and the suppression
        // is lifted again at once.
        if (manager == null) {
            connectDevices.remove(deviceId)
            knownDevices.remove(deviceId)
            bleManagers.remove(deviceId)?.close()
            suppressedAddresses.remove(deviceId)
            methodResult.success(true)
            return
        }

        // Whichever of the 5 s timeout or the manager's disconnect callback comes first runs the
        // same action object.
        val timeout = Ref.ObjectRef<Any?>()
        val completeDisconnect = DeferredConnectAction(Ref.BooleanRef(), this, timeout, deviceId, manager, methodResult)
        timeout.element = Runnable { completeDisconnect() }
        handler.postDelayed(timeout.element as Runnable, 5_000L)
        manager.disconnect(completeDisconnect)
    }

    /**
     * A device counts as connected when its link is live, when it has a reconnect pending, or when
     * it sits in connectDevices. Without a deviceId, any device meeting one of these is enough.
     */
    private fun isConnected(call: MethodCall, methodResult: Result) {
        val deviceId = call.argument<String>("deviceId")
        if (deviceId.isNullOrBlank()) {
            val liveConnected = bleManagers.values.any { it.isConnected }
            methodResult.success(
                liveConnected ||
                    reconnectAttempts.isNotEmpty() ||
                    connectDevices.isNotEmpty(),
            )
            return
        }

        val manager = bleManagers[deviceId]
        val liveConnected = manager?.isConnected == true
        val pendingConnect = reconnectAttempts.containsKey(deviceId) || connectDevices.containsKey(deviceId)
        methodResult.success(liveConnected || pendingConnect)
    }

    private fun discoverServices(call: MethodCall, methodResult: Result) {
        // A call without a deviceId uses the default connected device chosen by findManager.
        val manager = findManager(call)
        if (manager == null || !manager.isConnected) {
            methodResult.error("not_connected", "No connected device is available.", null)
            return
        }
        // Lists services the manager already holds; uuid and serviceUuid carry the same string.
        methodResult.success(
            manager.services.map { service ->
                mapOf(
                    "remoteId" to manager.deviceId,
                    "uuid" to service.uuid.toString(),
                    "serviceUuid" to service.uuid.toString(),
                    "isPrimary" to (service.type == BluetoothGattService.SERVICE_TYPE_PRIMARY),
                )
            },
        )
    }

    private fun discoverCharacteristics(call: MethodCall, methodResult: Result) {
        val serviceUuid = call.argument<String>("serviceUuid")
        // A null serviceUuid returns the characteristics of every service.
        val manager = findManager(call)
        if (manager == null || !manager.isConnected) {
            methodResult.error("not_connected", "No connected device is available.", null)
            return
        }
        methodResult.success(
            manager.services
                .filter { service -> serviceUuid == null || WheelBleManager.matchesUuid(service.uuid, serviceUuid) }
                .flatMap { service -> service.characteristics.map { manager.characteristicInfo(service, it) } },
        )
    }

    private fun readCharacteristic(call: MethodCall, methodResult: Result) {
        val characteristicUuid = call.argument<String>("characteristicUuid")
        val manager = findManager(call)
        // The argument is checked before the connection, so a missing UUID is reported even while
        // disconnected.
        if (characteristicUuid.isNullOrBlank()) {
            methodResult.error("invalid_arguments", "characteristicUuid is required.", null)
            return
        }
        if (manager == null || !manager.isConnected) {
            methodResult.error("not_connected", "No connected device is available.", null)
            return
        }

        val serviceUuid = call.argument<String>("serviceUuid")
        val readResult = ReadResultCallback(methodResult)
        // Looks only among services already discovered, so an undiscovered characteristic fails
        // here with a message.
        val characteristic = manager.findCharacteristic(serviceUuid, characteristicUuid)
        if (characteristic == null) {
            readResult(null, "Characteristic must be discovered before reading.")
            return
        }
        // The read property bit is checked before queueing, so an unreadable characteristic fails
        // without a GATT request.
        if ((characteristic.properties and BluetoothGattCharacteristic.PROPERTY_READ) == 0) {
            readResult(null, "Characteristic does not support read.")
            return
        }
        val readCallback = ReadCallback(readResult)
        manager.readCharacteristic(characteristic)
            .with(readCallback)
            .fail(readCallback)
            .enqueue()
    }

    /**
     * Answers true or false. Missing arguments are errors, but a missing connection or unwritable
     * characteristic is answered false, unlike read.
     */
    private fun writeCharacteristic(call: MethodCall, methodResult: Result) {
        val characteristicUuid = call.argument<String>("characteristicUuid")
        val value = call.argument<ByteArray>("data")
        val manager = findManager(call)
        if (characteristicUuid.isNullOrBlank()) {
            methodResult.error("invalid_arguments", "characteristicUuid is required.", null)
            return
        }
        if (value == null) {
            methodResult.error("invalid_arguments", "data is required.", null)
            return
        }
        if (manager == null || !manager.isConnected) {
            methodResult.success(false)
            return
        }

        val serviceUuid = call.argument<String>("serviceUuid")
        // Defaults to a write with response.
        val withResponse = call.argument<Boolean>("withResponse") ?: true
        val writeResult = ResultForwarder(methodResult, 0)
        val characteristic = manager.findCharacteristic(serviceUuid, characteristicUuid)
        if (characteristic == null) {
            writeResult(false)
            return
        }
        // A write without response is also allowed on characteristics that only declare
        // PROPERTY_WRITE. Example: a characteristic with PROPERTY_WRITE alone passes for both
        // modes.
        val canWrite = if (withResponse) {
            (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE) != 0
        } else {
            (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0 ||
                (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE) != 0
        }
        if (!canWrite) {
            writeResult(false)
            return
        }
        val writeType = if (withResponse) {
            BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        } else {
            BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        }
        val writeCallback = FlagResultCallback(writeResult)
        // split() lets the library break data longer than one packet into several writes under the
        // same request.
        manager.writeCharacteristic(characteristic, value, writeType)
            .split()
            .done(writeCallback)
            .fail(writeCallback)
            .enqueue()
    }

    /**
     * Reports failures both as error events through the manager's event sink and as a false
     * result.
     */
    private fun setNotify(call: MethodCall, methodResult: Result) {
        val characteristicUuid = call.argument<String>("characteristicUuid")
        val enable = call.argument<Boolean>("enable") ?: true
        val manager = findManager(call)
        if (characteristicUuid.isNullOrBlank()) {
            methodResult.error("invalid_arguments", "characteristicUuid is required.", null)
            return
        }
        if (manager == null || !manager.isConnected) {
            methodResult.error("not_connected", "No connected device is available.", null)
            return
        }

        // Any running scan is stopped first, without a scanStopped event, and a pending start is
        // answered false.
        stopScan(notifyListener = false, force = true)

        val serviceUuid = call.argument<String>("serviceUuid")
        val notifyResult = ResultForwarder(methodResult, 1)
        val emitError = manager.eventSink
        val characteristic = manager.findCharacteristic(serviceUuid, characteristicUuid)
        if (characteristic == null) {
            emitError(
                mapOf(
                    "type" to "error",
                    "code" to "characteristic_not_found",
                    "deviceId" to manager.device?.address,
                    "serviceUuid" to serviceUuid,
                    "characteristicUuid" to characteristicUuid,
                    "message" to "Characteristic must be discovered before setting notify.",
                ),
            )
            notifyResult(false)
            return
        }
        val canNotify = (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
        val canIndicate = (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
        if (!canNotify && !canIndicate) {
            emitError(
                mapOf(
                    "type" to "error",
                    "code" to "notify_not_supported",
                    "deviceId" to manager.device?.address,
                    "serviceUuid" to characteristic.service.uuid.toString(),
                    "characteristicUuid" to characteristic.uuid.toString(),
                    "message" to "Characteristic does not support notify or indicate.",
                ),
            )
            notifyResult(false)
            return
        }

        // The notification callback is attached before the descriptor write is queued.
        manager.setNotificationCallback(characteristic).with(GattCallbackHandler(manager, characteristic))

        val startMs = SystemClock.elapsedRealtime()
        // The same start-time reference is passed to every diagnostic for this request.
        val startTimeRef = Ref.ObjectRef<Long?>()
        // The queued diagnostic is sent before the request exists, with the time taken just above.
        WheelBleManager.sendDiagnostic(manager, characteristic, startMs, startTimeRef, "notifyQueued", null)

        // Notifications are preferred; indications are used only when notify is not supported.
        val request: WriteRequest = when {
            // Example: a characteristic with INDICATE only and enable=false ends up in
            // disableIndications.
            canNotify && enable -> manager.enableNotifications(characteristic)
            canNotify -> manager.disableNotifications(characteristic)
            enable -> manager.enableIndications(characteristic)
            else -> manager.disableIndications(characteristic)
        }

        // The same startMs and startTimeRef go to the start, done and fail callbacks.
        request
            .before(NotifyStartCallback(startTimeRef, manager, characteristic, startMs))
            .done(NotifyCompletedCallback(manager, characteristic, enable, notifyResult, startMs, startTimeRef))
            .fail(NotifyFailedCallback(manager, characteristic, notifyResult, startMs, startTimeRef))
            .enqueue()
    }

    /**
     * A null id cancels every pending try and forgets all attempt counts. Otherwise only that
     * address's task and count are removed.
     */
    fun cancelReconnects(deviceId: String?) {
        if (deviceId == null) {
            reconnectRunnables.values.forEach(handler::removeCallbacks)
            reconnectRunnables.clear()
            reconnectAttempts.clear()
            return
        }

        reconnectRunnables.remove(deviceId)?.let(handler::removeCallbacks)
        reconnectAttempts.remove(deviceId)
    }

    /**
     * An explicit deviceId returns its manager even when disconnected; callers check isConnected
     * themselves.
     */
    private fun findManager(call: MethodCall): WheelBleManager? {
        val deviceId = call.argument<String>("deviceId")
        if (!deviceId.isNullOrBlank()) {
            return bleManagers[deviceId]
        }
        val targetId = autoConnectDeviceId
        if (targetId != null) {
            bleManagers[targetId]?.takeIf { it.isConnected }?.let { return it }
        }

        // Falls back to the first connected manager in insertion order, since mutableMapOf keeps
        // the order of insertion.
        return bleManagers.values.firstOrNull { it.isConnected }
    }

    companion object {
        /**
         * Always answers true, even when the 5 s timeout fires before the manager reports back.
         */
        fun completeDisconnect(
            done: Ref.BooleanRef,
            plugin: WheelbluetoothBleSdkPlugin,
            timeout: Ref.ObjectRef<Any?>,
            deviceId: String,
            manager: WheelBleManager?,
            methodResult: Result,
        ): Unit = with(plugin) {
            if (done.element) return
            done.element = true
            handler.removeCallbacks(timeout.element as Runnable)
            // Only the manager this disconnect started with is removed. A manager created by a
            // later connect for the same address is left alone.
            if (bleManagers[deviceId] === manager) {
                connectDevices.remove(deviceId)
                knownDevices.remove(deviceId)
                bleManagers.remove(deviceId)
                runCatching { manager?.close() }
                suppressedAddresses.remove(deviceId)
            }
            methodResult.success(true)
        }

        /**
         * Every result refreshes the device's cache entry and last-seen time, then either flushes
         * at once or joins the 300 ms batch.
         */
        private fun onScanResult(plugin: WheelbluetoothBleSdkPlugin, result: ScanResult) {
            val device = result.device
            // Without connect permission results are ignored, because buildDeviceMap may read
            // device.name.
            if (device == null || !plugin.hasConnectPermission) return
            plugin.scannedDevices[device.address] = device
            plugin.lastSeenTimes[device.address] = System.currentTimeMillis()
            val deviceMap = plugin.buildDeviceMap(device, result)
            plugin.scanResults[device.address] = deviceMap
            // Later results overwrite it, so a batch flush reports only the newest device as
            // discovered.
            plugin.pendingDeviceMap = deviceMap

            // New devices are reported at once; updates for known devices are batched over 300 ms.
            if (!plugin.emittedAddresses.contains(device.address)) {
                plugin.emittedAddresses.add(device.address)
                plugin.flushPendingScan()
            } else if (!plugin.scanPending) {
                plugin.scanPending = true
                plugin.handler.postDelayed(PluginDeferredRunnable(plugin, 0), 300L)
            }
        }

        // At most 5 scan starts are allowed within 30 seconds; returns how long the next start must wait.
        fun scanThrottleDelay(plugin: WheelbluetoothBleSdkPlugin): Long {
            val now = System.currentTimeMillis()
            plugin.trimScanStarts(now)
            // Example: five starts, the oldest 20 s ago, give a wait of 30 000 - 20 000 = 10 000
            // ms. With four or fewer starts the wait is 0.
            if (plugin.scanStartTimes.size >= plugin.SCAN_THROTTLE_MAX_STARTS) {
                val oldest = plugin.scanStartTimes.peekFirst() ?: return 0L
                return (oldest + plugin.SCAN_THROTTLE_WINDOW_MS - now).coerceAtLeast(0L)
            }
            return 0L
        }

        /**
         * Only the three cache maps are pruned; emittedAddresses keeps its addresses.
         */
        private fun pruneStaleDevices(plugin: WheelbluetoothBleSdkPlugin) {
            val now = System.currentTimeMillis()
            val expiry = 30_000L
            // Expiry is strict: a device last seen exactly 30 000 ms ago is kept.
            val staleAddresses = plugin.lastSeenTimes.filterValues { lastSeen -> now - lastSeen > expiry }.keys.toList()
            staleAddresses.forEach { address ->
                plugin.lastSeenTimes.remove(address)
                plugin.scannedDevices.remove(address)
                plugin.scanResults.remove(address)
            }
        }

        /**
         * Old entries are trimmed before appending, so the deque holds only starts inside the
         * window.
         */
        fun recordScanStart(plugin: WheelbluetoothBleSdkPlugin) {
            val now = System.currentTimeMillis()
            plugin.trimScanStarts(now)
            plugin.scanStartTimes.addLast(now)
        }
    }
}
