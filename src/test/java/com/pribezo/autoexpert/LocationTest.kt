/*
 * Checks, under Robolectric, how the app tracks position. A simulated GPS fix must land in the
 * stored user coordinates. The main screen must post the fix to the API and drop its location
 * updates when destroyed. Disabled providers must lead to the location settings screen, provider
 * toggles must be logged, and a notification must open the splash screen. Each test first drives
 * the shadow LocationManager and then reads back prefs, logs or started activities, so the order
 * of simulating, starting and waiting matters.
 */
package com.pribezo.autoexpert

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.location.LocationSettingsActivity
import com.pribezo.autoexpert.Helper.NotificationHelper
import com.pribezo.autoexpert.activities.MainActivity
import com.pribezo.autoexpert.activities.SplashActivity
import com.pribezo.autoexpert.utils.MyApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

class LocationTest : AppTest() {
    private val app = RuntimeEnvironment.getApplication()
    private val locationManager = app.getSystemService(LocationManager::class.java)

    /**
     * Builds a GPS-provider fix at the given coordinates, stamped with the current wall-clock
     * time.
     */
    private fun at(latitude: Double, longitude: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        this.latitude = latitude
        this.longitude = longitude
        time = System.currentTimeMillis()
    }

    /**
     * Reads both stored coordinates as one pair so that a single comparison checks them together;
     * they are compared as strings, so 18.52 is expected back as "18.52".
     */
    private fun stored() = prefs.getUserLatitude() to prefs.getUserLongitude()

    @Test
    fun getLocationStoresTheLastFixAndEachUpdate() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION)
        // The fix is simulated before getLocation so that a last known position already exists;
        // the assertion right after the call has no wait, so that first fix is expected to be
        // stored synchronously.
        shadowOf(locationManager).simulateLocation(at(18.52, 73.85))
        MyApplication.instance.getLocation()
        assertEquals("18.52" to "73.85", stored())
        // A later fix arrives through the registered update listener rather than a direct read, so
        // this check polls with waitFor.
        shadowOf(locationManager).simulateLocation(at(19.07, 72.87))
        waitFor { stored() == "19.07" to "72.87" }
    }

    @Test
    fun mainScreenSendsTheLastLocationAndStoresUpdatesUntilDestroyed() {
        logIn()
        grant(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(locationManager).simulateLocation(at(18.52, 73.85))
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor { stored() == "18.52" to "73.85" }
        waitFor {
            ShadowLog.getLogsForTag("API").any { it.msg == """RESPONSE : {"success":true,"data":{},"message":"Success"}""" }
        }
        // Counts the GPS requests registered while the screen is alive; destroying the screen must
        // remove exactly one, so 3 before would be 2 after.
        val requests = shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).size
        shadowOf(locationManager).simulateLocation(at(19.07, 72.87))
        waitFor { stored() == "19.07" to "72.87" }
        controller.destroy()
        assertEquals(requests - 1, shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).size)
    }

    @Test
    fun noProviderOpensTheSettingsAndRefusalClosesTheMainScreen() {
        logIn()
        grant(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Runs pending main-thread work so that the settings screen has been started before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(LocationSettingsActivity::class.java.name, started.intent.component!!.className)
        // Answering the settings screen with RESULT_CANCELED stands for the user refusing to turn
        // location on; the main screen must then finish.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
        assertTrue(main.isFinishing)
    }

    @Test
    fun providerChangesAreLogged() {
        // Each call idles the main looper first so that provider-change broadcasts are delivered.
        // It then returns only the two newest messages under TAGG, so entries from earlier toggles
        // don't affect the comparison.
        val logs = { shadowOf(Looper.getMainLooper()).idle(); ShadowLog.getLogsForTag("TAGG").map { it.msg }.takeLast(2) }
        // Network goes off before GPS so that the second toggle leaves no provider enabled, and
        // FALSE is expected once neither is on.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        assertEquals(listOf("PROVIDERS_CHANGED called", "PROVIDERS_CHANGED FALSE"), logs())
        // Turning one provider back on is expected to log TRUE.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        assertEquals(listOf("PROVIDERS_CHANGED called", "PROVIDERS_CHANGED TRUE"), logs())
    }

    @Test
    fun notificationOpensTheApp() {
        NotificationHelper(app).createNotification("Intimation", "New inspection")
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Intimation", shadowOf(notification).contentTitle)
        assertEquals("New inspection", shadowOf(notification).contentText)
        // The content intent is a PendingIntent; its shadow exposes the saved Intent, which must
        // target the splash screen.
        val opened = shadowOf(notification.contentIntent)
        assertTrue(opened.isActivityIntent)
        assertEquals(SplashActivity::class.java.name, opened.savedIntent.component!!.className)
    }
}
