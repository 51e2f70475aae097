package com.ixmelor.smartfront.chat.activity;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixmelor.android.utils.StringUtils;
import com.ixmelor.smartfront.MySecurityInterceptActivity;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.chat.smack.ChatMessage;
import com.ixmelor.smartfront.chat.smack.ClubUser;
import com.ixmelor.smartfront.chat.util.ChatDBHelper;
import com.ixmelor.smartfront.contact.ContactDetail;
import com.ixmelor.smartfront.contact.Employee;
import com.ixmelor.smartfront.contact.adapter.FriendEventListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the members of a club handed over by ChatClubInfoActivity (bundle
 * "ChatClubMemberListActivity_key", list "clubMemberList"): avatar, name and online status. A tap
 * opens the member's contact details.
 */
public class ChatClubMemberListActivity extends MySecurityInterceptActivity {
    public static final String BUNDLE_KEY = "ChatClubMemberListActivity_key";
    public static final String LIST_KEY = "clubMemberList";

    private List<ClubUser> mMembers = new ArrayList<ClubUser>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getBundleExtra(BUNDLE_KEY);
        if (bundle != null) {
            bundle.setClassLoader(ClubUser.class.getClassLoader());
            ArrayList<ClubUser> members = bundle.getParcelableArrayList(LIST_KEY);
            if (members != null) {
                mMembers = members;
            }
        }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText("群成员(" + mMembers.size() + "人)");
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        title.setGravity(Gravity.CENTER);
        int padding = dp(12);
        title.setPadding(padding, padding, padding, padding);
        root.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        ListView listView = new ListView(this);
        root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);

        listView.setAdapter(new MemberAdapter(this));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ClubUser member = mMembers.get(position);
                Employee employee = ChatDBHelper.getInstant(ChatClubMemberListActivity.this)
                        .getEmployeeByUid(member.getUid());
                if (employee == null) {
                    employee = new Employee();
                    employee.setUid(member.getUid());
                    employee.setName(member.getClubUserName());
                    employee.isWorkFriend = false;
                }
                ContactDetail.handAction(ChatClubMemberListActivity.this, employee, true, false);
            }
        });
    }

    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    private class MemberAdapter extends BaseAdapter {
        private Context mContext;

        MemberAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            return mMembers.size();
        }

        @Override
        public ClubUser getItem(int position) {
            return mMembers.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                LinearLayout row = new LinearLayout(mContext);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                int padding = dp(10);
                row.setPadding(padding, padding, padding, padding);
                holder = new ViewHolder();
                holder.avatar = new ImageView(mContext);
                row.addView(holder.avatar, new LinearLayout.LayoutParams(dp(40), dp(40)));
                holder.name = new TextView(mContext);
                holder.name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                holder.name.setPadding(padding, 0, padding, 0);
                row.addView(holder.name, new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                holder.status = new TextView(mContext);
                holder.status.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                row.addView(holder.status, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                convertView = row;
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            ClubUser member = getItem(position);
            String name = member.getClubUserName();
            holder.name.setText(StringUtils.hasText(name) ? name : member.getUid());
            holder.status.setText(member.getStatusStr());
            holder.avatar.setImageResource(R.drawable.login_default_avatar);
            FriendEventListAdapter.handleAvatar(member.getAvatarStr(), holder.avatar,
                    ChatMessage.ChatType.Chat.getDes(), mContext);
            return convertView;
        }
    }

    private static class ViewHolder {
        ImageView avatar;
        TextView name;
        TextView status;
    }
}
