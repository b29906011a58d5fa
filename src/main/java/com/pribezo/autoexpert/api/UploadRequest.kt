/*
 * Uploads one captured inspection image as a multipart request, sending the model's local file
 * with its intimation id, capture time, coordinates and type id. Progress becomes a whole
 * percentage, kept in uploadPercentage and pushed to the optional ProgressUpdateListener. The
 * server's JSON reply is unwrapped and forwarded to the optional ApiResponseListener, either as
 * onCompleted with its data object or as onError with a message. Without network at construction,
 * the call reports the network message and sends nothing.
 */
package com.pribezo.autoexpert.api

import android.util.Log
import com.pribezo.autoexpert.R
import com.pribezo.autoexpert.models.IntimationImageModel
import com.pribezo.autoexpert.utils.MyApplication
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import org.json.JSONObject
import java.io.File

class UploadRequest(
    private val apiResponseListener: ApiResponseListener?,
    private val progressUpdateListener: ProgressUpdateListener?
) :
    ApiRequester() {

    /**
     * Last reported progress as a percentage. For example, 256 of 1024 bytes gives 256*100/1024 =
     * 25. It starts at 0 and is not reset between uploads on the same instance.
     */
    var uploadPercentage: Int = 0

    fun uploadIntimationRequest(intimationImageModel: IntimationImageModel) {

        // isNetworkAvailable was set when this object was built, in ApiRequester's init.
        if (!isNetworkAvailable) {
            apiResponseListener?.onError(MyApplication.instance.resources.getString(R.string.network_not_available_message))
            return
        }

        Log.e("TAG", "PARAMS : ${intimationImageModel.typeId}, ${intimationImageModel.laltitude}, ${intimationImageModel.isSignature}")
        val anRequest = AndroidNetworking.upload(ApiUrl.uploadIntimationImageUrl)
            .addMultipartFile("vehicle_image", File(intimationImageModel.localUrl))
            .addMultipartParameter("intimation_id", intimationImageModel.intimationId)
            .addMultipartParameter("clicked_at", intimationImageModel.createdAt)
            .addMultipartParameter("latitude", intimationImageModel.laltitude)
            .addMultipartParameter("longitude", intimationImageModel.longitude)
            .addMultipartParameter("type_id", intimationImageModel.typeId)
        // Non-signature uploads omit is_sign entirely.
        if(intimationImageModel.isSignature)
            anRequest.addMultipartParameter("is_sign", intimationImageModel.isSignature.toString())

        // The type id becomes the request tag, which the networking library uses to cancel
        // requests by tag.
        anRequest.setTag(intimationImageModel.typeId).setPriority(Priority.HIGH).build()
            .setUploadProgressListener { bytesUploaded, totalBytes ->
                uploadPercentage = (bytesUploaded*100/totalBytes).toInt()
                progressUpdateListener?.onUpdate(uploadPercentage)
            }.getAsJSONObject(object : JSONObjectRequestListener {

                override fun onResponse(response: JSONObject) {
                    Log.e("API", "RESPONSE : $response")
                    // The server replies with a {success, data, message} envelope. A reply that
                    // can't be read, or a listener that throws on it, ends in onError.
                    try {
                        if (response.getBoolean("success")) {
                            apiResponseListener?.onCompleted(response.getJSONObject("data"))
                        } else
                            apiResponseListener?.onError(response.getString("message"))
                    } catch (ex: Exception) {
                        apiResponseListener?.onError(ex.toString())
                    }
                }

                // The error body is parsed as the same envelope, and success false reports its
                // message. A body with success true triggers no callback. A missing or non-JSON
                // body reports the library's error detail instead.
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
            })
    }

    /**
     * Called with the whole-number percentage each time the library reports upload progress.
     */
    interface ProgressUpdateListener {
        fun onUpdate(uploadPercentage: Int)
    }
}
