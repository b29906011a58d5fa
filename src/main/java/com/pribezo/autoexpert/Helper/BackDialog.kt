package com.pribezo.autoexpert.Helper

import android.app.Activity
import android.content.Context
import android.support.v7.app.AlertDialog
import com.pribezo.autoexpert.utils.MyApplication

/**
 * The notice that the app uses the location in the background. Only its button closes it, and
 * that sets the backDialog preference, so the login screen shows it once.
 */
class BackDialog {

    fun showBackDialog(context: Context, activity: Activity) {
        AlertDialog.Builder(activity)
            .setCancelable(false)
            .setTitle("Location in the background")
            .setMessage("This app collects your location to report it to the inspection service, also while the app is closed or not in use.")
            .setPositiveButton("OK") { _, _ ->
                (context.applicationContext as MyApplication).getUserPreferences().backDialog = true
            }.show()
    }
}
