/*
 * Declares the Retrofit endpoints as paths relative to the base URL of the Retrofit instance that
 * builds this interface; each call returns an RxJava Observable whose request runs when it is
 * subscribed. GET methods send their arguments as URL query parameters. POST methods either send
 * one object as the request body through the configured converter or, for the four WeChat and
 * Weibo calls, send form fields. Replies are parsed either into a FetchResult wrapper around the
 * payload or straight into a model or response class. Kotlin callers may omit defaulted arguments;
 * Java callers must pass every one.
 */
package com.brilelia.sspaiandroid.services.network

import com.brilelia.sspaiandroid.events.UpgradeEvent
import com.brilelia.sspaiandroid.models.Advertisement
import com.brilelia.sspaiandroid.models.App
import com.brilelia.sspaiandroid.models.Article
import com.brilelia.sspaiandroid.models.ArticleActivity
import com.brilelia.sspaiandroid.models.Conversation
import com.brilelia.sspaiandroid.models.CountryModel
import com.brilelia.sspaiandroid.models.Coupon
import com.brilelia.sspaiandroid.models.Feed
import com.brilelia.sspaiandroid.models.Gift
import com.brilelia.sspaiandroid.models.Notification
import com.brilelia.sspaiandroid.models.PayColumn
import com.brilelia.sspaiandroid.models.SerialTagResult
import com.brilelia.sspaiandroid.models.Topic
import com.brilelia.sspaiandroid.models.User
import com.brilelia.sspaiandroid.services.network.apiresponse.ApiComment
import com.brilelia.sspaiandroid.services.network.apiresponse.ApiCommentResp
import com.brilelia.sspaiandroid.services.network.apiresponse.ApiEmailLogin
import com.brilelia.sspaiandroid.services.network.apiresponse.ApiPreloadResult
import com.brilelia.sspaiandroid.services.network.apiresponse.ApiShortLink
import com.brilelia.sspaiandroid.services.network.apiresponse.ApiSocialLogin
import com.brilelia.sspaiandroid.services.network.apiresponse.ApiSocialResp
import com.brilelia.sspaiandroid.services.network.apiresponse.ApiUnreadInfo
import com.brilelia.sspaiandroid.services.network.apiresponse.ApiUserInfo
import com.brilelia.sspaiandroid.services.network.apiresponse.ApiUserResponse
import com.brilelia.sspaiandroid.services.network.apiresponse.ApiUserTotal
import com.brilelia.sspaiandroid.services.network.apiresponse.AttachmentInsert
import com.brilelia.sspaiandroid.services.network.apiresponse.FetchResult
import com.brilelia.sspaiandroid.services.network.apiresponse.FullArticle
import com.brilelia.sspaiandroid.services.network.apiresponse.PurchaseRecord

import io.reactivex.Observable

import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Every method of the REST API. Lists take offset and limit (or page and page_size); a page
 * shorter than the limit is the last one.
 */
interface API {

    /* Index, articles */

    @GET("article/index/get")
    fun fetchIndexLatestArticles(@Query("user_id") userId: Int = 0, @Query("type") type: String? = null): Observable<FetchResult<List<Article>>>

    /**
     * Continues the index list: with the defaults offset 0 and limit 10 the first call asks for
     * items 0–9, and the next should pass offset 10. A null type is left out of the query string.
     */
    @GET("article/index/more/get")
    fun fetchIndexMoreArticles(@Query("user_id") userId: Int = 0, @Query("offset") offset: Int = 0, @Query("limit") limit: Int = 10, @Query("type") type: String? = null): Observable<FetchResult<List<Article>>>

    /**
     * seriesId is nullable, and when it is null no series_id parameter is sent; the body is parsed
     * straight into an Article, not a FetchResult.
     */
    @GET("article/info/get")
    fun fetchIndexArticleDetail(@Query("id") id: Int, @Query("series_id") seriesId: Int? = null): Observable<Article>

    @GET("article/detail/get")
    fun fetchArticleDetail(@Query("id") id: Int): Observable<FullArticle>

