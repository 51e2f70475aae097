/*
 * Renders a chat message that points at another object (a web link, an email, a document or a work
 * item) and opens the matching screen when tapped. setContent stores the content and the message
 * type and fills the inflated layout, and beClick later reads those same two fields, so setContent
 * has to run first. For documents, the channel named in the object id is looked up in the local
 * database. If it is missing, client apps and then channels are synced in the background, and the
 * listener callbacks resume the opening through the shared aid and channelId fields. Whenever the
 * lookup or sync cannot help, a generic document screen opens instead.
 */
package com.ixmelor.smartfront.publicnumber.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fsck.k9.Preferences;
import com.fsck.k9.activity.MessageReference;
import com.ixmelor.android.agents.LocalDataMeta;
import com.ixmelor.android.daemon.DataDaemonTaskHelper;
import com.ixmelor.android.daemon.DataDaemonTaskListener;
import com.ixmelor.android.daemon.DataDaemonTaskResult;
import com.ixmelor.android.db.AgentDataDbHelper;
import com.ixmelor.android.db.DbDataQueryHelper;
import com.ixmelor.android.myentity.Channel;
import com.ixmelor.android.myentity.ClientApp;
import com.ixmelor.android.utils.NetUtils;
import com.ixmelor.android.utils.StringUtils;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.WebActivity;
import com.ixmelor.smartfront.chat.smack.ChatMessage;
import com.ixmelor.smartfront.chat.smack.Content;
import com.ixmelor.smartfront.email.Email;
import com.ixmelor.smartfront.email.EmailMessageView;
import com.ixmelor.smartfront.newCms.DocumentDetailsActivity;
import com.ixmelor.smartfront.oa.OASinglePageActivity;
import com.ixmelor.smartfront.oa.workitem.FragmentWorkitem;
import com.ixmelor.smartfront.oa.workitem.resultBean.Workitem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ObjectView extends AbstractLinearLayout {

	private TextView mFirstTitle;
	private TextView mSecondTitle1;
	private TextView mArrowView1;
	private TextView mArrowView2;
	private Content mContent;
	private View mDiverLine;
	private TextView mDealTitle3;
	private View mDealView;
	private ProgressBar mProgressBar;
	
	/**
	 * Read-only queries on the local agent database, used to find client apps and channels when
	 * opening a document.
	 */
	private DbDataQueryHelper mQueryHelper;
	

	public ObjectView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	public ObjectView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public ObjectView(Context context) {
		super(context);
		initView(context);
	}

	/**
	 * Inflates the object_view layout once per instance and caches its child views; every
	 * constructor calls this, so these fields are set before setContent can be called.
	 */
	private void initView(Context context) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		View view = View.inflate(context, R.layout.object_view, null);
		addView(view, params);
		mFirstTitle = (TextView)view.findViewById(R.id.first_title);
		mSecondTitle1 = (TextView)view.findViewById(R.id.second_title1);
		mDealTitle3 = (TextView) view.findViewById(R.id.deal_text);
		mDiverLine = view.findViewById(R.id.divider_line);
		mProgressBar = (ProgressBar)view.findViewById(R.id.progressbar);
		mArrowView1 = (TextView)view.findViewById(R.id.arrow1);
		mArrowView2 = (TextView)view.findViewById(R.id.arrow2);
		mDealView = view.findViewById(R.id.deal_view);
		mQueryHelper = new DbDataQueryHelper(AgentDataDbHelper.get(getContext()).
				getReadableDatabase());
	}

	public void setNoPadding() {
		setPadding(0, 0, 0, 0);
	}

	public void setArrowViewVisibility(int visibility) {
		mArrowView1.setVisibility(visibility);
	}

	public void setTextSize(int textSize) {
		mSecondTitle1.setTextSize(textSize);
	}

	/**
	 * Fills the view from the message content; msgType chooses the layout variant and, with
	 * isForward false, makes the whole view clickable through beClick. Forwarded messages get no
	 * click listener and no pressed background.
	 */
	public void setContent(Content content, String msgType, boolean isForward) {
		mContent = content;
		mMsgType = msgType;
		String scene = mContent.scene;
		String title = content.title;
		if (SCENE_EMAIL.equals(scene)) {
			// Email titles carry the sender before the first colon: "Sender:Subject" shows
			// "Sender" as the first title and "Subject" as the second. A colon at index 0, or no
			// colon, leaves the title whole and the first title hidden.
			int index = title.indexOf(":");
			if (index > 0) {
				String name = title.substring(0, index);
				title = title.substring(index + 1);
				mFirstTitle.setText(name);
				mFirstTitle.setVisibility(View.VISIBLE);
			}
		}
		mSecondTitle1.setText(title);
		if (ChatMessage.ContentType.OBJECT_URL.equals(msgType)) {
			String url = content.url;
			// A link message shows the arrow and becomes clickable only when its url is non-empty.
			if (StringUtils.hasText(url)) {
				mArrowView1.setVisibility(View.VISIBLE);
				if (!isForward) {
					setBackgroundResource(R.drawable.newsview_bg);
					setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							beClick();
						}
					});
				}
			}
		} else if (ChatMessage.ContentType.OBJECT.equals(msgType)) {
			mArrowView1.setVisibility(View.VISIBLE);
			if (!isForward) {
				setBackgroundResource(R.drawable.newsview_bg);
				setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						beClick();
					}
				});
			} 
		} else if (ChatMessage.ContentType.OBJECTV2.equals(msgType)) {
			// A Workitem is built from the content only to ask canOpen; when it cannot be opened
			// on the device, the second arrow is hidden and the deal area shows a notice in the
			// secondary colour.
			Workitem workitem = new Workitem();
			workitem.title = mContent.title;
			workitem.system = mContent.system;
			workitem.mportal = mContent.mportal;
			if (!workitem.canOpen()){
				mArrowView2.setVisibility(View.GONE);
				mDealTitle3.setText("移动端不可处理");
				mDealTitle3.setTextColor(getResources().getColor(
						R.color.list_item_second_color));
			}	
			// Work items use a two-line layout, with the title above and the description below in
			// the secondary colour; the deal area and divider are shown and the first arrow is
			// hidden.
			mFirstTitle.setText(content.title);
			mSecondTitle1.setText(content.description);
			mSecondTitle1.setTextColor(getResources().getColor(
					R.color.list_item_second_color));
			mFirstTitle.setVisibility(View.VISIBLE);
			mArrowView1.setVisibility(View.GONE);
			mDealView.setVisibility(View.VISIBLE);
			mDiverLine.setVisibility(View.VISIBLE);
			if (!isForward) {
				setBackgroundResource(R.drawable.newsview_bg);
				setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						beClick();
					}
				});
			}
		}
	}

	/**
	 * Dispatches on the message type stored by setContent; for OBJECT messages the content scene
	 * then picks email, document or work item handling, and an unknown scene does nothing.
	 */
	@Override
	public void beClick() {
		if (ChatMessage.ContentType.OBJECT_URL.equals(mMsgType)) {
			String url = mContent.url;
			if (StringUtils.hasText(url)) {
				WebActivity.handAction(getContext(), url, WebActivity.FROM_URL);
			}
		} else if (ChatMessage.ContentType.OBJECT.equals(mMsgType)) {
			String scene = mContent.scene;
			if (SCENE_EMAIL.equals(scene)) {
				String objectId = mContent.object_id;
				// An id such as "[email].123" opens message uid "123" in the default account's
				// INBOX; an empty id or the "[email].@all" id opens the mail screen instead,
				// flagged as coming from chat.
				if (StringUtils.hasText(objectId) && !"[email].@all".equals(objectId)) {
					String uid = objectId.replace("[email].", "");
					MessageReference messageReference = new MessageReference();
					messageReference.accountUuid = Preferences.getPreferences(getContext())
							.getDefaultAccount().getUuid();
					messageReference.uid = uid;
					messageReference.folderName = "INBOX";
					EmailMessageView.actionView(getContext(), messageReference, new ArrayList<MessageReference>(), null);
				} else {
					Intent intent = new Intent();
					intent.setClass(getContext(), Email.class);
					intent.putExtra("fromChat", true);
					getContext().startActivity(intent);
				}
			} else if (SCENE_DOC.equals(scene)) {
				String objectId = mContent.object_id;
				if (StringUtils.hasText(objectId)) {
					// Document ids have the form "[channel].docId": "[ch1].a9" splits into "[ch1]"
					// and "a9", and dropping the first and last characters gives channel "ch1".
					// Ids that do not split into exactly two parts are ignored. The parts go into
					// fields so the sync listeners can reuse them later.
					if (objectId.split("\\.").length == 2) {
						String[] splitObjectId = objectId.split("\\.");
						channelId = splitObjectId[0];
						channelId = channelId.substring(1, channelId.length() - 1);
						aid = splitObjectId[1];
						startDocumentActivity(channelId,aid,true);
					}
				}
			} else if (SCEN_WORKITEM.equals(scene)) {
				String objectId = mContent.object_id;
				String relation = mContent.relation;
				if (StringUtils.hasText(objectId) && StringUtils.hasText(relation)) {
					// The handle is the number after the first colon of relation; a missing or
					// non-numeric value leaves it at 0, which shows a toast instead of opening the
					// item.
					String handleString = relation.substring(relation.indexOf(":") + 1);
					int handle = 0;
					try {
						handle = Integer.parseInt(handleString);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
					if (handle == 0) {
						Toast.makeText(getContext(), "此待办在移动端无法处理", Toast.LENGTH_SHORT).show();
					} else {
						String title = mContent.title;
						// Worked example: object id "x.wi7" and relation "[sys].flow42:3" give
						// work item "wi7", source "sys" (between the brackets), flow instance
						// "flow42" (between the first dot and the first colon) and handle 3.
						String workItemId = objectId.substring(objectId.indexOf(".") + 1);
						String from = relation.substring(relation.indexOf("[") + 1, relation.indexOf("]"));
						String flowinstanceId = relation.substring(relation.indexOf(".") + 1, relation.indexOf(":"));
						OASinglePageActivity.handAction(getContext(), workItemId, title, from, flowinstanceId, handle);
					}
				}
			}
		} else if (ChatMessage.ContentType.OBJECTV2.equals(mMsgType)) {
			Workitem workitem = new Workitem();
			workitem.title = mContent.title;
			workitem.system = mContent.system;
			workitem.mportal = mContent.mportal;
			FragmentWorkitem.openWorkitem(workitem, getContext());
		}
	}
	
	/**
	 * Message type saved by setContent and read by beClick.
	 */
	private String mMsgType;
	private final static String SCENE_EMAIL = "emailinfo";
	private final static String SCENE_DOC = "docinfo";
	private final static String SCEN_WORKITEM = "workiteminfo";
	/**
	 * Document id and channel id parsed in beClick; they are kept as fields because the async sync
	 * listeners need them after beClick has returned.
	 */
	private String aid;
	private String channelId;
	
	/**
	 * Starts at most one background sync step and reports whether it did. Client apps are fetched
	 * first when none are stored locally; otherwise channels are fetched when none are stored. It
	 * returns false when both lists exist or the network is down (after a toast), and the caller
	 * then falls back to the default document screen.
	 */
	private boolean getAppAndChannel(){
		boolean startTask = false;
		List<ClientApp> cpps = mQueryHelper.getClientAppList(true);
		List<Channel> channels = mQueryHelper.getChannelList(true);
		if (cpps == null || cpps.size() == 0) {
			if(NetUtils.isNetworkAlive(getContext())){
				getRemoteClientApp();
				startTask = true;
			}else {
				showToast("网络连接不可用，请检查网络");
			}
		}else {
			if(channels == null || channels.size() == 0 ){
				if(NetUtils.isNetworkAlive(getContext())){
					getRemoteChannel();
					startTask = true;
				}else {
					showToast("网络连接不可用，请检查网络");
				}
			}
		}
		return startTask;
		
	}
	
	private void showToast(String message){
		Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Posts a client-app sync; on success MainclientAppDeamonLoadListener continues with
	 * getRemoteChannel, so apps arrive before channels are requested.
	 */
	private void getRemoteClientApp(){
		LocalDataMeta mClientAppDM = LocalDataMeta.clientApp;
		DataDaemonTaskHelper mDaemonTaskHelper = new DataDaemonTaskHelper(getContext(), mClientAppDM,
				new MainclientAppDeamonLoadListener());
		mDaemonTaskHelper.postDataSyncTask();
		Log.d("lala", "获取应用");
	}
	
	/**
	 * Shows the progress bar and posts a channel sync limited to the app codes of the stored
	 * client apps. With no stored apps there is nothing to sync, so the progress bar is hidden and
	 * the default document screen opens at once.
	 */
	private void getRemoteChannel(){
		mProgressBar.setVisibility(View.VISIBLE);
		showToast("正在下载文档分类");
		LocalDataMeta mChannelDM = LocalDataMeta.channel;
		List<ClientApp> cpps = mQueryHelper.getClientAppList(true);
		String[] channelsAppCodes = new String[cpps.size()];
		for (int i = 0; i < cpps.size(); i++) {
			ClientApp cpp = cpps.get(i);
			String appCode = cpp.getAppCode();
			channelsAppCodes[i] = appCode;
		}
		if (channelsAppCodes != null && channelsAppCodes.length != 0) {
			mChannelDM.setChannelsAppCode(channelsAppCodes);
			DataDaemonTaskHelper mDaemonTaskHelper = new DataDaemonTaskHelper(getContext(),mChannelDM,
					new channelDeamonLoadListener());
			mDaemonTaskHelper.postDataSyncTask();
			Log.d("lala", "获取频道");
		} else {
			mProgressBar.setVisibility(View.GONE);
			startDocumentActivityByDefault(aid);
		}
		
	}
	
	/**
	 * Posts one channel-info sync per stored client app, each keyed by that app's code, in a
	 * single task; its listener does nothing with the result.
	 */
	private void getRemoteChannelInfo() {
		List<ClientApp> cpps = mQueryHelper.getClientAppList(true);
		final Set<LocalDataMeta> datas = new HashSet<LocalDataMeta>(2);
		for (int i = 0; i < cpps.size(); i++) {
			LocalDataMeta mInfoDM = new LocalDataMeta("ecmDataInfo",
					"ECMDATAINFO", "T_CHANNELINFO", "CHANNELCODE", 0, 5);
			mInfoDM.setChannelInfo(true);
			ClientApp cpp = cpps.get(i);
			String appCode = cpp.getAppCode();
			mInfoDM.setDocsCcode(appCode);
			datas.add(mInfoDM);
		}
		DataDaemonTaskHelper mDaemonTaskHelper = new DataDaemonTaskHelper(
				getContext(), datas.toArray(new LocalDataMeta[] {}),
				new chanelInfoDeamonLoadListener());
		mDaemonTaskHelper.postDataSyncTask();
	}
	
	
	/**
	 * Chains the client-app sync into the channel sync, and on error falls back to the default
	 * document screen. Result codes other than these two are ignored.
	 */
	protected class MainclientAppDeamonLoadListener implements
			DataDaemonTaskListener {

		@Override
		public void onResult(DataDaemonTaskResult result) {
			switch (result.getResultCode()) {
			case DataDaemonTaskResult.ErrorSynchronization:
				mProgressBar.setVisibility(View.GONE);
				showToast("文档分类下载错误");
				startDocumentActivityByDefault(aid);
				break;
			case DataDaemonTaskResult.CompleteSynchronization:
				getRemoteChannel();
				break;
			}
		}
	}

	/**
	 * After channels arrive, retries opening the document with findFromServer false, so a channel
	 * that is still missing falls back to the default screen instead of syncing again; then it
	 * fetches channel info.
	 */
	protected class channelDeamonLoadListener implements DataDaemonTaskListener {

		@Override
		public void onResult(DataDaemonTaskResult result) {
			switch (result.getResultCode()) {
			case DataDaemonTaskResult.ErrorSynchronization:
				mProgressBar.setVisibility(View.GONE);
				showToast("文档分类下载错误");
				startDocumentActivityByDefault(aid);
				break;
			case DataDaemonTaskResult.CompleteSynchronization:
				mProgressBar.setVisibility(View.GONE);
				startDocumentActivity(channelId, aid,false);
				getRemoteChannelInfo();
				break;
			}
		}
	}
	
	protected class chanelInfoDeamonLoadListener implements DataDaemonTaskListener {

		@Override
		public void onResult(DataDaemonTaskResult result) {
		}
		
	}
	
	/**
	 * Opens the document with the stored channel's owner app, name and type when that channel
	 * exists locally. Otherwise, with findFromServer true, it may start a sync whose listeners
	 * reopen the document later. When no sync starts, or when findFromServer is false, it opens
	 * the default screen. Both screens receive a single id and the content address at position 0.
	 */
	private void startDocumentActivity(String channelId, String managerId, boolean findFromServer) {
		Channel channel = mQueryHelper.getChannelByDocChannelId(channelId);
		if (channel != null) {
			Intent intent = new Intent(getContext(), DocumentDetailsActivity.class);
			intent.putExtra(DocumentDetailsActivity.OWNERAPP, channel.getOwnerApp());
			intent.putExtra(DocumentDetailsActivity.CHANNELNAME, channel.getName());
			intent.putExtra(DocumentDetailsActivity.CHANNELTYPE, channel.getTypeLable());
			intent.putExtra(DocumentDetailsActivity.IDS, new String[]{managerId});
			intent.putExtra(DocumentDetailsActivity.URLS, new String[]{mContent.address});
			intent.putExtra(DocumentDetailsActivity.POSITION, 0);
			getContext().startActivity(intent);
		} else {
			if (findFromServer) {
				boolean startTask = getAppAndChannel();
				if(!startTask){
					startDocumentActivityByDefault(managerId);
				}
			} else {
				startDocumentActivityByDefault(managerId);
			}
		}
	}
	
	/**
	 * Opens the document details screen with a fixed owner app, a fixed channel name and an empty
	 * channel type; this runs whenever the real channel cannot be found or synced.
	 */
	private void startDocumentActivityByDefault(String managerId){
		Intent intent = new Intent(getContext(), DocumentDetailsActivity.class);
		intent.putExtra(DocumentDetailsActivity.OWNERAPP, "company");
		intent.putExtra(DocumentDetailsActivity.CHANNELNAME, "文档");
		intent.putExtra(DocumentDetailsActivity.CHANNELTYPE, "");
		intent.putExtra(DocumentDetailsActivity.IDS, new String[]{managerId});
		intent.putExtra(DocumentDetailsActivity.URLS, new String[]{mContent.address});
		intent.putExtra(DocumentDetailsActivity.POSITION, 0);
		getContext().startActivity(intent);
	}
	
}
