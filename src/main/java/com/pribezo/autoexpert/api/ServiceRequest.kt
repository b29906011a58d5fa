package com.pribezo.autoexpert.api

import android.util.Log
import com.pribezo.autoexpert.R
import com.pribezo.autoexpert.activities.DetailsActivity
import com.pribezo.autoexpert.models.IntimationImageModel
import com.pribezo.autoexpert.models.IntimationModel
import com.pribezo.autoexpert.models.UserInfo
import com.pribezo.autoexpert.utils.MyApplication
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.json.JSONObject
import java.text.SimpleDateFormat

/**
 * The listener is optional. What a reply brings is stored before the listener is called, so it is
 * stored even without one.
 */
class ServiceRequest(private val apiResponseListener: ApiResponseListener?) : ApiRequester() {

    private val userPreferences = MyApplication.instance.getUserPreferences()

    /**
     * On success the user is stored and the login status set.
     */
    fun loginRequest(params: Map<String, String>) {
        if (noNetwork()) return
        val request = AndroidNetworking.post(ApiUrl.loginUrl)
        for ((key, value) in params) request.addBodyParameter(key, value)
        request.build().getAsJSONObject(responseListener { response ->
            val userInfo = Gson().fromJson(response.getJSONObject("data").toString(), UserInfo::class.java)
            userPreferences.storeUserInfo(userInfo)
            userPreferences.loginStatus = true
            userInfo
        })
    }

    /**
     * Fetches the stored user's open intimations and stores them as the intimations list.
     */
    fun fetchIntimationsRequest() {
        if (noNetwork()) return
        AndroidNetworking.get(ApiUrl.fetchIntimationsUrl)
            .addQueryParameter("user_id", userPreferences.getUserInfo().id ?: "")
            .build().getAsJSONObject(responseListener { response ->
                val intimations: ArrayList<IntimationModel> = Gson().fromJson(response.getJSONArray("data").toString(),
                    object : TypeToken<ArrayList<IntimationModel>>() {}.type)
                userPreferences.intimationsList = intimations
                intimations
            })
    }

    /**
     * Stores the slots, in the server's order, as the intimation's uploading list. A slot that has
     * a picture is stored as uploaded.
     */
    fun fetchIntimationImagesRequest(intimationId: String) {
        if (noNetwork()) return
        AndroidNetworking.get(ApiUrl.fetchIntimationImagesUrl + intimationId)
            .build().getAsJSONObject(responseListener { response ->
                val slots = response.getJSONArray("data")
                val imageList = ArrayList<IntimationImageModel>()
                for (i in 0 until slots.length()) {
                    val slot = slots.getJSONObject(i)
                    val model = IntimationImageModel()
                    model.id = slot.getInt("id")
                    model.position = i
                    model.intimationId = intimationId
                    model.typeId = slot.getString("type_id")
                    model.imageUrl = slot.getString("image_url")
                    model.isSignature = slot.getBoolean("is_signature")
                    model.background_image_id = slot.optInt("background_image_id")
                    if (!slot.isNull("background_image_url"))
                        model.backgroundImageUrl = slot.getString("background_image_url")
                    // clicked_at is the createdAt that the upload sent, shown in DetailsActivity's form.
                    if (slot.optString("clicked_at") != "") {
                        model.createdAt = slot.getString("clicked_at")
                        model.formattedTime = MyApplication.instance.getDate(
                            SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(model.createdAt).time, "dd-MMM-yyyy HH:mm:ss")
                    }
                    if (model.imageUrl != "")
                        model.status = DetailsActivity.UPLOADED
                    imageList.add(model)
                }
                userPreferences.storeIntimationUploadingList(intimationId, imageList)
                imageList
            })
    }

    /**
     * The listener's onCompleted gets the position back.
     */
    fun deleteIntimationImageRequest(position: Int, imageId: String) {
        if (noNetwork()) return
        AndroidNetworking.get(ApiUrl.deleteIntimationImageUrl + imageId)
            .build().getAsJSONObject(responseListener { position })
    }

    fun closeIntimationRequest(intimationId: String) {
        if (noNetwork()) return
        AndroidNetworking.post(ApiUrl.closeIntimationUrl + intimationId)
            .build().getAsJSONObject(responseListener { response -> response.getJSONObject("data") })
    }

    /**
     * Logs out the stored user on the server; the local data is left to MyApplication.logout().
     */
    fun logoutRequest() {
        if (noNetwork()) return
        AndroidNetworking.get(ApiUrl.logoutUrl + (userPreferences.getUserInfo().id ?: ""))
            .build().getAsJSONObject(responseListener { response -> response.getJSONObject("data") })
    }

    fun uploadLocationRequest(latitude: String, longitude: String) {
        if (noNetwork()) return
        AndroidNetworking.post(ApiUrl.updateLocationUrl)
            .addBodyParameter("user_id", userPreferences.getUserInfo().id ?: "")
            .addBodyParameter("latitude", latitude)
            .addBodyParameter("longitude", longitude)
            .build().getAsJSONObject(responseListener { response -> response.getJSONObject("data") })
    }

    /**
     * Without a network nothing is sent, and the listener gets the resource message.
     */
    private fun noNetwork(): Boolean {
        if (!isNetworkAvailable)
            apiResponseListener?.onError(MyApplication.instance.resources.getString(R.string.network_not_available_message))
        return !isNetworkAvailable
    }

    /**
     * Handles the {success, data, message} reply: on success, onSuccess turns the reply into what
     * the listener's onCompleted gets; a refusal passes the server's message, or the library's
     * errorDetail when the error body is not that JSON. A reply that can't be read, or a listener
     * that throws on it, ends in onError.
     */
    private fun responseListener(onSuccess: (JSONObject) -> Any): JSONObjectRequestListener {
        return object : JSONObjectRequestListener {
            override fun onResponse(response: JSONObject) {
                Log.e("API", "RESPONSE : $response")
                try {
                    if (response.getBoolean("success")) {
                        val result = onSuccess(response)
                        apiResponseListener?.onCompleted(result)
                    } else
                        apiResponseListener?.onError(response.getString("message"))
                } catch (ex: Exception) {
                    apiResponseListener?.onError(ex.toString())
                }
            }

            override fun onError(anError: ANError) {
                Log.e("API", "ERROR : " + anError.errorBody)
                try {
                    val errorObject = JSONObject(anError.errorBody)
                    if (!errorObject.getBoolean("success"))
                        apiResponseListener?.onError(errorObject.getString("message"))
                } catch (ex: Exception) {
                    apiResponseListener?.onError(anError.errorDetail)
                }
            }
        }
    }
}
