/*
 * Shows a full-width, title-less loading dialog on a transparent background that the user cannot
 * cancel by touch or back press. hideDialog closes the dialog made by the latest displayDialog
 * call.
 */
package com.pribezo.autoexpert.customdialogs

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Window
import android.view.WindowManager

import com.pribezo.autoexpert.R

class CustomProgressDialog(private val context: Context) {

    /**
     * Only displayDialog sets this, so calling hideDialog first throws because the property is
     * uninitialized.
     */
    private lateinit var dialog: Dialog

    fun displayDialog(dimBackground:Boolean = true) {
        dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        dialog.setContentView(R.layout.custom_progress_dialog_layout)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(false)
        dialog.show()
    }

    fun hideDialog() {
        dialog.cancel()
    }
}
