/*
 * Shows the document channels stored in the local database and opens a channel when tapped. When
 * none are stored, downloadChannels first checks the network and, if no client apps are stored
 * either, syncs the app list. downloadChannelsOfApps then syncs the channels of every stored app
 * and reloads the list through showChannels. Each sync goes through postSyncTask, which keeps its
 * helper so onDestroy can call unListenAll on all of them. The progress bar shows while a sync
 * runs.
 */
package com.ixmelor.smartfront.cms;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixmelor.android.agents.LocalDataMeta;
import com.ixmelor.android.daemon.DataDaemonTaskHelper;
import com.ixmelor.android.daemon.DataDaemonTaskListener;
import com.ixmelor.android.daemon.DataDaemonTaskResult;
import com.ixmelor.android.db.AgentDataDbHelper;
import com.ixmelor.android.db.DbDataQueryHelper;
import com.ixmelor.android.myentity.Channel;
import com.ixmelor.android.myentity.ClientApp;
import com.ixmelor.android.utils.NetUtils;
import com.ixmelor.smartfront.MySecurityInterceptActivity;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.channel.view.ChannelTopBar;
import com.ixmelor.smartfront.newCms.NewCmsDocActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 文档中心：列出本地保存的文档频道，点击进入频道的文档列表。本地没有频道时先下载应用列表，再按应用下载频道。
 */
