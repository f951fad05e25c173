/*
 * Exercises location upload as the app triggers it: tests sign in, start MainActivity, feed GPS
 * fixes through the shadow LocationManager and wait for UserSession to hold the place names from
 * the upload's answer. LocationUploadManager is a process-wide object, so before each test its
 * private timestamps and flags are reset by reflection. The main looper's clock is then advanced
 * past every window. The tests cover the 10 s upload cooldown, the 30 s limit on the permission
 * rationale with a denial ending the pending upload, and the rule that a logged-out user uploads
 * nothing and sees no dialog.
 */
package com.raltelor.raltelor.util

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import api.UserSession
import com.raltelor.raltelor.R
import com.raltelor.raltelor.TestSupport
import com.raltelor.raltelor.ui.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Location upload as the app starts it (RaltelorApplication on the first started activity, MainActivity's permission results). */
@RunWith(RobolectricTestRunner::class)
class LocationUploadTest {
    @After
    fun endStartedActivities() = TestSupport.destroyStarted()

    private val app = RuntimeEnvironment.getApplication()
    private val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    @Before
    fun reset() {
        // LocationUploadManager is a process-wide object: start each test from its initial state.
        for (name in listOf("lastUploadElapsedMs", "lastPermissionRequestElapsedMs")) {
            // The fields are private and set by name; renaming one makes getDeclaredField throw
            // NoSuchFieldException.
            LocationUploadManager::class.java.getDeclaredField(name).apply { isAccessible = true }.setLong(LocationUploadManager, 0L)
        }
        for (name in listOf("pendingUploadAfterPermission", "uploadInFlight")) {
            LocationUploadManager::class.java.getDeclaredField(name).apply { isAccessible = true }.setBoolean(LocationUploadManager, false)
        }
        TestSupport.dropListenersOfEarlierTests()
        app.getSharedPreferences("privacy_pref", Context.MODE_PRIVATE).edit().putBoolean("privacyAccepted", true).commit()
        UserSession.clearSession(app)
        UserSession.setLocationHierarchy(app, null, null, null, null)
        // With the timestamps at 0, advancing the clock 60 s puts both the 10 s upload cooldown
        // and the 30 s rationale window behind it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
    }

    /**
     * GPS must be enabled for the simulated fix to be reported; the fix is stamped with the
     * current wall time.
     */
    private fun deviceAt(lat: Double, lng: Double) {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; time = System.currentTimeMillis()
        })
    }

    private fun startApp() = TestSupport.start(MainActivity::class.java)

    @Test
    fun grantedPermissionUploadsAndStoresTheHierarchyWithTenSecondCooldown() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The fix before start becomes the last known location; the one after start reaches a
        // listener the manager registered meanwhile.
        deviceAt(39.99, 116.47)
        TestSupport.signIn(app, "13800000003")
        val activity = startApp()
        deviceAt(39.99, 116.47)
        TestSupport.waitUntil { UserSession.getLocationDistrict() == "朝阳区" }
        assertEquals("北京市", UserSession.getLocationCity())
        assertEquals("望京街道", UserSession.getLocationStreet())

        // Within 10 s of the last upload nothing is sent; after it the new place is stored.
        deviceAt(31.24, 121.50)
        // This request falls within 10 s of the first upload.
        LocationUploadManager.requestPermissionAndUpload(activity, "test")
        deviceAt(31.24, 121.50)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        Thread.sleep(500)
        // After 2 s of looper time and 500 ms for background work the district is unchanged, so
        // nothing was sent.
        assertEquals("朝阳区", UserSession.getLocationDistrict())
        // 2 s + 10 s = 12 s since the upload, past the 10 s cooldown, so the next request uploads
        // the new place.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        LocationUploadManager.requestPermissionAndUpload(activity, "test")
        deviceAt(31.24, 121.50)
        TestSupport.waitUntil { UserSession.getLocationDistrict() == "浦东新区" }
    }

    @Test
    fun withoutPermissionTheRationaleShowsOnceIn30Seconds() {
        TestSupport.signIn(app, "13800000003")
        val activity = startApp()
        // With no location permission granted, starting the app shows the rationale dialog.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.location_permission_rationale_message), dialog.findViewById<android.widget.TextView>(android.R.id.message)?.text.toString())
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        LocationUploadManager.requestPermissionAndUpload(activity, "again")
        // Within 30 s the request shows no new dialog, so the latest one is still the first.
        assertSame(dialog, ShadowDialog.getLatestDialog())
        // 31 s passes the 30 s window, so the next request shows a second dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        LocationUploadManager.requestPermissionAndUpload(activity, "later")
        val second = ShadowDialog.getLatestDialog() as AlertDialog
        assertNotSame(dialog, second)

        // The positive button asks the system; a denial forwarded by MainActivity ends the pending upload.
        second.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(LocationUploadManager.LOCATION_PERMISSION_REQUEST_CODE, request.requestCode)
        // Every result is -1, which is PackageManager.PERMISSION_DENIED, as the system would
        // report a refusal.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { -1 })
        // Granting afterwards and resuming must not upload, because the denial cleared the pending
        // upload.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        deviceAt(39.99, 116.47)
        LocationUploadManager.onActivityResumed(activity)
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(UserSession.getLocationDistrict())
    }

    @Test
    fun loggedOutUploadsNothing() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        deviceAt(39.99, 116.47)
        val activity = startApp()
        // Even with permission and a location, no upload runs and no rationale dialog appears
        // while logged out.
        LocationUploadManager.requestPermissionAndUpload(activity, "logged_out")
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(UserSession.getLocationDistrict())
        assertNull(ShadowDialog.getLatestDialog())
    }
}
