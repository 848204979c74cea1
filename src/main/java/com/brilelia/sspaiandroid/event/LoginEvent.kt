/*
 * Carries the user object as the only payload of this event.
 */
package com.brilelia.sspaiandroid.event

import com.brilelia.sspaiandroid.models.User

class LoginEvent(val user: User)
