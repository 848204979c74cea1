/*
 * Turns API comments for one article into a single flat list of CommentInternal rows, where
 * replies sit right after their parent, for a page-keyed comment source.
 */
package com.brilelia.sspaiandroid.services.datasource

import android.arch.paging.PageKeyedDataSource

import com.brilelia.sspaiandroid.adapters.CommentInternal
import com.brilelia.sspaiandroid.adapters.toInternal
import com.brilelia.sspaiandroid.services.network.apiresponse.ApiComment

class CommentDataSource(private val articleId: Int) : PageKeyedDataSource<Int, CommentInternal>() {

    override fun loadInitial(params: PageKeyedDataSource.LoadInitialParams<Int>, callback: PageKeyedDataSource.LoadInitialCallback<Int, CommentInternal>) {
    }

    override fun loadAfter(params: PageKeyedDataSource.LoadParams<Int>, callback: PageKeyedDataSource.LoadCallback<Int, CommentInternal>) {
    }

    override fun loadBefore(params: PageKeyedDataSource.LoadParams<Int>, callback: PageKeyedDataSource.LoadCallback<Int, CommentInternal>) {
    }

    // Flattens each comment followed by its replies into one list
    private fun mapToInternal(comments: List<ApiComment>): List<CommentInternal> {
        // Example: comment A with replies r1 and r2, then comment B with a null reply field,
        // becomes [A, r1, r2, B]; each reply is converted with its parent passed in, and a null
        // reply list adds nothing.
        return comments.flatMap {
            mutableListOf(it.toInternal())
                    .apply { addAll( it.reply?.map { reply -> reply.toInternal(it) } ?: emptyList()) }
        }
    }
}
