package server

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.File
import java.security.SecureRandom

/*
 * The stand-in server's state. It is read from data.json at start and then lives in memory only.
 * Field names follow the keys of data.json (and mostly the app's JSON keys); every field has a
 * default, so the data file names only what it needs.
 */

class SUser(
    var id: Int = 0,
    var nickname: String = "",
    var phone: String? = null,
    var national_area_id: Int = 1,
    var email: String? = null,
    var password: String? = null,
    var avatar: String = "",
    var avatar_id: Int = 0,
    var key: String? = null,
    var occupation: String = "",
    var province: String = "",
    var city: String = "",
    var bio: String = "",
    var created_at: Long = 0,
    var signed_writer: Boolean = false,
    var professional_writer: Boolean = false,
    var franchised_writer: Boolean = false,
    var role: String = "user",
    var writing_request_fields: String = "",
    var power_plus_flag: Int = 0,
    var message_on: Boolean = true,
    var email_message: Boolean = true,
    var user_flags: MutableList<JsonObject> = mutableListOf(),
    var socials: MutableList<SSocial> = mutableListOf()
)

/** A WeChat (type 1) or Weibo (type 2) account; uid is its openid. */
class SSocial(
    var id: Int = 0,
    var type: Int = 0,
    var nickname: String = "",
    var uid: String = "",
    var avatar: String = "",
    var user_id: Int = 0
)

class SArticle(
    var id: Int = 0,
    var title: String = "",
    var banner: String = "",
    var summary: String? = null,
    var body: String = "",
    var author_id: Int = 0,
    var released_at: Int = 0,
    var recommend_to_home_at: Int? = null,
    var matrix_at: Int = 0,
    var views_count: Int = 0,
    var like_total: Int = 0,
    var liked_by: MutableSet<Int> = mutableSetOf(),
    var favorited_by: MutableSet<Int> = mutableSetOf(),
    var tags: MutableList<String> = mutableListOf(),
    var series_id: Int? = null,
    var series_tag_ids: MutableList<Int> = mutableListOf(),
    var weight: Int? = null,
    var is_free: Boolean = false,
    var probation: Boolean = false,
    var allow_comment: Boolean = true,
    var comment_file_on: Boolean = false,
    var promote_intro: String? = null,
    var promote_title: String? = null,
    var promote_image: String? = null,
    var advertisement_url: String? = null,
    var deleted: Boolean = false
)

class STopic(
    var id: Int = 0,
    var title: String = "",
    var banner: String = "",
    var intro: String = "",
    var released_at: Int = 0,
    var views_count: Int = 0,
    var favorites_count: Int = 0,
    var favorited_by: MutableSet<Int> = mutableSetOf(),
    var article_ids: MutableList<Int> = mutableListOf(),
    var tags: MutableList<String> = mutableListOf()
)

class SSerialTag(var id: Int = 0, var title: String = "")

/** A pay column ("series"). */
class SSeries(
    var id: Int = 0,
    var title: String = "",
    var avatar_id: String? = null,
    var banner_web: String? = null,
    var banner: String = "",
    var avatar: String = "",
    var discount: Float = 1f,
    var user_id: Int = 0,
    var is_discount: Boolean = false,
    var is_end: Boolean = false,
    var stime: Int = 0,
    var etime: Int = 0,
    var discount_stime: Long = 0,
    var discount_etime: Long = 0,
    var article_total: Int = 0,
    var fee: Float = 0f,
    var probation: Boolean = false,
    var released_at: Int = 0,
    var created_at: Int = 0,
    var desc: String = "",
    var sell_status: Boolean = true,
    var tags: MutableList<SSerialTag> = mutableListOf()
)

/** A comment on an article; parent_id is set on replies, series_id on comments of paid articles. */
class SComment(
    var id: Int = 0,
    var article_id: Int = 0,
    var user_id: Int = 0,
    var comment: String = "",
    var created_at: Int = 0,
    var blocked: Boolean = false,
    var parent_id: Int? = null,
    var reply_to_id: Int? = null,
    var series_id: Int? = null,
    var chosen_at: Int = 0,
    var like_count: Int = 0,
    var unlike_count: Int = 0,
    var liked_by: MutableSet<Int> = mutableSetOf(),
    var disliked_by: MutableSet<Int> = mutableSetOf(),
    var files: MutableList<JsonObject> = mutableListOf()
)

