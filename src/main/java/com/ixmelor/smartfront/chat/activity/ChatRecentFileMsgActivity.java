/*
 * Shows recent file messages from the local chat database so the user can pick one to forward. It
 * also launches ChatLocalFileActivity or the disk picker from MyDiskActivity and passes their
 * results back to its own caller. When a choice is made, the activity finishes with RESULT_OK and
 * an Intent whose "type" extra tells the caller how to read it. That is "fileMsg" with
 * "file_msg_id" for a chosen message, or the child's own result Intent marked "localfile" or
 * "filehelper". The adapter loads the message list once through ChatDBHelper and allows only one
 * row to be selected.
 */
package com.ixmelor.smartfront.chat.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixmelor.android.utils.StringUtils;
import com.ixmelor.smartfront.MySecurityInterceptActivity;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.chat.messagebody.NormalFileMessageBody;
import com.ixmelor.smartfront.chat.smack.ChatMessage;
import com.ixmelor.smartfront.chat.smack.Content;
import com.ixmelor.smartfront.chat.util.ChatDBHelper;
import com.ixmelor.smartfront.chat.util.ChatEmHelper;
import com.ixmelor.smartfront.chat.util.IMFileManager;

import java.util.List;

//选择最近的文件消息
public class ChatRecentFileMsgActivity extends MySecurityInterceptActivity
		implements View.OnClickListener {
	/**
	 * These request codes tell onActivityResult which of the two child pickers has returned.
	 */
	public static final int REQUEST_SELECT_LOCALFILE = 0x10; // 选择本地文件
	public static final int REQUEST_SELECT_FILEHELPER = 0x11; // 选择文件助手（云盘）
	private ListView recentFileMsgList;
	private Button btnCancel, btnGotoLocalFile, btnGotoFileHelper,
			btnSend;
	private RecentFileMsgAdatpter adapter;
	/**
	 * The selected message, or null when none is selected; the send button is enabled only while
	 * it is non-null.
	 */
	private ChatMessage selectMsg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recentfilemsg);
		btnCancel = (Button) findViewById(R.id.btn_cancel);
		btnGotoLocalFile = (Button) findViewById(R.id.btn_goto_localfile);
		btnGotoFileHelper = (Button) findViewById(R.id.btn_goto_filehelper);
		btnSend = (Button) findViewById(R.id.fileMsgsend);
		btnSend.setEnabled(false);
		btnCancel.setOnClickListener(this);
		btnGotoLocalFile.setOnClickListener(this);
		btnGotoFileHelper.setOnClickListener(this);
		btnSend.setOnClickListener(this);

		recentFileMsgList = (ListView) findViewById(R.id.listview_filemsg_recent);
		adapter = new RecentFileMsgAdatpter(this);
		recentFileMsgList.setAdapter(adapter);
		recentFileMsgList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Uses the same one-row toggle as the local file picker. Clicking the checked row
				// unselects it; otherwise every flag is reset before the clicked row is set.
				boolean select = adapter.isSelected.get(position);
				if (select) {
					adapter.isSelected.put(position, false);
					selectMsg = null;
				} else {
					adapter.initCheck();
					adapter.isSelected.put(position, true);
					selectMsg = adapter.getItem(position);
				}
				prepareMsg(selectMsg);
				adapter.notifyDataSetChanged();
			}
		});
	}

	private void prepareMsg(ChatMessage sendMsg) {
		if (sendMsg != null) {
			btnSend.setEnabled(true);
		} else {
			btnSend.setEnabled(false);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_cancel:
			finish();
			break;
		case R.id.btn_goto_localfile:
			Intent intent = new Intent(this, ChatLocalFileActivity.class);
			startActivityForResult(intent, REQUEST_SELECT_LOCALFILE);
			break;
		case R.id.btn_goto_filehelper:
			intent = MyDiskActivity.handActionForSendMsg(this);
			startActivityForResult(intent, REQUEST_SELECT_FILEHELPER);
			break;
		case R.id.fileMsgsend:
			// selectMsg is non-null here, because the send button is disabled whenever it is null.
			intent = new Intent().putExtra("file_msg_id", selectMsg.get_id());
			intent.putExtra("type", "fileMsg");
			setResult(RESULT_OK, intent);
			finish();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled child picker leaves this screen open so the user can choose again; only
		// RESULT_OK is passed on.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_SELECT_LOCALFILE:
				// The child's Intent is reused as this activity's result, so its data, such as the
				// file Uri set by ChatLocalFileActivity, passes through with only a type label
				// added.
				data.putExtra("type", "localfile");
				setResult(RESULT_OK, data);
				finish();
				break;
			case REQUEST_SELECT_FILEHELPER:
				data.putExtra("type", "filehelper");
				setResult(RESULT_OK, data);
				finish();
				break;
			}
		}
	}

	private class RecentFileMsgAdatpter extends BaseAdapter {
		private Context context;
		private ChatDBHelper dbHelper;
		private LayoutInflater inflater;
		private List<ChatMessage> msglist;
		private SparseBooleanArray isSelected;

		public RecentFileMsgAdatpter(Context context) {
			// The message list is read once here, and this adapter never reloads it.
			dbHelper = ChatDBHelper.getInstant(context);
			this.context = context;
			msglist = dbHelper.getFileMsgList();
			inflater = LayoutInflater.from(context);
			initCheck();
		}

		private void initCheck() {
			isSelected = new SparseBooleanArray();
			for (int i = 0; i < msglist.size(); i++) {
				isSelected.put(i, false);
			}
		}

		@Override
		public int getCount() {
			return msglist.size();
		}

		@Override
		public ChatMessage getItem(int position) {
			return msglist.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled the same way as in the local file list, with the holder kept in
			// the view's tag.
			ChatMessage fileMsg = getItem(position);
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_chat_recentfilelist,
						parent, false);
				holder = buliderHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			handleView(fileMsg, holder, position);
			return convertView;
		}

		private ViewHolder buliderHolder(View convertView) {
			ViewHolder holder = new ViewHolder();
			holder.cb = (CheckBox) convertView.findViewById(R.id.cb_fileMsgCheck);
			holder.file_avatar = (ImageView) convertView
					.findViewById(R.id.iv_filecategory);
			holder.fileName = (TextView) convertView.findViewById(R.id.fileName);
			holder.sendtime = (TextView) convertView.findViewById(R.id.fileMsgTime);
			holder.comefrom = (TextView) convertView
					.findViewById(R.id.fileComeFrom);
			return holder;
		}

		/**
		 * The name is the single Content's title when there is one, otherwise the parsed file
		 * body's name. Without a named file body the row shows an empty name and no icon.
		 */
		private void handleView(ChatMessage message, ViewHolder holder, int position) {
			String fileName;
			Content fileContent = message.getsingleContent();
			if (fileContent != null) {
				fileName = fileContent.title;
			} else {
				NormalFileMessageBody fileBody = ChatEmHelper
						.convertFileContent(message);
				if (fileBody != null && StringUtils.hasText(fileBody.getName())) {
					fileName = fileBody.getName();
				} else {
					fileName = "";
					// The icon is cleared here because setFileLook does nothing for an empty name,
					// and a recycled row would otherwise keep the icon of the message it showed
					// before.
					holder.file_avatar.setImageDrawable(null);
				}
			}
			setFileLook(fileName, holder);
			holder.fileName.setText(fileName);
			holder.sendtime.setText(message.getMsgTime());
			String uname = "";
			// The counterpart's name is looked up by chat type, each lookup keyed by getCommid:
			// club name for group chat, user name for one-to-one chat, app name for app chat, and
			// the service number's name for service-number chat. Any other type leaves uname
			// empty.
			if (message.getChatType() == ChatMessage.ChatType.GroupChat.getDes()) {
				uname = dbHelper.getClubNameByClubId(message.getCommid());
			} else if (message.getChatType() == ChatMessage.ChatType.Chat.getDes()) {
				uname = dbHelper.getNameFromUid(message.getCommid());
			} else if (message.getChatType() == ChatMessage.ChatType.AppChat.getDes()) {
				uname = dbHelper.getAppNameByUid(message.getCommid());
			} else if (message.getChatType() == ChatMessage.ChatType.ServiceNumberChat.getDes()) {
				uname = dbHelper.getServiceNumberByKey(message.getCommid()).name;
			}
			// The label prefix shows the direction: a message the user sent gets the sent-to
			// prefix, a received one gets the came-from prefix, and the counterpart's name
			// follows.
			if (message.isFromMe()) {
				holder.comefrom.setText("发送给 " + uname);
			} else {
				holder.comefrom.setText("来至 " + uname);
			}
			// The checkbox is driven only by the selection map, so recycled rows show the current
			// selection.
			holder.cb.setChecked(isSelected.get(position));
		}

		private void setFileLook(String fileName, ViewHolder holder) {
			// An empty name skips the category lookup and leaves the icon as it is.
			if (StringUtils.hasText(fileName)) {
				int fileCategory = IMFileManager.getFileCategory(fileName);
				holder.file_avatar.setImageResource(ChatEmHelper
						.getFileLook(fileCategory));
			}
		}

		private class ViewHolder {
			ImageView file_avatar;
			TextView fileName;
			TextView sendtime; // 消息时间
			TextView comefrom;
			CheckBox cb;
		}
	}

}
