/*
 * Pager adapter that returns Page fragments already held in the reader's pages list by position.
 * The page count is fixed at construction. getItem indexes that list directly, so count must not
 * exceed its size.
 */
package com.mellavia.comicReader.main;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.View;

class ReaderPagerAdapter extends FragmentStatePagerAdapter {

    final Reader reader;
    private final int count;

    public ReaderPagerAdapter(Reader reader, FragmentManager fm, int count) {
        super(fm);
        this.reader = reader;
        this.count = count;
    }

    /**
     * Return the Fragment associated with a specified position.
     */
    @Override
    public Fragment getItem(int position) {
        return getPage(position);
    }

    /**
     * Overrides the View-based destroyItem and removes the object from the pager as a view. The
     * container must be a CustomViewPager and the object a View, or the casts throw.
     */
    @Override 
    public void destroyItem(View collection, int position, Object view) {
        ((CustomViewPager) collection).removeView((View) view);
    }

    public Page getPage(int position) {
        return (Page) reader.pages.get(position);
    }

    @Override
    public int getCount() {
        return count;
    }
}
