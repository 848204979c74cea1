package server

import com.google.gson.JsonObject

/** The REST endpoints; each reply is computed from the request and the store. */
class Handlers(private val server: StandInServer) {
    private val store = server.store
    private val data = store.data

    fun register() {
        articles()
        topicsAndSearch()
        comments()
        series()
        couponsAndGifts()
        messages()
        users()
        account()
    }

    private fun get(path: String, handler: (Call) -> StandInServer.Reply) = server.get(path, handler)
    private fun post(path: String, handler: (Call) -> StandInServer.Reply) = server.post(path, handler)

    /* Index, articles */

    private fun indexArticles(type: String?): List<SArticle> = data.articles.filter { !it.deleted && it.series_id == null }.let { all ->
        if (type == "matrix") all.filter { it.matrix_at > 0 }.sortedByDescending { it.matrix_at }
        else all.filter { it.recommend_to_home_at != null }.sortedByDescending { it.recommend_to_home_at }
    }

    private fun articles() {
        get("article/index/get") { c -> c.ok(indexArticles(c.q("type")).page(0, 10).map { c.render.article(it) }) }
        get("article/index/more/get") { c ->
            c.ok(indexArticles(c.q("type")).page(c.qi("offset", 0), c.qi("limit", 10)).map { c.render.article(it) })
        }
        get("article/info/get") { c ->
            val a = store.article(c.qi("id"))?.takeIf { a -> c.q("series_id")?.let { it.toIntOrNull() == a.series_id } ?: true }
                ?: return@get c.notFound("文章不存在")
            a.views_count++
            c.reply(c.render.article(a))
        }
        get("article/detail/get") { c ->
            val a = store.article(c.qi("id")) ?: return@get c.notFound("文章不存在")
            c.reply(c.render.fullArticle(a))
        }
        get("article/activity/get") { c ->
            val a = data.articles.firstOrNull { it.id == c.qi("id") } ?: return@get c.notFound("文章不存在")
            c.reply(c.render.articleActivity(a))
        }
        get("article/tag/get") { c ->
            val tag = c.q("tag") ?: ""
            val list = data.articles.filter { !it.deleted && it.series_id == null && it.tags.any { t -> t.equals(tag, true) } }
                .sortedByDescending { it.released_at }
            c.ok(list.page(c.qi("offset", 0), c.qi("limit", 10)).map { c.render.article(it) })
        }
        get("advertisement/all/get") { c ->
            c.q("mac") ?: throw BadRequest("mac is required")
            val now = store.now()
            c.ok(data.advertisements.filter { (it["etime"]?.asInt ?: Int.MAX_VALUE) >= now }
                .sortedByDescending { it["created_at"]?.asInt ?: 0 }
                .map { ad -> JsonObject().also { o -> ad.entrySet().filter { it.key != "etime" }.forEach { (k, v) -> o.add(k, v) } } })
        }
        post("article/like/update") { c ->
            c.signedIn { u ->
                val a = store.article(c.si("target_id")) ?: return@signedIn c.fail(404, "文章不存在")
                when (c.si("flag")) {
                    1 -> if (a.liked_by.add(u.id)) {
                        a.like_total++
                        store.likeTimes.add(Triple(u.id, a.id, store.now()))
                        if (a.author_id != u.id) store.notify(SNotification(user_id = a.author_id, type = 2, action = "文章被点赞",
                            format = "%[1]s %[2]s「%[3]s」", target_types = mutableListOf("user", "action", "article"),
                            target_ids = mutableListOf(u.id, 0, a.id), target_descriptions = mutableListOf(u.nickname, "赞了你的文章", a.title),
                            actor_id = u.id, object_type = "article", object_id = a.id.toString()))
                    }
                    2 -> if (a.liked_by.remove(u.id)) a.like_total--
                    else -> return@signedIn c.fail(400, "flag must be 1 or 2")
                }
                c.ok()
            }
        }
        post("article/favorite/insert") { c ->
            c.signedIn { u ->
                val a = store.article(c.si("target_id")) ?: return@signedIn c.fail(404, "文章不存在")
                if (!a.favorited_by.add(u.id)) c.fail(1, "已经收藏过了") else c.ok()
            }
        }
        post("article/favorite/delete") { c ->
            c.signedIn { u ->
                val a = store.article(c.si("target_id")) ?: return@signedIn c.fail(404, "文章不存在")
                if (!a.favorited_by.remove(u.id)) c.fail(1, "还没有收藏") else c.ok()
            }
        }
        get("link/decode/get") { c ->
            val link = data.short_links.firstOrNull { it.code == c.q("code") }
                ?: return@get c.reply(json("error" to 404, "msg" to "链接不存在", "url" to ""))
            c.reply(json("error" to 0, "url" to link.url))
        }
        post("event/insert") { c ->
            c.ss("url"); c.ss("key")
            store.events.add(c.body)
            c.ok()
        }
        get("app/version/get") { c ->
            val version = c.q("version") ?: throw BadRequest("version is required")
            val v = data.version
            val event = when {
                compareVersions(version, v.min_version) < 0 -> json("type" to 2, "message" to v.message)
                compareVersions(version, v.latest_version) < 0 -> json("type" to 1, "message" to v.message)
                else -> null
            }
            c.ok(event)
        }
    }

