/*
 * An EditText that loads its typeface from a .ttf asset. The font name comes from the first
 * attribute of the CustomTextView styleable. Only the two constructors that take XML attributes
 * run init, so creating the view from code alone keeps the default font.
 */
package com.pribezo.autoexpert.customviews

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.widget.EditText
import com.pribezo.autoexpert.R

class CustomEditText : EditText {
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs)
    }

    constructor(context: Context) : super(context)

    private fun init(context: Context, attrs: AttributeSet) {
        val styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.CustomTextView)
        val typefaceName = styledAttrs.getString(0)

        // A failure here, such as a missing asset, is caught and ignored, so the default typeface
        // stays and recycle below still runs.
        try {
            setCustomFont(context, typefaceName)
        } catch (e: Exception) {
        }

        styledAttrs.recycle()
    }

    private fun setCustomFont(ctx: Context, asset: String): Boolean {
        // For example, a font name of "Bold" resolves to the asset path "fonts/Bold.ttf".
        val tf = Typeface.createFromAsset(ctx.assets, "fonts/$asset.ttf")
        setTypeface(tf)
        return true
    }
}
