package com.pribezo.autoexpert

import android.app.Activity
import android.app.Dialog
import android.os.Looper
import android.widget.TextView
import com.pribezo.autoexpert.api.ServiceRequest
import com.pribezo.autoexpert.utils.MyApplication
import com.pribezo.autoexpert.utils.UserPreferences
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import server.InspectionServer

/**
 * What the tests share: the stand-in server on 127.0.0.1 with its own data, fresh for each test, the
 * app pointed at it, and ways to wait for the app's requests and read its dialogs.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: InspectionServer

    @Before
    fun startServer() {
        server = InspectionServer.start(0)
        System.setProperty("api.server", server.url())
    }

    @After
    fun stopServer() {
        server.stop()
    }

    val prefs: UserPreferences
        get() = MyApplication.instance.getUserPreferences()

    /** Runs the main looper until the condition holds, while the requests go on OkHttp's threads. */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    /** Logs the agent in through the app's own request, as the login screen does. */
    fun logIn(email: String = "agent@example.com", password: String = "secret123") {
        ServiceRequest(null).loginRequest(hashMapOf("email" to email, "password" to password, "device_id" to "test"))
        waitFor { prefs.loginStatus }
    }

    fun grant(vararg permissions: String) = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)

    /** The message of the dialog shown last: the app's own bottom sheet, or an AlertDialog. */
    fun dialogText(): String {
        val dialog: Dialog = ShadowDialog.getLatestDialog()
        val message = dialog.findViewById<TextView>(R.id.message) ?: dialog.findViewById(android.R.id.message)
        return message.text.toString()
    }

    /** Starts the activity that the given one started last, as Android would. */
    fun <T : Activity> next(from: Activity): T {
        val intent = shadowOf(from).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<T>
        return Robolectric.buildActivity(type, intent).setup().get()
    }
}
