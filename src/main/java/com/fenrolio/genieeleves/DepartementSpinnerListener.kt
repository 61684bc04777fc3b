/*
 * When a department is picked in a spinner, the commune spinner on Page2 is rebuilt with that
 * department's communes, read from the page's department-to-commune map.
 */
package com.fenrolio.genieeleves

import android.view.View
import android.widget.AdapterView
import android.widget.AdapterView.OnItemSelectedListener
import android.widget.ArrayAdapter

class DepartementSpinnerListener(
    private val departements: List<String>,
    private val page: Page2) : OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
        val departmentSelected = departements[position]

        // The placeholder entry, or a department missing from the map, yields a single empty
        // commune, so the commune spinner shows a blank entry rather than the previous
        // department's list.
        val communes = if (departmentSelected == "Sélectionner le département") {
            listOf("")
        } else {
            page.mapDepartementCommune[departmentSelected] ?: listOf("")
        }

        val communeAdapter = ArrayAdapter(
            page.requireContext(),
            android.R.layout.simple_spinner_dropdown_item,
            communes
        )
        page.spinnerCommune.setAdapter(communeAdapter)
    }
    override fun onNothingSelected(parent: AdapterView<*>) {}
}
