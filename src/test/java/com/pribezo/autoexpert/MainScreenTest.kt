/*
 * Drives the main list screen after a login: rows filled from the test server's intimations,
 * pull-to-refresh, the no-network dialog, the dial button, and the menu's logout and about
 * entries. One test registers the class on EventBus to record EventMessage types. A helper closes
 * intimations on the server through ServiceRequest so that the next load comes back empty. Loading
 * is asynchronous, so most checks wait for the RecyclerView to bind rows before reading them.
 */
package com.pribezo.autoexpert

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import com.pribezo.autoexpert.activities.AboutActivity
import com.pribezo.autoexpert.activities.LoginActivity
import com.pribezo.autoexpert.activities.MainActivity
import com.pribezo.autoexpert.api.ApiResponseListener
import com.pribezo.autoexpert.api.ServiceRequest
import com.pribezo.autoexpert.models.EventMessage
import com.pribezo.autoexpert.services.UploadService
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class MainScreenTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Collects the types of EventMessages posted while this instance is registered on EventBus;
     * only the refresh test registers it.
     */
    private val events = ArrayList<Int>()

    @Subscribe
    fun onEvent(event: EventMessage) {
        events += event.type
    }

    private fun main(rows: Int = 2): MainActivity {
        logIn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Waits until the row at rows - 1 is bound; with the default of 2 that is position 1, so
        // both rows exist before any test reads them.
        waitFor { main.list().findViewHolderForAdapterPosition(rows - 1) != null }
        return main
    }

    private fun MainActivity.list() = findViewById<RecyclerView>(R.id.listView)

    private fun MainActivity.row(position: Int) = list().findViewHolderForAdapterPosition(position)!!.itemView

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Sends one close request per id and waits until every one has completed; any error fails the
     * test through the thrown AssertionError. The counter is compared only with ids.size, so two
     * ids need two completions.
     */
    private fun close(vararg ids: String) {
        var closed = 0
        val listener = object : ApiResponseListener {
            override fun onCompleted(response: Any) {
                closed++
            }

            override fun onError(errorMessage: String) = throw AssertionError(errorMessage)
        }
        ids.forEach { ServiceRequest(listener).closeIntimationRequest(it) }
        waitFor { closed == ids.size }
    }

    /** Opens the main screen's menu and taps its item at the position. */
    private fun menu(main: MainActivity, position: Int) {
        main.findViewById<View>(R.id.menu_btn).performClick()
        // Searches depth-first for the first ListView inside the popup's content, since the list
        // can be wrapped in other view groups.
        fun View.listView(): ListView? = this as? ListView
            ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).listView() } }
        val list = shadowOf(app).latestPopupWindow.contentView.listView()!!
        // The list itself is passed as the clicked view, and the position picks the entry: 0 for
        // logout and 1 for about in the tests below.
        list.performItemClick(list, position, 0)
    }

    @Test
    fun listShowsTheUsersIntimationsAndStartsTheUploadService() {
        val main = main()
        assertEquals("ravi kumar", main.findViewById<TextView>(R.id.user_name).text.toString())
        assertEquals(2, main.list().adapter!!.itemCount)
        val first = main.row(0)
        assertEquals("Suresh Patil", first.text(R.id.name))
        assertEquals("MH12AB1234", first.text(R.id.vehicle_no))
        assertEquals("Maruti", first.text(R.id.vehicle_make))
        assertEquals("Swift Dzire", first.text(R.id.vehicle_model))
        assertEquals("12 Station Road, Pune", first.text(R.id.address))
        assertEquals("05-03-2019", first.text(R.id.date))
        assertEquals("Meera Joshi", main.row(1).text(R.id.name))
        assertEquals(View.GONE, main.findViewById<View>(R.id.defaultTxt).visibility)
        // Reading nextStartedService consumes the entry, which is why the refresh test reads it
        // once at the start.
        assertEquals(UploadService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun refreshReloadsTheListAndTellsTheRunningServiceInsteadOfStartingIt() {
        val main = main()
        // Discards the start made when the screen opened, so the final null check sees only what
        // refresh does.
        shadowOf(app).nextStartedService
        // Closing both intimations on the server makes the refreshed list come back empty.
        close("101", "102")
        // With UploadService reported as running, refresh is expected to post START_PENDING_UPLOAD
        // instead of starting the service again.
        val service = ActivityManager.RunningServiceInfo().apply { service = ComponentName(app, UploadService::class.java) }
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(listOf(service))
        EventBus.getDefault().register(this)
        try {
            val swipe = main.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshView)
            swipe.isRefreshing = true
            // The refresh listener is read through reflection from SwipeRefreshLayout's private
            // mListener field, so onRefresh runs the same code a pull would without simulating the
            // gesture.
            val field = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            (field.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
            waitFor { !swipe.isRefreshing }
            assertEquals(0, main.list().adapter!!.itemCount)
            assertEquals(View.VISIBLE, main.findViewById<View>(R.id.defaultTxt).visibility)
            assertEquals(listOf(EventMessage.START_PENDING_UPLOAD), events)
            assertNull(shadowOf(app).nextStartedService)
        } finally {
            // Unregistering in finally keeps this instance off the default EventBus even when an
            // assertion fails, so later tests don't feed its list.
            EventBus.getDefault().unregister(this)
        }
    }

    @Test
    fun withoutNetworkTheListShowsTheErrorDialog() {
        logIn()
        // A null active network stands for no connection.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(app.getString(R.string.network_not_available_message), dialogText())
    }

    @Test
    fun callButtonOpensTheDialerWithThePhone() {
        val main = main()
        // Row 1 is used so the dialed number must come from that row and not from the first one.
        main.row(1).findViewById<View>(R.id.call_btn).performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, intent.action)
        assertEquals("tel:9800000002", intent.dataString)
    }

    @Test
    fun menuLogoutStopsTheServiceClearsTheUserAndShowsLogin() {
        val main = main()
        menu(main, 0)
        assertEquals("Logout From Application", dialogText())
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.confirm).performClick()
        waitFor { main.isFinishing }
        assertEquals(UploadService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertFalse(prefs.loginStatus)
        // Logout must also clear the stored user, which leaves its id null.
        assertNull(prefs.getUserInfo().id)
        next<LoginActivity>(main)
    }

    @Test
    fun menuAboutContactUsOpensAnEmailAppOrAToastAndBackFinishes() {
        val main = main()
        menu(main, 1)
        val about = next<AboutActivity>(main)
        val contact = about.findViewById<View>(R.id.contact_us_btn)
        contact.performClick()
        val mail = shadowOf(about).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:", mail.dataString)

        // With activity checking on, the shadow refuses to start an intent that nothing resolves,
        // so the second tap must fall back to the toast.
        shadowOf(app).checkActivities(true)
        contact.performClick()
        assertEquals("There are no email client installed on your device.", ShadowToast.getTextOfLatestToast())
        about.findViewById<View>(R.id.back_btn).performClick()
        assertTrue(about.isFinishing)
    }
}
