/*
 * Drives intimation 101's screens in Robolectric against the local server that AppTest starts.
 * SlotTest logs in, opens MainActivity, runs the UploadService it started, then opens
 * DetailsActivity with the intent that the first row's click produced. Its helpers read grid
 * cells, the stored slot list and the server's slot list, and answer the camera with a generated
 * JPEG. PathProvider returns media rows for the paths a test sets, and PickHost passes activity
 * results on to a PickImageHelper. closeApp tears down the service first, then every activity made
 * through open().
 */
package com.pribezo.autoexpert

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.pribezo.autoexpert.Helper.PickImageHelper
import com.pribezo.autoexpert.activities.DetailsActivity
import com.pribezo.autoexpert.activities.MainActivity
import com.pribezo.autoexpert.api.UploadRequest
import com.pribezo.autoexpert.models.IntimationImageModel
import com.pribezo.autoexpert.services.UploadService
import com.pribezo.autoexpert.utils.AppConstants
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.io.FileInputStream
import java.net.ServerSocket
import java.net.URL

/** The way to intimation 101's grid through the main screen, with the upload service the app starts. */
@Config(qualifiers = "w400dp-h1000dp")
abstract class SlotTest : AppTest() {
    /**
     * Set by startMain and openDetails; reading either before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var main: MainActivity
    lateinit var details: DetailsActivity
    /**
     * Filled by open(). closeApp pauses, stops and destroys each controller, then empties the list
     * for the next test.
     */
    val activities = ArrayList<ActivityController<*>>()
    /**
     * Null until startMain has run, and reset to null in closeApp so the next test starts without
     * it.
     */
    private var service: ServiceController<UploadService>? = null

    /**
     * getDeclaredField reads a private static field by reflection, so this throws
     * NoSuchFieldException if FileProvider has no sCache.
     */
    @Before
    fun forgetProviderRoots() {
        // FileProvider caches its roots statically, while each test has its own storage directory.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    @After
    fun closeApp() {
        service?.destroy()
        service = null
        activities.forEach { it.pause().stop().destroy() }
        activities.clear()
    }

    /**
     * setup() takes the activity through create, start, postCreate, resume and visible, and
     * keeping the controller lets closeApp end it. A null intent is allowed.
     */
    fun <T : Activity> open(type: Class<T>, intent: Intent?): T =
        Robolectric.buildActivity(type, intent).also { activities += it }.setup().get()

    /** Launches the main screen and runs the service it starts. */
    fun startMain() {
        main = open(MainActivity::class.java, null)
        // Waits until the list's first row is bound, then builds the service from the intent
        // MainActivity started; startCommand passes flags 0 and startId 1.
        waitFor { row(0) != null }
        service = Robolectric.buildService(UploadService::class.java,
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedService).create().startCommand(0, 1)
    }

    /**
     * Null while no view holder is bound at that adapter position.
     */
    fun row(position: Int) = main.findViewById<RecyclerView>(R.id.listView).findViewHolderForAdapterPosition(position)

    fun openDetails() {
        logIn()
        grant(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO)
        startMain()
        // The click's start is awaited with peek, which leaves the intent queued so the next line
        // can take it with nextStartedActivity.
        row(0)!!.itemView.performClick()
        waitFor { shadowOf(main).peekNextStartedActivity() != null }
        // DetailsActivity is built from MainActivity's own intent, so it gets the extras the app
        // set.
        details = open(DetailsActivity::class.java, shadowOf(main).nextStartedActivity)
    }

    val grid get() = details.findViewById<RecyclerView>(R.id.gridView)

    fun cell(position: Int) = grid.findViewHolderForAdapterPosition(position)?.itemView

    /**
     * False rather than an error when the cell or the view is missing.
     */
    fun shown(position: Int, id: Int) = cell(position)?.findViewById<View>(id)?.visibility == View.VISIBLE

    /**
     * Gives the string "null" when the cell or the TextView is missing, since toString is called
     * on a null text.
     */
    fun timeText(position: Int) = cell(position)?.findViewById<TextView>(R.id.time_view)?.text.toString()

    /**
     * Reads the preferences anew on each access, so it always shows the list as last stored.
     */
    val stored get() = prefs.getIntimationUploadingList("101")

    /**
     * Throws when the cell isn't laid out. The default target is the whole cell.
     */
    fun tap(position: Int, id: Int = R.id.parent_view) = cell(position)!!.findViewById<View>(id).performClick()

    /**
     * Checks the text of the latest dialog, then presses its confirm button.
     */
    fun confirm(message: String) {
        assertEquals(message, dialogText())
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.confirm).performClick()
    }

