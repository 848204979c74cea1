/*
 * Shows a share board for an article, topic or paid column and carries out the chosen share.
 * presentShareEvent opens one board for each non-null item in the event, casting the event's
 * context to BaseActivity. The board lists the share library's platforms plus two local entries,
 * copy-link and more. The click callback fills the title, text, image URL and page URL from the
 * item and handles the two local entries directly. For any other entry it loads a thumbnail with
 * Glide, then passes everything to JShareInterface.share and reports the result as a toast.
 */
package com.brilelia.sspaiandroid.manager

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable

import cn.jiguang.share.android.api.JShareInterface
import cn.jiguang.share.android.api.PlatActionListener
import cn.jiguang.share.android.api.Platform
import cn.jiguang.share.android.api.ShareParams

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.brilelia.sspaiandroid.activities.BaseActivity
import com.brilelia.sspaiandroid.event.ShareEvent
import com.brilelia.sspaiandroid.models.Article
import com.brilelia.sspaiandroid.models.PayColumn
import com.brilelia.sspaiandroid.models.Topic
import com.brilelia.sspaiandroid.utils.runOnUiThread
import com.brilelia.sspaiandroid.vendors.jshare.MainActivity
import com.brilelia.sspaiandroid.vendors.uitool.ShareBoard
import com.brilelia.sspaiandroid.vendors.uitool.ShareBoardlistener
import com.brilelia.sspaiandroid.vendors.uitool.SnsPlatform

import org.jetbrains.anko.toast

object ShareKit {

    /**
     * An event carrying more than one of article, topic and payColumn opens a separate board for
     * each, and the cast throws if the context is not a BaseActivity.
     */
    fun presentShareEvent(shareEvent: ShareEvent) {
        shareEvent.article?.let {
            showBroadView(article = it, activity = shareEvent.context as BaseActivity)
        }
        shareEvent.topic?.let {
            showBroadView(topic = it, activity = shareEvent.context as BaseActivity)
        }
        shareEvent.payColumn?.let {
            showBroadView(payColumn = it, activity = shareEvent.context as BaseActivity)
        }
    }

    // 分享面板
    private fun showBroadView(
            article: Article? = null,
            topic: Topic? = null,
            payColumn: PayColumn? = null,
            activity: BaseActivity
    ) {
        // One listener serves every platform on this board, and each outcome only posts a toast
        // through runOnUiThread.
        val shareListener = object : PlatActionListener {
            override fun onComplete(platform: Platform, action: Int, data: HashMap<String, Any>?) {
                runOnUiThread { activity.toast("分享成功") }
            }

            override fun onError(platform: Platform, action: Int, errorCode: Int, error: Throwable) {
                runOnUiThread { activity.toast("分享失败:" + error.message + "---" + errorCode) }
            }

            override fun onCancel(platform: Platform, action: Int) {
                runOnUiThread { activity.toast("分享取消") }
            }
        }

        val sb = ShareBoard(activity)
        val shareList = JShareInterface.getPlatformList()
        // These two labels are matched by string in the click callback below, so renaming one here
        // means renaming it there too.
        shareList.add("复制链接")
        shareList.add("更多")
        // Each name, whether a platform or a local label, becomes a board entry through
        // MainActivity.createSnsPlatform.
        shareList?.forEach { sb.addPlatform(MainActivity.createSnsPlatform(it)) }
        sb.setShareboardclickCallback(object : ShareBoardlistener {
            override fun onclick(snsPlatform: SnsPlatform?, platformname: String?) {
                // Each branch below pairs this with dismissDialog. On the platform path that
                // happens once the thumbnail bitmap arrives or fails to load.
                activity.showDialog()
                val shareParams = ShareParams()
                // The fields start empty and are filled only by whichever item is non-null; if
                // several were passed, the later blocks win, with payColumn last.
                var title: String? = ""
                var text: String? = ""
                var webUrl: String? = ""
                var url: String? = ""

                article?.apply {
                    title = this.title
                    text = this.summary ?: ""
                    url = this.banner
                    webUrl = "https://reader.example/post/${this.id}"
                }

                topic?.apply {
                    title = this.title
                    text = this.intro ?: ""
                    url = this.banner
                    webUrl = "https://reader.example/topic/${this.id}"
                }

                payColumn?.apply {
                    title = this.title
                    // The column's title is used for both the share title and the share text.
                    text = this.title
                    url = this.banner
                    webUrl = "https://reader.example/series/${this.id}"
                }

                // The two local entries finish inside this when and return early; any other name
                // falls through to the platform share with a thumbnail.
                when (platformname) {
                    "更多" -> {
                        val shareIntent = Intent().apply {
                            action = Intent.ACTION_SEND
                            type = "text/plain"
                            putExtra(Intent.EXTRA_SUBJECT, title)
                            putExtra(Intent.EXTRA_TEXT, webUrl)
                        }
                        activity.startActivity(
                                Intent.createChooser(shareIntent, title)
                        )
                        activity.dismissDialog()
                        return
                    }
                    "复制链接" -> {
                        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        val clip =
                                ClipData.newPlainText("Copied Text", webUrl)
                        // Only the page URL is copied, under a fixed clip label.
                        clipboard.primaryClip = clip
                        activity.toast("复制成功")
                        activity.dismissDialog()
                        return
                    }
                }
                // The fixed query suffix is appended to whatever banner URL the item held.
                val cropUrl =
                        "${url}?imageView/5/w/100/h/100"
                // shareType is set before the image is known and stays unchanged if the thumbnail
                // fails to load.
                shareParams.shareType = 3
                shareParams.title = title
                shareParams.text = text
                shareParams.url = webUrl
                // Glide delivers a 200 by 200 bitmap to this target, and both callbacks close the
                // dialog and then share, so the share waits for the image load either way.
                Glide.with(activity).asBitmap()
                        .load(cropUrl)
                        .into(object : SimpleTarget<Bitmap>(200, 200) {
                            override fun onResourceReady(
                                    resource: Bitmap,
                                    transition: Transition<in Bitmap>?
                            ) {
                                activity.dismissDialog()
                                shareParams.imageData = resource
                                JShareInterface.share(
                                        platformname,
                                        shareParams,
                                        shareListener
                                )
                            }

                            // A missing or broken thumbnail still shares, without imageData.
                            override fun onLoadFailed(errorDrawable: Drawable?) {
                                activity.dismissDialog()
                                JShareInterface.share(platformname, shareParams, shareListener)
                            }
                        })
            }
        })
        sb.show()
    }
}
