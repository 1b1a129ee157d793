/*
 * Runs one form-encoded request per call on a new background thread and hands back either the
 * response text or a failure message on the main thread through ICallback. Builder only carries
 * the base URL into the private constructor. doRequest joins the base URL and path by plain
 * concatenation, so the base must end with the separator the path needs.
 */
package com.fenmetix.libopensdk.architecture.network

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.concurrent.thread

/**
 * Sends form requests to one server off the main thread, and answers on the main thread.
 */
class HttpBuilder private constructor(private val baseUrl: String) {

    fun doRequest(method: String, path: String, params: Map<String, Any>, callback: ICallback) {
        // The body is encoded on the caller's thread, and spaces become '+': {"a": "x y", "n": 2}
        // gives "a=x+y&n=2", and an empty map sends an empty body.
        val body = params.entries.joinToString("&") { URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value.toString(), "UTF-8") }
        thread {
            val result = runCatching {
                val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
                connection.requestMethod = method.uppercase()
                connection.connectTimeout = TIMEOUT_MILLIS
                connection.readTimeout = TIMEOUT_MILLIS
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                connection.outputStream.use { it.write(body.toByteArray()) }
                // Any code but 200 fails, even another 2xx; runCatching turns this and any I/O
                // error into the failure path.
                check(connection.responseCode == HttpURLConnection.HTTP_OK) { "HTTP ${connection.responseCode}" }
                connection.inputStream.bufferedReader().use { it.readText() }
            }
            // Both outcomes are posted to the main looper, so callbacks may touch views; the
            // failure text is the throwable's toString, such as "java.lang.IllegalStateException:
            // HTTP 404".
            Handler(Looper.getMainLooper()).post { result.fold({ callback.onSuccess(it) }, { callback.onFailure(it.toString()) }) }
        }
    }

    class Builder(context: Context) {
        private var baseUrl = ""

        fun baseURL(url: String) = apply { baseUrl = url }

        fun build() = HttpBuilder(baseUrl)
    }

    private companion object {
        const val TIMEOUT_MILLIS = 10_000
    }
}
