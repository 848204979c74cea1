/*
 * Turns store records into Gson trees keyed like the app's model classes, as seen by one viewer:
 * email, phone and key appear only when the rendered user is the viewer, and liked, favorited,
 * read and purchased flags come from the viewer's entries in the store.
 */
package server

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject

/*
 * Builds the replies in the shapes of the app's model classes: the keys are the app's property
 * names or their @SerializedName, booleans are true/false.
 */

private val gson = Gson()

fun json(vararg pairs: Pair<String, Any?>): JsonObject {
    val o = JsonObject()
    for ((k, v) in pairs) o.add(k, tree(v))
    return o
}

fun tree(v: Any?): JsonElement = when (v) {
    null -> JsonNull.INSTANCE
    is JsonElement -> v
    is Collection<*> -> JsonArray().also { a -> v.forEach { a.add(tree(it)) } }
    else -> gson.toJsonTree(v)
}

fun array(items: List<JsonElement>): JsonArray = JsonArray().also { a -> items.forEach { a.add(it) } }

/** Renders for one viewer (null when no one is signed in). */
class Render(val store: Store, val viewer: SUser?, val fileUrl: (String) -> String) {
    private val viewerId = viewer?.id

    /** models.User */
    fun user(u: SUser): JsonObject {
        val self = u.id == viewerId
        return json(
            "id" to u.id, "avatar" to u.avatar, "avatar_id" to u.avatar_id, "nickname" to u.nickname,
            "email" to if (self) u.email else null, "occupation" to u.occupation, "province" to u.province,
            "city" to u.city, "bio" to u.bio, "phone" to if (self) u.phone else null,
            "articles_count" to store.data.articles.count { it.author_id == u.id && !it.deleted && it.series_id == null },
            "type" to u.role, "uid" to u.id.toString(), "email_messages" to u.email_message,
            "message_on" to u.message_on, "key" to if (self) u.key else null
        )
    }

    /** ApiUserInfo */
    fun userInfo(u: SUser): JsonObject {
        val self = u.id == viewerId
        return json(
            "error" to 0, "nickname" to u.nickname, "key" to if (self) u.key else null, "avatar" to u.avatar,
            "occupation" to u.occupation, "city" to u.city, "province" to u.province,
            "email" to if (self) u.email else null, "phone" to if (self) u.phone else null, "bio" to u.bio,
            "id" to u.id, "created_at" to u.created_at, "signed_writer" to u.signed_writer,
            "professional_writer" to u.professional_writer, "franchised_writer" to u.franchised_writer,
            "role" to u.role, "writing_request_fields" to u.writing_request_fields, "avatar_id" to u.avatar_id,
            "email_message" to u.email_message, "power_plus_flag" to u.power_plus_flag,
            "message_on" to u.message_on, "user_flags" to u.user_flags
        )
    }

    /** ApiEmailLogin, for a user who has just signed in with the given token */
    fun emailLogin(u: SUser, token: String): JsonObject = json(
        "error" to 0, "msg" to "", "token" to token, "nickname" to u.nickname, "avatar" to u.avatar,
        "occupation" to u.occupation, "city" to u.city, "province" to u.province, "bio" to u.bio, "id" to u.id,
        "created_at" to u.created_at, "signed_writer" to u.signed_writer,
        "writing_request_fields" to u.writing_request_fields, "avatar_id" to u.avatar_id,
        "email_message" to u.email_message
    )

    /** ApiCommentUser */
    fun commentUser(u: SUser?): JsonObject? = u?.let {
        json("id" to it.id, "avatar" to it.avatar, "nickname" to it.nickname,
            "power_plus_flag" to it.power_plus_flag, "user_flags" to it.user_flags)
    }

    fun isRead(a: SArticle): Boolean {
        val seriesId = a.series_id ?: return false
        val readAt = viewerId?.let { store.seriesReadAt[it]?.get(seriesId) } ?: return false
        return a.released_at <= readAt
    }

