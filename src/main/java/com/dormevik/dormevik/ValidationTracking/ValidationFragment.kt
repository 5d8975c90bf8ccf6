/*
 * Shows the active pass with a live countdown and runs one validation attempt at a time.
 * startValidation asks the activity for the hardware the ticket settings need, then starts a
 * BLEShim scan when BLE is configured; NFC payloads come in through NFCShim's listener while the
 * fragment is resumed. BLE and NFC results are posted to the main handler and end in onValidated
 * or onFailure, where the validated flag lets the first success win. A success is stored, passed
 * to useTicket and logged as an Event; a failure is logged and shows a refresh button that
 * restarts the attempt.
 */
package com.dormevik.dormevik.ValidationTracking

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.format.DateFormat
import android.text.format.DateUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.dormevik.dormevik.AgencyFarestructure.TicketSettings
import com.dormevik.dormevik.DormeVik
import com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types.Pass
import com.dormevik.dormevik.PTBLE.BLEShim
import com.dormevik.dormevik.PTBLE.ValidationHelper
import com.dormevik.dormevik.PTNFC.IncomingNfcPayload
import com.dormevik.dormevik.PTNFC.NFCShim
import com.dormevik.dormevik.R
import com.dormevik.dormevik.Utils.LocationHelper
import com.dormevik.dormevik.Utils.BaseActivity
import com.dormevik.dormevik.Utils.TokenConfirmDialog
import com.dormevik.dormevik.Utils.TokenFragment
import com.dormevik.dormevik.Utils.Utils
import com.dormevik.dormevik.Wallet.WalletItemActiveViewHolder
import com.dormevik.dormevik.WalletActivity
import java.util.Date

/** Shows the active pass and validates it with a Bluetooth LE or NFC validator. */
class ValidationFragment : TokenFragment(), BLEShim.BLEObserver {
    /**
     * The main-looper handler runs the one-second ticker and moves BLE and NFC results onto the UI
     * thread; onDestroyView drops whatever is still queued.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var pass: Pass? = null
    private var config: TicketSettings.Configuration? = null
    private var shim: BLEShim? = null
    /**
     * Reset at each start; once true, later results of either kind are ignored until the next
     * start.
     */
    private var validated = false
    /**
     * The inflated view while it exists; null after onDestroyView, and the result handlers check
     * it before touching views.
     */
    private var root: View? = null

    /**
     * Reposts itself every 1000 ms from onResume until onPause removes it.
     */
    private val ticker = object : Runnable {
        override fun run() {
            showTimeLeft()
            handler.postDelayed(this, 1000)
        }
    }

