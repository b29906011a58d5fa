package com.pribezo.autoexpert.Helper

import android.graphics.BitmapFactory

/**
 * Reads only the bounds of the image file; both sides are -1 when it can't be decoded.
 */
class SizeFromImage(path: String?) {
    private val options = BitmapFactory.Options()

    init {
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(path, options)
    }

    fun width(): Int = options.outWidth

    fun height(): Int = options.outHeight
}
