/*
 * Builds the ApiService used for server calls from three parts: an OkHttp client whose
 * AuthInterceptor gets a SessionManager over the caller's context, a base URL passed through
 * adresseServeur, and Gson to convert bodies.
 */
package com.fenrolio.genieeleves

import android.content.Context
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {

    private const val BASE_URL = "https://server.example/api/"

    /**
     * Each call builds a new client and Retrofit instance; nothing is kept in the object.
     */
    fun create(context: Context): ApiService {
        val sessionManager = SessionManager(context)

        val client = OkHttpClient.Builder()
            .addInterceptor(AuthInterceptor(sessionManager))
            .build()

        return Retrofit.Builder()
            .baseUrl(adresseServeur(BASE_URL))
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}