    @GET("article/activity/get")
    fun fetchMessageArticle(@Query("id") id: Int): Observable<ArticleActivity>

    /**
     * tag has no default but follows the two defaulted paging arguments, so a Kotlin caller
     * keeping the defaults must name it, as in fetchMartixArticles(tag = t).
     */
    @GET("article/tag/get")
    fun fetchMartixArticles(@Query("offset") offset: Int = 0, @Query("limit") limit: Int = 10, @Query("tag") tag: String): Observable<FetchResult<List<Article>>>

    /**
     * The mac string is sent as a query parameter exactly as passed.
     */
    @GET("advertisement/all/get")
    fun fetchAllAdvertisements(@Query("mac") mac: String): Observable<FetchResult<List<Advertisement>>>

    /**
     * Like, favourite and event posts carry no payload the app reads back, so their result is
     * FetchResult of a nullable Unit; the same LikeBody type also serves commentLike.
     */
    @POST("article/like/update")
    fun articleLike(@Body body: LikeBody): Observable<FetchResult<Unit?>>

    @POST("article/favorite/insert")
    fun articleFav(@Body body: FavBody): Observable<FetchResult<Unit?>>

    @POST("article/favorite/delete")
    fun articleFavDelete(@Body body: FavBody): Observable<FetchResult<Unit?>>

    /**
     * The short link code comes back decoded as an ApiShortLink, parsed directly without the
     * FetchResult wrapper.
     */
    @GET("link/decode/get")
    fun decodeShortLink(@Query("code") code: String): Observable<ApiShortLink>

    @POST("event/insert")
    fun postEvent(@Body body: EventBody): Observable<FetchResult<Unit?>>

    /* Topics, favourites, search */

    @GET("topic/latest/get")
    fun fetchLatestTopics(): Observable<FetchResult<List<Topic>>>

    /**
     * No defaults here, so even a first page must spell out offset, limit and released_at.
     */
    @GET("topic/get")
    fun fetchTopics(@Query("offset") offset: Int, @Query("limit") limit: Int, @Query("released_at") releasedAt: Int): Observable<FetchResult<List<Topic>>>

    /**
     * Topic detail needs user_id as well as id, and its Topic arrives inside FetchResult.
     */
    @GET("topic/info/get")
    fun fetchTopicDetail(@Query("user_id") userId: Int, @Query("id") id: Int): Observable<FetchResult<Topic>>

    /**
     * topic_id is the only undefaulted argument after the paging pair, so a Kotlin caller relying
     * on the defaults passes it by name, as in fetchArticlesInTopic(uid, topic_id = tid).
     */
    @GET("topic/article/get")
    fun fetchArticlesInTopic(@Query("user_id") userId: Int, @Query("offset") offset: Int = 0, @Query("limit") limit: Int = 10, @Query("topic_id") topic_id: Int): Observable<FetchResult<List<Article>>>

    @POST("topic/favorite/insert")
    fun topicFav(@Body body: FavBody): Observable<FetchResult<Unit?>>

    @POST("topic/favorite/delete")
    fun topicFavDelete(@Body body: FavBody): Observable<FetchResult<Unit?>>

    @GET("article/favorite/get")
    fun fetchFavArticles(@Query("offset") offset: Int = 0, @Query("limit") limit: Int = 10): Observable<FetchResult<List<Article>>>

    @GET("topic/favorite/get")
    fun fetchFavTopics(@Query("offset") offset: Int = 0, @Query("limit") limit: Int = 10): Observable<FetchResult<List<Topic>>>

    /**
     * The three search calls share one shape; userId comes last without a default, so with default
     * paging it must be named, as in articleSearch(kw, userId = uid).
     */
    @GET("search/article/get")
    fun articleSearch(@Query("keyword") keyword: String, @Query("offset") offset: Int = 0, @Query("limit") limit: Int = 10, @Query("user_id") userId: Int): Observable<FetchResult<List<Article>>>