    override fun getTitle(): String = getString(R.string.fragment_validation)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_validation, container, false)
        root = view
        val app = DormeVik.getInstance()
        // With no active pass the bare layout is returned; pass and config stay null, so
        // onViewCreated skips validation and the ticker shows nothing.
        val pass = app.activePass ?: return view
        this.pass = pass
        config = pass.ticketConfiguration
        val agency = app.agencyStore.getAgencyByGtfsId(pass.agencyId)
        // The background takes the screen colour of the validation settings when they exist.
        config?.validation?.let { view.setBackgroundColor(ContextCompat.getColor(view.context, it.getScreenColor())) }
        WalletItemActiveViewHolder.loadLogo(requireActivity() as BaseActivity, app.agencyStore, pass, view.findViewById(R.id.agency_logo))
        // The store's agency name wins; the fare's own agency name is the fallback.
        text(R.id.agency_text).text = agency?.name ?: pass.fare.agencyName
        text(R.id.fare_name).text = pass.fare.getOption("fare")?.name ?: ""
        text(R.id.rider).text = pass.fare.getOption("rider")?.name ?: ""
        // The pass's position among the active passes and their total, filled into the x_of_y
        // string.
        text(R.id.pass_info).text = getString(R.string.x_of_y, app.activePassNum, app.activeTypeTotal)
        val lastValidation = app.validationStore.getLastValidation(pass.passId)
        // A stored time greater than 0 means the pass was validated before, and that time is shown
        // before any new attempt.
        if (lastValidation > 0) {
            showValidated(Date(lastValidation))
        }
        view.findViewById<View>(R.id.back_button).setOnClickListener { maybePopFragment() }
        view.findViewById<View>(R.id.refresh_button).setOnClickListener { startValidation() }
        view.findViewById<View>(R.id.verify_manually).setOnClickListener {
            view.findViewById<View>(R.id.manual_connection_loader).visibility = View.VISIBLE
            // Shows the loader for a manual connection to the nearest validator; the next
            // setStatus hides it again.
            shim?.connectToClosestPeripheral()
        }
        return view
    }

    /**
     * Validation starts only once the view exists, since setStatus uses root and startBle observes
     * with viewLifecycleOwner.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (pass != null) {
            startValidation()
        }
    }

    override fun onResume() {
        super.onResume()
        (activity as? WalletActivity)?.apply {
            hideToolbar()
            setNonWalletFragment(true)
        }
        // The listener posts to the handler so onNfcPayload runs on the UI thread; onPause clears
        // it, so NFC payloads count only while resumed.
        NFCShim.payloadListener = { payload -> handler.post { onNfcPayload(payload) } }
        // The ticker shows the time left at once and then every second.
        handler.post(ticker)
    }

    override fun onPause() {
        super.onPause()
        (activity as? WalletActivity)?.showToolbar()
        NFCShim.payloadListener = null
        handler.removeCallbacks(ticker)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The scan is stopped before root is cleared and pending results are dropped.
        stopBle()
        handler.removeCallbacksAndMessages(null)
        root = null
    }

    /**
     * Only valid while root is set; the !! throws otherwise.
     */
    private fun text(id: Int): TextView = root!!.findViewById(id)

    private fun showTimeLeft() {
        val pass = pass ?: return
        // The ticket expiry wins over the pass end; with 90,999 ms left the integer division gives
        // 90 s, shown as "01:30", and a time already past shows "00:00".
        val seconds = maxOf(0L, ((pass.ticketExpirationTimestamp ?: pass.endTimestamp).time - System.currentTimeMillis()) / 1000)
        root?.let { text(R.id.details).text = getString(R.string.active_time_left, DateUtils.formatElapsedTime(seconds)) }
    }

    /** Shows a status line; scanAgain offers to start over. */
    private fun setStatus(messageId: Int, busy: Boolean, scanAgain: Boolean) {
        // Each status hides the manual-connection loader; the manual button is hidden once nothing
        // is in progress.
        val view = root ?: return
        text(R.id.text).text = getString(messageId)
        view.findViewById<View>(R.id.loading_progress).visibility = if (busy) View.VISIBLE else View.GONE
        view.findViewById<View>(R.id.refresh_button).visibility = if (scanAgain) View.VISIBLE else View.GONE
        view.findViewById<View>(R.id.manual_connection_loader).visibility = View.GONE
        if (!busy) {
            view.findViewById<View>(R.id.manual_connection).visibility = View.GONE
        }
    }

    private fun startValidation() {
        val config = config ?: return
        val activity = maybeGetBaseActivity() ?: return
        // Reset so a refresh after a success can validate again.
        validated = false
        // With neither BLE v1 nor NFC v2 configured, the loading view is hidden and no hardware is
        // requested.
        if (!config.isBleV1Configured() && !config.isNfcV2Configured()) {
            root?.findViewById<View>(R.id.show_loading)?.visibility = View.GONE
            return
        }
        setStatus(R.string.use_nfc_if_available, true, false)
        // onConfirm can arrive after the view is gone, hence the root check; with NFC alone
        // nothing is started here, since NFC payloads come through the listener set in onResume.
        activity.requireHardware(TAG, config, object : TokenConfirmDialog.GenericDialogCallback {
            override fun onConfirm() {
                if (root != null && config.isBleV1Configured()) {
                    startBle(config)
                }
            }

            // A refusal shows not_scanning and offers the refresh button.
            override fun onCancel() {
                setStatus(R.string.not_scanning, false, true)
            }
        })
    }

    private fun startBle(config: TicketSettings.Configuration) {
        // Stops any earlier shim first, so at most one scan runs.
        stopBle()
        val bleShim = BLEShim(config, this)
        shim = bleShim
        bleShim.setupEventListenersIfNecessary()
        // The observer follows the view's lifecycle; the identity check keeps a late update from a
        // replaced shim from showing the button.
        bleShim.manualConnectionAvailable().observe(viewLifecycleOwner) { available ->
            root?.findViewById<View>(R.id.manual_connection)?.visibility =
                if (available == true && !validated && shim === bleShim) View.VISIBLE else View.GONE
        }
        bleShim.startScan()
    }

    private fun stopBle() {
        // Stops the scan before clearing the shim.
        shim?.let {
            it.stopScan()
            it.onCleared()
        }
        shim = null
    }

    private fun onValidated(type: TicketEventType, serialNumber: String, groupId: String) {
        val pass = pass ?: return
        // The first success wins; a second one from BLE or NFC is ignored.
        if (validated) {
            return
        }
        validated = true
        stopBle()
        val now = Date()
        val app = DormeVik.getInstance()
        app.validationStore.recordValidation(pass.passId, now.time)
        showValidated(now)
        root?.findViewById<View>(R.id.show_loading)?.visibility = View.GONE
        root?.findViewById<View>(R.id.manual_connection)?.visibility = View.GONE
        // Uses the last known location when one is available, without asking for a new fix.
        app.useTicket(pass, LocationHelper.silentlyGetLastKnownLocation().maybeLocation, null)
        // Successes are logged as an Event with the validator's serial and group; failures use the
        // overload that takes the pass and notes.
        app.LogTicketEvent(Event(type, pass.passId, "", serialNumber, groupId))
    }

    private fun showValidated(time: Date) {
        val view = root ?: return
        view.findViewById<View>(R.id.verified_view).visibility = View.VISIBLE
        text(R.id.verified_time).text = getString(R.string.validated_on, DateFormat.getTimeFormat(view.context).format(time))
    }

    private fun onFailure(messageId: Int, event: TicketEventType, notes: String) {
        // Failures are ignored after a success and once the view is gone.
        if (validated || root == null) {
            return
        }
        stopBle()
        setStatus(messageId, false, true)
        pass?.let { DormeVik.getInstance().LogTicketEvent(event, it, notes) }
    }

    private fun onNfcPayload(payload: IncomingNfcPayload) {
        val config = config ?: return
        if (validated || !config.isNfcV2Configured()) {
            return
        }
        // The whitelist is shared with BLE, so NFC's own group IDs apply only for this check.
        ValidationHelper.updateAgencyIDWhitelist(config.validation.nfc_v2.agencies)
        val allowed = ValidationHelper.canConnectTo(payload)
        // Restored only when BLE is configured; otherwise the NFC list stays in place.
        if (config.isBleV1Configured()) {
            ValidationHelper.updateAgencyIDWhitelist(config.validation.ble_v1.agencies)
        }
        // The serial becomes upper-case hex, so bytes {0x12, 0xAB} give "12AB"; the agency ID is
        // written in decimal.
        val serialNumber = Utils.toHex(payload.serialNumber)
        val groupId = payload.agencyIDIntValue().toString()
        if (allowed) {
            onValidated(TicketEventType.VALIDATED_NFC, serialNumber, groupId)
        } else {
            // The notes hold the serial and group, e.g. "12AB 7".
            onFailure(R.string.wrong_agency, TicketEventType.WRONG_AGENCY, "$serialNumber $groupId")
        }
    }

    override fun onBLEValidation(serialNumber: String) {
        // Posted to the main handler so the validated check runs on the same thread as NFC
        // results; BLE supplies no group ID.
        handler.post { onValidated(TicketEventType.VALIDATED_BLE, serialNumber, "") }
    }

    override fun onBLEFail(errorMessage: String) {
        Log.e(TAG, errorMessage)
        handler.post { onFailure(R.string.not_scanning, TicketEventType.VALIDATION_FAILED, errorMessage) }
    }

    /**
     * agencyId may be null, which reads as "null" in the notes.
     */
    override fun onWrongAgency(agencyId: Int?, serialNumber: String) {
        handler.post { onFailure(R.string.wrong_agency, TicketEventType.WRONG_AGENCY, "$serialNumber $agencyId") }
    }

    override fun onBLERateLimit() {
        handler.post { onFailure(R.string.validation_rate_limited, TicketEventType.VALIDATION_FAILED, "rate limited") }
    }

    companion object {
        /**
         * Also passed to requireHardware to identify this screen's request.
         */
        private const val TAG = "ValidationFragment"
    }
}
