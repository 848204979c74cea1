/*
 * Carries an article to present, plus an optional pay column that defaults to null.
 */
package com.brilelia.sspaiandroid.event

import com.brilelia.sspaiandroid.models.Article
import com.brilelia.sspaiandroid.models.PayColumn

class ArticlePresentEvent(val article: Article, val payColumn: PayColumn? = null)
