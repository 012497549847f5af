package com.prilara.mobiporcu.ui.gestion

/**
 * Reader callback of the weighing screen once an animal has been handled: the next tag read goes
 * to the fragment's receiveBtMsg, which looks the animal up and shows it in AnimalDialog.
 */
class PeseeBtCallback(private val fragment: PeseeFragment) : (String) -> Unit {
    override fun invoke(data: String) {
        fragment.receiveBtMsg(data)
    }
}
