package com.brilelia.sspaiandroid.activities

/**
 * Declared with no members or body.
 */
class SplashActivity
