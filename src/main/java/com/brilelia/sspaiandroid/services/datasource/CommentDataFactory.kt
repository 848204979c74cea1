/*
 * Supplies the Paging library with comment sources for one article, handing each new source the
 * same article id.
 */
package com.brilelia.sspaiandroid.services.datasource

import android.arch.paging.DataSource

import com.brilelia.sspaiandroid.adapters.CommentInternal

class CommentDataFactory(private val articleId: Int) : DataSource.Factory<Int, CommentInternal>() {
    override fun create(): DataSource<Int, CommentInternal> {
        // A fresh source is built on every call, so a source invalidated by Paging is never
        // reused.
        return CommentDataSource(articleId)
    }
}
