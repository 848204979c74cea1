/*
 * Hosts a three-tab search screen (articles, authors, applications) whose tabs are fragments in a
 * view pager, opened as a modal with an optional keyword and starting tab. Submitting a query
 * forwards it to every fragment that is already attached and then hides the keyboard. Switching
 * tabs runs the current query on that tab's fragment only if it has no results yet. The intent
 * keyword is applied after a delay, and each shown tab reports a usage event.
 */
package com.brilelia.sspaiandroid.activities.Discovery

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.SearchView

import com.flyco.tablayout.listener.OnTabSelectListener
import com.qiniu.android.utils.StringUtils
import com.brilelia.sspaiandroid.R
import com.brilelia.sspaiandroid.activities.BaseActivity
import com.brilelia.sspaiandroid.fragments.SearchApplicationsFragment
import com.brilelia.sspaiandroid.fragments.SearchArticlesFragment
import com.brilelia.sspaiandroid.fragments.SearchAuthorsFragment
import com.brilelia.sspaiandroid.protocols.SearchFragmentProtocol
import com.brilelia.sspaiandroid.services.UsageEvent

import kotlinx.android.synthetic.main.activity_search.*

import org.jetbrains.anko.onClick
import org.jetbrains.anko.onSearchClick

class SearchActivity : BaseActivity() {

    /**
     * Overwritten on every tab selection and read only inside that listener.
     */
    var tabLastSelectIndex = 1
    /**
     * Order must match the tab titles and the index mapping in sendUsage. Elements are typed Any
     * and cast to both Fragment and SearchFragmentProtocol, so each must be both.
     */
    val fragments: ArrayList<Any> by lazy{
        arrayListOf<Any>(
                SearchArticlesFragment(),
                SearchAuthorsFragment(),
                SearchApplicationsFragment()
        )
    }


    companion object {

        fun startTargetActivity(srcActivity: BaseActivity, keyword: String, tabIndex: Int) {
            val intent = Intent(srcActivity, SearchActivity::class.java)
            intent.putExtra("keyword", keyword)
            intent.putExtra("tabIndex", tabIndex)
            // The intent keys "keyword" and "tabIndex" must match the ones read in onCreate,
            // sendUsage and loadKeyword.
            srcActivity.startModalActivity(intent)
        }


    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)

        val tabTitles: List<String> = listOf("文章", "作者", "应用")
        @Suppress("UNCHECKED_CAST")
        searchTab.setViewPager(mainViewPager, tabTitles.toTypedArray(), this, fragments as ArrayList<Fragment>)
        searchTab.setOnTabSelectListener(object : OnTabSelectListener {
            override fun onTabSelect(position: Int) {
                sendUsage(position)
                tabLastSelectIndex = position
                val fragment = fragments[tabLastSelectIndex] as SearchFragmentProtocol
                // Catches fragments that were not attached when the query was submitted, without
                // repeating a search on a tab that already has results.
                if (fragment.resultCount() == 0 && (!StringUtils.isNullOrEmpty(searchView.query.toString()))) {
                    fragment.requestSearch(searchView.query.toString())
                }
            }

            override fun onTabReselect(position: Int) {}
        })

        var tabIndex = 0
        val bundle = intent.extras
        // Falls back to the first tab when there are no extras or no "tabIndex" key.
        if (bundle != null)  tabIndex = bundle.getInt("tabIndex")
        searchTab.currentTab = tabIndex
        // Reports the starting tab, which gets no usage event through the select listener above.
        sendUsage( tabIndex)
        textViewCancel.onClick {
            onBackPressed()
        }

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                Log.i("TAG, ", "submit")
                for (fr in fragments) {
                    // Fragments without a context are not attached yet and are skipped; they
                    // search later through the tab-select check.
                    if ((fr as Fragment).context != null)
                        (fr as SearchFragmentProtocol).requestSearch(query)
                }
                searchView?.let {
                    (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                            .hideSoftInputFromWindow(it.windowToken, 0)
                }

                return true
            }

            override fun onQueryTextChange(newText: String): Boolean {
                return true
            }
        })

        searchView.onSearchClick{
            textViewKeyword.visibility = View.GONE
        }

        // apply the keyword passed in the intent once the view is ready
        searchView.postDelayed({
            // setQuery with submit true fires onQueryTextSubmit, so the passed keyword searches
            // every attached fragment.
            loadKeyword()
        },500)



    }

    private fun sendUsage( tabIndex: Int){

        // For example, tab 1 gives the path "/search/user"; any unknown index is reported as
        // "post".
        val kind = when (tabIndex) {
            0 -> "post"
            1 -> "user"
            2 -> "app"
            else -> "post"
        }
        // The "q" value is always the keyword from the intent, not the text typed since.
        UsageEvent("/search/$kind", "/search/$kind")
                .add("q", intent.extras?.getString("keyword"))
                .submit()
    }
    private fun loadKeyword(){

        val keyword = intent.extras?.getString("keyword")

        if (keyword != null) {
            searchView.setQuery(keyword, true)
            textViewKeyword.visibility = View.VISIBLE
            textViewKeyword.text = keyword
        }

    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Runs after super so the slide-down exit replaces the default transition.
        overridePendingTransition(R.anim.anim_none, R.anim.slide_out_down)
    }








}
