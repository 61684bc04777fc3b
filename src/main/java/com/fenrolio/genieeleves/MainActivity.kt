package com.fenrolio.genieeleves

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

/**
 * Hosts the pages in one ViewPager2: position n holds Page(n + 1), and position 10 the menu, the
 * positions that the pages and the menu tiles move to.
 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val pages = PagesAdapter(this)
        val viewPager = findViewById<ViewPager2>(R.id.viewPager)
        viewPager.adapter = pages

        // The pages load their data when built, and the pager keeps the pages next to the one
        // shown: each page shown is built anew, so it shows what changed meanwhile.
        // The page shown first is new already, and the pager selects a page again once it is
        // rebuilt: those are left as they are.
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            private var pageAffichee = viewPager.currentItem

            override fun onPageSelected(position: Int) {
                if (position == pageAffichee) return
                pageAffichee = position
                pages.renouveler(position)
            }
        })
    }

    private class PagesAdapter(activity: AppCompatActivity) : FragmentStateAdapter(activity) {

        private val pages: List<() -> Fragment> = listOf(
            ::Page1, ::Page2, ::Page3, ::Page4, ::Page5, ::Page6,
            ::Page7, ::Page8, ::Page9, ::Page10, ::PageMenus
        )

        /** How many times each page was built anew: part of its item id. */
        private val versions = LongArray(pages.size)

        fun renouveler(position: Int) {
            versions[position]++
            notifyItemChanged(position)
        }

        override fun getItemCount() = pages.size

        override fun getItemId(position: Int) = versions[position] * pages.size + position

        override fun containsItem(itemId: Long) =
            versions[(itemId % pages.size).toInt()] == itemId / pages.size

        override fun createFragment(position: Int) = pages[position]()
    }
}
