/*
 * Supplies one ScheduleFragment page per day to a ViewPager. The page count is fixed at
 * construction, and tab titles are localized from a string-array of day keys. Each new page's
 * fragment gets its day index as the "day" argument. The fragments map follows the pager's own
 * lifecycle: instantiateItem() records whatever fragment the base class returns and destroyItem()
 * drops it. This way refreshOtherPages() and getFragment() work on the pages that currently exist.
 */
package app.adapters;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.HashMap;
import java.util.Map;

import app.data.ResourceManager;
import app.ui.fragments.ScheduleFragment;
import kz.seltevan.univer.android.R;
import kz.seltevan.univer.android.app.AppContainer;

public class DayPagerAdapter extends FragmentPagerAdapter {
    private Context context;
    private int pageCount;
    /**
     * Pages currently created, keyed by position. The map is filled in instantiateItem() and cleared in destroyItem(), so
     * it holds only live pages.
     */
    private HashMap<Integer, Fragment> fragments;
    private ResourceManager localizer;

    public DayPagerAdapter(Context context, FragmentManager fm, int pageCount) {
        super(fm);
        this.context = context;
        this.pageCount = pageCount;
        fragments = new HashMap<>();
        localizer = AppContainer.getInstance(context).getResourceManager();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removed before the base call so that refreshOtherPages() never clears a page whose
        // fragment is being torn down.
        fragments.remove(position);
        super.destroyItem(container, position, object);
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String[] dayOfWeekKeys = context.getResources().getStringArray(R.array.day_of_week_keys);
        String[] dayOfWeek = new String[6];
        // Each key is localized into a fixed 6-slot array, so position must be below both 6 and
        // the key count; for example, position 2 returns the localized third key.
        for (int i = 0; i < dayOfWeekKeys.length; ++i) {
            dayOfWeek[i] = localizer.getLocalizedString(dayOfWeekKeys[i]);
        }
        return dayOfWeek[position];
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The base class may hand back a fragment the FragmentManager already holds instead of
        // calling getItem(), so recording the result here is what keeps the map accurate.
        Fragment createdFragment = (Fragment) super.instantiateItem(container, position);
        fragments.put(position, createdFragment);
        return createdFragment;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = getFragment(position);
        if (fragment == null) {
            fragment = new ScheduleFragment();
            Bundle args = new Bundle();
            args.putInt("day", position);
            fragment.setArguments(args);
        }
        return fragment;
    }

    public void refreshOtherPages(int sender) {
        Integer key;
        for (Map.Entry<Integer, Fragment> entry : fragments.entrySet()) {
            key = entry.getKey();
            // key is unboxed for the comparison, so pages are matched by value; the cast requires
            // every stored page to be a ScheduleFragment, as getItem() creates.
            if (key != sender)
                ((ScheduleFragment) entry.getValue()).clearLessons();
        }
    }

    public Fragment getFragment(int position) {
        return fragments.get(position);
    }
}
