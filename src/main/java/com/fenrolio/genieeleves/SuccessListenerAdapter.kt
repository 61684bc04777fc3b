/*
 * Wraps a Kotlin function as a Play services success listener, passing each task result through
 * unchanged.
 */
package com.fenrolio.genieeleves

import com.google.android.gms.tasks.OnSuccessListener

class SuccessListenerAdapter(
    private val function: (Any?) -> Unit
) : OnSuccessListener<Any> {

    override fun onSuccess(result: Any?) {
        function(result)
    }
}
