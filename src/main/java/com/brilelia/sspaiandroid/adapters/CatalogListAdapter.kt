/*
 * Backs a RecyclerView list of Catalog entries on top of CommonListAdapter, supplying one header
 * holder and one item holder type. Item rows mark parent entries with a red view and child entries
 * with a circle, and show the entry text next to either. The header row is inflated from its own
 * layout, but its binding sets nothing, so it shows only what the layout itself holds. The layout
 * inflater uses mContext from the base class.
 */
package com.brilelia.sspaiandroid.adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.brilelia.sspaiandroid.R
import com.brilelia.sspaiandroid.models.Catalog

/**
 * The catalog list and tap callback are handed straight to CommonListAdapter, and the list is also
 * kept as a public property.
 */
class CatalogListAdapter(
        context: Context,
        val catalogs: List<Catalog>,
        productTapCallback: ((Catalog) -> Unit)?
) : CommonListAdapter<Catalog>(context, catalogs, productTapCallback) {

    override fun onCreateHeaderViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        // Passing parent with attachToRoot false gives the view the parent's layout params, while
        // RecyclerView does the attaching itself.
        val view = LayoutInflater.from(mContext).inflate(R.layout.list_item_catalog_header, parent, false)
        return CatalogItemViewHeaderHolder(view)
    }

    override fun onCreateItemViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(mContext).inflate(R.layout.list_item_catelog, parent, false)
        return CatalogItemViewHolder(view)
    }

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        // Positions at or past the end of the list are skipped, so such a holder keeps whatever it
        // showed before. getItem allows for the header row.
        if (position < itemCount) {
            val catalog = getItem(position)

            // The cast throws if the holder is null or of another type, so item positions must
            // only ever get holders from onCreateItemViewHolder.
            val itemHolder = holder as CatalogItemViewHolder
            if (catalog.isParent) {
                itemHolder.viewCatalogRed.visibility = View.VISIBLE
                itemHolder.textViewCircle.visibility = View.GONE
            } else {
                // INVISIBLE rather than GONE keeps the red view's space, so child text stays
                // aligned with parent text.
                itemHolder.viewCatalogRed.visibility = View.INVISIBLE
                itemHolder.textViewCircle.visibility = View.VISIBLE
            }
            itemHolder.textViewContent.text = catalog.text

        }
    }

    /**
     * Left empty, so the header holder's textViewContent is never set from here.
     */
    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder?, position: Int) { }

    class CatalogItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Each lookup runs once, on first access, and the result is then cached in this holder.
         */
        val viewCatalogRed: View by lazy { itemView.findViewById<View>(R.id.viewCatalogRed) }
        val textViewCircle: TextView by lazy { itemView.findViewById<TextView>(R.id.textViewCircle) }
        val textViewContent: TextView by lazy { itemView.findViewById<TextView>(R.id.textViewContent) }
    }

    class CatalogItemViewHeaderHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textViewContent: TextView by lazy { itemView.findViewById<TextView>(R.id.textViewContent) }
    }
}
