/*
 * Stateless helpers that read device and locale facts from static Android and Java APIs, plus the
 * app's version name through PackageManager. The top-level dealWithTime turns a count of seconds
 * into a countdown label for when a serial starts.
 */
package com.brilelia.sspaiandroid.utils

import android.content.Context
import android.net.wifi.WifiManager
import android.text.TextUtils
import java.util.Locale

/**
 * 介绍:
 * 系统相关工具类
 */
object SystemUtil {

    /**
     * 系统语言
     * @return zh
     */
    fun getSystemLanguage(): String{
        return Locale.getDefault().language
    }

    /**
     * 系统语言列表
     */
    fun getSystemLanguageList(): Array<Locale>{
        return Locale.getAvailableLocales()
    }

    /**
     * 系统版本
     * @return 5.1.1
     */
    fun getSystemVersion(): String{
        return android.os.Build.VERSION.RELEASE
    }

    /**
     * 机型
     * @return Nexus 6
     */
    fun getSystemModel(): String{
        return android.os.Build.MODEL
    }

    /**
     * 获取设备品牌
     * @return Xiaomi
     */
    fun getDeviceBrand(): String{
        return android.os.Build.BRAND
    }

    /**
     * 获取MAC地址
     */
    fun macAddress(context: Context?): String? {
        // A null context, or no Wi-Fi service, gives null.
        val wifi = context?.getSystemService(Context.WIFI_SERVICE) as? WifiManager ?: return null
        val info = wifi.connectionInfo
        return info.macAddress
    }


    fun getAppVersionName(context: Context): String {
        // 获取packagemanager的实例
        try {
            val packageManager = context.packageManager
            // 按包名获取包信息
            val packInfo = packageManager.getPackageInfo("com.brilelia.sspaiandroid", 0)
            val versionName: String = packInfo.versionName
            return if (TextUtils.isEmpty(versionName)) {
                ""
            } else {
                versionName
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return ""
        }

    }
}

/**
 * 将秒数转换为距开始连载的提示文字
 */
fun dealWithTime(since: Int): String {
    // Integer division floors each unit: 9000 seconds gives 150 minutes, 2 hours and 0 days, so
    // the hour text is returned.
    val minute = since / 60
    val hour = minute / 60
    val day = hour / 24
    if (day >= 1) {
        return "$day 天后开始连载"
    }
    if (hour >= 1) {
        return "$hour 小时后开始连载"
    }
    // Below 60 seconds minute is 0, and negative input also lands here.
    return "$minute 分钟后开始连载"
}
