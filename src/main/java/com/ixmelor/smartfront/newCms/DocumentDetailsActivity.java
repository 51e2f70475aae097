/*
 * Reads its extras, sets the title and a back button, and fills a ViewPager with one
 * DetailsFragment per paper id. Each page gets the id, the URL at the same index, the owner app
 * and the channel type as fragment arguments. The page count comes from the id array alone, so the
 * URL array may be shorter or missing.
 */
package com.ixmelor.smartfront.newCms;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.ixmelor.smartfront.MySecurityInterceptActivity;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.channel.view.ChannelTopBar;

/**
 * 文档详情：按左右滑动翻阅一组文档，每页一个 DetailsFragment，从 POSITION 指定的文档开始。
 * Extras: IDS and URLS (parallel String arrays), POSITION (int), CHANNELNAME (the title),
 * CHANNELTYPE and OWNERAPP (passed to every page).
 */
public class DocumentDetailsActivity extends MySecurityInterceptActivity {
	public static final String OWNERAPP = "com.ixmelor.smartfront.Newcms.OWNERAPP";
	public static final String CHANNELNAME = "com.ixmelor.smartfront.Newcms.CHANNELNAME";
	public static final String CHANNELTYPE = "com.ixmelor.smartfront.Newcms.CHANNELTYPE";
	/**
	 * These three must stay equal to NcmsQueryActivity's private copies.
	 */
	public static final String IDS = "com.ixmelor.smartfront.Newcms.Ids";
	public static final String URLS = "com.ixmelor.smartfront.Newcms.URLS";
	public static final String POSITION = "com.ixmelor.smartfront.Newcms.POSITION";

	private String[] mPaperIds;
	private String[] mUrls;
	private String mOwnerApp;
	private String mChannelType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.document_details_activity);

		mPaperIds = getIntent().getStringArrayExtra(IDS);
		mUrls = getIntent().getStringArrayExtra(URLS);
		// A missing IDS array becomes empty, so getCount returns 0 and the pager stays empty.
		if (mPaperIds == null) {
			mPaperIds = new String[0];
		}
		mOwnerApp = getIntent().getStringExtra(OWNERAPP);
		mChannelType = getIntent().getStringExtra(CHANNELTYPE);
		// DetailsFragment tests the type with contains, so it is never null.
		if (mChannelType == null) {
			mChannelType = "";
		}
		// The position defaults to 0. A value outside the id range is ignored below, and the pager
		// opens on the first page.
		int position = getIntent().getIntExtra(POSITION, 0);

		ChannelTopBar topBar = (ChannelTopBar) findViewById(R.id.top_bar);
		String channelName = getIntent().getStringExtra(CHANNELNAME);
		topBar.setPageTitle(channelName != null ? channelName : "");
		topBar.setPageHelpVisible(View.GONE);
		topBar.setTopBarListener(new ChannelTopBar.TopBarListener() {
			@Override
			public void onPageBackClick() {
				finish();
			}

			// The help button is hidden above, so this has nothing to handle.
			@Override
			public void onPageHelpClick() {
			}
		});

		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new DetailsPagerAdapter(getSupportFragmentManager()));
		// For example, with 5 ids a position of 5 or -1 is ignored.
		if (position >= 0 && position < mPaperIds.length) {
			pager.setCurrentItem(position);
		}
	}

	/**
	 * FragmentStatePagerAdapter drops pages away from view and rebuilds them through getItem, so
	 * each page must get everything it needs from its arguments.
	 */
	private class DetailsPagerAdapter extends FragmentStatePagerAdapter {

		public DetailsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			DetailsFragment fragment = new DetailsFragment();
			Bundle args = new Bundle();
			args.putString(DetailsFragment.ARG_PAPERID, mPaperIds[position]);
			// For example, 3 ids with 2 URLs gives page 2 a null URL.
			args.putString(DetailsFragment.ARG_URLS,
					mUrls != null && position < mUrls.length ? mUrls[position] : null);
			args.putString(DetailsFragment.ARG_OWNERAPP, mOwnerApp);
			args.putString(DetailsFragment.ARG_CHANNELTYPE, mChannelType);
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public int getCount() {
			return mPaperIds.length;
		}
	}
}
