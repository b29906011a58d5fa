package com.pribezo.autoexpert.Helper

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.pribezo.autoexpert.utils.AppConstants
import java.io.File
import java.io.FileOutputStream

object Constant {

    /**
     * Null when the file can't be decoded.
     */
    fun getBitmapFromPath(path: String): Bitmap? {
        return BitmapFactory.decodeFile(path)
    }

    /**
     * Scales the longer side down to maxSize and the other by the same ratio; a bitmap that
     * already fits is returned as it is.
     */
    fun getResizedBitmap(bitmap: Bitmap, maxSize: Int): Bitmap {
        val width = bitmap.width
        val height = bitmap.height
        if (width <= maxSize && height <= maxSize)
            return bitmap
        return if (width >= height)
            Bitmap.createScaledBitmap(bitmap, maxSize, Math.max(1, height * maxSize / width), true)
        else
            Bitmap.createScaledBitmap(bitmap, Math.max(1, width * maxSize / height), maxSize, true)
    }

    /**
     * Writes the bitmap as a JPEG under the temp image location. The millisecond suffix keeps two
     * saves with the same name apart. Null when the file can't be written.
     */
    fun saveIntimationImage(bitmap: Bitmap, name: String): File? {
        return try {
            val dir = File(AppConstants.tempImageLocation)
            dir.mkdirs()
            val file = File(dir, name + "_" + System.currentTimeMillis() + ".jpg")
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            file
        } catch (e: Exception) {
            null
        }
    }
}
