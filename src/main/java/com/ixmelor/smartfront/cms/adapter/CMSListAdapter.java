/*
 * Binds a list of CMSData rows to cms_child_item views. The constructor and updateData both go
 * through setData, so a null list becomes an empty one and getCount and getItem never see null.
 * getView reuses each row view through the ViewHolder kept in its tag, then refills every field
 * for the current row. The title is passed through highlight, which strips HTML before matching
 * the query.
 */
package com.ixmelor.smartfront.cms.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixmelor.android.utils.StringUtils;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.cms.CMSData;

import java.util.ArrayList;
import java.util.List;

/**
 * CMS / 待办列表：每行显示标题（查询词高亮）、时间、未办标记和能否办理的图标。
 * fid is the list's column; -1 is the to-do root.
 */
public class CMSListAdapter extends BaseAdapter {
	private List<CMSData> mDatas;
	private Context mContext;
	private String mQuery;
	private int mFid;

	public CMSListAdapter(List<CMSData> datas, Context context, String query, int fid) {
		mContext = context;
		mFid = fid;
		setData(datas, query);
	}

	/**
	 * A null list shows as empty.
	 */
	public void updateData(List<CMSData> datas, String query) {
		setData(datas, query);
		notifyDataSetChanged();
	}

	private void setData(List<CMSData> datas, String query) {
		// The caller's list itself is kept, not copied, so later changes to it show up in getCount
		// and getItem.
		mDatas = datas != null ? datas : new ArrayList<CMSData>();
		mQuery = query;
	}

	@Override
	public int getCount() {
		return mDatas.size();
	}

	@Override
	public CMSData getItem(int position) {
		return mDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is only the position, so a row's id changes when rows before it are added or
		// removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.cms_child_item, parent,
					false);
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.cms_notification_title);
			holder.attachTag = (ImageView) convertView.findViewById(R.id.cms_attach_tag);
			holder.createTime = (TextView) convertView.findViewById(R.id.cms_create_time);
			holder.endTime = (TextView) convertView.findViewById(R.id.cms_end_time);
			// This is set once when the view is inflated and never reset, so reused views keep the
			// end time hidden.
			holder.endTime.setVisibility(View.GONE);
			holder.newTag = (ImageView) convertView.findViewById(R.id.cms_new_tag);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		CMSData data = getItem(position);
		holder.title.setText(highlight(data.getTitl()));
		holder.createTime.setText(data.getCrtm());
		// Undone items (status 0) carry the new tag.
		holder.newTag.setVisibility(data.getStatus() == 0 ? View.VISIBLE : View.INVISIBLE);
		holder.attachTag.setVisibility(View.VISIBLE);
		// Openable and undone gives dispose, openable and done gives list_onlyread, and not
		// openable gives undispose whatever the status.
		if (data.isCanOpen()) {
			if (data.getStatus() == 0) {
				holder.attachTag.setImageResource(R.drawable.dispose);
			} else {
				holder.attachTag.setImageResource(R.drawable.list_onlyread);
			}
		} else {
			holder.attachTag.setImageResource(R.drawable.undispose);
		}
		return convertView;
	}

	/**
	 * Marks every occurrence of the query in the title, white on blue.
	 */
	private CharSequence highlight(String title) {
		if (title == null) {
			return "";
		}
		// Matching runs on the shown text, so span offsets fit what the user sees; for example,
		// "a&amp;b" becomes "a&b".
		String text = Html.fromHtml(title).toString();
		if (!StringUtils.hasText(mQuery)) {
			return text;
		}
		SpannableString spannable = new SpannableString(text);
		int index = text.indexOf(mQuery);
		while (index != -1) {
			spannable.setSpan(new ForegroundColorSpan(Color.WHITE), index,
					index + mQuery.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			spannable.setSpan(new BackgroundColorSpan(Color.BLUE), index,
					index + mQuery.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			// The search resumes after the match, so matches never overlap: the query "aa" in
			// "aaa" marks only characters 0 to 2.
			index = text.indexOf(mQuery, index + mQuery.length());
		}
		return spannable;
	}

	class ViewHolder {
		TextView title;
		ImageView attachTag;
		TextView createTime;
		TextView endTime;
		ImageView newTag;
	}
}
