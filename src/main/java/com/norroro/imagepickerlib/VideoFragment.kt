/*
 * Shows a grid of video files and plays the chosen one in a VideoView, with an optional
 * multi-selection capped at maxSelection. Taps go through ListItemClickListener to selectImage,
 * which picks fileUrl and calls playVideo; playback errors add the path to failedPath and empty
 * fileUrl. cropImage reads fileUrl or selectedImagesList, checks each file's size and duration,
 * and passes the paths to the GalleryActivity given by setImagePickActivity. notifyList needs the
 * view from onCreateView and a non-empty list, since it reads imagesList[0].
 */
package com.norroro.imagepickerlib

import android.app.Activity
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.GridLayoutManager
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.MediaController
import android.widget.Toast

import com.bumptech.glide.Glide

import java.io.File
import java.util.ArrayList
import java.util.HashSet
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.fragment_video.view.*

class VideoFragment : Fragment() {
    // Kept equal to selectedImagesList.size by the add and remove steps in onItemClick.
    private var noOfSelection = 0
    private val TAG = "VideoFragment"
    // Starts at 0, the item whose path notifyList first puts in fileUrl.
    private var curentPosition = 0
    private var imagesList = ArrayList<ImageFile>()
    private var fileUrl: String? = null
    var multipleSelection: Boolean = false
    private var imagePickActivity: GalleryActivity? = null
    private var selectedImagesList = ArrayList<String>()
    private var scale = true
    var maxSelection = 5
    private lateinit var fragmentView: View
    private var mediaController: MediaController? = null
    // Replaced in the info listener by the VideoView's own player, so onPause and selectImage stop
    // the one actually playing.
    private var mPlayer: MediaPlayer = MediaPlayer()
    // Paths that raised a playback error; entries are never removed, so a failed video stays
    // refused for the life of the fragment.
    private val failedPath: HashSet<String> = HashSet()

    fun setImagePickActivity(imagePickActivity: GalleryActivity) {
        this.imagePickActivity = imagePickActivity
    }

    override fun onPause() {
        // Stops and resets only while playing; a paused player is left as is.
        if (mPlayer.isPlaying) {
            mPlayer.stop()
            mPlayer.reset()
        }
        super.onPause()
    }

