/*
 * Lets the user pick where a chat message is forwarded, then opens the chat with that target. The
 * target can come from three places: a recent conversation tapped in this list, the contact
 * picker, or the group picker. The two pickers are started with the same request code and report
 * back through onActivityResult. A recent conversation first goes through a confirmation dialog
 * that previews the message. Every path ends in forward(), which passes on the original intent,
 * with the message extras still in it, to ChatActivity.
 */
package com.ixmelor.smartfront.chat.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ixmelor.android.myentity.PublicNumber;
import com.ixmelor.android.utils.StringUtils;
import com.ixmelor.smartfront.MySecurityInterceptActivity;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.chat.messagebody.NormalFileMessageBody;
import com.ixmelor.smartfront.chat.smack.ChatClub;
import com.ixmelor.smartfront.chat.smack.ChatContact;
import com.ixmelor.smartfront.chat.smack.ChatConversation;
import com.ixmelor.smartfront.chat.smack.ChatMessage;
import com.ixmelor.smartfront.chat.smack.ChatUserInfo;
import com.ixmelor.smartfront.chat.util.AvatarHelper;
import com.ixmelor.smartfront.chat.util.ChatDBHelper;
import com.ixmelor.smartfront.chat.util.ChatEmHelper;
import com.ixmelor.smartfront.chat.util.ChatRecXmlParser;
import com.ixmelor.smartfront.chat.util.IMSessionManager;
import com.ixmelor.smartfront.chat.util.ImageCache;
import com.ixmelor.smartfront.contact.adapter.FriendEventListAdapter;
import com.ixmelor.smartfront.view.MyCircleImageView;

import java.util.List;

/**
 * 选择聊天内容转发的对象
 */
