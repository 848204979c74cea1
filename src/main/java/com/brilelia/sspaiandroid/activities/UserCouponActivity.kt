/*
 * Hosts the coupon list by inflating a layout and placing a new CouponListFragment into its
 * frame_layout container in one fragment transaction.
 */
package com.brilelia.sspaiandroid.activities

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import com.brilelia.sspaiandroid.R
import com.brilelia.sspaiandroid.ui.fragments.CouponListFragment

class UserCouponActivity : AppCompatActivity(){


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_coupon_activitiy)

        // Runs on every onCreate, so a recreated activity also gets a fresh fragment instance.
        supportFragmentManager.beginTransaction()
                .replace(R.id.frame_layout, CouponListFragment())
                .commit()
    }
}
