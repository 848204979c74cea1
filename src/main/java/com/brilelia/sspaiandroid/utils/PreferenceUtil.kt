/*
 * Wraps one private SharedPreferences file so callers read typed values with defaults and write
 * them with index syntax, as in prefs[key] = true. Every instance opens the same file, so a value
 * written through one instance can be read through any other. Each write makes its own editor and
 * commits it with apply(), which updates memory at once and writes to disk in the background.
 */
package com.brilelia.sspaiandroid.utils

import android.content.Context
import android.content.SharedPreferences

class PreferenceUtil(context: Context) {
    /**
     * Used as the file name, not as a preference key; changing it points every instance at a new,
     * empty file.
     */
    val GLOBAL_KEY = "preferences_global_key"

    val preferences: SharedPreferences

    init {
        preferences = context.getSharedPreferences(GLOBAL_KEY, Context.MODE_PRIVATE)
    }
    
    companion object {
        // APK下载目录（String）
        val KEY_APK_DOWNLOAD_PATH = "key_apk_download_path"
        // APK下载更新是否通知缓存（Boolean）
        val KEY_APK_DOWNLOAD_NO_LONGER_NOTIFY = "key_apk_download_no_longer_notify"
    }

    // 获取
    fun getString(key: String, defaultValue: String = ""): String {
        // The default is returned only when the key is absent; a key stored under another type
        // makes SharedPreferences throw ClassCastException.
        return preferences.getString(key, defaultValue)
    }

    fun getBoolean(key: String, defaultValue: Boolean = false): Boolean {
        return preferences.getBoolean(key, defaultValue)
    }

    fun getInt(key: String, defaultValue: Int = 0): Int {
        return preferences.getInt(key, defaultValue)
    }

    fun getFloat(key: String, defaultValue: Float = 0f): Float {
        return preferences.getFloat(key, defaultValue)
    }

    fun getLong(key: String, defaultValue: Long = 0): Long {
        return preferences.getLong(key, defaultValue)
    }

    fun getStringSet(key: String): HashSet<String> {
        return preferences.getStringSet(key, HashSet<String>()) as HashSet<String>
    }

    // 保存
    operator fun set(key: String, string: String) {
        val editor = preferences.edit()
        editor.putString(key, string)
        editor.apply()
    }

    operator fun set(key: String, boolean: Boolean) {
        val editor = preferences.edit()
        editor.putBoolean(key, boolean)
        editor.apply()
    }

    operator fun set(key: String, int: Int) {
        val editor = preferences.edit()
        editor.putInt(key, int)
        editor.apply()
    }

    operator fun set(key: String, float: Float) {
        val editor = preferences.edit()
        editor.putFloat(key, float)
        editor.apply()
    }

    operator fun set(key: String, long: Long) {
        val editor = preferences.edit()
        editor.putLong(key, long)
        editor.apply()
    }

    fun remove(key: String) {
        val editor = preferences.edit()
        editor.remove(key)
        editor.apply()
    }

    operator fun set(key: String, hashSet: HashSet<String>) {
        val editor = preferences.edit()
        editor.putStringSet(key, hashSet)
        editor.apply()
    }

}
