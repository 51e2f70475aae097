/*
 * Shows friends grouped by company, with a GroupHead row before each company's employees, and can
 * also let the user tick employees' email addresses. groupData flattens the raw friends list into
 * groupedFriends, which every position-based method reads, so any change to friends must be
 * followed by groupData or the rows go stale. Rows come in two view types, header and friend. The
 * HeaderSwipeListView.HeaderAdapter methods tell the list how to draw and push its pinned company
 * header. In email multi-choose mode the caller's checkedAddresses list is shared and changed in
 * place by addAddress, and rows without an email are disabled.
 */
package com.ixmelor.smartfront.contact.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.fsck.k9.mail.Address;
import com.ixmelor.android.utils.StringUtils;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.chat.smack.ChatMessage;
import com.ixmelor.smartfront.chat.smack.ChatUserInfo;
import com.ixmelor.smartfront.chat.util.ChatDBHelper;
import com.ixmelor.smartfront.contact.Employee;
import com.ixmelor.smartfront.contact.GroupHead;
import com.ixmelor.smartfront.view.swipelistview.HeaderSwipeListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FriendListAdapter extends BaseAdapter implements HeaderSwipeListView.HeaderAdapter {
	
	private Context mContext;
	private List<Employee> friends;
	private static int VIEW_TYPE_FRIEND = 0;
	private static int VIEW_TYPE_HEADER = 1;
	private int mViewTypeCount = 2; 
	/**
	 * Owned by the caller and edited in place; stays null unless the three-argument constructor is
	 * used.
	 */
	private ArrayList<Address> checkedAddresses = null;
	private boolean isEmailMultiChose = false;
	private ChatDBHelper mDbHelper;
	
	/**
	 * Flattened rows in display order, e.g. [GroupHead(company A), emp1, emp2, GroupHead(company
	 * B), emp3].
	 */
	private List<Object> groupedFriends = new ArrayList<Object>(); 
	
	
	
	public FriendListAdapter(Context context ,List<Employee> friends) {
		this.friends = friends;
		// groupData runs before mContext is assigned; it does not use the context.
		groupData();
		mContext = context;
		mDbHelper = ChatDBHelper.getInstant(mContext);
	}
	
	/**
	 * Email multi-choose mode: rows get checkboxes reflecting checkedEmails.
	 */
	public FriendListAdapter(Context context ,List<Employee> friends, ArrayList<Address> checkedEmails) {
		this(context, friends);
		this.checkedAddresses = checkedEmails;
		isEmailMultiChose = true;
	}
	
	/**
	 * Merges incoming employees: those with isFriend are appended and the others are removed, then
	 * duplicates are dropped, the rows are regrouped and the list is notified. When no list is
	 * held yet, the incoming list is adopted as it is.
	 */
	public void addData(List<Employee> friends) {
		if (friends != null) {
			if (this.friends == null) {
				this.friends = friends;
			} else if(friends != null) {
				for (Employee employee : friends) {
					if (employee.isFriend) {
						this.friends.add(employee);
					} else {
						this.friends.remove(employee);
					}
				}
			}
			// A LinkedHashSet keeps the first occurrence of each equal Employee in order, e.g. [A,
			// B] plus a re-sent friend A gives [A, B, A], which collapses to [A, B].
			Set<Employee> set = new LinkedHashSet<Employee>();
			set.addAll(this.friends);
			this.friends.clear();
			this.friends.addAll(set);
			groupData();
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Regroups but does not call notifyDataSetChanged, so the caller must do that for the removal
	 * to show.
	 */
	public void removeData(Employee employee) {
		if (groupedFriends != null) {
			groupedFriends.remove(employee);
		} 
		if (friends != null) {
			friends.remove(employee);
		}
		groupData();
	}
	
	
	/**
	 * groupMap holds employees per company id; companyMap holds the display name taken from the
	 * first employee seen for each id.
	 */
	private Map<String,List<Employee>> groupMap = new HashMap<String, List<Employee>>();
	private Map<String,String> companyMap = new HashMap<String, String>();
	
	private void groupData() {
		groupedFriends.clear();
		groupMap.clear();
		if (friends != null && friends.size() > 0) {
			List<Employee> temp;
			for (Employee employee : friends) {
				String groupName = employee.getCompanyName();
				String companyId = employee.getCompanyId();
				if (groupMap.containsKey(companyId)) {
					groupMap.get(companyId).add(employee);
				} else {
					temp = new ArrayList<Employee>();
					temp.add(employee);
					groupMap.put(companyId, temp);
					companyMap.put(companyId, groupName);
				}
			}
			List<String> list = new ArrayList<String>();
			list.addAll(groupMap.keySet());
			//按公司ID排序
			Collections.sort(list);
			// Ids are sorted as strings, so company "10" comes before company "9".
			for (String key : list) {
				GroupHead group = new GroupHead(companyMap.get(key)); 
				groupedFriends.add(group);
				groupedFriends.addAll(groupMap.get(key));
			}
		}
	}

	@Override
	public int getCount() {
		return groupedFriends!= null?groupedFriends.size():0;
	}
	
	@Override
	public Object getItem(int position) {
		return groupedFriends.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public int getViewTypeCount() {
		return mViewTypeCount;
	}
	
	@Override
	public int getItemViewType(int position) {
		Object object = getItem(position);
		return getViewType(object);
	}
	
	private int getViewType(Object object) {
		int type;
		if (object instanceof GroupHead) {
			type =  VIEW_TYPE_HEADER;
		} else {
			type =  VIEW_TYPE_FRIEND;
		}
		return type;
	}
	
	/**
	 * Toggles an address in the shared list. It returns true only when the address was newly
	 * added, and false when it was removed or when no list is held.
	 */
	public boolean addAddress(String email, String name) {
		boolean result = false;
		Address addres = new Address(email, name);
		if (checkedAddresses != null) {
			if (checkedAddresses.contains(addres)) {
				checkedAddresses.remove(addres);
			} else {
				checkedAddresses.add(addres);
				result = true;
			}
		}
		return result;
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		// In multi-choose mode some rows may be disabled, so the list must ask isEnabled per row.
		return !isEmailMultiChose;
	}

	@Override
	public boolean isEnabled(int position) {
		// Headers and rows in normal mode use BaseAdapter's default; in multi-choose mode a friend
		// row is enabled only when it has an email.
		boolean result = false;
		int type = getItemViewType(position);
		if (type == VIEW_TYPE_HEADER) {
			result = super.isEnabled(position);
		} else if((type == VIEW_TYPE_FRIEND && isEmailMultiChose)) {
			Employee employee = (Employee) getItem(position);
			result = StringUtils.hasText(employee.getEmail());
		} else {
			result = super.isEnabled(position);
		}
		return result;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// The row type is computed before inflating so that a recycled view always matches it; the
		// ListView keeps separate recycle pools per type, which getViewTypeCount announces as 2.
		int type = getItemViewType(position);
        if (convertView == null) {
        	if (type == VIEW_TYPE_FRIEND) {
        		convertView = View.inflate(mContext, R.layout.contact_list_item, null);
            	holder = new ViewHolder(convertView);
            	holder.name = (TextView) convertView.findViewById(R.id.name);
            	holder.tName = (TextView) convertView.findViewById(R.id.title);
                holder.avatar = (ImageView) convertView.findViewById(R.id.pic);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.select_tag);
                holder.deptname = (TextView) convertView.findViewById(R.id.deptname);
                holder.avatar.setVisibility(View.VISIBLE);
        	} else {
        		convertView = View.inflate(mContext, R.layout.group_header_item, null);
        		holder = new ViewHolder(convertView);
                holder.name = (TextView) convertView.findViewById(R.id.group_name);
        	}
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        if (type == VIEW_TYPE_HEADER) {
        	GroupHead  group = (GroupHead) getItem(position);
            holder.name.setText(group.getHeadName());
        } else {
        	Employee employee = (Employee) getItem(position);
        	
        	holder.name.setText(employee.getName());
        	holder.tName.setText(employee.gettName());
        	holder.deptname.setText(employee.getDpName());

        	// The avatar name is looked up per bind in the chat database; with no record,
        	// handleAvatar gets null and keeps the default drawable.
        	ChatUserInfo uInfo =mDbHelper.getIMUserInfoByUid(employee.getUid());
        	String avatar = null;
        	if(uInfo != null) avatar = uInfo.getAvatarStr();
        	FriendEventListAdapter.handleAvatar(avatar, holder.avatar, ChatMessage.ChatType.Chat.getDes(), mContext);
        	
	        // The checkbox is set both ways because recycled rows keep their previous state;
	        // outside multi-choose mode the checkbox is left untouched.
	        if(isEmailMultiChose){
	        	 if (StringUtils.hasText(employee.getEmail())) {
	        		 Address address = new Address(employee.getEmail(), null);
	        		 // The lookup builds an Address with a null name, so the match depends on how
	        		 // Address compares entries.
	        		 if  (checkedAddresses.contains(address)) {
	        			 holder.checkBox.setChecked(true);
	        		 } else {
	        			 holder.checkBox.setChecked(false);
	        		 }
	        		 holder.checkBox.setVisibility(View.VISIBLE);
	        		 holder.name.setTextColor(mContext.getResources().getColor(R.color.list_item_top_color));
	        	 } else {
	        		 holder.checkBox.setVisibility(View.INVISIBLE);
	        		 holder.name.setTextColor(mContext.getResources().getColor(R.color.list_item_second_color));
	        	 }
	        }
        	
        }
		return convertView;
	}
	
	class ViewHolder {
        TextView name;
        TextView tName;
        ImageView avatar;
        CheckBox checkBox;
        TextView deptname;

        public ViewHolder(View view) {
            view.setTag(this);
        }
	}
	//判断是否有两个组头相连，如果有并且后一个组头处于顶部，需要把前一个组头推出显示范围之外
	@Override
	public int getHeaderState(int position, int top) {  
		// Returns 2 when the next row is a GroupHead, 0 when this row is itself a header sitting
		// exactly at the top, otherwise 1, and 0 for a negative position; e.g. rows [H1, A, H2, B]
		// at position 1 give 2 because H2 follows.
		int state = 0;
		if (position >= 0) {
			Object object = getItem(position);
			if (position + 1 < getCount()) {
				Object object2 = getItem(position + 1);
				if (object2 instanceof GroupHead) {
					return 2;
				}
			}

			if (object instanceof GroupHead && top == 0) {
				state = 0;
			} else {
				state = 1;
			}
		}
		return state;
	}

	@Override
	public void configureHeader(View header, int position, int alpha) {
		// The position may be an employee row, in which case the header shows that employee's
		// company name.
		TextView name = (TextView) header.findViewById(R.id.group_name);
        Object object = getItem(position);
        if (object instanceof Employee) {
        	Employee employee = (Employee) object;
        	name.setText(employee.getCompanyName());
        } else if(object instanceof GroupHead) {
        	GroupHead group = (GroupHead) object;
        	name.setText(group.getHeadName());
        }
	}
}