    @GET("search/user/get")
    fun userSearch(@Query("keyword") keyword: String, @Query("offset") offset: Int = 0, @Query("limit") limit: Int = 10, @Query("user_id") userId: Int): Observable<FetchResult<List<User>>>

    @GET("search/application/get")
    fun applicationsSearch(@Query("keyword") keyword: String, @Query("offset") offset: Int = 0, @Query("limit") limit: Int = 10, @Query("user_id") userId: Int): Observable<FetchResult<List<App>>>

    /* Comments */

    @GET("comment/article/new/get")
    fun fetchNewComemnts(@Query("article_id") articleId: Int, @Query("offset") offset: Int = 0): Observable<FetchResult<List<ApiComment>>>

    /**
     * These comment lists send no limit, so the page size is whatever the server returns; with
     * offset paging the next request's offset is the count already loaded, for example 20 after
     * one page of 20.
     */
    @GET("comment/article/get")
    fun fetchComemnts(@Query("article_id") articleId: Int, @Query("offset") offset: Int = 0): Observable<FetchResult<List<ApiComment>>>

    @GET("comment/article/hot/get")
    fun fetchHotComments(@Query("article_id") articleId: Int, @Query("offset") offset: Int = 0): Observable<FetchResult<List<ApiComment>>>

    @GET("comment/series/new/get")
    fun fetchSeriesNewComment(@Query("series_id") seriesId: Int, @Query("article_id") articleId: Int): Observable<FetchResult<List<ApiComment>>>

    /**
     * Series comments page with both chosen_at and offset, and none of the four arguments has a
     * default.
     */
    @GET("comment/series/get")
    fun fetchSeriesComment(@Query("series_id") seriesId: Int, @Query("article_id") articleId: Int, @Query("chosen_at") chosenAt: Int, @Query("offset") offset: Int): Observable<FetchResult<List<ApiComment>>>

    /**
     * Comment and reply details both parse the body straight into ApiComment, the same type used
     * for list items.
     */
    @GET("comment/info/get")
    fun fetchCommentDetail(@Query("id") id: Int): Observable<ApiComment>

    @GET("comment/reply/info/get")
    fun fetchReplyCommentDetail(@Query("id") id: Int): Observable<ApiComment>

    /**
     * Posting a comment, series comment or reply yields an ApiCommentResp instead of a
     * FetchResult.
     */
    @POST("comment/article/insert")
    fun commentPost(@Body body: CommentBody): Observable<ApiCommentResp>

    @POST("comment/series/insert")
    fun seriesCommentPost(@Body body: SeriesCommentBody): Observable<ApiCommentResp>

    @POST("comment/reply/insert")
    fun commentReply(@Body body: CommentReplyBody): Observable<ApiCommentResp>

    @POST("comment/like/update")
    fun commentLike(@Body body: LikeBody): Observable<FetchResult<Unit?>>

    /**
     * Attachment upload sends a CnameBody and gets an AttachmentInsert inside FetchResult;
     * avatarPreUpload sends the same body type but gets an ApiPreloadResult.
     */
    @POST("attachment/insert")
    fun attachmentInsert(@Body body: CnameBody): Observable<FetchResult<AttachmentInsert>>

    @POST("attachment/comment/insert")
    fun attachmentCommentInsert(@Body body: AttachmentCommentInsert): Observable<FetchResult<Unit?>>

    @POST("attachment/comment/reply/insert")
    fun attachmentCommentReply(@Body body: AttachmentCommentReply): Observable<FetchResult<Unit?>>

    /* Pay columns, purchase */

    @GET("series/index/get")
    fun fetchAllPayColumns(): Observable<FetchResult<List<PayColumn>>>

    @GET("series/all/get")
    fun fetchAllNewPayColumns(): Observable<FetchResult<List<PayColumn>>>

    /**
     * before is a String here, unlike the Int released_at and created_at parameters elsewhere, and
     * all three arguments are required.
     */
    @GET("series/all/more/get")
    fun fetchAllMorePayColumns(@Query("offset") offset: Int, @Query("limit") limit: Int, @Query("before") before: String): Observable<FetchResult<List<PayColumn>>>

