package com.ixmelor.smartfront.chat.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixmelor.android.utils.DateUtils;
import com.ixmelor.android.utils.StringUtils;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.chat.smack.ChatContact;
import com.ixmelor.smartfront.chat.smack.ChatConversation;
import com.ixmelor.smartfront.chat.smack.ChatMessage;
import com.ixmelor.smartfront.chat.util.AvatarHelper;
import com.ixmelor.smartfront.chat.util.ChatDBHelper;
import com.ixmelor.smartfront.chat.util.ChatEmHelper;
import com.ixmelor.smartfront.chat.util.IMAvatarDownloaderTask;
import com.ixmelor.smartfront.chat.util.IMFileOperationCallback;
import com.ixmelor.smartfront.chat.util.IMSessionManager;
import com.ixmelor.smartfront.chat.util.ImageCache;
import com.ixmelor.smartfront.contact.adapter.FriendEventListAdapter;
import com.ixmelor.smartfront.view.MyCircleImageView;
import com.ixmelor.smartfront.view.swipelistview.HeaderSwipeListView;

import java.util.List;

public class ConverListAdapter extends BaseAdapter implements HeaderSwipeListView.HeaderAdapter {

	private List<ChatConversation> conlist;

	private Context context;

	private LayoutInflater inflater;

