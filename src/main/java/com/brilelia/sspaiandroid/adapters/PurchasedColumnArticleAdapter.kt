/*
 * Shows a pay column's articles in a paginated RecyclerView, built on PaginationAdapter, which
 * supplies the items and the load-more trigger. Unless the column is opened as a trial, position 0
 * is a header with the column's cover, author, counts, a sort toggle and a tag chooser. The header
 * and the tag chips in its popup do not change the adapter: they post ChangeSortTypeEvent or
 * ChangeTagEvent on the default EventBus. The adapter itself never assigns currentTag or
 * currentSort; both are only read at bind time, so a new value shows once it is set from outside
 * and the rows are rebound.
 */
package com.brilelia.sspaiandroid.adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import butterknife.bindView
import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexboxLayoutManager
import com.brilelia.sspaiandroid.R
import com.brilelia.sspaiandroid.event.ChangeSortTypeEvent
import com.brilelia.sspaiandroid.event.ChangeTagEvent
import com.brilelia.sspaiandroid.models.Article
import com.brilelia.sspaiandroid.models.PayColumn
import com.brilelia.sspaiandroid.models.SerialTag
import com.brilelia.sspaiandroid.models.User
import com.brilelia.sspaiandroid.utils.inflate
import org.greenrobot.eventbus.EventBus

/**
 * When isTry is true no header row is produced, and every position, including 0, is an article.
 */
class PurchasedColumnArticleAdapter(private val payColumn: PayColumn, private val tags: List<SerialTag>, private val isTry: Boolean, loadMoreTrigger: () -> Unit) : PaginationAdapter<Any, RecyclerView.ViewHolder>(loadMoreTrigger) {

    /**
     * Arbitrary distinct values that route childViewHolder to one of the two holder classes.
     */
    private val typeHeader = 22
    private val typeArticle = 33

    /**
     * -1 selects no tag; unless some tag has id -1, the header's tag text is then null.
     */
    var currentTag: Int = -1
    /**
     * Only "desc" is checked by name; any other value is handled as ascending in the header.
     */
    var currentSort: String = "desc"

    override fun childItemViewType(position: Int): Int {
        if (position == 0 && !isTry) return typeHeader
        return typeArticle
    }

