/*
 * Draws a light gray 1 px grid. getItemOffsets reserves one pixel to the right of and below each
 * item, and onDraw fills those strips for every visible child.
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
 * A 1 px line on the right and at the bottom of each grid cell.
 */
class GridDividerDecoration(context: Context) : RecyclerView.ItemDecoration() {
    private val paint = Paint()

    init {
        paint.color = Color.LTGRAY
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.set(0, 0, 1, 1)
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val right = child.right.toFloat()
            val bottom = child.bottom.toFloat()
            // The vertical strip runs one pixel past the bottom so it meets the horizontal strip
            // at the cell's corner.
            c.drawRect(right, child.top.toFloat(), right + 1f, bottom + 1f, paint)
            c.drawRect(child.left.toFloat(), bottom, right + 1f, bottom + 1f, paint)
        }
    }
}
