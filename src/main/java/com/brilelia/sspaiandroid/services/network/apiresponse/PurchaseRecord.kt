package com.brilelia.sspaiandroid.services.network.apiresponse

import com.brilelia.sspaiandroid.models.PayColumn

data class PurchaseRecord(
		val id: Int,
		val banner: String,
		val nickname: String,
		val stime: Long,
		val is_end: Boolean,
		val article_total: Int,
		val update_total: Int,
		val is_discount: Float,
		val avatar: String,
		val description: String,
		val no_read: Boolean,
		val title: String,
		val user_id: Int,
		val created_at: Long
){
	/**
	 * Copies fields one to one into PayColumn; what the record lacks is left empty. stime and
	 * created_at are Long and pass through toInt, which keeps only the low 32 bits, so values above
	 * Int.MAX_VALUE wrap. created_at fills both createdAt and discountStime.
	 */
	fun toPayColumn(): PayColumn = PayColumn (
			nickname = nickname,
			id = id,
			banner = banner,
			stime = stime.toInt(),
			isEnd = is_end,
			articleTotal = article_total,
			updateTotal = update_total,
			avatar = avatar,
			desc = description,
			noRead = no_read,
			title = title,
			userId = user_id,
			createdAt = created_at.toInt(),
			isDiscount = is_discount != 0f,
			discountStime = created_at,
			avatarId = null, discount = 0f, etime = 0, discountEtime = 0, author = null, fee = 0f,
			probation = false, releasedAt = null)
}
