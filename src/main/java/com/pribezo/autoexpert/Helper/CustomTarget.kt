/*
 * Gives Glide's Target interface do-nothing defaults, so a subclass only has to supply
 * onResourceReady; getRequest always returns null and setRequest keeps nothing, so no request is
 * stored on the target.
 */
package com.pribezo.autoexpert.Helper

import android.graphics.drawable.Drawable
import com.bumptech.glide.request.Request
import com.bumptech.glide.request.target.SizeReadyCallback
import com.bumptech.glide.request.target.Target

abstract class CustomTarget<T> : Target<T> {
    override fun getRequest(): Request? {
        return null
    }

    override fun setRequest(request: Request?) {

    }

    override fun onLoadCleared(placeholder: Drawable?) {

    }

    override fun onLoadStarted(placeholder: Drawable?) {

    }

    override fun onLoadFailed(errorDrawable: Drawable?) {

    }

    override fun onStart() {

    }

    override fun onStop() {

    }

    override fun onDestroy() {

    }

    /**
     * Never calls cb back; ImageCompression sets an override size on its request instead.
     */
    override fun getSize(cb: SizeReadyCallback) {

    }

    override fun removeCallback(cb: SizeReadyCallback) {

    }
}
