/*
 * Small extension helpers: view inflation into a parent, RxJava scheduler shortcuts and a
 * subscribe that logs errors, dp-to-pixel conversion, clipboard copy with a toast, regex checks on
 * strings, and screen size in pixels.
 */
package com.brilelia.sspaiandroid.utils

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import org.jetbrains.anko.toast

/**
 * 拓展函数
 */

fun ViewGroup.inflate(resource: Int, attachToRoot: Boolean = false): View {
    // The parent supplies layout params; with the default false the view is returned unattached.
    return LayoutInflater.from(context).inflate(resource, this, attachToRoot)
}

fun <T> Observable<T>.subscribeSafely(onNext: (T) -> Unit) {
    // Errors go to printStackTrace, so an error in the stream is logged and never left without a
    // handler.
    this.subscribe(
            { onNext(it) },
            { it.printStackTrace() }
    )
}

fun <T> Observable<T>.subscribeOnIO(): Observable<T> {
    return subscribeOn(Schedulers.io())
}

fun <T> Observable<T>.subscribeOnMain(): Observable<T> {
    return subscribeOn(AndroidSchedulers.mainThread())
}

fun <T> Observable<T>.observeOnIO(): Observable<T> {
    return observeOn(Schedulers.io())
}

fun <T> Observable<T>.observeOnMain(): Observable<T> {
    return observeOn(AndroidSchedulers.mainThread())
}

fun dp2px(context: Context, dp: Int): Int {
    val density = context.resources.displayMetrics.density
    // Adding 0.5 before truncating rounds to the nearest pixel, e.g. 3 dp at density 1.5 gives 4.5
    // + 0.5 = 5.
    return (dp * density + 0.5).toInt()
}

fun String.copyToClipboard(context: Context) {
    val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    val clipData = ClipData.newPlainText("Copied Text", this)
    clipboardManager.primaryClip = clipData
    context.toast("复制成功")
}

/**
 * 是否是有效的手机号
 */
fun String.isValidPhoneNum(): Boolean {
    // Eleven digits: 1, then 3 to 9, then nine more digits, so 13812345678 matches and 12812345678
    // does not.
    val pattern = "^1([3456789])\\d{9}$"
    val regex = Regex(pattern)
    return this.matches(regex)
}

/**
 * 是否全是数字
 */
fun String.isAllNum(): Boolean {
    // The + needs at least one digit, so an empty string returns false.
    val pattern = "\\d+"
    val regex = Regex(pattern)
    return this.matches(regex)
}

/**
 * 屏幕宽度（像素值）
 */
fun Context.screenWidth() = resources.displayMetrics.widthPixels


/**
 * 屏幕高度（像素值）
 */
fun Context.screenHeight() = resources.displayMetrics.heightPixels
