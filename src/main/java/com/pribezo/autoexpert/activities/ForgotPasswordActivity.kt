/*
 * Portrait screen that asks for an email address and checks it when the next button is tapped,
 * showing the first problem it finds in a CustomDialog. Up navigation in the action bar and the
 * system back key both end in onBackPressed. That closes the screen with a slide-out animation
 * that mirrors the slide-in played by start.
 */
package com.pribezo.autoexpert.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.util.Patterns
import com.pribezo.autoexpert.R
import com.pribezo.autoexpert.customdialogs.CustomDialog
import com.pribezo.autoexpert.customviews.CustomTextView
import kotlinx.android.synthetic.main.forgot_password_activity.*

class ForgotPasswordActivity : AppCompatActivity() {
    companion object {
        /**
         * The context must be an Activity, because it is cast to one in order to start the screen
         * and set the transition. Extras in the bundle, if any, are copied onto the intent.
         */
        fun start(context: Context, bundle: Bundle?) {
            val intent= Intent(context,ForgotPasswordActivity::class.java)
            bundle?.let{intent.putExtras(it)}
            (context as Activity).startActivity(intent)
            context.overridePendingTransition(R.anim.slide_in_from_right, R.anim.nothing)
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setContentView(R.layout.forgot_password_activity)
        supportActionBar?.title = "Forgot Password"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        findViewById<CustomTextView>(R.id.next_btn).setOnClickListener {
            validateFields()
        }
    }

    // Sends up navigation through onBackPressed so it gets the same exit animation, and returns
    // true to mark the event as handled.
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
    override fun onBackPressed() {
        finish()
        overridePendingTransition(R.anim.nothing, R.anim.slide_out_to_right)
    }

    private fun validateFields(): Boolean {
        if (TextUtils.isEmpty(et_email.text)) {
            CustomDialog(this).showDialog("Please enter Email Address")
            return false
        }
        else if (!Patterns.EMAIL_ADDRESS.matcher(et_email.text).matches()) {
            CustomDialog(this).showDialog("Please enter valid Email Address")
            return false
        }
        return true
    }

}
