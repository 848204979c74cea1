// Small stand-in written for this project: an image loader for BigImageViewer 1.8.1 on OkHttp 3,
// in place of the library's own loader modules, none of which fits this build. It downloads
// http(s) images into a cache folder (a file already there is a cache hit) and serves file:// URIs
// as they are. Install it once: BigImageViewer.initialize(OkHttpImageLoader.with(context)).
package com.github.piasy.biv.loader.okhttp

import android.content.Context
import android.net.Uri
import com.github.piasy.biv.loader.ImageLoader
import com.github.piasy.biv.metadata.ImageInfoExtractor
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

/**
 * Each loadImage first cancels any call under its requestId; file URIs answer from disk at once,
 * other URIs map to a cache file named by the hex SHA-1 of the URI, and an existing one is a hit.
 * A miss enqueues an OkHttp call kept in calls until it ends; a cancelled call reports no failure.
 * download streams to a temporary .part file, reports the percent only when it changes and the
 * length is known, then renames it. prefetch fills the same cache and reports nothing.
 */
class OkHttpImageLoader private constructor(context: Context, private val client: OkHttpClient) : ImageLoader {

    private val cacheDir = File(context.applicationContext.cacheDir, "big_image_viewer")
    private val calls = ConcurrentHashMap<Int, Call>()

    override fun loadImage(requestId: Int, uri: Uri, callback: ImageLoader.Callback) {
        cancel(requestId)
        if (uri.scheme == "file") {
            val file = File(uri.path ?: "")
            if (file.exists()) {
                callback.onCacheHit(ImageInfoExtractor.getImageType(file), file)
                callback.onSuccess(file)
            } else {
                callback.onFail(FileNotFoundException(file.path))
            }
            return
        }
        val file = cacheFile(uri)
        if (file.exists()) {
            callback.onCacheHit(ImageInfoExtractor.getImageType(file), file)
            callback.onSuccess(file)
            return
        }
        callback.onStart()
        val call = client.newCall(Request.Builder().url(uri.toString()).build())
        calls[requestId] = call
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                calls.remove(requestId, call)
                if (!call.isCanceled) callback.onFail(e)
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    download(response, file) { callback.onProgress(it) }
                    calls.remove(requestId, call)
                    callback.onFinish()
                    callback.onCacheMiss(ImageInfoExtractor.getImageType(file), file)
                    callback.onSuccess(file)
                } catch (e: IOException) {
                    calls.remove(requestId, call)
                    if (!call.isCanceled) callback.onFail(e)
                }
            }
        })
    }

    override fun prefetch(uri: Uri) {
        if (uri.scheme != "http" && uri.scheme != "https") return
        val file = cacheFile(uri)
        if (file.exists()) return
        client.newCall(Request.Builder().url(uri.toString()).build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {}

            override fun onResponse(call: Call, response: Response) {
                try {
                    download(response, file) {}
                } catch (e: IOException) {
                }
            }
        })
    }

    override fun cancel(requestId: Int) {
        calls.remove(requestId)?.cancel()
    }

    override fun cancelAll() {
        calls.keys.toList().forEach { cancel(it) }
    }

    private fun cacheFile(uri: Uri): File {
        val digest = MessageDigest.getInstance("SHA-1").digest(uri.toString().toByteArray())
        return File(cacheDir, digest.joinToString("") { "%02x".format(it) })
    }

    /** Writes the body to a temporary file, then moves it to file, so file is only ever whole. */
    private fun download(response: Response, file: File, onProgress: (Int) -> Unit) {
        response.use {
            if (!it.isSuccessful) throw IOException("HTTP ${it.code()} for ${it.request().url()}")
            val body = it.body() ?: throw IOException("Empty body for ${it.request().url()}")
            cacheDir.mkdirs()
            val temp = File.createTempFile(file.name, ".part", cacheDir)
            try {
                val total = body.contentLength()
                var read = 0L
                var lastProgress = -1
                body.byteStream().use { input ->
                    temp.outputStream().use { output ->
                        val buffer = ByteArray(8192)
                        while (true) {
                            val count = input.read(buffer)
                            if (count == -1) break
                            output.write(buffer, 0, count)
                            read += count
                            if (total > 0) {
                                val progress = (read * 100 / total).toInt()
                                if (progress != lastProgress) {
                                    lastProgress = progress
                                    onProgress(progress)
                                }
                            }
                        }
                    }
                }
                if (!temp.renameTo(file) && !file.exists()) throw IOException("Cannot write $file")
            } finally {
                temp.delete()
            }
        }
    }

    companion object {
        @JvmStatic
        fun with(context: Context): OkHttpImageLoader = with(context, OkHttpClient())

        @JvmStatic
        fun with(context: Context, client: OkHttpClient): OkHttpImageLoader = OkHttpImageLoader(context, client)
    }
}
