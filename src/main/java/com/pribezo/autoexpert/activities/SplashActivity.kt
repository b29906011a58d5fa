/*
 * Shows a full-screen, portrait splash for a delay and then routes the user. A logged-out user
 * goes to LoginActivity. A logged-in user passes a location-permission check (Android M and later)
 * and a location-provider check before MainActivity opens. If no provider is on, a dialog opens
 * location settings with request code 1, and onActivityResult runs the provider check again on
 * return. So startNextScreen can run several times until location is on.
 */
package com.pribezo.autoexpert.activities

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.Window
import android.view.WindowManager
import com.pribezo.autoexpert.R
import com.pribezo.autoexpert.utils.MyApplication
import com.github.florent37.runtimepermission.PermissionResult
import com.github.florent37.runtimepermission.kotlin.askPermission
import io.nlopez.smartlocation.SmartLocation

class SplashActivity : AppCompatActivity() {

    /**
     * Delay in milliseconds before routing. onCreate lowers it to 500 for a logged-in user before
     * the Handler is posted, so the shorter delay applies; otherwise it stays 2000.
     */
    private var splashTimeOut = 2000

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Window features must be requested before setContentView below, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setContentView(R.layout.splash_activity)
        supportActionBar!!.hide()
        if (MyApplication.instance.getUserPreferences().loginStatus)
            splashTimeOut = 500

        Handler().postDelayed({
            // Back during the delay finishes the splash: nothing follows then.
            if (isFinishing) return@postDelayed
            if (MyApplication.instance.getUserPreferences().loginStatus) {
                // Runtime permissions exist only from API 23. Older devices hold the permission
                // from install and go straight to the provider check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    checkPermission()
                }
                else
                    startNextScreen()

            } else {
                LoginActivity.start(this, null)
            }
        }, splashTimeOut.toLong())

    }

    /**
     * Opens MainActivity only when a location provider is available. Otherwise checkGPSStatus has
     * shown the settings dialog, and the flow resumes in onActivityResult.
     */
    private fun startNextScreen() {
        if (checkGPSStatus())
            MainActivity.start(this, null)
    }

    /**
     * A grant, now or earlier, continues to startNextScreen. A denial shows warningDialog.
     */
    private fun checkPermission() {
        askPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) {
            //all permissions already granted or just granted
            startNextScreen()

        }.onDeclined { e ->
            warningDialog(e)
        }
    }

    /**
     * "yes" asks again, or opens the app's system settings when the user chose never ask again,
     * because asking again would show no prompt then. "no" only dismisses, leaving the user on the
     * splash.
     */
    private fun warningDialog(e: PermissionResult) {
        AlertDialog.Builder(this)
            .setMessage("Please accept our permission to processed")
            .setPositiveButton("yes", { dialogInterface, i ->
                if (e.hasForeverDenied()) {
                    e.goToSettings();
                } else {
                    e.askAgain();
                }
            })
            .setNegativeButton("no", { dialogInterface, i -> dialogInterface.dismiss() })
            .show()
    }

    /**
     * Returns true if any location provider is available. Otherwise it shows a non-cancelable
     * dialog whose only button opens location settings with request code 1, and returns false.
     */
    private fun checkGPSStatus(): Boolean {
        val locationControl = SmartLocation.with(this).location()
        val state = locationControl.state()
        if (!state.isAnyProviderAvailable) {
            AlertDialog.Builder(this).setCancelable(false).setMessage("GPS is disabled in your device. Would you like to enable it?")
                .setPositiveButton("Setting") { dialog, id ->
                    startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 1);
                }.show()
            return false;
        }
        return true;
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Code 1 is the location settings screen opened by checkGPSStatus. The provider is checked
        // again whatever resultCode holds.
        if (requestCode == 1) {
            startNextScreen()
        }
    }
}
