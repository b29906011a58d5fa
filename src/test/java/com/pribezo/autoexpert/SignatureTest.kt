/*
 * Exercises the signature step of an intimation, reached from the main list through the details
 * screen, against the slot store and test server that SlotTest supplies. Tests draw on the
 * SignatureView with synthetic touches, upload the drawing, remove it, and close the intimation
 * once every picture slot and the signature are uploaded. The signature is always read as the last
 * entry of stored. The submit button reads UPLOAD or SUBMIT depending on whether the signature is
 * uploaded. A last test calls UploadSignatureRequest directly to check the server's reply and the
 * offline path.
 */
package com.pribezo.autoexpert

import android.content.Intent
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.pribezo.autoexpert.activities.DetailsActivity
import com.pribezo.autoexpert.activities.SignatureActivity
import com.pribezo.autoexpert.api.ApiResponseListener
import com.pribezo.autoexpert.api.UploadSignatureRequest
import com.pribezo.autoexpert.customviews.SignatureView
import com.pribezo.autoexpert.models.EventMessage
import com.pribezo.autoexpert.models.IntimationImageModel
import com.pribezo.autoexpert.utils.AppConstants
import org.greenrobot.eventbus.EventBus
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

class SignatureTest : SlotTest() {
    private lateinit var sign: SignatureActivity

    /** Main list (with UploadService running) -> row of intimation 101 -> its grid -> next_btn. */
    private fun openSignature() {
        openDetails()
        details.findViewById<View>(R.id.next_btn).performClick()
        // Builds the signature screen from the intent the details screen just started.
        sign = open(SignatureActivity::class.java, shadowOf(details).nextStartedActivity)
    }

    private val canvas get() = sign.findViewById<SignatureView>(R.id.signature_view)
    private val submit get() = sign.findViewById<TextView>(R.id.submit_btn)

