/*
 * Keeps each intimation's list of image upload slots, stored in user preferences, in step with
 * network uploads driven by bus events. TYPE_UPLOAD and TYPE_RETRY_UPLOAD write a slot and start
 * an upload. TYPE_CANCEL_UPLOAD clears a slot that is still uploading. START_PENDING_UPLOAD posts
 * a retry for every FAILED slot. Each upload gets an IntimationUploadListener holding only its
 * slot position and intimation id; on reply it reloads the stored list, sets that slot to UPLOADED
 * or FAILED, and writes the list back. Every step reads the list fresh from preferences and stores
 * it again, so the stored list is the only shared state.
 */
package com.pribezo.autoexpert.services

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log
import com.pribezo.autoexpert.activities.DetailsActivity
import com.pribezo.autoexpert.api.ApiResponseListener
import com.pribezo.autoexpert.api.UploadRequest
import com.pribezo.autoexpert.models.EventMessage
import com.pribezo.autoexpert.models.IntimationImageModel
import com.pribezo.autoexpert.models.IntimationModel
import com.pribezo.autoexpert.utils.MyApplication
import com.androidnetworking.AndroidNetworking
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

/**
 * Runs on the main thread; handles the upload event types and reports each slot change back on the
 * bus as UPDATE_STATUS.
 */
class UploadService : Service() {

    /**
     * Returning null means no client can bind, so the service runs only when it is started.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * Events are only handled while the instance is registered; the isRegistered check keeps a
     * second onCreate from registering the same instance twice.
     */
    override fun onCreate() {
        super.onCreate()

        if (!EventBus.getDefault().isRegistered(this))
        {
            EventBus.getDefault().register(this)
        }

        Log.e("TAG",  "onCreate of UploadService")
    }

    /**
     * onCreate has already registered this service, so the START_PENDING_UPLOAD post below
     * reaches onMessageEvent and re-queues stored items that FAILED.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.e("TAG", "onStartCommand of UploadService")
        EventBus.getDefault().post(EventMessage(EventMessage.START_PENDING_UPLOAD, ""))
        // The system does not restart the service after killing it; items left at FAILED are
        // picked up on the next start.
        return Service.START_NOT_STICKY
    }

    /**
     * cancelAll stops every pending AndroidNetworking request in the process, not only uploads
     * started here. After unregistering, upload events posted on the bus go unhandled until the
     * service is created again.
     */
    override fun onDestroy() {
        super.onDestroy()
        AndroidNetworking.cancelAll()
        if (EventBus.getDefault().isRegistered(this))
        {
            EventBus.getDefault().unregister(this)
        }

        Log.e("TAG", "onDestroy of UploadService")
    }



