package com.fendator.capacitor.api

import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException

object FileDownloader {
    /**
     * One client is shared by every download, so OkHttp's connection pool and threads are reused.
     */
    private val client = OkHttpClient()

    /**
     * Blocks the calling thread; the callback gets the body's bytes, or the failure for an error
     * status or an unreachable host.
     */
    fun downloadFile(url: String, callback: (Result<ByteArray>) -> Unit) {
        val result = try {
            client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (response.isSuccessful) {
                    Result.success(response.body!!.bytes())
                } else {
                    Result.failure(IOException("Download failed with HTTP ${response.code}"))
                }
            }
        } catch (e: Exception) {
            // execute() throws IOException when the host cannot be reached; it becomes a failure
            // instead of escaping to the caller.
            Result.failure(e)
        }
        // The callback runs on this same thread, after the response has been closed.
        callback(result)
    }
}
