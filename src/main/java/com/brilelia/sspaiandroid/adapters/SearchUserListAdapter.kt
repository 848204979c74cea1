/*
 * Turns a list of users into search result rows. CommonListAdapter supplies each item through
 * getItem and calls the two overrides below to create and fill rows. Each row shows the nickname,
 * avatar and article count. Tapping a row posts ShowUserPersonalPageEvent with the user's id on
 * the default EventBus. This class never calls productTapCallback itself; it only passes it to
 * CommonListAdapter.
 */
package com.brilelia.sspaiandroid.adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.facebook.drawee.view.SimpleDraweeView
import com.brilelia.sspaiandroid.R
import com.brilelia.sspaiandroid.event.ShowUserPersonalPageEvent
import com.brilelia.sspaiandroid.models.User

import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.onClick

class SearchUserListAdapter(context: Context?, userList: List<User>, productTapCallback: ((User) -> Unit)?): CommonListAdapter<User>(context, userList, productTapCallback) {

    override fun onCreateItemViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(this.mContext).inflate(

                R.layout.list_item_search_common, parent, false
        )
        return UserItemViewHolder(view)
    }

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        val user = getItem(position)

        // The cast assumes the holder came from onCreateItemViewHolder; any other holder type
        // would throw ClassCastException.
        val userHolder = holder as UserItemViewHolder

        userHolder.textViewTitle.text = user.nickname

        userHolder.imageViewUser.setImageURI(user.displayAvatar)

        // The label is the count followed by the word for articles, so 12 gives "12 篇文章".
        userHolder.textViewContent.text = "${user.articles_count} 篇文章"

        // The listener is set again on every bind, so a recycled row posts the id of the user now
        // bound to it, not the earlier one.
        userHolder.itemView.onClick {
            EventBus.getDefault().post(ShowUserPersonalPageEvent(user.id))
        }
    }

    class UserItemViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

        /**
         * lazy runs findViewById only on first access and then reuses the cached view across later
         * binds.
         */
        val imageViewUser: SimpleDraweeView by lazy {
            return@lazy itemView.findViewById<SimpleDraweeView>(R.id.imageViewUser)
        }

        val textViewTitle: TextView by lazy {
            return@lazy itemView.findViewById<TextView>(R.id.textViewTitle)
        }

        val textViewContent: TextView by lazy {
            return@lazy itemView.findViewById<TextView>(R.id.textViewContent)
        }

    }

}
