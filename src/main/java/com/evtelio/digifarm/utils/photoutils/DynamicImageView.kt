package com.evtelio.digifarm.utils.photoutils

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/**
 * An image view that takes the full width it is given and a height that keeps the image's aspect
 * ratio, e.g. a 400x300 photo at width 800 gets height 600.
 */
class DynamicImageView(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val image = drawable
        if (image != null && image.intrinsicWidth > 0) {
            val width = MeasureSpec.getSize(widthMeasureSpec)
            val height = width * image.intrinsicHeight / image.intrinsicWidth
            setMeasuredDimension(width, height)
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }
}
