/*
 * Hosts the app's four-tab main screen and acts as the central EventBus subscriber that turns
 * posted events into navigation, favorites, share boards, toasts and upgrade dialogs. onCreate
 * builds the tab bar from the lazy tabList and fragments lists, starts an update check and
 * publishes this instance through the companion mTabContext, then handles any deep link in the
 * launch intent; onNewIntent repeats the deep-link step for later intents. Deep links fetch
 * article data, and for series links also column data, over HttpClient on IO threads, then open
 * ArticleDetailActivity on the main thread. A forced UpgradeEvent is kept in forceUpgradeEvent so
 * onResume shows its dialog again each time the activity returns.
 */
package com.brilelia.sspaiandroid.activities

import android.Manifest
import android.annotation.TargetApi
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import cn.jiguang.share.android.api.JShareInterface
import cn.jiguang.share.android.api.PlatActionListener
import cn.jiguang.share.android.api.Platform
import cn.jiguang.share.android.api.ShareParams
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.flyco.tablayout.listener.CustomTabEntity
import com.flyco.tablayout.listener.OnTabSelectListener
import com.brilelia.sspaiandroid.R
import com.brilelia.sspaiandroid.activities.Index.MatrixArticlesActivity
import com.brilelia.sspaiandroid.activities.Index.PayColumnDetailActivity
import com.brilelia.sspaiandroid.activities.Index.TagArticlesActivity
import com.brilelia.sspaiandroid.activities.Me.PersonalActivity
import com.brilelia.sspaiandroid.event.ArticlePresentEvent
import com.brilelia.sspaiandroid.event.ComplainEvent
import com.brilelia.sspaiandroid.event.LoginActivityPresentEvent
import com.brilelia.sspaiandroid.event.LoginEvent
import com.brilelia.sspaiandroid.event.MarkEvent
import com.brilelia.sspaiandroid.event.MatrixArticlesPresentEvent
import com.brilelia.sspaiandroid.event.PayColumnPresentEvent
import com.brilelia.sspaiandroid.event.ShareEvent
import com.brilelia.sspaiandroid.event.ShowUserPersonalPageEvent
import com.brilelia.sspaiandroid.event.TabReselectEvent
import com.brilelia.sspaiandroid.event.TagArticlesPresentEvent
import com.brilelia.sspaiandroid.event.TopicDetailPresentEvent
import com.brilelia.sspaiandroid.events.ToastEvent
import com.brilelia.sspaiandroid.events.UpgradeEvent
import com.brilelia.sspaiandroid.fragments.DiscoveryFragment
import com.brilelia.sspaiandroid.fragments.IndexFragment
import com.brilelia.sspaiandroid.fragments.MeFragment
import com.brilelia.sspaiandroid.fragments.MessageFragment
import com.brilelia.sspaiandroid.manager.NotificationTool
import com.brilelia.sspaiandroid.manager.UpdateManager
import com.brilelia.sspaiandroid.models.Article
import com.brilelia.sspaiandroid.models.PayColumn
import com.brilelia.sspaiandroid.models.Topic
import com.brilelia.sspaiandroid.services.SPManager
import com.brilelia.sspaiandroid.services.UsageEvent
import com.brilelia.sspaiandroid.services.network.FavBody
import com.brilelia.sspaiandroid.services.network.HttpClient
import com.brilelia.sspaiandroid.services.network.IdBody
import com.brilelia.sspaiandroid.utils.observeOnMain
import com.brilelia.sspaiandroid.utils.runDelayed
import com.brilelia.sspaiandroid.utils.subscribeOnIO
import com.brilelia.sspaiandroid.utils.subscribeSafely
import com.brilelia.sspaiandroid.views.MainTabEntity
import com.brilelia.sspaiandroid.vendors.jshare.MainActivity
import com.brilelia.sspaiandroid.vendors.uitool.ShareBoard
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_main_tab.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.AlertDialogBuilder
import org.jetbrains.anko.toast

class MainTabActivity : BaseActivity() {

    /**
     * Companion state is shared by every instance: backPressCount drives the two-press exit in
     * onBackPressed, and mTabContext points at the most recently created instance until that same
     * instance is destroyed.
     */
    companion object {
        var backPressCount = 0
        var mTabContext: BaseActivity? = null
    }