	/**
	 * Bound to the looper of the thread that builds the adapter. The list is swapped only in
	 * handleMessage, and then the list view is notified.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Replaces the whole list with what refresh() loaded. A null list shows as an empty
			// list through getCount.
			conlist = (List<ChatConversation>) msg.obj;
			notifyDataSetChanged();
		}

	};

	private ChatDBHelper dbHelper;

	public ConverListAdapter(Context context) {
		this.dbHelper = ChatDBHelper.getInstant(context);
		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows, so the list view can render before the first refresh
		// completes.
		return conlist == null ? 0 : conlist.size();
	}

	@Override
	public ChatConversation getItem(int position) {
		// Returns null while the list is null or empty. Otherwise position must lie within the
		// list size.
		return conlist == null || conlist.size() == 0 ? null : conlist
				.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ChatConversation conver = conlist.get(position);
		ChatContact contact = conver.getOpposite();
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.recent_chat_list_item, parent,
					false);
			holder = buliderHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The background is set in both branches because rows are recycled. A pinned row's
		// background would otherwise stay on a later row.
		if (conver.isStick()) {
			convertView
					.setBackgroundResource(R.drawable.conversation_stickview_selector);
		} else {
			convertView.setBackgroundResource(0);
		}
		// Group and single chats use one name colour and every other chat type uses another. Both
		// branches set it, so recycled rows never keep the wrong colour.
		if (contact.getChatType() == ChatMessage.ChatType.GroupChat.getDes()
				|| contact.getChatType() == ChatMessage.ChatType.Chat.getDes()) {
			holder.nameView.setTextColor(context.getResources().getColor(
					R.color.list_item_top_color));
		} else {
			holder.nameView.setTextColor(context.getResources().getColor(
					R.color.number_color));
		}
		if (contact != null) {
			String name = contact.getUsername();
			String newContent = conver.getNewestMsgContent();
			// In group chats the preview is prefixed with the sender's name, giving for example
			// "name:hello". The prefix is added only when a newest sender id is stored.
			if (contact.getChatType() == ChatMessage.ChatType.GroupChat.getDes()
					&& conver.getNewestSenderId() != null) {
				newContent = dbHelper.getNameFromUid(conver.getNewestSenderId())
						+ ":" + newContent;
			}
			String newTime = DateUtils
					.rebuildChatListTime(conver.getNewestMsgTime());
			int unReadCount = conver.getUnreadMsgCount();
			final String uid = contact.getUid();
			if (ChatMessage.ContentType.OBJECT.equals(conver
					.getContentType())) {
				if ("email".equals(uid)) {
					if (StringUtils.hasText(newContent)) {
						newContent = newContent.replace("[邮件]", "");
					}
				} else if ("meeting".equals(uid)) {
					if (StringUtils.hasText(newContent)) {
						newContent = newContent.replace("[会议通知]", "");
					}
				}
			}
			// A conversation whose uid equals the user's own IM uid is shown with a fixed title
			// here and a computer icon further down.
			if (uid.equals(IMSessionManager.getIMUid(context))) {
				holder.nameView.setText("我的桌面端");
			} else if (StringUtils.hasText(name)) {
				holder.nameView.setText(name);
			} else {
				holder.nameView.setText(contact.getUid());
			}
			holder.recentMsgView.setText(ChatEmHelper
					.convertNormalStringToSpannableString(context, newContent,
							true));
			holder.recentTimeView.setText(newTime);
			// Zero unread hides the badge. Any other count shows it, so a recycled row never keeps
			// an old count.
			if (unReadCount == 0) {

				holder.unReadCountView.setVisibility(View.GONE);
			} else {
				holder.unReadCountView.setVisibility(View.VISIBLE);
				holder.unReadCountView.setText(String.valueOf(conver
						.getUnreadMsgCount()));
			}
			if (uid.equals(IMSessionManager.getIMUid(context))) {
				holder.icon_avatar
						.setImageResource(R.drawable.image_devicecomputer_blue);
			} else {
				int chatType = contact.getChatType();
				FriendEventListAdapter.handleAvatar(contact.getAvatar(),
						holder.icon_avatar, chatType, context);
			}
		}

		return convertView;
	}

	private static class ViewHolder {
		MyCircleImageView icon_avatar;
		TextView nameView;
		TextView recentMsgView;
		TextView recentTimeView;
		TextView unReadCountView;
		ImageView onlineStatus;
	}

	private ViewHolder buliderHolder(View convertView) {
		ViewHolder holder = new ViewHolder();
		holder.icon_avatar = (MyCircleImageView) convertView
				.findViewById(R.id.icon_avatar);
		holder.nameView = (TextView) convertView
				.findViewById(R.id.recent_list_item_name);
		holder.recentMsgView = (TextView) convertView
				.findViewById(R.id.recent_list_item_msg);
		holder.recentTimeView = (TextView) convertView
				.findViewById(R.id.recent_list_item_time);
		holder.unReadCountView = (TextView) convertView
				.findViewById(R.id.unreadmsgcount);
		holder.onlineStatus = (ImageView) convertView
				.findViewById(R.id.recent_list_item_status);
		return holder;
	}

	/**
	 * Loads conversations off the main thread and hands the result to handler. Only the first 20
	 * are kept; for example, 35 stored conversations show as 20.
	 */
	public void refresh() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				List<ChatConversation> conlist = dbHelper
						.getAllConversations();
				if (conlist != null && conlist.size() > 20) {
					conlist = conlist.subList(0, 20);
				}
				Message msg = handler.obtainMessage(0, conlist);
				handler.sendMessage(msg);
			}
		}).start();

	}

	@Override
	public int getHeaderState(int position, int top) {
		return 0;
	}

	@Override
	public void configureHeader(View header, int position, int alpha) {
	}

	/**
	 * The default avatar is set first so a recycled row shows a placeholder, not the previous
	 * row's picture, while a custom avatar is loaded or downloaded.
	 */
	private void handleAvatar(String avatarId, ViewHolder holder, int chatType) {
		// 没有头像设置默认
		if (chatType == ChatMessage.ChatType.GroupChat.getDes()) {
			holder.icon_avatar.setImageResource(R.drawable.login_defalt_club_avatar);
		} else {
			holder.icon_avatar.setImageResource(R.drawable.login_default_avatar);
		}
		if (avatarId != null) {
			String[] defaultAvatars = AvatarHelper
					.getDefaultAvatarArray(avatarId);
			// 如果是默认头像
			if (defaultAvatars != null) {
				String str = defaultAvatars[0];
				Bitmap bitmap = ImageCache.getInstance().get(str);
				if (bitmap == null) {
					bitmap = AvatarHelper.getAssetsAvatar(context, str);
					ImageCache.getInstance().put(str, bitmap);
				}
				holder.icon_avatar.setImageBitmap(bitmap);
			} else {
				// 用户自定义头像
				if (AvatarHelper.checkCustomAvatarExists(avatarId)) {
					setDefineAvatar(avatarId, holder);
				} else {
					// 当本地没有头像的时候就去下载
					String url = AvatarHelper.getAvatarRemotePath(avatarId);
					IMFileOperationCallback callback = new IMFileOperationCallback() {

						@Override
						public void onPreExcute() {

						}

						@Override
						public void onSuccess(String resultMsg) {
							setDefineAvatar(avatarId, holder);
						}

						@Override
						public void onError(String errMsg) {

						}

						@Override
						public void onProgress(int progress) {

						}
					};
					IMAvatarDownloaderTask task = new IMAvatarDownloaderTask(
							context, url, avatarId);
					task.setOperationListener(callback);
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
		}
	}

	/**
	 * Only non-null bitmaps are cached and applied. If the file cannot be read, the default avatar
	 * set earlier stays.
	 */
	private void setDefineAvatar(String avatarId, ViewHolder holder) {
		Bitmap bitmap = ImageCache.getInstance().get(avatarId);
		if (bitmap == null) {
			bitmap = AvatarHelper.getOnlineAvatarFromSd(avatarId);
			if (bitmap != null) {
				ImageCache.getInstance().put(avatarId, bitmap);
			}
		}
		if (bitmap != null) {
			holder.icon_avatar.setImageBitmap(bitmap);
		}
	}
}
