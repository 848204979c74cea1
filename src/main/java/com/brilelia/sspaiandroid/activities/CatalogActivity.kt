/*
 * Shows a catalog picker built from a JSON array that startTargetActivity passes in under the
 * "jsonString" extra. onCreate parses that array into a flat list of Catalog entries. It appends
 * them to the catalogs list that both the adapter and CommonListBaseManager hold, then refreshes
 * the recycler view. The list is treated as complete, so paging and pull-to-refresh are turned
 * off. A tap on the content view closes the screen.
 */
package com.brilelia.sspaiandroid.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.malinskiy.superrecyclerview.SuperRecyclerView
import com.brilelia.sspaiandroid.R
import com.brilelia.sspaiandroid.adapters.CatalogListAdapter
import com.brilelia.sspaiandroid.manager.CommonListBaseManager
import com.brilelia.sspaiandroid.models.Catalog
import org.jetbrains.anko.contentView
import org.jetbrains.anko.onClick
import org.json.JSONArray

class CatalogActivity : BaseActivity() {
    val catalogs = mutableListOf<Catalog>()

    companion object {
        fun startTargetActivity(srcActivity: BaseActivity, jsonString: String) {
            val intent = Intent(srcActivity, CatalogActivity::class.java)
            intent.putExtra("jsonString", jsonString)
            srcActivity.startActivity(intent)
        }
    }

    override fun requirePortraitOrientation() = false

    val adapter by lazy {
        CatalogListAdapter(this, catalogs) { catalog ->
        }
    }

    /**
     * Created lazily because findViewById can only find the recycler view after setContentView has
     * run in onCreate.
     */
    val listManager by lazy {
        CommonListBaseManager(catalogs, this, findViewById<SuperRecyclerView>(R.id.containerRecyclerView), adapter, null)
    }

    // Flattens the catalog tree: each parent is followed by its children
    fun parseCatalogs(jsonArray: JSONArray, isParent: Boolean = true): List<Catalog> {
        val catalogs = mutableListOf<Catalog>()
        for (i in 0..jsonArray.length()) {
            if (i < jsonArray.length()) {
                val obj = jsonArray.getJSONObject(i)
                val id = obj.getString("id")
                val title = obj.getString("title")
                val catalog = Catalog(isParent, id, title)
                catalogs.add(catalog)

                // Children are parsed with isParent false, so only top-level entries become
                // parents; for example [{a, children:[{b}]}] yields a as a parent, then b as a
                // child.
                val optChildren = obj.optJSONArray("children")
                if (optChildren != null) {
                    val listChildren = parseCatalogs(optChildren, false)
                    listChildren.forEach { catalogs.add(it) }
                }
            }
        }
        return catalogs
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_catalog)

        textViewTitle.text = "选择国家/地区"
        leftButton.visibility = View.VISIBLE

        // The whole list arrives in the intent, so it is marked as having no more data and
        // swipe-to-refresh is disabled below.
        listManager.noMoreData = true
        listManager.onCommonListInit()
        listManager.recyclerView.swipeToRefresh.isEnabled = false

        val jsonString = intent.extras.getString("jsonString")
        val catalogsList = if (jsonString != null) parseCatalogs(JSONArray(jsonString)) else null
        if (catalogsList != null) {
            // Appended into the same catalogs list the adapter and list manager were built with.
            catalogsList.forEach { catalogs.add(it) }
        }
        adapter.setItems(catalogs)
        adapter.setHeader(mutableMapOf("header" to "目录"))
        listManager.recyclerView.adapter.notifyDataSetChanged()
        contentView?.onClick {
            finish()
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }
}