    @GET("series/info/get")
    fun fetchPaySerialInfo(@Query("id") id: Int): Observable<PayColumn>

    /**
     * Sends the id in a POST body rather than a query, unlike fetchPaySerialInfo, and parses the
     * reply straight into a PayColumn.
     */
    @POST("series/user/get")
    fun fetchPayColumnDetail(@Body body: IdBody): Observable<PayColumn>

    @GET("series/tag/get")
    fun fetchSerialTags(@Query("id") id: Int): Observable<SerialTagResult>

    /**
     * sort and weight default to null and are then left out of the query, so the plain call sends
     * only id and offset=0.
     */
    @GET("series/article/get")
    fun fetchArticlesInSerials(@Query("id") id: Int, @Query("sort") sort: String? = null, @Query("weight") weight: Int? = null, @Query("offset") offset: Int = 0): Observable<FetchResult<List<Article>>>

    @GET("series/article/new/get")
    fun fetchNewArticlesInSerials(@Query("id") id: Int): Observable<FetchResult<List<Article>>>

    @GET("series/tag/article/get")
    fun fetchArticlesInSerialByTag(@Query("id") id: Int, @Query("tag_id") tagId: Int): Observable<FetchResult<List<Article>>>

    @GET("series/tag/article/more/get")
    fun fetchArticleInSerialByTagMore(@Query("id") id: Int, @Query("tag_id") tagId: Int, @Query("offset") offset: Int = 0): Observable<FetchResult<List<Article>>>

    @GET("series/probation/get")
    fun probationArticles(@Query("id") id: Int): Observable<FetchResult<List<Article>>>

    @GET("series/article/search/get")
    fun searchSerialArticles(@Query("id") id: Int, @Query("keyword") keyword: String): Observable<FetchResult<List<Article>>>

    /**
     * Purchases page with created_at as well as offset and limit; with the defaults the first call
     * sends created_at=0, offset=0 and limit=10.
     */
    @GET("order/series/get")
    fun fetchPurchasedColumns(@Query("created_at") createdAt: Int = 0, @Query("offset") offset: Int = 0, @Query("limit") limit: Int = 10): Observable<FetchResult<List<PurchaseRecord>>>

    @POST("series/read/update")
    fun payColumnRead(@Body body: UnreadBody): Observable<FetchResult<Unit>>

    @POST("series/notification/update")
    fun changeNotificationColumn(@Body body: NotificationBody): Observable<FetchResult<Unit?>>

    /**
     * The order reply is typed FetchResult<Any>, so its payload reaches the caller untyped, as
     * whatever the converter produced.
     */
    @POST("order/series/insert")
    fun purchaseOrderInsert(@Body body: PurchaseBody): Observable<FetchResult<Any>>

    @GET("series/unread/get")
    fun fetchArticleUnreadInfo(): Observable<ApiUnreadInfo>

    /* Coupons, gifts */

    @GET("coupon/user/get")
    fun fetchCoupons(@Query("object_type") objectType: Int = 0, @Query("object_id") objectId: Int = 0, @Query("offset") offset: Int = 0, @Query("limit") limit: Int = 10): Observable<FetchResult<List<Coupon>>>

    /**
     * The Kotlin names page and pageSize are sent as offset and limit. beforeId defaults to the
     * string "0", while objectType and objectId have no defaults here, unlike fetchCoupons.
     */
    @GET("coupon/available/get")
    fun fetchAvaliableCoupons(@Query("object_type") objectType: Int, @Query("object_id") objectId: Int, @Query("before_id") beforeId: String = "0", @Query("offset") page: Int = 0, @Query("limit") pageSize: Int = 10): Observable<FetchResult<List<Coupon>>>

    @GET("coupon/info/get")
    fun fetchCoupon(@Query("hash") hash: String): Observable<FetchResult<Coupon>>

