/*
 * Backs a search result list of Employee rows. The constructor and resetData mark each employee's
 * isFriend and isWorkFriend flags before display by checking its uid against QueryContact's friend
 * uid set and its employee lookup, so the caller's Employee objects are changed. getView fills
 * name, title and department, and setheadImage loads the avatar from the chat database, falling
 * back to a default image when the uid has no chat record.
 */
package com.ixmelor.smartfront.contact.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixmelor.android.db.AgentDataDbHelper;
import com.ixmelor.smartfront.QueryContact;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.chat.smack.ChatMessage;
import com.ixmelor.smartfront.chat.smack.ChatUserInfo;
import com.ixmelor.smartfront.chat.util.ChatDBHelper;
import com.ixmelor.smartfront.contact.Employee;

import java.util.List;
import java.util.Set;

public class SearchFriendAdapter extends BaseAdapter {

	private List<Employee> friends;
	private Context mContext;
	/**
	 * A QueryContact instance, used for the friend uid set and employee lookups.
	 */
	private QueryContact mDbHelper;

	public SearchFriendAdapter(Context context, List<Employee> friends) {
		this.friends = friends;
		this.mContext = context;
		mDbHelper = QueryContact.getInstance(AgentDataDbHelper.get(context));
		// Friend flags are computed once per data set here, not per row in getView.
		setEmployeeIsFriend();
	}
	
	public void resetData(List<Employee> friends) {
		this.friends = friends;
		setEmployeeIsFriend();
		notifyDataSetChanged();
	}

	private void setEmployeeIsFriend() {
		// A null or empty list skips the database queries entirely.
		if (friends == null || friends.size() == 0) {
			return;
		}
		// Fetched once per call and reused for every employee in the loop.
		Set<String> localFriendUids = mDbHelper.getFriendsUid();
		for (int i = 0; i < friends.size(); i++) {
			Employee value = friends.get(i);
			// isFriend is only ever set to true here, so an employee already flagged keeps the
			// flag even if its uid is no longer in the set.
			if (localFriendUids.size() > 0 && localFriendUids.contains(value.getUid())) {
				value.isFriend = true;
			}

			// One employee lookup per row; isWorkFriend is set true or false according to whether
			// a record was found.
			Employee work = mDbHelper.getEmployeeByUid(value.getUid());
			value.isWorkFriend = work != null;
		}
	}

	@Override
	public int getCount() {
		// A null list shows as an empty list.
		return this.friends != null ? this.friends.size() : 0;
	}

	@Override
	public Employee getItem(int position) {
		return this.friends.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * With no chat record for the uid the default avatar resource is shown; otherwise the stored
	 * avatar string goes to handleAvatar with ChatType.Chat's description.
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
		// Holder views are found once when the row is inflated and reused through the view's tag
		// afterwards.
		if (view == null) {
			view = View.inflate(mContext, R.layout.contact_list_item, null);
			holder = new ViewHolder(view);
			holder.avatarImage = (ImageView) view.findViewById(R.id.pic);
			holder.employeeName = (TextView) view.findViewById(R.id.name);
			holder.tName = (TextView) view.findViewById(R.id.title);
			holder.deptname = (TextView) view.findViewById(R.id.deptname);

			
		} else {
			holder = (ViewHolder) view.getTag();
		}

		Employee value = getItem(position);

		holder.employeeName.setText(value.getName());
		holder.tName.setText(value.gettName());
		holder.deptname.setText(value.getDpName());
		setheadImage(value, holder.avatarImage);

		return view;
	}

	public interface OnAddBtnClickListener {
		void onClick(String uid, String type);
	}

	class ViewHolder {
		ImageView avatarImage;
		TextView employeeName;
		TextView tName;
		TextView deptname;

		public ViewHolder(View view) {
			view.setTag(this);
		}
	}
}
