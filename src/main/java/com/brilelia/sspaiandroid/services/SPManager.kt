/*
 * Keeps the login flag, session token and id, cached profile fields and two message settings in
 * the default SharedPreferences. initial must run before any other method, or the lateinit sp
 * throws. login also registers the id as a push alias. getCurrentUser rebuilds a User from the
 * stored keys, with null or 0 for anything never saved.
 */
package com.brilelia.sspaiandroid.services

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import cn.jpush.android.api.JPushInterface
import com.brilelia.sspaiandroid.SSPApplication
import com.brilelia.sspaiandroid.models.AppSetting
import com.brilelia.sspaiandroid.models.User
import com.brilelia.sspaiandroid.services.network.apiresponse.ApiUserInfo

object SPManager {

    private lateinit var sp: SharedPreferences

    fun initial(context: Context) {
        sp = PreferenceManager.getDefaultSharedPreferences(context)
    }

    fun isLogin(): Boolean {
        return sp.getBoolean("user_login", false)
    }

    fun login(id: Int, token: String) {

        // The push alias is the id as text, with sequence number 1 on each call.
        JPushInterface.setAlias(SSPApplication.context, 1, id.toString())

        sp.edit().apply {
            putBoolean("user_login", true)
            putInt("user_id", id)
            putString("user_token", token)
            // commit writes synchronously, unlike the apply calls elsewhere, so the login state is
            // on disk before login returns.
            commit()
        }
    }

    fun logout() {
        sp.edit().apply {
            putBoolean("user_login", false)
            // A null value removes the key, so getCurrentToken then returns "". The id goes too, so
            // getCurrentId returns 0; the profile fields stay stored.
            putString("user_token", null)
            remove("user_id")
            apply()
        }
    }

    fun getCurrentToken(): String {
        return sp.getString("user_token", "")
    }

    fun getCurrentId(): Int {
        return sp.getInt("user_id", 0)
    }

    /**
     * Both flags read false until saveUserInfo or one of the setters has run.
     */
    fun getCurrentSetting(): AppSetting {
        return AppSetting(
                sp.getBoolean("setting_email_message", false),
                sp.getBoolean("setting_message_on", false)
        )
    }

    fun getCurrentUser(): User {

        val token = sp.getString("user_token", null)
        val id = sp.getInt("user_id", 0)
        val avatar = sp.getString("user_avatar", null)
        val avatarId = sp.getInt("user_avatar_id", 0)
        val nickname = sp.getString("user_nickname", null)
        val province = sp.getString("user_province", null)
        val bio = sp.getString("user_bio", null)
        val city = sp.getString("user_city", null)
        val occupation = sp.getString("user_occupation", null)

        // Only the token, id and stored profile fields come from preferences; the other arguments
        // are fixed null, 0 or false values.
        return User(token, id, avatar, avatarId, nickname, null, occupation, province, city, bio , null, 0, null, null, false, false, null)
    }

    /**
     * Leaves the login flag, id and token alone; a null string field removes its key, so it reads
     * back as null.
     */
    fun saveUserInfo(user: ApiUserInfo) {

        sp.edit().apply {
            putString("user_avatar", user.avatar)
            putInt("user_avatar_id", user.avatar_id)
            putString("user_nickname", user.nickname)
            putString("user_province", user.province)
            putString("user_occupation", user.occupation)
            putString("user_city", user.city)
            putString("user_bio", user.bio)
            // Server values overwrite any choice stored earlier by settingEmailMessage or
            // settingMessageOn.
            putBoolean("setting_email_message", user.email_message)
            putBoolean("setting_message_on", user.message_on)
            apply()
        }
    }

    fun settingEmailMessage(enable: Boolean) {
        sp.edit().apply {
            putBoolean("setting_email_message", enable)
            apply()
        }
    }

    fun settingMessageOn(enable: Boolean) {
        sp.edit().apply {
            putBoolean("setting_message_on", enable)
            apply()
        }
    }
}
