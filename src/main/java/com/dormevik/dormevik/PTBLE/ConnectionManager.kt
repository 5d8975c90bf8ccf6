/*
 * One shared object holds the scan state. startScan begins a BLE scan, addResults keeps the
 * results per device address and publishes them sorted through scanResults, and stopScan ends the
 * scan and empties them. canStartScanning counts recent starts so that callers can stay under
 * Android's limit. connectTo checks the validator through ValidationHelper and hands a
 * ValidatorExchange to the serial dispatcher, which queues the write and read once services are
 * found. Outcomes, scan failures and disconnects go to every registered ConnectionEventListener.
 */
package com.dormevik.dormevik.PTBLE

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.ParcelUuid
import android.os.SystemClock
import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.dormevik.dormevik.DormeVik
import com.dormevik.dormevik.ValidationTracking.BLEUtil
import java.util.UUID
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Scans for validators and runs the validation exchange with one of them.
 *
 * Exchange, in service SERVICE_UUID: write the 8-byte command (see validationCommand) to
 * COMMAND_UUID, then read RESULT_UUID; a first byte of RESULT_VALIDATED means validated, anything
 * else means refused. The app then closes the connection.
 */
object ConnectionManager {
    private const val TAG = "ConnectionManager"
    val SERVICE_UUID: UUID = UUID.fromString("00003C21-0000-1000-8000-00805F9B34FB")
    val COMMAND_UUID: UUID = UUID.fromString("00003C22-0000-1000-8000-00805F9B34FB")
    val RESULT_UUID: UUID = UUID.fromString("00003C23-0000-1000-8000-00805F9B34FB")
    /**
     * Compared with the first byte read from RESULT_UUID; any other byte, or an empty value,
     * counts as refused.
     */
    const val RESULT_VALIDATED: Byte = 1

    // Android refuses a sixth scan start within 30 s.
    private const val MAX_SCAN_STARTS = 5
    /**
     * canStartScanning drops starts older than this from its count.
     */
    private const val SCAN_START_WINDOW_MILLIS = 30000L

    /**
     * Only advertisements whose service data is keyed by this UUID are kept.
     */
    private val serviceDataUuid = ParcelUuid(SERVICE_UUID)
    private val listeners = CopyOnWriteArraySet<ConnectionEventListener>()
    /**
     * Keyed by device address, so repeated adverts from one validator replace its entry rather
     * than add one; every access synchronizes on the map itself.
     */
    private val results = HashMap<String, ScanResult>()
    /**
     * Elapsed-realtime stamps of recent scan starts, oldest first.
     */
    private val scanStarts = java.util.ArrayDeque<Long>()
    @Volatile
    private var scanning = false

