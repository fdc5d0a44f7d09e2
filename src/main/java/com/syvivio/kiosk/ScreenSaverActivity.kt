/*
 * Shows a full-screen screen saver picked by the configured type: an image slideshow, a looping
 * video, one or more web pages, or a single media file taken from the app's screensaver folder.
 * onCreate reads the configuration from the intent, sets up the views and touch handling, and then
 * startScreenSaver hands off to one of four start methods. Each start method makes only its own
 * view visible. When nothing can be shown, showMediaUnavailable hides all three views and shows an
 * offline overlay whose retry callback calls startScreenSaver again. Timed slide and URL changes
 * are handler posts on the main looper, which onDestroy clears along with video playback.
 */
package com.syvivio.kiosk

import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import android.widget.ImageView
import android.widget.VideoView
import android.graphics.BitmapFactory
import androidx.appcompat.app.AppCompatActivity
import com.syvivio.kiosk.ui.KioskStateOverlays
import java.io.File

class ScreenSaverActivity : AppCompatActivity() {
    
    private lateinit var config: KioskConfig
    private lateinit var imageView: ImageView
    private lateinit var videoView: VideoView
    internal lateinit var webView: WebView
    private lateinit var offlineView: View
    private lateinit var overlays: KioskStateOverlays
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Index of the image that the next showNextImage call shows; it wraps at the list size, so
     * with three files it runs 0, 1, 2, 0.
     */
    private var currentImageIndex = 0
    private var imageFiles: List<File> = emptyList()
    /**
     * Holds the most recently posted slideshow step; onDestroy removes every pending callback
     * through the handler, not through this reference.
     */
    private var slideShowRunnable: Runnable? = null
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Full screen and keep the screen on
        window.addFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN or
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )
        
        setContentView(R.layout.activity_screensaver)
        
        // Get configuration
        val configJson = intent.getStringExtra("config")
        // A missing config extra falls back to a default KioskConfig, so the screen saver still
        // starts without one.
        config = configJson?.let { KioskConfig.fromJson(it) } ?: KioskConfig()
        
        // Initialize views
        imageView = findViewById(R.id.screensaverImage)
        videoView = findViewById(R.id.screensaverVideo)
        webView = findViewById(R.id.screensaverWebView)
        offlineView = findViewById(R.id.offlineOverlay)
        overlays = KioskStateOverlays(offlineView)
        // Tapping the offline overlay also closes the activity.
        offlineView.setOnClickListener { finish() }
        
        // Any touch closes the screen saver; the web view keeps the touches it gets, so it listens too
        val closeOnTouch = View.OnTouchListener { _, event ->
            when (event.action) {
                // Only ACTION_DOWN is consumed, by returning true, and ends the activity; every
                // other action returns false and is passed on.
                MotionEvent.ACTION_DOWN -> {
                    finish()
                    true
                }
                else -> false
            }
        }
        findViewById<View>(android.R.id.content).setOnTouchListener(closeOnTouch)
        webView.setOnTouchListener(closeOnTouch)
        
        startScreenSaver()
    }
    
    private fun startScreenSaver() {
        when (config.display.screenSaver.type) {
            ScreenSaverType.IMAGE -> startImageSlideshow()
            ScreenSaverType.VIDEO -> startVideoPlayback()
            ScreenSaverType.URL -> startWebScreenSaver()
            ScreenSaverType.FILE -> startFileBasedScreenSaver()
        }
    }
    
    private fun startImageSlideshow() {
        imageView.visibility = View.VISIBLE
        videoView.visibility = View.GONE
        webView.visibility = View.GONE
        
        // Images are read from the screensaver folder in internal storage. The extension check is
        // case-insensitive, so PHOTO.JPG matches, and a null result from listFiles becomes an
        // empty list.
        val dir = File(filesDir, "screensaver")
        if (dir.exists()) {
            imageFiles = dir.listFiles { file ->
                file.extension.lowercase() in listOf("jpg", "jpeg", "png", "gif", "webp")
            }?.toList() ?: emptyList()
            
            // The list is shuffled once per start, and that order then repeats as the index wraps.
            if (config.display.screenSaver.randomizeImages) {
                imageFiles = imageFiles.shuffled()
            }
            
            if (imageFiles.isNotEmpty()) {
                showNextImage()
            } else {
                showMediaUnavailable()
            }
        } else {
            showMediaUnavailable()
        }
    }
    
    private fun showNextImage() {
        // This guard stops an empty list from failing on the index lookup and the modulo below.
        if (imageFiles.isEmpty()) return
        
        val bitmap = BitmapFactory.decodeFile(imageFiles[currentImageIndex].absolutePath)
        imageView.setImageBitmap(bitmap)
        
        currentImageIndex = (currentImageIndex + 1) % imageFiles.size
        
        slideShowRunnable = Runnable {
            showNextImage()
        }
        // The delay is seconds times 1000, so a slideDelaySeconds of 5 posts the next step after
        // 5000 ms. Each step posts the next one, so the loop runs until onDestroy clears the
        // handler.
        handler.postDelayed(slideShowRunnable!!, config.display.screenSaver.slideDelaySeconds * 1000L)
    }
    
    private fun startVideoPlayback() {
        imageView.visibility = View.GONE
        videoView.visibility = View.VISIBLE
        webView.visibility = View.GONE
        
        val dir = File(filesDir, "screensaver")
        val videoFiles = dir.listFiles { file ->
            file.extension.lowercase() in listOf("mp4", "webm", "3gp")
        }
        
        if (videoFiles != null && videoFiles.isNotEmpty()) {
            // randomizeImages also decides the video choice; otherwise the first file is taken, in
            // whatever order listFiles returns them.
            val videoFile = if (config.display.screenSaver.randomizeImages) {
                videoFiles.random()
            } else {
                videoFiles[0]
            }
            videoView.setVideoURI(Uri.fromFile(videoFile))
            // Playback starts only once the video is prepared, and looping keeps that one video
            // repeating.
            videoView.setOnPreparedListener { mp: MediaPlayer ->
                mp.isLooping = true
                videoView.start()
            }
            // Returning true marks the error as handled, so VideoView shows no error dialog of its
            // own.
            videoView.setOnErrorListener { _, _, _ ->
                showMediaUnavailable()
                true
            }
        } else {
            showMediaUnavailable()
        }
    }
    
    private fun startWebScreenSaver() {
        imageView.visibility = View.GONE
        videoView.visibility = View.GONE
        webView.visibility = View.VISIBLE
        
        // The urls setting is a comma-separated string. Entries are trimmed and empty ones
        // dropped, so "a, ,b," gives two URLs.
        val urls = config.display.screenSaver.urls.split(",").map { it.trim() }.filter { it.isNotEmpty() }
        if (urls.isNotEmpty()) {
            val url = if (config.display.screenSaver.randomizeImages) {
                urls.random()
            } else {
                urls[0]
            }
            // JavaScript is turned on before the first page loads.
            webView.settings.javaScriptEnabled = true
            webView.loadUrl(url)
            
            // If multiple URLs, rotate through them
            if (urls.size > 1) {
                // urlIndex starts at 0 whichever URL was loaded first, so with three URLs the
                // rotation loads index 1, then 2, then 0, each after slideDelaySeconds.
                var urlIndex = 0
                val rotateRunnable = object : Runnable {
                    override fun run() {
                        urlIndex = (urlIndex + 1) % urls.size
                        webView.loadUrl(urls[urlIndex])
                        // The runnable posts itself again. It is not kept in a field, so only
                        // removeCallbacksAndMessages in onDestroy stops it.
                        handler.postDelayed(this, config.display.screenSaver.slideDelaySeconds * 1000L)
                    }
                }
                handler.postDelayed(rotateRunnable, config.display.screenSaver.slideDelaySeconds * 1000L)
            }
        } else {
            showMediaUnavailable()
        }
    }
    
    private fun startFileBasedScreenSaver() {
        val dir = File(filesDir, "screensaver")
        val mediaFiles = dir.listFiles { file ->
            file.extension.lowercase() in listOf("jpg", "jpeg", "png", "gif", "webp", 
                                                  "mp4", "webm", "3gp")
        }
        
        val mediaList = mediaFiles?.toList() ?: emptyList()
        
        if (mediaList.isNotEmpty()) {
            // One file is chosen from images and videos together; a chosen image is shown once,
            // with no slideshow timer.
            val mediaFile = if (config.display.screenSaver.randomizeImages) {
                mediaList.random()
            } else {
                mediaList[0]
            }
            // The extension decides the branch. For a video, the work goes to startVideoPlayback,
            // which lists the folder again and makes its own choice among the videos.
            val extension = mediaFile.extension.lowercase()
            
            if (extension in listOf("jpg", "jpeg", "png", "gif", "webp")) {
                // Image
                imageView.visibility = View.VISIBLE
                videoView.visibility = View.GONE
                webView.visibility = View.GONE
                val bitmap = BitmapFactory.decodeFile(mediaFile.absolutePath)
                imageView.setImageBitmap(bitmap)
            } else if (extension in listOf("mp4", "webm", "3gp")) {
                // Video
                startVideoPlayback()
            }
        } else {
            showMediaUnavailable()
        }
    }
    
    private fun showMediaUnavailable() {
        imageView.visibility = View.GONE
        videoView.visibility = View.GONE
        webView.visibility = View.GONE
        // The retry callback runs startScreenSaver again for the configured type, so media added
        // later can be picked up.
        overlays.showOffline(KioskStateOverlays.OfflineReason.MEDIA_MISSING, 0) { startScreenSaver() }
    }

    override fun onDestroy() {
        // Passing a null token below removes every pending post at once, covering both the
        // slideshow steps and the URL rotation.
        super.onDestroy()
        // Clean up pending handler callbacks
        handler.removeCallbacksAndMessages(null)
        slideShowRunnable = null
        overlays.release()
        // stopPlayback is called whichever mode was active.
        videoView.stopPlayback()
    }
}
