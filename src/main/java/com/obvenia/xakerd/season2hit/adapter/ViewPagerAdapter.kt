/*
 * Backs a ViewPager with a list of fragments and a parallel list of titles. Every add, insert and
 * clear changes both lists together, so index i refers to the same page in each.
 */
package com.obvenia.xakerd.season2hit.adapter

import android.os.Parcelable
import android.util.Log
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.PagerAdapter

class ViewPagerAdapter(fragmentManager: FragmentManager) :
        FragmentStatePagerAdapter(fragmentManager) {
    private val mFragmentList = ArrayList<Fragment>()
    private val mFragmentTitleList = ArrayList<String>()

    override fun getCount(): Int {
        return mFragmentList.size
    }

    /**
     * Returns the fragment's current index, or POSITION_NONE when it is no longer in the list, so
     * the pager moves or drops pages after the list changes and the adapter is notified.
     */
    override fun getItemPosition(`object`: Any): Int {
        var index = mFragmentList.indexOf(`object`)
        if (index >= 0) {
            Log.i("ViewPagerAdapter->", "POSITION = $index")
        } else {
            Log.i("ViewPagerAdapter->", "POSITION_NONE")
            index = PagerAdapter.POSITION_NONE
        }
        return index
    }

    override fun getPageTitle(position: Int): CharSequence {
        return mFragmentTitleList[position]
    }

    /**
     * Passing null here and returning null from saveState means the pager neither saves nor
     * restores fragment state; its pages come only from the current list.
     */
    override fun restoreState(parcelable: Parcelable?, classLoader: ClassLoader?) {
        super.restoreState(null, classLoader)
    }

    override fun saveState(): Parcelable? {
        return null
    }

    override fun getItem(i: Int): Fragment {
        return mFragmentList[i]
    }

    fun insertFragment(i: Int, fragment: Fragment, title: String) {
        mFragmentList.add(i, fragment)
        mFragmentTitleList.add(i, title)
    }

    fun addFragment(fragment: Fragment, title: String) {
        mFragmentList.add(fragment)
        mFragmentTitleList.add(title)
    }

    fun clearFragments() {
        mFragmentList.clear()
        mFragmentTitleList.clear()
    }

    /**
     * Returns the fragment with the first matching title, so duplicate titles resolve to the
     * earliest page; an unknown title gives null.
     */
    fun getFragmentByTitle(title: String): Fragment? {
        val index = mFragmentTitleList.indexOf(title)
        return if (index != -1) mFragmentList[index] else null
    }
}
