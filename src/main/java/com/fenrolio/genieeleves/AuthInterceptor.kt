package com.fenrolio.genieeleves

import okhttp3.Interceptor
import okhttp3.Response

class AuthInterceptor(private val sessionManager: SessionManager) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        // Read on every request, so a token change applies without rebuilding the client.
        val token = sessionManager.getToken()

        // Si pas de token, on laisse la requête passer normalement
        if (token.isNullOrEmpty()) {
            return chain.proceed(originalRequest)
        }

        // Si token présent, on l'ajoute aux headers
        val newRequest = originalRequest.newBuilder()
            .addHeader("Authorization", "Bearer $token")
            .build()

        // addHeader appends, so an Authorization header already on the request is kept alongside.
        return chain.proceed(newRequest)
    }
}
