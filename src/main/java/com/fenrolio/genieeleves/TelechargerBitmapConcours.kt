/*
 * Downloads an image with an HTTP GET on the IO dispatcher and decodes it into a bitmap. It
 * returns null on a non-200 status, on any thrown exception, or when the bytes cannot be decoded.
 */
package com.fenrolio.genieeleves

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log

import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun telechargerBitmapConcours(url: String): Bitmap? = withContext(Dispatchers.IO) {
    var connection: HttpURLConnection? = null
    try {
        val javaUrl = URL(url)
        connection = (javaUrl.openConnection() as HttpURLConnection).apply {
            // Ten-second limits keep a stalled server from holding the coroutine indefinitely.
            connectTimeout = 10000
            readTimeout = 10000
            requestMethod = "GET"
            instanceFollowRedirects = true
        }

        connection.connect()

        // Any other status yields null without reading the body.
        if (connection.responseCode != HttpURLConnection.HTTP_OK) {
            return@withContext null
        }

        connection.inputStream.use { inputStream ->
            return@withContext BitmapFactory.decodeStream(inputStream)
        }
    } catch (e: Exception) {
        Log.e("GENIE_CONCOURS", "Erreur téléchargement photo concours", e)
        return@withContext null
    } finally {
        // Runs after every return, so the connection is released on success and failure alike.
        connection?.disconnect()
    }
}