    /** models.Article */
    fun article(a: SArticle): JsonObject = json(
        "id" to a.id, "title" to a.title, "banner" to a.banner, "released_at" to a.released_at,
        "recommend_to_home_at" to a.recommend_to_home_at, "comment_total" to store.commentTotal(a.id),
        "like_total" to a.like_total, "views_count" to a.views_count, "summary" to a.summary,
        "liked" to (viewerId in a.liked_by), "favorited" to (viewerId in a.favorited_by),
        "is_read" to isRead(a), "matrix_at" to a.matrix_at, "author" to store.user(a.author_id)?.let { user(it) },
        "promote_intro" to a.promote_intro, "promote_title" to a.promote_title,
        "promote_image" to a.promote_image, "advertisement_url" to a.advertisement_url, "weight" to a.weight,
        "comment_file_on" to a.comment_file_on, "allow_comment" to a.allow_comment
    )

    /** FullArticle */
    fun fullArticle(a: SArticle): JsonObject = json(
        "id" to a.id, "is_pay" to store.hasPurchased(viewerId, a.series_id), "is_free" to (a.is_free || a.series_id == null),
        "allow_comment" to a.allow_comment, "comment_file_on" to a.comment_file_on,
        "series" to a.series_id?.let { json("id" to it) }, "probation" to a.probation
    )

    /** models.ArticleActivity */
    fun articleActivity(a: SArticle): JsonObject = json(
        "id" to a.id, "like_total" to a.like_total, "comment_total" to store.commentTotal(a.id),
        "liked" to (viewerId in a.liked_by), "favorited" to (viewerId in a.favorited_by),
        "deleted_status" to a.deleted
    )

    /** models.Topic */
    fun topic(t: STopic): JsonObject = json(
        "id" to t.id, "title" to t.title, "banner" to t.banner, "intro" to t.intro, "released_at" to t.released_at,
        "views_count" to t.views_count.toString(), "favorited" to (viewerId in t.favorited_by),
        "articles_count" to t.article_ids.count { store.article(it) != null },
        "favorites_count" to t.favorites_count, "tags" to t.tags
    )

    /** ApiComment; replies are listed under their main comment */
    fun comment(c: SComment, withReplies: Boolean = true): JsonObject {
        val isReply = c.parent_id != null
        val replies = if (!isReply && withReplies)
            store.data.comments.filter { it.parent_id == c.id }.sortedBy { it.created_at }.map { comment(it, false) }
        else null
        val repliedTo = c.reply_to_id?.let { store.comment(it) }?.let { store.user(it.user_id) }
        val likeStatus = when (viewerId) { in c.liked_by -> 1; in c.disliked_by -> 2; else -> 0 }
        return json(
            "id" to c.id, "comment" to if (c.blocked) "" else c.comment, "blocked" to c.blocked,
            "created_at" to c.created_at, "reply" to replies, "user" to commentUser(store.user(c.user_id)),
            "author" to commentUser(repliedTo), "liked" to (likeStatus == 1),
            "comment_like_count" to c.like_count, "comment_unlike_count" to c.unlike_count,
            "comment_files" to if (isReply) null else c.files,
            "comment_reply_files" to if (isReply) c.files else null,
            "like_status" to likeStatus, "chosen_at" to c.chosen_at
        )
    }

    fun seriesUpdateTotal(s: SSeries): Int = store.seriesArticles(s.id).size

    fun hasUnread(s: SSeries): Boolean {
        val readAt = viewerId?.let { store.seriesReadAt[it]?.get(s.id) } ?: 0
        return store.seriesArticles(s.id).any { it.released_at > readAt }
    }