    override fun childViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == typeHeader) {
            PurchasedColumnArticleHeaderHolder(parent.inflate(R.layout.list_item_pay_column_article_header, false))
        } else {
            PurchasedColumnArticleHolder(parent.inflate(R.layout.list_item_pay_column_article, false))
        }
    }

    override fun childBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is PurchasedColumnArticleHeaderHolder) {
            holder.bind(payColumn)
        } else if (holder is PurchasedColumnArticleHolder) {
            // Items are typed Any, so this cast throws if a non-Article sits at an article
            // position.
            val article = getItem(position) as Article
            holder.bind(article, payColumn)
        }
    }

    inner class PurchasedColumnArticleHeaderHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val textViewContent by lazy { itemView.findViewById<TextView>(R.id.textViewContent) }
        private val textViewUserName by lazy { itemView.findViewById<TextView>(R.id.textViewUserName) }
        private val textViewTitle by lazy { itemView.findViewById<TextView>(R.id.textViewTitle) }
        private val imageViewCover by lazy { itemView.findViewById<SimpleDraweeView>(R.id.imageViewCover) }
        private val imageViewAvatar by lazy { itemView.findViewById<SimpleDraweeView>(R.id.imageViewAvatar) }
        private val imageViewOrder by lazy { itemView.findViewById<ImageView>(R.id.imageViewOrder) }
        private val textViewOrder by lazy { itemView.findViewById<TextView>(R.id.textViewOrder) }
        private val layoutOrder by lazy { itemView.findViewById<LinearLayout>(R.id.layoutOrder) }
        val tagLayout: TextView by bindView(R.id.tag_title)
        private val tagArrow: ImageView by bindView(R.id.tag_arrow)

        fun bind(payColumn: PayColumn) {
            // Prefers banner_web and falls back to banner when it is null.
            imageViewCover.setImageURI(payColumn.banner_web ?: payColumn.banner)
            textViewTitle.text = payColumn.title
            val user: User? = payColumn.author
            textViewUserName.text = user?.nickname
            imageViewAvatar.setImageURI(user?.avatar)
            textViewContent.text = "共 ${payColumn.articleTotal} 篇 | 已更新 ${payColumn.updateTotal} 篇"
            // The label, icon and click all offer the opposite of currentSort: while "desc" the
            // toggle posts "asc", otherwise it posts "desc".
            if (currentSort == "desc") {
                textViewOrder.text = "顺序查看"
                imageViewOrder.setImageResource(R.drawable.in_order)
                layoutOrder.setOnClickListener { EventBus.getDefault().post(ChangeSortTypeEvent("asc")) }
            } else {
                textViewOrder.text = "倒序查看"
                imageViewOrder.setImageResource(R.drawable.reverse_order)
                layoutOrder.setOnClickListener { EventBus.getDefault().post(ChangeSortTypeEvent("desc")) }
            }
            // If several tags share currentTag's id, the last one in the list is shown.
            val tag = tags.lastOrNull { it.id == currentTag }
            tagLayout.text = tag?.title
            // Assigned on every bind so a recycled header never keeps a listener from an earlier
            // bind.
            tagLayout.setOnClickListener(object:View.OnClickListener {
                override fun onClick(view: View?) {
                    showTagWindow(itemView.context, tagLayout)
                }
            })
        }

        fun showTagWindow(context: Context, anchor: View) {
            // Inflated without a parent, so the popup's own width and height below decide its
            // size.
            val pp = LayoutInflater.from(context).inflate(R.layout.window_grid_layout, null)
            val p = PopupWindow(context)
            val recyclerView = pp.findViewById<RecyclerView>(R.id.recycler_view)
            val layoutManager = FlexboxLayoutManager(context)
            layoutManager.flexDirection = FlexDirection.ROW
            recyclerView.layoutManager = layoutManager
            // The callback dismisses this popup after a chip posts its event.
            recyclerView.adapter = TagAdapter({ p.dismiss()})
            p.height = ViewGroup.LayoutParams.WRAP_CONTENT
            p.width = ViewGroup.LayoutParams.MATCH_PARENT
            p.setBackgroundDrawable(null)
            p.contentView = pp
            p.isTouchable = true
            // With isOutsideTouchable set, a touch outside the popup dismisses it.
            p.isOutsideTouchable = true
            p.showAsDropDown(anchor)
        }
    }

    inner class TagAdapter(private val itemCallback: () -> Unit): RecyclerView.Adapter<TagViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TagViewHolder {
            return TagViewHolder(parent.inflate(R.layout.item_serial_tag, false))
        }

        /**
         * Lists the same tags the header searches, so every chip matches a possible currentTag.
         */
        override fun getItemCount(): Int = tags.size

        override fun onBindViewHolder(holder: TagViewHolder, position: Int) {
            holder.bind(tags[position], itemCallback)
        }

    }

    inner class TagViewHolder(itemView: View) :RecyclerView.ViewHolder(itemView) {
        private val titleView: TextView by bindView(R.id.tag_title)
        /**
         * Read once when the holder is built, before any bind, so the layout's original colors can
         * be restored after a recycled chip was highlighted red.
         */
        private val normalColors = itemView.findViewById<TextView>(R.id.tag_title).textColors
        fun bind(tag: SerialTag, itemCallback: () -> Unit) {
            titleView.text = tag.title
            // Only the chip whose id equals currentTag gets the red text and selected background.
            if (currentTag == tag.id) {
                titleView.setTextColor(itemView.context.resources.getColor(R.color.red))
                titleView.setBackgroundResource(R.drawable.drawable_tag_selected)
            } else {
                titleView.setTextColor(normalColors)
                titleView.setBackgroundResource(R.drawable.drawable_tag_bg)
            }

            itemView.setOnClickListener(object : View.OnClickListener{
                override fun onClick(view: View?) {
                    // Posts the event and closes the popup; currentTag is not changed here, so the
                    // highlight does not move while the popup is open.
                    EventBus.getDefault().post(ChangeTagEvent(tag.id))
                    itemCallback()
                }

            })
        }
    }

}
