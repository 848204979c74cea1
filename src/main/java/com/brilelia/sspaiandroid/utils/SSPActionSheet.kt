/*
 * Builds a popup menu anchored to a view from a list of labels, and maps a tapped label to an
 * action on the tagged article. Callers chain the setters, then call show(). Each item's callback
 * hands its own label to actionWithMap. That method posts a bookmark or report event on the
 * default EventBus, or passes a share event to ShareKit, and does nothing for any other label,
 * such as the cancel entry.
 */
package com.brilelia.sspaiandroid.utils

import android.content.Context
import android.view.Gravity
import android.view.View
import com.github.zawadz88.materialpopupmenu.popupMenu
import com.brilelia.sspaiandroid.event.ComplainEvent
import com.brilelia.sspaiandroid.event.MarkEvent
import com.brilelia.sspaiandroid.event.ShareEvent
import com.brilelia.sspaiandroid.manager.ShareKit
import com.brilelia.sspaiandroid.models.toArtitle
import org.greenrobot.eventbus.EventBus

class SSPActionSheet(val context:Context?, val itemView: View?){
    companion object {
        fun createBuilder(context: Context?, itemView: View?):SSPActionSheet{

            return SSPActionSheet(context,itemView)
        }
    }
    var cancelText:String? = null
    var sectionTexts = mutableListOf<String>()
    var article: String? = null
    fun setCancelButtonTitle(cancelText:String):SSPActionSheet{
        this.cancelText = cancelText
        // The cancel title is also a menu item; if it is "取消", the next setOtherButtonTitles call
        // moves it back to the end.
        sectionTexts.add(cancelText)
        return this
    }
    fun setOtherButtonTitles(vararg args:String):SSPActionSheet{
        for (item in args){
            sectionTexts.add(item)
        }
        // "取消" always stays the last entry
        if (sectionTexts.contains("取消")){
            // remove drops only the first occurrence, so a list holding "取消" twice keeps one copy
            // where it was.
            sectionTexts.remove("取消")
            sectionTexts.add("取消")
        }

        return this
    }
    fun setListener(listener: Any):SSPActionSheet{
        return this
    }
    fun setCancelableOnTouchOutside(cancelable:Boolean = true):SSPActionSheet{
        return this
    }
    fun setTag(article: String?):SSPActionSheet{
        this.article = article
        return this
    }
    fun show(){
        val menu = popupMenu {
            dropdownGravity = Gravity.BOTTOM or Gravity.RIGHT
            section {
                sectionTexts.forEach {
                    item {
                        label = it
                        callback = {
                            actionWithMap(it)
                        }
                    }
                }
            }
        }
        // Both context and itemView must be non-null by now, or this throws NullPointerException.
        menu.show(context!!, itemView!!)
    }
    fun actionWithMap(title:String){
        // Spaces are stripped first, so a label such as "分 享" still matches.
        when(title.replace(" ", "")) {
            "收藏" -> EventBus.getDefault().post(MarkEvent(context, article.toArtitle(), null))
            "分享" -> ShareKit.presentShareEvent(ShareEvent(context, article.toArtitle(), null))
            "举报" -> EventBus.getDefault().post(ComplainEvent(context, article.toArtitle(), null))
        }
    }
}
