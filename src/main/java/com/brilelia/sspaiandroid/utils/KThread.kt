/*
 * Helpers that run code on a new thread, on the main thread, or after a delay.
 */
package com.brilelia.sspaiandroid.utils

import android.os.Handler
import android.os.Looper

/**
 * 异步执行
 */
fun runAsync(action: () -> Unit) {
    // Each call starts a fresh thread.
    Thread(Runnable { action() }).start()
}

/**
 * 在主线程执行 UI 操作
 */
fun runOnUiThread(action: () -> Unit) {
    Handler(Looper.getMainLooper()).post { action() }
}

/**
 * 在当前线程延迟执行
 */
fun runDelayed(delayMillis: Long, action: () -> Unit) {
    // Handler() binds to the calling thread's Looper, so the calling thread must have one.
    Handler().postDelayed(Runnable { action() }, delayMillis)
}

/**
 * 在主线程延迟执行 UI 操作
 */
fun runDelayedOnUiThread(delayMillis: Long, action: () -> Unit) {
    Handler(Looper.getMainLooper()).postDelayed(Runnable { action() }, delayMillis)
}
