/*
 * Exercises ticket display and validation against Robolectric's Bluetooth, NFC and notification
 * shadows. Most tests sign in, buy and activate a Northline transfer through the app's own calls,
 * and open it in the wallet's validation screen. They then play the validator: a scan result the
 * app finds when it starts scanning, then a GATT connection that takes the command and answers.
 * Results are judged by what the screen shows and by the use_ticket and ticket_event records the
 * stub server receives. The last tests drive BLEShim and BluetoothSerialDispatcher directly. setUp
 * moves the clock on and turns Bluetooth LE on; tearDown closes any wallet a test opened.
 */
package com.dormevik.dormevik

import android.Manifest
import android.app.NotificationManager
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.pm.PackageManager
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types.Pass
import com.dormevik.dormevik.PTBLE.BLEShim
import com.dormevik.dormevik.PTBLE.BluetoothSerialDispatcher
import com.dormevik.dormevik.PTBLE.BluetoothSerialOperation
import com.dormevik.dormevik.PTBLE.BluetoothSerialOperationCallback
import com.dormevik.dormevik.TestSupport.callback
import com.dormevik.dormevik.TestSupport.server
import com.dormevik.dormevik.TestSupport.waitUntil
import com.dormevik.dormevik.ValidationTracking.ValidationFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNfcAdapter
import java.time.Duration
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class ValidationTest {
    private val app get() = DormeVik.getInstance()
    /**
     * Fetched on each use, like app, so shadows always wrap the current instance's adapter.
     */
    private val adapter get() = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    /**
     * Set by showTicket so tearDown can close the activity; it stays null in tests that never open
     * the wallet.
     */
    private var wallet: ActivityController<WalletActivity>? = null

    @Before
    fun setUp() {
        // The scan-start rate limit (5 in 30 s) reads elapsedRealtime, which restarts with each test:
        // each test runs a minute later than the one before, past the earlier tests' scan starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(++testRuns))
        // The feature flag and the enabled adapter together make the app treat Bluetooth LE as
        // available.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(adapter).setEnabled(true)
    }

    @After
    fun tearDown() {
        // Takes an opened wallet through pause, stop and destroy; the safe calls skip this when no
        // wallet was opened.
        wallet?.pause()?.stop()?.destroy()
        // waitUntil { true } returns after one idle of the main looper, so work posted by the
        // teardown runs now.
        waitUntil { true }
    }

    /**
     * Both permissions are granted together, as the app asks for them in one request.
     */
    private fun grantBluetooth() =
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)

    /** Buys the free Northline transfer as the purchase screen does, and activates it as the wallet does. */
    private fun activeNorthlinePass(): Pass {
        // signIn accepts the agreement by default, so no terms dialog covers the ticket.
        TestSupport.signIn()
        val pass = buyTransfer()
        var activated = false
        app.activatePass(pass, UUID.randomUUID(), null, callback { activated = true })
        waitUntil { activated }
        // The pass is read back from the store's active list, so the caller gets its state after
        // activation rather than the bought object.
        return app.passStore.passStateSnapshot.active.first { it.passId == pass.passId }
    }

    private fun buyTransfer(): Pass {
        // Pass ids held before buying; the new transfer is the one inactive pass not in this list.
        val before = app.passStore.passStateSnapshot.inactive.flatMap { it.passes }.map { it.passId }
        // The empty payment string is passed unchanged to purchaseCart.
        TestSupport.buy("ag-northline", "nl-transfer", "")
        // first throws if the purchase added no new inactive pass, which fails the test.
        return app.passStore.passStateSnapshot.inactive.flatMap { it.passes }.first { it.passId !in before }
    }

    /** Opens the wallet and shows the pass; returns the validation screen. */
    private fun showTicket(pass: Pass): ValidationFragment {
        wallet = TestSupport.startWallet()
        val activity = wallet!!.get()
        // displayTicket receives the two numbers exactly as the pass store gives them for this
        // pass.
        val numbers = app.passStore.passStateSnapshot.getPassNumbers(pass)
        activity.displayTicket(pass, numbers.first, numbers.second)
        waitUntil { TestSupport.current(activity) is ValidationFragment }
        return TestSupport.current(activity) as ValidationFragment
    }

    /**
     * Results added to this shadow scanner are delivered when the app starts a scan, so validators
     * must be added before the screen opens.
     */
    private fun scanner() = shadowOf(adapter.bluetoothLeScanner)

    /** Service data as validators send it: byte 0 unread, 1-8 serial, 9-10 agency id (little-endian). */
    private fun payload(agency: Int) = byteArrayOf(0, 1, 2, 3, 4, 5, 6, 7, 8, agency.toByte(), (agency shr 8).toByte())

    /** A validator advertising on 0x3C21; found when the app starts its scan. */
    private fun validator(address: String, rssi: Int, agency: Int = 0x10): BluetoothDevice {
        val device = adapter.getRemoteDevice(address)
        val data = payload(agency)
        // The length byte for the service-data part is 3 + 11 = 14, covering type 0x16, the UUID
        // bytes 0x21 0x3C and the 11-byte payload.
        val adv = byteArrayOf(2, 1, 6, (3 + data.size).toByte(), 0x16, 0x21, 0x3C) + data
        // Stamped with the current elapsed time, so the result counts as just seen.
        scanner().addScanResult(ScanResult(device, ScanRecord.parseFromBytes(adv), rssi, SystemClock.elapsedRealtimeNanos()))
        return device
    }

    /** Plays the validator connecting: it takes the 8-byte command and answers [answer]. */
    private fun connect(device: BluetoothDevice, answer: Byte) {
        // The last GATT is used because a rescan opens a new one for the same device.
        val gatt = shadowOf(device).bluetoothGatts.last()
        // The service offers a write characteristic, 3C22, for the command and a read
        // characteristic, 3C23, holding the single answer byte.
        val service = BluetoothGattService(uuid("3C21"), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(BluetoothGattCharacteristic(uuid("3C22"),
            BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE))
        service.addCharacteristic(BluetoothGattCharacteristic(uuid("3C23"),
            BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ)
            .apply { value = byteArrayOf(answer) })
        shadowOf(gatt).addDiscoverableService(service)
        // Status 0 with STATE_CONNECTED starts service discovery; after one looper idle the app
        // must have written its command.
        shadowOf(gatt).gattCallback.onConnectionStateChange(gatt, 0, BluetoothProfile.STATE_CONNECTED)
        waitUntil { true }
        assertEquals(8, shadowOf(gatt).latestWrittenBytes.size)
    }

    /**
     * Builds a full UUID from a 16-bit short id in the Bluetooth base UUID form, for example 3C21
     * becomes 00003C21-0000-1000-8000-00805F9B34FB.
     */
    private fun uuid(short: String) = UUID.fromString("0000$short-0000-1000-8000-00805F9B34FB")

    private fun ValidationFragment.view(id: Int): View = requireView().findViewById(id)
    private fun ValidationFragment.shown(id: Int) = view(id).visibility == View.VISIBLE
    private fun ValidationFragment.status() = (view(R.id.text) as TextView).text.toString()
    /**
     * Records are filtered by pass_id, so records other tests left on the shared server are
     * ignored.
     */
    private fun records(kind: String, pass: Pass) = server.getRecords(kind).filter { it["pass_id"] == pass.passId }
    private fun events(pass: Pass) = records("ticket_event", pass).map { it["event_type"] }

    private fun assertValidated(screen: ValidationFragment, pass: Pass, type: String) {
        // Requires exactly one use_ticket record and exactly one ticket event, of the given type.
        waitUntil { records("use_ticket", pass).size == 1 && events(pass) == listOf(type) }
        assertTrue(screen.shown(R.id.verified_view))
        assertTrue((screen.view(R.id.verified_time) as TextView).text.startsWith("Validated at"))
    }

    private fun assertFailed(screen: ValidationFragment, pass: Pass, message: Int, type: String) {
        // A failure must log just the given event type, show the message and the refresh button,
        // and send no use_ticket record.
        waitUntil { events(pass) == listOf(type) }
        assertEquals(app.getString(message), screen.status())
        assertTrue(screen.shown(R.id.refresh_button))
        assertFalse(screen.shown(R.id.verified_view))
        assertTrue(records("use_ticket", pass).isEmpty())
    }

    @Test
    fun theTicketShowsItsAgencyFareAndPositionWithTheToolbarHidden() {
        grantBluetooth()
        val pass = activeNorthlinePass()
        val screen = showTicket(pass)
        val texts = TestSupport.texts(screen.requireView())
        // The whole list is the failure message, so a failing run shows every text drawn.
        assertTrue(texts.toString(), texts.containsAll(listOf("Northline Transit", "Free transfer", "1 of 1")))
        assertTrue(texts.any { it.endsWith(" left") })
        // The wallet's toolbar is hidden while the ticket is shown.
        assertEquals(View.GONE, wallet!!.get().findViewById<View>(R.id.toolbar).visibility)
    }

    @Test
    fun aValidatorOfTheAgencyInRangeValidatesTheTicketByBluetooth() {
        grantBluetooth()
        val pass = activeNorthlinePass()
        // Added before showTicket, because the app picks up scan results when it starts its scan;
        // at -40 it is strong enough to connect without a tap.
        val device = validator("AA:BB:CC:DD:EE:01", -40)
        val screen = showTicket(pass)
        connect(device, 1)
        assertValidated(screen, pass, "VALIDATED_BLE")
        // Exactly one GATT connection was opened for the validation.
        assertEquals(1, shadowOf(device).bluetoothGatts.size)
        // The event notes carry the validator's serial, taken from payload bytes 1 to 8.
        assertTrue(records("ticket_event", pass).single()["notes"]!!.contains("0102030405060708"))
    }

    @Test
    fun aValidatorTagValidatesTheTicketByNfc() {
        // NFC hardware must exist both as a package feature and in the adapter shadow before the
        // screen opens.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        ShadowNfcAdapter.setNfcHardwareExists(true)
        grantBluetooth()
        val pass = activeNorthlinePass()
        val screen = showTicket(pass)
        val extras = Bundle().apply {
            // The tag carries the same payload that BLE validators advertise, in a MIME record.
            putParcelable(Ndef.EXTRA_NDEF_MSG, NdefMessage(NdefRecord.createMime("application/octet-stream", payload(0x10))))
            putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 64)
            putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_ONLY)
            putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2)
        }
        // A mock tag offering only the NDEF technology, with the extras that Ndef reads.
        val tag = Tag.createMockTag(byteArrayOf(4, 3, 2, 1), intArrayOf(NDEF_TECH), arrayOf(extras), 0L)
        shadowOf(NfcAdapter.getDefaultAdapter(app)).dispatchTagDiscovered(tag)
        assertValidated(screen, pass, "VALIDATED_NFC")
    }

    @Test
    fun theAppCreatesItsNotificationChannelAtStart() {
        // Read without opening any screen, so the channel must come from the app's own start.
        val channels = shadowOf(app.getSystemService(NotificationManager::class.java)).notificationChannels
        // The shadow returns its channels untyped, hence the cast.
        assertEquals(listOf("Ticket validation"), channels.map { (it as android.app.NotificationChannel).name.toString() })
    }

    @Test
    fun validatorsBetweenTheThresholdsOfferManualValidationWhichPicksTheStrongest() {
        grantBluetooth()
        val pass = activeNorthlinePass()
        // At -75 and -60 both validators are too weak to connect by themselves, but strong enough
        // to offer a manual choice.
        val weaker = validator("AA:BB:CC:DD:EE:02", -75)
        val stronger = validator("AA:BB:CC:DD:EE:01", -60)
        val screen = showTicket(pass)
        // The manual option is hidden right after the screen opens and appears only later.
        assertFalse(screen.shown(R.id.manual_connection))
        waitUntil { screen.shown(R.id.manual_connection) }
        // Neither validator is connected before the rider taps.
        assertTrue(listOf(weaker, stronger).all { shadowOf(it).bluetoothGatts.isEmpty() })
        screen.view(R.id.verify_manually).performClick()
        waitUntil { true }
        // The tap connects only the stronger -60 validator; the -75 one gets no GATT.
        assertTrue(shadowOf(weaker).bluetoothGatts.isEmpty())
        connect(stronger, 1)
        assertValidated(screen, pass, "VALIDATED_BLE")
    }

    @Test
    fun aValidatorOfAnotherAgencyIsNotConnected() {
        grantBluetooth()
        val pass = activeNorthlinePass()
        // Advertises agency 0x20 instead of the default 0x10, so the app must refuse it without
        // connecting.
        val device = validator("AA:BB:CC:DD:EE:01", -40, agency = 0x20)
        val screen = showTicket(pass)
        assertFailed(screen, pass, R.string.wrong_agency, "WRONG_AGENCY")
        assertTrue(shadowOf(device).bluetoothGatts.isEmpty())
    }

    @Test
    fun aRefusingValidatorLeavesTheTicketUnvalidated() {
        grantBluetooth()
        val pass = activeNorthlinePass()
        val device = validator("AA:BB:CC:DD:EE:01", -40)
        val screen = showTicket(pass)
        // An answer of 0 counts as a refusal, unlike the answer of 1 the other tests use.
        connect(device, 0)
        assertFailed(screen, pass, R.string.not_scanning, "VALIDATION_FAILED")
    }

    @Test
    fun aDroppedConnectionSaysSoAndScanningAgainValidates() {
        grantBluetooth()
        val pass = activeNorthlinePass()
        val device = validator("AA:BB:CC:DD:EE:01", -40)
        val screen = showTicket(pass)
        buyTransfer() // the wallet's passes still update while the connection attempt waits
        // The only GATT reports a disconnect with a non-zero status before any service is offered.
        shadowOf(device).bluetoothGatts.single().let { shadowOf(it).gattCallback.onConnectionStateChange(it, 133, BluetoothProfile.STATE_DISCONNECTED) }
        assertFailed(screen, pass, R.string.not_scanning, "VALIDATION_FAILED")
        // The scan result is added again so the next scan finds the validator.
        validator("AA:BB:CC:DD:EE:01", -40)
        screen.view(R.id.refresh_button).performClick()
        // Refresh starts a new scan, which opens a second GATT; connect then uses that last one.
        waitUntil { shadowOf(device).bluetoothGatts.size == 2 }
        connect(device, 1)
        waitUntil { records("use_ticket", pass).size == 1 }
        assertTrue(screen.shown(R.id.verified_view))
    }

    @Test
    fun oneBluetoothSessionValidatesTwice() {
        grantBluetooth()
        val pass = activeNorthlinePass()
        val outcomes = ArrayList<String>()
        // The observer records each outcome in order, so two rounds must give two entries.
        val shim = BLEShim(pass.ticketConfiguration, object : BLEShim.BLEObserver {
            override fun onBLEValidation(serialNumber: String) { outcomes.add("validated") }
            override fun onBLEFail(errorMessage: String) { outcomes.add("failed") }
            override fun onWrongAgency(agencyId: Int?, serialNumber: String) { outcomes.add("wrong agency") }
            override fun onBLERateLimit() { outcomes.add("rate limit") }
        })
        val device = validator("AA:BB:CC:DD:EE:01", -40)
        for (round in 1..2) {
            // Each round sets up listeners and starts a scan again; round n waits for the n-th
            // GATT and the n-th outcome.
            shim.setupEventListenersIfNecessary()
            shim.startScan()
            waitUntil { shadowOf(device).bluetoothGatts.size == round }
            connect(device, 1)
            waitUntil { outcomes.size == round }
        }
        // Done before the assertion, so the shim's session ends even when the outcomes differ.
        shim.onCleared()
        assertEquals(listOf("validated", "validated"), outcomes)
    }

    @Test
    fun readsQueuedBeforeTheDeviceConnectsEachGetTheirOwnResult() {
        // The dispatcher is a shared instance obtained by getInstance.
        val dispatcher = BluetoothSerialDispatcher.getInstance(app)
        val device = adapter.getRemoteDevice("AA:BB:CC:DD:EE:11")
        val heard = ArrayList<Pair<String, UUID>>()
        val service = BluetoothGattService(uuid("3C21"), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        for (short in listOf("3C23", "3C24")) {
            service.addCharacteristic(BluetoothGattCharacteristic(uuid(short),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ).apply { value = byteArrayOf(1) })
            // Both reads are queued before any connection exists; the first queued operation opens
            // the connection.
            dispatcher.add(BluetoothSerialOperation(BluetoothSerialOperation.BluetoothOperationType.READ_CHARACTERISTIC, device,
                uuid("3C21"), uuid(short), null, object : BluetoothSerialOperationCallback {
                    override fun onCharacteristicRead(characteristic: BluetoothGattCharacteristic) { heard.add(short to characteristic.uuid) }
                }))
        }
        // single: both queued reads share one GATT.
        val gatt = shadowOf(device).bluetoothGatts.single()
        shadowOf(gatt).addDiscoverableService(service)
        shadowOf(gatt).gattCallback.onConnectionStateChange(gatt, 0, BluetoothProfile.STATE_CONNECTED)
        // Each read's callback must receive its own characteristic, in the order the reads were
        // queued.
        waitUntil { heard.size == 2 }
        dispatcher.closeGattForDevice(device)
        assertEquals(listOf("3C23" to uuid("3C23"), "3C24" to uuid("3C24")), heard)
    }

    @Test
    fun aFailedConnectionMovesOnToTheNextDevice() {
        val dispatcher = BluetoothSerialDispatcher.getInstance(app)
        val failing = adapter.getRemoteDevice("AA:BB:CC:DD:EE:21")
        val next = adapter.getRemoteDevice("AA:BB:CC:DD:EE:22")
        // The second connect is queued behind the first, so next has no GATT until failing ends.
        dispatcher.connectToDevice(failing, object : BluetoothSerialOperationCallback {})
        dispatcher.connectToDevice(next, object : BluetoothSerialOperationCallback {})
        assertTrue(shadowOf(next).bluetoothGatts.isEmpty())
        // The failing device reports a disconnect with a non-zero status, which must let the queue
        // move on.
        shadowOf(failing).bluetoothGatts.single().let { shadowOf(it).gattCallback.onConnectionStateChange(it, 133, BluetoothProfile.STATE_DISCONNECTED) }
        // Read before stopAllOperations, and the assertion comes after it, so the shared
        // dispatcher is stopped even when the check fails.
        val reached = shadowOf(next).bluetoothGatts.size
        dispatcher.stopAllOperations()
        assertEquals(1, reached)
    }

    @Test
    fun bluetoothScanAndConnectAreAskedForTogetherBeforeScanning() {
        // No grantBluetooth here, so the screen must explain and ask before it scans.
        val pass = activeNorthlinePass()
        showTicket(pass)
        assertTrue(scanner().activeScans.isEmpty())
        // The OK button of the shown explanation dialog leads to the system permission request.
        TestSupport.dialogWith(R.id.alert_announcement_ok).findViewById<View>(R.id.alert_announcement_ok).performClick()
        waitUntil { true }
        val request = shadowOf(wallet!!.get()).lastRequestedPermission
        // Both permissions are asked in one request, scan before connect.
        assertEquals(listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT), request.requestedPermissions.toList())
        // Robolectric does not answer permission requests itself, so the test grants them and
        // passes the result to the activity by hand.
        grantBluetooth()
        wallet!!.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        waitUntil { scanner().activeScans.isNotEmpty() }
    }

    private companion object {
        const val NDEF_TECH = 6 // TagTechnology.NDEF
        var testRuns = 0L
    }
}
