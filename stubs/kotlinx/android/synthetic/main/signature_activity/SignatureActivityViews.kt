// Stand-in for the Kotlin Android Extensions accessors of layout signature_activity (kotlinx.android.synthetic.main.signature_activity).
package kotlinx.android.synthetic.main.signature_activity

import android.app.Activity
import android.widget.ImageView
import android.widget.LinearLayout
import com.pribezo.autoexpert.R
import com.pribezo.autoexpert.customviews.CustomTextView
import com.pribezo.autoexpert.customviews.SignatureView

/**
 * Each read calls findViewById, unlike the plugin, which cached the view per activity.
 */
val Activity.signature_view: SignatureView
    get() = findViewById<SignatureView>(R.id.signature_view)

val Activity.image_view: ImageView
    get() = findViewById<ImageView>(R.id.image_view)

val Activity.progress_view: LinearLayout
    get() = findViewById<LinearLayout>(R.id.progress_view)

val Activity.back_btn: ImageView
    get() = findViewById<ImageView>(R.id.back_btn)

val Activity.clear_btn: CustomTextView
    get() = findViewById<CustomTextView>(R.id.clear_btn)

val Activity.submit_btn: CustomTextView
    get() = findViewById<CustomTextView>(R.id.submit_btn)
