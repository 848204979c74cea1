/*
 * Describes one file attached to a comment, by path; the id may be null.
 */
package com.brilelia.sspaiandroid.services.network.apiresponse

data class ApiCommentFile(
    val id: Int?,
    val file_path: String
)
