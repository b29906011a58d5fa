/*
 * Shows a portrait-only about screen with a back button and a contact button that opens an email
 * app, using slide animations that pair the entry in start with the exit in onBackPressed.
 */
package com.pribezo.autoexpert.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.ImageView
import android.widget.Toast
import com.pribezo.autoexpert.R
import com.pribezo.autoexpert.customviews.CustomTextView

class AboutActivity : AppCompatActivity()  {
    companion object {
        /**
         * The context is cast to Activity, so passing any other Context throws ClassCastException.
         * Any extras in the bundle are copied onto the intent. The new screen slides in from the
         * right while the caller stays still.
         */
        fun start(context: Context, bundle: Bundle?) {
            val intent= Intent(context,AboutActivity::class.java)
            bundle?.let{intent.putExtras(it)}
            (context as Activity).startActivity(intent)
            context.overridePendingTransition(R.anim.slide_in_from_right, R.anim.nothing)
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation=ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setContentView(R.layout.about_activity)
        supportActionBar?.hide()
        findViewById<ImageView>(R.id.back_btn).setOnClickListener{
            onBackPressed()
        }
        findViewById<CustomTextView>(R.id.contact_us_btn).setOnClickListener {
            sendMail()
        }

    }
    /**
     * Finishes and plays the mirror of the entry animation. The back button in the layout also
     * goes through here.
     */
    override fun onBackPressed() {
        finish()
        overridePendingTransition(R.anim.nothing, R.anim.slide_out_to_right)
    }
    /**
     * ACTION_SENDTO with a bare mailto URI limits the match to email apps, and the recipient
     * travels in EXTRA_EMAIL. If no app can handle it, startActivity throws, and the catch turns
     * that into a short toast.
     */
    private fun sendMail() {
        try {
            val intent = Intent(Intent.ACTION_SENDTO)
            intent.data = Uri.parse("mailto:")
            intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("support@contact-mail.example"))
            startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(this, "There are no email client installed on your device.",Toast.LENGTH_SHORT).show()

        }
    }
}
