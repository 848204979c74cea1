/*
 * Base chat screen that fills a chatkit message list from the conversation API, pairing the user
 * given by the subclass's user() with the logged-in user. onCreate sets a Picasso image loader,
 * onStart fetches the first page and replaces the list, and onLoadMore fetches later pages by
 * offset until a short page arrives or the adapter holds 100 items. No messagesAdapter is assigned
 * in this class, and while it is null every fetched page is dropped. onSelectionChanged records
 * the selection count that onBackPressed reads.
 */
package com.brilelia.sspaiandroid.activities.Message

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.ImageView
import com.squareup.picasso.Picasso
import com.brilelia.sspaiandroid.activities.BaseActivity
import com.brilelia.sspaiandroid.activities.Message.models.Message
import com.brilelia.sspaiandroid.activities.Message.models.User
import com.brilelia.sspaiandroid.services.SPManager
import com.brilelia.sspaiandroid.services.network.HttpClient
import com.brilelia.sspaiandroid.utils.subscribeSafely
import com.brilelia.sspaiandroid.utils.loginUserId
import com.stfalcon.chatkit.commons.ImageLoader
import com.stfalcon.chatkit.messages.MessagesListAdapter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

abstract class MessagesBaseActivity : BaseActivity(),
    MessagesListAdapter.SelectionListener,
    MessagesListAdapter.OnLoadMoreListener {

  /**
   * Read once when the activity object is built, so a later change of login user is not seen here.
   */
  protected var senderId: String = loginUserId().toString()

  protected var imageLoader: ImageLoader? = null
  protected var messagesAdapter: MessagesListAdapter<Message>? = null

  private var menu: Menu? = null
  private var selectionCount: Int = 0

  private var lastLoadedDate: Date? = null

  private var noMoreMessages: Boolean = false

  // History messages loaded so far, the offset of the next page; the adapter's count also holds date headers.
  private var loadedMessagesCount: Int = 0

  companion object {
    /**
     * Upper bound on the adapter's item count for paging, date headers included.
     */
    private var TOTAL_MESSAGES_COUNT = 100
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    this.imageLoader = object : ImageLoader {
      override fun loadImage(imageView: ImageView, url: String) {
        Picasso.with(this@MessagesBaseActivity).load(url).into(imageView)
      }
    }
  }

  override fun onStart() {
    super.onStart()
    // With no partner id there is nothing to fetch, and the list keeps its current contents.
    if (user()?.id == null) {
      return
    }

    val observable = HttpClient.api.fetchUserConversations(user()?.id?.toInt() ?: 0)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())

    observable.subscribeSafely { result ->
      result.verify {
        // The order is reversed before the messages are added to the list.
        val messages = result.data.reversed()
            .map {
              // A record with send set is shown as the partner's message, and any other record as
              // the local user's.
              val userInConversation = if (it.send) user() else loginLocalUser()
              // The API time is in seconds and Date needs milliseconds, so 1700 becomes 1700000.
              Message(it.id.toString(), userInConversation, it.body).apply { createdAt = Date(it.createdAt.toLong() * 1000)  }
            }

        // A page with fewer than 50 messages is taken as the last one, which stops loadMessages
        // from fetching again. The first page replaces what the list held, since onStart runs again
        // when the screen comes back.
        noMoreMessages = messages.size < 50
        loadedMessagesCount = messages.size
        messagesAdapter?.clear()
        messagesAdapter?.addToEnd(messages, false)
      }
    }
  }

  override fun onCreateOptionsMenu(menu: Menu): Boolean {
    // The menu is kept, and returning true lets it be shown.
    this.menu = menu
    return true
  }

  override fun onBackPressed() {
    if (selectionCount == 0) {
      super.onBackPressed()
    } else {
      // While messages are selected, Back clears the selection instead of closing the screen.
      messagesAdapter!!.unselectAllItems()
    }
  }

  /**
   * Every menu item is reported as handled without any action.
   */
  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    return true
  }

  //
  // user 对象获取
  //

  abstract fun user(): User?

  fun loginLocalUser(): User {
    // The trailing true is passed to User unchanged for the local user.
    return User(SPManager.getCurrentUser().id.toString(), SPManager.getCurrentUser().nickname, SPManager.getCurrentUser().avatar, true)
  }

  //
  // 消息加载
  //

  override fun onLoadMore(page: Int, totalItemsCount: Int) {
    // The count includes date headers, so 95 messages plus 5 headers already reach 100 and stop
    // paging.
    if (totalItemsCount < TOTAL_MESSAGES_COUNT) {
      loadMessages()
    }
  }

  private fun loadMessages() {
    if (noMoreMessages) return

    // only the offset is passed, the other parameters keep their defaults
    val observable = HttpClient.api.fetchUserConversations(user()?.id?.toInt() ?: 0, offset = loadedMessagesCount)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())

    observable.subscribeSafely { result ->
      result.verify {
        val messages = result.data.reversed()
            .map {
              val userInConversation = if (it.send) user() else loginLocalUser()
              Message(it.id.toString(), userInConversation, it.body).apply { createdAt = Date(it.createdAt.toLong() * 1000) }
            }

        if (messages.isNotEmpty()) {
          messagesAdapter?.addToEnd(messages, false)
        }
        // The offset grows by the page size: 50 after the first page, then 80 after a page of 30,
        // which also ends paging.
        loadedMessagesCount += messages.size

        noMoreMessages = messages.size < 50
      }
    }

  }

  //
  // 信息点击
  //

  override fun onSelectionChanged(count: Int) {
    selectionCount = count
  }

  private fun getMessageStringFormatter(): MessagesListAdapter.Formatter<Message> {
    return object : MessagesListAdapter.Formatter<Message> {
      /**
       * Builds "name: text (date)", and a message with null text is shown as [attachment].
       */
      override fun format(message: Message): String {
        val createdAt = SimpleDateFormat("MMM d, EEE 'at' h:mm a", Locale.getDefault())
            .format(message.createdAt)

        var text = message.text
        if (text == null) text = "[attachment]"

        return String.format(Locale.getDefault(),
            "%s: %s (%s)", message.user.name, text, createdAt)
      }
    }
  }
}
