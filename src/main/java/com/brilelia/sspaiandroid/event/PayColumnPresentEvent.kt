/*
 * Carries a non-null pay column as the only payload of this event.
 */
package com.brilelia.sspaiandroid.event

import com.brilelia.sspaiandroid.models.PayColumn

class PayColumnPresentEvent(val payColumn: PayColumn)
