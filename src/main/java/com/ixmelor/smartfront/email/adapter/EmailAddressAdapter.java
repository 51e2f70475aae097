package com.ixmelor.smartfront.email.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.chat.smack.ChatMessage;
import com.ixmelor.smartfront.chat.smack.ChatUserInfo;
import com.ixmelor.smartfront.chat.util.ChatDBHelper;
import com.ixmelor.smartfront.contact.Employee;
import com.ixmelor.smartfront.contact.Unit;
import com.ixmelor.smartfront.contact.adapter.FriendEventListAdapter;

import org.apache.commons.lang.ArrayUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * One level of the organisation tree as an expandable list: group "下属组织" holds the child
 * units, group "下属人员" the people. Empty groups are left out, so group 0 holds the people
 * when there are no units. Clicking a group toggles its status between 0 (collapsed) and 1.
 */
public class EmailAddressAdapter extends BaseExpandableListAdapter {
	public static final int TYPE_UNIT = 1;
	public static final int TYPE_EMPLOYEE = 2;
	protected Context mContext;
	private String[] group;
	private ArrayList<ArrayList<Object>> childs;
	private HashMap<Integer, Integer> groupStatusMap = new HashMap<Integer, Integer>();
	private ChatDBHelper mDbHelper;

	/**
	 * @param list units and employees of one level, as QueryContact.buildUnitAndUser gives them
	 */
	public EmailAddressAdapter(Context context, List<?> list) {
		mContext = context;
		mDbHelper = ChatDBHelper.getInstant(context);
		initGroup(list);
	}

	/**
	 * Builds at most two groups: units first, then employees. Objects of any other type are
	 * ignored.
	 */
	private void initGroup(List<?> list) {
		groupStatusMap.clear();
		if (list == null || list.size() == 0) {
			group = new String[] {};
			childs = new ArrayList<ArrayList<Object>>();
			return;
		}
		group = new String[] { "下属组织", "下属人员" };
		childs = new ArrayList<ArrayList<Object>>(group.length);
		for (int i = 0; i < group.length; i++) {
			childs.add(new ArrayList<Object>());
		}
		for (Object obj : list) {
			if (obj instanceof Unit) {
				childs.get(0).add(obj);
			} else if (obj instanceof Employee) {
				childs.get(1).add(obj);
			}
		}
		// Empty groups are removed; stepping i back re-checks the slot the next group moved into.
		int childCount = group.length;
		for (int i = 0; i < childCount; i++) {
			if (childs.get(i).size() == 0) {
				childs.remove(i);
				group = (String[]) ArrayUtils.remove(group, i);
				--childCount;
				--i;
			}
		}
	}

	@Override
	public int getGroupCount() {
		return group.length;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return childs.get(groupPosition).size();
	}

	@Override
	public String getGroup(int groupPosition) {
		return group[groupPosition];
	}

	/**
	 * A {@link Unit} or an {@link Employee}.
	 */
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return childs.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return groupPosition * 31 + childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		GroupViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.cms_group_item, null);
			holder = new GroupViewHolder();
			holder.groupName = (TextView) convertView.findViewById(R.id.group_name);
			convertView.setTag(holder);
		} else {
			holder = (GroupViewHolder) convertView.getTag();
		}
		if (isExpanded) {
			convertView.setBackgroundResource(R.drawable.title_bar_unfold);
		} else {
			convertView.setBackgroundResource(R.drawable.title_bar_packup);
		}
		holder.groupName.setText(getGroup(groupPosition));
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ChildViewHolder holder;
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.forward_select_contact_child_item, null);
			holder = new ChildViewHolder();
			holder.unitName = (TextView) convertView.findViewById(R.id.unit_name);
			holder.childView = convertView.findViewById(R.id.childView);
			holder.name = (TextView) convertView.findViewById(R.id.contact_name);
			holder.title = (TextView) convertView.findViewById(R.id.contact_title);
			holder.unitNameLinear = (LinearLayout) convertView.findViewById(R.id.unit_name_linear);
			holder.avatar = (ImageView) convertView.findViewById(R.id.pic);
			convertView.setTag(holder);
		} else {
			holder = (ChildViewHolder) convertView.getTag();
		}
		// Both parts get their visibility on every bind, so a reused row never shows the other
		// type's part.
		Object item = getChild(groupPosition, childPosition);
		if (item instanceof Unit) {
			holder.childView.setVisibility(View.GONE);
			holder.unitNameLinear.setVisibility(View.VISIBLE);
			holder.unitName.setText(((Unit) item).getcName());
		} else {
			holder.childView.setVisibility(View.VISIBLE);
			holder.unitNameLinear.setVisibility(View.GONE);
			Employee employee = (Employee) item;
			holder.name.setText(employee.getName());
			holder.title.setText(employee.gettName());
			String avatarStr = null;
			ChatUserInfo userInfo = mDbHelper.getIMUserInfoByUid(employee.getUid());
			if (userInfo != null) {
				avatarStr = userInfo.getAvatarStr();
			}
			FriendEventListAdapter.handleAvatar(avatarStr, holder.avatar,
					ChatMessage.ChatType.Chat.getDes(), mContext);
		}
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	class GroupViewHolder {
		TextView groupName;
	}

	class ChildViewHolder {
		TextView unitName;
		TextView name;
		TextView title;
		LinearLayout unitNameLinear;
		View childView;
		ImageView avatar;
	}

	/**
	 * Replaces the level shown and redraws; group statuses start again at 0.
	 */
	public void updateData(List<?> list) {
		initGroup(list);
		notifyDataSetChanged();
	}

	public void setGroupClickStatus(int groupPosition, int status) {
		groupStatusMap.put(groupPosition, status);
	}

	/**
	 * Groups with no recorded status count as collapsed (0).
	 */
	public int getGroupClickStatus(int groupPosition) {
		Integer status = groupStatusMap.get(groupPosition);
		return status != null ? status : 0;
	}
}
