/*
 * Shows a grid of media items with their upload state, filling thumbnails asynchronously through
 * Glide into two bitmap caches keyed by adapter position. onBindViewHolder picks the cache: items
 * with neither imageUrl nor localUrl show a background image, or only a signature label when
 * isSignature is set, while other items show their own image. On a cache miss it shows the loading
 * view and starts a load; when the bitmap arrives it is stored under that position and
 * notifyItemChanged rebinds the row, which then takes the cached branch. Taps on the tile, the
 * retry view and the uploading view are passed to the optional ItemClickListener with the bound
 * position.
 */
package com.pribezo.autoexpert.adapters

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Typeface
import android.os.Handler
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import com.pribezo.autoexpert.R
import com.pribezo.autoexpert.activities.DetailsActivity
import com.pribezo.autoexpert.Helper.CustomTarget
import com.pribezo.autoexpert.customviews.CustomTextView
import com.pribezo.autoexpert.customviews.SquareRelativeLayout
import com.pribezo.autoexpert.models.IntimationImageModel
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.transition.Transition
import java.io.File

class GridListAdapter(private val context: Context, private val list: ArrayList<IntimationImageModel>, private val itemClickListener: ItemClickListener?) : RecyclerView.Adapter<GridListAdapter.ViewHolder>() {

    /**
     * Thumbnails of items that have their own URL. A missing or null entry means the next bind
     * starts a load. Entries belong to a position, not to a model.
     */
    internal val bitmapMap: HashMap<Int, Bitmap?> = HashMap()
    /**
     * Background images for items that have neither URL, kept the same way as bitmapMap.
     */
    internal val bgBitmapMap: HashMap<Int, Bitmap?> = HashMap()

    /**
     * Storing null rather than removing the key has the same effect: the next bind of this
     * position shows the loading view and loads again from the model's current URLs.
     */
    fun removeBitmap(position: Int) {
        bitmapMap[position] = null
    }

    /**
     * Every callback receives the position that was captured when the row was last bound.
     */
    interface ItemClickListener {
        fun onItemClick(position: Int)

        fun onRetryClick(position: Int)

