// Stand-in for the Kotlin Android Extensions accessors of layout image_option_dialog_layout (kotlinx.android.synthetic.main.image_option_dialog_layout.view).
package kotlinx.android.synthetic.main.image_option_dialog_layout.view

import android.view.View
import android.widget.TextView
import com.pribezo.autoexpert.R

val View.camera_btn: TextView
    get() = findViewById<TextView>(R.id.camera_btn)

val View.gallery_btn: TextView
    get() = findViewById<TextView>(R.id.gallery_btn)

val View.cancel_btn: TextView
    get() = findViewById<TextView>(R.id.cancel_btn)
