package com.prilara.mobiporcu.ui.gestion

import androidx.recyclerview.widget.RecyclerView
import com.prilara.mobiporcu.R

/**
 * Posted by ReceiveBtMsgRunnable once an animal read by the reader is added: scrolls the
 * sterilisation list to its last row, where the new animal sits.
 */
class SterilisationScrollRunnable(private val receiveRunnable: ReceiveBtMsgRunnable) : Runnable {
    override fun run() {
        val fragment = receiveRunnable.fragment
        fragment.view?.findViewById<RecyclerView>(R.id.recyclerSterilisation)?.scrollToPosition(fragment.listAnimals.list.size - 1)
    }
}
