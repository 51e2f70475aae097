/*
 * Lays out a three-column GridView built in code and fills it from a list of AppInstallInfo
 * through an inner adapter. Each cell shows a drawable looked up by the entry's icon name, plus
 * its title. A tap reads the entry back from the adapter and starts the screen tied to its appid.
 * Only the three appids declared here lead anywhere.
 */
package com.ixmelor.smartfront.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixmelor.android.apps.AppInstallInfo;
import com.ixmelor.android.utils.ResUtils;
import com.ixmelor.smartfront.GenericFragmentActivity;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.chat.activity.ChatIMSetActivity;
import com.ixmelor.smartfront.email.Email;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of module shortcuts on the settings screen: each cell shows the module's icon and title and
 * opens that module by its appid.
 */
public class MainShortCut extends LinearLayout implements AdapterView.OnItemClickListener {
	/**
	 * Appids that onItemClick knows about. They are compared case-sensitively with equals.
	 */
	public static final String APPID_EMAIL = "email";
	public static final String APPID_CONTACTS = "contacts";
	public static final String APPID_IMSETTING = "IMSetting";

	private GridView mGridView;
	private ShortCutAdapter mAdapter;

	public MainShortCut(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MainShortCut(Context context) {
		super(context);
		init(context);
	}

	/**
	 * The grid is the only child. Its id is set so that it can be found like a view from a layout
	 * file.
	 */
	private void init(Context context) {
		mGridView = new GridView(context);
		mGridView.setId(R.id.shortcutgridview);
		mGridView.setNumColumns(3);
		mGridView.setOnItemClickListener(this);
		addView(mGridView, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Shows the given shortcuts in their list order.
	 */
	public void init(List<AppInstallInfo> appInfos) {
		mAdapter = new ShortCutAdapter(appInfos);
		mGridView.setAdapter(mAdapter);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Clicks can only happen on items the adapter supplied, so mAdapter is set whenever this
		// runs.
		AppInstallInfo info = mAdapter.getItem(position);
		Context context = getContext();
		if (APPID_IMSETTING.equals(info.getAppid())) {
			context.startActivity(new Intent(context, ChatIMSetActivity.class));
		} else if (APPID_EMAIL.equals(info.getAppid())) {
			context.startActivity(new Intent(context, Email.class));
		} else if (APPID_CONTACTS.equals(info.getAppid())) {
			// Any other appid falls through, and the tap does nothing.
			GenericFragmentActivity.handAction(
					GenericFragmentActivity.INTENT_ACTION_ContactAndChatGroup, context);
		}
	}

	class ShortCutAdapter extends BaseAdapter {
		private List<AppInstallInfo> mInfos;

		ShortCutAdapter(List<AppInstallInfo> infos) {
			// Null becomes an empty list so that getCount and getItem need no null checks.
			mInfos = infos != null ? infos : new ArrayList<AppInstallInfo>();
		}

		@Override
		public int getCount() {
			return mInfos.size();
		}

		@Override
		public AppInstallInfo getItem(int position) {
			return mInfos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Cells are inflated only when the grid has none to reuse. Every field below is set on
			// each call, so a recycled cell never keeps the old entry's content.
			if (convertView == null) {
				convertView = View.inflate(getContext(), R.layout.main_grid_item, null);
			}
			AppInstallInfo info = getItem(position);
			ImageView icon = (ImageView) convertView.findViewById(R.id.ItemImage);
			TextView title = (TextView) convertView.findViewById(R.id.ItemText);
			int iconId = ResUtils.getId(getContext(), info.getIcon(), "drawable");
			// A zero id is treated as no drawable found, and the image is cleared rather than left
			// showing a recycled cell's icon.
			if (iconId != 0) {
				icon.setImageResource(iconId);
			} else {
				icon.setImageDrawable(null);
			}
			title.setText(info.getTitle());
			return convertView;
		}
	}
}