    /**
     * Returns only once the stored status and the cell's done icon both show the upload.
     */
    fun waitUploaded(position: Int) = waitFor { stored[position].status == 3 && shown(position, R.id.done_icon) }

    /** Taps "Upload Photo" on the option sheet and answers the camera with a 1600x1200 JPEG. */
    fun takePhoto() {
        // The sheet is the latest dialog, opened by the tap or add click just before.
        val button = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.camera_btn)
        assertEquals("Upload Photo", button.text.toString())
        button.performClick()
        val capture = shadowOf(details).nextStartedActivity
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        // The app chooses the output uri, and the photo has to be written there before the result
        // comes, as a camera app would do it.
        val uri = capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("com.tharautoexpert.provider", uri.authority)
        // The provider shares the external storage root under "images".
        jpeg(File(Environment.getExternalStorageDirectory(), uri.path!!.removePrefix("/images/")))
        // RESULT_OK comes with no data intent, since the picture already sits at EXTRA_OUTPUT.
        shadowOf(details).receiveResult(capture, Activity.RESULT_OK, null)
    }

    /**
     * Creates missing parent directories and returns the same File, so it can wrap a new path
     * inline.
     */
    fun jpeg(file: File) = file.also {
        it.parentFile!!.mkdirs()
        it.outputStream().use { out ->
            Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out)
        }
    }

    /**
     * Decodes only the bounds; an undecodable file gives "-1x-1".
     */
    fun size(file: File) = BitmapFactory.Options().apply {
        inJustDecodeBounds = true
        BitmapFactory.decodeFile(file.path, this)
    }.let { "${it.outWidth}x${it.outHeight}" }

    /** The slots as the server lists them now. */
    fun serverSlots() = JSONObject(URL(server.url() + "/intimation/image-list/101").readText()).getJSONArray("data")
}

/** A media provider: one row for each path, with its _data and _display_name. */
class PathProvider : ContentProvider() {
    companion object {
        /**
         * Shared by every PathProvider instance, so a test sets the rows before the provider is
         * queried.
         */
        var paths = listOf<String>()
    }

    /**
     * Each path becomes one row. The _data column gets the path and any other column gets its file
     * name: projection [_data, _display_name] with ".../DCIM/car.jpg" gives [".../DCIM/car.jpg",
     * "car.jpg"].
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        MatrixCursor(projection).apply {
            paths.forEach { path -> addRow(projection!!.map { if (it == "_data") path else File(path).name }) }
        }

    /**
     * No other operation changes anything; writes return null or 0 rows.
     */
    override fun onCreate() = true
    override fun getType(uri: Uri) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

/** An activity that hands its results to a PickImageHelper, as the helper asks of its host. */
class PickHost : AppCompatActivity() {
    /**
     * Set by the test after open(). A result that arrives while it is null throws in
     * onActivityResult.
     */
    var helper: PickImageHelper? = null

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        helper!!.onActivityResult(requestCode, resultCode, data)
    }
}

/**
 * Each test starts with a new server and its own storage, so the slot indexes and type ids below
 * always begin from the server's six slots.
 */
class DetailsTest : SlotTest() {

