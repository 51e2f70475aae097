/*
 * Backs a search result list of TeamMember rows, showing each member's user name, position name
 * and department name in the contact row layout. resetData swaps in a new list and redraws, and a
 * null list shows as empty. setheadImage loads an Employee's avatar from the chat database, or the
 * default image when the uid has no chat record.
 */
package com.ixmelor.smartfront.contact.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.chat.smack.ChatMessage;
import com.ixmelor.smartfront.chat.smack.ChatUserInfo;
import com.ixmelor.smartfront.chat.util.ChatDBHelper;
import com.ixmelor.smartfront.contact.Employee;
import com.ixmelor.smartfront.contact.TeamMember;

import java.util.List;

public class SearchTeammemberAdapter extends BaseAdapter{
	
	/**
	 * Backing rows, possibly null; getItem assumes a non-null list and a position below getCount.
	 */
	private List<TeamMember> friends;
	private Context mContext;
	
	public SearchTeammemberAdapter(Context context, List<TeamMember> friends) {
		this.friends = friends;
		this.mContext = context;
	}
	
	public void resetData(List<TeamMember> friends) {
		// Stores the caller's list itself, without copying.
		this.friends = friends;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return this.friends != null ? this.friends.size() : 0;
	}

	@Override
	public TeamMember getItem(int position) {
		return this.friends.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * A missing chat record for the uid gives the default avatar; otherwise the stored avatar
	 * string is passed to handleAvatar with ChatType.Chat's description.
	 */
	public void setheadImage(Employee value, ImageView imageView) {
		String uid = value.getUid();
		ChatUserInfo info = ChatDBHelper.getInstant(mContext).getIMUserInfoByUid(uid);
		if (info == null) {
			imageView.setImageResource(R.drawable.login_default_avatar);
		}else {
			String avatarId = info.getAvatarStr();
			FriendEventListAdapter.handleAvatar(avatarId, imageView, ChatMessage.ChatType.Chat.getDes(), mContext);
		}

	}

	@Override
	public View getView(int position, View view, ViewGroup viewgroup) {
		ViewHolder holder;
		if (view == null) {
			// A new row is inflated and its holder stores itself as the tag; recycled rows fetch
			// that holder instead of looking views up again.
			view = View.inflate(mContext, R.layout.contact_list_item, null);
			holder = new ViewHolder(view);
			holder.avatarImage = (ImageView) view.findViewById(R.id.pic);
			holder.employeeName = (TextView) view.findViewById(R.id.name);
			holder.tName = (TextView) view.findViewById(R.id.title);
			holder.deptname = (TextView) view.findViewById(R.id.deptname);

			
		} else {
			holder = (ViewHolder) view.getTag();
		}

		TeamMember value = getItem(position);
		// TeamMember fields fill the name, title and department views in that order.
		holder.employeeName.setText(value.getUser_name());
		holder.tName.setText(value.getPosition_name());
		holder.deptname.setText(value.getDept_name());
		return view;
	}

	public interface OnAddBtnClickListener {
		void onClick(String uid, String type);
	}

	class ViewHolder {
		/**
		 * Cached child views of one row, found once when the row is inflated.
		 */
		ImageView avatarImage;
		TextView employeeName;
		TextView tName;
		TextView deptname;

		public ViewHolder(View view) {
			view.setTag(this);
		}
	}

}
