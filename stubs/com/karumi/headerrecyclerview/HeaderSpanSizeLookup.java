// A small stand-in written for this project: replaces HeaderSpanSizeLookup of Karumi's
// HeaderRecyclerView (com.karumi.headerrecyclerview), which no registry serves.
package com.karumi.headerrecyclerview;

import android.support.v7.widget.GridLayoutManager;

/** Lets the header and footer rows of a HeaderRecyclerViewAdapter span the whole grid width. */
public class HeaderSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
    private final HeaderRecyclerViewAdapter adapter;
    private final GridLayoutManager layoutManager;

    public HeaderSpanSizeLookup(HeaderRecyclerViewAdapter adapter, GridLayoutManager layoutManager) {
        this.adapter = adapter;
        this.layoutManager = layoutManager;
    }

    @Override
    public int getSpanSize(int position) {
        boolean isHeaderOrFooter = adapter.isHeaderPosition(position) || adapter.isFooterPosition(position);
        return isHeaderOrFooter ? layoutManager.getSpanCount() : 1;
    }
}
