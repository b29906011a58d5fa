/*
 * Covers the login and forgot-password screens: field validation through a message dialog, a
 * refused and then an accepted sign-in against the test server, the one-time location notice, and
 * email checks on the forgot-password screen. Input goes through the real views, so each check
 * reads whatever dialog or next activity the click produced.
 */
package com.pribezo.autoexpert

import android.Manifest
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.widget.EditText
import android.widget.TextView
import com.pribezo.autoexpert.activities.ForgotPasswordActivity
import com.pribezo.autoexpert.activities.LoginActivity
import com.pribezo.autoexpert.activities.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class LoginTest : AppTest() {

    /**
     * Setting backDialog first keeps the location notice from showing, so the notice can't become
     * the latest dialog and hide the messages these tests read.
     */
    private fun login(): LoginActivity {
        prefs.backDialog = true
        return Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    }

    /**
     * Fills both fields and taps the login button; the same activity is reused, so each call
     * overwrites the previous input.
     */
    private fun LoginActivity.submit(email: String, password: String) {
        findViewById<EditText>(R.id.et_email).setText(email)
        findViewById<EditText>(R.id.et_password).setText(password)
        findViewById<TextView>(R.id.login_btn).performClick()
    }

    @Test
    fun emptyOrInvalidFieldsShowADialogInsteadOfLoggingIn() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION)
        val login = login()
        // The checks run in order: an empty email, then an address without a dotted domain, then a
        // valid address with an empty password.
        login.submit("", "secret123")
        assertEquals("Please enter Email Address", dialogText())
        login.submit("agent@example", "secret123")
        assertEquals("Please enter valid Email Address", dialogText())
        login.submit("agent@example.com", "")
        assertEquals("Please enter Password", dialogText())
    }

    @Test
    fun refusalShowsTheServersMessageThenSuccessOpensTheMainScreen() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION)
        val login = login()
        login.submit("agent@example.com", "wrong")
        // The refusal comes back asynchronously, so the test waits until a dialog with a message
        // view exists before reading it.
        waitFor { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.message) != null }
        assertEquals("Invalid email or password", dialogText())
        // A refused login must keep the screen open for another attempt.
        assertFalse(login.isFinishing)

        login.submit("agent@example.com", "secret123")
        waitFor { login.isFinishing }
        assertTrue(prefs.loginStatus)
        val main = next<MainActivity>(login)
        // The main screen must show the user name the server returned for this account.
        assertEquals("ravi kumar", main.findViewById<TextView>(R.id.user_name).text.toString())
    }

    @Test
    fun locationNoticeShowsOnceUntilItsOkIsTapped() {
        // backDialog is left unset here, so the notice is expected to be the latest dialog. The
        // flag stays false while the notice is only showing, and only the positive button sets it.
        Robolectric.buildActivity(LoginActivity::class.java).setup()
        val notice = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(notice.isShowing)
        assertFalse(prefs.backDialog)
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(prefs.backDialog)

        Robolectric.buildActivity(LoginActivity::class.java).setup()
        // A second launch must not create a new dialog, so the latest dialog is still the first
        // notice.
        assertSame(notice, ShadowDialog.getLatestDialog())
    }

    @Test
    fun forgotPasswordChecksTheEmail() {
        val login = login()
        login.findViewById<TextView>(R.id.forgot_password_btn).performClick()
        val forgot = next<ForgotPasswordActivity>(login)
        val email = forgot.findViewById<EditText>(R.id.et_email)
        val next = forgot.findViewById<TextView>(R.id.next_btn)
        next.performClick()
        assertEquals("Please enter Email Address", dialogText())
        email.setText("agent.example.com")
        next.performClick()
        assertEquals("Please enter valid Email Address", dialogText())
        // A valid address must raise no new dialog, so the latest dialog stays the one from the
        // invalid address.
        val shown = ShadowDialog.getLatestDialog()
        email.setText("agent@example.com")
        next.performClick()
        assertSame(shown, ShadowDialog.getLatestDialog())
    }
}
