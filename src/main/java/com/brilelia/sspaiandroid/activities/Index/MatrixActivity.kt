/*
 * Shows a matrix screen whose six tag labels and one matrix panel each post an event to the
 * default EventBus instead of opening a screen directly. Each tag label sends its own displayed
 * text as the title of a TagArticlesPresentEvent, and the panel sends a
 * MatrixArticlesPresentEvent. Both the toolbar's left button and the back key close the screen
 * through finishModal.
 */
package com.brilelia.sspaiandroid.activities.Index

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.brilelia.sspaiandroid.R
import com.brilelia.sspaiandroid.activities.BaseActivity
import com.brilelia.sspaiandroid.event.MatrixArticlesPresentEvent
import com.brilelia.sspaiandroid.event.TagArticlesPresentEvent
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.onClick

@Deprecated("MatrixArticlesActivity")
class MatrixActivity: BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_matrix)

        // left button
        toolbar.findViewById<ImageView>(R.id.buttonLeft).visibility = View.VISIBLE
        // right button
        toolbar.findViewById<ImageView>(R.id.buttonRight).visibility = View.GONE
        toolbar.findViewById<TextView>(R.id.textViewTitle).visibility = View.GONE

        leftButton.onClick { finishModal() }

        // The title is read from the tapped label at click time, so changing a label's text in the
        // layout changes which tag is requested.
        arrayOf(
                findViewById<TextView>(R.id.textViewMatrx0),
                findViewById<TextView>(R.id.textViewMatrx1),
                findViewById<TextView>(R.id.textViewMatrx2),
                findViewById<TextView>(R.id.textViewMatrx3),
                findViewById<TextView>(R.id.textViewMatrx4),
                findViewById<TextView>(R.id.textViewMatrx5)
        ).forEach { textView -> textView.onClick {
            EventBus.getDefault().post(TagArticlesPresentEvent(
                    context = this@MatrixActivity,
                    title = textView.text.toString()
            ))
        } }

        findViewById<RelativeLayout>(R.id.viewMatrix).onClick {
            EventBus.getDefault().post(MatrixArticlesPresentEvent(
                    context = this
            ))
        }

    }

    /**
     * The default back handling runs first, then finishModal, the same closing step the left
     * button uses.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finishModal()
    }

}
