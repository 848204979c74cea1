/*
 * Handles push-service broadcasts by their action string. Registration, incoming-notification and
 * notification-opened events are only logged, while a custom message becomes a local notification.
 * The message's JSON extra is parsed with Gson into JPushData. Its article, topic and series id go
 * onto an Intent for MainTabActivity, which NotificationTool wraps in a tappable notification.
 */
package com.brilelia.sspaiandroid.manager

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.google.gson.Gson
import com.brilelia.sspaiandroid.activities.MainTabActivity

class JPushReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val bundle = intent.extras
        // The first three actions force-unwrap the extras, so a broadcast of one of those actions
        // with no bundle throws here instead of being ignored.
        when {
            "cn.jpush.android.intent.REGISTRATION" == intent.action ->
                L.e("JPush用户注册成功id: " + bundle!!.getString("cn.jpush.android.REGISTRATION_ID")!!)
            "cn.jpush.android.intent.MESSAGE_RECEIVED" == intent.action ->
                handlePushMessage(context, bundle!!)
            "cn.jpush.android.intent.NOTIFICATION_RECEIVED" == intent.action ->{
                val notifactionId = bundle!!.getInt("cn.jpush.android.NOTIFICATION_ID")
                L.e("接受到推送下来的通知id: $notifactionId")
            }
            "cn.jpush.android.intent.NOTIFICATION_OPENED" == intent.action ->
                L.e("用户点击打开了通知")
            else -> L.e("Unhandled intent :" + intent.action!!)
        }
    }

    private fun handlePushMessage(ctx: Context, data: Bundle) {
        val message = data.getString("cn.jpush.android.MESSAGE")
        val extraJson = data.getString("cn.jpush.android.EXTRA")
        val intent = Intent(ctx, MainTabActivity::class.java)
        // With no extra payload the intent still opens MainTabActivity, just without article,
        // topic or series extras.
        extraJson?.let {
            val jPushData = Gson().fromJson<JPushData>(extraJson, JPushData::class.java)
            jPushData?.let {
                intent.putExtra(JPushConstant.EXTRA_ARTICLE, it.article)
                intent.putExtra(JPushConstant.EXTRA_TOPIC, it.topic)
                intent.putExtra(JPushConstant.EXTRA_SERIES_ID, it.seriesId)
            }
        }
        NotificationTool.showNotification(ctx, "示例应用", message!!, intent)
    }
}
