/*
 * Each call decodes the asset on its own background thread, then posts the drawable to the main
 * thread to show it and, when it is animated, loop it without end.
 */
package com.syvivio.kiosk.ui

import android.graphics.drawable.AnimatedImageDrawable
import android.graphics.ImageDecoder
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.ImageView

/**
 * Plays animated GIFs from assets in an [ImageView] using the platform
 * [AnimatedImageDrawable], set to loop forever.
 */
object GifLoader {

    private const val TAG = "GifLoader"
    private val mainHandler = Handler(Looper.getMainLooper())

    fun loadFromAssets(imageView: ImageView, assetPath: String) {
        // The worker thread keeps only the application context, not the view's own context.
        val appContext = imageView.context.applicationContext
        Thread({
            try {
                val source = ImageDecoder.createSource(appContext.assets, assetPath)
                val drawable = ImageDecoder.decodeDrawable(source)
                // Views may only be touched on the main thread, so the decoded result is posted
                // there.
                mainHandler.post {
                    imageView.setImageDrawable(drawable)
                    if (drawable is AnimatedImageDrawable) {
                        drawable.repeatCount = AnimatedImageDrawable.REPEAT_INFINITE
                        drawable.start()
                    }
                }
            } catch (e: Exception) {
                // On failure the error is only logged, and the view keeps whatever image it had.
                Log.w(TAG, "Could not decode $assetPath", e)
            }
        }, "gif-decode").start()
    }
}
