/*
 * Gives subclasses one fragment container for navigation, a connectivity receiver and NFC dispatch
 * tied to the lifecycle, location lookups, and the permission and hardware checks that come before
 * ticket validation. requireHardware is the main validation path. It first runs a permission
 * dialog, which hands off to startRequestingValidationPermissions. That loops through
 * onRequestPermissionsResult, one permission at a time, and then calls requireHardware again.
 * After that it checks NFC and then Bluetooth, and only calls onConfirm when every step passes.
 * The permission loop keeps its config, callback, timestamp and deny count in fields of this
 * activity. onCreate must run before onStart, and setFragmentContainerId must be called before any
 * fragment method.
 */
package com.dormevik.dormevik.Utils

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.location.Location
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
import android.util.Log
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.dormevik.dormevik.AgencyFarestructure.AgencyChoiceFragment
import com.dormevik.dormevik.AgencyFarestructure.TicketSettings
import com.dormevik.dormevik.PTNFC.NFCShim
import com.dormevik.dormevik.R
import com.dormevik.dormevik.DormeVik
import com.dormevik.dormevik.ValidationTracking.BLEUtil
import com.dormevik.dormevik.ValidationTracking.NFCUtil
import com.dormevik.dormevik.ValidationTracking.ValidationUtil

import java.util.Date

/**
 * Listens for back stack changes to toggle the up arrow and for connection changes through the
 * listener it creates in onCreate.
 */