    private fun draw() {
        // Sends down, move and up in that order at y 40. x is 20 + 30 × the action code, and
        // ACTION_DOWN is 0, ACTION_MOVE is 2 and ACTION_UP is 1, so the stroke passes through x
        // 20, 80 and 50.
        for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP))
            canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 20f + 30 * action, 40f, 0))
    }

    /**
     * Idling the main looper after the click lets any dialog or posted work from the click appear
     * before the next assertion.
     */
    private fun click(id: Int) {
        sign.findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun uploadSignature() {
        draw()
        click(R.id.submit_btn)
        // The button text turning to SUBMIT marks the upload as finished.
        waitFor { submit.text.toString() == "SUBMIT" }
    }

    @Test
    fun drawUploadRemoveAndSubmitBeforeTheSlots() {
        openSignature()
        draw()
        // isBitmapEmpty is nullable, so !! makes a null fail the test instead of letting it pass
        // silently.
        assertFalse(canvas.isBitmapEmpty!!)
        click(R.id.clear_btn)
        assertTrue(canvas.isBitmapEmpty!!)
        click(R.id.submit_btn)
        // An empty canvas must block submit with a prompt instead of uploading.
        assertEquals("Please write your Signature.", dialogText())

        uploadSignature()
        assertEquals(View.GONE, canvas.visibility)
        val signature = stored.last()
        // The uploaded signature must be the last entry, flagged as a signature, with status 3 and
        // an id assigned by the server.
        assertTrue(signature.isSignature && signature.status == 3 && signature.id != 0)
        // The image URL must point into the test server's files path, which is the base URL with
        // its /api suffix removed.
        assertTrue(signature.imageUrl.startsWith(server.url().removeSuffix("/api") + "/files/"))

        // With the signature uploaded but the picture slots still empty, submit must refuse.
        click(R.id.submit_btn)
        assertEquals("Please upload all images", dialogText())

        click(R.id.clear_btn)
        confirm("Remove Signature")
        waitFor { canvas.visibility == View.VISIBLE }
        assertEquals("UPLOAD", submit.text.toString())
        // Removing the signature sets its id and status back to 0 and clears its URL.
        assertTrue(stored.last().run { id == 0 && status == 0 && imageUrl == "" })
    }

    @Test
    fun uploadFinishedWhileThePageWasPausedShowsOnResume() {
        openSignature()
        val screen = activities.last()
        draw()
        submit.performClick()
        // Pausing right after the tap lets the upload finish in the background; resuming must then
        // show the finished state without another tap.
        screen.pause()
        waitFor { stored.last().status == 3 }
        screen.resume()
        assertEquals("SUBMIT", submit.text.toString())
        assertEquals(View.GONE, sign.findViewById<View>(R.id.progress_view).visibility)
    }

    @Test
    fun submitWithAllUploadedClosesTheIntimationAndReloadsTheList() {
        openSignature()
        val picture = javaClass.getResourceAsStream("/server/backgrounds/front.png")!!.readBytes()
        // Marks each picture slot as captured: a copy of the same PNG goes into the temp image
        // folder as slot<typeId>.png, becomes the slot's local file with status 1, and is posted
        // in an EventMessage with type 1.
        val files = stored.filter { !it.isSignature }.map { slot ->
            File(AppConstants.tempImageLocation, "slot${slot.typeId}.png").apply {
                parentFile.mkdirs()
                writeBytes(picture)
                slot.localUrl = path
                slot.status = 1
                EventBus.getDefault().post(EventMessage(1, slot))
            }
        }
        // Waits until every entry except the last one, the signature, reaches status 3 before
        // signing.
        waitFor { stored.dropLast(1).all { it.status == 3 } }
        uploadSignature()
        val signatureFile = File(stored.last().localUrl)
        assertTrue(signatureFile.exists())

        click(R.id.submit_btn)
        confirm("Close Intimation")
        waitFor { sign.isFinishing }
        // Closing must empty the store and delete every local file, both the pictures and the
        // signature.
        assertTrue(stored.isEmpty())
        assertTrue((files + signatureFile).none { it.exists() })

        // Robolectric doesn't pass results back to the caller by itself, so each result code is
        // handed on manually: from signature to details, then from details to main.
        shadowOf(details).receiveResult(Intent(details, SignatureActivity::class.java), shadowOf(sign).resultCode, null)
        assertTrue(details.isFinishing)
        shadowOf(main).receiveResult(Intent(main, DetailsActivity::class.java), shadowOf(details).resultCode, null)
        // The main screen must reload with only 102 left.
        waitFor { prefs.intimationsList.map { it.id } == listOf("102") }
        waitFor { main.findViewById<RecyclerView>(R.id.listView).adapter!!.itemCount == 1 }
    }

    @Test
    fun uploadSignatureRequestHandsOnTheServersData() {
        logIn()
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "sign.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // A new signature's type is the list's size plus one, which no slot of 101 has.
        val model = IntimationImageModel().apply { intimationId = "101"; typeId = "7"; localUrl = file.path; isSignature = true }
        val results = ArrayList<Any>()
        val listener = object : ApiResponseListener {
            override fun onCompleted(`object`: Any) { results.add(`object`) }
            override fun onError(errorMessage: String) { results.add(errorMessage) }
        }
        UploadSignatureRequest(listener, null).uploadSignatureRequest(model)
        waitFor { results.isNotEmpty() }
        // The first result must be the server's data object and not an error string.
        val data = results.removeAt(0) as JSONObject
        assertTrue(data.getInt("id") > 0)
        // Fetches the returned URL with a plain OkHttp client to check that the server stored the
        // uploaded bytes unchanged.
        val served = OkHttpClient().newCall(Request.Builder().url(data.getString("url")).build()).execute()
        assertArrayEquals(byteArrayOf(1, 2, 3), served.body!!.bytes())
        // Index 5, the sixth entry of the server's slot list, must now be the signature with the
        // returned URL.
        assertTrue(serverSlots().getJSONObject(5).run { getBoolean("is_signature") && getString("image_url") == data.getString("url") })

        // With no network, the request must fail with the network message; there is no waitFor
        // here, so the error is expected synchronously.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager::class.java))
            .setActiveNetworkInfo(null)
        UploadSignatureRequest(listener, null).uploadSignatureRequest(model)
        assertEquals(listOf(RuntimeEnvironment.getApplication().getString(R.string.network_not_available_message)), results)
    }
}
