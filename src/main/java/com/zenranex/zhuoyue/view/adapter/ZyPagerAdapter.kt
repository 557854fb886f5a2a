/*
 * Backs a ViewPager with a fixed list of fragments: the page count is the list size, and each page
 * position indexes the list directly.
 */
package com.zenranex.zhuoyue.view.adapter

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter

class ZyPagerAdapter(fragmentManager: FragmentManager, private val list: List<Fragment>) : FragmentPagerAdapter(fragmentManager) {


    override fun getCount(): Int = list.size

    override fun getItem(position: Int): Fragment = list[position]

}