    @GET("gift/info/get")
    fun fetchGift(@Query("hash") hash: String): Observable<FetchResult<Gift>>

    @POST("coupon/receive/insert")
    fun receiveCoupon(@Body body: HashBody): Observable<FetchResult<Unit?>>

    @POST("gift/receive/insert")
    fun receiveGift(@Body body: HashBody): Observable<FetchResult<Unit?>>

    /* Messages */

    @GET("notification/new/get")
    fun fetchUserNewNotifications(@Query("type") type: Int): Observable<FetchResult<List<Notification>>>

    /**
     * type, offset and limit must all be given; fetchUserNewNotifications takes only type.
     */
    @GET("notification/get")
    fun fetchUserMoreNotifications(@Query("type") type: Int, @Query("offset") offset: Int, @Query("limit") limit: Int): Observable<FetchResult<List<Notification>>>

    @POST("notification/read/update")
    fun readNotification(@Body body: IdBody): Observable<FetchResult<Unit?>>

    /**
     * The conversation list and chat history share the Conversation type, and sendChatMessage
     * returns the sent one inside FetchResult.
     */
    @GET("message/conversation/get")
    fun fetchUserConversationList(@Query("offset") offset: Int = 0, @Query("limit") limit: Int = 10): Observable<FetchResult<List<Conversation>>>

    /**
     * Chat history defaults to 50 items per page rather than 10, so the first call asks for items
     * 0–49 and the next should pass offset 50.
     */
    @GET("message/chat/get")
    fun fetchUserConversations(@Query("user_id") userId: Int, @Query("offset") offset: Int = 0, @Query("limit") limit: Int = 50): Observable<FetchResult<List<Conversation>>>

    @POST("message/insert")
    fun sendChatMessage(@Body body: ChatBody): Observable<FetchResult<Conversation>>

    @GET("user/detail/get")
    fun fetchUserDetail(@Query("id") userId: Int): Observable<User>

    /* Users, settings */

    @GET("user/info/get")
    fun fetchUserInfo(@Query("id") userId: Int): Observable<ApiUserInfo>

    @GET("user/auth/info/get")
    fun fetchAuthUserInfo(): Observable<ApiUserInfo>

    @GET("user/total/get")
    fun fetchUserWriteAndLike(@Query("id") userId: Int): Observable<ApiUserTotal>

    @GET("user/feed/get")
    fun fetchUserFeeds(@Query("id") userId: Int, @Query("offset") offset: Int = 0, @Query("limit") limit: Int = 10): Observable<FetchResult<List<Feed>>>

    @GET("user/article/get")
    fun fetchUserArticles(@Query("id") userId: Int, @Query("released_at") releasedAt: Int = 0, @Query("offset") offset: Int = 0, @Query("limit") limit: Int = 10): Observable<FetchResult<List<Article>>>

    /**
     * Profile and settings updates answer FetchResult<Unit> with a non-null Unit, unlike the Unit?
     * of the like and favourite posts.
     */
    @POST("user/profile/update")
    fun userProfileUpdate(@Body body: UserInfoBody): Observable<FetchResult<Unit>>

    @POST("user/setting/message/update")
    fun settingsMessage(@Body body: SettingBody): Observable<FetchResult<Unit>>

    @POST("user/setting/mail/update")
    fun settingsMail(@Body body: SettingBody): Observable<FetchResult<Unit>>

    @POST("user/avatar/insert")
    fun avatarPreUpload(@Body body: CnameBody): Observable<ApiPreloadResult>

    @GET("country/get")
    fun fetchCountryCode(): Observable<FetchResult<List<CountryModel>>>

    @GET("user/socialnetwork/get")
    fun fetchUserSocial(): Observable<ApiSocialResp>

    /* Login, account */

    @POST("user/phone/login")
    fun phoneLogin(@Body body: MobileLoginBody): Observable<ApiUserResponse>

    /**
     * Password reset by phone reuses MobileLoginBody and, like phoneLogin, answers with an
     * ApiUserResponse.
     */
    @POST("user/phone/password/reset")
    fun findMyPassword(@Body body: MobileLoginBody): Observable<ApiUserResponse>

