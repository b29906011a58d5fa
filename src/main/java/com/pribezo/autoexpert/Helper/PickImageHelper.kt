/*
 * Lets a screen pick an image from the camera or from a document chooser, scale it through
 * ImageCompression and report the resulting path to the OnImagePickListener. On API 23 and up,
 * each flow first checks the storage-write permission. When that permission is missing, a request
 * is made and the flow stops until onRequestPermissionsResult restarts it. The host must forward
 * its onActivityResult and onRequestPermissionsResult calls here: results arrive on the Activity
 * when forActivity is true, and on requestContext otherwise. currentImagePath carries the capture
 * file from cameraAction to the result, and tempPath marks a source file that
 * CompressCompleteListener deletes once a different compressed file exists.
 */
package com.pribezo.autoexpert.Helper

import android.Manifest
import android.app.Activity
import android.app.Fragment
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.MediaStore
import android.support.annotation.RequiresApi
import android.support.design.widget.BottomSheetDialog
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider
import android.support.v4.provider.DocumentFile
import android.util.Log
import android.view.LayoutInflater
import android.view.View

import com.pribezo.autoexpert.R
import com.pribezo.autoexpert.customdialogs.CustomDialog
import com.pribezo.autoexpert.utils.AppConstants
import kotlinx.android.synthetic.main.image_option_dialog_layout.view.*

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

/**
 * imageWidth and imageHeight, 800 by default, are the target size given to every resize and also
 * the threshold that decides whether a capture is resized at all.
 */
