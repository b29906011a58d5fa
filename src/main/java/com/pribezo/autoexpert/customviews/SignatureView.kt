package com.pribezo.autoexpert.customviews

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * A signature pad: a finger draws black strokes on a white bitmap the size of the view.
 */
class SignatureView : View {
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context) : super(context)

    private val path = Path()
    private val paint = Paint()
    private var bitmapCanvas: Canvas? = null

    /**
     * The drawn signature; null until the view has a size.
     */
    var signatureBitmap: Bitmap? = null
        private set

    /**
     * True until a stroke is drawn, and again after clearCanvas().
     */
    var isBitmapEmpty: Boolean? = true
        private set

    init {
        paint.isAntiAlias = true
        paint.color = Color.BLACK
        paint.style = Paint.Style.STROKE
        paint.strokeJoin = Paint.Join.ROUND
        paint.strokeCap = Paint.Cap.ROUND
        paint.strokeWidth = 4 * resources.displayMetrics.density
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w <= 0 || h <= 0)
            return
        // A new size starts a new, empty bitmap.
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        signatureBitmap = bitmap
        bitmapCanvas = Canvas(bitmap)
        isBitmapEmpty = true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        signatureBitmap?.let { canvas.drawBitmap(it, 0f, 0f, null) }
        canvas.drawPath(path, paint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                path.moveTo(event.x, event.y)
                // A tap without a move still leaves a dot.
                path.lineTo(event.x, event.y)
            }
            MotionEvent.ACTION_MOVE -> path.lineTo(event.x, event.y)
            MotionEvent.ACTION_UP -> {
                path.lineTo(event.x, event.y)
                bitmapCanvas?.let {
                    it.drawPath(path, paint)
                    isBitmapEmpty = false
                }
                path.reset()
            }
            else -> return false
        }
        invalidate()
        return true
    }

    fun clearCanvas() {
        path.reset()
        signatureBitmap?.eraseColor(Color.WHITE)
        isBitmapEmpty = true
        invalidate()
    }
}
