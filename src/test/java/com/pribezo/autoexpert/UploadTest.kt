/*
 * Robolectric tests of slot uploads from the details screen against an InspectionServer, using the
 * helpers inherited from SlotTest to fill slot 0 by photo or video, wait on the stored slot's
 * status and check both the cell and the server's copy of the slots. The app reaches the server
 * through the "api.server" system property, so a test that stops the server or points the property
 * elsewhere must set it back to server.url() before the next upload is expected to land. The
 * statuses waited on are 0 for an empty slot, 1 while an upload runs and 2 after it fails; 3 is
 * waited for before the server copy is checked.
 */
package com.pribezo.autoexpert

import android.app.Activity
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import android.widget.VideoView
import com.norroro.imagepickerlib.GalleryActivity
import com.pribezo.autoexpert.api.ApiResponseListener
import com.pribezo.autoexpert.api.UploadRequest
import com.pribezo.autoexpert.models.IntimationImageModel
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import server.InspectionServer
import java.io.File
import java.io.RandomAccessFile
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URL

class UploadTest : SlotTest() {

    /**
     * Port 0 lets the system pick a free port, so the URL changes; both the server field, which
     * assertOnServer reads, and the property the app reads must be replaced.
     */
    private fun restartServer() {
        server = InspectionServer.start(0)
        System.setProperty("api.server", server.url())
    }

    /** The upload fails: the server is gone. */
    private fun failedPhoto() {
        openDetails()
        // Stopped after the details screen is open but before the photo is taken, so it is the
        // upload that meets the missing server.
        server.stop()
        tap(0)
        takePhoto()
        waitFor { stored[0].status == 2 && shown(0, R.id.retry_view) }
    }

    private fun assertOnServer(position: Int) {
        assertTrue(stored[position].imageUrl.startsWith(server.url().removeSuffix("/api") + "/files/"))
        assertEquals(stored[position].imageUrl, serverSlots().getJSONObject(position).getString("image_url"))
    }

    @Test
    fun photoIsResizedAndUploaded() {
        openDetails()
        tap(0)
        takePhoto()
        waitUploaded(0)
        assertFalse(shown(0, R.id.uploading_progress_view))
        assertFalse(shown(0, R.id.retry_view))
        assertEquals(stored[0].formattedTime, timeText(0))
        assertOnServer(0)
        // The image is fetched back from its URL, so the size checked is what the server received,
        // not the local capture.
        val uploaded = File.createTempFile("uploaded", ".jpg")
        uploaded.writeBytes(URL(stored[0].imageUrl).readBytes())
        assertEquals("800x599", size(uploaded))
    }

