/*
 * Reopens the animal screen through its self-action for the clicked row's AnimalClass, passed
 * under the bundle key "animal", after first clearing MobiPorcu.mIsListening.
 */
package com.prilara.mobiporcu

import android.view.View
import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController

class OpenAnimalListener(private val holder: FicheAnimalFragment.PorceletsAdapter.MyViewHolder, private val data: AnimalClass) : View.OnClickListener{
    override fun onClick(view: View?) {
        val myBundle = bundleOf("animal" to data)
        MobiPorcu.mIsListening = false
        holder.adapter.fragment.findNavController().navigate(R.id.action_ficheAnimalFragment_self, myBundle)
    }
}