    /** Validators seen by the running scan, one per device, strongest first. */
    val scanResults = MutableLiveData<List<ScanResult>>(emptyList())

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            addResults(listOf(result))
        }

        override fun onBatchScanResults(batch: MutableList<ScanResult>) {
            addResults(batch)
        }

        // Cleared first, so a later stopScan does not try to stop a scan that is not running.
        override fun onScanFailed(errorCode: Int) {
            scanning = false
            failScan("BLE scan failed with error code $errorCode")
        }
    }

    private fun addResults(batch: List<ScanResult>) {
        // The scan runs without filters, so other devices arrive too and are dropped here.
        val validators = batch.filter { it.scanRecord?.serviceData?.containsKey(serviceDataUuid) == true }
        // Skips posting when nothing matched, so other devices' traffic does not re-publish an
        // unchanged list.
        if (validators.isEmpty()) {
            return
        }
        val sorted = synchronized(results) {
            validators.forEach { results[it.device.address] = it }
            // Sorted inside the lock so that the snapshot matches the map; for example, RSSI -50
            // lists before -70.
            results.values.sortedByDescending { it.rssi }
        }
        // postValue works from the scan callback's thread; observers receive the value on the main
        // thread, and quick successive posts may collapse into the latest one.
        scanResults.postValue(sorted)
    }

    private fun failScan(message: String) {
        Log.e(TAG, message)
        // Scans that fail after starting are reported through this same event.
        listeners.forEach { it.onFailedToStartBleScan?.invoke(message) }
    }

    fun registerListener(listener: ConnectionEventListener) {
        listeners.add(listener)
    }

    fun unregisterListener(listener: ConnectionEventListener) {
        listeners.remove(listener)
    }

    fun canStartScanning(): Boolean = synchronized(scanStarts) {
        val now = SystemClock.elapsedRealtime()
        // Drops stamps more than 30 s old. With starts at 0, 5, 10, 15 and 20 s, a check at 25 s
        // keeps all five and returns false; at 31 s the first has expired, four remain, and it
        // returns true.
        while (scanStarts.isNotEmpty() && now - scanStarts.peekFirst()!! > SCAN_START_WINDOW_MILLIS) {
            scanStarts.removeFirst()
        }
        scanStarts.size < MAX_SCAN_STARTS
    }

    fun startScan(lowLatency: Boolean) {
        // A restart stops the old scan first, which also clears its results.
        if (scanning) {
            stopScan()
        }
        // A disabled adapter also yields null and is reported through the same failure event.
        val scanner = BLEUtil.adapter()?.takeIf { it.isEnabled }?.bluetoothLeScanner
        if (scanner == null) {
            failScan("Bluetooth is off or unavailable")
            return
        }
        val settings = ScanSettings.Builder()
            .setScanMode(if (lowLatency) ScanSettings.SCAN_MODE_LOW_LATENCY else ScanSettings.SCAN_MODE_BALANCED)
            .build()
        try {
            // Recorded before the attempt, so a start that throws still counts toward the limit.
            synchronized(scanStarts) { scanStarts.addLast(SystemClock.elapsedRealtime()) }
            // Set before startScan, so an onScanFailed that arrives during or after the call
            // leaves the flag cleared.
            scanning = true
            // A null filter list reports every advertiser, and addResults does the filtering.
            scanner.startScan(null, settings, scanCallback)
        } catch (e: RuntimeException) {
            scanning = false
            failScan("BLE scan could not start: ${e.message}")
        }
    }

    /** Stops the scan and forgets its results. */
    fun stopScan() {
        if (scanning) {
            scanning = false
            try {
                // Passes the same callback object, which is how Android identifies the scan to
                // stop.
                BLEUtil.adapter()?.bluetoothLeScanner?.stopScan(scanCallback)
            } catch (e: RuntimeException) {
                Log.e(TAG, "Could not stop the BLE scan: ${e.message}")
            }
        }
        // Results are cleared even when no scan was running.
        synchronized(results) { results.clear() }
        scanResults.postValue(emptyList())
    }

    fun connectTo(result: ScanResult) {
        // A failed check is reported as an agency mismatch, and nothing connects.
        if (!ValidationHelper.canConnectTo(result)) {
            listeners.forEach { it.onFailedToConnectDueToAgencyIDMismatch?.invoke() }
            return
        }
        // The exchange object receives the dispatcher's callbacks for this device.
        dispatcher().connectToDevice(result.device, ValidatorExchange(result.device))
    }

    /**
     * Looked up again on every use rather than stored.
     */
    private fun dispatcher() = BluetoothSerialDispatcher.getInstance(DormeVik.getInstance())

    /**
     * [LED colour, sound setting, jingle, tone Hz (uint16 LE), tone ms (uint16 LE), chord ratio];
     * the tone bytes are 0 without a custom tone.
     */
    fun validationCommand(): ByteArray {
        val app = DormeVik.getInstance()
        val tone = app.beepConfiguration
        // Without a beep configuration the preset jingle plays and every tone byte is zero.
        val sound = if (tone == null) ValidationSoundSetting.PRESET_JINGLE else ValidationSoundSetting.CUSTOM_TONE
        val hz = tone?.freqHz ?: 0
        val ms = tone?.durationMs ?: 0
        // Sends the 16-bit values low byte first: 1000 Hz is 0x03E8 and goes out as E8 then 03.
        // toByte keeps only the low 8 bits, so hz and ms each fit 0 to 65535 and the chord ratio
        // fits one byte.
        return byteArrayOf(
            app.validationLEDColor.value, sound.value, ValidationHelper.getJingleTone().value,
            hz.toByte(), (hz shr 8).toByte(), ms.toByte(), (ms shr 8).toByte(), (tone?.chordRatio ?: 0).toByte()
        )
    }

    private class ValidatorExchange(val device: BluetoothDevice) : BluetoothSerialOperationCallback {
        override fun onServicesDiscovered(gatt: BluetoothGatt, device: BluetoothDevice) {
            // The command is built here, at service discovery, so it uses the colour and tone
            // settings current at that moment.
            dispatcher().add(BluetoothSerialOperation(BluetoothSerialOperation.BluetoothOperationType.WRITE_CHARACTERISTIC, device, SERVICE_UUID, COMMAND_UUID, null, this, validationCommand()))
            dispatcher().add(BluetoothSerialOperation(BluetoothSerialOperation.BluetoothOperationType.READ_CHARACTERISTIC,
                device, SERVICE_UUID, RESULT_UUID, null, this, null))
        }

        override fun onCharacteristicRead(characteristic: BluetoothGattCharacteristic) {
            // Reads of other characteristics are ignored, so only the result read ends the
            // exchange.
            if (characteristic.uuid != RESULT_UUID) {
                return
            }
            // A null or empty value makes firstOrNull null, which does not equal RESULT_VALIDATED
            // and so counts as refused.
            val validated = characteristic.value?.firstOrNull() == RESULT_VALIDATED
            // The dispatcher is asked to close the connection before listeners hear the outcome.
            dispatcher().closeGattForDevice(device)
            listeners.forEach { it.onValidationOutcome?.invoke(validated) }
        }

        override fun onDisconnect(status: Int?) {
            // status may be null, and it is passed on unchanged.
            listeners.forEach { it.onDisconnect?.invoke(status) }
        }
    }
}
