@file:JvmName("PurchasedUserListAdapterKt")

package com.brilelia.sspaiandroid.adapters

val titleViewHeaderId = 0x01231232
