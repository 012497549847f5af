package com.prilara.mobiporcu.ui.gestion

import android.util.Log

/**
 * Reader callback of the weighing screen after a tag matched no animal: the next tag read is
 * handled like any other by the fragment's receiveBtMsg.
 */
class PeseeBtErrorCallback(private val fragment: PeseeFragment) : (String) -> Unit {
    override fun invoke(data: String) {
        Log.i("Pesee", "lecture après erreur: $data")
        fragment.receiveBtMsg(data)
    }
}
