/*
 * Supplies a swipeable pager with one UmkdFragment per entry in teacherNames, titled with the
 * localized word for "teacher" and the name. Fragments are built lazily in getItem, and each
 * fragment that instantiateItem returns is remembered by position until destroyItem drops it, so
 * getCachedFragment can hand out the live page.
 */
package app.adapters;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.data.ResourceManager;
import app.ui.fragments.UmkdFragment;
import kz.seltevan.univer.android.app.AppContainer;

import java.util.HashMap;
import java.util.List;

public class TeacherPagerAdapter extends FragmentPagerAdapter {
    /**
     * Holds the fragment returned by instantiateItem for each position until destroyItem is called
     * for that position. getItem reuses an entry from here before building a new one.
     */
    private HashMap<Integer, Fragment> fragments;
    private List<String> teacherNames;
    private ResourceManager localizer;

    public TeacherPagerAdapter(Context context, FragmentManager fm, List<String> teacherNames)
    {
        super(fm);
        fragments = new HashMap();
        this.teacherNames = teacherNames;
        // The localizer is fetched once here, so page titles use this resource manager for the
        // adapter's whole life.
        localizer = AppContainer.getInstance(context).getResourceManager();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        fragments.remove(position);
        super.destroyItem(container, position, object);
    }

    @Override
    public int getCount()
    {
        // The list is kept by reference rather than copied, so the page count follows its current
        // size.
        return teacherNames.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // For a name "A" the title is the localized "teacher" string, then ": A".
        return localizer.getLocalizedString("teacher") + ": " + teacherNames.get(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The superclass either reattaches a fragment the FragmentManager already holds or calls
        // getItem, and whichever comes back is recorded for this position.
        Fragment frag = (Fragment) super.instantiateItem(container, position);
        fragments.put(position, frag);
        return frag;
    }

    @Override
    public Fragment getItem(int position)
    {
        // Reusing a cached fragment avoids building a second one for a page that is still alive.
        Fragment fragment = getCachedFragment(position);
        if(fragment == null)
        {
            fragment = new UmkdFragment();
            Bundle args = new Bundle();
            // A new fragment receives its position and teacher name as arguments under the keys
            // "position" and "name".
            args.putInt("position", position);
            args.putCharSequence("name", teacherNames.get(position));
            fragment.setArguments(args);
        }
        return fragment;
    }

    public Fragment getCachedFragment(int pos)
    {
        // Returns null for a position that was never instantiated or has since been destroyed.
        return fragments.get(pos);
    }
}
