package com.pribezo.autoexpert.customviews

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout

/**
 * Measured with its width for both sides, so it is as tall as it is wide.
 */
class SquareRelativeLayout : RelativeLayout {
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context) : super(context)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, widthMeasureSpec)
    }
}
