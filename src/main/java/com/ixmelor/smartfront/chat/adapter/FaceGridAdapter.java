/*
 * Builds the cells of one emoji grid page: the constructor copies that page's slice of the face
 * map's drawable ids, getView turns each position into a 36dp image cell, and the last position
 * always shows the delete key. Positions past the slice but before the delete key stay blank, so
 * every page has the same cell count and the delete key keeps its place.
 */
package com.ixmelor.smartfront.chat.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.chat.util.ChatEmHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the emoji panel: ChatEmHelper.PER_COUNT emoji of the face map, in map order, then the
 * delete key.
 */
public class FaceGridAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * Drawable ids of this page only; shorter than PER_COUNT on the last page and empty for a page
     * past the end.
     */
    private List<Integer> mFaces = new ArrayList<Integer>();

    public FaceGridAdapter(Context context, int page) {
        mContext = context;
        List<Integer> all = new ArrayList<Integer>(ChatEmHelper.getInstance().getFaceMap().values());
        // If PER_COUNT were 20, page 2 takes values 40 up to 59, and with 50 faces the end is
        // clamped to 50, giving 10 ids.
        int start = page * ChatEmHelper.PER_COUNT;
        int end = Math.min(start + ChatEmHelper.PER_COUNT, all.size());
        if (start < end) {
            mFaces.addAll(all.subList(start, end));
        }
    }

    @Override
    public int getCount() {
        return ChatEmHelper.PER_COUNT + 1;
    }

    /**
     * The emoji drawable, or null for the delete key and empty cells.
     */
    @Override
    public Integer getItem(int position) {
        return position < mFaces.size() && position < ChatEmHelper.PER_COUNT ? mFaces.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        if (convertView == null) {
            imageView = new ImageView(mContext);
            int size = (int) (36 * mContext.getResources().getDisplayMetrics().density);
            imageView.setLayoutParams(new AbsListView.LayoutParams(size, size));
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            int padding = (int) (4 * mContext.getResources().getDisplayMetrics().density);
            imageView.setPadding(padding, padding, padding, padding);
        } else {
            imageView = (ImageView) convertView;
        }
        if (position == ChatEmHelper.PER_COUNT) {
            imageView.setImageResource(R.drawable.emotion_del_selector);
        } else {
            Integer face = getItem(position);
            if (face != null) {
                imageView.setImageResource(face);
            } else {
                // Clears a recycled view so a blank cell never shows an emoji left from another
                // position.
                imageView.setImageDrawable(null);
            }
        }
        return imageView;
    }
}
