package com.brilelia.sspaiandroid

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.brilelia.sspaiandroid.activities.MainTabActivity
import com.brilelia.sspaiandroid.activities.SplashActivity
import com.facebook.drawee.view.SimpleDraweeView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * The start command (host glue, not part of the suite): `mvn -B test -Dtest=StartApp`.
 * Starts the stand-in server, launches the launcher activity against it, follows it to the main
 * screen, prints what the screen shows and saves a screenshot to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {

    @Test
    fun start() {
        println("Stand-in server: ${TestServer.server.baseUrl}")
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val next = shadowOf(splash).nextStartedActivity
        println("Launcher ${splash.javaClass.simpleName} started ${next.component?.shortClassName}")
        val main = Robolectric.buildActivity(MainTabActivity::class.java, next).setup().get()
        val list = main.findViewById<RecyclerView>(R.id.recycler_view)
        waitUntil { list.childCount > 1 }
        waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }

        val decor = main.window.decorView
        // the images come from the stand-in server; Fresco fades each in from its first draw
        val images = drawees(decor).filter { it.controller != null }
        runCatching { waitUntil(5000) { images.all { it.hierarchy.hasImage() } } }
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        println("Images shown: ${images.count { it.hierarchy.hasImage() }} of ${images.size}")
        println("Screen texts: " + shownTexts(decor).joinToString(" | "))
        ShadowAlertDialog.getLatestAlertDialog()?.let {
            println("Dialog over it: " + shownTexts(it.window!!.decorView).joinToString(" | "))
        }

        decor.draw(Canvas(bitmap))
        val file = File("target/start-screen.png")
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot (${decor.width}x${decor.height}): ${file.absolutePath}")
    }

    private fun drawees(view: View): List<SimpleDraweeView> = when {
        !view.isShown -> emptyList()
        view is SimpleDraweeView -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { drawees(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The non-blank texts of the shown TextViews below [view] (hidden tabs left out), in layout order. */
    private fun shownTexts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
