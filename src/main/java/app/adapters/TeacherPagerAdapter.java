package app.adapters;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.data.ResourceManager;
import app.ui.fragments.UmkdFragment;
import kz.seltevan.univer.android.app.AppContainer;

import java.util.HashMap;
import java.util.List;

public class TeacherPagerAdapter extends androidx.fragment.app.n {
    /**
     * Holds the fragment returned by g for each position until a is called for that position. n
     * reuses an entry from here before building a new one.
     */
    private HashMap<Integer, Fragment> fragments;
    /**
     * Kept by reference, so changes made through the caller's list show up in the count and
     * titles.
     */
    private List<String> teacherNames;
    private ResourceManager localizer;

    public TeacherPagerAdapter(Context context, androidx.fragment.app.i fm, List<String> teacherNames)
    {
        super(fm);
        fragments = new HashMap();
        this.teacherNames = teacherNames;
        localizer = AppContainer.getInstance(context).getResourceManager();
    }

    @Override
    public void a(ViewGroup container, int position, Object object)
    {
        fragments.remove(position);
        super.a(container, position, object);
    }

    @Override
    public int c()
    {
        return teacherNames.size();
    }

    @Override
    public CharSequence e(int position) {
        // The localized "teacher" label, then ": ", then this position's name.
        return localizer.getLocalizedString("teacher") + ": " + teacherNames.get(position);
    }

    @Override
    public Object g(ViewGroup container, int position) {
        Fragment frag = (Fragment) super.g(container, position);
        fragments.put(position, frag);
        return frag;
    }

    @Override
    public Fragment n(int position)
    {
        Fragment fragment = getCachedFragment(position);
        if(fragment == null)
        {
            fragment = new UmkdFragment();
            Bundle args = new Bundle();
            args.putInt("position", position);
            // The name at this position; get throws if position is outside the list.
            args.putCharSequence("name", teacherNames.get(position));
            fragment.h1(args);
        }
        return fragment;
    }

    public Fragment getCachedFragment(int pos)
    {
        return fragments.get(pos);
    }
}