    // EventBus in order to subscribe events.

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(eventMessage: EventMessage)
    {
        Log.e("TAG",  "Event Generated!!  ******** ")


        // The message must be an IntimationImageModel whose position already exists in the stored
        // list. Its slot is replaced, not appended: with six slots, position 2 overwrites index 2,
        // and position 6 would be out of range. The list is stored before the request starts, so
        // the listener's reload sees this model.
        if (eventMessage.type == EventMessage.TYPE_UPLOAD) {
            Log.e("TAG",  "Event Generated!!  TYPE_UPLOAD")
            val model = eventMessage.message as IntimationImageModel
            val currentIntimationUploadingList = MyApplication.instance.getUserPreferences().getIntimationUploadingList(model.intimationId)
            Log.e("TAG",  "UPLOADING_LIST_SIZE : ${currentIntimationUploadingList.size}, POSITION : ${model.position}")
            (currentIntimationUploadingList as ArrayList<IntimationImageModel>)[model.position] = model

            MyApplication.instance.getUserPreferences().storeIntimationUploadingList(model.intimationId, currentIntimationUploadingList)
            // The listener keeps only position and intimation id, so its callbacks act on whatever
            // the stored list holds at that slot when the reply arrives.
            val uploadRequest = UploadRequest(IntimationUploadListener(model.position, model.intimationId), null)
            uploadRequest.uploadIntimationRequest(model)
        }


        else if (eventMessage.type == EventMessage.TYPE_RETRY_UPLOAD) {
            Log.e("TAG",  "Event Generated!!  TYPE_RETRY_UPLOAD")
            val model = eventMessage.message as IntimationImageModel
            val currentIntimationUploadingList = MyApplication.instance.getUserPreferences().getIntimationUploadingList(model.intimationId)
            Log.e("TAG",  "RETRY_UPLOADING_LIST_SIZE : ${currentIntimationUploadingList.size}, POSITION : ${model.position}")
            (currentIntimationUploadingList as ArrayList<IntimationImageModel>)[model.position].status = DetailsActivity.UPLOADING

            MyApplication.instance.getUserPreferences().storeIntimationUploadingList(model.intimationId, currentIntimationUploadingList)
            val uploadRequest = UploadRequest(IntimationUploadListener(model.position, model.intimationId), null)
            uploadRequest.uploadIntimationRequest(model)
        }


        else if (eventMessage.type == EventMessage.TYPE_CANCEL_UPLOAD) {
            Log.e("TAG",  "Event Generated!!  TYPE_CANCEL_UPLOAD")
            val position:Int = eventMessage.message as Int
            val intimationId:String = eventMessage.extra as String
            val currentIntimationUploadingList = MyApplication.instance.getUserPreferences().getIntimationUploadingList(intimationId)
            val model = currentIntimationUploadingList.get(position)
            // Only slots still UPLOADING are cancelled and cleared; slots in any other state are left
            // as they are.
            if (model.status == DetailsActivity.UPLOADING)
            {
                // Cancels requests tagged with model.typeId. The slot keeps its type, so it can be
                // filled again.
                AndroidNetworking.cancel(model.typeId)

                // Blanking the upload fields while leaving the slot in place keeps the list the
                // same length, so later positions still point at the same slots.
                model.id = 0
                model.localUrl = ""
                model.imageUrl = ""
                model.createdAt = null
                model.laltitude = null
                model.longitude = null
                model.formattedTime = ""
                model.status = DetailsActivity.NOTHING
                (currentIntimationUploadingList as ArrayList<IntimationImageModel>)[position] = model

                MyApplication.instance.getUserPreferences().storeIntimationUploadingList(intimationId, currentIntimationUploadingList)
                // The UI learns of the cleared slot through this post, which carries the slot and
                // its intimation id.
                EventBus.getDefault().post(EventMessage(EventMessage.UPDATE_STATUS, currentIntimationUploadingList[position], intimationId))
            }
        }


        else if (eventMessage.type == EventMessage.START_PENDING_UPLOAD) {
            Log.e("TAG",  "Event Generated!!  START_PENDING_UPLOAD")

            val intimationsList = MyApplication.instance.getUserPreferences().intimationsList
            for (intimationModel: IntimationModel in intimationsList)
            {
                val currentIntimationUploadingList = MyApplication.instance.getUserPreferences().getIntimationUploadingList(intimationModel.id!!)
                val listSize = currentIntimationUploadingList.size
                // With an empty list, 0..-1 is an empty range and nothing is posted.
                for (i in 0..listSize-1)
                {
                    if (currentIntimationUploadingList[i].status == DetailsActivity.FAILED)
                    {
                        EventBus.getDefault().post(EventMessage(EventMessage.TYPE_RETRY_UPLOAD, currentIntimationUploadingList[i]))
                    }
                }
            }
        }

    }




    /**
     * Each instance serves exactly one upload request; its slot position and intimation id are
     * fixed when the request is created.
     */
    private inner class IntimationUploadListener internal constructor(private val position: Int, private val intimationId:String) : ApiResponseListener {


        /**
         * The reply must be a JSONObject. The url and id fields are each optional, and the slot
         * becomes UPLOADED even if neither is present. The list is stored before UPDATE_STATUS is
         * posted, so listeners that reread storage see the new state.
         */
        override fun onCompleted(response: Any) {
            val jsonResponse = response as JSONObject

            val currentIntimationUploadingList = MyApplication.instance.getUserPreferences().getIntimationUploadingList(intimationId)
            currentIntimationUploadingList[position].status = DetailsActivity.UPLOADED

            if (jsonResponse.has("url")) {
                currentIntimationUploadingList[position].imageUrl = jsonResponse.getString("url")
            }

            if (jsonResponse.has("id")) {
                currentIntimationUploadingList[position].id = jsonResponse.getInt("id")
            }

            MyApplication.instance.getUserPreferences().storeIntimationUploadingList(intimationId, currentIntimationUploadingList)
            EventBus.getDefault().post(EventMessage(EventMessage.UPDATE_STATUS, currentIntimationUploadingList[position], intimationId))
        }

        /**
         * The error text is only logged; the stored slot keeps all its other fields, so a later
         * retry can resend the same image.
         */
        override fun onError(errorMessage: String) {
            val currentIntimationUploadingList = MyApplication.instance.getUserPreferences().getIntimationUploadingList(intimationId)
            // FAILED is what START_PENDING_UPLOAD looks for, so this slot is retried on the next
            // service start.
            currentIntimationUploadingList[position].status = DetailsActivity.FAILED

            MyApplication.instance.getUserPreferences().storeIntimationUploadingList(intimationId, currentIntimationUploadingList)
            EventBus.getDefault().post(EventMessage(EventMessage.UPDATE_STATUS, currentIntimationUploadingList[position], intimationId))
            Log.e("TAG", "Uploading failed with error :: $errorMessage")
        }
    }



}
