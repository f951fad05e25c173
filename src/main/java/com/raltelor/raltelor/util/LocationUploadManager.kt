/*
 * Uploads the device's location to the backend for a logged-in session, asking for location
 * permission only after a rationale dialog. requestPermissionAndUpload is the entry point: with
 * permission it uploads at once, and without it shows the dialog, whose positive button sets a
 * pending flag and requests fine and coarse permission. onPermissionResult clears that flag on
 * denial, and onActivityResumed finishes the pending upload once permission is present.
 * uploadCurrentLocation picks a provider and gets a fix, and sendLocation posts it on an IO
 * coroutine and then stores the returned place hierarchy. The volatile fields hold the cooldown
 * timestamps and the in-flight flag that these main-thread and IO-thread paths share.
 */
package com.raltelor.raltelor.util

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import api.ApiServiceRepository
import api.UserSession
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.raltelor.raltelor.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object LocationUploadManager {
    private const val TAG = "LocationUploadManager"
    /**
     * Minimum gap between successful uploads; lastUploadElapsedMs only advances on success, so a
     * failed upload can be retried as soon as the in-flight flag clears.
     */
    private const val UPLOAD_COOLDOWN_MS = 10_000L
    /**
     * Minimum gap between rationale dialogs; the timestamp is set on accept, decline and cancel
     * alike, so any answer suppresses the dialog for 30 seconds.
     */
    private const val PERMISSION_REQUEST_COOLDOWN_MS = 30_000L
    /**
     * Callers must forward the permission result for this code to onPermissionResult, which
     * ignores every other code.
     */
    const val LOCATION_PERMISSION_REQUEST_CODE = 24001

    /**
     * The SupervisorJob keeps one failed upload coroutine from cancelling the scope for later
     * uploads.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Both timestamps use elapsedRealtime, so wall-clock changes don't shift the cooldowns;
     * starting at 0 lets the first check pass once the device has been up longer than the
     * cooldown.
     */
    @Volatile
    private var lastUploadElapsedMs: Long = 0L

    @Volatile
    private var lastPermissionRequestElapsedMs: Long = 0L

    /**
     * Set before a fix is requested and cleared on every failure path or in sendLocation's
     * finally; it blocks overlapping uploads.
     */
    @Volatile
    private var uploadInFlight = false

    /**
     * Set when the user accepts the rationale and consumed by onActivityResumed.
     */
    @Volatile
    private var pendingUploadAfterPermission = false

    fun requestPermissionAndUpload(activity: Activity, reason: String) {
        // The dialog must be built on the main thread, so off-main calls re-post themselves
        // through runOnUiThread and return.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            activity.runOnUiThread {
                requestPermissionAndUpload(activity, reason)
            }
            return
        }
        // Without a logged-in user and non-blank user and session ids, nothing is asked for or
        // sent.
        if (!canUpload()) return

        if (hasLocationPermission(activity)) {
            uploadCurrentLocation(activity.applicationContext, reason)
            return
        }

        val now = SystemClock.elapsedRealtime()
        // Example: if the dialog was answered at elapsed 100000 ms, calls before 130000 ms return
        // silently.
        if (now - lastPermissionRequestElapsedMs < PERMISSION_REQUEST_COOLDOWN_MS) return
        if (activity.isFinishing || activity.isDestroyed) return
        showLocationPurposeDialogThenRequest(activity)
    }

    private fun showLocationPurposeDialogThenRequest(activity: Activity) {
        MaterialAlertDialogBuilder(activity)
            .setTitle(R.string.location_permission_rationale_title)
            .setMessage(R.string.location_permission_rationale_message)
            .setPositiveButton(R.string.location_permission_rationale_positive) { _, _ ->
                if (activity.isFinishing || activity.isDestroyed) return@setPositiveButton
                // The flag is set before the system prompt opens so that onActivityResumed,
                // running after the prompt closes, can upload if permission was granted.
                pendingUploadAfterPermission = true
                lastPermissionRequestElapsedMs = SystemClock.elapsedRealtime()
                ActivityCompat.requestPermissions(
                    activity,
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    ),
                    LOCATION_PERMISSION_REQUEST_CODE
                )
            }
            .setNegativeButton(R.string.location_permission_rationale_negative) { _, _ ->
                pendingUploadAfterPermission = false
                lastPermissionRequestElapsedMs = SystemClock.elapsedRealtime()
            }
            .setOnCancelListener {
                pendingUploadAfterPermission = false
                lastPermissionRequestElapsedMs = SystemClock.elapsedRealtime()
            }
            .show()
    }

    /**
     * Acts only when a rationale was accepted, permission is now held and the session is valid; if
     * canUpload fails, the flag stays set for a later resume. Clearing the flag before uploading
     * stops repeated resumes from uploading again.
     */
    fun onActivityResumed(activity: Activity) {
        if (!pendingUploadAfterPermission) return
        if (!hasLocationPermission(activity)) return
        if (!canUpload()) return
        pendingUploadAfterPermission = false
        uploadCurrentLocation(activity.applicationContext, "permission_granted")
    }

    /**
     * Only a denial clears the pending flag; after a grant, the upload is left to
     * onActivityResumed.
     */
    fun onPermissionResult(requestCode: Int, granted: Boolean) {
        if (requestCode != LOCATION_PERMISSION_REQUEST_CODE) return
        if (!granted) {
            pendingUploadAfterPermission = false
        }
    }

    private fun uploadCurrentLocation(context: Context, reason: String) {
        if (!canUpload()) return
        val now = SystemClock.elapsedRealtime()
        // Example: after a successful upload at 50000 ms, a call at 55000 ms returns here.
        if (uploadInFlight || now - lastUploadElapsedMs < UPLOAD_COOLDOWN_MS) return

        // If the service is missing, the as? cast yields null and the method returns without
        // logging.
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return
        val provider = pickProvider(locationManager)
        if (provider == null) {
            Log.w(TAG, "No enabled location provider for reason=$reason")
            return
        }

        // Each exit below either clears this flag or hands off to sendLocation, whose finally
        // clears it.
        uploadInFlight = true
        try {
            // On API 30 and later a fresh fix is requested with its callback on the main executor;
            // a null fix falls back to the newest cached one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                locationManager.getCurrentLocation(
                    provider,
                    null,
                    ContextCompat.getMainExecutor(context)
                ) { location ->
                    val finalLocation = location ?: getLastKnownLocation(locationManager)
                    if (finalLocation == null) {
                        uploadInFlight = false
                        Log.w(TAG, "Location unavailable for reason=$reason")
                        return@getCurrentLocation
                    }
                    sendLocation(context, finalLocation, reason)
                }
            } else {
                // Below API 30 only cached fixes are used.
                val lastLocation = getLastKnownLocation(locationManager)
                if (lastLocation == null) {
                    uploadInFlight = false
                    Log.w(TAG, "Location unavailable for reason=$reason")
                    return
                }
                sendLocation(context, lastLocation, reason)
            }
        } catch (e: SecurityException) {
            uploadInFlight = false
            Log.e(TAG, "Location permission lost for reason=$reason", e)
        } catch (e: Exception) {
            uploadInFlight = false
            Log.e(TAG, "Failed to fetch location for reason=$reason", e)
        }
    }

    /**
     * Runs on the IO scope. A successful upload records its time and then fetches the place
     * hierarchy, storing street or, when street is null, the community name; a failed hierarchy
     * fetch leaves the upload timestamp in place.
     */
    private fun sendLocation(context: Context, location: Location, reason: String) {
        scope.launch {
            try {
                ApiServiceRepository.uploadLocation(
                    userId = UserSession.getUserId(),
                    latitude = location.latitude,
                    longitude = location.longitude,
                    sessionId = UserSession.getSessionId()
                ).onSuccess {
                    lastUploadElapsedMs = SystemClock.elapsedRealtime()
                    Log.d(TAG, "Location uploaded for reason=$reason")
                    ApiServiceRepository.getCurrentLocation(UserSession.getSessionId())
                        .onSuccess { current ->
                            UserSession.setLocationHierarchy(
                                context.applicationContext,
                                current.province,
                                current.city,
                                current.district,
                                current.street ?: current.communityName
                            )
                        }
                        .onFailure {
                            Log.w(TAG, "Fetch current location hierarchy failed: ${it.message}")
                        }
                    println("[LocationUpload] OK reason=$reason lat=${location.latitude} lng=${location.longitude}")
                }.onFailure {
                    Log.e(TAG, "Location upload failed for reason=$reason: ${it.message}")
                    println("[LocationUpload] FAIL reason=$reason error=${it.message}")
                }
            } finally {
                // Runs whether the upload succeeds, fails or throws, so the in-flight flag can't
                // stay stuck.
                uploadInFlight = false
            }
        }
    }

    /**
     * Drops providers that return null or throw, and returns the fix with the latest time, or null
     * if there is none. Example: a GPS fix with time 1000 and a network fix with time 2000 yields
     * the network fix.
     */
    private fun getLastKnownLocation(locationManager: LocationManager): Location? {
        return listOf(
            LocationManager.GPS_PROVIDER,
            LocationManager.NETWORK_PROVIDER,
            LocationManager.PASSIVE_PROVIDER
        )
            .mapNotNull { provider ->
                try {
                    locationManager.getLastKnownLocation(provider)
                } catch (_: Throwable) {
                    null
                }
            }
            .maxByOrNull { it.time }
    }

    /**
     * The first enabled provider wins in the order GPS, network, passive; null means no provider
     * is enabled.
     */
    private fun pickProvider(locationManager: LocationManager): String? {
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return LocationManager.GPS_PROVIDER
        }
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return LocationManager.NETWORK_PROVIDER
        }
        if (locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
            return LocationManager.PASSIVE_PROVIDER
        }
        return null
    }

    private fun hasLocationPermission(context: Context): Boolean {
        val fine = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        val coarse = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        // Coarse permission alone is enough.
        return fine || coarse
    }

    private fun canUpload(): Boolean {
        return UserSession.isLoggedIn() && !UserSession.getUserId().isNullOrBlank() && !UserSession.getSessionId().isNullOrBlank()
    }
}
