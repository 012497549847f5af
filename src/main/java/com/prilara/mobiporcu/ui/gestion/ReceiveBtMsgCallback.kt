package com.prilara.mobiporcu.ui.gestion

/**
 * Reader callback of the sterilisation screen: looks the read tag up and hands the animal (or
 * null) to a ReceiveBtMsgRunnable on the UI thread, which lists it and listens again.
 */
class ReceiveBtMsgCallback(private val fragment: SterilisationFragment) : (String) -> Unit {
    override fun invoke(data: String) {
        val animalInfo = fragment.myDb.getAnimal(data)
        fragment.requireActivity().runOnUiThread(ReceiveBtMsgRunnable(fragment, animalInfo))
    }
}
