/*
 * Base RecyclerView adapter that holds the current list and reports its size as the item count.
 * setData swaps the whole list and refreshes every row.
 */
package com.brilelia.sspaiandroid.adapters

import android.support.v7.widget.RecyclerView

abstract class BaseAdapter<T,VH:RecyclerView.ViewHolder>(dataList:List<T>):RecyclerView.Adapter<VH>(){
    protected var mDataList = dataList
    open fun setData(list:List<T>){
        mDataList = list
        notifyDataSetChanged()
    }
    override fun getItemCount(): Int {
        return mDataList.size
    }
}
