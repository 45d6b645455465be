/*
 * Supplies the attendance pages of a ViewPager, one per education type, and records which page
 * fragments are live. instantiateItem stores a fragment under its position and destroyItem removes
 * it, so getFragmentAt gives null for a page that is not currently held. invalidatePage walks the
 * same map to clear every other live page.
 */
package app.adapters;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.ui.fragments.AttendanceFragment;

/**
 * One AttendanceFragment per education type, titled by it. Live pages are kept by position, as in
 * DayPagerAdapter.
 */
public class SubjectPagerAdapter extends FragmentPagerAdapter {
    private HashMap<Integer, Fragment> fragments = new HashMap<>();
    private List<String> titles;

    public SubjectPagerAdapter(FragmentManager fm, List<String> titles) {
        super(fm);
        this.titles = titles;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // From here on, getFragmentAt gives null for this position until the page is instantiated
        // again.
        fragments.remove(position);
        super.destroyItem(container, position, object);
    }

    @Override
    public int getCount() {
        return titles.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The superclass either finds the fragment already in the manager or calls getItem for a
        // new one. In both cases it is stored under its position.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragments.put(position, fragment);
        return fragment;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = getFragmentAt(position);
        // A new fragment carries its position and its title. For example, page 1 of titles ["A",
        // "B"] gets position 1 and eduType "B".
        if (fragment == null) {
            fragment = new AttendanceFragment();
            Bundle args = new Bundle();
            args.putInt("position", position);
            args.putCharSequence("eduType", titles.get(position));
            fragment.setArguments(args);
        }
        return fragment;
    }

    public Fragment getFragmentAt(int position) {
        return fragments.get(position);
    }

    /**
     * Clears the marks of every live page but the given one, so each reloads when selected.
     */
    public void invalidatePage(int position) {
        for (Map.Entry<Integer, Fragment> entry : fragments.entrySet()) {
            if (entry.getKey() != position)
                ((AttendanceFragment) entry.getValue()).clearMarks();
        }
    }
}