public class CMSWordCenter extends MySecurityInterceptActivity implements
		ChannelTopBar.TopBarListener {
	private ListView mListView;
	private ProgressBar mProgressBar;
	private TextView mNoDataMessage;
	private ChannelAdapter mAdapter;
	private DbDataQueryHelper mQueryHelper;
	/**
	 * Every helper created by postSyncTask is kept here so it can be released in onDestroy.
	 */
	private List<DataDaemonTaskHelper> mTaskHelpers = new ArrayList<DataDaemonTaskHelper>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cms_word_center);

		ChannelTopBar topBar = (ChannelTopBar) findViewById(R.id.top_bar);
		topBar.setPageTitle(getString(R.string.codocs));
		topBar.setPageHelpVisible(View.GONE);
		topBar.setTopBarListener(this);

		mProgressBar = (ProgressBar) findViewById(R.id.progressbar);
		mNoDataMessage = (TextView) findViewById(R.id.no_data_message);
		mListView = (ListView) findViewById(R.id.listview);
		mAdapter = new ChannelAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Channel channel = mAdapter.getItem(position);
				channel.beClicked(CMSWordCenter.this, NewCmsDocActivity.class);
			}
		});

		// One read-only query helper serves both the channel and the client-app lookups.
		mQueryHelper = new DbDataQueryHelper(AgentDataDbHelper.get(this).getReadableDatabase());
		// Downloads only when nothing is stored. Stored channels are shown as they are, and no
		// sync runs from here.
		if (!showChannels()) {
			downloadChannels();
		}
	}

	@Override
	protected void onDestroy() {
		for (DataDaemonTaskHelper helper : mTaskHelpers) {
			helper.unListenAll();
		}
		super.onDestroy();
	}

	public static void handAction(Context context) {
		Intent intent = new Intent(context, CMSWordCenter.class);
		context.startActivity(intent);
	}

	@Override
	public void onPageBackClick() {
		finish();
	}

	/**
	 * Left empty: the help button is hidden above.
	 */
	@Override
	public void onPageHelpClick() {
	}

	/**
	 * Returns false when no channel is stored.
	 */
	private boolean showChannels() {
		List<Channel> channels = mQueryHelper.getChannelList(true);
		mAdapter.setChannels(channels);
		// A null or empty list counts as no channels and shows the no-data message. It is hidden
		// again when a later reload finds channels.
		boolean hasChannels = channels != null && channels.size() > 0;
		mNoDataMessage.setVisibility(hasChannels ? View.GONE : View.VISIBLE);
		return hasChannels;
	}

	/**
	 * Channels are fetched per client app, so the apps come first when none is stored.
	 */
	private void downloadChannels() {
		// Without a network it only shows a toast, so the no-data message shown by showChannels
		// stays.
		if (!NetUtils.isNetworkAlive(this)) {
			showToast("网络连接不可用，请检查网络");
			return;
		}
		List<ClientApp> clientApps = mQueryHelper.getClientAppList(true);
		if (clientApps == null || clientApps.size() == 0) {
			mProgressBar.setVisibility(View.VISIBLE);
			postSyncTask(LocalDataMeta.clientApp, new DataDaemonTaskListener() {
				@Override
				public void onResult(DataDaemonTaskResult result) {
					// Result codes other than these two are ignored, and the progress bar stays
					// visible.
					switch (result.getResultCode()) {
					case DataDaemonTaskResult.ErrorSynchronization:
						mProgressBar.setVisibility(View.GONE);
						showToast("文档分类下载错误");
						break;
					case DataDaemonTaskResult.CompleteSynchronization:
						downloadChannelsOfApps();
						break;
					}
				}
			});
		} else {
			downloadChannelsOfApps();
		}
	}

	private void downloadChannelsOfApps() {
		// Reads the apps again from the database, so apps stored by a sync that just finished are
		// included. If there are still none, the spinner is hidden and nothing else happens.
		List<ClientApp> clientApps = mQueryHelper.getClientAppList(true);
		if (clientApps == null || clientApps.size() == 0) {
			mProgressBar.setVisibility(View.GONE);
			return;
		}
		// One code for each stored app, in list order. Example: two apps give a two-element array.
		String[] appCodes = new String[clientApps.size()];
		for (int i = 0; i < appCodes.length; i++) {
			appCodes[i] = clientApps.get(i).getAppCode();
		}
		mProgressBar.setVisibility(View.VISIBLE);
		showToast("正在下载文档分类");
		LocalDataMeta channelMeta = LocalDataMeta.channel;
		// The codes are set on the static LocalDataMeta.channel itself, so they stay on it after
		// this call.
		channelMeta.setChannelsAppCode(appCodes);
		postSyncTask(channelMeta, new DataDaemonTaskListener() {
			@Override
			public void onResult(DataDaemonTaskResult result) {
				switch (result.getResultCode()) {
				case DataDaemonTaskResult.ErrorSynchronization:
					mProgressBar.setVisibility(View.GONE);
					showToast("文档分类下载错误");
					break;
				case DataDaemonTaskResult.CompleteSynchronization:
					mProgressBar.setVisibility(View.GONE);
					// Reloads from the database, which updates both the list and the no-data
					// message.
					showChannels();
					break;
				}
			}
		});
	}

	private void postSyncTask(LocalDataMeta meta, DataDaemonTaskListener listener) {
		DataDaemonTaskHelper helper = new DataDaemonTaskHelper(this, meta, listener);
		// The helper is recorded before posting, so onDestroy also reaches a task that is still
		// running.
		mTaskHelpers.add(helper);
		helper.postDataSyncTask();
	}

	private void showToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	private class ChannelAdapter extends BaseAdapter {
		private List<Channel> mChannels = new ArrayList<Channel>();

		void setChannels(List<Channel> channels) {
			// Copies the entries into the adapter's own list; null gives an empty list.
			mChannels.clear();
			if (channels != null) {
				mChannels.addAll(channels);
			}
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mChannels.size();
		}

		@Override
		public Channel getItem(int position) {
			return mChannels.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as its id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row when there is one, inflating a new one only when none is
			// given.
			if (convertView == null) {
				convertView = LayoutInflater.from(CMSWordCenter.this).inflate(
						R.layout.cms_word_center_item, parent, false);
			}
			TextView name = (TextView) convertView.findViewById(R.id.name);
			name.setText(getItem(position).getName());
			return convertView;
		}
	}
}
