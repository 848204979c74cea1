/*
 * Holds a non-null BaseActivity as its only field, used as context.
 */
package com.brilelia.sspaiandroid.event

import com.brilelia.sspaiandroid.activities.BaseActivity

class MatrixArticlesPresentEvent(val context: BaseActivity)
