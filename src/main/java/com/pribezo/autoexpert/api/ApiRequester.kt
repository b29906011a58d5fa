/*
 * Base for request classes: at construction it reads the network state once into
 * isNetworkAvailable and logs it. Subclasses therefore see connectivity as of creation.
 */
package com.pribezo.autoexpert.api

import android.util.Log
import com.pribezo.autoexpert.utils.MyApplication

abstract class ApiRequester {
    var isNetworkAvailable: Boolean

    init {
        isNetworkAvailable = MyApplication.instance.isNetworkAvailable()
        Log.e(
            "testing",
            "request initialisation with network : $isNetworkAvailable"
        )
    }
}
