/*
 * Builds the image folder path under external storage on every read.
 */
package com.pribezo.autoexpert.utils

import android.os.Environment

object AppConstants {
    val tempImageLocation: String
        get() = Environment.getExternalStorageDirectory().toString() + "/AutoExpert/Images"
}
