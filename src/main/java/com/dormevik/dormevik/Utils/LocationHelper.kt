/*
 * Wraps the platform LocationManager to produce a LocationState, and publishes most outcomes to
 * the locationState LiveData as well as returning them. getRoughLocation first looks for a cached
 * last-known fix and, if there is none under 15 minutes old, falls back to an active single-fix
 * request. An active request returns Pending at once, and the fix arrives later through a callback
 * that updates locationState: the getCurrentLocation lambda on API 30+, or onLocationChanged after
 * requestSingleUpdate on older releases. Providers are tried in map order. A SecurityException is
 * routed to presentPermissionPrompt, which may show a confirmation dialog before asking the system
 * for the permission.
 */
package com.dormevik.dormevik.Utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.util.Log

import androidx.core.app.ActivityCompat
import androidx.lifecycle.MutableLiveData

import com.google.android.gms.common.util.concurrent.HandlerExecutor
import com.dormevik.dormevik.AccountConstants.Constants
import com.dormevik.dormevik.R
import com.dormevik.dormevik.DormeVik
import com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types.Severity

class LocationHelper : LocationListener {
    /**
     * Used only by the companion, so the instance has no activity and a missing permission yields
     * NeedsPermission instead of a dialog.
     */
    private constructor() {
        mBaseActivity = null
    }

    constructor(baseActivity: BaseActivity) {
        mBaseActivity = baseActivity
    }

    private val mBaseActivity: BaseActivity?
    private val locationManager: LocationManager =
        DormeVik.getContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager
    /**
     * Counts dialog confirmations for this instance only. Once it exceeds 3,
     * presentPermissionPrompt stops prompting.
     */
    private var permissionAccepts = 0

    /**
     * maybeLocation is non-null only for Found, so callers can read a location without matching on
     * the subclass.
     */
    sealed class LocationState(val maybeLocation: Location?) {
        class Found(val location: Location) : LocationState(location)
        class Pending : LocationState(null)
        class NeedsPermission : LocationState(null)
        class RequestingPermission : LocationState(null)
        class NotFound : LocationState(null)
        class Unknown : LocationState(null)
    }

    companion object {
        @JvmStatic
        fun silentlyGetLastKnownLocation(): LocationState {
            // Calls the find method directly, so it skips the main-thread check and leaves
            // locationState untouched.
            return LocationHelper().findSomeLastKnownLocation()
        }
    }

    /**
     * Writes go through .value, so every writer must run on the main thread.
     */
    val locationState = MutableLiveData<LocationState>(LocationState.Unknown())

    /**
     * mapOf keeps insertion order, so the network provider is tried before GPS. The passive
     * provider appears only in ALL_PROVIDERS, which is used for cached fixes.
     */
    private val ACTIVE_PROVIDERS = mapOf(
        LocationManager.NETWORK_PROVIDER to Manifest.permission.ACCESS_COARSE_LOCATION,
        LocationManager.GPS_PROVIDER to Manifest.permission.ACCESS_FINE_LOCATION
    )

    /**
     * Iterated in order passive, network, GPS. The first usable cached fix wins.
     */
    private val ALL_PROVIDERS = mapOf(
        LocationManager.PASSIVE_PROVIDER to Manifest.permission.ACCESS_COARSE_LOCATION,
        LocationManager.NETWORK_PROVIDER to Manifest.permission.ACCESS_COARSE_LOCATION,
        LocationManager.GPS_PROVIDER to Manifest.permission.ACCESS_FINE_LOCATION
    )