    /**
     * Set only when a forced upgrade arrives and never cleared in this class, so onResume keeps
     * reshowing the non-cancellable dialog on every resume.
     */
    private var forceUpgradeEvent: UpgradeEvent? = null
    /**
     * Holds the position passed to the most recent onTabSelect call; before any selection it keeps
     * its initial value.
     */
    var tabLastSelectIndex = 1

    /**
     * Built on first access from three lists indexed the same way, so labels and icon pairs must
     * stay in the same order as fragments; entry i becomes MainTabEntity(label i, normal icon i,
     * selected icon i).
     */
    val tabList: ArrayList<CustomTabEntity> by lazy {

        val list = ArrayList<CustomTabEntity>()

        val normalDrawResId = listOf(
                R.drawable.home,
                R.drawable.discover,
                R.drawable.notification,
                R.drawable.user
        )

        val selectDrawResId = listOf(
                R.drawable.home_pressed,
                R.drawable.discover_pressed,
                R.drawable.notification_pressed,
                R.drawable.user_pressed
        )

        val tags = listOf("首页", "发现", "信息", "我的")

        // The normal-icon list drives the loop, so a shorter tags or selectDrawResId list would
        // throw IndexOutOfBoundsException, and extra entries in them would be ignored.
        normalDrawResId.forEachIndexed { index, resId ->
            list.add(
                    MainTabEntity(
                            tags[index],
                            resId,
                            selectDrawResId[index]
                    )
            )
        }

        return@lazy list
    }

    /**
     * Order must match tabList, because setTabData pairs tab position i with fragments[i];
     * position 0, the tab selected in initTab, is IndexFragment.
     */
    val fragments: ArrayList<Fragment> by lazy {

        val list = arrayListOf<Fragment>(
                IndexFragment(),
                DiscoveryFragment(),
                MessageFragment(),
                MeFragment()
        )

        return@lazy list
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The layout must be set before initTab, which reaches mainTab through the synthetic view
        // binding.
        setContentView(R.layout.activity_main_tab)

        initTab()

        checkPhoneBind()

        // 检查更新
        UpdateManager.check()
        // Published to the companion so code without a reference to this activity can reach it;
        // onDestroy clears it only while it still points here.
        mTabContext = this

        UsageEvent("/", "/").submit()

        // Notification channels exist only from API 26, so channel setup runs only on those
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationTool.initialNotificationChannel(this)
        }

