/*
 * Shows the stored photo and video entries of one intimation as a two-column grid, fills an empty
 * cell or appends a new entry from the camera or the gallery, and deletes entries through a
 * service call. The entries come from the user preferences list for the intimation id, and
 * itemsList keeps those entries without the signature. Uploads are not run here: the model is
 * posted as a TYPE_UPLOAD or TYPE_RETRY_UPLOAD event on EventBus, and UPDATE_STATUS events coming
 * back replace the matching cell while the screen is between onResume and onPause. The add button
 * or a cell click sets openForAdd and selectedPosition first, and performUploadAction reads them
 * to choose between filling that cell and appending a new entry.
 */
package com.pribezo.autoexpert.activities

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.BottomSheetDialog
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.pribezo.autoexpert.R
import com.pribezo.autoexpert.Helper.Constant
import com.pribezo.autoexpert.Helper.PickImageHelper
import com.pribezo.autoexpert.Helper.SizeFromImage
import com.pribezo.autoexpert.adapters.GridListAdapter
import com.pribezo.autoexpert.api.ApiResponseListener
import com.pribezo.autoexpert.api.ServiceRequest
import com.pribezo.autoexpert.customdialogs.CustomDialog
import com.pribezo.autoexpert.customdialogs.CustomProgressDialog
import com.pribezo.autoexpert.customviews.CustomTextView
import com.pribezo.autoexpert.customviews.GridDividerDecoration
import com.pribezo.autoexpert.models.EventMessage
import com.pribezo.autoexpert.models.IntimationImageModel
import com.pribezo.autoexpert.models.IntimationModel
import com.pribezo.autoexpert.utils.MyApplication
import com.github.florent37.runtimepermission.kotlin.askPermission
import com.norroro.imagepickerlib.GalleryActivity