    private fun compareVersions(a: String, b: String): Int {
        val x = a.split('.').map { it.toIntOrNull() ?: 0 }
        val y = b.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(x.size, y.size)) {
            val d = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
            if (d != 0) return d
        }
        return 0
    }

    /* Topics, favourites, search */

    private fun topicsAndSearch() {
        val topics = { data.topics.sortedByDescending { it.released_at } }
        get("topic/latest/get") { c -> c.ok(topics().page(0, 10).map { c.render.topic(it) }) }
        get("topic/get") { c ->
            val before = c.qi("released_at", 0)
            c.ok(topics().filter { before == 0 || it.released_at <= before }
                .page(c.qi("offset", 0), c.qi("limit", 10)).map { c.render.topic(it) })
        }
        get("topic/info/get") { c ->
            val t = store.topic(c.qi("id")) ?: return@get c.fail(404, "专题不存在")
            t.views_count++
            c.ok(c.render.topic(t))
        }
        get("topic/article/get") { c ->
            val t = store.topic(c.qi("topic_id")) ?: return@get c.fail(404, "专题不存在")
            c.ok(t.article_ids.mapNotNull { store.article(it) }.sortedByDescending { it.released_at }
                .page(c.qi("offset", 0), c.qi("limit", 10)).map { c.render.article(it) })
        }
        post("topic/favorite/insert") { c ->
            c.signedIn { u ->
                val t = store.topic(c.si("target_id")) ?: return@signedIn c.fail(404, "专题不存在")
                if (!t.favorited_by.add(u.id)) return@signedIn c.fail(1, "已经收藏过了")
                t.favorites_count++
                c.ok()
            }
        }
        post("topic/favorite/delete") { c ->
            c.signedIn { u ->
                val t = store.topic(c.si("target_id")) ?: return@signedIn c.fail(404, "专题不存在")
                if (!t.favorited_by.remove(u.id)) return@signedIn c.fail(1, "还没有收藏")
                t.favorites_count--
                c.ok()
            }
        }
        get("article/favorite/get") { c ->
            c.signedIn { u ->
                c.ok(data.articles.filter { !it.deleted && u.id in it.favorited_by }.sortedByDescending { it.released_at }
                    .page(c.qi("offset", 0), c.qi("limit", 10)).map { c.render.article(it) })
            }
        }
        get("topic/favorite/get") { c ->
            c.signedIn { u ->
                c.ok(data.topics.filter { u.id in it.favorited_by }.sortedByDescending { it.released_at }
                    .page(c.qi("offset", 0), c.qi("limit", 10)).map { c.render.topic(it) })
            }
        }
        fun matches(keyword: String, vararg texts: String?) = keyword.isNotBlank() && texts.any { it?.contains(keyword.trim(), true) == true }
        get("search/article/get") { c ->
            val k = c.q("keyword") ?: ""
            c.ok(data.articles.filter { !it.deleted && it.series_id == null && matches(k, it.title, it.summary) }
                .sortedByDescending { it.released_at }.page(c.qi("offset", 0), c.qi("limit", 10)).map { c.render.article(it) })
        }
        get("search/user/get") { c ->
            val k = c.q("keyword") ?: ""
            c.ok(data.users.filter { matches(k, it.nickname) }.page(c.qi("offset", 0), c.qi("limit", 10)).map { c.render.user(it) })
        }
        get("search/application/get") { c ->
            val k = c.q("keyword") ?: ""
            c.ok(data.apps.filter { matches(k, it["title"]?.asString) }.page(c.qi("offset", 0), c.qi("limit", 10)))
        }
    }

    /* Comments */

    private val commentPage = 20

    private fun mainComments(articleId: Int) =
        data.comments.filter { it.article_id == articleId && it.parent_id == null }

    /**
     * Comments on a paid article: the chosen ones, and the viewer's own. An article's comments sit in the one
     * list that the app reads for it, whichever way they were posted, so neither list filters by series_id.
     */
    private fun seriesComments(c: Call, seriesId: Int, articleId: Int) =
        data.comments.filter { it.article_id == articleId && it.parent_id == null &&
                (it.chosen_at > 0 || it.user_id == c.viewer?.id) }
            .sortedWith(compareByDescending<SComment> { if (it.chosen_at == 0) Int.MAX_VALUE else it.chosen_at }.thenByDescending { it.id })

    private fun comments() {
        val newest = { c: Call -> mainComments(c.qi("article_id")).sortedByDescending { it.id } }
        val hottest = { c: Call -> mainComments(c.qi("article_id")).sortedWith(compareByDescending<SComment> { it.like_count }.thenByDescending { it.id }) }
        get("comment/article/new/get") { c -> c.ok(newest(c).page(c.qi("offset", 0), commentPage).map { c.render.comment(it) }) }
        get("comment/article/get") { c -> c.ok(newest(c).page(c.qi("offset", 0), commentPage).map { c.render.comment(it) }) }
        get("comment/article/hot/get") { c -> c.ok(hottest(c).page(c.qi("offset", 0), commentPage).map { c.render.comment(it) }) }
        get("comment/series/new/get") { c ->
            c.ok(seriesComments(c, c.qi("series_id"), c.qi("article_id")).page(0, commentPage).map { c.render.comment(it) })
        }
        get("comment/series/get") { c ->
            c.ok(seriesComments(c, c.qi("series_id"), c.qi("article_id")).page(c.qi("offset", 0), commentPage).map { c.render.comment(it) })
        }
        get("comment/info/get") { c ->
            val comment = store.comment(c.qi("id"))?.takeIf { it.parent_id == null } ?: return@get c.notFound("评论不存在")
            c.reply(c.render.comment(comment))
        }
        get("comment/reply/info/get") { c ->
            val comment = store.comment(c.qi("id"))?.takeIf { it.parent_id != null } ?: return@get c.notFound("评论不存在")
            c.reply(c.render.comment(comment))
        }
        fun commentResp(c: Call, error: Int, id: Int, msg: String?) = c.reply(json("error" to error, "id" to id, "msg" to msg))
        fun insertComment(c: Call, u: SUser, articleId: Int, seriesId: Int?): StandInServer.Reply {
            val text = c.s("comment")?.trim()
            val a = store.article(articleId) ?: return commentResp(c, 404, 0, "文章不存在")
            if (text.isNullOrEmpty()) return commentResp(c, 400, 0, "评论不能为空")
            if (!a.allow_comment) return commentResp(c, 403, 0, "本文不允许评论")
            if (seriesId != null && (a.series_id != seriesId || !(store.hasPurchased(u.id, seriesId) || a.is_free || a.probation)))
                return commentResp(c, 403, 0, "请先订阅栏目")
            val comment = SComment(id = store.newId(), article_id = a.id, user_id = u.id, comment = text,
                created_at = store.now(), series_id = seriesId)
            data.comments.add(comment)
            if (a.author_id != u.id) store.notify(SNotification(user_id = a.author_id, type = 1, action = "文章被评论",
                format = "%[1]s %[2]s「%[3]s」", target_types = mutableListOf("user", "action", "article", "comment"),
                target_ids = mutableListOf(u.id, 0, a.id, comment.id),
                target_descriptions = mutableListOf(u.nickname, "评论了你的文章", a.title, text),
                actor_id = u.id, object_type = "article", object_id = a.id.toString()))
            return commentResp(c, 0, comment.id, "")
        }
        post("comment/article/insert") { c -> c.viewer?.let { insertComment(c, it, c.si("article_id"), null) } ?: commentResp(c, 401, 0, "请先登录") }
        post("comment/series/insert") { c -> c.viewer?.let { insertComment(c, it, c.si("article_id"), c.si("series_id")) } ?: commentResp(c, 401, 0, "请先登录") }
        post("comment/reply/insert") { c ->
            val u = c.viewer ?: return@post commentResp(c, 401, 0, "请先登录")
            val text = c.s("comment")?.trim()
            val main = store.comment(c.i("comment_id"))?.takeIf { it.parent_id == null }
                ?: return@post commentResp(c, 404, 0, "评论不存在")
            val replyTo = c.i("reply_to_id")?.takeIf { it != 0 }?.let { id -> store.comment(id)?.takeIf { it.parent_id == main.id } ?: return@post commentResp(c, 404, 0, "评论不存在") }
            if (text.isNullOrEmpty()) return@post commentResp(c, 400, 0, "评论不能为空")
            val reply = SComment(id = store.newId(), article_id = main.article_id, user_id = u.id, comment = text,
                created_at = store.now(), parent_id = main.id, reply_to_id = replyTo?.id, series_id = main.series_id)
            data.comments.add(reply)
            val target = replyTo ?: main
            val a = store.article(main.article_id)
            if (target.user_id != u.id) store.notify(SNotification(user_id = target.user_id, type = 1, action = "评论被回复",
                format = "%[1]s %[2]s「%[4]s」", target_types = mutableListOf("user", "action", "article", "comment", "commentreply"),
                target_ids = mutableListOf(u.id, 0, main.article_id, main.id, reply.id),
                target_descriptions = mutableListOf(u.nickname, "回复了你的评论", a?.title ?: "", target.comment, text),
                actor_id = u.id, object_type = "comment", object_id = main.id.toString()))
            commentResp(c, 0, reply.id, "")
        }
        post("comment/like/update") { c ->
            c.signedIn { u ->
                val comment = store.comment(c.si("target_id")) ?: return@signedIn c.fail(404, "评论不存在")
                when (c.si("flag")) {
                    1 -> when {
                        comment.disliked_by.remove(u.id) -> comment.unlike_count--
                        comment.liked_by.add(u.id) -> {
                            comment.like_count++
                            if (comment.user_id != u.id) store.notify(SNotification(user_id = comment.user_id, type = 2, action = "评论被点赞",
                                format = "%[1]s %[2]s「%[4]s」", target_types = mutableListOf("user", "action", "article", "comment"),
                                target_ids = mutableListOf(u.id, 0, comment.article_id, comment.id),
                                target_descriptions = mutableListOf(u.nickname, "赞了你的评论", store.article(comment.article_id)?.title ?: "", comment.comment),
                                actor_id = u.id, object_type = "comment", object_id = comment.id.toString()))
                        }
                    }
                    2 -> if (comment.liked_by.remove(u.id)) comment.like_count--
                    3 -> {
                        if (comment.liked_by.remove(u.id)) comment.like_count--
                        if (comment.disliked_by.add(u.id)) comment.unlike_count++
                    }
                    else -> return@signedIn c.fail(400, "flag must be 1, 2 or 3")
                }
                c.ok()
            }
        }
        post("attachment/insert") { c ->
            c.signedIn { u ->
                val key = "comment/${u.id}/${c.ss("cname")}"
                val id = store.newId()
                store.uploads[id] = key
                c.ok(json("token" to c.render.uploadToken(key), "key" to key, "file_path" to server.fileUrl(key), "id" to id))
            }
        }
        fun attach(c: Call, u: SUser, commentId: Int, reply: Boolean): StandInServer.Reply {
            val comment = store.comment(commentId)?.takeIf { (it.parent_id != null) == reply } ?: return c.fail(404, "评论不存在")
            if (comment.user_id != u.id) return c.fail(403, "只能给自己的评论添加图片")
            val fileId = c.si("file_id")
            val key = store.uploads[fileId] ?: return c.fail(404, "文件不存在")
            if (c.s("picture") != key) return c.fail(400, "picture doesn't match the file")
            comment.files.add(json("id" to fileId, "file_path" to server.fileUrl(key)))
            return c.ok()
        }
        post("attachment/comment/insert") { c -> c.signedIn { attach(c, it, c.si("comment_id"), false) } }
        post("attachment/comment/reply/insert") { c -> c.signedIn { attach(c, it, c.si("comment_reply_id"), true) } }
    }

    /* Pay columns, purchase */

    private fun seriesArticlesSorted(seriesId: Int, asc: Boolean) = store.seriesArticles(seriesId).let { list ->
        if (asc) list.sortedWith(compareBy<SArticle> { it.weight ?: 0 }.thenBy { it.id })
        else list.sortedWith(compareByDescending<SArticle> { it.weight ?: 0 }.thenByDescending { it.id })
    }

    private fun series() {
        val seriesPage = 10
        val onSale = { data.series.filter { it.sell_status }.sortedByDescending { it.released_at } }
        get("series/index/get") { c -> c.ok(onSale().page(0, 5).map { c.render.series(it) }) }
        get("series/all/get") { c -> c.ok(onSale().page(0, seriesPage).map { c.render.series(it) }) }
        get("series/all/more/get") { c ->
            val before = c.q("before")?.toIntOrNull() ?: 0
            c.ok(onSale().filter { before == 0 || it.released_at <= before }
                .page(c.qi("offset", 0), c.qi("limit", seriesPage)).map { c.render.series(it) })
        }
        get("series/info/get") { c ->
            val s = store.series(c.qi("id")) ?: return@get c.notFound("栏目不存在")
            c.reply(c.render.series(s))
        }
        post("series/user/get") { c ->
            val s = store.series(c.si("id")) ?: return@post c.notFound("栏目不存在")
            c.reply(c.render.series(s))
        }
        get("series/tag/get") { c ->
            val s = store.series(c.qi("id")) ?: return@get c.reply(json("error" to 404, "msg" to "栏目不存在", "tag_data" to emptyList<Any>()))
            c.reply(c.render.serialTags(s))
        }
        get("series/article/new/get") { c -> c.ok(seriesArticlesSorted(c.qi("id"), false).page(0, seriesPage).map { c.render.article(it) }) }
        get("series/article/get") { c ->
            val asc = c.q("sort") == "asc"
            val weight = c.q("weight")?.toIntOrNull()
            val list = seriesArticlesSorted(c.qi("id"), asc).filter { asc || weight == null || (it.weight ?: 0) <= weight }
            c.ok(list.page(c.qi("offset", 0), seriesPage).map { c.render.article(it) })
        }
        val byTag = { c: Call -> seriesArticlesSorted(c.qi("id"), false).filter { c.qi("tag_id") in it.series_tag_ids } }
        get("series/tag/article/get") { c -> c.ok(byTag(c).page(0, seriesPage).map { c.render.article(it) }) }
        get("series/tag/article/more/get") { c -> c.ok(byTag(c).page(c.qi("offset", 0), seriesPage).map { c.render.article(it) }) }
        get("series/probation/get") { c -> c.ok(seriesArticlesSorted(c.qi("id"), true).filter { it.probation || it.is_free }.map { c.render.article(it) }) }
        get("series/article/search/get") { c ->
            val k = c.q("keyword")?.trim() ?: ""
            c.ok(seriesArticlesSorted(c.qi("id"), false).filter { k.isNotEmpty() && (it.title.contains(k, true) || it.summary?.contains(k, true) == true) }
                .map { c.render.article(it) })
        }
        get("series/detail/get/{id}") { c ->
            val s = store.series(c.pathId) ?: return@get c.notFound("栏目不存在")
            val esc = { t: String -> t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") }
            val articles = seriesArticlesSorted(s.id, true).joinToString("") { "<li>${esc(it.title)}</li>" }
            c.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>${esc(s.title)}</title></head><body>" +
                    "<h1>${esc(s.title)}</h1><p>${esc(s.desc)}</p><ul>$articles</ul></body></html>")
        }
        get("post/{id}") { c ->
            val a = store.article(c.pathId) ?: return@get c.notFound("文章不存在")
            val esc = { t: String -> t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") }
            val open = a.series_id == null || a.is_free || a.probation || store.hasPurchased(c.viewer?.id, a.series_id)
            // A column article carries the column's table of contents, which the app reads from dataset.directory.
            val directory = a.series_id?.let { sid -> seriesArticlesSorted(sid, true).map { json("id" to it.id.toString(), "title" to it.title) } }
            c.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>${esc(a.title)}</title></head><body>" +
                    (directory?.let { "<div id=\"show_content_table\" data-directory=\"${esc(it.toString()).replace("\"", "&quot;")}\"></div>" } ?: "") +
                    "<h1>${esc(a.title)}</h1><p>${esc(store.user(a.author_id)?.nickname ?: "")}</p>" +
                    (if (open) a.body else "<p>请先订阅栏目后再阅读文章</p>") + "</body></html>")
        }
        get("order/series/get") { c ->
            c.signedIn { u ->
                val before = c.qi("created_at", 0)
                c.ok(data.purchases.filter { it.user_id == u.id && (before == 0 || it.created_at <= before) }
                    .sortedByDescending { it.created_at }.page(c.qi("offset", 0), c.qi("limit", 10)).mapNotNull { c.render.purchase(it) })
            }
        }
        post("series/read/update") { c ->
            c.signedIn { u ->
                val s = store.series(c.si("series_id")) ?: return@signedIn c.fail(404, "栏目不存在")
                if (!store.hasPurchased(u.id, s.id)) return@signedIn c.fail(403, "请先订阅栏目")
                store.seriesReadAt.getOrPut(u.id) { mutableMapOf() }[s.id] = store.now()
                c.ok()
            }
        }
        post("series/notification/update") { c ->
            c.signedIn { u ->
                val s = store.series(c.si("series_id")) ?: return@signedIn c.fail(404, "栏目不存在")
                if (!store.hasPurchased(u.id, s.id)) return@signedIn c.fail(403, "请先订阅栏目")
                store.seriesNotification.getOrPut(u.id) { mutableMapOf() }[s.id] = c.b("notification") ?: throw BadRequest("notification is required")
                c.ok()
            }
        }
        post("order/series/insert") { c ->
            c.signedIn { u ->
                val s = store.series(c.si("id")) ?: return@signedIn c.fail(404, "栏目不存在")
                if (!s.sell_status) return@signedIn c.fail(403, "栏目已停售")
                if (store.hasPurchased(u.id, s.id)) return@signedIn c.fail(1, "你已经购买过该栏目")
                val channel = when (c.si("pay_type")) { 1 -> "wx"; 2 -> "alipay"; else -> return@signedIn c.fail(400, "不支持的支付方式") }
                val now = store.now()
                val price = if (s.is_discount && now >= s.discount_stime && now <= s.discount_etime) s.fee * s.discount else s.fee
                // Fees are in cents. The app sends the coupon's coupon_id: a type 2 coupon takes its fee off,
                // another type multiplies by its discount; the column discount stacks only with discount_on.
                var amount = Math.round(price)
                val couponId = c.i("coupon_id")?.takeIf { it != 0 }
                var ownedId: Int? = null
                if (couponId != null) {
                    val owned = data.user_coupons.firstOrNull { it.coupon_id == couponId && it.user_id == u.id && !it.used }
                        ?: return@signedIn c.fail(404, "优惠券不可用")
                    val coupon = data.coupons.firstOrNull { it.coupon_id == owned.coupon_id }
                    if (coupon == null || !couponApplies(coupon, 1, s.id) || now > coupon.etime)
                        return@signedIn c.fail(403, "优惠券不可用")
                    val base = if (coupon.discount_on) price else s.fee
                    amount = maxOf(0, Math.round(if (coupon.type == 2) base - coupon.fee else base * coupon.discount))
                    ownedId = owned.id
                }
                val order = SOrder(order_no = "SI%d%06d".format(now, store.newId()), charge_id = "ch_standin_${store.newId()}",
                    user_id = u.id, series_id = s.id, pay_type = c.si("pay_type"), coupon_id = ownedId, amount = amount, created_at = now)
                store.orders.add(order)
                c.ok(json("id" to order.charge_id, "object" to "charge", "created" to now, "livemode" to false,
                    "paid" to false, "refunded" to false, "app" to "app_standin", "channel" to channel,
                    "order_no" to order.order_no, "client_ip" to "127.0.0.1", "amount" to amount, "amount_settle" to amount,
                    "currency" to "cny", "subject" to s.title, "body" to s.title, "time_paid" to 0,
                    "time_expire" to now + 7200, "time_settle" to 0, "transaction_no" to "",
                    "refunds" to json("object" to "list", "has_more" to false, "url" to "/v1/charges/${order.charge_id}/refunds", "data" to emptyList<Any>()),
                    "amount_refunded" to 0, "failure_code" to "", "failure_msg" to "", "credential" to JsonObject()))
            }
        }
        get("series/unread/get") { c ->
            val u = c.viewer ?: return@get c.reply(json("error" to 401, "msg" to "请先登录", "read" to false))
            c.reply(json("error" to 0, "msg" to "", "read" to data.purchases.filter { it.user_id == u.id }
                .mapNotNull { store.series(it.series_id) }.any { c.render.hasUnread(it) }))
        }
    }

    /* Coupons, gifts */

    private fun couponApplies(c: SCoupon, objectType: Int, objectId: Int) =
        objectType == 0 || ((c.object_type == 0 || c.object_type == objectType) && (c.object_id == 0 || c.object_id == objectId))

    private fun couponsAndGifts() {
        fun owned(c: Call, u: SUser, usable: Boolean) = data.user_coupons.filter { it.user_id == u.id && (!usable || !it.used) }
            .mapNotNull { uc -> data.coupons.firstOrNull { it.coupon_id == uc.coupon_id }?.let { uc to it } }
            .filter { (_, coupon) -> couponApplies(coupon, c.qi("object_type", 0), c.qi("object_id", 0)) }
            .filter { (_, coupon) -> !usable || coupon.etime >= store.now() }
            .sortedByDescending { it.first.created_at }
        get("coupon/user/get") { c ->
            c.signedIn { u ->
                val usable = c.qi("object_type", 0) != 0
                c.ok(owned(c, u, usable).page(c.qi("offset", 0), c.qi("limit", 10)).map { (uc, coupon) -> c.render.coupon(coupon, uc) })
            }
        }
        get("coupon/available/get") { c ->
            c.signedIn { u ->
                val before = c.q("before_id")?.toIntOrNull() ?: 0
                c.ok(owned(c, u, true).filter { before == 0 || it.first.created_at <= before }
                    .page(c.qi("offset", 0), c.qi("limit", 10)).map { (uc, coupon) -> c.render.coupon(coupon, uc) })
            }
        }
        get("coupon/info/get") { c ->
            val coupon = data.coupons.firstOrNull { it.hash_code == c.q("hash") } ?: return@get c.fail(404, "优惠券不存在")
            c.ok(c.render.coupon(coupon, c.viewer?.let { u -> data.user_coupons.firstOrNull { it.user_id == u.id && it.coupon_id == coupon.coupon_id } }))
        }
        post("coupon/receive/insert") { c ->
            c.signedIn { u ->
                val coupon = data.coupons.firstOrNull { it.hash_code == c.s("hash") } ?: return@signedIn c.fail(404, "优惠券不存在")
                val now = store.now()
                when {
                    data.user_coupons.any { it.user_id == u.id && it.coupon_id == coupon.coupon_id } -> c.fail(1, "你已经领取过了")
                    data.user_coupons.count { it.coupon_id == coupon.coupon_id } >= coupon.total -> c.fail(2, "优惠券已领完")
                    now < coupon.get_stime || (coupon.get_etime in 1 until now) -> c.fail(3, "不在领取时间内")
                    else -> {
                        data.user_coupons.add(SUserCoupon(store.newId(), coupon.coupon_id, u.id, now))
                        c.ok()
                    }
                }
            }
        }
        get("gift/info/get") { c ->
            val gift = data.gifts.firstOrNull { it.hash_code == c.q("hash") } ?: return@get c.fail(404, "礼物不存在")
            c.ok(c.render.gift(gift))
        }
        post("gift/receive/insert") { c ->
            c.signedIn { u ->
                val gift = data.gifts.firstOrNull { it.hash_code == c.s("hash") } ?: return@signedIn c.fail(404, "礼物不存在")
                val seriesId = gift.object_id.toIntOrNull()
                val now = store.now()
                when {
                    u.id in gift.received_by.keys -> c.fail(1, "你已经领取过了")
                    gift.received_by.size >= gift.gift_total -> c.fail(2, "礼物已领完")
                    now < gift.get_stime || (gift.get_etime in 1 until now) -> c.fail(3, "不在领取时间内")
                    store.hasPurchased(u.id, seriesId) -> c.fail(4, "你已经拥有该栏目")
                    else -> {
                        gift.received_by[u.id] = now
                        if (seriesId != null) data.purchases.add(SPurchase(u.id, seriesId, now, "gift"))
                        c.ok()
                    }
                }
            }
        }
    }

    /* Notifications, messages */

    private fun messages() {
        fun notifications(c: Call, u: SUser) = data.notifications
            .filter { it.user_id == u.id && (c.qi("type", 0) == 0 || it.type == c.qi("type", 0)) }
            .sortedByDescending { it.id }
        get("notification/new/get") { c -> c.signedIn { u -> c.ok(notifications(c, u).page(0, 10).map { c.render.notification(it) }) } }
        get("notification/get") { c ->
            c.signedIn { u -> c.ok(notifications(c, u).page(c.qi("offset", 0), c.qi("limit", 10)).map { c.render.notification(it) }) }
        }
        post("notification/read/update") { c ->
            c.signedIn { u ->
                val n = data.notifications.firstOrNull { it.id == c.si("id") && it.user_id == u.id } ?: return@signedIn c.fail(404, "通知不存在")
                n.is_read = true
                c.ok()
            }
        }
        get("message/conversation/get") { c ->
            c.signedIn { u ->
                val mine = data.messages.filter { it.sender_id == u.id || it.receive_id == u.id }
                val byPeer = mine.groupBy { if (it.sender_id == u.id) it.receive_id else it.sender_id }
                val latest = byPeer.values.map { list -> list.maxByOrNull { it.id }!! }.sortedByDescending { it.id }
                c.ok(latest.page(c.qi("offset", 0), c.qi("limit", 10)).map { m ->
                    val lastFromPeer = byPeer.getValue(if (m.sender_id == u.id) m.receive_id else m.sender_id)
                        .filter { it.sender_id != u.id }.maxByOrNull { it.id } ?: m
                    c.render.conversation(m, lastFromPeer).also { o ->
                        o.addProperty("is_read", byPeer.getValue(if (m.sender_id == u.id) m.receive_id else m.sender_id)
                            .none { it.receive_id == u.id && !it.is_read })
                    }
                })
            }
        }
        get("message/chat/get") { c ->
            c.signedIn { u ->
                val peer = c.qi("user_id")
                val list = data.messages.filter { (it.sender_id == u.id && it.receive_id == peer) || (it.sender_id == peer && it.receive_id == u.id) }
                    .sortedByDescending { it.id }.page(c.qi("offset", 0), c.qi("limit", 50))
                // a page holds the newest messages after offset, oldest first
                val reply = c.ok(list.reversed().map { c.render.conversation(it) })
                list.filter { it.receive_id == u.id }.forEach { it.is_read = true }
                reply
            }
        }
        post("message/insert") { c ->
            c.signedIn { u ->
                val to = store.user(c.si("receive_id")) ?: return@signedIn c.fail(404, "用户不存在")
                if (to.id == u.id) return@signedIn c.fail(400, "不能给自己发私信")
                val body = c.s("body")?.takeIf { it.isNotBlank() } ?: return@signedIn c.fail(400, "内容不能为空")
                val m = SMessage(store.newId(), u.id, to.id, body, store.now())
                data.messages.add(m)
                server.push(to.id, u.id, json("error" to 0, "msg" to "", "data" to listOf(Render(store, to, server::fileUrl).conversation(m))).toString())
                c.ok(c.render.conversation(m))
            }
        }
    }

    /* Users, settings */

    private fun users() {
        get("user/detail/get") { c ->
            val u = store.user(c.qi("id")) ?: return@get c.notFound("用户不存在")
            c.reply(c.render.user(u))
        }
        get("user/info/get") { c ->
            val u = store.user(c.qi("id")) ?: return@get c.fail(404, "用户不存在")
            c.reply(c.render.userInfo(u))
        }
        get("user/auth/info/get") { c -> c.signedIn { c.reply(c.render.userInfo(it)) } }
        get("user/total/get") { c ->
            val u = store.user(c.qi("id")) ?: return@get c.fail(404, "用户不存在")
            val written = data.articles.filter { it.author_id == u.id && !it.deleted }
            c.reply(json("error" to 0, "msg" to "", "write_total" to written.size, "favorite_total" to written.sumOf { it.like_total }))
        }
        get("user/feed/get") { c ->
            val u = store.user(c.qi("id")) ?: return@get c.fail(404, "用户不存在")
            c.ok(c.render.feeds(u).page(c.qi("offset", 0), c.qi("limit", 10)))
        }
        get("user/article/get") { c ->
            val u = store.user(c.qi("id")) ?: return@get c.fail(404, "用户不存在")
            val before = c.qi("released_at", 0)
            c.ok(data.articles.filter { it.author_id == u.id && !it.deleted && it.series_id == null && (before == 0 || it.released_at <= before) }
                .sortedByDescending { it.released_at }.page(c.qi("offset", 0), c.qi("limit", 10)).map { c.render.article(it) })
        }
        post("user/profile/update") { c ->
            c.signedIn { u ->
                val nickname = c.ss("nickname").trim()
                if (nickname.isEmpty()) return@signedIn c.fail(400, "昵称不能为空")
                if (data.users.any { it.id != u.id && it.nickname == nickname }) return@signedIn c.fail(1, "昵称已被占用")
                val avatar = c.s("avatar")
                if (avatar != null && avatar != u.avatar && avatar != u.key) {
                    if (avatar.startsWith("http")) return@signedIn c.fail(400, "头像无效")
                    if (!store.files.containsKey(avatar)) return@signedIn c.fail(404, "头像还没有上传")
                    u.key = avatar
                    u.avatar = server.fileUrl(avatar)
                    u.avatar_id = c.i("avatarId") ?: store.uploads.entries.firstOrNull { it.value == avatar }?.key ?: u.avatar_id
                }
                u.nickname = nickname
                c.s("occupation")?.let { u.occupation = it }
                c.s("province")?.let { u.province = it }
                c.s("city")?.let { u.city = it }
                c.s("bio")?.let { u.bio = it }
                c.ok()
            }
        }
        val settings = { c: Call ->
            c.signedIn { u ->
                val messageOn = c.b("message_on")
                val mail = c.b("email_messages")
                if (messageOn == null && mail == null) throw BadRequest("message_on or email_messages is required")
                messageOn?.let { u.message_on = it }
                mail?.let { u.email_message = it }
                c.ok()
            }
        }
        post("user/setting/message/update", settings)
        post("user/setting/mail/update", settings)
        post("user/avatar/insert") { c ->
            val u = c.viewer ?: return@post c.reply(json("error" to 401, "msg" to "请先登录"))
            val key = "avatar/${u.id}/${c.ss("cname")}"
            val id = store.newId()
            store.uploads[id] = key
            c.reply(json("error" to 0, "token" to c.render.uploadToken(key), "key" to key, "avatar" to server.fileUrl(key), "id" to id))
        }
        get("country/get") { c -> c.ok(data.countries.sortedBy { it.id }.map { json("id" to it.id, "code" to it.code, "name_zh" to it.name_zh) }) }
        get("user/socialnetwork/get") { c ->
            val u = c.viewer ?: return@get c.reply(json("error" to 401, "msg" to "请先登录", "data" to emptyList<Any>()))
            c.reply(json("error" to 0, "msg" to "",
                "data" to u.socials.map { json("id" to it.id, "type" to it.type, "nickname" to it.nickname, "uid" to it.uid) },
                "phone" to if (u.phone != null) 1 else null, "email" to if (u.email != null) 1 else null,
                "password" to if (u.password != null) 1 else null))
        }
    }

    /* Sign-in, codes, account */

    private fun account() {
        fun userResponse(c: Call, u: SUser): StandInServer.Reply {
            val token = store.newToken(u.id)
            return c.reply(json("token" to token, "error" to 0, "msg" to "", "user" to Render(store, u, server::fileUrl).userInfo(u)))
        }
        fun emailLogin(c: Call, u: SUser) = c.reply(Render(store, u, server::fileUrl).emailLogin(u, store.newToken(u.id)))

        post("user/phone/login") { c ->
            val phone = c.ss("phone")
            val u = store.userByPhone(phone)?.takeIf { it.national_area_id == (c.i("national_area_id") ?: it.national_area_id) }
            val password = c.s("hashed_password")
            when {
                u == null -> c.fail(1, "手机号或密码错误")
                password != null && password.isNotEmpty() && password == u.password -> userResponse(c, u)
                store.useCode("login", phone, c.s("token")) || store.useCode("register", phone, c.s("token")) -> userResponse(c, u)
                else -> c.fail(1, "手机号或密码错误")
            }
        }
        post("user/mail/login") { c ->
            val u = store.userByMail(c.ss("email"))
            val password = c.s("hashed_password")
            when {
                u == null -> c.fail(1, "邮箱或密码错误")
                password != null && password.isNotEmpty() && password == u.password -> emailLogin(c, u)
                store.useCode("mail", u.email, c.s("verify_code")) -> emailLogin(c, u)
                else -> c.fail(1, "邮箱或密码错误")
            }
        }
        post("user/register") { c ->
            val phone = c.ss("phone")
            val nickname = c.ss("nickname").trim()
            val password = c.ss("hashed_password")
            when {
                store.userByPhone(phone) != null -> c.fail(1, "该手机号已注册")
                nickname.isEmpty() || data.users.any { it.nickname == nickname } -> c.fail(2, "昵称已被占用")
                password.length < 6 -> c.fail(3, "密码不少于6位")
                !store.useCode("register", phone, c.s("token")) -> c.fail(4, "验证码错误")
                else -> {
                    val u = SUser(id = store.newId(), nickname = nickname, phone = phone, national_area_id = c.i("national_area_id") ?: 1,
                        password = password, created_at = store.now().toLong())
                    data.users.add(u)
                    emailLogin(c, u)
                }
            }
        }
        get("user/nickname/check") { c ->
            val nickname = c.q("nickname")?.trim() ?: ""
            when {
                nickname.isEmpty() -> c.fail(2, "昵称不能为空")
                data.users.any { it.nickname == nickname } -> c.fail(1, "昵称已被占用")
                else -> c.ok()
            }
        }
        post("user/phone/password/reset") { c ->
            val phone = c.ss("phone")
            val u = store.userByPhone(phone) ?: return@post c.fail(1, "该手机号未注册")
            val password = c.s("hashed_password")
            if (password == null || password.length < 6) return@post c.fail(3, "密码不少于6位")
            if (!store.useCode("password", phone, c.s("token"))) return@post c.fail(4, "验证码错误")
            u.password = password
            userResponse(c, u)
        }
        post("user/mail/password/reset") { c ->
            val u = store.userByMail(c.ss("email")) ?: return@post c.fail(1, "该邮箱未注册")
            val password = c.s("hashed_password")
            if (password == null || password.length < 6) return@post c.fail(3, "密码不少于6位")
            if (!store.useCode("mail", u.email, c.s("verify_code"))) return@post c.fail(4, "验证码错误")
            u.password = password
            userResponse(c, u)
        }

        /* codes: kept per purpose and target, read back by tests through lastCode */
        post("code/register/send") { c ->
            val phone = c.s("phone")?.takeIf { it.isNotBlank() } ?: return@post c.fail(400, "请输入手机号")
            store.newCode("register", phone)
            c.ok()
        }
        post("code/password/send") { c ->
            val phone = c.s("phone")?.takeIf { it.isNotBlank() } ?: return@post c.fail(400, "请输入手机号")
            if (store.userByPhone(phone) == null) return@post c.fail(1, "该手机号未注册")
            store.newCode("password", phone)
            c.ok()
        }
        post("code/phone/bind/send") { c ->
            c.signedIn { u ->
                val phone = c.s("phone")?.takeIf { it.isNotBlank() } ?: return@signedIn c.fail(400, "请输入手机号")
                if (store.userByPhone(phone)?.let { it.id != u.id } == true) return@signedIn c.fail(1, "该手机号已被使用")
                store.newCode("bind", phone, u.id)
                c.ok()
            }
        }
        post("code/mail/send") { c ->
            val u = store.userByMail(c.ss("email")) ?: return@post c.fail(1, "该邮箱未注册")
            store.newCode("mail", u.email!!)
            c.ok()
        }
        post("code/mail/update/send") { c ->
            c.signedIn { u ->
                val mail = c.ss("email").trim()
                if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(mail)) return@signedIn c.fail(400, "邮箱格式不正确")
                if (store.userByMail(mail)?.let { it.id != u.id } == true) return@signedIn c.fail(1, "该邮箱已被使用")
                store.pendingMail[u.id] = mail
                store.newCode("mailupdate", mail, u.id)
                c.ok()
            }
        }
        post("code/phone/unbind/send") { c ->
            c.signedIn { u ->
                val phone = u.phone ?: return@signedIn c.fail(1, "请先绑定手机")
                store.newCode("unbind", phone, u.id)
                c.ok()
            }
        }
        post("code/phone/send") { c ->
            c.signedIn { u ->
                val phone = u.phone ?: return@signedIn c.fail(1, "请先绑定手机")
                store.newCode("verify", phone, u.id)
                c.ok()
            }
        }
        post("code/phone/unbind/verify") { c ->
            c.signedIn { u ->
                if (!store.useCode("unbind", u.phone, c.s("token"))) return@signedIn c.fail(4, "验证码错误")
                store.proofs.getOrPut(u.id) { mutableSetOf() }.add("phone")
                c.ok()
            }
        }
        post("code/password/verify") { c ->
            c.signedIn { u ->
                if (!store.useCode("verify", u.phone, c.s("token"))) return@signedIn c.fail(4, "验证码错误")
                store.proofs.getOrPut(u.id) { mutableSetOf() }.add("password")
                c.ok()
            }
        }
        post("user/password/verify") { c ->
            c.signedIn { u ->
                if (u.password == null || c.s("hashed_password") != u.password) return@signedIn c.fail(1, "密码错误")
                store.proofs.getOrPut(u.id) { mutableSetOf() }.add("mail")
                c.ok()
            }
        }
        post("user/password/update") { c ->
            c.signedIn { u ->
                val password = c.s("hashed_password")
                if (password == null || password.length < 6) return@signedIn c.fail(3, "密码不少于6位")
                if (store.proofs[u.id]?.remove("password") != true) return@signedIn c.fail(403, "请先验证手机")
                u.password = password
                c.ok()
            }
        }
        post("user/mail/update") { c ->
            c.signedIn { u ->
                val mail = c.s("email") ?: store.pendingMail[u.id] ?: return@signedIn c.fail(1, "请先获取验证码")
                if (u.email != null && u.password != null && store.proofs[u.id]?.contains("mail") != true)
                    return@signedIn c.fail(403, "请先验证原密码")
                if (!store.useCode("mailupdate", mail, c.s("verify_code"))) return@signedIn c.fail(4, "验证码错误")
                store.proofs[u.id]?.remove("mail")
                store.pendingMail.remove(u.id)
                u.email = mail
                c.ok()
            }
        }
        post("user/phone/bind") { c ->
            c.signedIn { u ->
                val phone = c.ss("phone")
                if (u.phone != null && store.proofs[u.id]?.contains("phone") != true) return@signedIn c.fail(403, "请先验证原手机号")
                if (store.userByPhone(phone)?.let { it.id != u.id } == true) return@signedIn c.fail(1, "该手机号已被使用")
                if (!store.useCode("bind", phone, c.s("token"))) return@signedIn c.fail(4, "验证码错误")
                store.proofs[u.id]?.remove("phone")
                u.phone = phone
                u.national_area_id = c.i("national_area_id") ?: u.national_area_id
                c.ok()
            }
        }

        /* WeChat (type 1) and Weibo (type 2) */
        fun socialLogin(c: Call, type: Int, name: String): StandInServer.Reply {
            val openid = c.ss("openid")
            if (c.s("token").isNullOrEmpty()) return c.fail(400, "token is required")
            val bound = data.users.flatMap { it.socials }.firstOrNull { it.type == type && it.uid == openid }
            if (bound != null) {
                val u = store.user(bound.user_id)!!
                return c.reply(json("error" to 0, "msg" to "", "bind_flag" to true, "id" to u.id, "token" to store.newToken(u.id),
                    "oauth_id" to bound.id.toString(), "avatar" to u.avatar))
            }
            val pending = store.pendingSocials.values.firstOrNull { it.type == type && it.uid == openid }
                ?: SSocial(store.newId(), type, "$name${openid.takeLast(4)}", openid).also { store.pendingSocials[it.id] = it }
            return c.reply(json("error" to 0, "msg" to "", "bind_flag" to false, "id" to 0, "token" to "",
                "oauth_id" to pending.id.toString(), "avatar" to pending.avatar))
        }
        post("user/wechat/login") { c -> socialLogin(c, 1, "微信用户") }
        post("user/weibo/login") { c -> socialLogin(c, 2, "微博用户") }
        post("user/socialnetwork/phone/bind") { c ->
            val social = store.pendingSocials[c.si("oauth_id")] ?: return@post c.fail(404, "第三方账号不存在")
            val phone = c.ss("phone")
            val password = c.ss("hashed_password")
            if (!store.useCode("register", phone, c.s("token"))) return@post c.fail(4, "验证码错误")
            var u = store.userByPhone(phone)
            if (u != null) {
                if (u.password != null && u.password != password) return@post c.fail(1, "密码错误")
                if (u.socials.any { it.type == social.type }) return@post c.fail(2, "该手机号已绑定同类账号")
            } else {
                if (password.length < 6) return@post c.fail(3, "密码不少于6位")
                var nickname = social.nickname
                while (data.users.any { it.nickname == nickname }) nickname += "_"
                u = SUser(id = store.newId(), nickname = nickname, phone = phone, national_area_id = c.i("national_area_id") ?: 1,
                    password = password, avatar = social.avatar, created_at = store.now().toLong())
                data.users.add(u)
            }
            store.pendingSocials.remove(social.id)
            social.user_id = u.id
            u.socials.add(social)
            userResponse(c, u)
        }
        fun socialBind(c: Call, type: Int, name: String) = c.signedIn { u ->
            val openid = c.ss("openid")
            if (c.s("token").isNullOrEmpty()) return@signedIn c.fail(400, "token is required")
            if (data.users.any { other -> other.socials.any { it.type == type && it.uid == openid } }) return@signedIn c.fail(1, "该账号已被绑定")
            if (u.socials.any { it.type == type }) return@signedIn c.fail(2, "已绑定同类账号")
            u.socials.add(SSocial(store.newId(), type, "$name${openid.takeLast(4)}", openid, user_id = u.id))
            c.ok()
        }
        post("user/wechat/bind") { c -> socialBind(c, 1, "微信用户") }
        post("user/weibo/bind") { c -> socialBind(c, 2, "微博用户") }
        post("user/socialnetwork/delete") { c ->
            c.signedIn { u ->
                if (!u.socials.removeIf { it.id == c.si("id") }) c.fail(404, "没有绑定该账号") else c.ok()
            }
        }
    }
}