    /**
     * Returns a recent last known location, or otherwise requests a new one.
     */
    @Suppress("DEPRECATION")
    fun getRoughLocation(): LocationState {
        // Also sets locationState and enforces the main-thread check.
        val currentLocation = getSomeLastKnownLocation()
        // Both timestamps use the elapsedRealtime clock, so wall-clock changes do not affect the
        // age. The limit is 15*60*1_000_000_000 = 900,000,000,000 ns, held in a Long. NotFound,
        // Unknown and stale Found results fall through to a fresh request.
        if (currentLocation is LocationState.NeedsPermission || currentLocation is LocationState.RequestingPermission) {
            // Permission is missing or is being requested
            locationState.value = currentLocation
            return currentLocation
        } else if (currentLocation is LocationState.Found && SystemClock.elapsedRealtimeNanos() - currentLocation.location.elapsedRealtimeNanos < 15 * 60 * 1_000_000_000L) {
            // Location is less than 15 minutes old, return it immediately
            locationState.value = currentLocation
            return currentLocation
        }
        // Otherwise, request a new location
        return getSomeCurrentLocation()
    }

    fun getSomeCurrentLocation(): LocationState {
        // Looper.isCurrentThread exists only from API 23, so older releases skip the check. On
        // newer ones, calling off the main thread throws IllegalStateException.
        check(Build.VERSION.SDK_INT < 23 || Looper.getMainLooper().isCurrentThread) { "Can only call getSomeCurrentLocation on main thread" }
        val result = findSomeCurrentLocation()
        locationState.value = result
        return result
    }

    @Suppress("DEPRECATION")
    private fun findSomeCurrentLocation(): LocationState {
        // getCurrentLocation only returns Unknown, Pending or a permission state, so in practice
        // the first enabled provider decides the result. If no provider is enabled, the result is
        // NotFound.
        for ((provider, permission) in ACTIVE_PROVIDERS.entries) {
            val result = getCurrentLocation(provider, permission)
            if (result !is LocationState.Found && result !is LocationState.NeedsPermission && result !is LocationState.RequestingPermission && result !is LocationState.Pending) {
                continue
            }
            return result
        }
        return LocationState.NotFound()
    }

    fun getSomeLastKnownLocation(): LocationState {
        check(Build.VERSION.SDK_INT < 23 || Looper.getMainLooper().isCurrentThread) { "Can only call getSomeLastKnownLocation on main thread" }
        val result = findSomeLastKnownLocation()
        locationState.value = result
        return result
    }

    @Suppress("DEPRECATION")
    private fun findSomeLastKnownLocation(): LocationState {
        // Unknown (provider disabled) and NotFound (no cached fix) move on to the next provider.
        // Pending is not checked because getLastKnownLocation never returns it.
        for ((provider, permission) in ALL_PROVIDERS.entries) {
            val result = getLastKnownLocation(provider, permission)
            if (result !is LocationState.Found && result !is LocationState.NeedsPermission && result !is LocationState.RequestingPermission) {
                continue
            }
            return result
        }
        return LocationState.NotFound()
    }

