/*
 * Builds four tutorial pages up front and serves them to a view pager. The constructor creates
 * each ItemTutorial with an argument Bundle holding its 1-based "posizione" and its "testo" and
 * "sottotitolo" strings, read through Engine.getContext(). It stores the pages in order, and
 * getItem and getCount read that list. Engine's context must be available before this adapter is
 * constructed.
 */
package com.app.day.Adapter;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.app.day.Engine.Engine;
import com.app.day.R;

import java.util.ArrayList;
import java.util.List;

public class TutorialAdapter extends FragmentPagerAdapter {

    private List<Fragment> fragments;

    public TutorialAdapter(FragmentManager fm) {
        super(fm);


        this.fragments = new ArrayList<>();


        // The pages differ only in position and string resources, so a fifth page would need its
        // own Bundle built the same way and added to the list.
        ItemTutorial i1 = new ItemTutorial();
        Bundle mBundle1 = new Bundle();
        mBundle1.putInt("posizione", 1);
        mBundle1.putString("testo", Engine.getContext().getString(R.string.label_tutorial_header_1));
        mBundle1.putString("sottotitolo", Engine.getContext().getString(R.string.label_tutorial_sub_1));
        i1.setArguments(mBundle1);

        ItemTutorial i2 = new ItemTutorial();
        Bundle mBundle2 = new Bundle();
        mBundle2.putInt("posizione", 2);
        mBundle2.putString("testo", Engine.getContext().getString(R.string.label_tutorial_header_2));
        mBundle2.putString("sottotitolo", Engine.getContext().getString(R.string.label_tutorial_sub_2));
        i2.setArguments(mBundle2);

        ItemTutorial i3 = new ItemTutorial();
        Bundle mBundle3 = new Bundle();
        mBundle3.putInt("posizione", 3);
        mBundle3.putString("testo", Engine.getContext().getString(R.string.label_tutorial_header_3));
        mBundle3.putString("sottotitolo", Engine.getContext().getString(R.string.label_tutorial_sub_3));
        i3.setArguments(mBundle3);

        ItemTutorial i4 = new ItemTutorial();
        Bundle mBundle4 = new Bundle();
        mBundle4.putInt("posizione", 4);
        mBundle4.putString("testo", Engine.getContext().getString(R.string.label_tutorial_header_4));
        mBundle4.putString("sottotitolo", Engine.getContext().getString(R.string.label_tutorial_sub_4));
        i4.setArguments(mBundle4);


        // List order is page order: index 0 holds the page whose "posizione" is 1.
        fragments.add(i1);
        fragments.add(i2);
        fragments.add(i3);
        fragments.add(i4);

    }

    @Override
    public Fragment getItem(int position) {
        // position is 0-based, running from 0 to 3 for the four pages.
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
