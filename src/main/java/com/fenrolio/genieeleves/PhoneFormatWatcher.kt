/*
 * A TextWatcher that rewrites its EditText on every change into the form (509)NNNN-NNNN. It keeps
 * at most eight local digits and moves the cursor to the end.
 */
package com.fenrolio.genieeleves

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

class PhoneFormatWatcher(
    private val editText: EditText
) : TextWatcher {
    private var internalChange = false

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        // setText below re-triggers afterTextChanged; the flag stops that recursion.
        if (internalChange) return
        internalChange = true
        // The "(509)" already in the field becomes the leading digits 509 here, which removePrefix
        // strips again on the next line.
        val digits = s.toString().replace("[^0-9]".toRegex(), "")

        // Example: "50912345678" loses its prefix to give "12345678", formatted as (509)1234-5678.
        // Any digits beyond eight are dropped.
        val local = digits.removePrefix("509").take(8)
        val formatted = when {
            local.isEmpty() -> ""
            local.length <= 4 -> "(509)$local"
            else -> "(509)${local.substring(0, 4)}-${local.substring(4)}"
        }
        editText.setText(formatted)
        editText.setSelection(formatted.length)
        internalChange = false

    }
}
