/*
 * Asks the server, on the IO dispatcher, whether a username is free. It then marks Page2's
 * username field with an error and red text when the name is taken, or clears the error and turns
 * it green when it is free. Any exception from the call shows a short toast instead.
 */
package com.fenrolio.genieeleves

import android.graphics.Color
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun checkUsernameAvailability(page: Page2, username: String) {
        try {
            val response = withContext(Dispatchers.IO) {
                val api = RetrofitClient.create(page.requireContext())
                api.checkUsername(username)
            }
            // The page may have been detached while the call ran, and touching its views or
            // context after that would fail.
            if (!page.isAdded) return
            if (!response.available) {
                page. edtUsername.setError("Nom déjà utilisé")
                page.edtUsername.setTextColor(Color.RED)
            } else {
                page.edtUsername.setError(null)
                page.edtUsername.setTextColor(Color.GREEN)

            }
        } catch (e: Exception) {
            if (!page.isAdded) return
            Toast.makeText(
                page.requireContext(), "Erreur réseau : ${e.message}",
                Toast.LENGTH_SHORT
            ).show()
        }
    }
