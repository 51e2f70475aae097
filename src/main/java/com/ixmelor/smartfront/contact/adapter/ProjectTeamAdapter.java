/*
 * Lists project teams followed by members, each section headed by a fixed GroupHead title row.
 * setProjectTeamData resets both sections, while setTeamMember only appends members, so teams are
 * loaded first and members after. The overridden notifyDataSetChanged rebuilds the flat dataList
 * from the two source lists, sorting each, before the list redraws; every position-based method
 * reads dataList. Three view types map to three layouts. The pinned-header callbacks report state
 * 0 and configure nothing.
 */
package com.ixmelor.smartfront.contact.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.chat.smack.ChatMessage;
import com.ixmelor.smartfront.contact.GroupHead;
import com.ixmelor.smartfront.contact.ProjectTeam;
import com.ixmelor.smartfront.contact.TeamMember;
import com.ixmelor.smartfront.view.swipelistview.HeaderSwipeListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProjectTeamAdapter extends BaseAdapter implements HeaderSwipeListView.HeaderAdapter {
	
	/**
	 * These constants double as view type ids and must stay within 0 to viewTypeCount - 1.
	 */
	public static final int TYPE_TEAM = 0;
	public static final int TYPE_TEAMMEMBER = 1;
	public static final int TYPE_HEAD = 2;
	
	private int viewTypeCount = 3;
	private String  mCurrentTeamId;
	private LayoutInflater inflater;
	private Context mContext;
    private List<ProjectTeam> mProjectTeams = new ArrayList<>();
    private List<TeamMember> mTeamMembers = new ArrayList<>();
    private List<Object> dataList = new ArrayList<>();
	/**
	 * The same two header objects are reused on every rebuild.
	 */
	GroupHead groupHeadTeam = new GroupHead("项目组");
	GroupHead groupHeadMember = new GroupHead("项目组成员");
    public ProjectTeamAdapter(Context context) {
		mContext = context;
		inflater = LayoutInflater.from(context);
	}

    
    /**
     * Clears members as well, so members of a previously shown team do not remain under the new
     * teams.
     */
    public void setProjectTeamData(String teamId, List<ProjectTeam> projectTeams) {
    	this.mProjectTeams.clear();
    	this.mTeamMembers.clear();
    	if (projectTeams != null && projectTeams.size() > 0) {
    		this.mProjectTeams.addAll(projectTeams);
    	}
    	mCurrentTeamId = teamId;
    	notifyDataSetChanged();
    }
    
    /**
     * Appends without clearing, so members accumulate until setProjectTeamData resets them.
     */
    public void setTeamMember(String teamId, List<TeamMember> teamMembers) {
    	if (teamMembers != null && teamMembers.size() > 0) {
    		this.mTeamMembers.addAll(teamMembers);
    	}
    	mCurrentTeamId = teamId;
    	notifyDataSetChanged();
    }
    
    /**
     * Sorts the source lists in place using their natural order. With teams [T1, T2] and members
     * [M1], dataList becomes [team header, T1, T2, member header, M1]; an empty section gets no
     * header.
     */
    @Override
    public void notifyDataSetChanged() {
    	dataList.clear();
    	if (mProjectTeams != null && mProjectTeams.size() > 0) {
    		Collections.sort(mProjectTeams);
    		// dataList has just been cleared, so inserting at 0 and 1 is the same as appending.
    		dataList.add(0, groupHeadTeam);
    		dataList.addAll(1, mProjectTeams);
    	}
    	if (mTeamMembers != null && mTeamMembers.size() > 0) {
    		Collections.sort(mTeamMembers);
    		dataList.add(groupHeadMember);
    		dataList.addAll(mTeamMembers);
    	}
    	super.notifyDataSetChanged();
    }

	@Override
	public int getCount() {
		return dataList != null?dataList.size():0;
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		if (convertView == null) {
			// The private overload inflates the layout for this type and attaches its holder as
			// the tag read just below.
			convertView = getView(type);
		}
		
		ViewHolder holder = (ViewHolder) convertView.getTag();
		
		Object object = getItem(position);
		if (type == TYPE_TEAM) {
			ProjectTeam projectTeam = (ProjectTeam) object;
			holder.name.setText(projectTeam.getTeam_name());
		} else if (type == TYPE_TEAMMEMBER) {
			TeamMember teamMember = (TeamMember) object;
			holder.name.setText(teamMember.getUser_name());
			holder.title.setText(teamMember.getPosition_name());
        	holder.deptname.setText(teamMember.getDept_name());
		   	// The member's photocrc value is used as the avatar name.
		   	FriendEventListAdapter.handleAvatar(teamMember.getPhotocrc(), holder.avatar, ChatMessage.ChatType.Chat.getDes(), mContext);
		} else {
			GroupHead groupHead = (GroupHead) object;
			holder.name.setText(groupHead.getHeadName());
		}
		
		return convertView;
	}
	
	private View getView(int type) {
		View converView = null;
		// Fields a layout does not have stay null; getView only touches the fields that exist for
		// each type.
		ViewHolder holder = new ViewHolder();
		if (type == TYPE_TEAM) {
			converView = inflater.inflate(R.layout.projectteam_item_team, null, false);
			holder.name = (TextView) converView.findViewById(R.id.name);
			converView.setTag(holder);
		} else if (type == TYPE_TEAMMEMBER) {
			converView = inflater.inflate(R.layout.contact_list_item, null, false);
			holder.name = (TextView) converView.findViewById(R.id.name);
			holder.title = (TextView) converView.findViewById(R.id.title);
        	holder.deptname = (TextView) converView.findViewById(R.id.deptname);
			holder.avatar = (ImageView) converView.findViewById(R.id.pic);
			holder.avatar.setVisibility(View.VISIBLE);
			converView.setTag(holder);
		} else {
			converView = inflater.inflate(R.layout.group_header_item, null, false);
   			holder.name = (TextView) converView.findViewById(R.id.group_name);
   			converView.setTag(holder);
		}
		return converView;
	}
	
	class ViewHolder {
		TextView name;
		TextView title;
        ImageView avatar;
        TextView deptname;
	}

	@Override
	public int getItemViewType(int position) {
		Object object = getItem(position);
		int type;
		if (object instanceof ProjectTeam) {
			type = TYPE_TEAM;
		} else if (object instanceof TeamMember) {
			type = TYPE_TEAMMEMBER;
		} else {
			// Anything that is neither a ProjectTeam nor a TeamMember, in practice the two
			// GroupHead rows, is treated as a header.
			type = TYPE_HEAD;
		}
		return type;
	}

	@Override
	public int getViewTypeCount() {
		return viewTypeCount;
	}
	
	@Override
	public int getHeaderState(int position, int top) {
		return 0;
	}

	@Override
	public void configureHeader(View header, int position, int alpha) {
		
	}
    
}
