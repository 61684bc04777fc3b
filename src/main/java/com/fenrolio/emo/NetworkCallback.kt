/*
 * Contract for delivering a network call's outcome as a success string or an error string.
 */
package com.fenrolio.emo

interface NetworkCallback {
    fun onSuccess(response: String)
    fun onError(error: String)
}