        fun onCancelClick(position: Int)

    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GridListAdapter.ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.grid_list_item_layout, parent, false)
        return ViewHolder(v)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * Each call resets every view it touches, so a recycled holder keeps nothing from its previous
     * item.
     */
    override fun onBindViewHolder(holder: GridListAdapter.ViewHolder, position: Int) {
        val model = list[position]
        // Example: imageUrl "" and localUrl "" with isSignature false shows the background image;
        // isSignature true hides the image and shows only the signature text.
        if (model.imageUrl == "" && model.localUrl == "") {
            if (!model.isSignature) {
                holder.itemView.findViewById<ImageView>(R.id.image).visibility = View.VISIBLE
                holder.itemView.findViewById<CustomTextView>(R.id.signature_txt).visibility = View.GONE
                // Null covers both a position that was never loaded and one cleared by
                // removeBitmap.
                if (bgBitmapMap[position] == null) {
                    holder.itemView.findViewById<LinearLayout>(R.id.loading_progress_view).visibility = View.VISIBLE
                    loadBackgroundImage(position, model)
                } else {
                    holder.itemView.findViewById<LinearLayout>(R.id.loading_progress_view).visibility = View.GONE
                    holder.itemView.findViewById<ImageView>(R.id.image).setImageBitmap(bgBitmapMap[position])
                }
            } else {
                holder.itemView.findViewById<ImageView>(R.id.image).visibility = View.GONE
                holder.itemView.findViewById<LinearLayout>(R.id.loading_progress_view).visibility = View.GONE
                holder.itemView.findViewById<CustomTextView>(R.id.signature_txt).visibility = View.VISIBLE
            }
        } else {
            holder.itemView.findViewById<ImageView>(R.id.image).visibility = View.VISIBLE
            holder.itemView.findViewById<CustomTextView>(R.id.signature_txt).visibility = View.GONE
            // Hits only after loadImage has stored a bitmap and the posted notifyItemChanged has
            // rebound this position.
            if (bitmapMap[position] == null) {
                holder.itemView.findViewById<LinearLayout>(R.id.loading_progress_view).visibility = View.VISIBLE
                loadImage(position, model)
            } else {
                holder.itemView.findViewById<LinearLayout>(R.id.loading_progress_view).visibility = View.GONE
                holder.itemView.findViewById<ImageView>(R.id.image).setImageBitmap(bitmapMap[position])
            }
        }

        // Uses the same no-URL test as the image branch, so placeholder items get the upload
        // prompt and real items get their time.
        if (model.imageUrl == "" && model.localUrl == "") {
            holder.itemView.findViewById<CustomTextView>(R.id.time_view).text = "Tap To Upload"
            // The typeface is created from assets again on each bind.
            val typeface = Typeface.createFromAsset(context.assets, "fonts/title_font.ttf")
            holder.itemView.findViewById<CustomTextView>(R.id.time_view).typeface = typeface
        } else {
            holder.itemView.findViewById<CustomTextView>(R.id.time_view).text = model.formattedTime
            val typeface = Typeface.createFromAsset(context.assets, "fonts/bold.ttf")
            holder.itemView.findViewById<CustomTextView>(R.id.time_view).typeface = typeface
        }

        when {
            // Status alone sets the overlays. At most one of uploading, retry and done is visible,
            // and the image stays fully opaque for these three states.
            model.status == DetailsActivity.UPLOADING -> {
                holder.itemView.findViewById<ImageView>(R.id.image).alpha = 1.0f
                holder.itemView.findViewById<LinearLayout>(R.id.uploading_progress_view).visibility = View.VISIBLE
                holder.itemView.findViewById<LinearLayout>(R.id.retry_view).visibility = View.GONE
                holder.itemView.findViewById<ImageView>(R.id.done_icon).visibility = View.GONE
            }
            model.status == DetailsActivity.FAILED -> {
                holder.itemView.findViewById<ImageView>(R.id.image).alpha = 1.0f
                holder.itemView.findViewById<LinearLayout>(R.id.uploading_progress_view).visibility = View.GONE
                holder.itemView.findViewById<LinearLayout>(R.id.retry_view).visibility = View.VISIBLE
                holder.itemView.findViewById<ImageView>(R.id.done_icon).visibility = View.GONE
            }
            model.status == DetailsActivity.UPLOADED -> {
                holder.itemView.findViewById<ImageView>(R.id.image).alpha = 1.0f
                holder.itemView.findViewById<LinearLayout>(R.id.uploading_progress_view).visibility = View.GONE
                holder.itemView.findViewById<LinearLayout>(R.id.retry_view).visibility = View.GONE
                holder.itemView.findViewById<ImageView>(R.id.done_icon).visibility = View.VISIBLE
            }
            else -> {
                // Any other status dims the image to half opacity and hides all three overlays.
                holder.itemView.findViewById<ImageView>(R.id.image).alpha = 0.5f
                holder.itemView.findViewById<LinearLayout>(R.id.uploading_progress_view).visibility = View.GONE
                holder.itemView.findViewById<LinearLayout>(R.id.retry_view).visibility = View.GONE
                holder.itemView.findViewById<ImageView>(R.id.done_icon).visibility = View.GONE
            }
        }

        // Each lambda captures the position of this bind; a later rebind replaces the listener
        // with the new position.
        holder.itemView.findViewById<SquareRelativeLayout>(R.id.parent_view).setOnClickListener {
            itemClickListener?.onItemClick(position)
        }
        holder.itemView.findViewById<LinearLayout>(R.id.retry_view).setOnClickListener {
            itemClickListener?.onRetryClick(position)
        }
        // Swallows clicks while the thumbnail is loading
        holder.itemView.findViewById<LinearLayout>(R.id.loading_progress_view).setOnClickListener {
        }
        // While an upload is shown, a tap on its overlay is reported as a cancel for this
        // position.
        holder.itemView.findViewById<LinearLayout>(R.id.uploading_progress_view).setOnClickListener {
            itemClickListener?.onCancelClick(position)
        }

        // Either URL ending in ".mp4", in any case, is enough.
        if (!TextUtils.isEmpty(model.imageUrl) && model.imageUrl.endsWith(".mp4", true) ||
                !TextUtils.isEmpty(model.localUrl) && model.localUrl.endsWith(".mp4", true)){
            holder.itemView.findViewById<ImageView>(R.id.im_play).visibility = View.VISIBLE
        } else {
            holder.itemView.findViewById<ImageView>(R.id.im_play).visibility = View.GONE
        }
    }

    /**
     * A non-empty localUrl wins over imageUrl. The local file is requested at 200 px and the
     * remote URL at 150 px, since override(n) asks Glide for n by n.
     */
    private fun loadImage(position: Int, intimationImageModel: IntimationImageModel) {
        if (intimationImageModel.localUrl != "") {
            Glide.with(context)
                    .asBitmap()
                    .load(File(intimationImageModel.localUrl))
                    .apply(RequestOptions().override(200))
                    .into(object : CustomTarget<Bitmap>() {
                        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                            bitmapMap[position] = resource
                            // Glide can deliver a memory-cached bitmap synchronously, from inside
                            // onBindViewHolder. Posting the notify moves it to a later turn of the
                            // looper, after the current bind.
                            Handler().post {
                                notifyItemChanged(position)
                            }
                        }
                    })
        } else {
            // Reached only when localUrl is empty, so the item has a non-empty imageUrl.
            Glide.with(context)
                    .asBitmap()
                    .load(intimationImageModel.imageUrl)
                    .apply(RequestOptions().override(150))
                    .into(object : CustomTarget<Bitmap>() {
                        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                            bitmapMap[position] = resource
                            Handler().post {
                                notifyItemChanged(position)
                            }
                        }

                    })
        }
    }

    /**
     * Fills bgBitmapMap for placeholder items. A null backgroundImageUrl is passed to Glide as an
     * empty string.
     */
    private fun loadBackgroundImage(position: Int, intimationImageModel: IntimationImageModel) {
        Glide.with(context)
                .asBitmap()
                .load(intimationImageModel.backgroundImageUrl ?: "")
                .apply(RequestOptions().override(150))
                .into(object : CustomTarget<Bitmap>() {
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        // The completed load stores its bitmap under the position captured at
                        // request time, whatever item that position holds now.
                        bgBitmapMap[position] = resource
                        Handler().post {
                            notifyItemChanged(position)
                        }
                    }

                })
    }


}
