/*
 * Shows a searchable list of countries and returns the one the user taps to the caller as a JSON
 * string under the "country" extra with RESULT_OK. CommonListBaseManager fills the shared
 * countries list. The search listener passes filtered copies of that list to the adapter and never
 * changes the list itself. The activity opens modally through startTargetActivity, and the tap
 * handler closes it with finishModal.
 */
package com.brilelia.sspaiandroid.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.SearchView
import com.malinskiy.superrecyclerview.SuperRecyclerView
import com.brilelia.sspaiandroid.R
import com.brilelia.sspaiandroid.adapters.CountryListAdapter
import com.brilelia.sspaiandroid.manager.CommonListBaseManager
import com.brilelia.sspaiandroid.models.CountryModel
import com.brilelia.sspaiandroid.models.toJSONString
import com.brilelia.sspaiandroid.services.network.HttpClient

class CountryActivity : BaseActivity() {
    val countries = mutableListOf<CountryModel>()
    val adapter: CountryListAdapter by lazy {
        CountryListAdapter(this, countries, {
            val intent = Intent()
            intent.putExtra("country", it.toJSONString())
            setResult(Activity.RESULT_OK, intent)
            finishModal()
        })
    }
    /**
     * The list manager is lazy because it looks up the RecyclerView, so it must first be read
     * after setContentView. Here that happens at onCommonListInit.
     */
    val listManager: CommonListBaseManager<CountryModel> by lazy {
        // The paging lambda ignores page and pageSize and calls the same fetchCountryCode
        // endpoint, so the data arrives as one list.
        CommonListBaseManager<CountryModel>(
                countries,
                this,
                findViewById(R.id.countriesRecyclerView),
                adapter,
                HttpClient.api.fetchCountryCode(),
                { page, pageSize -> HttpClient.api.fetchCountryCode() }
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_country)

        this.textViewTitle.text = "选择国家/地区"

        this.leftButton.visibility = View.VISIBLE
        this.leftButton.setOnClickListener { finish() }

        listManager.onCommonListInit()
        // Setting noMoreData stops the manager from asking for further pages, since there is only
        // one.
        listManager.noMoreData = true
        // Hides the load-more spinner so it does not stay visible under a list that never grows.
        findViewById<SuperRecyclerView>(R.id.countriesRecyclerView).hideMoreProgress()

        this.findViewById<SearchView>(R.id.searchViewCountry).setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String): Boolean {
                // Shows the countries whose name or code matches
                adapter.setItems(countries.filter { it.name_zh.contains(newText) || it.code.contains(newText) })
                // Each filter replaces the adapter's items, so the whole view is refreshed.
                adapter.notifyDataSetChanged()
                // noMoreData is set again after each filter so the shorter list does not trigger
                // paging.
                listManager.noMoreData = true
                return true
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                // An empty query matches every country, so the full list comes back.
                adapter.setItems(countries.filter { it.name_zh.contains(query) || it.code.contains(query) })
                adapter.notifyDataSetChanged()
                listManager.noMoreData = true
                val sView = findViewById<SearchView>(R.id.searchViewCountry)
                sView?.let {
                    // After a submit, the soft keyboard is closed so the filtered results can be
                    // seen.
                    val imm: InputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(sView.windowToken, 0)

                }

                return true
            }
        })
    }

    /**
     * A back press does the default handling and then finishModal. No result is set, so the caller
     * receives RESULT_CANCELED.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        this.finishModal()
    }

    companion object {
        /**
         * Starts this activity modally with request code 0.
         */
        fun startTargetActivity(srcActivity: BaseActivity) {
            val intent = Intent(srcActivity, CountryActivity::class.java)
            srcActivity.startModalActivityForResult(intent, 0)
        }
    }
}
