/*
 * Groups the token, key, file path and numeric id of an inserted attachment.
 */
package com.brilelia.sspaiandroid.services.network.apiresponse

data class AttachmentInsert(
    val token: String,
    val key: String,
    val file_path: String,
    val id: Int
)
