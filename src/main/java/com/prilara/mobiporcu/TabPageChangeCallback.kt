/*
 * Keeps the TabLayout in step with a ViewPager2 by selecting the tab at the page's index.
 */
package com.prilara.mobiporcu

import android.view.View
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout

class TabPageChangeCallback(private val view: View):ViewPager2.OnPageChangeCallback() {
    override fun onPageSelected(position: Int) {
        // Throws if no tabLayout is found; a missing tab index is skipped.
        val layout = view.findViewById<TabLayout>(R.id.tabLayout)!!
        layout.getTabAt(position)?.select()
    }
}
