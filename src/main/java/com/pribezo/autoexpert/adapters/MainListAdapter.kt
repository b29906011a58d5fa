/*
 * Binds a list of IntimationModel items into rows of main_list_item_layout for a RecyclerView.
 * Each row shows the insured name, inspection address, vehicle make, model and number, and the
 * appointment time. Its call button opens the dialer with the item's phone, and a tap on the row
 * reports the row position to the optional ItemClickListener.
 */
package com.pribezo.autoexpert.adapters

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.pribezo.autoexpert.R
import com.pribezo.autoexpert.models.IntimationModel
import kotlinx.android.synthetic.main.main_list_item_layout.view.*
import java.util.ArrayList

class MainListAdapter(
    private val context: Context,
    private val list: ArrayList<IntimationModel>,
    private val itemClickListener: ItemClickListener?
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.main_list_item_layout, parent, false)
        )
    }

    override fun getItemCount() = list.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = list[position]
        holder.itemView.name.text = item.insuredName
        // The phone is stored on the button's tag, so the click listener reads it from the clicked
        // view.
        holder.itemView.call_btn.tag = item.phone
        holder.itemView.address.text = item.preInspectionAddress
        holder.itemView.vehicle_make.text = item.make
        holder.itemView.vehicle_model.text = item.model
        holder.itemView.vehicle_no.text = item.vehicalNo
        holder.itemView.date.text = item.appointmentDateTime
        holder.itemView.call_btn.setOnClickListener {v : View ->
            try {
                val intent = Intent(Intent.ACTION_DIAL)
                // ACTION_DIAL with a tel: URI opens the dialer prefilled without placing the call,
                // so no call permission is needed.
                intent.data = Uri.parse("tel:${v.tag}")
                context.startActivity(intent)
            } catch (e: Exception) {

            }
        }
        // The position is captured at bind time, so the listener gets the index into list as of
        // that bind.
        holder.itemView.setOnClickListener { itemClickListener?.onClick(position) }

    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    interface ItemClickListener {
        fun onClick(position: Int)
    }

}