    /** models.PayColumn */
    fun series(s: SSeries): JsonObject {
        val author = store.user(s.user_id)
        val purchased = store.hasPurchased(viewerId, s.id)
        return json(
            "title" to s.title, "avatar_id" to s.avatar_id, "banner_web" to s.banner_web, "banner" to s.banner,
            "discount" to s.discount, "id" to s.id, "user_id" to s.user_id, "is_discount" to s.is_discount,
            "no_read" to (purchased && hasUnread(s)), "is_end" to s.is_end, "nickname" to author?.nickname,
            "avatar" to s.avatar, "stime" to s.stime, "etime" to s.etime, "discount_stime" to s.discount_stime,
            "discount_etime" to s.discount_etime, "update_total" to seriesUpdateTotal(s),
            "article_total" to s.article_total, "author" to author?.let { user(it) }, "fee" to s.fee,
            "is_pay" to purchased, "probation" to s.probation, "released_at" to s.released_at,
            "created_at" to s.created_at, "desc" to s.desc,
            "is_try" to store.seriesArticles(s.id).any { it.probation },
            "notification" to (viewerId?.let { store.seriesNotification[it]?.get(s.id) } ?: false),
            "sell_status" to s.sell_status
        )
    }

    /** PurchaseRecord */
    fun purchase(p: SPurchase): JsonObject? {
        val s = store.series(p.series_id) ?: return null
        return json(
            "id" to s.id, "banner" to s.banner, "nickname" to store.user(s.user_id)?.nickname, "stime" to s.stime.toLong(),
            "is_end" to s.is_end, "article_total" to s.article_total, "update_total" to seriesUpdateTotal(s),
            "is_discount" to if (s.is_discount) s.discount else 0f, "avatar" to s.avatar, "description" to s.desc,
            "no_read" to hasUnread(s), "title" to s.title, "user_id" to s.user_id, "created_at" to p.created_at.toLong()
        )
    }

    /** models.SerialTagResult */
    fun serialTags(s: SSeries): JsonObject = json(
        "error" to 0, "msg" to "", "tag_data" to s.tags.map { json("id" to it.id, "title" to it.title) }
    )

    /** models.Coupon, for a coupon template and, when received, the user's copy of it */
    fun coupon(c: SCoupon, owned: SUserCoupon?): JsonObject = json(
        "id" to (owned?.id ?: 0), "coupon_id" to c.coupon_id, "created_at" to (owned?.created_at ?: 0),
        "hash_code" to c.hash_code, "title" to c.title, "discount" to c.discount, "discount_on" to c.discount_on,
        "stime" to c.stime, "etime" to c.etime, "type" to c.type, "use_type" to c.use_type, "fee" to c.fee,
        "status" to if (owned?.used == true) "used" else c.status,
        "get_status" to (viewerId != null && store.data.user_coupons.any { it.user_id == viewerId && it.coupon_id == c.coupon_id }),
        "get_stime" to c.get_stime, "get_etime" to c.get_etime, "use_time_type" to c.use_time_type,
        "day_second" to c.day_second, "used_count" to store.data.user_coupons.count { it.coupon_id == c.coupon_id },
        "total" to c.total, "total_fee" to c.total_fee, "object_type" to c.object_type, "object_id" to c.object_id
    )

    /** models.Gift */
    fun gift(g: SGift): JsonObject = json(
        "id" to g.id, "title" to g.title, "banner" to g.banner, "created_at" to g.created_at,
        "hash_code" to g.hash_code, "stime" to g.stime, "etime" to g.etime, "fee" to g.fee,
        "article_total" to (g.object_id.toIntOrNull()?.let { store.series(it) }?.let { seriesUpdateTotal(it) } ?: 0),
        "gift_total" to g.gift_total, "get_total" to g.received_by.size,
        "get_status" to (viewerId != null && viewerId in g.received_by.keys),
        "pay" to store.hasPurchased(viewerId, g.object_id.toIntOrNull()),
        "get_stime" to g.get_stime, "get_etime" to g.get_etime, "discount" to g.discount, "type" to g.type,
        "status" to g.status, "use_time_type" to g.use_time_type, "day_second" to g.day_second,
        "used_count" to g.received_by.size, "total" to g.gift_total, "total_fee" to g.total_fee,
        "object_type" to g.object_type, "object_id" to g.object_id
    )

