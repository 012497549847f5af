package com.prilara.mobiporcu.ui.gestion

import android.util.Log

/**
 * Reader callback of the sterilisation screen after a tag matched no animal: the next tag read is
 * handled like any other by ReceiveBtMsgCallback.
 */
class ReceiveBtMsgErrorCallback(private val fragment: SterilisationFragment) : (String) -> Unit {
    override fun invoke(data: String) {
        Log.i("Sterilisation", "lecture après erreur: $data")
        ReceiveBtMsgCallback(fragment).invoke(data)
    }
}
