/*
 * Lets the user draw a signature for one intimation, saves it as a PNG, records it as the last
 * entry of that intimation's stored uploading list, and leaves the upload itself to whichever
 * EventBus subscriber handles TYPE_UPLOAD or TYPE_RETRY_UPLOAD. The screen's state is held in
 * intimationImageModel. Its status (NOTHING, UPLOADING, FAILED or UPLOADED, defined on
 * DetailsActivity) drives setUI and decides what the clear and submit buttons do. Status changes
 * come back as UPDATE_STATUS events, which are received only between onResume and onPause. Once
 * the signature is uploaded, the same button closes the whole intimation through ServiceRequest,
 * empties the stored list and returns RESULT_OK to the caller.
 */
package com.pribezo.autoexpert.activities

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import com.pribezo.autoexpert.R
import com.pribezo.autoexpert.api.ApiResponseListener
import com.pribezo.autoexpert.api.ServiceRequest
import com.pribezo.autoexpert.customdialogs.CustomDialog
import com.pribezo.autoexpert.customdialogs.CustomProgressDialog
import com.pribezo.autoexpert.models.EventMessage
import com.pribezo.autoexpert.models.IntimationImageModel
import com.pribezo.autoexpert.utils.AppConstants
import com.pribezo.autoexpert.utils.MyApplication
import com.bumptech.glide.Glide
import com.github.florent37.runtimepermission.kotlin.askPermission
import kotlinx.android.synthetic.main.signature_activity.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import android.support.v7.app.AppCompatActivity

class SignatureActivity : AppCompatActivity() {

    /**
     * A new dialog is created for each delete or close request and hidden by the matching listener
     * or by a status event for the signature slot. It stays null until the first such request.
     */
    var progressDialog: CustomProgressDialog? = null

    /**
     * Read from the INTIMATION_ID extra in onCreate; it keys every preference read and write and
     * filters incoming status events.
     */
    var intimationId: String = ""
    /**
     * Working copy of the signature entry; uploadSignature treats it as new while its typeId is
     * empty.
     */
    var intimationImageModel: IntimationImageModel = IntimationImageModel()