class SCoupon(
    var coupon_id: Int = 0,
    var hash_code: String = "",
    var title: String = "",
    var discount: Float = 0f,
    var discount_on: Boolean = false,
    var stime: Int = 0,
    var etime: Int = 0,
    var type: Int = 1,
    var use_type: Int = 1,
    var fee: Float = 0f,
    var status: String = "normal",
    var get_stime: Int = 0,
    var get_etime: Int = 0,
    var use_time_type: String = "fixed",
    var day_second: Int = 0,
    var total: Int = 100,
    var total_fee: Float = 0f,
    var object_type: Int = 0,
    var object_id: Int = 0
)

/** A coupon a user has received. */
class SUserCoupon(
    var id: Int = 0,
    var coupon_id: Int = 0,
    var user_id: Int = 0,
    var created_at: Int = 0,
    var used: Boolean = false
)

/** A gift: a pay column given away by its hash; receiving one grants the column. */
class SGift(
    var id: Int = 0,
    var title: String = "",
    var banner: String = "",
    var created_at: Int = 0,
    var hash_code: String = "",
    var stime: Int = 0,
    var etime: Int = 0,
    var fee: Float = 0f,
    var gift_total: Int = 1,
    var get_stime: Int = 0,
    var get_etime: Int = 0,
    var discount: Float = 0f,
    var type: Int = 1,
    var status: String = "normal",
    var use_time_type: String = "fixed",
    var day_second: Int = 0,
    var total_fee: Float = 0f,
    var object_type: String = "series",
    var object_id: String = "0",
    var received_by: MutableMap<Int, Int> = mutableMapOf()
)

class SNotification(
    var id: Int = 0,
    var user_id: Int = 0,
    var type: Int = 1,
    var created_at: Int = 0,
    var action: String = "",
    var format: String = "",
    var target_types: MutableList<String> = mutableListOf(),
    var target_ids: MutableList<Int> = mutableListOf(),
    var target_descriptions: MutableList<String> = mutableListOf(),
    var actor_id: Int? = null,
    var is_read: Boolean = false,
    var object_type: String = "",
    var object_id: String = ""
)

class SMessage(
    var id: Int = 0,
    var sender_id: Int = 0,
    var receive_id: Int = 0,
    var body: String = "",
    var created_at: Int = 0,
    var is_read: Boolean = false
)

class SPurchase(var user_id: Int = 0, var series_id: Int = 0, var created_at: Int = 0, var source: String = "order")

class SOrder(
    var order_no: String = "",
    var charge_id: String = "",
    var user_id: Int = 0,
    var series_id: Int = 0,
    var pay_type: Int = 0,
    var coupon_id: Int? = null,
    var amount: Int = 0,
    var created_at: Int = 0,
    var paid: Boolean = false
)

class SCountry(var id: Int = 0, var code: String = "", var name_zh: String = "")

class SShortLink(var code: String = "", var url: String = "")

class SVersion(var latest_version: String = "", var min_version: String = "", var message: String = "")

/** The shape of data.json. */
class Data(
    var users: MutableList<SUser> = mutableListOf(),
    var articles: MutableList<SArticle> = mutableListOf(),
    var topics: MutableList<STopic> = mutableListOf(),
    var series: MutableList<SSeries> = mutableListOf(),
    var comments: MutableList<SComment> = mutableListOf(),
    var coupons: MutableList<SCoupon> = mutableListOf(),
    var user_coupons: MutableList<SUserCoupon> = mutableListOf(),
    var gifts: MutableList<SGift> = mutableListOf(),
    var notifications: MutableList<SNotification> = mutableListOf(),
    var messages: MutableList<SMessage> = mutableListOf(),
    var purchases: MutableList<SPurchase> = mutableListOf(),
    var countries: MutableList<SCountry> = mutableListOf(),
    var advertisements: MutableList<JsonObject> = mutableListOf(),
    var apps: MutableList<JsonObject> = mutableListOf(),
    var short_links: MutableList<SShortLink> = mutableListOf(),
    var version: SVersion = SVersion()
)

/** A verification code sent to a phone or mail address for one purpose. */
class SCode(val purpose: String, val target: String, val code: String, val userId: Int?)

class Store(val data: Data) {
    private val random = SecureRandom()
    private var nextId = 100000

