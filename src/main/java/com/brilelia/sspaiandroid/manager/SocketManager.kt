/*
 * Keeps one WebSocket connection to the message endpoint, reached through sharedInstance, and
 * tracks its lifecycle in socketState. initialize opens a connection through the lazily built
 * OkHttp client. The listener callbacks run on OkHttp's threads: they update webSocket and
 * socketState, send an opening JSON message, and start a heartbeat timer on the main thread.
 * Incoming text that parses as a BaseResponse with data is posted on EventBus as a list of
 * Conversation. sendMessage reads socketState to send at once, wait while connecting, or reconnect
 * and report failure, and webSocket stays null until the first callback after initialize.
 */
package com.brilelia.sspaiandroid.manager

import android.os.CountDownTimer
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.brilelia.sspaiandroid.SSPApplication
import com.brilelia.sspaiandroid.event.ConversationReceivedEvent
import com.brilelia.sspaiandroid.models.BaseResponse
import com.brilelia.sspaiandroid.models.Conversation
import com.brilelia.sspaiandroid.network.SSPClient
import com.brilelia.sspaiandroid.services.network.HttpClient
import com.brilelia.sspaiandroid.utils.loginUserId
import com.brilelia.sspaiandroid.utils.runAsync
import com.brilelia.sspaiandroid.utils.runOnUiThread
import java.io.IOException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.toast

class SocketManager private constructor() {
    /**
     * Starts CLOSED and is set by startWithURL and every listener callback; sendMessage reads it
     * on the caller's thread to pick its branch.
     */
    private var socketState = SocketState.CLOSED
    private var webSocket: WebSocket? = null
    /**
     * Replaced on each onOpen; deinit and the next onOpen call its onFinish before dropping it.
     */
    private var timer : CountDownTimer? = null

    init {
        println("This ($this) is a singleton")
    }

    /**
     * Built on the first startWithURL call. Passing null managers and a null random source makes
     * the TLS context use the platform defaults, and resolveDefaultTrustManager supplies the
     * X509TrustManager that OkHttp's builder takes with the socket factory.
     */
    private val client: OkHttpClient by lazy {
        val sc = SSLContext.getInstance("TLS")
        sc.init(null, null, null)
        val ssfFactory = sc.socketFactory

        val trustManager = resolveDefaultTrustManager()

        OkHttpClient().newBuilder().sslSocketFactory(ssfFactory, trustManager).build()
    }

    /**
     * toUserId becomes receive_id in the opening and heartbeat messages of the new connection.
     */
    fun initialize(toUserId: Int) {
        startWithURL(WSURL, toUserId)
    }

    /**
     * Code 1000 is a normal closure; with both fields null, the next sendMessage takes its null
     * branch and reconnects.
     */
    fun deinit() {
        webSocket?.close(1000, "close by deinit")
        timer?.onFinish()
        webSocket = null
        timer = null
    }

    /**
     * Returns the first X509 trust manager of the platform's default trust manager factory,
     * or null if none is available.
     */
    private fun resolveDefaultTrustManager(): X509TrustManager? {
        // Both caught exceptions fall through to the final return null.
        try {
            val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            // A null KeyStore makes the factory load the system's default trusted certificates.
            trustManagerFactory.init(null as KeyStore?)
            for (trustManager in trustManagerFactory.trustManagers) {
                if (trustManager is X509TrustManager) {
                    return trustManager
                }
            }
            return null
        } catch (e: NoSuchAlgorithmException) {
        } catch (e: KeyStoreException) {
        }

        return null
    }

