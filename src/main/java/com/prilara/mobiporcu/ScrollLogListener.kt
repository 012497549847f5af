/*
 * Writes the vertical scroll offset to the debug log under the tag "testabc" on each scroll
 * change, and does nothing else.
 */
package com.prilara.mobiporcu

import android.util.Log
import androidx.core.widget.NestedScrollView

object ScrollLogListener : NestedScrollView.OnScrollChangeListener {
    override fun onScrollChange(v: NestedScrollView, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
        Log.d("testabc", scrollY.toString())
    }
}
