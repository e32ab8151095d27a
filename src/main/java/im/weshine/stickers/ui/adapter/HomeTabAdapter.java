/*
 * Supplies a two-tab home pager. Each tab gets an icon and a title by position, and getItem builds
 * the page fragment and records it in fragmentCache so getFragment can later reach the page at a
 * position. The tab count comes from tabIcons, so tabTitles must have at least as many entries.
 */
package im.weshine.stickers.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import im.weshine.stickers.GifApplication;
import im.weshine.stickers.R;
import im.weshine.stickers.ui.custom.slidingtab.SlidingTabBinder;
import im.weshine.stickers.ui.fragment.LazyFragment;
import im.weshine.stickers.ui.fragment.home.EmojiHomeFragment;
import im.weshine.stickers.ui.fragment.home.HomeFragment;
import im.weshine.stickers.ui.fragment.home.WebFragment;

public class HomeTabAdapter extends SlidingTabBinder.FragmentTabAdapter {
    private int[] tabIcons = new int[] {
           R.drawable.home_tab_gif,
            R.drawable.home_tab_collect,
    };

    private String[] tabTitles = new String[] {
            "首页",
            "收藏"
    };

    /**
     * Created by the first getItem call; holds the last fragment built for each position.
     */
    private SparseArray<LazyFragment> fragmentCache;
    /**
     * Uses the application context, so inflating tab views does not depend on a particular
     * activity.
     */
    private LayoutInflater inflater = LayoutInflater.from(GifApplication.getInstance());

    public HomeTabAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getTabCount() {
        // Two icons give two tabs, at positions 0 and 1.
        return tabIcons == null ? 0 : tabIcons.length;
    }

    @Override
    public View getTabView(int position, View convertView, ViewGroup parent) {
        // A recycled tab view is reused, and only its text and icon are reset.
        if(convertView == null) {
            convertView = inflater.inflate(R.layout.container_home_tab, parent, false);
        }
        ImageView imageView = convertView.findViewById(R.id.image);
        TextView textView = convertView.findViewById(R.id.tab_text);
        textView.setText(tabTitles[position]);
        imageView.setImageDrawable(GifApplication.getInstance().getResources().getDrawable(tabIcons[position]));
        return convertView;
    }

    public LazyFragment getFragment(int position) {
        // Returns null before the first getItem call, or for a position that was never built.
        return fragmentCache == null ? null : fragmentCache.get(position);
    }

    @Override
    public Fragment getItem(int position) {
        if(fragmentCache == null) {
            fragmentCache = new SparseArray<>();
        }
        LazyFragment fragment;
        // Position 0 builds HomeFragment and position 1 builds WebFragment. With getTabCount at 2,
        // no counted tab reaches the EmojiHomeFragment default.
        switch (position) {
            case 0:
                fragment = HomeFragment.Companion.newInstance();
                break;
            case 1:
                fragment = WebFragment.newInstance();
                break;
            default:
                fragment = new EmojiHomeFragment();
                break;
        }
        // A later getItem for the same position replaces the cached entry with the new fragment.
        fragmentCache.put(position, fragment);
        return fragment;
    }
}
