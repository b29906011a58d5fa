/*
 * On each providers-changed broadcast, logs whether SmartLocation reports any location provider as
 * available. It stores nothing and starts no updates. The action is matched as a regular
 * expression against the whole action string.
 */
package com.pribezo.autoexpert.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import io.nlopez.smartlocation.SmartLocation

class GpsStatusReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val intentAction = intent.action
        if (intentAction!!.matches("android.location.PROVIDERS_CHANGED".toRegex())) {
            Log.e("TAGG", "PROVIDERS_CHANGED called")
            val state = SmartLocation.with(context).location().state()

            if (state.isAnyProviderAvailable) {
                Log.e("TAGG", "PROVIDERS_CHANGED TRUE")
            } else {
                Log.e("TAGG", "PROVIDERS_CHANGED FALSE")
            }
        }
    }
}
