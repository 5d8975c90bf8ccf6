/*
 * Turns BLE scan batches from ConnectionManager into validation callbacks on a BLEObserver. On
 * creation it copies the retry limit, pushes agency whitelist, LED and beep settings, and
 * subscribes scanObserver to ConnectionManager.scanResults without a lifecycle. Each batch is
 * split by two RSSI thresholds: if any result passes the higher one, it connects to the first
 * entry of the scan list; otherwise it only updates manual availability. Connection events reach
 * the observer only after setupEventListenersIfNecessary registers a listener, and onCleared
 * undoes both the listener and the scan subscription.
 */
package com.dormevik.dormevik.PTBLE

import android.bluetooth.le.ScanResult
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import com.dormevik.dormevik.AgencyFarestructure.TicketSettings
import com.dormevik.dormevik.DormeVik
import com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types.Severity
import com.dormevik.dormevik.Utils.Utils
import com.dormevik.dormevik.Utils.agencyID
import com.dormevik.dormevik.Utils.agencyIDByteArray
import com.dormevik.dormevik.Utils.serialNumberByteArray
import java.util.Arrays
import java.util.Locale

/**
 * Bridges the BLE ConnectionManager and the ticket validation settings, reporting
 * scan, connection and validation outcomes to a BLEObserver.
 */
class BLEShim(private val settings: TicketSettings.Configuration, private val mObserver: BLEObserver) : ViewModel() {
  companion object {
    var TAG: String = "BLEShim"
  }

  /**
   * Receives every outcome this class reports: successful validation, failure text, agency
   * mismatch and scan rate limiting.
   */
  interface BLEObserver {
    fun onBLEValidation(serialNumber: String)
    fun onBLEFail(errorMessage: String)

    fun onWrongAgency(
      agencyId: Int?,
      serialNumber: String
    )

    fun onBLERateLimit()
  }

  /**
   * Null means no listener is registered with ConnectionManager, so at most one is registered at a
   * time.
   */
  private var connectionEventListener: ConnectionEventListener? = null
  /**
   * These flags latch to true the first time each proximity stage is seen, so debugReportScan logs
   * each stage at most once per instance.
   */
  private var haveNoticedValidator = false
  private var haveNoticedValidatorAllowed = false
  private var haveNoticedValidatorForce = false

  /**
   * Filled in by connectToClosestPeripheral before connecting and read later by the listener
   * callbacks. Until the first connect, the serial number is empty and the agency ID is 0.
   */
  private var serialNumber: String = ""
  private var agencyId: Int? = 0
  //tracks whether a validator is in range for manual validation, exposed with a delay
  private val manualConnectionAvailableDelay = DelayedEnable(3000)

  /**
   * Filter scan results by the RSSI thresholds, then either connect to the closest
   * peripheral or update whether manual validation is available.
   */
  private val scanObserver = Observer<List<ScanResult>> { scanResults ->
    val qualifyingResults =
      filterScanResults(scanResults, settings)
    debugReportScan(
      scanResults,
      qualifyingResults
    )
    if (qualifyingResults.results.isNotEmpty()) {
      //Start the actual BLE connection process if there is at least one with RSSI > threshold 2
      Log.d(TAG, "Found qualifying result!")
      connectToClosestPeripheral()
    } else {
      // This only runs when nothing passes the force threshold, so during a connection the
      // availability keeps its last value.
      manualConnectionAvailableDelay.setCurrentValue(qualifyingResults.manualValidationInRange)
    }
  }

  private val validationOutcome = MutableLiveData<Boolean>()
  /**
   * Counts failed scan starts over the whole life of this instance.
   */
  private var connectionAttempts = 0
  private val maxConnectionAttempts: Int

  init {
    // With retry_number 3, the first two failed starts restart the scan and the third reports
    // onBLEFail.
    maxConnectionAttempts = settings.validation.ble_v1.retry_number
    setValidationUI(settings)
    // observeForever is not tied to a lifecycle, so onCleared must remove this observer.
    getScanResults().observeForever(scanObserver)
  }