open class BaseActivity : AppCompatActivity(), TokenFragment.OnFragmentInteractionListener,
    FragmentManager.OnBackStackChangedListener, ConnectionListener.ConnectionObserver {
    // Other member data
    var connectivityFilter: IntentFilter? = null
    @JvmField
    var mConnectionListener : ConnectionListener? = null

    override fun onStart() {
        super.onStart()
        // The receiver and filter are created in onCreate, so registration depends on onCreate
        // having run first.
        registerReceiver(mConnectionListener, connectivityFilter)
    }

    override fun onStop() {
        super.onStop()
        unregisterReceiver(mConnectionListener)
    }
    enum class PushAnimStyle {
        NONE,
        SLIDE_IN_RIGHT,
    }

    // Other member data
    private var mFragmentContainerId: Int = 0
    fun setFragmentContainerId(id: Int) {
        mFragmentContainerId = id
    }

    fun replaceFragment(fragment: TokenFragment?) {
        runOnUiThread {
            val transaction =
                supportFragmentManager.beginTransaction().replace(mFragmentContainerId, fragment!!)
            transaction.commitAllowingStateLoss()
        }
    }

    override fun onResume() {
        super.onResume()
        // NFC foreground dispatch and reader mode are turned on only while the activity is resumed
        // and turned off again in onPause.
        NFCShim.enableForegroundDispatch(this)
        NFCShim.enableReaderMode(this)
    }

    override fun onPause() {
        super.onPause()
        NFCShim.disableForegroundDispatch(this)
        NFCShim.disableReaderMode(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Receives the system connectivity broadcast, which the listener turns into connection
        // state for isConnected.
        this.connectivityFilter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        mConnectionListener = ConnectionListener(this, this)
        // Registers this activity so onBackStackChanged can update the up arrow after every push
        // or pop.
        supportFragmentManager.addOnBackStackChangedListener(this)
    }
    fun isConnected() : Boolean {
        // Throws NullPointerException if called before onCreate has created the listener.
        return mConnectionListener!!.isConnected()
    }
    fun pushFragment(fragment:TokenFragment?) {
        pushFragment(fragment, PushAnimStyle.SLIDE_IN_RIGHT)
    }

    /**
     * NONE passes four zeros, which setCustomAnimations treats as no animation. SLIDE_IN_RIGHT
     * enters from the right and, on pop, reverses with slide-in-left and slide-out-right.
     */
    fun pushFragment(fragment:TokenFragment?, style: PushAnimStyle) {
        when(style) {
            PushAnimStyle.NONE ->
                pushFragment(fragment, 0,0, 0, 0)
            PushAnimStyle.SLIDE_IN_RIGHT -> {
                pushFragment(fragment,
                    R.anim.slide_in_right, R.anim.slide_out_left,
                    R.anim.slide_in_left, R.anim.slide_out_right)
            }
        }
    }
    /**
     * Unlike replaceFragment, this adds a back stack entry, so back returns to the previous
     * fragment. It also commits on the calling thread instead of posting to the UI thread. A null
     * fragment throws at the !! before any commit happens.
     */
    fun pushFragment(fragment:TokenFragment?, animIn:Int, animOut: Int, popAnimIn:Int, popAnimOut: Int) {
        val transaction = supportFragmentManager.beginTransaction()
            .setCustomAnimations(animIn, animOut, popAnimIn, popAnimOut)
            .replace(mFragmentContainerId, fragment!!)
        transaction.addToBackStack(null)
        // commitAllowingStateLoss lets the commit go through even after state has been saved, in
        // which case the change can be lost if the activity is recreated.
        transaction.commitAllowingStateLoss()
    }

    /**
     * Pops through the normal back handling, which finishes the activity when the back stack is
     * empty.
     */
    fun popFragment() {
        runOnUiThread {
            onBackPressed()
        }
    }

    fun currentFragment()  : Fragment? {
        return supportFragmentManager.findFragmentById(mFragmentContainerId)
    }

    fun clearStack() {
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry, leaving the fragment that
        // was added without a back stack entry. The pop is asynchronous.
        supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

    // TODO -- Do we still use this?
    override fun onSetTitle(title: String?) {
        val bar = supportActionBar
        if (title != null && bar != null) {
            bar.title = title
        }
    }

    override fun onBackStackChanged() {
        Log.d(TAG, "onBackStackChanged")
        // For example, after one pushFragment the count is 1 and the up arrow shows. After
        // clearStack the count is 0 and it hides.
        displayHomeAsUp(supportFragmentManager.backStackEntryCount > 0)
    }

    /**
     * Open, so subclasses can change how the up state is shown. Without an action bar nothing
     * happens.
     */
    open fun displayHomeAsUp(displayUp : Boolean) {
        val bar = supportActionBar
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(displayUp)
            bar.setHomeActionContentDescription(R.string.content_description_back_button)
        }
    }

    fun dismissSoftInput() {
        val imm = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val focusedView = currentFocus
        // With no focused view there is no window token to hide the keyboard from, so the call is
        // skipped.
        if (focusedView != null) {
            imm.hideSoftInputFromWindow(focusedView.windowToken, 0)
        }
    }

    fun invokeWebview(url: String?) {
        val webIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // If no installed app handles the URI, startActivity throws ActivityNotFoundException.
        startActivity(webIntent)
    }

    // Location support
    companion object {
        @JvmField
        var LOCATION_PERMISSIONS: Int = 0
        var VALIDATION_PERMISSIONS = 2
        @JvmField
        var TAG = "BaseActivity"
    }

    fun getCachedLocation() : Location? {
        // Can return null when no last known location is available.
        return locationHelper.getSomeLastKnownLocation().maybeLocation
    }

    fun getRoughLocation() : LocationHelper.LocationState {
        return locationHelper.getRoughLocation()
    }

    fun detectCurrentLocation() {
        locationHelper.getSomeCurrentLocation()
    }

    fun forceAgencyChoice() {
        // push an agency picker unless one is already showing
        val fragment = supportFragmentManager.findFragmentById(mFragmentContainerId)
        if (fragment == null) {
            pushFragment(AgencyChoiceFragment())
        } else {
            // Compares the exact class, so only an AgencyChoiceFragment already in the container
            // prevents a second one from being pushed.
            if (fragment.javaClass != AgencyChoiceFragment::class.java) {
                pushFragment(AgencyChoiceFragment())
            }
        }
    }


    /**
     * Reset before every system permission request so the result handler can measure how quickly a
     * denial came back.
     */
    var permissionRequestTimestamp : Long = 0
    var permissionCallback: TokenConfirmDialog.GenericDialogCallback? = null
    var permissionConfig : TicketSettings.Configuration? = null
    /**
     * Counts validation denials across every permission round run by this activity instance.
     */
    var permissionDenyCount = 0

    /**
     * Must be the entry point, because requestNextValidationPermissionOrSucceed dereferences
     * permissionConfig with !!.
     */
    fun startRequestingValidationPermissions(config: TicketSettings.Configuration, callback: TokenConfirmDialog.GenericDialogCallback) {
        this.permissionConfig = config
        this.permissionCallback = callback
        this.permissionRequestTimestamp = Date().time
        requestNextValidationPermissionOrSucceed()
    }


    /**
     * Asks only for the first permission still missing. The result handler calls back here after
     * each grant until the list is empty. For example, if camera and location are missing, camera
     * is requested first, then location, and after that the callback confirms.
     */
    fun requestNextValidationPermissionOrSucceed() {
        val permissions = ValidationUtil.getPermissionsNeeded( this, this.permissionConfig!!)
        val permission = permissions.firstOrNull()
        if (permission == null) {
            // WE ARE DONE!
            val callback = permissionCallback
            // The field is cleared before the callback is invoked, so the callback fires at most
            // once per round.
            permissionCallback = null
            callback?.onConfirm()
            return
        }
        // record timestamp
        this.permissionRequestTimestamp = Date().time
        // on Android 12+ the Bluetooth scan and connect permissions are requested together
        val scanAndConnectSpecial = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                (
                  permission == Manifest.permission.BLUETOOTH_SCAN ||
                  permission == Manifest.permission.BLUETOOTH_CONNECT
                 )
        // On API 31 and later, a missing BLUETOOTH_SCAN or BLUETOOTH_CONNECT requests both
        // together. For example, if only CONNECT is missing, the array is still [SCAN, CONNECT].
        val requestingPermissions = if (scanAndConnectSpecial) {
          arrayOf<String>(Manifest.permission.BLUETOOTH_SCAN,
              Manifest.permission.BLUETOOTH_CONNECT
        )

        } else {
            arrayOf<String>(permission)
        }
        ActivityCompat.requestPermissions(this,
            requestingPermissions,
            VALIDATION_PERMISSIONS)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        Log.d(TAG, "onRequestPermissionsResult: " + requestCode)

        if (permissions.isNotEmpty()) {
            Log.d(TAG, "permissions[0]: " + permissions[0])
            Log.d(TAG, "grantResults[0]: " + grantResults[0])
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == LOCATION_PERMISSIONS) {
            // An empty grantResults, which happens when the request is interrupted, counts as a
            // denial just like any refused permission.
            if(grantResults.isNotEmpty() && grantResults.all {
                    it == PERMISSION_GRANTED}) {
                locationHelper.getSomeCurrentLocation();
            } else {
                Log.e(TAG,"Permissions request for location permissions denied")
                // no need to ask anymore
                DormeVik.getInstance().doNotAskAboutLocation()
                forceAgencyChoice()
            }
        } else if ( requestCode == VALIDATION_PERMISSIONS) {
            // Every permission in the batch must be granted. One refusal in the Bluetooth pair
            // ends the round.
            if (grantResults.isNotEmpty() && grantResults.all { it == PERMISSION_GRANTED }) {
                // check if any other permissions are needed
                requestNextValidationPermissionOrSucceed()

            } else {
                val callback = permissionCallback
                permissionCallback = null
                // The round's callback receives onCancel exactly once, and later results find it
                // null.
                callback?.onCancel()

                // if its been a really short period, assume that there was no dialog present
                permissionDenyCount++
                val now = Date().time
                val elapsedMillis = now - permissionRequestTimestamp

                Log.d(TAG, "permission request elapsed time: " + elapsedMillis)
                // For example, a request at t=1000 ms answered at t=1120 ms gives 120 ms, which is
                // under 250, so the app settings screen opens. A third denial opens settings
                // whatever the elapsed time.
                if (elapsedMillis < 250 || permissionDenyCount >= 3) {

                    // permanently denied, point them to settings
                    val intent = Intent(ACTION_APPLICATION_DETAILS_SETTINGS)
                    val uri = Uri.fromParts("package", this.packageName, null)
                    intent.data = uri
                    startActivity(intent)
                }
            }
        } else {
            Log.e(TAG, "Unknown permissions requested")
        }
    }


    fun notifyAboutHardware(tag:String?, configs: List<TicketSettings.Configuration>, callback: TokenConfirmDialog.GenericDialogCallback) {
        Log.d(tag, "notifying about hardware")
        // Across all configurations, a technology counts as wanted if any configuration enables
        // it.
        val ble = configs.any { config -> config.isBleV1Configured() }
        val nfc =  configs.any { config -> config.isNfcV2Configured() }

        val techStatus = ValidationUtil.getHardwareStatus(this, ble, nfc )
        // When no hardware is used, or nothing needs the user's attention, the caller is confirmed
        // right away without a dialog.
        if (techStatus.useHardware == false) {
            Log.d(tag, "no hardware configured")
            // no techs
            callback.onConfirm()
            return
        }
        if (techStatus.needsPrompt == false) {
            Log.d(tag, "no hardware changes needed")
            callback.onConfirm()
            return
        } else {
            Log.d(tag, "dialog time!")
            // bring up the warning if need be
            val dialog = TokenConfirmDialog("hardware ${Date().time}", callback,
                getString(R.string.accept_requirement)
            )
            val validationRequiredText = getString(R.string.validation_required_warning,
                ValidationUtil.getTechnologiesPossibleString(this))
            dialog.setMessage(
                validationRequiredText,
                getString(R.string.contact_token_transit),
                "https://www.fareapp.example/support",
                validationRequiredText
            )
            dialog.display(this)
        }
    }
    /**
     * Runs the steps in order, permissions then NFC then Bluetooth, and calls itself again after a
     * step is resolved. For example, a BLE-only configuration with permissions granted but
     * Bluetooth off (below API 33) enables the adapter and re-checks after 500 ms, ending in
     * onConfirm once the adapter reports enabled.
     */
    fun requireHardware(tag:String, config: TicketSettings.Configuration, callback: TokenConfirmDialog.GenericDialogCallback) {
        Log.d(tag, "requiring hardware...")
        val ble = config.isBleV1Configured()
        val nfc =  config.isNfcV2Configured()

        if (ble == false && nfc == false) {
            Log.d(tag, "no hardware configured")
            // no techs
            callback.onConfirm()
            return
        }
        // Configured technologies that the device cannot support are skipped, and the caller is
        // still confirmed.
        val canBLE = BLEUtil.isBLEPossible()
        val canNFC = NFCUtil.isNFCPossible(
            DormeVik.getInstance().applicationContext
        )

        val permissionsNeeded = ValidationUtil.getPermissionsNeeded( this, config)
        Log.d("ValidationUtil", "permissions needed: " + permissionsNeeded.toList().joinToString(","))
        if (permissionsNeeded.isNotEmpty() ) {

            // we need permissions!
            showValidationPermissionsDialog(tag, config, object : TokenConfirmDialog.GenericDialogCallback {
                override fun onConfirm() {
                    // repeat until all permission excuses are met
                    requireHardware(tag, config, callback)
                }

                override fun onCancel() {
                    callback.onCancel()
                }

            })
            return
        }

        if (nfc && canNFC) {
            Log.d(tag, "nfc land")
            // NFC WARNING
            if (NFCUtil.isNFCEnabled(DormeVik.getInstance().applicationContext) == false) {
                Log.d(tag, "prompting to enable nfc")
                val dialog = TokenConfirmDialog(
                    "hardware ${Date().time}",
                    object : TokenConfirmDialog.GenericDialogCallback {
                    override fun onConfirm() {
                        NFCUtil.enableNFCifPossible(this@BaseActivity)
                            callback.onCancel()
                    }

                    override fun onCancel() {
                        callback.onCancel()
                    }
                }, getString(
                        R.string.enable_NFC
                    )
                )
                // The dialog's confirm button opens NFC enabling, and both buttons end this round
                // with onCancel. The caller has to start requireHardware again to go further.
                dialog.setHeader(R.drawable.ic_nfc)
                val nfcRequiredText = getString(R.string.nfc_required)
                dialog.setMessage(
                    nfcRequiredText,
                    getString(R.string.contact_token_transit),
                    "https://www.fareapp.example/support",
                    nfcRequiredText
                )
                dialog.display(this)
                // we give up between requests. Leading to a back and forth between user and system
                // but will retry system setup for each.
                return
            } else {
                Log.d(tag, "nfc looking good")
            }
        }
        if (ble && canBLE) {
            Log.d(tag, "ble land")
            if (BLEUtil.isBLEEnabled() == false) {
                // On API 33 and later the app cannot switch Bluetooth on itself, so it starts the
                // system enable request and cancels this round.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // Bring up OS prompt for Bluetooth
                    Log.d(tag, "requesting user to enable ble")
                    try {
                        this.startActivity(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
                    } catch (e: SecurityException) {

                        Toast
                            .makeText(
                                this,
                                getString(R.string.bluetooth_enable_failed),
                                Toast.LENGTH_LONG
                            )
                            .show()
                    }
                    callback.onCancel()
                    return
                } else {
                    Log.d(tag, "enabling ble")
                    Toast.makeText(
                        this, getString(R.string.bluetooth_enabling),
                        Toast.LENGTH_SHORT
                    ).show()
                    // Below API 33 the adapter enable call is tried. A false result or a
                    // SecurityException cancels the round.
                    val enabling = try {
                        // Deprecated; false when the adapter refuses to turn on
                        BluetoothAdapter.getDefaultAdapter().enable()
                    } catch (e: SecurityException) {
                        false
                    }
                    if (!enabling) {
                        Toast.makeText(
                            this, getString(R.string.bluetooth_enable_failed),
                            Toast.LENGTH_LONG
                        ).show()
                        // Checking again would only fail again, so the flow cancels.
                        callback.onCancel()
                        return
                    }
                }
                // Wait before checking status again
                val mainHandler = Handler(Looper.getMainLooper())
                // Enabling is asynchronous, so the whole check runs again after 500 ms. Each retry
                // that still finds Bluetooth off calls enable and shows the toast again.
                mainHandler.postDelayed(
                    {
                        requireHardware(tag, config, callback)
                    },
                    500
                )
                return
            } else {
                Log.d(tag, "ble looking good")
            }
        }

        // Invoke Callback
        callback.onConfirm()
    }

    fun getBaseActivity(): BaseActivity {
        return this
    }

    /**
     * The confirm button starts the one-by-one permission requests with the given callback. In
     * requireHardware that callback re-runs the hardware checks.
     */
    fun showValidationPermissionsDialog(tag: String, config: TicketSettings.Configuration, callback: TokenConfirmDialog.GenericDialogCallback) {
        val dialog = TokenConfirmDialog(
            "hardware ${Date().time}", object : TokenConfirmDialog.GenericDialogCallback {
                override fun onConfirm() {
                    startRequestingValidationPermissions(config, callback);
                }

                override fun onCancel() {
                    callback.onCancel()

                }
            }, getString(
                R.string.OK
            )
        )
        val validationRequiredText = getString(R.string.validation_required,
            ValidationUtil.getTechnologiesPossibleString(this))
        dialog.setMessage(
            validationRequiredText,
            getString(R.string.contact_token_transit),
            "https://www.fareapp.example/support",
            validationRequiredText
        )
        dialog.display(this)
    }

    /**
     * Only the Bluetooth enabled state is checked. The tag only labels the log line.
     */
    fun checkBlueToothAdaptor(tag: String?): Boolean {
        if (BLEUtil.isBLEEnabled()) {
            Log.d(tag, "Bluetooth is enabled")
            return true
        } else {
            Log.d(tag, "Bluetooth is disabled")
            return false
        }
    }

    /**
     * Built during object construction with this activity, before onCreate has run.
     */
    val locationHelper : LocationHelper = LocationHelper(this)

    /**
     * Does nothing here. Because it is an override, subclasses may override it again to react to
     * connection changes.
     */
    override fun onConnectionStateChange(event: ConnectionListener.Status) {
    }

}
