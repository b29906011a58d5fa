/*
 * Callback pair for requests: onCompleted gets the response payload and may throw JSONException,
 * and onError gets a message.
 */
package com.pribezo.autoexpert.api

import org.json.JSONException

interface ApiResponseListener {

    @Throws(JSONException::class)
    fun onCompleted(response: Any)

    fun onError(errorMessage: String)
}
