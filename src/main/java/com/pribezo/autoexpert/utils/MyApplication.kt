/*
 * An application singleton that other code reaches through the companion's instance. onCreate
 * publishes the instance, starts Crashlytics and gives AndroidNetworking a client with 5-second
 * connect, 30-second read and 60-second write timeouts. It also opens the private preferences file
 * and one editor, which getUserPreferences later wraps lazily. The lateinit fields mean no helper
 * that touches preferences may run before onCreate. The rest are helpers: connectivity check,
 * logout, location capture, service lookup, date formatting and a second, lazily built HTTP
 * client.
 */
package com.pribezo.autoexpert.utils

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.location.Location
import android.net.ConnectivityManager
import android.util.Log
import com.pribezo.autoexpert.services.UploadService
import com.androidnetworking.AndroidNetworking
import com.crashlytics.android.Crashlytics
import io.fabric.sdk.android.Fabric
import io.nlopez.smartlocation.OnLocationUpdatedListener
import io.nlopez.smartlocation.SmartLocation
import okhttp3.OkHttpClient
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.concurrent.TimeUnit

class MyApplication : Application() {
    private var userPreferences: UserPreferences? = null
    lateinit var sharedPreferences: SharedPreferences
        private set
    lateinit var editor: SharedPreferences.Editor
        private set
    private var client: OkHttpClient? = null


    override fun onCreate() {
        super.onCreate()
        // instance is set first so that code run during the rest of setup can already reach it.
        instance = this

        //Initialize crashlytics
        Fabric.with(this, Crashlytics())

        val client = OkHttpClient().newBuilder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build()
        //Initialize Network client
        AndroidNetworking.initialize(applicationContext, client)

        sharedPreferences = getSharedPreferences("auto-expert-prefs", MODE_PRIVATE)
        // This single editor lives for the whole process and is shared with UserPreferences.
        editor = sharedPreferences.edit()
    }

    fun isNetworkAvailable(): Boolean {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetworkInfo = connectivityManager.activeNetworkInfo
        // activeNetworkInfo is null when there is no default network, and a network that is still
        // connecting counts as available.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting
    }

    /**
     * Stopping the service also runs its onDestroy, which cancels requests and unregisters it from
     * the bus. The stored preferences are cleared only after requests are cancelled.
     */
    fun logout() {
        //Stopping the upload service
        stopService(Intent(this, UploadService::class.java))

        //Cancel ongoing requests
        AndroidNetworking.cancelAll()

        //Clearing the stored user preferences
        getUserPreferences().clear()
    }

    /**
     * Built on first call from the preferences and editor opened in onCreate, then reused for
     * every later call.
     */
    fun getUserPreferences(): UserPreferences {
        if (userPreferences == null) {
            userPreferences = UserPreferences(sharedPreferences, editor)
        }
        return userPreferences!!
    }

    /**
     * Starts location updates and never stops them here. Each non-null fix overwrites the stored
     * latitude and longitude as strings.
     */
    fun getLocation() {
        SmartLocation.with(this).location()
                .start(LocationUpdatedListener())
    }

    private inner class LocationUpdatedListener : OnLocationUpdatedListener {

        override fun onLocationUpdated(location: Location?) {
            if (location != null) {
                Log.e("Location", location.latitude.toString() + " : " + location.longitude)
                instance.getUserPreferences().setUserLatitude(location.latitude.toString())
                instance.getUserPreferences().setUserLongitude(location.longitude.toString())
            }
        }
    }

    fun isServiceRunning(serviceClass: Class<*>): Boolean {
        val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Matches on the fully qualified class name, so only a service of exactly that class
        // counts as running.
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }

    /**
     * The date is formatted in the device's default time zone. For example, getDate(0,
     * "yyyy-MM-dd") gives "1970-01-01" on a device set to UTC.
     */
    fun getDate(milliSeconds: Long, dateFormat: String): String {
        // Create a DateFormatter object for displaying date in specified format.
        val formatter = SimpleDateFormat(dateFormat)

        // Create a calendar object that will convert the date and time value in milliseconds to date.
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = milliSeconds
        return formatter.format(calendar.time)
    }

    /**
     * Built on first call with 30-second connect, write and read timeouts. It is a separate client
     * from the one given to AndroidNetworking in onCreate.
     */
    fun getClient(): OkHttpClient {
        if (client == null) {
            client = OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build()
        }
        return client!!
    }

    companion object {
        lateinit var instance: MyApplication
            private set
    }


}
