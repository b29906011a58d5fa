// Stand-in for the Kotlin Android Extensions accessors of layout forgot_password_activity (kotlinx.android.synthetic.main.forgot_password_activity).
package kotlinx.android.synthetic.main.forgot_password_activity

import android.app.Activity
import com.pribezo.autoexpert.R
import com.pribezo.autoexpert.customviews.CustomEditText

val Activity.et_email: CustomEditText
    get() = findViewById<CustomEditText>(R.id.et_email)
