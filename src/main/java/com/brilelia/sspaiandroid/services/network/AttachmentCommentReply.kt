/*
 * Request body that links an uploaded file and picture to a comment reply.
 */
package com.brilelia.sspaiandroid.services.network

data class AttachmentCommentReply (
        val file_id: Int,
        val picture: String,
        val comment_reply_id: Int
)
