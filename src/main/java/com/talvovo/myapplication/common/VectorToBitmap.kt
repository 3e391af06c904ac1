/*
 * Turns drawable resources into ARGB_8888 bitmaps, optionally tinted with a color resource, and
 * keeps the results in an LRU cache keyed by the resource and tint pair. getBitmap checks the
 * cache and, on a miss, renders through the Int.toBitmap extension before storing the result.
 */
package com.talvovo.myapplication.common

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.LruCache
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

class VectorToBitmap(val context: Context, val size: Int) {

    /**
     * LruCache counts each entry as one unless sizeOf is overridden, so size caps the number of
     * cached bitmaps.
     */
    private val cache: LruCache<Pair<Int, Int?>, Bitmap> = LruCache(size)

    private fun cacheKey(drawable: Int, color: Int?) = Pair(drawable, color)

    fun getBitmap(@DrawableRes drawable: Int, @ColorRes tintColor: Int? = null): Bitmap? {
        val key = cacheKey(drawable, tintColor)
        // A null render is never stored, so a missing drawable is looked up again on every call.
        if(cache.get(key) == null){
            val bitmap = drawable.toBitmap(context, tintColor)
            bitmap?.let {
                cache.put(key, it)
            }
        }
        return cache.get(key)
    }
}

fun Int.toBitmap(context: Context, @ColorRes tintColor: Int? = null): Bitmap?{
    val drawable = ContextCompat.getDrawable(context, this)
    if(drawable != null) {
        // Drawables start with empty bounds, so without this step nothing would be drawn onto the
        // bitmap.
        drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
        val bitmap = Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
        tintColor?.let { color ->
            DrawableCompat.setTint(drawable, ContextCompat.getColor(context, color))
        }
        drawable.draw(Canvas(bitmap))
        return bitmap
    }
    return null
}
