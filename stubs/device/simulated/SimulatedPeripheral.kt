// Stand-in for a BLE wheel, the device this plugin talks to (a device is not rebuilt here): one
// peripheral simulated on Robolectric's Bluetooth shadows. It advertises a local name, a 16-bit
// service UUID and manufacturer data, accepts or refuses the GATT connection, serves one primary
// service whose characteristics answer reads with their value and keep what is written, sends
// notifications and can drop the link.
package simulated

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.util.UUID
import org.robolectric.Shadows.shadowOf

class SimulatedPeripheral(
    val address: String,
    val name: String,
    private val serviceUuid16: Int,
    private val companyId: Int,
    private val manufacturerPayload: ByteArray,
) {
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    val device: BluetoothDevice = adapter.getRemoteDevice(address)
    val service = BluetoothGattService(uuid16(serviceUuid16), BluetoothGattService.SERVICE_TYPE_PRIMARY)

    /** A refused connect fails with GATT status 133; a silent one is never answered. */
    var refuseStatus: Int? = null
    var silent = false

    init {
        shadowOf(device).setGattConnectionInterceptor { gatt ->
            // Answered from the main looper, after the central has finished its connect call.
            Handler(Looper.getMainLooper()).post { answerConnect(gatt) }
        }
    }

    private fun answerConnect(gatt: BluetoothGatt) {
        if (silent) return
        val status = refuseStatus
        if (status != null) {
            shadowOf(gatt).gattCallback.onConnectionStateChange(gatt, status, BluetoothProfile.STATE_DISCONNECTED)
            return
        }
        shadowOf(gatt).addDiscoverableService(service)
        shadowOf(gatt).notifyConnection(address)
    }

    fun addCharacteristic(uuid: Int, properties: Int, value: ByteArray? = null): BluetoothGattCharacteristic {
        val characteristic = BluetoothGattCharacteristic(
            uuid16(uuid),
            properties,
            BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE,
        )
        if (value != null) characteristic.value = value
        val notifies = BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_INDICATE
        if (properties and notifies != 0) {
            characteristic.addDescriptor(
                BluetoothGattDescriptor(uuid16(0x2902), BluetoothGattDescriptor.PERMISSION_WRITE),
            )
        }
        service.addCharacteristic(characteristic)
        return characteristic
    }

    /** Raw advertising data: complete local name, 16-bit service UUID, manufacturer data. */
    fun advertisingBytes(): ByteArray {
        val nameBytes = name.toByteArray()
        return byteArrayOf((nameBytes.size + 1).toByte(), 0x09) + nameBytes +
            byteArrayOf(3, 0x03, serviceUuid16.toByte(), (serviceUuid16 shr 8).toByte()) +
            byteArrayOf((manufacturerPayload.size + 3).toByte(), 0xFF.toByte(), companyId.toByte(), (companyId shr 8).toByte()) +
            manufacturerPayload
    }

    /** One sighting, delivered to every scan running on the adapter's scanner. */
    fun advertise(rssi: Int = -60) {
        val record = ScanRecord.parseFromBytes(advertisingBytes())
        val result = ScanResult(device, record, rssi, SystemClock.elapsedRealtimeNanos())
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.toList()
            .forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
        // The scanner hands results on through the main looper.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private val gatt: BluetoothGatt
        get() = shadowOf(device).bluetoothGatts.last()

    val latestWrittenBytes: ByteArray?
        get() = shadowOf(gatt).latestWrittenBytes

    /** Answers a read still waiting (its characteristic has no value) with a GATT error status. */
    fun failRead(characteristic: BluetoothGattCharacteristic, status: Int) {
        shadowOf(gatt).gattCallback.onCharacteristicRead(gatt, characteristic, ByteArray(0), status)
    }

    fun notify(characteristic: BluetoothGattCharacteristic, value: ByteArray) {
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, characteristic, value)
    }

    fun dropLink() {
        shadowOf(gatt).notifyDisconnection(address)
    }

    companion object {
        fun uuid16(value: Int): UUID = UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", value))
    }
}
