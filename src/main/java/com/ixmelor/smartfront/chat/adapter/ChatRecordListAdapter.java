/*
 * Backs a chat screen's message list: it loads a conversation's messages from the chat database,
 * keeps them in a working list and shows a sorted copy as one row per message. refresh() queries
 * on a background thread and passes the result to handler, which runs on the thread that built the
 * adapter. Callers then add, edit or remove messages in the working list under mListLock. The
 * overridden notifyDataSetChanged() removes duplicates, sorts, copies the result into the
 * displayed list and redraws, so a change shows only after that call. getView() chooses a layout
 * from the content type and direction, and one handler per kind fills the row and wires its
 * clicks.
 */
package com.ixmelor.smartfront.chat.adapter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixmelor.android.agents.ContextLogonManager;
import com.ixmelor.android.myentity.PublicNumber;
import com.ixmelor.android.utils.DateUtils;
import com.ixmelor.android.utils.FileUtils;
import com.ixmelor.android.utils.MathUtil;
import com.ixmelor.android.utils.StringUtils;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.chat.activity.ChatActivity;
import com.ixmelor.smartfront.chat.activity.LocationActivity;
import com.ixmelor.smartfront.chat.messagebody.NormalFileMessageBody;
import com.ixmelor.smartfront.chat.messagebody.VoiceMessageBody;
import com.ixmelor.smartfront.chat.smack.ChatMessage;
import com.ixmelor.smartfront.chat.smack.ChatMessage.ChatType;
import com.ixmelor.smartfront.chat.smack.ChatMessage.ContentType;
import com.ixmelor.smartfront.chat.smack.ChatMessage.Direct;
import com.ixmelor.smartfront.chat.smack.ChatMessage.Status;
import com.ixmelor.smartfront.chat.smack.ChatUserInfo;
import com.ixmelor.smartfront.chat.smack.Content;
import com.ixmelor.smartfront.chat.util.ChatDBHelper;
import com.ixmelor.smartfront.chat.util.ChatEmHelper;
import com.ixmelor.smartfront.chat.util.ChatPicHelper;
import com.ixmelor.smartfront.chat.util.IMConstants;
import com.ixmelor.smartfront.chat.util.IMFileManager;
import com.ixmelor.smartfront.chat.util.ImageCache;
import com.ixmelor.smartfront.chat.util.VoicePlayClickListener;
import com.ixmelor.smartfront.chat.view.ChatFilePlatView;
import com.ixmelor.smartfront.chat.view.ContextMenu;
import com.ixmelor.smartfront.chat.view.ShowBigImageActivity;
import com.ixmelor.smartfront.contact.ContactDetail;
import com.ixmelor.smartfront.contact.Employee;
import com.ixmelor.smartfront.contact.adapter.FriendEventListAdapter;
import com.ixmelor.smartfront.publicnumber.view.FirstNewsContentView;
import com.ixmelor.smartfront.publicnumber.view.ForwardNewsView;
import com.ixmelor.smartfront.publicnumber.view.NewsContentView;
import com.ixmelor.smartfront.publicnumber.view.ObjectView;
import com.ixmelor.smartfront.publicnumber.view.SingleNewsContentView;
import com.ixmelor.smartfront.view.MyCircleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ChatRecordListAdapter extends BaseAdapter {

	/**
	 * View type ids passed to ListView. BaseAdapter needs every value from getItemViewType to lie
	 * in 0 to getViewTypeCount()-1, so they must stay below mViewTypeCount. getLayoutIdByViewType
	 * matches on the same numbers as bare literals, so renumbering one means editing that switch
	 * too.
	 */
	private static final int VIEWTYPE_TXT_RECEVICE = 2;
	private static final int VIEWTYPE_TXT_SEND = 1;
	private static final int VIEWTYPE_IMAGE_SEND = 0;
	private static final int VIEWTYPE_FILE_SEND = 3;
	private static final int VIEWTYPE_FILE_RECEVICE = 4;
	private static final int VIEWTYPE_VOICE_SEND = 5;
	private static final int VIEWTYPE_VOICE_RECEVICE = 6;
	private static final int VIEWTYPE_NEWS_APP = 7;
	private static final int VIEWTYPE_NEWS_RECEVICE = 8;
	private static final int VIEWTYPE_NEWS_SEND = 9;
	private static final int VIEWTYPE_LOCATION_SEND = 11;
	private static final int VIEWTYPE_LOCATION_RECEVICE = 12;
	private static final int VIEWTYPE_NOTIFY = 14;
	private static final int VIEWTYPE_SENDMSG_AUTHORERROR = 13;
	private static final int VIEWTYPE_IMAGE_RECEVICE = 10;

	/**
	 * Returned by getViewTypeCount. It equals the fifteen constants above, ids 0 to 14, so a new
	 * view type needs this raised.
	 */
	private int mViewTypeCount = 15;

	/**
	 * Working list. Every mutating method changes this one under mListLock, and it stays unsorted
	 * until the next notifyDataSetChanged().
	 */
	private List<ChatMessage> mChatMessagesTemp = new ArrayList<>();
	/**
	 * Snapshot that getCount, getItem and getView read. Only notifyDataSetChanged() rebuilds it,
	 * so rows stay stable while the working list changes.
	 */
	private List<ChatMessage> mChatMessages = new ArrayList<>();
	private int conversationType = 0;
	/**
	 * Width in pixels for app news views, used to make news images half as tall. For example, a
	 * 1080 px screen where dip2px(31) gives 93 yields 987, so images are 493 px tall after integer
	 * division.
	 */
	private int mNewsViewWidth = 0;
	private ChatActivity mContext;
	private OnDataLoadedListener mDataLoadedListener;
	private ChatDBHelper dbHelper;
	private String oppositeId;

	public ChatRecordListAdapter(ChatActivity context, String userId,
			int conversationType) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Screen width minus a 31 dp margin, computed once here, so later configuration changes do
		// not update it.
		mNewsViewWidth = dm.widthPixels - MathUtil.dip2px(context, 31);
		mContext = context;
		this.oppositeId = userId;
		this.conversationType = conversationType;
		dbHelper = ChatDBHelper.getInstant(context);
	}

	/**
	 * Guards both message lists. handler, notifyDataSetChanged and every public mutator take it,
	 * so the background loader's results never mix with a half-done change.
	 */
	private Object mListLock = new Object();

	/**
	 * 数据变化需要同步
	 */
	public ChatMessage getMinMsgIdInList() {
		// Scans in list order and returns the first message whose status equals SUCCESS, or null
		// if there is none. The order is ChatMessage's natural order only right after
		// notifyDataSetChanged(); anything added since sits unsorted at the end.
		synchronized (mListLock) {
			ChatMessage minMsg = null;
			if (mChatMessagesTemp != null && mChatMessagesTemp.size() > 0) {
				for (ChatMessage msg : mChatMessagesTemp) {
					if (msg.getStatus() == Status.SUCCESS.getDes()) {
						minMsg = msg;
						break;
					}
				}
			}
			return minMsg;
		}
	}

	/**
	 * Returns the second SUCCESS message in list order. With one successful message it returns
	 * that one, and with none it returns null. Example: statuses [FAIL, SUCCESS a, SUCCESS b,
	 * SUCCESS c] give b, and [FAIL, SUCCESS a] give a.
	 */
	public ChatMessage getSecMinMsgIdInList() {
		synchronized (mListLock) {
			ChatMessage secMinMsg = null;
			// Collects only successful messages, so failed or pending ones never count toward
			// "second".
			List<ChatMessage> validList = new ArrayList<>();
			if (mChatMessagesTemp != null && mChatMessagesTemp.size() != 0) {
				for (ChatMessage chatMessage : mChatMessagesTemp) {
					if (chatMessage.getStatus() == Status.SUCCESS.getDes()) {
						validList.add(chatMessage);
					}
				}
				if (validList != null && validList.size() != 0) {
					if (validList.size() > 1) {
						secMinMsg = validList.get(1);
					} else {
						secMinMsg = validList.get(0);
					}
				}
			}
			return secMinMsg;
		}

	}

	/**
	 * One listener at most; a later call replaces the previous one.
	 */
	public void setOnDataLoadedListener(OnDataLoadedListener listener) {
		mDataLoadedListener = listener;
	}

	/**
	 * Runs the two database queries off the calling thread and hands the result to handler. With
	 * no lock held during the query, the list can change meanwhile, and the result is merged on
	 * arrival.
	 */
	public void refresh() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Looks up the conversation id for the other party and conversation type, then
				// loads its messages with a null anchor id.
				long conversationId = dbHelper.findConversationId(oppositeId,
						conversationType, null);
				List<ChatMessage> chatMessages = dbHelper
						.getMsgBeforeSpecialId(conversationId, null, false);
				// What = 0 is the only message this handler gets, and obj carries the loaded
				// List<ChatMessage>.
				Message message = handler.obtainMessage(0, chatMessages);
				handler.sendMessage(message);
			}
		}).start();
	}

	/**
	 * Created with the no-argument constructor while the adapter is built, so it binds to that
	 * thread's Looper. The adapter must therefore be built on a thread with a Looper, normally the
	 * UI thread, for handleMessage to touch views.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			@SuppressWarnings("unchecked")
			List<ChatMessage> chatMessages = (List<ChatMessage>) msg.obj;
			synchronized (mListLock) {
				// Appends instead of replacing. If refresh() runs twice, the repeated messages are
				// dropped in notifyDataSetChanged() through ChatMessage's equals/hashCode.
				mChatMessagesTemp.addAll(chatMessages);
			}
			// Rebuilds the displayed list before the listener is told, so completeDataLoad sees
			// the new rows.
			notifyDataSetChanged();
			if (mDataLoadedListener != null) {
				mDataLoadedListener.completeDataLoad();
			}
		};
	};

	/**
	 * Every list change becomes visible here. It dedupes the working list, sorts it, copies it
	 * into mChatMessages and then asks ListView to redraw, all inside the lock so a background
	 * merge cannot interleave.
	 */
	public void notifyDataSetChanged() {
		synchronized (mListLock) {
			// A LinkedHashSet keeps the first of several equal messages in its original position
			// and drops the later ones.
			Set<ChatMessage> set = new LinkedHashSet<>();
			set.addAll(mChatMessagesTemp);
			mChatMessagesTemp.clear();
			mChatMessagesTemp.addAll(set);
			// Uses ChatMessage's natural ordering through Collections.sort, which is stable, so
			// equal-ranked messages keep their relative order.
			Collections.sort(mChatMessagesTemp);
			mChatMessages.clear();
			mChatMessages.addAll(mChatMessagesTemp);
			super.notifyDataSetChanged();
		}
	}

	/**
	 * Adds a single message and applies it when it is an edit or delete event. The returned index
	 * is in the unsorted working list and may differ from the row position until
	 * notifyDataSetChanged() runs. If an equal message is already present, indexOf returns the
	 * earlier copy.
	 */
	public int onNewMsgComing(ChatMessage newMsg) {
		synchronized (mListLock) {
			if (mChatMessagesTemp == null) {
				mChatMessagesTemp = new ArrayList<>();
			}
			mChatMessagesTemp.add(newMsg);
			updateMessage(newMsg);
			return mChatMessagesTemp.indexOf(newMsg);
		}
	}

	/**
	 * Adds a batch and applies each event in turn. The return value is the batch size, counting
	 * events and duplicates that will later be dropped.
	 */
	public int addHistoryMsgs(List<ChatMessage> newMsgs) {
		synchronized (mListLock) {
			if (mChatMessagesTemp == null) {
				mChatMessagesTemp = new ArrayList<>();
			}
			mChatMessagesTemp.addAll(newMsgs);
			for (ChatMessage message : newMsgs) {
				updateMessage(message);
			}
			// Returns newMsgs.size(), not the number of rows added, because duplicates collapse
			// only on the next notifyDataSetChanged().
			return newMsgs.size();
		}
	}

	/**
	 * Appends a batch and applies its events, then returns the last index of the working list.
	 * Example: 10 stored messages plus 5 new return 14; an empty batch into an empty list returns
	 * -1.
	 */
	public int addNewMsgs(List<ChatMessage> messages) {
		synchronized (mListLock) {
			if (messages != null && messages.size() >= 20) {
			}
			if (mChatMessagesTemp == null) {
				mChatMessagesTemp = new ArrayList<>();
			}
			mChatMessagesTemp.addAll(messages);
			for (ChatMessage message : messages) {
				updateMessage(message);
			}
			return mChatMessagesTemp.size() - 1;
		}

	}

	/**
	 * 更新消息
	 * 
	 * @param message
	 */
	private void updateMessage(ChatMessage message) {
		// Callers already hold mListLock, because this method iterates and may remove from the
		// working list. Only EVENT messages with a content act: they target the first stored
		// message whose msgId equals content.im_messageid.
		Content content = message.getsingleContent();
		if (content != null
				&& ChatMessage.ContentType.EVENT.equals(message.getContentType())) {
			String beModifyMsgId = content.im_messageid;
			String eventId = content.event_id;
			// Uses an explicit Iterator so the "101" case can remove while iterating without a
			// ConcurrentModificationException.
			Iterator<ChatMessage> iterator = mChatMessagesTemp.iterator();
			while (iterator.hasNext()) {
				ChatMessage beModifyMsg = iterator.next();
				// Stops at the first match, so of several messages sharing an id, only the
				// earliest in list order changes. Event ids other than "100" and "101" leave the
				// target untouched.
				if (beModifyMsgId.equals(beModifyMsg.getMsgId())) {
					// 修改消息内容
					if ("100".equals(eventId)) {
						beModifyMsg.setContent(content.data);
					} // 删除消息
					else if ("101".equals(eventId)) {
						iterator.remove();
					}
					break;
				}
			}
		}
	}

	/**
	 * Finds the stored copy by equals and copies status, server message id and time onto it. The
	 * list is not re-sorted here, so a changed time moves the row only after
	 * notifyDataSetChanged().
	 */
	public void messageStatusChange(ChatMessage message) {
		synchronized (mListLock) {
			if (mChatMessagesTemp != null) {
				// When equals fails to match, for example because the message was never added or
				// was already removed, nothing changes.
				int index = mChatMessagesTemp.indexOf(message);
				if (index != -1) {
					ChatMessage beModifyMsg = mChatMessagesTemp.get(index);
					beModifyMsg.setStatus(message.getStatus());
					beModifyMsg.setMsgId(message.getMsgId());
					beModifyMsg.setMsgTime(message.getMsgTime());
				}
			}
		}
	}

	/**
	 * Loads from the local database the messages before minMsg's id and merges them as history,
	 * returning how many were found or 0 when the query returns null. minMsg must be non-null.
	 * Both queries run on the caller's thread with mListLock held.
	 */
	public int onHistoryMsgComeInLocal(ChatMessage minMsg) {
		synchronized (mListLock) {
			int size = 0;
			long conversationId = dbHelper.findConversationId(oppositeId,
					conversationType, null);
			List<ChatMessage> localHistorys = dbHelper.getMsgBeforeSpecialId(
					conversationId, minMsg.getMsgId(), false);
			if (localHistorys != null) {
				// Goes through addHistoryMsgs, so any edit or delete events in the loaded page
				// apply to messages already in the list.
				this.addHistoryMsgs(localHistorys);
				size = localHistorys.size();
			}
			return size;
		}
	}

	/**
	 * Removes only the first equal message from the working list; the row disappears at the next
	 * notifyDataSetChanged().
	 */
	public void removeMessage(ChatMessage message) {
		synchronized (mListLock) {
			if (mChatMessagesTemp != null) {
				mChatMessagesTemp.remove(message);
			}
		}
	}

	@Override
	public int getCount() {
		// Counts the displayed snapshot, not the working list, so it matches what getItem can
		// return.
		return mChatMessages != null ? mChatMessages.size() : 0;
	}

	@Override
	public ChatMessage getItem(int position) {
		return mChatMessages.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the id, so ids are not stable across inserts.
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// A message flagged authorError gets the error row whatever its content. Otherwise the
		// content type chooses the kind and the direction chooses send or receive. Any direction
		// other than SEND counts as received.
		int viewType = VIEWTYPE_TXT_SEND;
		ChatMessage message = getItem(position);
		// Checked first, so an author error outranks image, file or any other type.
		if (message.authorError) {
			viewType = VIEWTYPE_SENDMSG_AUTHORERROR;
		} else {
			String msgType = message.getContentType();
			int direct = message.direct;
			// IMG, FILE and VOICE are tested before isThirdMsg(), so a third-party message of
			// those types still gets the plain image, file or voice row.
			if (ContentType.IMG.equals(msgType)) {
				viewType = direct == Direct.SEND.getDes() ? VIEWTYPE_IMAGE_SEND
						: VIEWTYPE_IMAGE_RECEVICE;
			} else if (ContentType.FILE.equals(msgType)) {
				viewType = direct == Direct.SEND.getDes() ? VIEWTYPE_FILE_SEND
						: VIEWTYPE_FILE_RECEVICE;
			} else if (ContentType.VOICE.equals(msgType)) {
				viewType = direct == Direct.SEND.getDes() ? VIEWTYPE_VOICE_SEND
						: VIEWTYPE_VOICE_RECEVICE;
			} else if (message.isThirdMsg()) {
				// Third-party messages received in an app conversation use the full-width news row
				// without an avatar. Sent ones get the send row, and all other received ones the
				// receive row.
				viewType = conversationType == ChatType.AppChat.getDes()
						&& direct == Direct.RECEIVE.getDes() ? VIEWTYPE_NEWS_APP
						: direct == Direct.SEND.getDes() ? VIEWTYPE_NEWS_SEND
								: VIEWTYPE_NEWS_RECEVICE;
			} else if (ContentType.TXT.equals(msgType)
					|| ContentType.MIX.equals(msgType)
					|| ContentType.KEY.equals(msgType)) {
				viewType = direct == Direct.SEND.getDes() ? VIEWTYPE_TXT_SEND
						: VIEWTYPE_TXT_RECEVICE;
			} else if (ContentType.LOCATION.equals(msgType)) {
				viewType = direct == Direct.SEND.getDes() ? VIEWTYPE_LOCATION_SEND
						: VIEWTYPE_LOCATION_RECEVICE;
			} else if (ContentType.EVENT.equals(msgType)) {
				// Server notifications use one centered row in both directions.
				viewType = VIEWTYPE_NOTIFY;
			} else {
				// Unknown content types fall back to text rows, and handleTxTMessage prefixes them
				// with an undefined-message label.
				viewType = direct == Direct.SEND.getDes() ? VIEWTYPE_TXT_SEND
						: VIEWTYPE_TXT_RECEVICE;
			}
		}
		return viewType;
	}

	@Override
	public int getViewTypeCount() {
		return mViewTypeCount;
	}

	/**
	 * Maps view type ids to layouts with literal case labels that repeat the VIEWTYPE_ constants'
	 * values.
	 */
	private int getLayoutIdByViewType(int viewType) {
		int layoutId = -1;
		switch (viewType) {
		case 0: // 图片发送
			layoutId = R.layout.chat_item_sent_picture;
			break;
		case 1: // 文本发送
			layoutId = R.layout.chat_item_sent_txt;
			break;
		case 2: // 文本接收
			layoutId = R.layout.chat_item_receive_txt;
			break;
		case 3: // 文件发送
			layoutId = R.layout.chat_item_sent_file;
			break;
		case 4: // 文件接收
			layoutId = R.layout.chat_item_receive_file;
			break;
		case 5: // 语音发送
			layoutId = R.layout.chat_item_sent_voice;
			break;
		case 6: // 语音接收
			layoutId = R.layout.chat_item_receive_voice;
			break;
		case 7:// 第三方消息
			layoutId = R.layout.chat_item_news;
			break;
		case 8:// 第三方消息-接收
			layoutId = R.layout.chat_item_news_recevice;
			break;
		case 9:// 第三方消息-发送
			layoutId = R.layout.chat_item_news_send;
			break;
		case 10:// 图片接收
			layoutId = R.layout.chat_item_receive_picture;
			break;
		case 11:// 位置发送
			layoutId = R.layout.chat_item_location_send;
			break;
		case 12:// 位置接收
			layoutId = R.layout.chat_item_location_recevice;
			break;
		case 13: // 发送失败
			layoutId = R.layout.chat_item_sendmsg_error;
			break;

		case 14: // 服务端通知信息接收
			layoutId = R.layout.chat_item_notify;
			break;

		// getItemViewType never returns a value outside 0 to 14, so this placeholder layout covers
		// only other callers.
		default:
			layoutId = R.layout.chat_item_undefine;
			break;
		}
		return layoutId;
	}

	/**
	 * Holds the child views found when a row is inflated. Only the fields for that row's view type
	 * are set and the rest stay null, so each handler may touch only the fields its own type
	 * fills.
	 */
	class ViewHolder {
		// 中间一块的可点击处
		View clickView;
		// 文本内容
		TextView time, content, oppsiteNameView;
		// 对方头像
		MyCircleImageView avatar;
		ImageView ivPicture, imageRereciver, msgFailStatus, iv_voice,
				iv_read_status;
		LinearLayout contentLayout;
		ChatFilePlatView fileView;
		TextView tv_voice_len;
		ProgressBar pb, imageLoadProgress;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Reuses convertView, which ListView passes only for a row of the same view type. Since
		// most types encode the direction, the sender-only or receiver-only views found at
		// inflation still exist on reuse.
		View rowView = convertView;
		final int viewType = getItemViewType(position);
		final ChatMessage message = getItem(position);
		final int come = message.getDirect();
		final ViewHolder holder;
		if (rowView == null) {
			int layoutId = getLayoutIdByViewType(viewType);
			rowView = LayoutInflater.from(mContext).inflate(layoutId, parent,
					false);
			// Stores the view type as the row's id.
			rowView.setId(viewType);
			holder = new ViewHolder();
			rowView.setTag(holder);
			// Every layout is searched for message_content. Rows that lack it leave clickView
			// null; the news rows reuse the same view as contentLayout.
			holder.clickView = rowView.findViewById(R.id.message_content);
			switch (viewType) {
			case VIEWTYPE_TXT_SEND:
			case VIEWTYPE_TXT_RECEVICE:
				holder.avatar = (MyCircleImageView) rowView
						.findViewById(R.id.iv_userhead);
				holder.content = (TextView) rowView
						.findViewById(R.id.tv_chatcontent);
				holder.time = (TextView) rowView.findViewById(R.id.datetime);
				// Received rows get only the sender-name view and sent rows only the failure icon
				// and progress bar. Later code chooses by the same direction, so it never reaches
				// a field that stayed null.
				if (come == Direct.RECEIVE.getDes())
					holder.oppsiteNameView = (TextView) rowView
							.findViewById(R.id.iv_oppositeUserName);
				else {
					holder.msgFailStatus = (ImageView) rowView
							.findViewById(R.id.msg_status);
					holder.pb = (ProgressBar) rowView
							.findViewById(R.id.pb_sending);
				}

				break;
			case VIEWTYPE_IMAGE_SEND:
			case VIEWTYPE_IMAGE_RECEVICE:
				holder.avatar = (MyCircleImageView) rowView
						.findViewById(R.id.iv_userhead);
				holder.time = (TextView) rowView.findViewById(R.id.datetime);
				holder.ivPicture = (ImageView) rowView
						.findViewById(R.id.iv_sendPicture);
				holder.imageLoadProgress = (ProgressBar) rowView
						.findViewById(R.id.progressbar);
				holder.imageRereciver = (ImageView) rowView
						.findViewById(R.id.image_rereceiver);
				if (come == Direct.RECEIVE.getDes())
					holder.oppsiteNameView = (TextView) rowView
							.findViewById(R.id.iv_oppositeUserName);
				else {
					holder.msgFailStatus = (ImageView) rowView
							.findViewById(R.id.msg_status);
					holder.pb = (ProgressBar) rowView
							.findViewById(R.id.msg_pic_progressBar);
				}
				break;
			case VIEWTYPE_FILE_SEND:
			case VIEWTYPE_FILE_RECEVICE:
				holder.avatar = (MyCircleImageView) rowView
						.findViewById(R.id.iv_userhead);
				holder.time = (TextView) rowView.findViewById(R.id.datetime);
				holder.fileView = (ChatFilePlatView) rowView
						.findViewById(R.id.chatfilePaltView);
				if (come == Direct.RECEIVE.getDes())
					holder.oppsiteNameView = (TextView) rowView
							.findViewById(R.id.iv_oppositeUserName);
				else {
					holder.msgFailStatus = (ImageView) rowView
							.findViewById(R.id.msg_status);
					holder.pb = (ProgressBar) rowView
							.findViewById(R.id.msg_file_progressBar);
				}
				break;

			case VIEWTYPE_VOICE_SEND:
			case VIEWTYPE_VOICE_RECEVICE:
				holder.avatar = (MyCircleImageView) rowView
						.findViewById(R.id.iv_userhead);
				holder.time = (TextView) rowView.findViewById(R.id.datetime);
				holder.iv_voice = ((ImageView) rowView
						.findViewById(R.id.iv_voice));
				holder.tv_voice_len = (TextView) rowView
						.findViewById(R.id.tv_length);
				if (come == Direct.RECEIVE.getDes()) {
					holder.oppsiteNameView = (TextView) rowView
							.findViewById(R.id.iv_oppositeUserName);
					holder.iv_read_status = (ImageView) rowView
							.findViewById(R.id.iv_unread_voice);
				} else {
					holder.msgFailStatus = (ImageView) rowView
							.findViewById(R.id.msg_status);
					holder.pb = (ProgressBar) rowView
							.findViewById(R.id.msg_file_progressBar);
				}

				break;
			case VIEWTYPE_NEWS_APP:
				holder.time = (TextView) rowView.findViewById(R.id.datetime);
				holder.contentLayout = (LinearLayout) rowView
						.findViewById(R.id.message_content);
				break;
			case VIEWTYPE_NEWS_RECEVICE:
			case VIEWTYPE_NEWS_SEND:
				holder.avatar = (MyCircleImageView) rowView
						.findViewById(R.id.iv_userhead);
				holder.time = (TextView) rowView.findViewById(R.id.datetime);
				holder.contentLayout = (LinearLayout) rowView
						.findViewById(R.id.message_content);
				if (come == Direct.RECEIVE.getDes())
					holder.oppsiteNameView = (TextView) rowView
							.findViewById(R.id.iv_oppositeUserName);
				else {
					holder.msgFailStatus = (ImageView) rowView
							.findViewById(R.id.msg_status);
					holder.pb = (ProgressBar) rowView
							.findViewById(R.id.msg_pic_progressBar);
				}
				break;

			case VIEWTYPE_LOCATION_RECEVICE:
			case VIEWTYPE_LOCATION_SEND:
				holder.avatar = (MyCircleImageView) rowView
						.findViewById(R.id.iv_userhead);
				holder.time = (TextView) rowView.findViewById(R.id.datetime);
				holder.content = (TextView) rowView
						.findViewById(R.id.location_address);
				if (come == Direct.RECEIVE.getDes())
					holder.oppsiteNameView = (TextView) rowView
							.findViewById(R.id.iv_oppositeUserName);
				else {
					holder.msgFailStatus = (ImageView) rowView
							.findViewById(R.id.msg_status);
					holder.pb = (ProgressBar) rowView
							.findViewById(R.id.msg_file_progressBar);
				}
				break;
			case VIEWTYPE_NOTIFY:
				holder.time = (TextView) rowView.findViewById(R.id.datetime);
				holder.content = (TextView) rowView
						.findViewById(R.id.tv_chatcontent);
				break;
			case VIEWTYPE_SENDMSG_AUTHORERROR:

				break;
			default:
				holder.time = (TextView) rowView.findViewById(R.id.datetime);
				break;
			}
		} else {
			holder = (ViewHolder) rowView.getTag();
		}
		// Author-error rows have no bound fields, so they are returned as inflated with no time,
		// avatar or padding set.
		if (viewType == VIEWTYPE_SENDMSG_AUTHORERROR)
			return rowView;
		// Bottom padding must be set on every bind because rows are recycled. The last row gets
		// four times the normal gap. Example: if dip2px(6) gives 18 px, the last row gets 72 px
		// and the others 18 px.
		final int dp6 = MathUtil.dip2px(mContext, 6);
		int dpb = rowView.getPaddingTop();
		int dpl = rowView.getPaddingLeft();
		int dpr = rowView.getPaddingRight();
		if (position == getCount() - 1) {
			rowView.setPadding(dpl, dpb, dpr, dp6 * 4);
		} else {
			int s = rowView.getPaddingBottom();
			if (s != dp6) {
				rowView.setPadding(dpl, dpb, dpr, dp6);
			}
		}
		// 设置头像
		if (viewType != VIEWTYPE_NEWS_APP && viewType != VIEWTYPE_NOTIFY) {
			// App news and notification rows have no avatar view, so they skip this block.
			if (message.direct == Direct.SEND.getDes()) {
				setMyhead(holder);
			} else {
				String otherUid = message.getSender();
				String senderName = message.getSenderName();
				// Only group chats show the sender's name, using the message's sender name first
				// and the name stored for the uid as fallback. Other chats hide the name view.
				if (conversationType == ChatType.GroupChat.getDes()) {
					if (StringUtils.hasText(senderName)) {
						holder.oppsiteNameView.setText(senderName);
					} else {
						holder.oppsiteNameView.setText(dbHelper
								.getNameFromUid(otherUid));
					}
					holder.oppsiteNameView.setVisibility(View.VISIBLE);
				} else {
					holder.oppsiteNameView.setVisibility(View.GONE);
				}
				setOtherHead(otherUid, holder, conversationType);
			}

		}
		// 显示时间
		if (position == 0 || viewType == VIEWTYPE_NEWS_APP
				|| viewType == VIEWTYPE_NOTIFY) {
			// The first row, app news and notifications always show their time. Other rows show it
			// only when DateUtils.isCloseEnough says the previous message is far enough away in
			// time.
			holder.time.setText(DateUtils.rebuildChatTime(message.getMsgTime()));
			holder.time.setVisibility(View.VISIBLE);
		} else {
			// Reads the previous message from the displayed snapshot, which is sorted, so the gap
			// is measured against the row shown directly above.
			ChatMessage previousMessage = getItem(position - 1);
			// 两条消息时间离得如果稍长，显示时间
			if (DateUtils.isCloseEnough(message.getMsgTime(),
					previousMessage.getMsgTime())) {
				holder.time.setVisibility(View.GONE);
			} else {
				holder.time.setText(DateUtils.rebuildChatTime(message
						.getMsgTime()));
				holder.time.setVisibility(View.VISIBLE);
			}
		}
		// Dispatches to one handler per message kind. The holder was built for this same view
		// type, so each handler finds the fields it needs.
		ViewHolder convertHolder = holder;
		switch (viewType) {
		case VIEWTYPE_IMAGE_SEND:
		case VIEWTYPE_IMAGE_RECEVICE:
			handPicMessage(message, convertHolder, position);
			break;
		case VIEWTYPE_TXT_SEND:
		case VIEWTYPE_TXT_RECEVICE:
			handleTxTMessage(message, convertHolder, position);
			break;
		case VIEWTYPE_VOICE_SEND:
		case VIEWTYPE_VOICE_RECEVICE:
			handleVoiceMessage(message, convertHolder, position);
			break;
		case VIEWTYPE_FILE_SEND:
		case VIEWTYPE_FILE_RECEVICE:
			handleFileMessage(message, convertHolder, position);
			break;
		case VIEWTYPE_NEWS_APP:
			handleAppNewsMessage(message, convertHolder, position);
			break;
		case VIEWTYPE_NEWS_RECEVICE:
		case VIEWTYPE_NEWS_SEND:
			handleNewsMessage(message, convertHolder, position);
			break;
		case VIEWTYPE_LOCATION_SEND:
		case VIEWTYPE_LOCATION_RECEVICE:
			handLocationMsg(message, convertHolder, position);
			break;
		case VIEWTYPE_NOTIFY:
			// Notifications show their content's description, or an empty text when the message
			// has no content.
			String messageContent = "";
			Content content = message.getsingleContent();
			if (content != null) {
				messageContent = content.description;
			}
			convertHolder.content.setText(messageContent);
			break;
		}
		return rowView;
	}

	/**
	 * Binds the avatar for messages sent by the logged-in user. In a conversation with oneself it
	 * shows a fixed device icon. Otherwise tapping opens the user's contact detail and the picture
	 * comes from the stored IM user info.
	 */
	private void setMyhead(final ViewHolder holder) {
		String uid = ContextLogonManager.get(mContext).getLoggedUser()
				.getUid();
		// 发给自己的消息
		if (oppositeId.equals(uid)) {
			holder.avatar.setImageResource(R.drawable.image_devicemobile_blue);
		} else {
			holder.avatar.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// When the uid is missing from the employee table, a bare Employee with only
					// the uid and isWorkFriend=false is passed instead, so the detail screen still
					// opens.
					Employee employee = dbHelper.getEmployeeByUid(uid);
					if (employee == null) {
						employee = new Employee();
						employee.setUid(uid);
						employee.isWorkFriend = false;
					}
					ContactDetail.handAction(mContext, employee, true, true);
				}
			});

			// With no stored IM user info, the avatar image is left as it was.
			ChatUserInfo userInfo = dbHelper.getIMUserInfoByUid(uid);
			if (userInfo != null) {
				FriendEventListAdapter.handleAvatar(userInfo.getAvatarStr(),
						holder.avatar, ChatType.Chat.getDes(), mContext);
			}
		}
	}

	/**
	 * Binds the avatar of a received message's sender. isGroup holds the conversation type, not a
	 * boolean.
	 */
	private void setOtherHead(final String otherId, final ViewHolder holder,
			final int isGroup) {
		String uid = ContextLogonManager.get(mContext).getLoggedUser()
				.getUid();
		// 与自己的会话
		if (oppositeId.equals(uid)) {
			holder.avatar
					.setImageResource(R.drawable.image_devicecomputer_blue);
		} else {
			holder.avatar.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Employee employee = dbHelper.getEmployeeByUid(otherId);
					// The last argument to handAction is true for every conversation type except
					// group chat.
					boolean isEnableWorkF = isGroup != ChatType.GroupChat
							.getDes();
					if (employee == null) {
						employee = new Employee();
						employee.setUid(otherId);
						employee.isWorkFriend = false;
					}
					ContactDetail.handAction(mContext, employee, true,
							isEnableWorkF);
				}
			});
			// App conversations take the public number's logo and all others the IM user's avatar
			// string. avatarId stays null when neither record exists, and that null goes to
			// handleAvatar.
			String avatarId = null;
			if (isGroup == ChatType.AppChat.getDes()) {
				PublicNumber number = dbHelper.getAppByUid(otherId);
				if (number != null) {
					avatarId = number.logo;
				}
			} else {
				ChatUserInfo userInfo = dbHelper.getIMUserInfoByUid(otherId);
				if (userInfo != null) {
					avatarId = userInfo.getAvatarStr();
				}
			}
			FriendEventListAdapter.handleAvatar(avatarId, holder.avatar,
					ChatType.Chat.getDes(), mContext);
		}
	}

	/**
	 * Shows the location title, falling back to the raw message content, opens the map on tap and
	 * opens ContextMenu on long press.
	 */
	private void handLocationMsg(final ChatMessage message,
			final ViewHolder holder, final int position) {
		String messageContent = message.getContent();
		final Content content = message.getsingleContent();
		if (content != null) {
			messageContent = content.title;
		}
		holder.content.setText(messageContent);
		// Does nothing on tap when the message has no parsed content, because longitude and
		// latitude come from it.
		holder.clickView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (content != null) {
					LocationActivity.handAction(content.lon, content.lat, mContext);
				}
			}
		});
		holder.clickView.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View arg0) {
				// Sends the row position, content type and whether sending failed to ContextMenu
				// with request code 15, captured when the row is bound, so the result reaches
				// ChatActivity.onActivityResult.
				mContext.startActivityForResult(
						(new Intent(mContext, ContextMenu.class))
								.putExtra("position", position).putExtra("type",
										message.getContentType())
								.putExtra(
										"isFail",
										message.getStatus() == Status.FAIL
												.getDes()), 15);
				return true;
			}
		});
	}

	/**
	 * Fills a text row with the content title, or raw content when there is no parsed content. It
	 * adds a prefix for undefined and command messages, routes text clicks to the bubble, and for
	 * sent messages shows sending progress and a retry icon.
	 */
	private void handleTxTMessage(final ChatMessage message,
			final ViewHolder holder, final int position) {
		String messageContent = message.getContent();
		String contentType = message.getContentType();
		Content content = message.getsingleContent();
		if (content != null) {
			// The title replaces the raw content, but an IMG-typed message shows its media id
			// instead.
			messageContent = content.title;
			if (ChatMessage.ContentType.IMG.equals(contentType)) {
				messageContent = content.media_id;
			}
		}
		// A type not recognised by isDefinedMsg gets the undefined label, and only KEY messages
		// get the command label.
		if (!ChatMessage.ContentType.isDefinedMsg(contentType)) {
			messageContent = "未定义的消息：" + messageContent;
		} else if (ChatMessage.ContentType.KEY.equals(contentType)) {
			messageContent = "指令：" + messageContent;
		}
		ChatEmHelper.setTextViewConvertNormalString(mContext,
				messageContent, holder.content, position);
		// The TextView consumes touches, so a long press on it forwards to the bubble's long-press
		// handler and keeps the bubble pressed.
		holder.content.setOnLongClickListener(new OnLongClickListener() {
			public boolean onLongClick(View v) {
				holder.clickView.performLongClick();
				holder.clickView.setPressed(true);
				return true;
			}
		});
		// A tap on the text flashes the bubble's pressed state for 100 ms, since the TextView
		// takes the click itself.
		holder.content.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				holder.clickView.setPressed(true);
				holder.clickView.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						holder.clickView.setPressed(false);
					}
				}, 100);
			}
		});
		// Bound on each call, so a recycled bubble always carries this message's position and
		// status.
		holder.clickView.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View arg0) {
				mContext.startActivityForResult(
						(new Intent(mContext, ContextMenu.class))
								.putExtra("position", position).putExtra("type",
										message.getContentType())
								.putExtra(
										"isFail",
										message.getStatus() == Status.FAIL
												.getDes()), 15);
				return true;
			}
		});
		// msg status
		if (message.direct == Direct.SEND.getDes()) {
			// Uses the sending-only progress bar and failure icon, which exist only in rows
			// inflated for SEND.
			if (message.status.equals(Status.CREATE)) {
				holder.pb.setVisibility(View.VISIBLE);
			} else {
				holder.pb.setVisibility(View.GONE);
			}
			if (message.status.equals(Status.FAIL)) {
				holder.msgFailStatus.setVisibility(View.VISIBLE);
				holder.msgFailStatus.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// Tapping the failure icon drops the message from the working list and has
						// ChatActivity send it again. The row vanishes at the next
						// notifyDataSetChanged().
						removeMessage(message);
						mContext.forwardErroMessageNow(message);
					}
				});
			} else {
				holder.msgFailStatus.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Shows an image message. Without a local path in the remark, ChatEmHelper loads it by media
	 * id. With a path, a cached or freshly compressed thumbnail is shown and a tap opens the
	 * full-size viewer. Sent messages also show their status.
	 */
	private void handPicMessage(final ChatMessage message,
			final ViewHolder holder, final int position) {
		// A non-null remark is taken as a local file path; null means the picture is known only by
		// id.
		String path = message.getRemark();
		if (path == null) {
			String messageContent = message.getContent();
			Content content = message.getsingleContent();
			if (content != null) {
				messageContent = content.media_id;
				if (!StringUtils.hasText(messageContent)) {
					messageContent = content.title;
				}
			}
			// Hides the load progress and reload views before ChatEmHelper decides what to show,
			// so recycled rows do not keep old state.
			holder.imageLoadProgress.setVisibility(View.GONE);
			holder.imageRereciver.setVisibility(View.GONE);
			ChatEmHelper.convertPicIdFromHistroySend(mContext, messageContent,
					holder.ivPicture, holder.clickView, position,
					holder.imageLoadProgress, holder.imageRereciver);
			// The thumbnail name is resolved now, but its existence is checked at long-press time.
			// The menu opens only once the thumbnail has been downloaded.
			final String thumbnailPic_name = ChatPicHelper
					.getThumbNailPicName(messageContent);
			holder.clickView.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View arg0) {
					if (ChatPicHelper.isPicThumbNailExists(thumbnailPic_name)) {
						mContext.startActivityForResult(
								(new Intent(mContext, ContextMenu.class))
										.putExtra("position", position)
										.putExtra("type", ContentType.IMG)
										.putExtra(
												"loaded",
												ChatPicHelper
														.isPicThumbNailExists(thumbnailPic_name)),
								15);
					}
					return true;
				}
			});
		} else {
			final File imageFile = new File(path);
			if (imageFile.exists()) {
				// The cache key adds a suffix to the file path, so this thumbnail has its own
				// entry in ImageCache apart from any entry stored under the bare path.
				String thumbPath = path + "_1";
				Bitmap bitmap = ImageCache.getInstance().get(thumbPath);
				// On a cache miss the picture is compressed from disk and cached. If that fails,
				// the fallback drawable is shown but not cached, so the next bind tries again.
				if (bitmap == null) {
					bitmap = ChatPicHelper.compressPic(path);
					if (bitmap != null) {
						ImageCache.getInstance().put(thumbPath, bitmap);
					} else {
						bitmap = BitmapFactory.decodeResource(
								mContext.getResources(),
								R.drawable.pic_recevie_fail);
					}
				}
				holder.ivPicture.setImageBitmap(bitmap);
				holder.clickView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent(mContext,
								ShowBigImageActivity.class);
						Uri uri = Uri.fromFile(imageFile);
						intent.putExtra("uri", uri);
						mContext.startActivity(intent);
					}
				});
				holder.clickView.setOnLongClickListener(new OnLongClickListener() {
					@Override
					public boolean onLongClick(View arg0) {
						mContext.startActivityForResult(
								(new Intent(mContext, ContextMenu.class))
										.putExtra("position", position)
										.putExtra("type", ContentType.IMG)
										.putExtra(
												"isFail",
												message.getStatus() == Status.FAIL
														.getDes()), 15);
						return true;
					}
				});
			} else {
				// A missing local file shows the failure image, and the click listeners are not
				// replaced in this case.
				holder.ivPicture.setImageResource(R.drawable.pic_recevie_fail);
			}
		}
		// Sending rows show a spinner while CREATE, the failure icon on FAIL, and neither on
		// SUCCESS.
		if (message.direct == Direct.SEND.getDes()) {
			if (message.status.equals(Status.CREATE)) {
				holder.pb.setVisibility(View.VISIBLE);
				holder.msgFailStatus.setVisibility(View.GONE);
			} else if (message.status.equals(Status.FAIL)) {
				// 发送失败样式
				holder.pb.setVisibility(View.GONE);
				holder.msgFailStatus.setVisibility(View.VISIBLE);
			} else if (message.status.equals(Status.SUCCESS)) {
				// 发送成功样式
				holder.pb.setVisibility(View.GONE);
				holder.msgFailStatus.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Shows a file card. Name, size and remote id come from the parsed content, or otherwise from
	 * the file body parsed out of the message. Any missing value shows the abnormal-file
	 * placeholder. Otherwise it sets the card's state from the local file and the send status, and
	 * wires tap and long press.
	 */
	private void handleFileMessage(final ChatMessage message,
			final ViewHolder holder, final int position) {
		String name;
		String url = "";
		String fileSize;
		String id;
		Content content = message.getsingleContent();
		if (content != null) {
			name = content.title;
			fileSize = content.size;
			id = content.media_id;
			// A numeric size is turned into readable text. The literal string "null" is skipped,
			// and a value that will not parse keeps its raw text.
			if (StringUtils.hasText(fileSize) && !"null".equals(fileSize)) {
				try {
					fileSize = FileUtils.FormetFileSize(Long.valueOf(fileSize));
				} catch (Exception e) {
				}
			}
		} else {
			// Messages without parsed content carry the file details in their body. If that body
			// cannot be parsed, the placeholder shows and no listeners are set.
			NormalFileMessageBody fileMessageBody = ChatEmHelper
					.convertFileContent(message);
			if (fileMessageBody == null) {
				holder.fileView.initText("异常文件", "0", 2);
				return;
			}
			name = fileMessageBody.getName();
			fileSize = fileMessageBody.getSize();
			if (StringUtils.hasText(fileSize)) {
				try {
					fileSize = FileUtils.FormetFileSize(Long.valueOf(fileSize));
				} catch (NumberFormatException e) {
				}
			}
			id = fileMessageBody.getId();
		}
		// The remote URL is built only when an id exists, and stays empty otherwise.
		if (StringUtils.hasText(id)) {
			url = IMFileManager.getFileRemoteUrl(id);
		}
		if (!StringUtils.hasText(name) || !StringUtils.hasText(fileSize)
				|| !StringUtils.hasText(id)) {
			holder.fileView.initText("异常文件", "0", 2);
			return;
		}
		// Only the file name's last path part is used under the IM file directory. A name that
		// reduces to "." or ".." gives an empty result and shows the placeholder.
		final String localName = getLocalFileName(name);
		if (!StringUtils.hasText(localName)) {
			holder.fileView.initText("异常文件", "0", 2);
			return;
		}
		holder.fileView.setFileLook(name);
		holder.fileView.initText(name, fileSize, 2);
		final String finalUrl = url;
		// Sent messages with a local path in the remark show state from that file and the send
		// status. Without a remark the file is looked for in the IM file directory. Received
		// messages always use that directory.
		if (message.direct == Direct.SEND.getDes()) {
			String path = message.getRemark();
			if (path == null) {
				path = IMConstants.ALB_IMFILE_PATH + "/" + localName;
				final File file = new File(path);
				holder.fileView.setFileStaus(3);
				holder.clickView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						holder.fileView.checkFileOnClickListener(file, finalUrl);
					}
				});
			} else {
				final File file = new File(path);
				if (file.exists()) {
					// The card state follows the send status only when the local file still
					// exists; a missing file gets state 2 whatever the status.
					if (message.getStatus() == Status.CREATE.getDes()) {
						// 正在发送
						holder.fileView.setFileStaus(4);
						holder.pb.setVisibility(View.VISIBLE);
						holder.msgFailStatus.setVisibility(View.GONE);
					} else if (message.getStatus() == Status.FAIL.getDes()) {
						holder.fileView.setFileStaus("发送失败");
						holder.pb.setVisibility(View.GONE);
						holder.msgFailStatus.setVisibility(View.VISIBLE);
					} else if (message.getStatus() == Status.SUCCESS.getDes()) {
						holder.fileView.setFileStaus(3);
						holder.msgFailStatus.setVisibility(View.GONE);
						holder.pb.setVisibility(View.GONE);
					}
				} else {
					holder.fileView.setFileStaus(2);
				}
				holder.clickView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						holder.fileView.checkFileOnClickListener(file, finalUrl);
					}
				});
			}
		} else {
			// Received files are looked up by the same sanitized name in the IM file directory:
			// state 1 if present, state 2 if not.
			String path = IMConstants.ALB_IMFILE_PATH + "/" + localName;
			final File file = new File(path);
			if (file.exists()) {
				holder.fileView.setFileStaus(1);
			} else {
				holder.fileView.setFileStaus(2);
			}
			holder.clickView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					holder.fileView.checkFileOnClickListener(file, finalUrl);
				}
			});
		}
		// Long press always passes FILE as the type, not the message's own content type.
		holder.clickView.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View arg0) {
				mContext.startActivityForResult(
						(new Intent(mContext, ContextMenu.class))
								.putExtra("position", position).putExtra("type",
										ContentType.FILE)
								.putExtra(
										"isFail",
										message.getStatus() == Status.FAIL
												.getDes()), 15);
				return true;
			}
		});
	}

	/**
	 * Returns the part of a name after its last separator, or "" for "." and "..". Example:
	 * "docs/report.pdf" gives "report.pdf", and "docs/.." gives "..", which becomes "".
	 */
	private static String getLocalFileName(String name) {
		String fileName = new File(name).getName();
		if (".".equals(fileName) || "..".equals(fileName)) {
			return "";
		}
		return fileName;
	}

	/**
	 * Shows the voice length and the unread dot for received messages. Playback goes to
	 * VoicePlayClickListener, which gets this adapter, the message and the file's remote URL. When
	 * the body cannot be parsed, or the id or name is empty, it returns before binding anything,
	 * so the row keeps its earlier listeners.
	 */
	private void handleVoiceMessage(final ChatMessage message,
			final ViewHolder holder, final int position) {
		String fileName;
		String url = null;
		String fileID;
		String fileLen;
		Content content = message.getsingleContent();
		if (content != null) {
			// Both the file name and the id come from the media id here.
			fileName = fileID = content.media_id;
			fileLen = content.len;
			if (!StringUtils.hasText(fileID)) {
				fileID = fileName;
			}
		} else {
			VoiceMessageBody voiceMessageBody = ChatEmHelper
					.convertVoiceContent(message);
			if (voiceMessageBody == null)
				return;
			fileLen = voiceMessageBody.getLen();
			fileName = voiceMessageBody.getName();
			fileID = voiceMessageBody.getId();
		}
		if (!StringUtils.hasText(fileID) || !StringUtils.hasText(fileName)) {
			return;
		}
		url = IMFileManager.getFileRemoteUrl(fileID);
		// The length text gets a double-quote suffix, so "5" shows as 5".
		holder.tv_voice_len.setText(fileLen + "\"");
		// The unread dot view exists only in received voice rows.
		if (message.getDirect() == Direct.RECEIVE.getDes()) {
			if (message.isUnread()) {
				holder.iv_read_status.setVisibility(View.VISIBLE);
			} else {
				holder.iv_read_status.setVisibility(View.GONE);
			}
		}
		holder.clickView.setOnClickListener(new VoicePlayClickListener(message,
				holder.iv_voice, holder.iv_read_status, this, fileName, url,
				mContext));
		holder.clickView.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View arg0) {
				mContext.startActivityForResult(
						(new Intent(mContext, ContextMenu.class))
								.putExtra("position", position).putExtra("type",
										ContentType.VOICE)
								.putExtra(
										"isFail",
										message.getStatus() == Status.FAIL
												.getDes()), 15);
				return true;
			}
		});
	}

	/**
	 * Rebuilds the full-width app news bubble from the message's content items.
	 */
	private void handleAppNewsMessage(final ChatMessage message,
			final ViewHolder holder, final int position) {
		// Clears views added on an earlier bind, since rows are recycled and the content views are
		// built fresh each time.
		holder.contentLayout.removeAllViews();
		List<Content> contents = message.getContents();
		if (contents == null)
			return;
		// A single NEWS item gets its own view, with an image height of half mNewsViewWidth, and
		// always a long-press menu.
		if (contents.size() == 1
				&& ChatMessage.ContentType.NEWS.equals(message.getContentType())) {
			SingleNewsContentView contentView = new SingleNewsContentView(
					mContext) {
				@Override
				protected LinearLayout.LayoutParams getImageViewLayoutParams() {
					LinearLayout.LayoutParams newsViewParams = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, mNewsViewWidth / 2);
					return newsViewParams;
				}
			};
			Content content = contents.get(0);
			contentView.setContent(content);
			holder.contentLayout.addView(contentView);
			contentView.setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(View arg0) {
					mContext.startActivityForResult(
							(new Intent(mContext, ContextMenu.class))
									.putExtra("position", position)
									.putExtra("type", ChatMessage.ContentType.NEWS)
									.putExtra(
											"isFail",
											message.getStatus() == Status.FAIL
													.getDes()), 15);
					return true;
				}
			});
		} else {
			// Lists with several items, and non-news types of any size, are stacked below. The
			// first NEWS item's image area is half of mNewsViewWidth high, and 1 px lines separate
			// the items.
			LayoutParams newsViewParams = new LayoutParams(
					LayoutParams.MATCH_PARENT, mNewsViewWidth / 2);
			LayoutParams lineViewParams = new LayoutParams(
					LayoutParams.MATCH_PARENT, 1);
			int i = 0;
			for (Content content : contents) {
				// For the "meeting" and "email" conversations the tag prefix is stripped from each
				// title. The Content object is changed in place, so the stripped title stays for
				// later binds.
				if ("meeting".equals(oppositeId)) {
					String title = content.title;
					if (StringUtils.hasText(title)) {
						content.title = title.replace("[会议通知]", "");
					}
				} else if ("email".equals(oppositeId)) {
					String title = content.title;
					if (StringUtils.hasText(title)) {
						content.title = title.replace("[邮件]", "");
					}
				}
				View view;
				String msgType = message.getContentType();
				// Only index 0 gets the large first-item view. Later items come after a divider,
				// so three items give first, line, second, line, third.
				if (i == 0) {
					if (ChatMessage.ContentType.NEWS.equals(msgType)) {
						FirstNewsContentView contentView = new FirstNewsContentView(
								mContext);
						contentView.setContent(content);
						view = contentView;
						holder.contentLayout.addView(view, newsViewParams);
					} else {
						ObjectView contentView = new ObjectView(mContext);
						contentView.setContent(content, msgType, false);
						view = contentView;
						holder.contentLayout.addView(view);
					}
				} else {
					TextView line = new TextView(mContext);
					line.setBackgroundResource(R.color.line_color);
					holder.contentLayout.addView(line, lineViewParams);
					if (ChatMessage.ContentType.NEWS.equals(msgType)) {
						NewsContentView contentView = new NewsContentView(
								mContext);
						contentView.setContent(content, true);
						view = contentView;
					} else {
						ObjectView contentView = new ObjectView(mContext);
						contentView.setContent(content, msgType, false);
						view = contentView;
					}
					holder.contentLayout.addView(view);
				}
				// The item's index is captured so the context menu can forward just that item,
				// passed as forward_msg_index.
				final int index = i;
				// OBJECT and OBJECTV2 items get no long-press menu.
				if (isAllowedForward(msgType))
					view.setOnLongClickListener(new OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							mContext.startActivityForResult((new Intent(
									mContext, ContextMenu.class)).putExtra(
									"position", position).putExtra(
									"forward_msg_index", index).putExtra(
									"type", msgType).putExtra("isFail",
									message.getStatus() == Status.FAIL
											.getDes()), 15);
							return true;
						}
					});
				i++;
			}
		}
	}

	/**
	 * Only OBJECT and OBJECTV2 cannot be forwarded; any other type, including null, can.
	 */
	private boolean isAllowedForward(String msgType) {
		return !(ChatMessage.ContentType.OBJECT.equals(msgType) || ChatMessage.ContentType.OBJECTV2
				.equals(msgType));
	}

	/**
	 * Fills the news bubble of chat rows, either as forwarded-news views or object views, with the
	 * bubble's click and long press set inside the loop.
	 */
	private void handleNewsMessage(final ChatMessage message,
			final ViewHolder holder, final int position) {
		// Clears views from an earlier bind before adding this message's contents.
		holder.contentLayout.removeAllViews();
		final List<Content> contents = message.getContents();
		if (contents == null)
			return;
		final String msgType = message.getContentType();
		View view;
		// Every item adds its own view, but clickView's listeners are replaced on each pass, so a
		// tap on the bubble reaches the view built for the last item.
		for (Content content : contents) {
			if (ChatMessage.ContentType.NEWS.equals(msgType)) {
				final ForwardNewsView contentView = new ForwardNewsView(mContext);
				contentView.setContent(content);
				view = contentView;
				holder.clickView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						contentView.beClick();
					}
				});
			} else {
				final ObjectView contentView = new ObjectView(mContext);
				contentView.setContent(content, msgType, true);
				view = contentView;
				holder.clickView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						contentView.beClick();
					}
				});
			}
			holder.contentLayout.addView(view);
			// 是否允许转发
		if (isAllowedForward(msgType)) {
				// Set only for forwardable types; unlike the app news rows, no item index is
				// passed, so the whole message is the subject.
				holder.clickView
						.setOnLongClickListener(new OnLongClickListener() {
					@Override
							public boolean onLongClick(View v) {
								mContext.startActivityForResult((new Intent(
										mContext, ContextMenu.class)).putExtra(
										"position", position).putExtra("type",
										msgType).putExtra(
										"isFail",
										message.getStatus() == Status.FAIL
												.getDes()), 15);
						return true;
					}
				});
			}
		}
	}

	/**
	 * Called on handler's thread after refresh() results are merged and the displayed list is
	 * rebuilt.
	 */
	public interface OnDataLoadedListener {
		void completeDataLoad();
	}
}
