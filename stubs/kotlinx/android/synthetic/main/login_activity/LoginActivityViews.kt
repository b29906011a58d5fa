// Stand-in for the Kotlin Android Extensions accessors of layout login_activity (kotlinx.android.synthetic.main.login_activity).
package kotlinx.android.synthetic.main.login_activity

import android.app.Activity
import com.pribezo.autoexpert.R
import com.pribezo.autoexpert.customviews.CustomEditText
import com.pribezo.autoexpert.customviews.CustomTextView

/**
 * Finds the view on each read, unlike the plugin, which cached it per activity.
 */
val Activity.et_email: CustomEditText
    get() = findViewById<CustomEditText>(R.id.et_email)

val Activity.et_password: CustomEditText
    get() = findViewById<CustomEditText>(R.id.et_password)

val Activity.login_btn: CustomTextView
    get() = findViewById<CustomTextView>(R.id.login_btn)

val Activity.forgot_password_btn: CustomTextView
    get() = findViewById<CustomTextView>(R.id.forgot_password_btn)
