/*
 * Checks where the splash screen leads. A logged-out user reaches login, while a logged-in user
 * who has location permission but both providers off is first asked to enable GPS. splash()
 * advances the main looper by two seconds after setup so that the splash screen's delayed step has
 * run before any check.
 */
package com.pribezo.autoexpert

import android.Manifest
import android.location.LocationManager
import android.os.Looper
import android.support.v7.app.AlertDialog
import com.pribezo.autoexpert.activities.LoginActivity
import com.pribezo.autoexpert.activities.MainActivity
import com.pribezo.autoexpert.activities.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

class StartTest : AppTest() {

    private fun splash() = Robolectric.buildActivity(SplashActivity::class.java).setup().get().also {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    }

    @Test
    fun loggedOutStartsOnTheLoginScreen() {
        val login = next<LoginActivity>(splash())
        assertTrue(login.window.decorView.isShown)
    }

    @Test
    fun loggedInGoesThroughPermissionAndGpsToTheMainScreen() {
        logIn()
        grant(Manifest.permission.ACCESS_FINE_LOCATION)
        val locationManager = RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)
        // With both providers off, the splash screen must show the enable-GPS prompt.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        val splash = splash()
        assertEquals("GPS is disabled in your device. Would you like to enable it?", dialogText())

        // GPS is switched on before the positive tap, so a provider is on when the flow returns
        // from the settings screen.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Returns from the started settings screen with result code 0, after which the main screen
        // must open.
        shadowOf(splash).receiveResult(shadowOf(splash).nextStartedActivity, 0, null)
        next<MainActivity>(splash)
    }
}