import java.io.File

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class DetailsActivity : AppCompatActivity() {
    companion object {
        const val REQUEST_CODE = 101
        /**
         * Status values kept in IntimationImageModel.status: NOTHING marks an emptied cell,
         * UPLOADING is set here before an upload event is posted, and performSubmit accepts only
         * UPLOADED.
         */
        const val NOTHING = 0
        const val UPLOADING = 1
        const val FAILED = 2
        const val UPLOADED = 3

        /**
         * The context is cast to Activity, so the caller must be one. That caller gets the result
         * under REQUEST_CODE: RESULT_OK after a successful signature or close, and RESULT_CANCELED
         * on back.
         */
        fun start(context: Context, bundle: Bundle?) {
            val intent = Intent(context, DetailsActivity::class.java)
            if (bundle != null)
                intent.putExtras(bundle)
            (context as Activity).startActivityForResult(intent, REQUEST_CODE)
            context.overridePendingTransition(R.anim.slide_in_from_right, R.anim.nothing)
        }
    }

    /**
     * True when the add button opened the picker, so the picked file becomes a new entry. False
     * when an empty cell was tapped, so the file fills itemsList[selectedPosition].
     */
    private var openForAdd: Boolean = false
    /**
     * Grid index of the last tapped cell. performUploadAction writes into this cell when
     * openForAdd is false.
     */
    private var selectedPosition = 0
    var progressDialog: CustomProgressDialog? = null
    private var pickImageHelper: PickImageHelper? = null
    private lateinit var intimationModel: IntimationModel
    /**
     * GridListAdapter is given this same list, so it is always changed in place and then followed
     * by a notify call, never replaced by a new list.
     */
    val itemsList: ArrayList<IntimationImageModel> = ArrayList<IntimationImageModel>()
    /**
     * onCreate already loads the list, so the first onResume skips loading it again.
     */
    private var firstUpdate = true


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setContentView(R.layout.details_activity)
        supportActionBar?.hide()

        // The "data" extra must hold an IntimationModel with a non-null id, because every later
        // read of the id uses !!.
        intimationModel = intent.getParcelableExtra<IntimationModel>("data")
        findViewById<CustomTextView>(R.id.title_view).text = intimationModel.vehicalNo


        // The list is filled before the adapter is built, so the first layout already shows the
        // entries.
        loadImagesList()

        val layoutManager = GridLayoutManager(this, 2)
        findViewById<RecyclerView>(R.id.gridView).setLayoutManager(layoutManager)

        // add divider decoration
        val mDividerItemDecoration = GridDividerDecoration(this)
        findViewById<RecyclerView>(R.id.gridView).addItemDecoration(mDividerItemDecoration)

        // get data and attach to grid adapter
        val adapterList = GridListAdapter(this, itemsList, ListItemClickListener())
        findViewById<RecyclerView>(R.id.gridView).setAdapter(adapterList)

        findViewById<ImageView>(R.id.back_btn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                onBackPressed()
            }
        })

        // Opens SignatureActivity for this intimation id. A RESULT_OK that comes back under
        // SignatureActivity.REQUEST_CODE closes this screen in onActivityResult.
        findViewById<CustomTextView>(R.id.next_btn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val bundle = Bundle()
                bundle.putString(SignatureActivity.INTIMATION_ID, intimationModel.id)
                SignatureActivity.start(this@DetailsActivity, bundle)
            }
        })

        // The add button sets openForAdd first, so a picked file is appended and does not
        // overwrite the selected cell.
        findViewById<ImageView>(R.id.add_btn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                openForAdd = true
                showOptionDialog()
            }
        })

    }

    /**
     * Returns true only when both storage read and camera are granted. Otherwise it asks for both
     * under code 111 and returns false, and onRequestPermissionsResult opens the dialog again once
     * both are granted.
     */
    private fun hasPermissions(): Boolean {
        if (ContextCompat.checkSelfPermission(this@DetailsActivity,
                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(this@DetailsActivity,
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
            return true
        ActivityCompat.requestPermissions(this,
            arrayOf<String>(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA), 111)
        return false
    }

    /**
     * Becomes false once any video entry exists or one has just been picked. After that the choice
     * sheet is skipped and the camera opens directly, so video is not offered again until a delete
     * sets the flag back to true.
     */
    var showVideoOption: Boolean = true
    /**
     * The caller must set openForAdd and, when filling a cell, selectedPosition before calling,
     * because the picked file is handled later with those values.
     */
    private fun showOptionDialog() {
        if (!hasPermissions())
            return;

        Log.e("showOptionDialog", " " + showVideoOption)
        if (!showVideoOption) {
            pickImageHelper = PickImageHelper(this, null, true, 800, 800, ImagePickListener())
            pickImageHelper!!.pickImageFromCamera()

        } else {
            val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val view = inflater.inflate(R.layout.image_option_dialog_layout, null, false)

            val dialog = BottomSheetDialog(this)
            dialog.setContentView(view)

            // The inflated view sits inside a container that the bottom sheet supplies. That
            // container is made transparent, so only the layout's own background is drawn.
            val frameLayout = view.parent as View
            frameLayout.setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent))

            // The two buttons of the shared option layout get new labels here. The one labelled
            // for video opens the gallery picker, which can also return video files.
            view.findViewById<TextView>(R.id.camera_btn).text = "Upload Photo"
            view.findViewById<TextView>(R.id.gallery_btn).text = "Upload Video"

            view.findViewById<TextView>(R.id.camera_btn)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        dialog.cancel()
                        pickImageHelper = PickImageHelper(this@DetailsActivity, null, true, 800, 800, ImagePickListener())
                        pickImageHelper!!.pickImageFromCamera()
                    }
                })

            view.findViewById<TextView>(R.id.gallery_btn)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        dialog.cancel()
                        openGallary()

                    }
                })

            view.findViewById<TextView>(R.id.cancel_btn)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        dialog.cancel()
                    }
                })

            dialog.show()

        }
    }

    /**
     * This has the same value as REQUEST_CODE. Here it only has to differ from
     * SignatureActivity.REQUEST_CODE and from the codes that fall through to pickImageHelper.
     */
    val GALLARY_CODE = 101

    /**
     * Asks for storage write, camera and audio permissions. Once they are granted it opens
     * GalleryActivity limited to one selection, and the chosen paths come back in onActivityResult
     * under GALLARY_CODE. If any are declined, no picker opens.
     */
    private fun openGallary() {

        askPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.CAMERA,Manifest.permission.RECORD_AUDIO) {
            //all permissions already granted or just granted
            val intent = Intent(this@DetailsActivity, GalleryActivity::class.java)
            intent.putExtra(GalleryActivity.KEY_MAX_SELECTION, 1)
            intent.putExtra(GalleryActivity.KEY_ALLOW_MULTIPLE,true)

            startActivityForResult(intent, GALLARY_CODE)

        }.onDeclined { e ->
            if (!e.hasDenied()) {
                e.hasForeverDenied()
            }

        }

    }



    /**
     * The register call is guarded because onResume runs again after every pause. Every resume
     * after the first reloads the stored list, so changes made while the screen was hidden show
     * up, such as status updates sent while it was unregistered.
     */
    override fun onResume() {
        super.onResume()
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        if (!firstUpdate) {
            loadImagesList()
            findViewById<RecyclerView>(R.id.gridView).adapter!!.notifyDataSetChanged()
        }
        firstUpdate = false
    }

    private fun loadImagesList() {
        // Signature entries are kept out of the grid. Any stored .mp4, uploaded or still local,
        // matched ignoring case, turns off the video option. This method never sets the flag back
        // to true.
        var items = MyApplication.instance.getUserPreferences().getIntimationUploadingList(intimationModel.id!!)
        // The list is cleared in place because the adapter holds this same list.
        itemsList.clear()
        for (model in items) {
            Log.e(TAG, " loadImagesList " + model.localUrl + "  ** " + model.imageUrl)
            if(!model.isSignature) {

                // Since && binds tighter than ||, this reads (imageUrl not empty and ending in
                // .mp4) or (localUrl ending in .mp4).
                if (!TextUtils.isEmpty(model.imageUrl) && model.imageUrl.endsWith(".mp4",true) ||
                    model.localUrl.endsWith(".mp4",true)) {
                    showVideoOption = false
                }
                itemsList.add(model)
            }
        }

        Log.e(TAG, " loadImagesList "+showVideoOption)
    }

    /**
     * Unregistering here means UPDATE_STATUS events sent while paused are lost. The reload in
     * onResume makes up for them.
     */
    override fun onPause() {
        super.onPause()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    /**
     * Runs on the main thread. It acts only on UPDATE_STATUS events whose extra equals this
     * intimation id, and their message must be an IntimationImageModel. The model's position is
     * used as the grid index, so with 4 cells, a model with position 4 or more is ignored. The
     * notify call is posted to the next pass of the main loop.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(eventMessage: EventMessage) {
        if (eventMessage.type == EventMessage.UPDATE_STATUS) {
            Log.e("TAG", "Event Generated!!  UPDATE_STATUS")
            if (intimationModel.id!! == eventMessage.extra as String) {
                var intimationImageModel = eventMessage.message as IntimationImageModel

                if (intimationImageModel.position < itemsList.size) {
                    itemsList.set(intimationImageModel.position, intimationImageModel)
                    Handler().post(Runnable { findViewById<RecyclerView>(R.id.gridView).adapter!!.notifyItemChanged(intimationImageModel.position) })
                }
            }
        }
    }


    /**
     * Back always leaves with RESULT_CANCELED and the slide-out animation.
     */
    override fun onBackPressed() {
        finishScreen(Activity.RESULT_CANCELED)
    }

    /**
     * overridePendingTransition is called after finish, so it sets the exit animation of this
     * screen.
     */
    private fun finishScreen(resultCode: Int) {
        setResult(resultCode)
        finish()
        overridePendingTransition(R.anim.nothing, R.anim.slide_out_to_right)
    }

    val TAG = "DetailsActivity"

    /**
     * Puts a picked file into the grid and starts its upload. When openForAdd is false, the file
     * fills itemsList[selectedPosition]: a photo is decoded, resized to 800 and saved as a copy,
     * while a .mp4 path is used as it is. When openForAdd is true, a new model is built, saved
     * into the stored list and appended. In every path the model gets the user's stored location
     * and two timestamps, is marked UPLOADING and is posted as TYPE_UPLOAD.
     */
    private fun performUploadAction(stringpath :String) {
        if (!openForAdd) {

            if(!stringpath.endsWith(".mp4", true)) {

                // Both !! here require the path to decode into a bitmap and the resize to return
                // one. A file that cannot be decoded throws at this point.
                var bitmap: Bitmap? = Constant.getBitmapFromPath(stringpath)
                var updatedBitmap =
                    Constant.getResizedBitmap(bitmap!!, 800)
                var file: File? = Constant.saveIntimationImage(
                    updatedBitmap!!,
                    "INT" + itemsList.get(selectedPosition).id
                )
                // The original path is set first and is replaced by the saved copy only when
                // saving returns a file, so a failed save still leaves a usable path.
                itemsList.get(selectedPosition).localUrl = stringpath

                if (file != null) {
                    Log.e(TAG, " FILE ** " + file.getPath())
                    itemsList.get(selectedPosition).localUrl = file.getPath()

                }

                itemsList.get(selectedPosition).laltitude =
                    MyApplication.instance.getUserPreferences().getUserLatitude()
                itemsList.get(selectedPosition).longitude =
                    MyApplication.instance.getUserPreferences().getUserLongitude()
                // createdAt uses the machine-readable pattern and formattedTime the display
                // pattern. Each takes its own System.currentTimeMillis() call.
                itemsList.get(selectedPosition).createdAt =
                    MyApplication.instance.getDate(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss")
                itemsList.get(selectedPosition).formattedTime =
                    MyApplication.instance.getDate(System.currentTimeMillis(), "dd-MMM-yyyy HH:mm:ss")

                // The status is set before notifying, so the cell is redrawn in its uploading
                // state. The TYPE_UPLOAD event then hands the model to the uploader.
                itemsList.get(selectedPosition).status = UPLOADING

                findViewById<RecyclerView>(R.id.gridView).adapter!!.notifyItemChanged(selectedPosition)

                Log.e(
                    "TAG",
                    "POSITION : " + itemsList.get(selectedPosition).position + ", SELECTED_POS : " + selectedPosition
                )

                EventBus.getDefault().post(
                    EventMessage(
                        EventMessage.TYPE_UPLOAD,
                        itemsList[selectedPosition]
                    )
                )
            }
            else{

                // Videos are neither resized nor copied: localUrl is the path the gallery
                // returned.
                val file = File(stringpath)

                Log.e(TAG, " FILE ** " + file.getPath())
                itemsList.get(selectedPosition).localUrl = file.getPath()

                itemsList.get(selectedPosition).laltitude =
                    MyApplication.instance.getUserPreferences().getUserLatitude()
                itemsList.get(selectedPosition).longitude =
                    MyApplication.instance.getUserPreferences().getUserLongitude()
                itemsList.get(selectedPosition).createdAt =
                    MyApplication.instance.getDate(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss")
                itemsList.get(selectedPosition).formattedTime =
                    MyApplication.instance.getDate(System.currentTimeMillis(), "dd-MMM-yyyy HH:mm:ss")

                itemsList.get(selectedPosition).status = UPLOADING

                findViewById<RecyclerView>(R.id.gridView).adapter!!.notifyItemChanged(selectedPosition)

                Log.e(
                    "TAG",
                    "POSITION : " + itemsList.get(selectedPosition).position + ", SELECTED_POS : " + selectedPosition
                )

                EventBus.getDefault().post(
                    EventMessage(
                        EventMessage.TYPE_UPLOAD,
                        itemsList.get(selectedPosition)
                    )
                )

            }
        } else {

            // The new typeId is one more than the largest numeric typeId in the stored list.
            // Entries that do not parse are skipped by the catch. Example: "0", "1", "5" and a
            // non-number give lastIndex 5 and a new typeId of "6". An empty list gives "0".
            val items = MyApplication.instance.getUserPreferences().getIntimationUploadingList(intimationModel.id!!)
            var lastIndex = -1
            for (model in items) {
                try {
                    val index = model.typeId.toInt()
                    if (index > lastIndex) {
                        lastIndex = index
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }

            val model = IntimationImageModel()
            // The new entry's position is the grid size before the append, which is its grid index
            // once it is added below.
            model.position = itemsList.size
            model.typeId = (lastIndex + 1).toString()
            model.intimationId = intimationModel.id!!
            model.localUrl = stringpath
            model.laltitude =
                MyApplication.instance.getUserPreferences().getUserLatitude()
            model.longitude =
                MyApplication.instance.getUserPreferences().getUserLongitude()
            model.createdAt =
                MyApplication.instance.getDate(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss")
            model.formattedTime =
                MyApplication.instance.getDate(System.currentTimeMillis(), "dd-MMM-yyyy HH:mm:ss")
            model.status = UPLOADING

            // insert before the last entry (the signature)
            (items as ArrayList<IntimationImageModel>).add(items.size - 1, model)
            MyApplication.instance.getUserPreferences().storeIntimationUploadingList(intimationModel.id!!, items)

            // The entry goes to the end of the grid, while the stored list places it just before
            // its last entry. The two indexes match when that last entry is the only one left out
            // of the grid.
            itemsList.add(model)
            findViewById<RecyclerView>(R.id.gridView).adapter!!.notifyItemInserted(itemsList.size - 1)
            findViewById<RecyclerView>(R.id.gridView).scrollToPosition(itemsList.size - 1)
            EventBus.getDefault().post(
                EventMessage(
                    EventMessage.TYPE_UPLOAD,
                    itemsList[itemsList.size - 1]
                )
            )
        }
    }

    /**
     * Results are routed by request code: a signature result under SignatureActivity.REQUEST_CODE,
     * gallery results under GALLARY_CODE, and every other code to the camera helper.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A RESULT_OK from SignatureActivity closes this screen with RESULT_OK as well.
        if (requestCode == SignatureActivity.REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            finishScreen(Activity.RESULT_OK)
        }
        else if(requestCode == GALLARY_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // The gallery returns its paths as the "images" string list, which must be present
                // when the result is RESULT_OK because data is force-unwrapped. isVideo is only
                // logged. Each path turns off the video option and is handled with the current
                // openForAdd and selectedPosition.
                var arraylist = data!!.getStringArrayListExtra("images")
                var isVideo = data.getBooleanExtra("isVideo",false)
                Log.e(TAG, " GALLARY_CODE Video Path : "+isVideo+"  "+arraylist?.size)
                if(arraylist!=null) {

                    for (stringpath in arraylist) {
                        showVideoOption = false
                        performUploadAction(stringpath)
                    }
                }
            }
            // Any cancel from the gallery shows this size message, whether or not a file was
            // chosen.
            if (resultCode == Activity.RESULT_CANCELED){
                Toast.makeText(this,"You can upload up to 50 mb video!!",Toast.LENGTH_SHORT).show()
            }
        }
        else {
            // The camera helper's results end in ImagePickListener.onImagePicked. This call does
            // nothing when no helper is active.
            pickImageHelper?.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>,
                                            grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Code 111 is the request sent by hasPermissions. Both permissions are checked again
        // instead of reading grantResults, and the dialog reopens only when both are granted.
        // Other codes go to the camera helper.
        if(requestCode == 111) {
            if (ContextCompat.checkSelfPermission(this@DetailsActivity,
                    Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this@DetailsActivity,
                    Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                showOptionDialog();
        }
        else
            pickImageHelper?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Deletes the file only if it exists. The result of delete is not checked.
     */
    fun deleteFileImage(url :String){
        val file = File(url)
        if(file.exists()){
            file.delete()
        }
    }

    /**
     * Handles the adapter's cell callbacks, each of which receives the cell's current grid index.
     */
    inner class ListItemClickListener : GridListAdapter.ItemClickListener{
        override fun onCancelClick(position: Int) {
            CustomDialog(this@DetailsActivity, object : CustomDialog.ConfirmDialogListener() {
                override fun onConfirm() {
                    // The cancel event carries the grid index and the entry's intimationId. It is
                    // sent only after the user confirms.
                    EventBus.getDefault().post(EventMessage(EventMessage.TYPE_CANCEL_UPLOAD, position ,itemsList.get(position).intimationId))
                }
            }).showConfirmDialog(null, "Do you want to cancel uploading ?")
        }

        override fun onItemClick(position: Int) {

            selectedPosition = position
            // An empty imageUrl marks a cell with nothing on the server, so a tap opens the picker
            // to fill it. Any other cell asks before deleting.
            if (itemsList[selectedPosition].imageUrl == "") {
                openForAdd = false
                showOptionDialog()
            } else {
                CustomDialog(this@DetailsActivity, object : CustomDialog.ConfirmDialogListener() {
                    override fun onConfirm() {
                        // An id of 0 means the entry has no server id to delete. The request
                        // passes position along, and DeleteImageListener receives it back as its
                        // result.
                        if (itemsList[position].id == 0) {
                            CustomDialog(this@DetailsActivity).showDialog("Failed to delete!!")
                        } else {
                            progressDialog = CustomProgressDialog(this@DetailsActivity)
                            progressDialog!!.displayDialog()
                            ServiceRequest(DeleteImageListener()).deleteIntimationImageRequest(position,itemsList[position].id.toString())
                        }
                    }
                }).showConfirmDialog(null, "Do you want to delete it ?")
            }
        }

        override fun onRetryClick(position: Int) {
            // The cell is marked uploading before the retry event is posted, so the grid
            // reflects it at once.
            itemsList.get(position).status = UPLOADING
            EventBus.getDefault().post(EventMessage(EventMessage.TYPE_RETRY_UPLOAD, itemsList.get(position)))
            findViewById<RecyclerView>(R.id.gridView).adapter!!.notifyItemChanged(position)
        }
    }




    /**
     * Runs when the delete request succeeds, and result is the grid index passed with the request.
     * An entry with a non-null backgroundImageUrl is reset to an empty cell in place. Any other
     * entry is removed from both lists, and the entries after it move up by one.
     */
    inner class DeleteImageListener : ApiResponseListener{
        override fun onCompleted(result: Any) {
            val index = result as Int
            progressDialog?.hideDialog()
            // The local file is deleted, and the fields are cleared so onItemClick treats the cell
            // as empty again. The stored list is then replaced at the same index.
            if(itemsList[index].backgroundImageUrl!=null){
                deleteFileImage(itemsList[index].localUrl)
                // Removing a video entry brings back the video choice in showOptionDialog.
                if(itemsList[index].imageUrl.contains(".mp4", true)||itemsList[index].localUrl.contains(".mp4", true)) {
                    showVideoOption = true
                }
                itemsList[index].id = 0
                itemsList[index].status = NOTHING
                itemsList[index].imageUrl = ""
                itemsList[index].localUrl = ""
                itemsList[index].formattedTime = ""
                (findViewById<RecyclerView>(R.id.gridView).adapter as  GridListAdapter).removeBitmap(index)

                findViewById<RecyclerView>(R.id.gridView).adapter!!.notifyItemChanged(index)
                // The grid index is also used as the index into the stored list.
                var items = MyApplication.instance.getUserPreferences().getIntimationUploadingList(itemsList[index].intimationId)
                (items as ArrayList<IntimationImageModel>).set(index,itemsList[index])
                MyApplication.instance.getUserPreferences().storeIntimationUploadingList(itemsList[index].intimationId,items)


            }else{
                if(itemsList[index].imageUrl.contains(".mp4", true)||itemsList[index].localUrl.contains(".mp4", true)) {
                    showVideoOption = true
                }
                var items = MyApplication.instance.getUserPreferences().getIntimationUploadingList(itemsList[index].intimationId)
                (items as ArrayList<IntimationImageModel>).removeAt(index)
                // The entries after the removed one move up by one and take their new index as
                // position; the signature after them keeps its own.
                for (i in index until itemsList.size - 1) {
                    // Example: with 5 cells and index 1, i runs from 1 to 3, so the cells at 2, 3
                    // and 4 get positions 1, 2 and 3 before the removal below.
                    items[i].position = i
                    itemsList[i + 1].position = i
                }
                MyApplication.instance.getUserPreferences().storeIntimationUploadingList(itemsList[index].intimationId,items)
                // Thumbnails are cached by index, so those of the moved cells are loaded again.
                for (i in index until itemsList.size)
                    (findViewById<RecyclerView>(R.id.gridView).adapter as  GridListAdapter).removeBitmap(i)
                itemsList.removeAt(index)
                findViewById<RecyclerView>(R.id.gridView).adapter!!.notifyItemRemoved(index)
                // The moved cells are bound again, so their listeners report their new index.
                findViewById<RecyclerView>(R.id.gridView).adapter!!.notifyItemRangeChanged(index, itemsList.size - index)

            }
        }

        /**
         * On failure, the list and grid stay as they were, and the server message is shown.
         */
        override fun onError(errorMessage: String) {
            progressDialog?.hideDialog()
            CustomDialog(this@DetailsActivity).showDialog(errorMessage)
        }

    }

    /**
     * Receives the camera helper's result. The helper is dropped first, so later results are not
     * routed to it.
     */
    private inner class ImagePickListener : PickImageHelper.OnImagePickListener {

        override fun onImagePicked(imagePath: String?) {
            pickImageHelper = null

            if (imagePath != null){
                // The image size is read only for the log line.
                val size = SizeFromImage(imagePath)
                Log.e("TAG", "IMAGE SIZE : " + File(imagePath).length()+"   -->  "+size.width()+" : "+size.height())
                performUploadAction(imagePath)
            }
            else
                Toast.makeText(this@DetailsActivity, "Try Again", Toast.LENGTH_SHORT).show()
        }

    }

    /**
     * Needs at least one stored entry, because the last index is read directly and an empty list
     * throws. Every entry except the last must be UPLOADED, and so must the last one. Example:
     * three uploaded photos and a last entry still UPLOADING give "Please upload Signature".
     */
    private fun performSubmit(){

        var items = MyApplication.instance.getUserPreferences().getIntimationUploadingList(intimationModel.id!!)
        var isImageAllUploaded: Boolean = true
        for (i in 0 until (items.size-1)) {
            if(items[i].status != UPLOADED){
                isImageAllUploaded = false
                break
            }
        }
        var isSign : Boolean = false
        if(items[items.size-1].status == UPLOADED){
            isSign = true
        }

        if(isImageAllUploaded && isSign){
            CustomDialog(this, object : CustomDialog.ConfirmDialogListener() {
                override fun onConfirm() {
                    progressDialog = CustomProgressDialog(this@DetailsActivity)
                    progressDialog!!.displayDialog()
                    // Closing goes through the service, and CloseIntimationListener handles the
                    // reply.
                    ServiceRequest(CloseIntimationListener()).closeIntimationRequest(intimationModel.id!!)
                }
            }).showConfirmDialog(null, "Do you want to submit ?")

        }
        else{
            if(!isImageAllUploaded){
                CustomDialog(this).showDialog("Please upload all images")
            }
            else{
                CustomDialog(this).showDialog("Please upload Signature")
            }
        }
    }

    /**
     * Deletes the local file of every stored entry that has a non-empty localUrl pointing to an
     * existing file.
     */
    private fun clearLocalImages(){
        var items = MyApplication.instance.getUserPreferences().getIntimationUploadingList(intimationModel.id!!)
        for (model in items) {
            if(model.localUrl!="" && File(model.localUrl).exists())
                File(model.localUrl).delete()
        }
    }

    /**
     * On success, local files are deleted before the stored list is replaced with an empty one,
     * because clearLocalImages reads that list to find them. The screen then closes with
     * RESULT_OK. On error, everything is kept and the message is shown.
     */
    private inner class CloseIntimationListener : ApiResponseListener {
        override fun onCompleted(result: Any) {
            progressDialog?.hideDialog()

            clearLocalImages()

            MyApplication.instance.getUserPreferences().storeIntimationUploadingList(intimationModel.id!!,
                ArrayList<IntimationImageModel>())

            finishScreen(Activity.RESULT_OK)

        }

        override fun onError(errorMessage: String) {
            progressDialog?.hideDialog()
            CustomDialog(this@DetailsActivity).showDialog(errorMessage)
        }
    }



}