    @POST("user/mail/password/reset")
    fun findMyEmail(@Body body: MailLoginBody): Observable<ApiUserResponse>

    @POST("user/socialnetwork/phone/bind")
    fun socialBindMobile(@Body body: SocialBindBody): Observable<ApiUserResponse>

    @POST("user/mail/login")
    fun mailLogin(@Body body: MailLoginBody): Observable<ApiEmailLogin>

    @POST("user/register")
    fun register(@Body body: RegisterBody): Observable<ApiEmailLogin>

    /**
     * The nickname goes as a query on a GET, and the reply carries nothing beyond the FetchResult
     * itself.
     */
    @GET("user/nickname/check")
    fun checkUsername(@Query("nickname") nickname: String): Observable<FetchResult<Unit?>>

    /**
     * The code-sending posts take VerifyBody, EmailBody or SessionIdBody depending on the call,
     * while the two verify calls take a TokenBody.
     */
    @POST("code/register/send")
    fun sendRegisterCode(@Body body: VerifyBody): Observable<FetchResult<Unit>>

    @POST("code/password/send")
    fun sendUpdatePasswordCode(@Body body: VerifyBody): Observable<FetchResult<Unit>>

    @POST("code/phone/bind/send")
    fun sendBindPhoneCode(@Body body: VerifyBody): Observable<FetchResult<Unit>>

    @POST("code/mail/send")
    fun sendMailVerifyCode(@Body body: EmailBody): Observable<FetchResult<Unit>>

    @POST("code/mail/update/send")
    fun updateMailSendCode(@Body body: EmailBody): Observable<FetchResult<Unit>>

    @POST("code/phone/unbind/verify")
    fun unBindCodeVerify(@Body body: TokenBody): Observable<FetchResult<Unit>>

    @POST("code/password/verify")
    fun resetPasswordCodeVerify(@Body body: TokenBody): Observable<FetchResult<Unit>>

    @POST("code/phone/unbind/send")
    fun sendUnbindCode(@Body body: SessionIdBody): Observable<FetchResult<Unit?>>

    @POST("code/phone/send")
    fun sendPhoneCode(@Body body: SessionIdBody): Observable<FetchResult<Unit?>>

    @POST("user/password/verify")
    fun verifyPsw(@Body body: PasswordBody): Observable<FetchResult<Unit?>>

    @POST("user/password/update")
    fun updatePassword(@Body body: MailLoginBody): Observable<FetchResult<Unit?>>

    @POST("user/mail/update")
    fun updateMail(@Body body: MailLoginBody): Observable<FetchResult<Unit?>>

    @POST("user/phone/bind")
    fun bindMobile(@Body body: MobileLoginBody): Observable<FetchResult<Unit?>>

    @FormUrlEncoded
    @POST("user/wechat/login")
    fun wechatLogin(@Field("openid") openid: String, @Field("token") token: String): Observable<ApiSocialLogin>

    @FormUrlEncoded
    @POST("user/weibo/login")
    fun weiboLogin(@Field("openid") openid: String, @Field("token") token: String): Observable<ApiSocialLogin>

    @FormUrlEncoded
    @POST("user/wechat/bind")
    fun wechatBind(@Field("openid") openid: String, @Field("token") token: String): Observable<FetchResult<Unit?>>

    @FormUrlEncoded
    @POST("user/weibo/bind")
    fun weiboBind(@Field("openid") openid: String, @Field("token") token: String): Observable<FetchResult<Unit?>>

    /**
     * Unbinding a social account sends an IdBody, while binding goes through the form-encoded
     * wechatBind and weiboBind.
     */
    @POST("user/socialnetwork/delete")
    fun socialUnbind(@Body body: IdBody): Observable<FetchResult<Unit?>>

    /* Updates */

    @GET("app/version/get")
    fun checkUpdate(@Query("version") version: String): Observable<FetchResult<UpgradeEvent?>>
}
