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

        findViewById<ViewPager2>(R.id.viewPager).adapter = PagesAdapter(this)
    }

    private class PagesAdapter(activity: AppCompatActivity) : FragmentStateAdapter(activity) {

        private val pages: List<() -> Fragment> = listOf(
            ::Page1, ::Page2, ::Page3, ::Page4, ::Page5, ::Page6,
            ::Page7, ::Page8, ::Page9, ::Page10, ::PageMenus
        )

        override fun getItemCount() = pages.size

        override fun createFragment(position: Int) = pages[position]()
    }
}
