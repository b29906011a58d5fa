package com.pribezo.autoexpert.Helper

import android.content.Context
import android.net.Uri
import android.provider.MediaStore

object FilePath {

    /**
     * The path of a "file" uri, or the _data column of a content uri; null when there is none.
     */
    fun getFilePath(context: Context, uri: Uri?): String? {
        if (uri == null)
            return null
        if ("file".equals(uri.scheme, true))
            return uri.path
        context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst())
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA))
        }
        return null
    }
}
