/*
 * Downloads a text document with a synchronous GET on a new OkHttp client and returns its body,
 * throwing on a non-success status or a missing body.
 */
package com.fenrolio.genieeleves

import okhttp3.OkHttpClient
import okhttp3.Request

internal suspend fun fetchTermsContent(url: String): String {
    val client = OkHttpClient()
    val request = Request.Builder().url(url).get().build()
    return client.newCall(request).execute().use { response ->
        if (!response.isSuccessful) {
            throw Exception("Erreur serveur : ${response.code}")
        }

        response.body?.string() ?: throw Exception("Le fichier des conditions est vide")
    }
}
