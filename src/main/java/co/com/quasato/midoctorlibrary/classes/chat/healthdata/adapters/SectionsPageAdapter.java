/*
 * Backs a view pager with fragments added in order, each paired by index with its tab title. The
 * pager asks for pages and titles by position, and the page count is the number of fragments added
 * so far.
 */
package co.com.quasato.midoctorlibrary.classes.chat.healthdata.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter for the health data tabs; each page is added with the title its tab shows.
 */
public class SectionsPageAdapter extends FragmentPagerAdapter {

    /**
     * Kept parallel with titleList: addFragment appends to both, so index i of each list belongs
     * to the same page.
     */
    private final List<Fragment> fragmentList = new ArrayList<>();
    private final List<String> titleList = new ArrayList<>();

    public SectionsPageAdapter(FragmentManager fm) {
        super(fm);
    }

    public void addFragment(Fragment fragment, String title) {
        fragmentList.add(fragment);
        titleList.add(title);
    }

    @Override
    public Fragment getItem(int position) {
        return fragmentList.get(position);
    }

    @Override
    public int getCount() {
        return fragmentList.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titleList.get(position);
    }
}