    /** models.Notification */
    fun notification(n: SNotification): JsonObject = json(
        "id" to n.id, "created_at" to n.created_at, "action" to n.action, "format" to n.format,
        "target_types" to n.target_types, "target_ids" to n.target_ids,
        "target_descriptions" to n.target_descriptions, "user" to store.user(n.actor_id)?.let { user(it) },
        "is_read" to n.is_read, "object_type" to n.object_type, "object_id" to n.object_id
    )

    /**
     * models.Conversation, seen by the viewer: user_id, nickname and avatar are those of the other
     * person, and send is true when the other person wrote the message.
     */
    fun conversation(m: SMessage, last: SMessage = m): JsonObject {
        val me = viewerId ?: m.sender_id
        val otherId = if (m.sender_id == me) m.receive_id else m.sender_id
        val other = store.user(otherId)
        val owner = store.user(me)
        return json(
            "avatar" to other?.avatar, "user_id" to otherId, "nickname" to other?.nickname,
            "owner_avatar" to owner?.avatar, "owner_id" to me.toString(), "send" to (m.sender_id != me),
            "id" to m.id, "created_at" to m.created_at, "last_created_at" to last.created_at, "body" to m.body,
            "targets" to listOf(m.receive_id.toString()), "sender" to store.user(m.sender_id)?.let { user(it) },
            "is_read" to (m.sender_id == me || m.is_read), "hidden_time" to false
        )
    }

    /** models.Feed: what a user has published, liked and commented on */
    fun feeds(u: SUser): List<JsonObject> {
        val items = mutableListOf<Pair<Int, JsonObject>>()
        fun feed(id: String, time: Int, action: String, a: SArticle, type: String) = json(
            "id" to id, "created_at" to time, "action" to action, "format" to "%[1]s $action %[2]s",
            "target_types" to listOf("user", "article"), "target_ids" to listOf(u.id, a.id),
            "target_descriptions" to listOf(u.nickname, a.title), "user" to user(u), "article" to article(a),
            "object_type" to type, "object_id" to a.id.toString()
        )
        store.data.articles.filter { it.author_id == u.id && !it.deleted && it.series_id == null }.forEach {
            items.add(it.released_at to feed("post-${it.id}", it.released_at, "发布了新文章", it, "article"))
        }
        store.likeTimes.filter { it.first == u.id }.forEach { (_, aid, time) ->
            store.article(aid)?.takeIf { u.id in it.liked_by }?.let {
                items.add(time to feed("like-${it.id}", time, "喜欢了文章", it, "like"))
            }
        }
        store.data.comments.filter { it.user_id == u.id && it.parent_id == null && !it.blocked }.forEach { c ->
            store.article(c.article_id)?.takeIf { it.series_id == null }?.let {
                items.add(c.created_at to feed("comment-${c.id}", c.created_at, "评论文章", it, "comment"))
            }
        }
        return items.sortedByDescending { it.first }.map { it.second }
    }

    /** ApiPreloadResult / AttachmentInsert share key and token */
    fun uploadToken(key: String): String {
        val policy = json("scope" to "standin:$key", "deadline" to store.now() + 3600).toString()
        val encoded = java.util.Base64.getUrlEncoder().encodeToString(policy.toByteArray())
        // Qiniu builds an upload token from the access key, the URL-safe Base64 HMAC-SHA1
        // signature of the encoded policy made with the secret key, and the encoded policy. This
        // token instead has fixed text first and, second, the hex of the plain policy string's
        // hashCode, so no secret key signs it.
        return "standin:${Integer.toHexString(policy.hashCode())}:$encoded"
    }
}
