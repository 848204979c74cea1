/*
 * Provides a base Fragment that shows either a given layout resource or, when none is set, a
 * generated view with its title. The constructor decides which: the title constructors leave
 * resourceId null, while the resource constructor sets resourceId and leaves title null.
 * onCreateView then reads resourceId to pick the branch. Toolbar accessors look up views in the
 * created layout on every read. Activity starts are wrapped so that each one also sets a push or
 * modal transition on the host activity.
 */
package com.brilelia.sspaiandroid.fragments

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.brilelia.sspaiandroid.R
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.support.v4.UI

@SuppressLint("ValidFragment")
 open class BaseFragment : Fragment {
    /**
     * Null selects the generated title view in onCreateView, and any other value is inflated as
     * the layout. For example, BaseFragment(R.layout.x) sets this and leaves title null.
     */
    var resourceId: Int? = null
    val title: String?

    constructor(title:String?):super(){
        this.title=title
    }
    /**
     * The no-argument form gives an empty title, so the generated view shows empty text.
     */
    constructor():this("")
    @SuppressLint("ValidFragment")
    constructor(resourceId:Int):this(null) {
        this.resourceId = resourceId
    }

    /**
     * Requires a created view whose layout has R.id.toolbar, or the cast throws; each read looks in
     * the current view, so a recreated view is found.
     */
    public val toolbar:RelativeLayout get() = view?.findViewById<View>(R.id.toolbar) as RelativeLayout
    /**
     * Each getter resolves toolbar first, so it has the same view requirement. It then casts the
     * child with the given ID, and a missing child makes that cast throw.
     */
    public val leftButton: ImageView get() = toolbar.findViewById<View>(R.id.toolbar_left) as ImageView
    public val rightButton:ImageView get() = toolbar.findViewById<View>(R.id.toolbar_right) as ImageView
    public val textViewTitle:TextView get() = toolbar.findViewById<View>(R.id.toolbar_title) as TextView


    public var mScrollY:Int=0

    companion object {
        /**
         * Both codes fit in the lower 16 bits, which support-library fragments require for request
         * codes.
         */
        val REQUEST_SEARCH: Int = 0x1101
        val REQUEST_MATRIX: Int = 0x1102
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,savedInstanceState: Bundle?): View? {

        if (resourceId == null) {
            // For example, BaseFragment("Home") builds a linear layout holding one 20sp text
            // reading "Home" in the grey colour resource.
            return UI {
                linearLayout {
                    textView {
                        textSize = 20f
                        textColor = ContextCompat.getColor(context, R.color.material_grey_100)
                        text = title
                    }
                }
            }.view
        } else {
            // The non-null assertion rests on the null check just above. The view is inflated with
            // no parent.
            return inflater.inflate(resourceId!!, null)
        }
    }

    override fun startActivityForResult(intent:Intent?,requestCode: Int) {
        super.startActivityForResult(intent,requestCode)
        // overridePendingTransition applies to the transition just started, so it must come after
        // the start call. With no host activity the animation is skipped.
        activity?.overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left)
    }

    /**
     * Calls the superclass start directly, so the push animation from the overridden method is not
     * applied; the up-slide and fade-out are set instead.
     */
    public fun startModalActivityForResult(intent:Intent?,requestCode: Int) {
        super.startActivityForResult(intent,requestCode)
        activity?.overridePendingTransition(R.anim.slide_in_up,R.anim.anim_fadeout)
    }

    override fun startActivity(intent:Intent?) {
        super.startActivity(intent)
        activity?.overridePendingTransition( R.anim.slide_in_right,R.anim.slide_out_left)
    }

    public fun startModalActivity(intent:Intent?) {
        super.startActivity(intent)
        activity?.overridePendingTransition( R.anim.slide_in_up,R.anim.anim_fadeout)
    }



    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only RESULT_OK results pass this check. Any other result code returns after the
        // superclass has handled it.
        if (!(resultCode == Activity.RESULT_OK)) {
            return
        } else if (requestCode == REQUEST_SEARCH) {

        }
    }

 }
