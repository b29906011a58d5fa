/*
 * Draws a light gray 1 px line under each row of a list. getItemOffsets reserves one pixel below
 * every item, and onDraw fills it from the list's left padding to its width minus the right
 * padding.
 */
package com.pribezo.autoexpert.customviews

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * A 1 px line under each row of a vertical list, across the list's padded width.
 */
class SimpleDividerItemDecoration(context: Context) : RecyclerView.ItemDecoration() {
    private val paint = Paint()

    init {
        paint.color = Color.LTGRAY
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.set(0, 0, 0, 1)
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val left = parent.paddingLeft.toFloat()
        val right = (parent.width - parent.paddingRight).toFloat()
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            // The margin is added because the reserved pixel lies outside it: a child ending at y
            // 100 with an 8 px margin gets its line from 108 to 109.
            val top = child.bottom + (child.layoutParams as RecyclerView.LayoutParams).bottomMargin
            c.drawRect(left, top.toFloat(), right, top + 1f, paint)
        }
    }
}
