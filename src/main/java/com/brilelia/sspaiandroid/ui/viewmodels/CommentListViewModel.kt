/*
 * Pages the comments of one article, 10 per page. articleId must be set before commentList is
 * first read, because the lazy builder captures it once and ignores any later change.
 */
package com.brilelia.sspaiandroid.ui.viewmodels

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.ViewModel
import android.arch.paging.LivePagedListBuilder
import android.arch.paging.PagedList

import com.brilelia.sspaiandroid.adapters.CommentInternal
import com.brilelia.sspaiandroid.services.datasource.CommentDataFactory

class CommentListViewModel : ViewModel() {

    var articleId: Int = 0

    val commentList: LiveData<PagedList<CommentInternal>> by lazy {
        LivePagedListBuilder(CommentDataFactory(articleId), 10).build()
    }

}
