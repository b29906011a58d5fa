/*
 * Lets the user choose videos from the device's media store. onCreate sets up a VideoFragment from
 * the intent's extras and commits it at once. onPostCreate queries the videos, newest first, and
 * hands them to the fragment, and the Done button calls the fragment's cropImage. The fragment
 * gets this activity through setImagePickActivity and reports back through onFinishScreen, which
 * sets the result and finishes.
 */
package com.norroro.imagepickerlib

import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.TextView
import android.widget.Toast
import java.util.ArrayList

/**
 * Lists the device's videos in a VideoFragment. Done returns the chosen path(s) under "images"
 * with "isVideo"; back finishes with RESULT_CANCELED.
 */
class GalleryActivity : AppCompatActivity() {
    /**
     * Extras read in onCreate from the starting intent.
     */
    companion object {
        const val KEY_MAX_SELECTION = "max_selection"
        const val KEY_ALLOW_MULTIPLE = "allow_multiple"
    }

    private val videoFragment = VideoFragment()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.gallery_activity)
        supportActionBar?.hide()
        videoFragment.setImagePickActivity(this)
        videoFragment.multipleSelection = intent.getBooleanExtra(KEY_ALLOW_MULTIPLE, false)
        // Without the extra, the fragment's own maxSelection stays in force.
        videoFragment.maxSelection = intent.getIntExtra(KEY_MAX_SELECTION, videoFragment.maxSelection)
        // replace also drops a fragment restored after a configuration change.
        supportFragmentManager.beginTransaction().replace(R.id.gallery_container, videoFragment).commitNow()
        findViewById<TextView>(R.id.gallery_done).setOnClickListener {
            videoFragment.cropImage()
        }
    }

    // The fragment's view is created in onStart, so the list is given to it here.
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        val videos = loadVideos()
        // On an empty list the fragment is never notified and Done is hidden.
        if (videos.isEmpty()) {
            findViewById<TextView>(R.id.gallery_done).visibility = View.GONE
            Toast.makeText(this, "No videos found", Toast.LENGTH_SHORT).show()
        } else {
            videoFragment.notifyList(videos)
        }
    }

    /**
     * Public so the fragment can end the screen; its code and intent reach the caller unchanged.
     */
    fun onFinishScreen(resultCode: Int, intent: Intent) {
        setResult(resultCode, intent)
        finish()
    }

    private fun loadVideos(): ArrayList<ImageFile> {
        val list = ArrayList<ImageFile>()
        // Only the DATA column is read, newest DATE_ADDED first. A null cursor gives an empty
        // list, rows with a null path are skipped, and use closes the cursor even when a read
        // throws.
        val cursor = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                arrayOf(MediaStore.Video.Media.DATA), null, null,
                MediaStore.Video.Media.DATE_ADDED + " DESC") ?: return list
        cursor.use {
            val column = it.getColumnIndexOrThrow(MediaStore.Video.Media.DATA)
            while (it.moveToNext()) {
                val path = it.getString(column)
                if (path != null) {
                    list.add(ImageFile(path))
                }
            }
        }
        return list
    }
}
