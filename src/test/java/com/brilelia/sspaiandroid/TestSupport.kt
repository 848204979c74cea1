package com.brilelia.sspaiandroid

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import com.brilelia.sspaiandroid.services.network.HttpClient
import com.brilelia.sspaiandroid.services.network.RegisterBody
import com.brilelia.sspaiandroid.services.network.VerifyBody
import server.StandInServer

/**
 * One stand-in server per JVM: the app reads `api.base.url` once, when HttpClient is first used.
 */
object TestServer {
    val server: StandInServer by lazy {
        StandInServer().also { System.setProperty("api.base.url", it.start(0)) }
    }
}

/** Runs the main looper until [condition] holds, while the app's IO threads talk to the server. */
fun waitUntil(timeoutMs: Long = 10000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (condition()) return
        Thread.sleep(20)
    }
    shadowOf(Looper.getMainLooper()).idle()
    assertTrue("condition not met in ${timeoutMs}ms", condition())
}

/** The next start of [type]; starts by screens that earlier tests left open are passed over. */
fun started(activity: android.app.Activity, type: Class<*>): android.content.Intent {
    var found: android.content.Intent? = null
    waitUntil {
        found = generateSequence { shadowOf(activity).nextStartedActivity }
            .firstOrNull { it.component?.className == type.name }
        found != null
    }
    return found!!
}

/** The texts of every TextView below [view], in layout order. */
fun texts(view: View): List<String> = when (view) {
    is TextView -> listOf(view.text.toString())
    is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

/** Registers an account through the API with the code the server sent to [phone]; returns the server's answer. */
fun register(phone: String, nickname: String, password: String) = HttpClient.api.let { api ->
    api.sendRegisterCode(VerifyBody(1, "session-test", phone)).blockingFirst()
    api.register(RegisterBody(phone, nickname, 1, TestServer.server.lastCode(phone)!!, password)).blockingFirst()
}

/** Registers a fresh account through the API, on a new number after [phonePrefix], and signs it in; returns its nickname. */
fun signInNewAccount(phonePrefix: String, namePrefix: String): String {
    val phone = phonePrefix + (System.nanoTime() % 100000000).toString().padStart(8, '0')
    val name = namePrefix + phone.takeLast(8)
    val made = register(phone, name, "secret9")
    com.brilelia.sspaiandroid.services.SPManager.login(made.id, made.token)
    return name
}

/** Signs [userId] of the server's data in the way the app keeps a sign-in (SPManager.login). */
fun signIn(userId: Int) {
    com.brilelia.sspaiandroid.services.SPManager.login(userId, TestServer.server.login(userId))
}

/** Clicks the nearest clickable view that holds the text [text] below [root]. */
fun clickText(root: View, text: String) {
    fun find(v: View): View? = when (v) {
        is TextView -> v.takeIf { it.text.toString() == text }
        is ViewGroup -> (0 until v.childCount).asSequence().mapNotNull { find(v.getChildAt(it)) }.firstOrNull()
        else -> null
    }
    var v: View? = find(root)
    while (v != null && !v.isClickable) v = v.parent as? View
    v!!.performClick()
}

/** A fresh default event bus, so screens that earlier tests left open in this JVM hear nothing. */
fun resetEventBus() {
    org.greenrobot.eventbus.EventBus::class.java.getDeclaredField("defaultInstance")
        .apply { isAccessible = true }.set(null, null)
}
