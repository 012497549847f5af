package com.prilara.mobiporcu.ui.gestion

import androidx.recyclerview.widget.RecyclerView
import com.prilara.mobiporcu.R

/**
 * Posted by PeseeReceiveRunnable once an animal read by the reader is added: scrolls the weighing
 * list to its last row, where the new animal sits.
 */
class PeseeScrollRunnable(private val receiveRunnable: PeseeReceiveRunnable) : Runnable {
    override fun run() {
        val fragment = receiveRunnable.fragment
        fragment.view?.findViewById<RecyclerView>(R.id.recyclerPesee)?.scrollToPosition(fragment.listAnimals.list.size - 1)
    }
}
