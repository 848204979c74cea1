/*
 * Builds the search landing screen, with a fixed list of tag titles shown as chips in a
 * FlexboxLayout. Each chip opens TagArticlesActivity with its title. The cancel, matrix and pay
 * controls close this screen or open other screens. Pressing the keyboard's search action hands
 * the field's text to SearchActivity. onCreate sets the layout before initViews, so the bound
 * views exist when they are first touched, and it submits one usage event each time the screen is
 * created.
 */
package com.brilelia.sspaiandroid.activities

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import butterknife.bindView

import com.google.android.flexbox.FlexboxLayout
import com.brilelia.sspaiandroid.R
import com.brilelia.sspaiandroid.activities.Discovery.SearchActivity
import com.brilelia.sspaiandroid.activities.Index.AllPayColumnActivity
import com.brilelia.sspaiandroid.activities.Index.MatrixArticlesActivity
import com.brilelia.sspaiandroid.activities.Index.TagArticlesActivity
import com.brilelia.sspaiandroid.services.UsageEvent

class HotSearchActivity : BaseActivity() {

    /**
     * Chips appear in this list's order, and adding a title here adds a chip with its click
     * handling and nothing else to change.
     */
    private val tags = listOf(
            "热门文章", "应用推荐", "效率工具",
            "手机摄影", "生活方式", "新玩意",
            "游戏", "硬件", "幕后", "一周派评",
            "壁纸", "iOS", "Markdown", "任务管理",
            "Kindle", "Chrome", "Macbook", "VSCO", "微信", "workflow"
    )

    private val editText: EditText by bindView(R.id.edit_text)

    private val actionCancel: TextView by bindView(R.id.action_cancel)

    private val actionMatrix: LinearLayout by bindView(R.id.action_matrix)

    private val actionPay: LinearLayout by bindView(R.id.action_pay)

    private val flexbox: FlexboxLayout by bindView(R.id.flexbox)


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hot_search)
        initViews()
        UsageEvent("/search", "/search").submit()
    }

    private fun initViews() {
        initFlexbox()
        actionCancel.setOnClickListener { finish() }
        actionMatrix.setOnClickListener { MatrixArticlesActivity.startTargetActivity(this) }
        actionPay.setOnClickListener { startActivity(Intent(this, AllPayColumnActivity::class.java)) }
        // Returning true below consumes every editor action, not only search, so no default
        // handling runs for any of them.
        editText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                startSearchActivity(editText.text.toString())
            }
            true
        }
    }

    private fun initFlexbox() {
        tags.forEach { title ->
            val view = LayoutInflater.from(this).inflate(R.layout.item_hot_search, flexbox, false)
            val tvTag = view.findViewById<TextView>(R.id.text)
            tvTag.text = title
            view.setOnClickListener { TagArticlesActivity.startTargetActivity(this, title) }
            flexbox.addView(view)
        }
    }

    private fun startSearchActivity(keyword: String) {
        // An empty field is not filtered here, so the search action still opens SearchActivity
        // with an empty keyword.
        SearchActivity.startTargetActivity(this, keyword, 0)
    }

}
