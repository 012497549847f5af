/*
 * A shared singleton click listener that closes the clicked dialog, whichever button was pressed.
 */
package com.prilara.mobiporcu

import android.content.DialogInterface

object DismissDialogListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
