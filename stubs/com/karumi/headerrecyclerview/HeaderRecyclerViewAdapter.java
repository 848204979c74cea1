// A small stand-in written for this project: replaces HeaderRecyclerViewAdapter of Karumi's
// HeaderRecyclerView (com.karumi.headerrecyclerview), which no registry serves.
package com.karumi.headerrecyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.Collections;
import java.util.List;

/**
 * An adapter of an optional header (row 0), the items, and an optional footer (last row). The
 * header shows while it is non-null, the footer while it is non-null and not hidden. Subclasses
 * create and bind each kind of row in the matching hooks.
 *
 * @param <VH> the view holder
 * @param <H> the header data
 * @param <T> the item data
 * @param <F> the footer data
 */
public abstract class HeaderRecyclerViewAdapter<VH extends RecyclerView.ViewHolder, H, T, F>
        extends RecyclerView.Adapter<VH> {
    protected static final int TYPE_HEADER = -2;
    protected static final int TYPE_ITEM = -1;
    protected static final int TYPE_FOOTER = -3;

    private H header;
    private List<T> items = Collections.emptyList();
    private F footer;
    private boolean showFooter = true;

    @Override
    public final VH onCreateViewHolder(ViewGroup parent, int viewType) {
        VH viewHolder;
        if (isHeaderType(viewType)) {
            viewHolder = onCreateHeaderViewHolder(parent, viewType);
        } else if (isFooterType(viewType)) {
            viewHolder = onCreateFooterViewHolder(parent, viewType);
        } else {
            viewHolder = onCreateItemViewHolder(parent, viewType);
        }
        return viewHolder;
    }

    @Override
    public final void onBindViewHolder(VH holder, int position) {
        if (isHeaderPosition(position)) {
            onBindHeaderViewHolder(holder, position);
        } else if (isFooterPosition(position)) {
            onBindFooterViewHolder(holder, position);
        } else {
            onBindItemViewHolder(holder, position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        int viewType = TYPE_ITEM;
        if (isHeaderPosition(position)) {
            viewType = TYPE_HEADER;
        } else if (isFooterPosition(position)) {
            viewType = TYPE_FOOTER;
        }
        return viewType;
    }

    /** Header and footer rows included. */
    @Override
    public int getItemCount() {
        int size = items.size();
        if (hasHeader()) {
            size++;
        }
        if (hasFooter()) {
            size++;
        }
        return size;
    }

    public H getHeader() {
        return header;
    }

    /** Takes an adapter position: with a header, row 1 is item 0. */
    public T getItem(int position) {
        if (hasHeader() && hasItems()) {
            --position;
        }
        return items.get(position);
    }

    public F getFooter() {
        return footer;
    }

    public void setHeader(H header) {
        this.header = header;
    }

    public void setItems(List<T> items) {
        this.items = items;
    }

    public void setFooter(F footer) {
        this.footer = footer;
    }

    public void hideFooter() {
        this.showFooter = false;
        notifyDataSetChanged();
    }

    protected VH onCreateHeaderViewHolder(ViewGroup parent, int viewType) {
        return null;
    }

    protected VH onCreateItemViewHolder(ViewGroup parent, int viewType) {
        return null;
    }

    protected VH onCreateFooterViewHolder(ViewGroup parent, int viewType) {
        return null;
    }

    protected void onBindHeaderViewHolder(VH holder, int position) {
    }

    protected void onBindItemViewHolder(VH holder, int position) {
    }

    protected void onBindFooterViewHolder(VH holder, int position) {
    }

    protected boolean isHeaderPosition(int position) {
        return hasHeader() && position == 0;
    }

    protected boolean isFooterPosition(int position) {
        int lastPosition = getItemCount() - 1;
        return hasFooter() && position == lastPosition;
    }

    protected boolean hasHeader() {
        return getHeader() != null;
    }

    protected boolean hasFooter() {
        return getFooter() != null && showFooter;
    }

    protected boolean hasItems() {
        return items.size() > 0;
    }

    private boolean isHeaderType(int viewType) {
        return viewType == TYPE_HEADER;
    }

    private boolean isFooterType(int viewType) {
        return viewType == TYPE_FOOTER;
    }
}
