package com.prilara.mobiporcu.ui.gestion

import android.widget.Toast
import androidx.fragment.app.Fragment

/**
 * Tells the user what is missing in a form.
 */
fun Fragment.prompt(message: String) {
    Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show()
}