class PickImageHelper(val context: Context,
                      private val requestContext: Fragment?,
                      private val forActivity: Boolean,
                      val imageWidth: Int = 800,
                      val imageHeight: Int = 800,
                      val onImagePickListener: OnImagePickListener) {

    /**
     * The two permission request codes tell onRequestPermissionsResult which flow to rerun after
     * the grant, so they must differ from each other and from the activity request codes below.
     */
    private val WRITE_EXTERNAL_REQUEST_CAMERA = 11111
    private val WRITE_EXTERNAL_REQUEST_GALLERY = 11112

    private val GET_IMAGE_REQUEST = 1112
    private val IMAGE_CAPTURE_REQUEST = 1113
    /**
     * Set by cameraAction before the camera starts and replaced by the compressed path in
     * CompressCompleteListener; while it is null, capture results are ignored.
     */
    private var currentImagePath: String? = null

    interface OnImagePickListener {
        fun onImagePicked(imagePath: String?)
    }

    var tempPath: String? = null

    /**
     * With camera true the bottom sheet offers both sources; with false the chooser opens directly
     * and no dialog is shown.
     */
    fun pickImage(camera: Boolean = false) {
        if (camera) {
            showOptionDialog()
        } else {
            galleryAction()
        }
    }

    /**
     * Starts the capture flow directly, skipping the option sheet.
     */
    fun pickImageFromCamera() {
        cameraAction()
    }

    private fun showOptionDialog() {
        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)
                as LayoutInflater
        val layout = layoutInflater.inflate(R.layout.image_option_dialog_layout, null, false)
        val mBottomSheetDialog = BottomSheetDialog(context)
        mBottomSheetDialog.setContentView(layout)
        val parent = layout.parent as View
        // Clearing the sheet container's background lets the inflated layout's own background show
        // through.
        parent.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent))
        layout.camera_btn.setOnClickListener {
            mBottomSheetDialog.cancel()
            cameraAction()
        }
        layout.gallery_btn.setOnClickListener {
            mBottomSheetDialog.cancel()
            galleryAction()
        }
        layout.cancel_btn.setOnClickListener { mBottomSheetDialog.cancel() }
        mBottomSheetDialog.show()
    }

    /**
     * Returns true only when storage write is already granted; otherwise it asks through the
     * Activity or the Fragment, with a request code chosen by camera, and returns false so the
     * caller stops and waits for onRequestPermissionsResult.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    private fun askPermission(camera: Boolean = true): Boolean {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (camera) {
                if (forActivity) {
                    ActivityCompat.requestPermissions(context as Activity,
                            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                            WRITE_EXTERNAL_REQUEST_CAMERA)
                } else {
                    requestContext!!.requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                            WRITE_EXTERNAL_REQUEST_CAMERA)
                }
            } else {
                if (forActivity) {
                    ActivityCompat.requestPermissions(context as Activity,
                            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                            WRITE_EXTERNAL_REQUEST_GALLERY)
                } else {
                    requestContext!!.requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                            WRITE_EXTERNAL_REQUEST_GALLERY)
                }
            }
            return false
        }
        return true
    }

    private fun cameraAction() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!askPermission()) {
                return
            }
        }
        // createTempFile adds a random number between this prefix and the .jpg suffix, so two
        // captures within the same second still get distinct files.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date()) + "_JPEG"
        val storageDir = File(AppConstants.tempImageLocation)
        storageDir.mkdirs()
        // The empty file exists before the camera runs; a cancelled or failed capture deletes it
        // again in onActivityResult.
        val image = File.createTempFile(timeStamp, ".jpg", storageDir.absoluteFile)
        currentImagePath = image.absolutePath

        // The camera app writes through a content URI from FileProvider rather than a raw path;
        // the authority has to match a provider declared in the manifest.
        val photoURI = FileProvider.getUriForFile(context,
                        "com.tharautoexpert.provider", //(use your app signature + ".provider" )
                        image)

        val mImageCaptureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        mImageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI) //set the image file name
        // On API 21 and lower the URI is also placed in clipData with read and write grant flags,
        // so the camera app is given access to the file.
        if (android.os.Build.VERSION.SDK_INT <= 21) {
            mImageCaptureIntent.clipData = ClipData.newRawUri("", photoURI)
            mImageCaptureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        if (forActivity) {
            (context as Activity).startActivityForResult(mImageCaptureIntent, IMAGE_CAPTURE_REQUEST)
        } else {
            requestContext!!.startActivityForResult(mImageCaptureIntent, IMAGE_CAPTURE_REQUEST)
        }
    }

    private fun galleryAction() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!askPermission(false)) {
                return
            }
        }
        val mGetImageIntent = Intent()
        mGetImageIntent.type = "image/*"
        mGetImageIntent.action = Intent.ACTION_GET_CONTENT

        if (forActivity) {
            (context as Activity).startActivityForResult(
                    Intent.createChooser(mGetImageIntent, "Select Picture"),
                    GET_IMAGE_REQUEST)
        } else {
            requestContext!!.startActivityForResult(
                    Intent.createChooser(mGetImageIntent, "Select Picture"),
                    GET_IMAGE_REQUEST)
        }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only a successful pick is handled; a cancelled chooser falls through every branch and
        // the listener is never called.
        if (requestCode == GET_IMAGE_REQUEST && resultCode == Activity.RESULT_OK) {
            val uri = data?.data
            // Documents served by Google apps are handled by DownloadDriveImage
            if (uri.toString().contains("com.google.android")) {
                val documentFile = DocumentFile.fromSingleUri(context, uri!!)
                DownloadDriveImage(context, DownloadCompletionListener()).handleDocumentFromDrive(documentFile!!)
            } else {
                // The picked file is the user's own: it is not put in tempPath, which is deleted.
                val path = FilePath.getFilePath(context, uri)
                ImageCompression(context,
                        CompressCompleteListener()).resizeImageFile(File(path),
                        imageWidth, imageHeight)
            }
        } else if (requestCode == IMAGE_CAPTURE_REQUEST && currentImagePath != null) {
            // A helper made anew after the process was killed has no capture path: the result is
            // dropped.
            if (resultCode == Activity.RESULT_OK) {
                val imagePath = currentImagePath
                // A capture is resized only when both dimensions exceed the target; with 800 by
                // 800, a 3000x2000 photo is resized, while 3000x600 is passed on unchanged.
                val size = SizeFromImage(imagePath)
                Log.e("TAG", "IMAGE SIZE : " + File(imagePath).length() + "   -->  "
                        + size.width() + " : " + size.height())
                if (size.width() > imageWidth && size.height() > imageHeight) {
                    // Marking the capture as tempPath makes CompressCompleteListener delete the
                    // full-size original once a different compressed file has been written.
                    tempPath = imagePath
                    ImageCompression(context, CompressCompleteListener()).resizeImageFile(
                            File(imagePath),
                            imageWidth, imageHeight)
                } else {
                    onImagePickListener.onImagePicked(imagePath)
                }
            } else {
                // On cancel or failure this removes the empty file that cameraAction created, and
                // the listener is not called.
                val imagePath = currentImagePath!!
                if (File(imagePath).exists()) {
                    File(imagePath).delete()
                }
            }
        }
    }

    /**
     * Only the first grant result is read, since each request asks for the single storage
     * permission; a denial ends the flow without any callback.
     */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == WRITE_EXTERNAL_REQUEST_CAMERA) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                cameraAction()
            }
        } else if (requestCode == WRITE_EXTERNAL_REQUEST_GALLERY) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                galleryAction()
            }
        }
    }

    /**
     * Called with the file written by compression, or null when it failed. tempPath holds the
     * source file; it is deleted only when compression produced a different file, and is then
     * cleared so a later result cannot delete it again.
     */
    private inner class CompressCompleteListener : ImageCompression.CompleteListener {
        override fun onComplete(filePath: String?) {
            // The compressed path replaces the capture path, so a later capture result cannot see
            // the old file.
            currentImagePath = filePath
            if (tempPath != null) {
                if (currentImagePath != null && tempPath != currentImagePath) {
                    val file = File(tempPath!!)
                    if (file.exists())
                        file.delete()
                }
                tempPath = null
            }
            onImagePickListener.onImagePicked(currentImagePath)
        }
    }

    private inner class DownloadCompletionListener : DownloadDriveImage.OnDownloadCompletedListener {
        override fun onCompleted(imagePath: String) {
            // The downloaded copy belongs to the app, so it is marked as tempPath and deleted once
            // compression produces a different file.
            tempPath = imagePath
            ImageCompression(context, CompressCompleteListener()).resizeImageFile(File(imagePath), imageWidth, imageHeight)
        }

        override fun onError() {
            // A failed download shows a dialog, and the pick listener is never called.
            CustomDialog(context).showDialog("Download Failed")
        }
    }
}
