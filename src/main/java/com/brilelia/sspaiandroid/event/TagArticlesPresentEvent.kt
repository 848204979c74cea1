/*
 * Holds a non-null BaseActivity as context together with a title string.
 */
package com.brilelia.sspaiandroid.event

import com.brilelia.sspaiandroid.activities.BaseActivity

class TagArticlesPresentEvent(val context: BaseActivity, val title:String)
