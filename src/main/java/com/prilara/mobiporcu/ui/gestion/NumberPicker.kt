package com.prilara.mobiporcu.ui.gestion

import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import com.prilara.mobiporcu.R
import java.util.Calendar

/**
 * Asks for a birth year (this year and the given number of years before) and month. The value
 * handed to the listeners is (year - 2000) * 100 + month, e.g. March 2021 gives 2103: "Valider"
 * goes to onMonth, "Mois inconnu" to onYear, which uses only the year.
 */
class NumberPicker(private val context: Context) {

    interface DialogNumberPickerListener {
        fun onPositive(dialog: DialogInterface, selectedValue: Int)
    }

    fun showNumberPickerDialog(nbYears: Int, root: ViewGroup, onMonth: DialogNumberPickerListener, onYear: DialogNumberPickerListener) {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_number_picker, root, false)
        val thisYear = Calendar.getInstance().get(Calendar.YEAR)
        val yearPicker = view.findViewById<android.widget.NumberPicker>(R.id.year_picker)
        yearPicker.minValue = thisYear - nbYears
        yearPicker.maxValue = thisYear
        yearPicker.value = thisYear
        val monthPicker = view.findViewById<android.widget.NumberPicker>(R.id.month_picker)
        monthPicker.minValue = 1
        monthPicker.maxValue = 12
        monthPicker.value = Calendar.getInstance().get(Calendar.MONTH) + 1
        fun value() = (yearPicker.value - 2000) * 100 + monthPicker.value
        AlertDialog.Builder(context)
            .setTitle("Date de naissance")
            .setView(view)
            .setPositiveButton("Valider") { dialog, _ -> onMonth.onPositive(dialog, value()) }
            .setNeutralButton("Mois inconnu") { dialog, _ -> onYear.onPositive(dialog, value()) }
            .setNegativeButton("Annuler") { _, _ -> }
            .show()
    }
}