        // Handles the intent that launched the activity; intents delivered later arrive through
        // onNewIntent.
        processDeepLink(intent)


    }

    /**
     * Reads three string extras and takes one route: a non-empty series_id wins, then a non-empty
     * article, otherwise nothing happens. The series route also needs the article extra, and a
     * missing or non-numeric value throws inside the try, is printed and skipped. For example
     * series_id "12" with article "345" fetches article 345 within series 12 together with series
     * 12's column, then opens both at once.
     */
    private fun processDeepLink(intent: Intent) {
        val articleDeepLink = intent.getStringExtra("article")
        val topicDeepLink = intent.getStringExtra("topic")
        val payColumnDeepLink = intent.getStringExtra("series_id")
        var sId: Int
        if (payColumnDeepLink?.isNotEmpty() == true) {
            try {
                sId = payColumnDeepLink.toInt()
                val id = articleDeepLink!!.toInt()
                // Loads the series info, then requests the column detail by that series' id and
                // copies only isPay onto the series object, so the emitted PayColumn carries the
                // purchase flag.
                val payColumnSource = HttpClient.api
                        .fetchPaySerialInfo(sId)
                        .flatMap {
                            val payColumn = it
                            HttpClient.api
                                    .fetchPayColumnDetail(IdBody(payColumn.id))
                                    .map {
                                        payColumn.isPay = it.isPay
                                        payColumn
                                    }
                        }
                        .subscribeOnIO()
                val articleSource = HttpClient.api
                        .fetchIndexArticleDetail(id, sId)
                        .subscribeOnIO()
                // zip waits for one item from each source and pairs them; if either request fails,
                // the error handler only prints the trace and no screen opens.
                Observable
                        .zip(
                                articleSource,
                                payColumnSource,
                                BiFunction<Article, PayColumn, Pair<Article, PayColumn>> { t1, t2 -> Pair(t1, t2) }
                        )
                        .subscribeOnIO()
                        .observeOnMain()
                        .subscribe({
                            ArticleDetailActivity.startTargetActivity(
                                    this,
                                    it.first,
                                    it.second
                            )
                        }, {
                            it.printStackTrace()
                        })
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else if (articleDeepLink?.isNotEmpty() == true) {
            try {
                sId = articleDeepLink.toInt()
                HttpClient.api
                        .fetchIndexArticleDetail(sId)
                        .subscribeOnIO()
                        .observeOnMain()
                        .subscribe({
                            ArticleDetailActivity.startTargetActivity(this, it)
                        }, {
                            it.printStackTrace()
                        })
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Reshows the forced upgrade dialog each time the activity comes back, so returning to the
        // app does not skip it.
        forceUpgradeEvent?.let {
            showUpdateDialog(it.isForce(), it.message)
        }
    }

    @Subscribe
    fun loginEvent(loginEvent: LoginEvent) {
    }

    @Subscribe
    fun presentArticleEvent(articlePresentEvent: ArticlePresentEvent) {
        // Entries with a non-empty advertisement_url open that address through ACTION_VIEW in
        // another app instead of the article screen.
        if (articlePresentEvent.article.advertisement_url?.isNotEmpty() == true) {
            startActivity(
                    Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(articlePresentEvent.article.advertisement_url)
                    )
            )
        } else {
            ArticleDetailActivity.startTargetActivity(
                    this,
                    articlePresentEvent.article,
                    articlePresentEvent.payColumn
            )
        }
    }

    @Subscribe
    fun presentPayColumnEvent(payColumnPresentEvent: PayColumnPresentEvent) {
        PayColumnDetailActivity.startTargetActivity(this, payColumnPresentEvent.payColumn)
    }

    @Subscribe
    fun presentTopicDetailEvent(topicDetailPresentEvent: TopicDetailPresentEvent) {
        TopicDetailActivity.startTargetActivity(this, topicDetailPresentEvent.topic)
    }

    @Subscribe
    fun presentTagArtitlesEvent(tagArticlesPresentEvent: TagArticlesPresentEvent) {
        // The event's context is cast to Activity, so an event posted with a non-Activity context
        // throws ClassCastException here.
        TagArticlesActivity.startTargetActivity(tagArticlesPresentEvent.context as Activity, tagArticlesPresentEvent.title)
    }

    @Subscribe
    fun presentMatrixArtitlesEvent(matrixArticlesPresentEvent: MatrixArticlesPresentEvent) {
        MatrixArticlesActivity.startTargetActivity(matrixArticlesPresentEvent.context as Activity)
    }

    @Subscribe
    fun presentLoginActivityEvet(loginActivityPresentEvent: LoginActivityPresentEvent) {
        LoginActivity.startTargetActivity(this)
    }

    @Subscribe
    fun presentUserPersonalPageEvent(event: ShowUserPersonalPageEvent) {
        PersonalActivity.startInstance(this, event.userId)
    }

    /**
     * Delivered on the main thread because it builds a dialog. Only forced events are remembered
     * for onResume; optional ones are shown once.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun subscribeUpgradeEvent(event: UpgradeEvent) {
        val force = event.isForce()
        if (force) {
            forceUpgradeEvent = event
        }
        showUpdateDialog(force, event.message)
    }

    /**
     * In force mode the only ways out are opening the market or finishing this activity, since the
     * dialog cannot be cancelled; otherwise the negative button just dismisses it.
     */
    private fun showUpdateDialog(force: Boolean = false, msg: String?) {
        AlertDialogBuilder(this).apply {
            title("版本更新")
            message(msg ?: "")
            positiveButton("更新") {
                UpdateManager.openMarket(this@MainTabActivity)
            }
            if (force) {
                negativeButton("退出") {
                    finish()
                }
                cancellable(false)
            } else {
                negativeButton("取消") {
                    dismiss()
                }
            }
        }.show()
    }

    /**
     * Each non-null payload opens its own share board, so an event carrying both an article and a
     * topic shows two boards. The context must be a BaseActivity because the board uses its
     * progress dialog.
     */
    @Subscribe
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

    /**
     * Favorites need a login: when SPManager reports no user, a LoginActivityPresentEvent is
     * posted, which presentLoginActivityEvet in this class handles by opening the login screen.
     * Otherwise the article and the topic, whichever are present, are each sent as a FavBody, and
     * the success toast shows only when the response verifies.
     */
    @Subscribe
    fun presentMarkEvent(markEvent: MarkEvent) {
        if (SPManager.isLogin()) {
            markEvent.article?.let {
                HttpClient.api
                        .articleFav(
                                FavBody(
                                        target_id = it.id
                                )
                        )
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeSafely {
                            it.verify {
                                toast("收藏成功")
                            }
                        }
            }
            markEvent.topic?.let {
                HttpClient.api
                        .topicFav(
                                FavBody(
                                        target_id = it.id
                                )
                        )
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeSafely {
                            it.verify {
                                toast("收藏成功")
                            }
                        }
            }
        } else {
            EventBus.getDefault().post(LoginActivityPresentEvent())
        }
    }

    @Subscribe
    fun presentComplain(complainEvent: ComplainEvent) {
        // Shows the success toast without sending anything; the event's contents are not read.
        toast("举报成功")
    }

    /**
     * Builds a share board for whichever content is passed, plus a copy-link entry and a system
     * share entry. Share results come back through mShareListener, whose callbacks may run off the
     * main thread, so each toast is posted with runOnUiThread.
     */
    private fun showBroadView(article: Article? = null, topic: Topic? = null, payColumn: PayColumn? = null, activity: BaseActivity) {
        val mShareListener = object : PlatActionListener {

            override fun onComplete(platform: Platform, action: Int, data: HashMap<String, Any>?) {
                runOnUiThread { toast("分享成功") }
            }

            override fun onError(platform: Platform, action: Int, errorCode: Int, error: Throwable) {
                runOnUiThread { toast("分享失败:" + error.message + "---" + errorCode) }
            }

            override fun onCancel(platform: Platform, action: Int) {
                runOnUiThread { toast("分享取消") }
            }
        }

        val board = ShareBoard(activity)
        val platformList = JShareInterface.getPlatformList()
        // These two labels are not platforms of the share library; the click callback matches the
        // same strings and handles them itself before any library share happens.
        platformList.add("复制链接")
        platformList.add("更多")
        if (platformList != null) {
            for (i in platformList) {
                board.addPlatform(MainActivity.createSnsPlatform(i))
            }
        }

        // Every path through this callback must call dismissDialog(), because showDialog() runs
        // first. The two appended entries return early; all other platforms dismiss once the
        // banner bitmap is ready or fails to load.
        board.setShareboardclickCallback { platform, platformName ->

            activity.showDialog()
            val params = ShareParams()

            // When more than one payload is non-null, later blocks overwrite earlier ones, so
            // payColumn wins over topic and topic over article.
            var title: String? = ""
            var text: String? = ""
            var banner: String?
            var url: String? = ""

            if (article != null) {
                title = article.title
                text = article.summary ?: ""
                banner = article.banner
                url = "https://site.example/post/${article.id}"
            } else {
                // Without an article, banner starts empty and is replaced only by a topic or
                // column banner.
                banner = ""
            }

            if (topic != null) {
                title = topic.title
                text = topic.intro ?: ""
                banner = topic.banner
                url = "https://site.example/topic/${topic.id}"
            }

            if (payColumn != null) {
                title = payColumn.title
                text = payColumn.title
                banner = payColumn.banner
                url = "https://site.example/series/${payColumn.id}"
            }

            when (platformName) {
                "复制链接" -> {
                    val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    // Only the URL goes to the clipboard; title and text are left out.
                    clipboard.primaryClip = ClipData.newPlainText(
                            "Copied Text", url
                    )
                    activity.toast("复制成功")
                    activity.dismissDialog()
                    return@setShareboardclickCallback
                }
                "更多" -> {
                    // Hands the title and URL to the system chooser, so any installed app that
                    // accepts plain text can receive the share.
                    val intent = Intent()
                    intent.action = Intent.ACTION_SEND
                    intent.type = "text/plain"
                    intent.putExtra(Intent.EXTRA_SUBJECT, title)
                    intent.putExtra(Intent.EXTRA_TEXT, url)
                    val chooser = Intent.createChooser(intent, title)
                    activity.startActivity(chooser)
                    activity.dismissDialog()
                    return@setShareboardclickCallback
                }
            }
            // Appends resize parameters with width and height 100 to the banner address before
            // Glide loads it.
            val imageUrl = "$banner?imageView/5/w/100/h/100"
            params.shareType = 3
            params.title = title
            params.text = text
            params.url = url

            // The share waits for the bitmap, so imageData is set before params are sent; a banner
            // that fails to load shares without it. The 200x200 size is the target Glide decodes to.
            Glide.with(this).asBitmap().load(imageUrl).into(object : SimpleTarget<Bitmap>(200, 200) {
                override fun onResourceReady(bmp: Bitmap, transition: Transition<in Bitmap>?) {
                    activity.dismissDialog()
                    params.imageData = bmp

                    JShareInterface.share(platformName, params, mShareListener)

                }

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    activity.dismissDialog()
                    JShareInterface.share(platformName, params, mShareListener)
                }
            })


        }

        board.show()
    }

    /**
     * Handles intents delivered to an already running instance; a null intent is ignored.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent?.let {
            processDeepLink(it)
        }
    }

    private fun initTab() {

        // setTabData pairs tabList and fragments by index and swaps the fragments inside
        // mainContainer when the selection changes.
        mainTab.setTabData(
                tabList,
                this,
                R.id.mainContainer,
                fragments
        )

        mainTab.setOnTabSelectListener(object : OnTabSelectListener {
            override fun onTabSelect(position: Int) {
                // Only positions 1 and 2 report a usage path on selection; positions 0 and 3
                // report nothing.
                when (position) {
                    1 -> {
                        UsageEvent("/topic", "/topic").submit()
                    }
                    2 -> {
                        UsageEvent("/notice/system", "/notice/system").submit()
                    }
                }
                tabLastSelectIndex = position
            }

            override fun onTabReselect(position: Int) {
                // A tap on the tab that is already selected is broadcast with its position,
                // leaving the response to whichever subscriber listens for TabReselectEvent.
                EventBus.getDefault().post(TabReselectEvent(position))
            }
        })

        mainTab.currentTab = 0

    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        // Compares by identity, so a newer instance that has already replaced mTabContext is left
        // in place.
        if (mTabContext === this) mTabContext = null
    }

    /**
     * The first press shows a hint and starts a two-second timer that resets the count; a second
     * press inside that window falls through to the default back behavior. Because the count lives
     * in the companion, it is shared across instances. Example: a press at 0s gives count 1, a
     * press at 1s gives 2 and leaves; a press at 3s, after the reset, starts over at 1.
     */
    override fun onBackPressed() {
        backPressCount += 1

        when (backPressCount) {
            1 -> {
                toast("再按一次退出应用")
                runDelayed(2000L) {
                    backPressCount = 0
                }
            }
            2 -> {
                super.onBackPressed()
            }
            else -> {
                // A count above 2 is reset to 0 without any other action.
                backPressCount = 0
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private fun askPermission() {
        // requestPermissions exists only from API 23, hence the annotation; the result arrives
        // tagged with REQUEST_STORAGE_PERMISSION_FOR_DOWNLOAD.
        requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), REQUEST_STORAGE_PERMISSION_FOR_DOWNLOAD)
    }

    val REQUEST_STORAGE_PERMISSION_FOR_DOWNLOAD = 4933


    /**
     * Lets any code show a toast by posting a ToastEvent; main-thread delivery is needed because
     * the toast touches the UI.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun subscribeToast(event: ToastEvent) {
        toast(event.content)
    }

    private fun checkPhoneBind() {
    }

    fun bindToken() {
    }
}
