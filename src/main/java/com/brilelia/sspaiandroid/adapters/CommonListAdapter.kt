/*
 * Abstract base for header-aware RecyclerView adapters that hold a context, an item list and an
 * optional per-item tap callback.
 */
package com.brilelia.sspaiandroid.adapters

import android.content.Context
import android.support.v7.widget.RecyclerView

import com.karumi.headerrecyclerview.HeaderRecyclerViewAdapter

abstract class CommonListAdapter<M>(
    val mContext: Context?,
    val modelList: List<M>,
    val productTapCallback: ((M) -> Unit)?
) : HeaderRecyclerViewAdapter<RecyclerView.ViewHolder, Map<String, Any>, M, String>()
