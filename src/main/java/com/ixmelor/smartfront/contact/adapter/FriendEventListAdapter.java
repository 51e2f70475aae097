/*
 * Binds a list of FriendEvent records to rows that show the requester, source, time and a status
 * text, and offers an add button only while an event is still waiting. getView fills each row
 * through a recycled ViewHolder. It picks the status and info text from the event state and from
 * whether the logged-in user was the operator, then hands the avatar to handleAvatar. handleAvatar
 * and setDefineAvatar are static and are also called by other adapters. They show a default
 * drawable first, then replace it from the shared ImageCache, from assets, from local storage, or
 * after a background download. The ImageView tag stores the avatar name each row currently wants.
 */
package com.ixmelor.smartfront.contact.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixmelor.android.agents.ContextLogonManager;
import com.ixmelor.android.utils.DateUtils;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.chat.smack.ChatMessage;
import com.ixmelor.smartfront.chat.util.AvatarHelper;
import com.ixmelor.smartfront.chat.util.IMAvatarDownloaderTask;
import com.ixmelor.smartfront.chat.util.IMFileOperationCallback;
import com.ixmelor.smartfront.chat.util.ImageCache;
import com.ixmelor.smartfront.contact.FriendEvent;

import java.util.List;

public class FriendEventListAdapter  extends BaseAdapter{
	
	private Context mContext;
	private List<FriendEvent> events;
	/**
	 * Uid of the logged-in user, read once at construction and compared with each event's operId
	 * to choose first-person wording; getView calls equals on it, so it must not be null.
	 */
	private String mLoggedUserId;
	/**
	 * May stay null, in which case the add button does nothing.
	 */
	private SearchFriendAdapter.OnAddBtnClickListener mAddBtnClickListener;
	
	public FriendEventListAdapter(Context context, List<FriendEvent> events) {
		super();
		mContext = context;
		this.events = events;
		String logonEmployee = ContextLogonManager.get(context).getLoggedUser().getUid();
		mLoggedUserId = logonEmployee;
	}
	
	/**
	 * Keeps the caller's list reference rather than a copy; null is accepted and makes getCount
	 * return 0.
	 */
	public void resetData(List<FriendEvent> events) {
		this.events = events;
		this.notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return events!= null?events.size():0;
	}
	