    /** token -> user id */
    val tokens = mutableMapOf<String, Int>()
    /** every code sent, newest last */
    val codes = mutableListOf<SCode>()
    /** social accounts that have logged in but are not yet bound to a user, by their id */
    val pendingSocials = mutableMapOf<Int, SSocial>()
    /** user id -> the mail address waiting for its code */
    val pendingMail = mutableMapOf<Int, String>()
    /** what a user has proved with a code: "phone" (may change phone), "password" (may set a password) */
    val proofs = mutableMapOf<Int, MutableSet<String>>()
    /** user id -> series id -> time the user last read the series */
    val seriesReadAt = mutableMapOf<Int, MutableMap<Int, Int>>()
    /** user id -> series id -> update notifications on */
    val seriesNotification = mutableMapOf<Int, MutableMap<Int, Boolean>>()
    /** upload id -> key, for avatars and comment images */
    val uploads = mutableMapOf<Int, String>()
    /** uploaded files by key */
    val files = mutableMapOf<String, ByteArray>()
    val orders = mutableListOf<SOrder>()
    /** usage events posted by the app */
    val events = mutableListOf<JsonObject>()
    /** article likes with their time, for user feeds: user id, article id, time */
    val likeTimes = mutableListOf<Triple<Int, Int, Int>>()

    init {
        val ids = data.users.map { it.id } + data.articles.map { it.id } + data.topics.map { it.id } +
                data.series.map { it.id } + data.comments.map { it.id } + data.notifications.map { it.id } +
                data.messages.map { it.id } + data.user_coupons.map { it.id } + data.gifts.map { it.id } +
                data.users.flatMap { u -> u.socials.map { it.id } }
        nextId = maxOf(nextId, (ids.maxOrNull() ?: 0) + 1)
        data.users.forEach { u -> u.socials.forEach { it.user_id = u.id } }
    }

    fun newId(): Int = nextId++

    fun now(): Int = (System.currentTimeMillis() / 1000).toInt()

    fun newToken(userId: Int): String {
        val token = ByteArray(16).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        tokens[token] = userId
        return token
    }

    fun userOfToken(token: String?): SUser? = token?.let { tokens[it] }?.let { user(it) }

    fun newCode(purpose: String, target: String, userId: Int? = null): String {
        val code = (100000 + random.nextInt(900000)).toString()
        codes.add(SCode(purpose, target, code, userId))
        return code
    }

    /** Checks a code and uses it up; the newest code for the purpose and target counts. */
    fun useCode(purpose: String, target: String?, code: String?): Boolean {
        if (target == null || code.isNullOrEmpty()) return false
        val last = codes.lastOrNull { it.purpose == purpose && it.target == target } ?: return false
        if (last.code != code) return false
        codes.remove(last)
        return true
    }

    fun user(id: Int?): SUser? = data.users.firstOrNull { it.id == id }
    fun article(id: Int?): SArticle? = data.articles.firstOrNull { it.id == id && !it.deleted }
    fun topic(id: Int?): STopic? = data.topics.firstOrNull { it.id == id }
    fun series(id: Int?): SSeries? = data.series.firstOrNull { it.id == id }
    fun comment(id: Int?): SComment? = data.comments.firstOrNull { it.id == id }

    fun userByPhone(phone: String?): SUser? = phone?.let { p -> data.users.firstOrNull { it.phone == p } }
    fun userByMail(mail: String?): SUser? =
        mail?.let { m -> data.users.firstOrNull { it.email.equals(m, ignoreCase = true) } }

    fun hasPurchased(userId: Int?, seriesId: Int?): Boolean =
        userId != null && data.purchases.any { it.user_id == userId && it.series_id == seriesId }

    fun seriesArticles(seriesId: Int): List<SArticle> =
        data.articles.filter { it.series_id == seriesId && !it.deleted }

    /** Comments and replies of an article. */
    fun commentTotal(articleId: Int): Int = data.comments.count { it.article_id == articleId && !it.blocked }

    fun notify(n: SNotification) {
        n.id = newId()
        n.created_at = now()
        data.notifications.add(n)
    }

    companion object {
        /**
         * Reads the data file: the system property standin.data, else stubs/server/data.json below
         * the working directory or below the project that holds the compiled classes.
         */
        fun load(path: String? = System.getProperty("standin.data")): Store {
            val candidates = mutableListOf<File>()
            path?.let { candidates.add(File(it)) }
            candidates.add(File("stubs/server/data.json"))
            val codeSource = Store::class.java.protectionDomain?.codeSource?.location?.toURI()?.let { File(it) }
            var dir: File? = codeSource
            while (dir != null) {
                candidates.add(File(dir, "stubs/server/data.json"))
                dir = dir.parentFile
            }
            val file = candidates.firstOrNull { it.isFile }
            val text = file?.readText()
                ?: Store::class.java.getResourceAsStream("/server/data.json")?.reader()?.readText()
                ?: throw IllegalStateException("data.json not found (set -Dstandin.data=<path>)")
            return Store(Gson().fromJson(text, Data::class.java))
        }
    }
}
