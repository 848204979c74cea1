/*
 * Carries a tag id, which is -1 when no argument is given.
 */
package com.brilelia.sspaiandroid.event

data class ChangeTagEvent(val tagId: Int = -1)