	@Override
	public FriendEvent getItem(int position) {
		// No null check here; the list only asks for positions below getCount, which is 0 when
		// events is null.
		return events.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public void setAddBtnClickListener(SearchFriendAdapter.OnAddBtnClickListener listener) {
		mAddBtnClickListener = listener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.friend_event_list_item, null);
            // The ViewHolder constructor stores itself as the view's tag, which the recycled-view
            // branch below reads back.
            holder = new ViewHolder(convertView);
            holder.icon_avatar = (ImageView) convertView.findViewById(R.id.contact_swipe_front_namepic);
            holder.name = (TextView) convertView.findViewById(R.id.contact_name);
            holder.info = (TextView) convertView.findViewById(R.id.info);
            holder.from = (TextView) convertView.findViewById(R.id.from);
            holder.addFriends = (TextView) convertView.findViewById(R.id.addfriend);
            holder.eventStatus = (TextView) convertView.findViewById(R.id.event_status);
            holder.sendDate = (TextView) convertView.findViewById(R.id.cdate);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        final FriendEvent event = getItem(position);
        
        holder.name.setText(event.name);
        holder.from.setText("来自："+event.info);
        holder.sendDate.setText(DateUtils.rebuildChatListTime(event.cDate));
        // Default text for waiting events; every other state overwrites it below.
        String info = "申请添加您为工作联系人";
        if (FriendEvent.EVENTSTATE_WAIT.equals(event.state)) {
        	holder.addFriends.setVisibility(View.VISIBLE);
        	holder.eventStatus.setVisibility(View.GONE);
        	// A fresh listener is attached on every bind so that a recycled row's button reports
        	// the uid and id of the event it now shows, not the one it showed before.
        	holder.addFriends.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(mAddBtnClickListener!=null) {
						mAddBtnClickListener.onClick(event.uid, event.id);
					}
				}
			});
        } else {
        	holder.addFriends.setVisibility(View.GONE);
        	holder.eventStatus.setVisibility(View.VISIBLE);
        	if (FriendEvent.EVENTSTATE_REJECTED.equals(event.state)) {
        		holder.eventStatus.setText("已拒绝");
        		// When the logged user made the decision, first-person text is used instead, e.g.
        		// a rejection by oneself shows "您已拒绝该申请".
        		if (mLoggedUserId.equals(event.operId)) {
        			info = "您已拒绝该申请";
        		} else {
        			info = "拒绝添加您为工作联系人";
        		}
        	} else if (FriendEvent.EVENTSTATE_AGREED.equals(event.state)) {
        		holder.eventStatus.setText("已同意");
        		if (mLoggedUserId.equals(event.operId)) {
        			info = "您已同意该申请";
        		} else {
        			info = "已同意添加您为工作联系人";
        		}
        	} else {
        		// Any state other than wait, rejected or agreed lands here and is shown as
        		// deleted.
        		holder.eventStatus.setText("已删除");
        		info = "已将您从工作联系人中删除";
        	}
        }
        holder.info.setText(info);
        
        // Always passes the Chat type, so the single-person default drawable is the placeholder.
        handleAvatar(event.icon,holder.icon_avatar,ChatMessage.ChatType.Chat.getDes(),mContext);
        
		return convertView;
	}
	
	/**
	 * Shows a type-based default drawable, then tries in order: a built-in default avatar (cache,
	 * then assets), a custom avatar already stored locally, and finally an asynchronous download
	 * that applies the image on success.
	 */
	public static void handleAvatar(String avatarName,ImageView avatarIcon,int chatType,Context mContext){
		if(chatType==ChatMessage.ChatType.GroupChat.getDes()){
			avatarIcon.setImageResource(R.drawable.login_defalt_club_avatar);
		}else if(chatType==ChatMessage.ChatType.Chat.getDes()){
			avatarIcon.setImageResource(R.drawable.login_default_avatar);
		}else{
			avatarIcon.setImageResource(R.drawable.login_default_avatar);
		}

		// The tag is set before any loading starts, so a download still running for this view's
		// previous avatar will find a different name here and not paint over it.
		avatarIcon.setTag(R.id.contact_swipe_front_namepic, avatarName);

		// A null name leaves the default drawable in place.
		if(avatarName!=null){
			//先判断是否是默认头像
			String[] defaultAvatars=AvatarHelper.getDefaultAvatarArray(avatarName);
			
			if(defaultAvatars!=null){
				// Only the first entry of the returned array is used, serving both as the cache
				// key and as the asset path.
				String avatarPath=defaultAvatars[0];
				Bitmap avatarImage=ImageCache.getInstance().get(avatarPath);
				if(avatarImage==null){
					avatarImage=AvatarHelper.getAssetsAvatar(mContext, avatarPath);
					ImageCache.getInstance().put(avatarPath, avatarImage);
				}
				avatarIcon.setImageBitmap(avatarImage);
			}else{
				// A custom avatar already stored locally is loaded without going to the network.
				if(AvatarHelper.checkCustomAvatarExists(avatarName)){
					setDefineAvatar(avatarName,avatarIcon);
				}else{
					//先从服务器下载
					final String avatarId=avatarName;
					final ImageView avatarIconTmp=avatarIcon;
					String url=AvatarHelper.getAvatarRemotePath(avatarId);
					IMFileOperationCallback descThread = new IMFileOperationCallback(){
						@Override
						public void onPreExcute() {
							
						}
						@Override
						public void onError(String errMsg) {
						}
						@Override
						public void onSuccess(String resultMsg) {
							// The view may have been recycled for another row while downloading;
							// the image is applied only if the tag still names this avatar.
							// onError does nothing, so the default drawable stays.
							if(avatarId.equals(avatarIconTmp.getTag(R.id.contact_swipe_front_namepic))){
								setDefineAvatar(avatarId,avatarIconTmp);
							}
						}
						@Override
						public void onProgress(int progress) {
						}
					};
					IMAvatarDownloaderTask descndTask=new IMAvatarDownloaderTask(mContext, url, avatarId);
					descndTask.setOperationListener(descThread);
					// The thread-pool executor lets several avatar downloads run in parallel
					// instead of queuing on AsyncTask's serial default.
					descndTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new Void[]{});
				}
			}
		}
	}
	
	/**
	 * Checks the cache first, then local storage, caching only a non-null bitmap; if neither has
	 * the image, the view keeps whatever it already shows.
	 */
	public static void setDefineAvatar(String avatarName,ImageView avatarIcon){

		Bitmap avatarImage=ImageCache.getInstance().get(avatarName);
		if(avatarImage==null){
			avatarImage=AvatarHelper.getOnlineAvatarFromSd(avatarName);
			if(avatarImage!=null)ImageCache.getInstance().put(avatarName, avatarImage);
		}
		if(avatarImage!=null)avatarIcon.setImageBitmap(avatarImage);
	}
	
	
	class ViewHolder {

		ImageView icon_avatar;
        TextView name;
        TextView info;
        TextView from;
        TextView addFriends;
        TextView eventStatus;
        TextView sendDate;

        public ViewHolder(View view) {
            view.setTag(this);
        }
	}
	

}