    companion object {
        const val INTIMATION_ID = "intimation_id"
        const val REQUEST_CODE = 110
        // The context is cast to Activity, so callers must pass an Activity. Its onActivityResult
        // receives REQUEST_CODE with RESULT_OK after the intimation is closed, or RESULT_CANCELED
        // on back.
        fun start(context: Context, bundle: Bundle?) {
            val intent = Intent(context, SignatureActivity::class.java)
            if (bundle != null) {
                intent.putExtras(bundle)
            }
            (context as Activity).startActivityForResult(intent, REQUEST_CODE)
            context.overridePendingTransition(R.anim.slide_in_from_right, R.anim.nothing)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setContentView(R.layout.signature_activity)
        supportActionBar?.hide()

        // The extras must carry INTIMATION_ID; without it the !! throws and the screen cannot
        // open.
        intimationId = intent.extras?.getString(INTIMATION_ID)!!

        // Takes the first stored entry flagged isSignature; if none matches, the default model is
        // kept and setUI shows the canvas.
        for (imageModel in MyApplication.instance.getUserPreferences().getIntimationUploadingList(intimationId)) {
            if (imageModel.isSignature) {
                intimationImageModel = imageModel
                break
            }
        }
        setUI()


        // An empty listener makes the progress overlay swallow taps, so the views beneath can't be
        // used while status is UPLOADING.
        progress_view.setOnClickListener { }

        back_btn.setOnClickListener {
            onBackPressed()
        }

        clear_btn.setOnClickListener {
            // UPLOADING means an upload is in progress, so clearing is ignored until it succeeds or
            // fails.
            if (intimationImageModel.status == DetailsActivity.UPLOADING) {
                return@setOnClickListener
            }
            // With neither a local file nor a server URL nothing has been saved yet, so only the
            // drawing is wiped and no confirmation is asked.
            if (intimationImageModel.localUrl == "" && intimationImageModel.imageUrl == "") {
                signature_view.clearCanvas()
            } else {
                val dialog: CustomDialog = CustomDialog(this, object : CustomDialog.ConfirmDialogListener() {
                    override fun onConfirm() {
                        // A zero id means no server id is recorded for this signature, so only the
                        // local entry is reset and no delete request is sent.
                        if (intimationImageModel.id != 0) {
                            progressDialog = CustomProgressDialog(this@SignatureActivity)
                            progressDialog!!.displayDialog()
                            // DeleteImageListener hides the progress dialog and calls
                            // onDeletionCompleted on success.
                            ServiceRequest(DeleteImageListener()).deleteIntimationImageRequest(0, intimationImageModel.id.toString())
                        } else {
                            onDeletionCompleted()
                        }
                    }
                })
                dialog.showConfirmDialog(null, "Remove Signature")
            }
        }
        submit_btn.setOnClickListener {
            // setUI sets the "SUBMIT" label only at UPLOADED, so this branch runs only once the
            // signature is uploaded.
            if (submit_btn.text == "SUBMIT") {
                performSubmit()
            } else {
                if (intimationImageModel.status == DetailsActivity.NOTHING) {
                    // isBitmapEmpty is true while nothing has been drawn, so an empty canvas is
                    // never saved.
                    if (signature_view.isBitmapEmpty!!) {
                        CustomDialog(this).showDialog("Please write your Signature.")
                    } else {
                        // From API 23 the storage write must be granted at run time, and the
                        // upload starts only inside the grant callback.
                        if (Build.VERSION.SDK_INT >= 23) {
                            askPermission(this, WRITE_EXTERNAL_STORAGE) {
                                uploadSignature()
                            }
                        } else {
                            uploadSignature()
                        }
                    }
                } else if (intimationImageModel.status == DetailsActivity.FAILED) {
                    // A retry assumes the signature is the last entry. With four stored entries it
                    // gets position 3, slot 3 is overwritten with the UPLOADING model, and only
                    // then is the retry event posted.
                    val imageList = MyApplication.instance.getUserPreferences().getIntimationUploadingList(intimationId)
                    intimationImageModel.status = DetailsActivity.UPLOADING
                    intimationImageModel.position = imageList.size - 1
                    (imageList as ArrayList<IntimationImageModel>)[imageList.size - 1] = intimationImageModel
                    MyApplication.instance.getUserPreferences().storeIntimationUploadingList(intimationId, imageList)
                    setUI()
                    EventBus.getDefault().post(EventMessage(EventMessage.TYPE_RETRY_UPLOAD, intimationImageModel))
                }
            }
        }

    }


    /**
     * Maps status to views: NOTHING shows the drawing canvas, UPLOADING shows the image under the
     * progress overlay, FAILED shows the image only, and UPLOADED shows the image and switches the
     * button to SUBMIT.
     */
    fun setUI() {
        Log.e("TAG", ">>>>>>>>>>>>>>  " + intimationImageModel.position + "  >>>  " + intimationImageModel.status + "  >>  " + intimationImageModel.localUrl)
        if (intimationImageModel.status == DetailsActivity.UPLOADED) {
            submit_btn.setText("SUBMIT")
            image_view.visibility = View.VISIBLE
            signature_view.visibility = View.GONE
            progress_view.visibility = View.GONE
            loadImage()
        } else if (intimationImageModel.status == DetailsActivity.UPLOADING) {
            submit_btn.setText("UPLOAD")
            progress_view.visibility = View.VISIBLE
            image_view.visibility = View.VISIBLE
            signature_view.visibility = View.GONE
            loadImage()
        } else if (intimationImageModel.status == DetailsActivity.FAILED) {
            submit_btn.setText("UPLOAD")
            progress_view.visibility = View.GONE
            image_view.visibility = View.VISIBLE
            signature_view.visibility = View.GONE
            loadImage()
        } else {
            submit_btn.setText("UPLOAD")
            progress_view.visibility = View.GONE
            image_view.visibility = View.GONE
            signature_view.visibility = View.VISIBLE
        }
    }


    override fun onResume() {
        super.onResume()
        // Registration happens only while resumed, so status events posted while this screen is
        // paused are not delivered here; the stored signature is read again instead.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        // Unlike onCreate, this keeps the current model when no stored entry is flagged
        // isSignature.
        MyApplication.instance.getUserPreferences().getIntimationUploadingList(intimationId)
            .firstOrNull { it.isSignature }?.let { intimationImageModel = it }
        setUI()
    }

    override fun onPause() {
        super.onPause()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    /**
     * Delivered on the main thread, so setUI can update views directly. For UPDATE_STATUS, the
     * extra must be a String id and the message an IntimationImageModel, or the casts throw.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(eventMessage: EventMessage) {
        if (eventMessage.type == EventMessage.UPDATE_STATUS) {
            Log.e("TAG", "Event Generated!!  UPDATE_STATUS")
            if (intimationId == eventMessage.extra as String) {
                val imageList = MyApplication.instance.getUserPreferences().getIntimationUploadingList(intimationId)
                val imageModel = eventMessage.message as IntimationImageModel

                // Only an update for the last slot counts as the signature. With four stored
                // entries, position 3 refreshes the screen, while positions 0 to 2 belong to other
                // images and are ignored.
                if (imageModel.position == imageList.size - 1) {
                    progressDialog?.hideDialog()
                    intimationImageModel = imageModel
                    setUI()
                }
            }
        }
    }

    /**
     * A local file path is preferred over the server URL, so a signature captured on this device
     * shows from disk even after it is uploaded.
     */
    private fun loadImage() {
        if (intimationImageModel.localUrl != "") {
            Glide.with(this@SignatureActivity).asBitmap().load(File(intimationImageModel.localUrl)).into(image_view)
        } else {
            Glide.with(this@SignatureActivity).asBitmap().load(intimationImageModel.imageUrl).into(image_view)
        }
    }

    /**
     * Back always reports RESULT_CANCELED with no data, even when a signature was uploaded.
     */
    override fun onBackPressed() {
        finishScreen(Activity.RESULT_CANCELED, null)
    }

    /**
     * setResult must come before finish for the caller to receive the code; the exit animation
     * then slides this screen out to the right.
     */
    private fun finishScreen(code: Int, data: Intent?) {
        this.setResult(code, data)
        this.finish()
        overridePendingTransition(R.anim.nothing, R.anim.slide_out_to_right)
    }

    /**
     * Does nothing if the PNG could not be written. Otherwise it clears the canvas and fills the
     * model with the path, the stored location and two formatted timestamps. The model is then
     * marked UPLOADING.
     */
    fun uploadSignature() {
        val path = getSignatureImage()
        if (path != null) {
            signature_view.clearCanvas()

            Log.e("TAG", "IMAGE PATH : " + path)
            val imageList = MyApplication.instance.getUserPreferences().getIntimationUploadingList(intimationId)

            var isNew = false
            // An empty typeId marks a signature not yet in the list. The new typeId is the list
            // size plus one, for example "4" when three images are stored.
            if (intimationImageModel.typeId == "") {
                intimationImageModel.typeId = (imageList.size + 1).toString()
                isNew = true
            }

            intimationImageModel.intimationId = intimationId
            intimationImageModel.localUrl = path
            intimationImageModel.laltitude = MyApplication.instance.getUserPreferences().getUserLatitude()
            intimationImageModel.longitude = MyApplication.instance.getUserPreferences().getUserLongitude()
            intimationImageModel.createdAt = MyApplication.instance.getDate(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss")
            intimationImageModel.formattedTime = MyApplication.instance.getDate(System.currentTimeMillis(), "dd-MMM-yyyy HH:mm:ss")
            intimationImageModel.isSignature = true

            intimationImageModel.status = DetailsActivity.UPLOADING

            // A new signature is appended, so its position equals the size before the add (3 in
            // that example). An existing one replaces the last slot at size - 1.
            if (isNew) {
                intimationImageModel.position = imageList.size
                (imageList as ArrayList<IntimationImageModel>).add(intimationImageModel)
                MyApplication.instance.getUserPreferences().storeIntimationUploadingList(intimationId, imageList)
            } else {
                intimationImageModel.position = imageList.size - 1
                (imageList as ArrayList<IntimationImageModel>)[imageList.size - 1] = intimationImageModel
                MyApplication.instance.getUserPreferences().storeIntimationUploadingList(intimationId, imageList)
            }
            setUI()

            // Posted only after the list is stored as UPLOADING, so whoever handles TYPE_UPLOAD
            // reads the updated entry.
            EventBus.getDefault().post(EventMessage(EventMessage.TYPE_UPLOAD, intimationImageModel))
        }
    }

    /**
     * Writes the drawn bitmap as a PNG, named with the current time, into the temporary image
     * folder. Returns its absolute path, or null when the bitmap is null or writing fails.
     */
    private fun getSignatureImage(): String? {
        var out: FileOutputStream? = null
        try {
            val dir = File(AppConstants.tempImageLocation)
            if (!dir.exists()) {
                dir.mkdirs()
            }
            val imageFile = File(dir, "signature" + System.currentTimeMillis() + ".png")
            val bitmap = signature_view.signatureBitmap
            try {
                out = FileOutputStream(imageFile)
                if (bitmap == null) {
                    // A null bitmap is routed into the catch below, so it returns null like any
                    // write error.
                    throw FileNotFoundException()
                } else {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
                }

            } catch (e: Exception) {
                Log.e("TAG", "EXCEPTION : " + e.message)
                return null
            }
            return imageFile.absolutePath
        } finally {
            out?.flush()
            out?.close()
        }
    }

    /**
     * Closing requires every stored entry to be UPLOADED, and the loop stops at the first that is
     * not. An empty list passes the check.
     */
    fun performSubmit() {
        val uploadingList = MyApplication.instance.getUserPreferences().getIntimationUploadingList(intimationId)

        var isAllUploaded = true
        for (i in uploadingList.indices) {
            if (uploadingList[i].status != DetailsActivity.UPLOADED) {
                isAllUploaded = false
                break
            }
        }

        if (isAllUploaded) {
            val dialog = CustomDialog(this, object : CustomDialog.ConfirmDialogListener() {
                override fun onConfirm() {
                    progressDialog = CustomProgressDialog(this@SignatureActivity)
                    progressDialog!!.displayDialog()
                    // CloseIntimationListener handles the reply. On success it deletes local
                    // files, empties the stored list and finishes with RESULT_OK.
                    ServiceRequest(CloseIntimationListener()).closeIntimationRequest(intimationId)
                }
            })
            dialog.showConfirmDialog(null, "Close Intimation")
        } else if (!isAllUploaded) {
            CustomDialog(this).showDialog("Please upload all images")
        }
    }

    /**
     * Resetting to NOTHING makes setUI show the drawing canvas again. The reset model is written
     * back to the last slot.
     */
    fun onDeletionCompleted() {
        intimationImageModel.id = 0
        intimationImageModel.status = DetailsActivity.NOTHING
        intimationImageModel.imageUrl = ""
        intimationImageModel.localUrl = ""
        intimationImageModel.formattedTime = ""
        // Assumes the signature occupies the last slot, where uploadSignature places it.
        val imageList = MyApplication.instance.getUserPreferences().getIntimationUploadingList(intimationId)
        (imageList as ArrayList<IntimationImageModel>)[imageList.size - 1] = intimationImageModel
        MyApplication.instance.getUserPreferences().storeIntimationUploadingList(intimationId, imageList)
        setUI()
    }

    /**
     * Deletes every local file still named by the stored list, skipping empty paths and files
     * already gone.
     */
    private fun clearLocalImages() {
        val imageList = MyApplication.instance.getUserPreferences().getIntimationUploadingList(intimationId)
        for (imageModel in imageList) {
            if (imageModel.localUrl != "") {
                if (File(imageModel.localUrl).exists()) {
                    File(imageModel.localUrl).delete()
                }
            }
        }
    }

    private inner class CloseIntimationListener : ApiResponseListener {
        /**
         * On error the list and screen stay unchanged, so the user can press SUBMIT again.
         */
        override fun onError(errorMessage: String) {
            progressDialog?.hideDialog()
            CustomDialog(this@SignatureActivity).showDialog(errorMessage)
        }

        /**
         * Order matters: the files are deleted while their paths are still in the stored list, and
         * only then is the list replaced with an empty one.
         */
        override fun onCompleted(result: Any) {
            progressDialog?.hideDialog()
            clearLocalImages()
            MyApplication.instance.getUserPreferences().storeIntimationUploadingList(intimationId, ArrayList<IntimationImageModel>())
            finishScreen(Activity.RESULT_OK, null)
        }
    }

    inner class DeleteImageListener : ApiResponseListener {
        /**
         * On failure the signature and its stored entry keep their URLs and status; only the error
         * is shown.
         */
        override fun onError(errorMessage: String) {
            progressDialog?.hideDialog()
            CustomDialog(this@SignatureActivity).showDialog(errorMessage)
        }

        override fun onCompleted(result: Any) {
            progressDialog?.hideDialog()
            onDeletionCompleted()
        }
    }

    private inner class SignatureUploadListener : ApiResponseListener {
        override fun onCompleted(result: Any) {
            progress_view.visibility = View.GONE

            val response = result as JSONObject
            val imageList = MyApplication.instance.getUserPreferences().getIntimationUploadingList(intimationId)
            val uploadedPosition = imageList.size - 1
            Log.e("TAG", "Uploaded Position : " + uploadedPosition)
            imageList[uploadedPosition].status = DetailsActivity.UPLOADED

            if (response.has("url")) {
                intimationImageModel.imageUrl = response.getString("url")
            }
            imageList[uploadedPosition].imageUrl = response.getString("url")
            if (response.has("id")) {
                intimationImageModel.id = response.getInt("id")
                imageList[uploadedPosition].id = response.getInt("id")
            }
            MyApplication.instance.getUserPreferences().storeIntimationUploadingList(intimationId, imageList)
            setUI()
        }

        override fun onError(errorMessage: String) {
            progress_view.visibility = View.GONE

            val imageList = MyApplication.instance.getUserPreferences().getIntimationUploadingList(intimationId)
            val uploadedPosition = imageList.size - 1
            Log.e("TAG", "Failed Position : " + uploadedPosition)
            // FAILED keeps the captured image on screen so the UPLOAD button can retry it.
            imageList[uploadedPosition].status = DetailsActivity.FAILED
            intimationImageModel.status = DetailsActivity.FAILED
            MyApplication.instance.getUserPreferences().storeIntimationUploadingList(intimationId, imageList)

            setUI()
            CustomDialog(this@SignatureActivity).showDialog(errorMessage)
        }
    }

}
