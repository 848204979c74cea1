/*
 * Wraps a list of advertisements so one banner row can hold them all.
 */
package com.brilelia.sspaiandroid.adapters

import com.brilelia.sspaiandroid.models.Advertisement

data class AdvertisementBox(
        val data: List<Advertisement>)
