/*
 * Records a loss event for one animal and then returns to the previous screen. onCreateView reads
 * the animal from the fragment arguments, opens the database handler and fills the record header;
 * onViewCreated relies on both and must run after it. It sets the title and the shared options
 * menu, then waits for the validate button. On click it inserts one event row with event type 13,
 * the creation-day date and the typed comment, clears MobiPorcu.mSynchro and pops the back stack.
 */
package com.prilara.mobiporcu.ui.bouclage

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.prilara.mobiporcu.AnimalClass
import com.prilara.mobiporcu.DatabaseHandler
import com.prilara.mobiporcu.MobiPorcu
import com.prilara.mobiporcu.R
import com.google.android.material.textfield.TextInputLayout
import java.util.Calendar

class PerteFragment : Fragment() {
    lateinit var myDb: DatabaseHandler
    lateinit var myView : View
    lateinit var animal: AnimalClass

    /**
     * Builds a day/month/year string with two-digit day and month; Calendar.MONTH is zero-based,
     * so +1 is needed: day 5 and MONTH 2 give "05/03/" followed by the four-digit year.
     */
    private fun formatterDate(date:Calendar):String
    {
        val year = date.get(Calendar.YEAR)
        val month = date.get(Calendar.MONTH)
        val day = date.get(Calendar.DAY_OF_MONTH)
        return "%02d".format(day)+"/"+"%02d".format(month+1)+"/"+year
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        myView = inflater.inflate(R.layout.fragment_perte, container, false)

        // Precondition: the caller must put an AnimalClass under "animal", as DiversFragment does;
        // if the key is missing or holds another type, the cast throws.
        animal = arguments?.get("animal") as AnimalClass
        // this.context!! throws if the fragment is not attached; myDb is kept for the click
        // handler in onViewCreated.
        myDb = DatabaseHandler(this.context!!, MobiPorcu.dbVersion)
        MobiPorcu.setHeaderFiche(animal, myView, myDb)
        return myView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.appBarTitle).text = "Mobiporcu - Perte"

        MobiPorcu.setOptionsMenu(this.context!!, requireView().findViewById(R.id.img_bt),
                                                               requireView().findViewById(R.id.img_synchro),
                                                               requireView().findViewById(R.id.img_search),
                                                               requireView().findViewById(R.id.img_home),
                                                               findNavController(),
                                                               R.id.action_perteFragment_to_gallerySearchFragment, myDb,
                                                                this.activity!!, null)

        // The date is taken once, when the view is created, not when the button is pressed.
        val date = formatterDate(Calendar.getInstance())
        var idEvt = 13        // Perte

        requireView().findViewById<Button>(R.id.btn_valider).setOnClickListener() {

            // animal.NID and animal.EID must be non-null or !! throws before anything is written;
            // the comment is read from the text field at click time, and the other arguments are
            // passed as fixed zeros and nulls.
            myDb.insertEvt(animal.NID!!, animal.EID!!, idEvt, date, null, 0, 0, 0,
                          0,0, 0, 0, 0, 0, 0, 0, 0, 0,
                                null, null, null, null, null, 0,
                                null, null, null, null, null, null, null, 0, 0,
                                null, 0, 0, 0, 0, null, 0,
                                0, 0, 0, 0, 0, 0, 0,
                                0, 0, 0, 0, 0, 0, null,
                                null, null, 0, requireView().findViewById<TextInputLayout>(R.id.commentaire_txt).editText?.text.toString(),
                                1
                           , null)
            // Set after every successful insert, so the shared flag reflects that a new event
            // exists.
            MobiPorcu.mSynchro = false
            findNavController().popBackStack()
        }
    }
}
