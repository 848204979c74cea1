package com.brilelia.sspaiandroid.activities

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity

/**
 * The launcher's entry: hands its extras on to MainTabActivity and closes.
 */
class SplashActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startActivity(Intent(this, MainTabActivity::class.java).putExtras(intent))
        finish()
    }
}
