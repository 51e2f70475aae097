/*
 * Hands a fixed list of prebuilt page views to a ViewPager: instantiateItem attaches the view at a
 * position and returns it as its own key, which is why isViewFromObject tests identity, and
 * destroyItem detaches it while the list keeps it for reuse.
 */
package com.ixmelor.smartfront.chat.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * The pages of the emoji panel, one view each.
 */
public class FacePageAdapter extends PagerAdapter {
    private List<View> mPages;

    public FacePageAdapter(List<View> pages) {
        mPages = pages;
    }

    @Override
    public int getCount() {
        return mPages != null ? mPages.size() : 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = mPages.get(position);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