  /**
   * Start a BLE scan
   */
  fun startScan() {
    // When ConnectionManager refuses a new scan, the observer is told about the rate limit and no
    // scan starts.
    if (ConnectionManager.canStartScanning()) {
      ConnectionManager.startScan(true)
    } else {
      mObserver.onBLERateLimit()
    }
  }

  fun stopScan() {
    ConnectionManager.stopScan()
  }

  /**
   * Remove any connection callbacks bound to this instance
   */
  private fun unregisterEventListenersIfNecessary() {
    connectionEventListener?.let { listener ->
      ConnectionManager.unregisterListener(listener)
    }
    connectionEventListener = null
  }

  /**
   * Creates and registers the connection event callbacks once.
   */
  fun setupEventListenersIfNecessary() {
    if (connectionEventListener != null) {
      // Already set up.
      return
    }
    connectionEventListener = ConnectionEventListener().apply {
      onFailedToStartBleScan = {
        connectionAttempts++
        stopScan()
        if (connectionAttempts < maxConnectionAttempts) {
          Log.e(
            TAG,
            String.format(Locale.getDefault(), "Restarting the scan again (%d < %d)", connectionAttempts, maxConnectionAttempts)
          )
          startScan()
        } else {
          mObserver.onBLEFail(it)
        }
      }

      // Reports the agency ID and serial number stored by the most recent
      // connectToClosestPeripheral call.
      onFailedToConnectDueToAgencyIDMismatch = {
        mObserver.onWrongAgency(agencyId, serialNumber)
      }

      onValidationOutcome = { validationSuccessful ->
        validationOutcome.postValue(validationSuccessful)
        if (validationSuccessful) {
          mObserver.onBLEValidation(serialNumber)
          // Later events, such as the disconnect after validating, no longer reach mObserver
          // until setupEventListenersIfNecessary registers a new listener.
          unregisterEventListenersIfNecessary()
        } else {
          mObserver.onBLEFail("BLE validation outcome was failure")
        }
      }

      //status 19 is not reported as a failure
      onDisconnect = { status ->
        Log.e(TAG, "BLE disconnected with status code $status")
        if (status != 19)
          mObserver.onBLEFail("BLE disconnected with status code $status")
      }
    }
    // The `!!` cannot fail here because the field was assigned just above.
    ConnectionManager.registerListener(connectionEventListener!!)
  }

  /**
   * Keeps results above the force threshold; notes whether any is above the allow threshold.
   */
  fun filterScanResults(
    scanResults: List<ScanResult>,
    settings: TicketSettings.Configuration
  ): BLEScanResults {
    var qualifyingResults = mutableListOf<ScanResult>()
    var manualValidationInRange = false

    for (result in scanResults) {
      val msg = String.format(
        "Found Thingy: RSSI %d is below thresholds: %d & %d",
        result.rssi,
        settings.validation.getRSSIThresholdAllowValidation(),
        settings.validation.getRSSIThresholdForceValidation()
      )
      Log.e("BLE", msg)
      // With an allow threshold of -80 and a force threshold of -60, an RSSI of -50 qualifies and
      // -70 only enables manual validation. An RSSI of -90 does neither. A value equal to a
      // threshold does not pass it.
      if (result.rssi <= settings.validation.getRSSIThresholdForceValidation()) {
        if (result.rssi > settings.validation.getRSSIThresholdAllowValidation()) {
          manualValidationInRange = true
        }
        continue
      }
      qualifyingResults.add(result)
    }

    return BLEScanResults(
      qualifyingResults,
      manualValidationInRange
    )
  }

  /**
   * Live Data to listen to
   */
  fun getScanResults(): LiveData<List<ScanResult>> {
    return ConnectionManager.scanResults
  }

