/*
 * Decodes an image file through Glide at a requested size and writes the bitmap as a JPEG at
 * quality 90 to a new timestamped file in AppConstants.tempImageLocation. resizeImageFile only
 * starts the load. The result arrives later through CustomTarget callbacks, and
 * CompleteListener.onComplete receives either the written file's absolute path or null when the
 * load fails.
 */
package com.pribezo.autoexpert.Helper

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.util.Log
import com.pribezo.autoexpert.utils.AppConstants
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.transition.Transition
import java.io.File
import java.io.FileOutputStream

class ImageCompression(
    private val context: Context,
    private val completeListener: CompleteListener
) {
    fun resizeImageFile(file: File, width: Int, height: Int) {
        val tempImageLoc = AppConstants.tempImageLocation
        // Creates the temp folder on first use, so the outputStream call below can create the
        // file.
        if (!File(tempImageLoc).exists()) File(tempImageLoc).mkdirs()
        val outputFile = File(tempImageLoc + "/IMG_${System.currentTimeMillis()}.jpg")
        val quality = 90 // 0-100, 100 being the best quality
        val outputFormat: Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG

        Glide
            .with(context)
            .asBitmap()
            .apply(RequestOptions().override(width, height))
            .load(file)
            .into(object : CustomTarget<Bitmap>() {
                override fun onLoadFailed(errorDrawable: Drawable?) {
                    Log.e("IMAGE_COMPRESS", "onLoadFailed")
                    // The file is only written on success, so this removes a leftover with the
                    // same name.
                    if (outputFile.exists()) outputFile.delete()
                    completeListener.onComplete(null)
                }

                override fun onResourceReady(
                    resource: Bitmap,
                    transition: Transition<in Bitmap>?
                ) {
                    Log.e("IMAGE_COMPRESS", "onResourceReady")
                    // Creates the file, or empties it if it already exists.
                    val fileOutputStream: FileOutputStream = outputFile.outputStream()
                    resource.compress(
                        outputFormat,
                        quality,
                        fileOutputStream
                    )
                    fileOutputStream.flush()
                    fileOutputStream.close()
                    completeListener.onComplete(outputFile.absolutePath)
                }
            })
    }

    interface CompleteListener {
        fun onComplete(filePath: String?)
    }
}
