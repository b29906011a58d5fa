/*
 * Sends one captured image and its intimation metadata to the server as a multipart upload, and
 * passes progress and outcome to optional listeners. uploadSignatureRequest checks connectivity,
 * builds the request from an IntimationImageModel, and then the library drives two sets of
 * callbacks. The progress callback stores the latest percentage in uploadPercentage and forwards
 * it. The JSON callbacks turn the server's success flag into onCompleted or onError.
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
import com.androidnetworking.interfaces.UploadProgressListener

import java.io.File

import org.json.JSONObject

class UploadSignatureRequest(private val apiResponseListener: ApiResponseListener?,private val progressUpdateListener: UploadRequest.ProgressUpdateListener?):ApiRequester() {

    fun uploadSignatureRequest(intimationImageModel: IntimationImageModel) {
        // When offline, the caller gets a localized error through onError and no request is built.
        if(!isNetworkAvailable){
            apiResponseListener?.onError(MyApplication.instance.resources.getString(R.string.network_not_available_message))
            return
        }
        Log.e("TAG","PARAMS : "+intimationImageModel.typeId+", "+intimationImageModel.isSignature)
        AndroidNetworking.upload(ApiUrl.uploadIntimationImageUrl)
            .addMultipartFile("vehicle_image",File(intimationImageModel.localUrl))
            .addMultipartParameter("intimation_id",intimationImageModel.intimationId)
            .addMultipartParameter("clicked_at",intimationImageModel.createdAt)
            .addMultipartParameter("latitude",intimationImageModel.laltitude)
            .addMultipartParameter("longitude",intimationImageModel.longitude)
            .addMultipartParameter("type_id",intimationImageModel.typeId)
            .addMultipartParameter("is_sign",intimationImageModel.isSignature.toString())
            .setTag(intimationImageModel.typeId)
            .setPriority(Priority.HIGH)
            .build()
            .setUploadProgressListener(object: UploadProgressListener{
                override fun onProgress(bytesUploaded: Long, totalBytes: Long) {
                    // Integer arithmetic truncates the percentage: 1000 of 3000 bytes gives 100000
                    // / 3000 = 33.
                    uploadPercentage = (bytesUploaded*100/(totalBytes)).toInt()

                    progressUpdateListener?.onUpdate(uploadPercentage)
                }
            })
            .getAsJSONObject(object:JSONObjectRequestListener{
                override fun onResponse(response: JSONObject) {
                    Log.e("API","RESPONSE : "+response)
                    // The server reports a "success" flag: true hands the "data" object on, false
                    // passes its "message" text. A reply that can't be read, or a listener that
                    // throws on it, ends in onError.
                    try {
                        if(response.getBoolean("success")) {
                            apiResponseListener?.onCompleted(response.getJSONObject("data"))
                        }else {
                            apiResponseListener?.onError(response.getString("message"))
                        }
                    }catch (ex:Exception) {
                        apiResponseListener?.onError(ex.toString())
                    }
                }

                override fun onError(anError: ANError) {
                    Log.e("API","ERROR : "+anError.errorBody)
                    // The error body is read as the server's JSON reply, and only a false success
                    // flag forwards its message. A body that isn't JSON or lacks these fields
                    // falls back to the library's error detail.
                    try {
                        val jsonObject = JSONObject(anError.errorBody)
                        if(!jsonObject.getBoolean("success")){
                            apiResponseListener?.onError(jsonObject.getString("message"))
                        }
                    }catch (ex:Exception) {
                        apiResponseListener?.onError(anError.errorDetail)
                    }
                }

            })

    }
    /**
     * Holds the last percentage reported by the progress callback. It keeps that value after the
     * upload ends and is not reset between calls.
     */
    var uploadPercentage = 0

}
