/*
 * Binds a list of mail messages to list rows, reusing each inflated row through a ViewHolder kept
 * as its tag. getView reads the sender, subject, sent date, seen flag and attachment flag from
 * each Message, and updateData swaps the list and redraws. A null list counts as zero rows.
 */
package com.ixmelor.smartfront.email.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fsck.k9.mail.Address;
import com.fsck.k9.mail.Message;
import com.ixmelor.smartfront.R;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * Rows of a mail folder: sender, subject, date, a mark on unread messages and one on messages
 * with attachments.
 */
public class EmailMessageListAdapter extends BaseAdapter {
	private Context mContext;
	/**
	 * May be null; getCount then reports no rows, so getItem is not reached.
	 */
	private List<Message> mList;
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

	public EmailMessageListAdapter(Context context, List<Message> list) {
		mContext = context;
		mList = list;
	}

	@Override
	public int getCount() {
		return mList != null ? mList.size() : 0;
	}

	@Override
	public Message getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is the id, so ids are not stable once updateData replaces the list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.email_message_list_item, null);
			holder = new ViewHolder();
			holder.from = (TextView) convertView.findViewById(R.id.from);
			holder.subject = (TextView) convertView.findViewById(R.id.subject);
			holder.date = (TextView) convertView.findViewById(R.id.date);
			holder.newTag = convertView.findViewById(R.id.email_new_tag);
			holder.attachTag = convertView.findViewById(R.id.email_attach_tag);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Message message = getItem(position);
		holder.from.setText(getSenderName(message.getFrom()));
		holder.subject.setText(message.getSubject());
		holder.date.setText(message.getSentDate() != null ? mDateFormat.format(message.getSentDate()) : "");
		// INVISIBLE rather than GONE keeps the unread mark's space in the row whether or not it
		// shows.
		holder.newTag.setVisibility(message.isSeen() ? View.INVISIBLE : View.VISIBLE);
		// GONE here, so the attachment mark takes no space on rows without attachments.
		holder.attachTag.setVisibility(message.hasAttachments() ? View.VISIBLE : View.GONE);
		return convertView;
	}

	/**
	 * The first sender's name, or the address when it has no name.
	 */
	private static String getSenderName(Address[] from) {
		if (from == null || from.length == 0) {
			return "";
		}
		return from[0].getPersonal() != null ? from[0].getPersonal() : from[0].getAddress();
	}

	/**
	 * Replaces the rows and redraws.
	 */
	public void updateData(List<Message> list) {
		// The list is held by reference, not copied.
		mList = list;
		notifyDataSetChanged();
	}

	class ViewHolder {
		TextView from;
		TextView subject;
		TextView date;
		View newTag;
		View attachTag;
	}
}