    private fun getCurrentLocation(
        locationProvider: String,
        permissionNeeded: String
    ): LocationState {
        // Unknown signals the caller loop to try the next provider.
        if (!locationManager.isProviderEnabled(locationProvider)) {
            Log.e("LocationTracker", "%s$1 provider is not enabled.".format(locationProvider))
            return LocationState.Unknown()
        }

        return try {
            // Runs the API 30+ callback on the main looper, where setting locationState.value is
            // allowed.
            val executor = HandlerExecutor(Looper.getMainLooper())

            // On API 30+ the cancellation signal is null. A null location in the callback means no
            // fix could be obtained and is published as NotFound. Older releases use this
            // listener; with a null Looper the callback runs on the calling thread's looper, which
            // is the main thread given the checks above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                locationManager.getCurrentLocation(locationProvider, null, executor)
                { location ->
                    if (location != null) {
                        locationState.value = LocationState.Found(location)
                    } else {
                        locationState.value = LocationState.NotFound()
                    }
                }
            } else {
                locationManager.requestSingleUpdate(locationProvider, this, null)
            }
            // Returned synchronously. The real fix reaches callers only through locationState.
            LocationState.Pending()
        } catch (e: SecurityException) {
            presentPermissionPrompt(permissionNeeded)
        }
    }

    private fun getLastKnownLocation(
        locationProvider: String,
        permissionNeeded: String
    ): LocationState {
        if (!locationManager.isProviderEnabled(locationProvider)) {
            Log.e("LocationTracker", "%s$1 provider is not enabled.".format(locationProvider))
            return LocationState.Unknown()
        }
        return try {
            // The cached fix may be of any age; getRoughLocation applies the age limit. Null
            // becomes NotFound so the next provider is tried.
            val location = locationManager.getLastKnownLocation(locationProvider)
            if (location != null) {
                LocationState.Found(location)
            } else {
                LocationState.NotFound()
            }
        } catch (e: SecurityException) {
            presentPermissionPrompt(permissionNeeded)
        }
    }

    /**
     * Returns NeedsPermission when there is no activity, the user opted out, or prompts are
     * exhausted. Otherwise it shows a dialog and returns RequestingPermission. The system's answer
     * goes to the activity under BaseActivity.LOCATION_PERMISSIONS, and this class does not retry
     * by itself.
     */
    private fun presentPermissionPrompt(
        permissionNeeded: String
    ): LocationState {
        if (mBaseActivity == null) { // no dialog available
            return LocationState.NeedsPermission()
        }
        if (DormeVik.getInstance().getUserHatesLocationTracking()) {
            Log.d("LocationTracker", "want to prompt for location but user hates location tracking")
            return LocationState.NeedsPermission()
        }
        // The counter only grows in onConfirm. After four confirmations, the next call logs an
        // error, records the opt-out and returns without a dialog.
        if (permissionAccepts > 3) {
            DormeVik.getInstance()
                .logDebug(
                    Severity.ERROR,
                    "want to prompt for location but user has accepted too many times"
                )
            DormeVik.getInstance().doNotAskAboutLocation()
            return LocationState.NeedsPermission()
        }
        Log.e(
            "LocationTracker", "%s$1 permission not obtained".format(permissionNeeded)
        )
        val dialog = TokenConfirmDialog("LocationPermissionsDialog",
            object : TokenConfirmDialog.GenericDialogCallback {
                // Counts the confirmation before the system dialog appears, whether or not the
                // permission is then granted.
                override fun onConfirm() {
                    permissionAccepts ++
                    ActivityCompat.requestPermissions(
                        mBaseActivity as Activity,
                        arrayOf(permissionNeeded),
                        BaseActivity.LOCATION_PERMISSIONS
                    )
                }

                // Declining records the opt-out, so later calls return NeedsPermission, and then
                // asks the activity to force an agency choice.
                override fun onCancel() {
                    DormeVik.getInstance().doNotAskAboutLocation()
                    mBaseActivity?.forceAgencyChoice()
                }
            }, DormeVik.getContext().getString(R.string.alert_announce_simple_confirm)
        )
        dialog.setHeader("\uD83C\uDF0E")
        val privacyPolicyPath = Constants.LiveConstants.getPrivacyPolicy().path
        val userAccount =
            DormeVik.getInstance().accountStore.account.get()
        // Links the privacy policy the account accepted when an account exists, otherwise the
        // current policy path.
        val acceptedUrl = if (userAccount != null) userAccount.getAcceptedPrivacyUrl() else privacyPolicyPath
        dialog.setMessage(
            DormeVik.getContext().getString(R.string.token_needs_your_location_explain),
            DormeVik.getContext().getString(
                R.string.token_privacy_policy
            ),
            acceptedUrl
        )
        dialog.display(mBaseActivity)
        // Returned while the dialog is still open; the permission outcome is not known yet.
        return LocationState.RequestingPermission()
    }

    /**
     * Reached only through requestSingleUpdate, on releases below API 30.
     */
    override fun onLocationChanged(location: Location) {
        // New location has now been determined
        locationState.value = LocationState.Found(location)
    }

    /**
     * Provider and status changes are ignored; a disabled provider is detected by
     * isProviderEnabled before each request.
     */
    override fun onProviderEnabled(provider: String) {}
    override fun onProviderDisabled(provider: String) {}
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
}
