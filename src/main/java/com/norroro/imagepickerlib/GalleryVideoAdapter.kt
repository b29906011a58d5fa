/*
 * Displays a list of ImageFile entries as video thumbnails in a RecyclerView. Each row is rebuilt
 * in onBindViewHolder from the current list: Glide loads the file at the item's path, and a check
 * icon and a video badge are overlaid on it. Taps are passed to the optional listener as the row's
 * position.
 */
package com.norroro.imagepickerlib

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import java.io.File

class GalleryVideoAdapter(private val context: Context, private val items: MutableList<ImageFile>, private val itemClickListener: GalleryVideoAdapter.ItemClickListener?, private var totalSelected: Int) : RecyclerView.Adapter<GalleryVideoAdapter.ViewHolder>(){

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.gallery_images_list_item_layout, parent, false)
        return ViewHolder(v)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * The list is read only here, so later edits to items show only after a notify call. The click
     * lambda captures the position at bind time.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        Glide.with(context)
                .load(File(items[position].path))
                .apply(RequestOptions().override(180))
                .into(holder.itemView.findViewById<ImageView>(R.id.image))
        // Only checked == 1 shows the icon. Any other value uses GONE, which also removes its
        // layout space.
        holder.itemView.findViewById<ImageView>(R.id.check_icon).visibility =
                if (items[position].checked == 1) View.VISIBLE else View.GONE
        holder.itemView.findViewById<ImageView>(R.id.im_video).visibility = View.VISIBLE

        holder.itemView.setOnClickListener{
            itemClickListener?.onItemClick(position)
        }
    }

    private var selectionFlag: Boolean = false

    fun updateSelection(selection: Boolean) {
        this.selectionFlag = selection
        // This rebinds every visible row.
        notifyDataSetChanged()
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    interface ItemClickListener {
        fun onItemClick(position: Int)
    }
}
