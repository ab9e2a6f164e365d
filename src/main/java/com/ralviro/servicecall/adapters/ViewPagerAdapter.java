/*
 * Backs a ViewPager with fragments held in two parallel lists, one of fragments and one of tab
 * titles. Both lists are appended together, so one position indexes both. Pages are only ever
 * appended and never removed or reordered, and getCount follows the list size.
 */
package com.ralviro.servicecall.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of fragments, each with the title its tab shows, in the order they are added.
 */
public class ViewPagerAdapter extends FragmentPagerAdapter {
    private final List<Fragment> fragmentList = new ArrayList<>();
    private final List<String> fragmentTitleList = new ArrayList<>();

    public ViewPagerAdapter(FragmentManager manager) {
        super(manager);
    }

    @Override
    public Fragment getItem(int position) {
        return fragmentList.get(position);
    }

    @Override
    public int getCount() {
        return fragmentList.size();
    }

    public void addFragment(Fragment fragment, String title) {
        fragmentList.add(fragment);
        fragmentTitleList.add(title);
    }

    /**
     * Adds a page whose fragment gets employeeID as its "employeeID" argument.
     */
    public void addFragment(Fragment fragment, String title, String employeeID) {
        Bundle arguments = new Bundle();
        arguments.putString("employeeID", employeeID);
        // Replaces any arguments the fragment already had, so call this before the pager first
        // creates the page.
        fragment.setArguments(arguments);
        addFragment(fragment, title);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return fragmentTitleList.get(position);
    }
}