    @Test
    fun openingAnIntimationStoresItsSlotsOnceAndShowsThemToUpload() {
        // The front was uploaded (from another device) before this first opening.
        UploadRequest(null, null).uploadIntimationRequest(IntimationImageModel().apply {
            intimationId = "101"
            typeId = "1"
            createdAt = "2026-12-17 18:41:38"
            localUrl = jpeg(File.createTempFile("front", ".jpg")).path
        })
        // The upload runs on another thread, and the server's first slot shows it only once
        // clicked_at is filled.
        waitFor { serverSlots().getJSONObject(0).getString("clicked_at") != "" }
        openDetails()
        // Six slots are stored, with the signature last, while the grid's adapter reports five
        // items.
        assertEquals(listOf("1", "2", "3", "4", "5", "6"), stored.map { it.typeId })
        assertTrue(stored.last().isSignature)
        assertEquals("MH12AB1234", details.findViewById<TextView>(R.id.title_view).text.toString())
        assertEquals(5, grid.adapter!!.itemCount)
        // Waits until the fifth cell is laid out and cell 1 has a drawable before checking its
        // state views.
        waitFor { cell(4) != null && cell(1)!!.findViewById<ImageView>(R.id.image).drawable != null }
        assertFalse(shown(1, R.id.loading_progress_view))
        assertTrue(shown(0, R.id.done_icon))
        // The stored clicked_at, as fetchIntimationImagesRequest reformats it with dd-MMM-yyyy
        // HH:mm:ss.
        assertEquals("17-Dec-2026 18:41:38", timeText(0))
        for (position in 1..4) {
            assertEquals("Tap To Upload", timeText(position))
            for (state in intArrayOf(R.id.uploading_progress_view, R.id.retry_view, R.id.done_icon))
                assertFalse(shown(position, state))
        }

        // Opened again, the stored slots serve: no request is made.
        details.findViewById<View>(R.id.back_btn).performClick()
        assertTrue(details.isFinishing)
        // With the server stopped, the second click still has to start DetailsActivity at once.
        server.stop()
        row(0)!!.itemView.performClick()
        assertEquals(DetailsActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun addButtonUploadsANewSlotBeforeTheSignature() {
        openDetails()
        details.findViewById<View>(R.id.add_btn).performClick()
        takePhoto()
        waitUploaded(5)
        // Type 7 is placed at index 5, before the signature's type 6, and the adapter count grows
        // to six.
        assertEquals(listOf("1", "2", "3", "4", "5", "7", "6"), stored.map { it.typeId })
        assertTrue(stored.last().isSignature)
        assertEquals(6, grid.adapter!!.itemCount)
        // The server's sixth slot now carries the new type and the same image URL as the stored
        // slot.
        val slot = serverSlots().getJSONObject(5)
        assertEquals("7", slot.getString("type_id"))
        assertEquals(stored[5].imageUrl, slot.getString("image_url"))
    }

    @Test
    fun deleteEmptiesAServerSlotAndRemovesAnAddedOne() {
        openDetails()
        tap(0)
        takePhoto()
        waitUploaded(0)
        details.findViewById<View>(R.id.add_btn).performClick()
        takePhoto()
        waitUploaded(5)
        // The second added slot fails: nothing listens on that port.
        System.setProperty("api.server", "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/api")
        details.findViewById<View>(R.id.add_btn).performClick()
        takePhoto()
        // Status 2 and the retry view mark the third added slot's failed upload. The address is
        // restored right after, so later requests reach the server.
        waitFor { stored[6].status == 2 && shown(6, R.id.retry_view) }
        System.setProperty("api.server", server.url())
        // The first slot's local file exists now and has to be gone after the delete.
        val local = File(stored[0].localUrl)
        assertTrue(local.exists())

        tap(0)
        confirm("Do you want to delete it ?")
        // The server slot stays but is emptied: status 0, no URL and id 0.
        waitFor { stored[0].status == 0 && timeText(0) == "Tap To Upload" }
        assertEquals("", stored[0].imageUrl)
        assertEquals(0, stored[0].id)
        assertFalse(local.exists())
        assertEquals("", serverSlots().getJSONObject(0).getString("image_url"))

        tap(5)
        confirm("Do you want to delete it ?")
        // The added slot at index 5 is removed, so type 7 leaves the list and type 8 moves to
        // index 5.
        waitFor { grid.adapter!!.itemCount == 6 }
        assertEquals(listOf("1", "2", "3", "4", "5", "8", "6"), stored.map { it.typeId })
        assertEquals(6, serverSlots().length())

        // The failed slot moved into its place: its retry reaches it, and the signature stays last.
        tap(5, R.id.retry_view)
        waitUploaded(5)
        // These are the stored positions after the retry: the moved slot and the signature both
        // hold 5.
        assertEquals(listOf(0, 1, 2, 3, 4, 5, 5), stored.map { it.position })
        assertTrue(stored.last().isSignature)
        assertEquals(0, stored.last().status)
        assertEquals("8", serverSlots().getJSONObject(5).getString("type_id"))
        assertEquals(stored[5].imageUrl, serverSlots().getJSONObject(5).getString("image_url"))

        // A new slot takes the highest type plus one, not a type still in use.
        details.findViewById<View>(R.id.add_btn).performClick()
        takePhoto()
        waitUploaded(6)
        // Type 7 was freed, but the highest type is 8, so the new slot gets 9.
        assertEquals(listOf("1", "2", "3", "4", "5", "8", "9", "6"), stored.map { it.typeId })
    }

    @Test
    fun pickImageFromTheGalleryOrDriveGivesAResizedJpegCopy() {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val host = open(PickHost::class.java, null)
        var picked: String? = null
        val listener = object : PickImageHelper.OnImagePickListener {
            override fun onImagePicked(imagePath: String?) {
                picked = imagePath
            }
        }
        // Results that the host receives reach this helper through PickHost.onActivityResult.
        host.helper = PickImageHelper(host, null, true, 400, 400, listener)
        val original = jpeg(File(Environment.getExternalStorageDirectory(), "DCIM/car.jpg"))
        // Every query on the provider answers with this file's path.
        PathProvider.paths = listOf(original.path)

        // Runs the chooser flow once for the given uri and checks the copy the listener gets.
        fun pick(uri: String) {
            picked = null
            host.helper!!.pickImage()
            val chooser = shadowOf(host).nextStartedActivity
            // The chooser wraps the GET_CONTENT intent in EXTRA_INTENT.
            val get = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(Intent.ACTION_GET_CONTENT, get.action)
            assertEquals("image/*", get.type)
            shadowOf(host).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(Uri.parse(uri)))
            waitFor { picked != null }
            val file = File(picked!!)
            assertEquals(AppConstants.tempImageLocation, file.parent)
            // 1600x1200 becomes 533x400: the height goes to 400 and the width to 1600*400/1200 =
            // 533.33, cut to 533.
            assertEquals("533x400", size(file))
            // Compares the file's first two bytes, masked to unsigned values.
            assertEquals(listOf(0xFF, 0xD8), file.readBytes().take(2).map { it.toInt() and 0xFF })
        }

        Robolectric.buildContentProvider(PathProvider::class.java).create(MediaStore.AUTHORITY)
        pick("content://media/external/images/media/1")
        // The picked picture is the user's own: it stays.
        assertTrue(original.exists())

        val drive = "content://com.google.android.apps.docs.storage/document/7"
        Robolectric.buildContentProvider(PathProvider::class.java).create("com.google.android.apps.docs.storage")
        // The uri's content is read from the original file, while a query on it returns the
        // original's path.
        shadowOf(host.contentResolver).registerInputStream(Uri.parse(drive), FileInputStream(original))
        pick(drive)
        // The downloaded copy is dropped once resized.
        assertEquals(0, File(Environment.getExternalStorageDirectory(), "Images").list()!!.size)

        // The process was killed while the camera was open: the helper made anew drops the result.
        host.helper!!.pickImageFromCamera()
        val capture = shadowOf(host).nextStartedActivity
        // The new helper replaces the one that opened the camera.
        host.helper = PickImageHelper(host, null, true, 400, 400, listener)
        picked = null
        shadowOf(host).receiveResult(capture, Activity.RESULT_OK, null)
        // Neither the successful nor the cancelled result reaches the listener.
        shadowOf(host).receiveResult(capture, Activity.RESULT_CANCELED, null)
        assertEquals(null, picked)
    }
}
