/*
 * Request body that links an uploaded file and picture to a comment.
 */
package com.brilelia.sspaiandroid.services.network

data class AttachmentCommentInsert (
        val file_id: Int,
        val picture: String,
        val comment_id: Int
)
