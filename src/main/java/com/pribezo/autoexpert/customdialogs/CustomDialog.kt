/*
 * Builds bottom-sheet dialogs from one shared layout and reports the user's choice through an
 * optional ConfirmDialogListener. showConfirmDialog shows a title, a message and both buttons.
 * showDialog hides the title, confirm button and separator, and relabels cancel as a single OK
 * button. Each button runs its callback and then cancels the dialog, which dismisses it, so
 * onDismiss follows onConfirm or onCancel. Closing the sheet any other way fires only onDismiss.
 */
package com.pribezo.autoexpert.customdialogs

import android.content.Context
import android.content.DialogInterface
import android.support.design.widget.BottomSheetDialog
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import com.pribezo.autoexpert.R

class CustomDialog(private val context:Context, private val confirmDialogListener: ConfirmDialogListener?=null) {


    fun showConfirmDialog(title:String?,message:String) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.custom_bottom_dialog_layout,null,false)
        val dialog = BottomSheetDialog(context)
        dialog.setContentView(view)
        (view.parent as View).setBackgroundColor(context.resources.getColor(android.R.color.transparent))
        val titleText = view.findViewById<TextView>(R.id.title_Text)
        val tvMessage = view.findViewById<TextView>(R.id.message)
        // A null title hides the title row instead of leaving it empty.
        if(title!= null) {
            titleText.text = title
        }else {
            titleText.visibility = View.GONE
        }
        tvMessage.text = message
        view.findViewById<View>(R.id.confirm).setOnClickListener(object:View.OnClickListener {
            override fun onClick(v: View?) {
                confirmDialogListener?.onConfirm()
                dialog.cancel()
            }
        })

        view.findViewById<View>(R.id.cancel).setOnClickListener(object:View.OnClickListener {
            override fun onClick(v: View?) {
                confirmDialogListener?.onCancel()
                dialog.cancel()
            }
        })

        dialog.setOnDismissListener(object :DialogInterface.OnDismissListener {
            override fun onDismiss(dialog: DialogInterface?) {
                confirmDialogListener?.onDismiss()
            }
        })

        dialog.show()
    }

    fun showDialog(message:String) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.custom_bottom_dialog_layout,null,false)
        val dialog = BottomSheetDialog(context)
        dialog.setContentView(view)
        (view.parent as View).setBackgroundColor(context.resources.getColor(android.R.color.transparent))

        val titleText = view.findViewById<View>(R.id.title_Text)
        val confirmButton = view.findViewById<View>(R.id.confirm)
        val separator = view.findViewById<View>(R.id.separator)
        val tvMessage = view.findViewById<TextView>(R.id.message)
        val cancelButton = view.findViewById<TextView>(R.id.cancel)

        titleText.visibility = View.GONE
        confirmButton.visibility = View.GONE
        separator.visibility = View.GONE

        tvMessage.text = message
        // The cancel view is the only button left, so it takes the OK label.
        cancelButton.text = "OK"

        // The OK button reports onConfirm, not onCancel, so callers handle the acknowledgement in
        // onConfirm.
        cancelButton.setOnClickListener(object:View.OnClickListener {
            override fun onClick(v: View?) {
                confirmDialogListener?.onConfirm()
                dialog.cancel()
            }
        })

        dialog.setOnDismissListener(object :DialogInterface.OnDismissListener {
            override fun onDismiss(dialog: DialogInterface?) {
                confirmDialogListener?.onDismiss()
            }
        })

        dialog.show()
    }

    /**
     * Every callback has an empty default, so a caller overrides only the events it needs.
     */
    abstract class ConfirmDialogListener {
        open fun onConfirm(){}
        open fun onCancel(){}
        open fun onDismiss(){}
    }

}