    private fun startWithURL(url : String, targetUserId: Int) {
        val request = Request.Builder()
                .addHeader("Accept", "*/*")
                .addHeader("Accept-Encoding", "gzip, deflate, br")
                .addHeader("User-Agent", "Mozilla/5.0 (iPhone; CPU iPhone OS 11_0 like Mac OS X) AppleWebKit/604.1.38 (KHTML, like Gecko) Version/11.0 Mobile/15A372 Safari/604.1")
                .addHeader("Content-Type", "application/json")
                .addHeader("Cache-Control", "no-cache")
                .addHeader("DNT", "1")
                .addHeader("Pragma", "no-cache")
                .addHeader("Sec-WebSocket-Extensions", "permessage-deflate; client_max_window_bits")
                .addHeader("Host", "ios.brilelia.com")
                .addHeader("Origin", "http://www.sina.com")
                .url(url)
                .build()
        // Set before newWebSocket, which returns before the handshake finishes: OPEN is set later
        // from onOpen on OkHttp's thread, and must not be overwritten by CONNECTING.
        socketState = SocketState.CONNECTING
        // newWebSocket returns at once, and the handshake result arrives later through this
        // listener on an OkHttp thread.
        client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // The socket reference is stored only from callbacks, so sendMessage cannot use it
                // before the handshake succeeds.
                this@SocketManager.webSocket = webSocket
                println("client onOpen")
                println("client request header:" + response.request().headers())
                println("client response header:" + response.headers())
                println("client response:$response")
                socketState = SocketState.OPEN
                // runAsync takes the opening send off OkHttp's callback thread, and the message
                // pairs the logged-in user as sender with the target as receiver.
                runAsync {
                    try {
                        webSocket.send(Gson().toJson(mapOf("sender_id" to loginUserId(), "receive_id" to targetUserId, "creat_at" to -1)))
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
                
                // 心跳
                timer?.onFinish()
                // The 180 s total is shorter than the Long.MAX_VALUE interval, so at most one
                // heartbeat tick runs before onFinish. The timer needs a Looper, so it is built on
                // the main thread rather than on OkHttp's.
                runOnUiThread {
                timer = object : CountDownTimer(180000, Long.MAX_VALUE) {
                    override fun onTick(millisUntilFinished: Long) {
                        // The heartbeat body repeats the user pair with offset and created_at set
                        // to 0.
                        val bodyMap = mutableMapOf("receive_id" to targetUserId,
                                "sender_id" to loginUserId(),
                                "offset" to 0,
                                "created_at" to 0)
                        val bodyStr = Gson().toJson(bodyMap)
                        webSocket.send(bodyStr)
                    }

                    override fun onFinish() {

                    }
                }
                timer?.start()
                }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                this@SocketManager.webSocket = webSocket
                println("client onMessage")
                println("message:$text")
                // A null or empty text makes fromJson return null, and a text that is not a JSON
                // object, such as the command below, gives null too; the ?.run blocks then skip
                // posting.
                val baseResponse = try { SSPClient.gsonBuilder.create().fromJson(text, BaseResponse::class.java) } catch (e: JsonSyntaxException) { null }
                baseResponse?.run {
                    baseResponse.data?.run {
                        val json = SSPClient.gsonBuilder.create().toJson(data)
                        // data is written back to JSON and read again as a list of conversations.
                        val dataList = SSPClient.gsonBuilder.create().fromJson<List<Conversation>>(json, object : TypeToken<List<Conversation>>() {}.type)
                        // Subscribers get the whole decoded list in one event.
                        EventBus.getDefault().post(ConversationReceivedEvent(dataList))
                    }
                }

                // Only an exact match triggers the reply, which is sent off the callback thread.
                if ("replay command 1" == text) {
                    runAsync {
                        try {
                            webSocket.send("command 2")
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                    }
                }
            }

            // The peer has started closing, and from CLOSING, sendMessage reconnects.
            override fun onClosing(webSocket: WebSocket?, code: Int, reason: String?) {
                this@SocketManager.webSocket = webSocket
                println("client onClosing")
                println("reason:$reason")
                socketState = SocketState.CLOSING
            }

            override fun onClosed(webSocket: WebSocket?, code: Int, reason: String?) {
                this@SocketManager.webSocket = webSocket
                println("client onClose")
                println("code:$code reason:$reason")
                socketState = SocketState.CLOSED
            }

            // FAILED sends sendMessage to its last branch, which reconnects and shows a toast.
            override fun onFailure(webSocket: WebSocket?, t: Throwable?, response: Response?) {
                this@SocketManager.webSocket = webSocket
                println("client onFailure")
                println("throwable:$t")
                println("response:$response")
                socketState = SocketState.FAILED
            }
        })
    }

    /**
     * Blocks the calling thread: the CONNECTING branch can sleep for about 10 seconds, and the
     * sleep can throw InterruptedException.
     */
    @Throws(InterruptedException::class)
    fun sendMessage(message: String, toUserId: Int, callback:(Boolean, String) -> Void) {
        if (this.webSocket != null) {
            when(socketState) {
                SocketState.OPEN -> {
                    // send returns false when OkHttp will not queue the message, for example once
                    // closing has begun, and the callback then gets false.
                    callback(webSocket?.send(message) == true, "websocket state: ${socketState.desc}")
                }
                SocketState.CONNECTING -> {
                    // 进行等待
                    for (attempt in 0..9) {
                        Thread.sleep(1000)
                        when(socketState) {
                            SocketState.OPEN -> {
                                sendMessage(message, toUserId, callback)
                                return
                            }
                            else -> {

                            }
                        }
                    }
                    // About 10 seconds passed without OPEN, so the current state's desc is
                    // reported.
                    callback(false, "websocket state: ${socketState.desc}")
                }
                // CLOSING and CLOSED start a new connection and report failure, and the caller has
                // to send again. FAILED does the same and also shows a toast.
                SocketState.CLOSING,
                SocketState.CLOSED -> {
                    // 重新连接
                    initialize(toUserId)
                    // startWithURL has already set CONNECTING, so the message reads "websocket
                    // state: connecting".
                    callback(false, "websocket state: ${socketState.desc}")
                }
                else -> {
                    // 网络异常
                    initialize(toUserId)
                    // As above, the reported state is connecting, not failed.
                    callback(false, "websocket state: ${socketState.desc}")
                    runOnUiThread { SSPApplication.context?.toast("网络不可用，请检查你的网络设置") }
                }
            }
        } else {
            // This branch covers the first use and use after deinit, when no callback has yet
            // stored a socket.
            initialize(toUserId)
            callback(false, "websocket is null")
            runOnUiThread { SSPApplication.context?.toast("网络异常，请重试") }
        }
    }

    companion object {

        val WSURL = HttpClient.baseUrl.replaceFirst("http", "ws") + "message/user/get"

        /**
         * Holder is initialized by the JVM on first access, so only one SocketManager is ever
         * constructed.
         */
        val sharedInstance: SocketManager by lazy { Holder.INSTANCE }
    }

    private object Holder {
        val INSTANCE = SocketManager()
    }
}