public class ChatForwardSelectActivity extends MySecurityInterceptActivity {
	Button btnGoContact;
	Button btnGoGroupList;
	Button btnCancel;
	ListView listView;
	/**
	 * The adapter reads the conversation list once, when it is built, so the list is not refreshed
	 * while this screen is open.
	 */
	ForwardListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forward_select);
		// Both extras are read once and kept final so the item click listener can pass them on to
		// showDialog.
		final String text = getIntent().getStringExtra("forward_msg_content");
		final String type = getIntent().getStringExtra("forward_msg_type");

		btnGoContact = (Button) findViewById(R.id.btn_forword_goto_contact);
		btnGoGroupList = (Button) findViewById(R.id.btn_forword_goto_group);
		btnCancel = (Button) findViewById(R.id.bnt_back);
		listView = (ListView) findViewById(R.id.listview_forword_recent);
		adapter = new ForwardListAdapter(this);
		listView.setAdapter(adapter);
		listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		btnGoContact.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The pickers get this activity's own intent, so the forward extras go along with
				// them. Request code 0x10 is the value onActivityResult checks for.
				Intent intent = getIntent();
				intent.setClass(ChatForwardSelectActivity.this, ChatForwardSelectContactActivity.class);
				startActivityForResult(intent, 0x10);
			}
		});
		btnGoGroupList.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = getIntent();
				intent.setClass(ChatForwardSelectActivity.this, ChatClubListActivity.class);
				startActivityForResult(intent, 0x10);
			}
		});
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// List positions match the adapter's conversation order. Only the opposite contact
				// of the tapped conversation is used as the target.
				ChatContact destination = adapter.getItem(position).getOpposite();
				showDialog(destination, text, type);
			}
		});
	}

	/**
	 * Builds one row per stored conversation, with a display name and an avatar. The avatar is
	 * looked up in the database by the contact's chat type and uid.
	 */
	private class ForwardListAdapter extends BaseAdapter {
		private List<ChatConversation> conlist;
		private LayoutInflater inflater;
		private Context context;
		private ChatDBHelper dbHelper;

		public ForwardListAdapter(Context context) {
			dbHelper = ChatDBHelper.getInstant(context);
			this.context = context;
			conlist = dbHelper.getAllConversations();
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return conlist.size();
		}

		@Override
		public ChatConversation getItem(int position) {
			// Returns null when the list is empty, so callers of getItem must cope with a missing
			// conversation.
			if (conlist != null && conlist.size() != 0) {
				return conlist.get(position);
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			// The id is just the position, because conversations have no stable numeric id here.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ChatConversation conver = conlist.get(position);
			ChatContact contact = conver.getOpposite();
			ViewHolder holder;
			// Recycled rows reuse their ViewHolder from the tag. Every field is set again below so
			// that no old data stays in a reused row.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_forward_list, parent, false);
				holder = buliderHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			if (contact != null) {
				String name = contact.getUsername();
				String uid = contact.getUid();
				// The logged-in user's own uid stands for the desktop client, so it gets a fixed
				// label in place of a name. Otherwise the row shows the username, or the uid if
				// the username is empty.
				if (uid.equals(IMSessionManager.getIMUid(context))) {
					holder.nameView.setText("我的桌面端");
				} else if (StringUtils.hasText(name)) {
					holder.nameView.setText(name);
				} else {
					holder.nameView.setText(contact.getUid());
				}
				int chatType = contact.getChatType();
				// The chat type picks the avatar source. Group chats use the club icon, one-to-one
				// chats use the user's avatar string, and any other type is treated as a public
				// number and uses its logo. If the lookup finds nothing, a default drawable is
				// shown.
				if (contact.getChatType() == ChatMessage.ChatType.GroupChat.getDes()) {
					ChatClub chatClub = dbHelper.getClubByID(uid);
					if (chatClub != null) {
						handleAvatar(chatClub.getIcon(), holder, chatType);
					} else {
						holder.icon_avatar.setImageResource(R.drawable.login_defalt_club_avatar);
					}

				} else if (chatType == ChatMessage.ChatType.Chat.getDes()) {
					ChatUserInfo userInfo = dbHelper.getIMUserInfoByUid(uid);
					if (userInfo != null) {
						handleAvatar(userInfo.getAvatarStr(), holder, chatType);
					} else {
						holder.icon_avatar.setImageResource(R.drawable.login_default_avatar);
					}
				} else {
					PublicNumber number = dbHelper.getAppByUid(uid);
					if (number != null) {
						FriendEventListAdapter.handleAvatar(number.logo, holder.icon_avatar, chatType, context);
					} else {
						holder.icon_avatar.setImageResource(R.drawable.login_default_avatar);
					}
				}
				// This runs after the avatar branch so the computer image replaces whatever avatar
				// was set for the user's own uid.
				if (uid.equals(IMSessionManager.getIMUid(context))) {
					holder.icon_avatar.setImageResource(R.drawable.image_devicecomputer_blue);
				}
			}

			return convertView;
		}

		/**
		 * Sets the placeholder first, so a row keeps a default image when the avatar cannot be
		 * resolved. If the id maps to a built-in avatar array, the first entry is loaded from
		 * assets and cached in ImageCache. Otherwise a custom avatar is read from storage, but
		 * only if its file exists.
		 */
		private void handleAvatar(String avatarId, ViewHolder holder, int chatType) {

			if (chatType == ChatMessage.ChatType.GroupChat.getDes()) {
				holder.icon_avatar.setImageResource(R.drawable.login_defalt_club_avatar);
			} else {
				holder.icon_avatar.setImageResource(R.drawable.login_default_avatar);
			}
			if (avatarId != null) {
				String[] defaultAvatars = AvatarHelper.getDefaultAvatarArray(avatarId);
				if (defaultAvatars != null) {
					// Index 0 is the same entry ChatIMSetActivity uses for an online user, so rows
					// here always show that variant.
					String str = defaultAvatars[0];
					Bitmap bitmap = ImageCache.getInstance().get(str);
					if (bitmap == null) {
						bitmap = AvatarHelper.getAssetsAvatar(context, str);
						ImageCache.getInstance().put(str, bitmap);
					}
					holder.icon_avatar.setImageBitmap(bitmap);
				} else {
					if (AvatarHelper.checkCustomAvatarExists(avatarId)) {
						holder.icon_avatar.setImageBitmap(AvatarHelper.getOnlineAvatarFromSd(avatarId));
					}
				}
			}
		}

		private ViewHolder buliderHolder(View convertView) {
			ViewHolder holder = new ViewHolder();
			holder.icon_avatar = (MyCircleImageView) convertView.findViewById(R.id.iv_item_forward_head);
			holder.nameView = (TextView) convertView.findViewById(R.id.tv_item_forward_name);
			return holder;
		}

		private class ViewHolder {
			MyCircleImageView icon_avatar;
			TextView nameView;
		}
	}

	@Override
	protected void onDestroy() {
		System.out.println("onDestory---ChatForward");
		super.onDestroy();
	}

	/**
	 * Asks the user to confirm before forwarding to a recent conversation. The title uses the
	 * contact's name, or its uid if the name is empty. The message body shows a short preview in
	 * place of the raw content.
	 */
	private void showDialog(ChatContact destination, String text, String type) {
		final String oppositeId = destination.getUid();
		String name = destination.getUsername();
		final String oppositeName;
		if (StringUtils.hasText(name)) {
			oppositeName = name;
		} else {
			oppositeName = destination.getUid();
		}
		final int chatType = destination.getChatType();
		if (ChatMessage.ContentType.FILE.equals(type)) {
			// File content is a fragment with no root element, so it is wrapped in an XML header
			// and a body element before parsing. If parsing gives no file name, the raw content is
			// shown after the file tag.
			String xmlString = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><body>" + text + "</body>";
			NormalFileMessageBody fileMessageBody = ChatRecXmlParser.parseFileMessage(xmlString);
			if (fileMessageBody != null && StringUtils.hasText(fileMessageBody.getName())) {
				text = "[文件] " + fileMessageBody.getName();
			} else {
				text = "[文件]" + text;
			}

		} else if (ChatMessage.ContentType.IMG.equals(type)) {
			// An image preview shows only a fixed tag, because the raw content is not readable
			// text.
			text = "[图片]";
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("发送到 " + oppositeName);
		// The preview is run through the emoji converter, so emoji codes in text messages show as
		// images.
		builder.setMessage(ChatEmHelper.convertNormalStringToSpannableString(this, text, true));
		final String targetName = oppositeName;
		builder.setPositiveButton("发送", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Nothing is sent from here. Confirming only opens ChatActivity with the target,
				// and the forward extras are still in the intent.
				forward(oppositeId, targetName, chatType);
			}
		});
		builder.setNegativeButton("取消", null);
		builder.show();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both pickers report here. If a result has no chat type, it is treated as a one-to-one
		// chat.
		if (requestCode == 0x10 && resultCode == RESULT_OK) {
			String oppositeId = data.getStringExtra("oppositeUid");
			String oppositeName = data.getStringExtra("oppositeName");
			int chatType = data.getIntExtra("chatType", ChatMessage.ChatType.Chat.getDes());
			forward(oppositeId, oppositeName, chatType);
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Returns RESULT_OK to the caller and closes this screen. finish() only schedules the close,
	 * so startActivity below still runs. The reused intent keeps forward_msg_content and
	 * forward_msg_type and adds the destination fields that ChatActivity reads.
	 */
	private void forward(String oppositeId, String oppositeName, int chatType) {
		setResult(RESULT_OK);
		finish();
		Intent intent = getIntent();
		intent.setClass(this, ChatActivity.class);
		intent.putExtra("oppositeUid", oppositeId);
		intent.putExtra("oppositeName", oppositeName);
		intent.putExtra("chatType", chatType);
		startActivity(intent);

	}
}