  /**
   * Connect to BLE peripheral
   */
  fun connectToClosestPeripheral() {
    // Reads ConnectionManager's current unfiltered list, so index 0 is the list's first entry, not
    // the first qualifying result.
    val scanResults = getScanResults().value
    if (scanResults?.isEmpty() == true) {
      return
    }

    //Take the first result.
    val result = scanResults!![0]

    val serialNumberData = result.serialNumberByteArray()
    val agencyIdData = result.agencyIDByteArray()

    // If either advertised field cannot be parsed, it fails before any stored state changes or a
    // connection starts.
    if (serialNumberData == null || agencyIdData == null) {
      mObserver.onBLEFail(
        "Unable to connect to device named ${result.device.name} " +
            "because its advertised service data is malformed!"
      )
      return
    }

    Log.e(
      TAG, String.format(
        "Connecting to %s, serial number: %s serialNumberData.toHexStringNoSpace(), agency ID %s agencyIDData.toHexStringNoSpace())",
        result.device.name,
        Arrays.toString(serialNumberData),
        Arrays.toString(agencyIdData)
      )
    )

    // Stored before connectTo so that callbacks fired by this connection report this peripheral's
    // identity.
    serialNumber = Utils.toHex(serialNumberData)
    agencyId = result.agencyID()

    ConnectionManager.connectTo(result)
    // Scanning stops once a connection is requested, so later batches do not start more
    // connections.
    stopScan()
  }

  /**
   * Called from init. It hands the allowed agency list to ValidationHelper and the LED and beep
   * configuration to the app singleton.
   */
  fun setValidationUI(tsettings: TicketSettings.Configuration) {
    val idlist = tsettings.validation.ble_v1.agencies
    ValidationHelper.updateAgencyIDWhitelist(idlist)
    DormeVik.getInstance().setValidationLEDColor(tsettings.validation.getLEDColor())
    DormeVik.getInstance().setBeepConfiguration(tsettings.validation.beep_configuration);
  }

  fun manualConnectionAvailable(): LiveData<Boolean> {
    return manualConnectionAvailableDelay.getLiveData()
  }

  private fun debugReportScan(
    scanResults: List<ScanResult>,
    qualifyingResults: BLEScanResults
  ) {
    // Logging happens when this batch reaches any of the three stages for the first time: any
    // validator seen, manual range reached or force range reached.
    var shouldLog = false
    if (scanResults.isNotEmpty() && !haveNoticedValidator) {
      haveNoticedValidator = true
      shouldLog = true
    }

    if (qualifyingResults.manualValidationInRange && !haveNoticedValidatorAllowed) {
      haveNoticedValidatorAllowed = true
      shouldLog = true
    }

    if (qualifyingResults.results.isNotEmpty() && !haveNoticedValidatorForce) {
      haveNoticedValidatorForce = true
      shouldLog = true
    }

    if (shouldLog) {
      // scanResults cannot be empty here because each of the three stages requires at least one
      // scan result.
      val closestSerialNumber = scanResults[0].serialNumberByteArray()?.let { Utils.toHex(it) }
      val closestAgencyID = scanResults[0].agencyID()
      val closestRSSI = scanResults[0].rssi

      DormeVik.getInstance().logDebug(
        Severity.DEBUG,
        "Have detected ${scanResults.size} validators, strongest is ${closestSerialNumber ?: "(null serial number?!)"} (group $closestAgencyID)" +
            " @ $closestRSSI"
      )
    }
  }

  /**
   * Postconditions before destroying:
   *
   *  - unregisterEventListenersIfNecessary()
   *  - getScanResults().removeObserver(scanObserver)
   */
  public override fun onCleared() {
    super.onCleared()
    // The listener is removed first so that no connection callback reaches mObserver after
    // clearing.
    unregisterEventListenersIfNecessary()
    getScanResults().removeObserver(scanObserver)
  }

  /**
   * Carries the results that pass the force threshold, plus whether any weaker result lies above
   * the allow threshold.
   */
  inner class BLEScanResults(
    var results: List<ScanResult>,
    var manualValidationInRange: Boolean
  )
}
