/*
 * Carries an integer user id as the only field of this event.
 */
package com.brilelia.sspaiandroid.event

class ShowUserPersonalPageEvent(val userId: Int)