    @Test
    fun videoWithinTheLimitsIsUploaded() {
        openDetails()
        val video = File(Environment.getExternalStorageDirectory(), "DCIM/clip.MP4")
        video.parentFile!!.mkdirs()
        // 21 shl 20 bytes is 21 MiB, above the 20 mb limit, so the first tap on done is refused
        // for size.
        RandomAccessFile(video, "rw").use { it.setLength(21L shl 20) }
        // Two paths are listed so the gallery shows two items and a second tick can be tried;
        // other.mp4 is only listed and never written.
        PathProvider.paths = listOf(video.path, File(video.parent, "other.mp4").path)
        Robolectric.buildContentProvider(PathProvider::class.java).create(MediaStore.AUTHORITY)

        tap(0)
        val button = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.gallery_btn)
        assertEquals("Upload Video", button.text.toString())
        button.performClick()
        // The started intent is kept so results can later be fed back to the details screen with
        // receiveResult.
        val start = shadowOf(details).nextStartedActivity
        val gallery = open(GalleryActivity::class.java, start)
        val done = gallery.findViewById<View>(R.id.gallery_done)
        // The details screen asks for one video: a second tick is refused.
        val videos = gallery.findViewById<RecyclerView>(R.id.list_view)
        waitFor { videos.findViewHolderForAdapterPosition(1) != null }
        videos.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        videos.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertEquals("Max images selected.", ShadowToast.getTextOfLatestToast())
        // The duration is read in milliseconds: 90_000 is 90 seconds and fails the one-minute
        // check, while 30_000 passes.
        fun duration(millis: Int) = ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(gallery,
            Uri.fromFile(video)), MediaMetadataRetriever.METADATA_KEY_DURATION, millis.toString())

        done.performClick()
        assertEquals("File size should be less than 20 mb.", ShadowToast.getTextOfLatestToast())
        // Shrunk to 1 MiB, so the next refusal can only come from the duration.
        RandomAccessFile(video, "rw").use { it.setLength(1L shl 20) }
        duration(90_000)
        done.performClick()
        assertEquals("File duration should be less than 1 minute.", ShadowToast.getTextOfLatestToast())
        duration(30_000)
        done.performClick()
        assertTrue(gallery.isFinishing)
        val result = shadowOf(gallery).resultIntent
        // Only the first tick was accepted, so the result carries exactly one path.
        assertEquals(listOf(video.path), result.getStringArrayListExtra("images"))
        assertTrue(result.getBooleanExtra("isVideo", false))

        // A result without paths changes nothing.
        shadowOf(details).receiveResult(start, Activity.RESULT_OK, Intent())
        assertEquals(0, stored[0].status)
        // The gallery's own result code and intent are forwarded, as the platform would deliver
        // them.
        shadowOf(details).receiveResult(start, shadowOf(gallery).resultCode, result)
        waitUploaded(0)
        assertTrue(shown(0, R.id.im_play))
        // The stored URL keeps the clip's upper-case extension.
        assertTrue(stored[0].imageUrl.endsWith(".MP4"))
        assertOnServer(0)
        // With a video there, adding goes straight to the camera.
        details.findViewById<View>(R.id.add_btn).performClick()
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(details).nextStartedActivity.action)
        // Once it is deleted, a video can be added again.
        tap(0)
        confirm("Do you want to delete it ?")
        waitFor { timeText(0) == "Tap To Upload" }
        details.findViewById<View>(R.id.add_btn).performClick()
        assertEquals("Upload Video", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.gallery_btn).text.toString())
    }

    @Test
    fun galleryRefusesAFailedPlaybackAndChecksEachTickedVideo() {
        val big = File(Environment.getExternalStorageDirectory(), "DCIM/big.mp4")
        val small = File(big.parent, "small.mp4")
        big.parentFile!!.mkdirs()
        RandomAccessFile(big, "rw").use { it.setLength(21L shl 20) }
        RandomAccessFile(small, "rw").use { it.setLength(1L shl 20) }
        PathProvider.paths = listOf(big.path, small.path)
        Robolectric.buildContentProvider(PathProvider::class.java).create(MediaStore.AUTHORITY)
        // The gallery is opened directly with multiple selection and a limit of 2, so both videos
        // can be ticked together.
        val gallery = open(GalleryActivity::class.java, Intent(RuntimeEnvironment.getApplication(), GalleryActivity::class.java)
            .putExtra(GalleryActivity.KEY_ALLOW_MULTIPLE, true).putExtra(GalleryActivity.KEY_MAX_SELECTION, 2))
        // Both get a 30-second duration, so only the size can refuse a selection here.
        for (video in listOf(big, small))
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(gallery, Uri.fromFile(video)),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "30000")
        val done = gallery.findViewById<View>(R.id.gallery_done)

        // The previewed video can't be played.
        gallery.findViewById<View>(R.id.im_video).performClick()
        shadowOf(gallery.findViewById<VideoView>(R.id.videoView)).onErrorListener.onError(null, 1, 0)
        done.performClick()
        assertEquals("This video can't play. Select another", ShadowToast.getTextOfLatestToast())

        // Both are ticked and the small one is previewed: the big one is refused all the same.
        val videos = gallery.findViewById<RecyclerView>(R.id.list_view)
        waitFor { videos.findViewHolderForAdapterPosition(1) != null }
        videos.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        videos.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // Waiting until both check icons show ensures done sees two ticked videos rather than one.
        waitFor { (0..1).all { videos.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<View>(R.id.check_icon).visibility == View.VISIBLE } }
        done.performClick()
        assertEquals("File size should be less than 20 mb.", ShadowToast.getTextOfLatestToast())
        // A refused selection leaves the gallery open with no result.
        assertFalse(gallery.isFinishing)
    }

    @Test
    fun uploadReplyThatItsListenerCantReadEndsInOnError() {
        val errors = ArrayList<String>()
        UploadRequest(object : ApiResponseListener {
            // getString throws a JSONException when the reply has no "thumbnail" key, so the test
            // ends only if that failure is routed to onError.
            override fun onCompleted(`object`: Any) { (`object` as JSONObject).getString("thumbnail") }
            override fun onError(errorMessage: String) { errors.add(errorMessage) }
        }, null).uploadIntimationRequest(IntimationImageModel().apply {
            intimationId = "101"
            typeId = "1"
            localUrl = jpeg(File.createTempFile("front", ".jpg")).path
        })
        waitFor { errors.isNotEmpty() }
    }

    @Test
    fun failedUploadIsRetriedFromItsCell() {
        failedPhoto()
        restartServer()
        // The retry view is tapped only after the server is back and the property points at it, so
        // the second attempt can land.
        tap(0, R.id.retry_view)
        waitUploaded(0)
        assertOnServer(0)
    }

    @Test
    fun serviceStartRequeuesUploadsLeftFailed() {
        failedPhoto()
        // The app is closed while the slot is still failed, so the upload can only be requeued by
        // the next start.
        closeApp()
        restartServer()
        startMain()
        waitFor { stored[0].status == 3 }
        assertOnServer(0)
    }

    @Test
    fun cancelledUploadEmptiesTheSlotWhichCanBeFilledAgain() {
        openDetails()
        // A server that never answers keeps the upload running.
        ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use {
            System.setProperty("api.server", "http://127.0.0.1:${it.localPort}/api")
            tap(0)
            takePhoto()
            waitFor { stored[0].status == 1 && shown(0, R.id.uploading_progress_view) }
            tap(0, R.id.uploading_progress_view)
            confirm("Do you want to cancel uploading ?")
            waitFor { timeText(0) == "Tap To Upload" }
            // Cancelling clears both the status and the local file path, so the slot reads as
            // empty.
            assertEquals(0, stored[0].status)
            assertEquals("", stored[0].localUrl)
        }
        // Points the app back at the live server, since the silent socket is closed by now.
        System.setProperty("api.server", server.url())
        tap(0)
        takePhoto()
        waitUploaded(0)
        // The slot's typeId survives the cancel and the refill.
        assertEquals("1", stored[0].typeId)
        assertOnServer(0)
    }
}
