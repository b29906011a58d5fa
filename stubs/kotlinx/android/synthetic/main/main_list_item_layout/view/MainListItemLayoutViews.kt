// Stand-in for the Kotlin Android Extensions accessors of layout main_list_item_layout (kotlinx.android.synthetic.main.main_list_item_layout.view).
package kotlinx.android.synthetic.main.main_list_item_layout.view

import android.view.View
import com.pribezo.autoexpert.R
import com.pribezo.autoexpert.customviews.CustomTextView

val View.name: CustomTextView
    get() = findViewById<CustomTextView>(R.id.name)

val View.call_btn: CustomTextView
    get() = findViewById<CustomTextView>(R.id.call_btn)

val View.address: CustomTextView
    get() = findViewById<CustomTextView>(R.id.address)

val View.vehicle_make: CustomTextView
    get() = findViewById<CustomTextView>(R.id.vehicle_make)

val View.vehicle_model: CustomTextView
    get() = findViewById<CustomTextView>(R.id.vehicle_model)

val View.vehicle_no: CustomTextView
    get() = findViewById<CustomTextView>(R.id.vehicle_no)

val View.date: CustomTextView
    get() = findViewById<CustomTextView>(R.id.date)
