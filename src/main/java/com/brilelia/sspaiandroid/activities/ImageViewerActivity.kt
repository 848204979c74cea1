/*
 * Shows one full-screen zoomable image from the URL passed as the "url" intent extra, with a pie
 * indicator while it loads, and closes on tap. Callers go through startInstance so the extra key
 * matches what url reads.
 */
package com.brilelia.sspaiandroid.activities

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import butterknife.bindView

import com.github.piasy.biv.indicator.progresspie.ProgressPieIndicator
import com.github.piasy.biv.view.BigImageView
import com.brilelia.sspaiandroid.R

class ImageViewerActivity : BaseActivity() {

    private val imageViewer: BigImageView by bindView(R.id.image_viewer)

    /**
     * Read lazily on first use in onCreate, once the launching intent is in place.
     */
    private val url by lazy {
        intent.getStringExtra("url")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_viewer)
        // Set before showImage so progress is shown from the start of the load.
        imageViewer.setProgressIndicator(ProgressPieIndicator())
        imageViewer.showImage(Uri.parse(url))

        imageViewer.setOnClickListener { finish() }
    }

    companion object {
        fun startInstance(context: Context, url: String) {
            val intent = Intent(context, ImageViewerActivity::class.java)
            intent.putExtra("url", url)
            context.startActivity(intent)
        }
    }
}