    override fun onDestroy() {
        // Releases whichever player mPlayer holds at this point.
        mPlayer.release()
        super.onDestroy()
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_video, container, false)
        fragmentView=view
        mediaController=MediaController(activity!!)
        fragmentView.list_view.layoutManager = GridLayoutManager(activity!!, 3)
        fragmentView.list_view.addItemDecoration(EqualSpacingItemDecoration(3, 2, false, 0))
        // The adapter shares the imagesList instance, so appends in notifyList and checked flags
        // set on click show after the notify calls.
        fragmentView.list_view.adapter = GalleryVideoAdapter(activity!!, imagesList, ListItemClickListener(), 0)
        // Replays fileUrl and hides the thumbnail and play icon that the error path and failed
        // selections make visible.
        fragmentView.im_video.setOnClickListener {
            fragmentView.selected_image.visibility = View.GONE
            fragmentView.im_video.visibility = View.GONE
            playVideo()
        }
        return fragmentView
    }

    fun cropImage() {
        // A failed playback leaves fileUrl empty.
        if(failedPath.contains(fileUrl) || TextUtils.isEmpty(fileUrl)){
            Toast.makeText(activity!!,"This video can't play. Select another", Toast.LENGTH_SHORT).show()
            return
        }
        val intent = Intent()
        val paths = ArrayList<String>()
        if(selectedImagesList.isEmpty()){
            paths.add(fileUrl!!)
        }else {
            for ( image in selectedImagesList) {
                paths.add(image)
            }
        }
        // Each path to be returned is checked.
        for (path in paths) {
            // size in megabytes
            if (((File(path).length()/1024).toDouble() / 1024)>20) {
                Toast.makeText(activity!!,"File size should be less than 20 mb.",Toast.LENGTH_SHORT).show()
                return
            }  else if(getFileDuration(path)>=1){
                Toast.makeText(activity!!,"File duration should be less than 1 minute.", Toast.LENGTH_SHORT).show()
                return
            }
        }
        intent.putExtra("images", paths)
        intent.putExtra("isVideo", true)
        // Nothing is delivered if setImagePickActivity was never called.
        imagePickActivity?.onFinishScreen(Activity.RESULT_OK, intent)
    }

    private fun selectImage(position: Int) {

        // Tapping the item already current does nothing, so the playing video is not restarted.
        if (curentPosition == position) {
            return
        }
        curentPosition = position
        // With any checked items, the last one checked plays no matter which item was tapped; for
        // checked [a, b] a tap on c still plays b.
        val url = if(selectedImagesList.isNotEmpty()) selectedImagesList[selectedImagesList.size-1] else imagesList[position].path
        if (!TextUtils.isEmpty(fileUrl) && mPlayer.isPlaying) {
            mPlayer.stop()
            mPlayer.reset()
        }
      // A known failed path is shown as a thumbnail with the play icon instead of being played
      // again.
      if(failedPath.contains(url)){
          fileUrl = url
          fragmentView.selected_image.visibility = View.VISIBLE
          fragmentView.im_video.visibility = View.VISIBLE
          Toast.makeText(activity!!,"This video can't play. Select another", Toast.LENGTH_SHORT).show()
      }else {
          fileUrl = url
          fragmentView.selected_image.visibility  = View.GONE
          fragmentView.im_video.visibility = View.GONE
          playVideo()
      }
        // Runs in both branches, so the preview image always matches fileUrl even while hidden.
        Glide.with(activity!!)
                .load(File(fileUrl))
                .into(fragmentView.selected_image)
    }

    private fun playVideo() {
        fragmentView.videoView.setVideoPath(fileUrl)
        fragmentView.videoView.setMediaController(mediaController)
        fragmentView.videoView.start()
        fragmentView.videoView.setOnErrorListener { _, _, _ ->
            false
        }
        // The progress bar is hidden only once the video is prepared.
        fragmentView.videoView.setOnPreparedListener { _ ->
            fragmentView.progress_bar.visibility = View.GONE
            Log.e(TAG, "isReady to play")
        }
        // This replaces the listener set just above, since a VideoView keeps only one error
        // listener. The failed path goes into failedPath and fileUrl is emptied, so later
        // selection and cropImage refuse it.
        fragmentView.videoView.setOnErrorListener { _, _, _ ->
            failedPath.add(fileUrl!!)
            fileUrl=""
            fragmentView.selected_image.visibility  = View.VISIBLE
            fragmentView.im_video.visibility = View.VISIBLE
            // Returning false lets VideoView go on with its own error handling.
            false
        }
        fragmentView.videoView.setOnInfoListener { mp, _, _ ->
            Log.e(TAG, "onInfo")
            mPlayer = mp!!
            // Returning true marks the info event as handled.
            true
        }
    }

    private inner class ListItemClickListener : GalleryVideoAdapter.ItemClickListener {
        override fun onItemClick(position: Int) {

            // In single mode no checked flag changes; only selectImage runs.
            if (multipleSelection) {
                if(imagesList[position].checked==0){
                    // noOfSelection tracks the size of selectedImagesList, which is capped at
                    // maxSelection.
                    if( noOfSelection== maxSelection){
                        Toast.makeText(activity!!,"Max images selected.", Toast.LENGTH_SHORT).show()
                        return
                    }
                    imagesList[position].checked=1
                    selectedImagesList.add(imagesList[position].path)
                    noOfSelection++
                }else {
                    imagesList[position].checked = 0
                    // Removes the first entry equal to this path.
                    selectedImagesList.remove(imagesList[position].path)
                    noOfSelection--
                }
                fragmentView.list_view.adapter!!.notifyItemChanged(position)
            }
            selectImage(position)
            // Expands the app bar so the player is in view after a tap.
            fragmentView.app_bar_view.setExpanded(true)
        }
    }
    // Appends to the current items instead of replacing them, then resets fileUrl and the
    // thumbnail to the first item of the whole list.
    fun notifyList(list: ArrayList<ImageFile>) {
        for (s in list) {
            imagesList.add(s)
        }
        fragmentView.list_view.adapter!!.notifyDataSetChanged()
        fileUrl = imagesList[0].path
        Glide.with(activity!!)
                .load(File(imagesList[0].path))
                .into(fragmentView.selected_image)
    }
    // Returns the video's length in whole minutes, rounded down, from the duration metadata in
    // milliseconds; the finally block releases the retriever even when setDataSource or the parse
    // throws.
    fun getFileDuration(path: String):Long{
        val mmr = MediaMetadataRetriever()
        try {
            mmr.setDataSource(context, Uri.fromFile(File(path)))
            val durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            val millSecond = durationStr.toLong()
            val minutes = TimeUnit.MILLISECONDS.toMinutes(millSecond)
            val second = TimeUnit.MILLISECONDS.toSeconds(millSecond)
            Log.e(TAG,"DURATION "+ durationStr +" "+millSecond+"  "+minutes +" "+ second)
            return minutes
        } finally {
            mmr.release()
        }
    }
}
