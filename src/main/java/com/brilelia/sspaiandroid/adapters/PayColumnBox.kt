/*
 * Wraps a list of PayColumn items in a single value object.
 */
package com.brilelia.sspaiandroid.adapters

import com.brilelia.sspaiandroid.models.PayColumn

data class PayColumnBox(val data: List<PayColumn>)
