/*
 * Signs the user in. login_btn validates the fields, asks for fine location permission on API 23
 * and up, and then requires a location provider before it sends the email, password and Firebase
 * instance token through ServiceRequest. LoginResponse gets the result and moves back to the UI
 * thread to hide the progress dialog and either open MainActivity or show the error. If location
 * is off, the user is sent to system settings. Coming back from there only checks the status
 * again; the user has to tap login once more.
 */
package com.pribezo.autoexpert.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Paint
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.util.Log
import android.util.Patterns
import com.pribezo.autoexpert.Helper.BackDialog
import com.pribezo.autoexpert.R
import com.pribezo.autoexpert.api.ApiResponseListener
import com.pribezo.autoexpert.api.ServiceRequest
import com.pribezo.autoexpert.customdialogs.CustomDialog
import com.pribezo.autoexpert.customdialogs.CustomProgressDialog
import com.pribezo.autoexpert.utils.MyApplication
import com.github.florent37.runtimepermission.PermissionResult
import com.github.florent37.runtimepermission.kotlin.askPermission
import com.google.firebase.iid.FirebaseInstanceId
import io.nlopez.smartlocation.SmartLocation
import kotlinx.android.synthetic.main.login_activity.*
import org.json.JSONObject
import java.util.HashMap

class LoginActivity : AppCompatActivity() {
    /**
     * Created again on each login attempt and shared with LoginResponse, which hides it in both
     * callbacks. It stays null until the first attempt.
     */
    var progressDialog: CustomProgressDialog? = null

    companion object {
        /**
         * Unlike the other screens' start methods, this one finishes the calling Activity, so back
         * does not return to it. Both screens slide left together.
         */
        fun start(context: Context, bundle: Bundle?) {
            val intent = Intent(context, LoginActivity::class.java)
            bundle?.let { intent.putExtras(it) }
            (context as Activity).startActivity(intent)
            context.finish()
            context.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setContentView(R.layout.login_activity)
        supportActionBar?.hide()
        // ORs the underline bit into the existing paint flags, so the other flags are kept.
        forgot_password_btn.paintFlags = forgot_password_btn.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        et_email.requestFocus()
        forgot_password_btn.setOnClickListener { ForgotPasswordActivity.start(this, null) }
        login_btn.setOnClickListener {
            if (validateFields()) {
                // Runtime permissions exist only from API 23. Older versions grant them at install
                // time, so the login goes ahead directly.
                if (Build.VERSION.SDK_INT >= 23) {
                    checkPermission()
                } else {
                    performLogin()
                }
            }
        }
        // The BackDialog is shown only while the backDialog preference is false.
        if(!MyApplication.instance.getUserPreferences().backDialog) {
            BackDialog().showBackDialog(this, this)
        }
    }

    /**
     * Stops at the first failure. For example, a valid email with an empty password shows "Please
     * enter Password" and returns false.
     */
    private fun validateFields(): Boolean {
        if (TextUtils.isEmpty(et_email.text)) {
            CustomDialog(this).showDialog("Please enter Email Address")
            return false
        } else if (!Patterns.EMAIL_ADDRESS.matcher(et_email.text).matches()) {
            CustomDialog(this).showDialog("Please enter valid Email Address")
            return false
        } else if (TextUtils.isEmpty(et_password.text)) {
            CustomDialog(this).showDialog("Please enter Password")
            return false
        }
        return true
    }

    /**
     * If no location provider is on, checkGPSStatus shows its dialog and nothing is sent.
     * device_id holds the string form of the FCM token.
     */
    private fun performLogin() {
        if (checkGPSStatus()) {
            progressDialog = CustomProgressDialog(this)
            progressDialog!!.displayDialog()
            val params = HashMap<String, String>()
            val fcmToken =FirebaseInstanceId.getInstance()!!.token
            params.put("email", et_email.text.toString())
            params.put("password", et_password.text.toString())
            params.put("device_id", fcmToken.toString())
            // The password is left out of the logged request
            Log.d("TAG","FCM_TOKEN : "+JSONObject(params.filterKeys { it != "password" }).toString())
            // The outcome arrives through the LoginResponse callbacks, not as a return value.
            ServiceRequest(LoginResponse()).loginRequest(params)

        }
    }

    /**
     * Calls performLogin once the permission is granted. A refusal opens warningDialog instead.
     */
    private fun checkPermission() {
        askPermission(
            android.Manifest.permission.ACCESS_FINE_LOCATION
        ) { performLogin() }
            .onDeclined { e -> warningDialog(e) }
    }

    /**
     * On "yes", a permanent denial opens the app settings, since the system prompt will not show
     * again. Otherwise the permission is requested again. "no" just closes the dialog.
     */
    private fun warningDialog(e: PermissionResult) {
        AlertDialog.Builder(this).setMessage("Please accept our permission to processed")
            .setPositiveButton("yes") { _, _ ->
                if (e.hasForeverDenied()) {
                    e.goToSettings()
                } else
                    e.askAgain()
            }
            .setNegativeButton("no") { dialog, _ ->
                dialog.dismiss()
            }.show()
    }

    /**
     * Logs whether any provider is available, then runs checkGPSStatus again so the enable prompt
     * returns if location is still off.
     */
    private fun getLocation() {
        val location = SmartLocation.with(this).location().state()
        Log.e("TAG", "provider : " + location.isAnyProviderAvailable)
        checkGPSStatus()
    }

    /**
     * Returns false after showing the enable prompt. Its settings button uses request code 1,
     * which onActivityResult looks for.
     */
    private fun checkGPSStatus(): Boolean {
        val location = SmartLocation.with(this).location().state()
        if (!location.isAnyProviderAvailable) {
            AlertDialog.Builder(this)
                .setMessage("GPS is disabled in your device. Would you like to enable it?")
                .setPositiveButton("Setting") { _, _ ->
                    startActivityForResult(Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), 1)
                }.show()
            return false
        }
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Returning from the location settings screen
        if (requestCode == 1)
            // The 1 here must match the request code passed to startActivityForResult in
            // checkGPSStatus.
            getLocation()
    }

    /**
     * Callbacks may arrive off the main thread, so each one posts its dialog and navigation work
     * through runOnUiThread.
     */
    inner class LoginResponse : ApiResponseListener {

        override fun onCompleted(result: Any) {
            runOnUiThread {
                progressDialog?.hideDialog()
                MainActivity.start(this@LoginActivity, null)
            }
        }

        override fun onError(errorMessage: String) {
            runOnUiThread {
                progressDialog?.hideDialog()
                CustomDialog(this@LoginActivity).showConfirmDialog(null, errorMessage)
            }
        }
    }

}
