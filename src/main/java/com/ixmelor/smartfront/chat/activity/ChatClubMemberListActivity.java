/*
 * Shows a club's members in a list that can be filtered. onCreate reads the parcelled ClubUser
 * list from the intent bundle, shows the member count in the title, and wires up the search box,
 * the letter side bar and row taps. mMembers holds the full list and mShown the filtered one; the
 * search listener rebuilds mShown, and the side bar, the click handler and MemberAdapter all index
 * into mShown. A tap looks the member up in the local chat database, falling back to a bare
 * Employee, and then opens the contact details.
 */
package com.ixmelor.smartfront.chat.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixmelor.android.utils.HanyuPinyinHelper;
import com.ixmelor.android.utils.StringUtils;
import com.ixmelor.smartfront.MySecurityInterceptActivity;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.chat.smack.ChatMessage;
import com.ixmelor.smartfront.chat.smack.ClubUser;
import com.ixmelor.smartfront.chat.util.ChatDBHelper;
import com.ixmelor.smartfront.chat.view.sortlistiview.SideBar;
import com.ixmelor.smartfront.contact.ContactDetail;
import com.ixmelor.smartfront.contact.Employee;
import com.ixmelor.smartfront.contact.adapter.FriendEventListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the members of a club handed over by ChatClubInfoActivity (bundle
 * "ChatClubMemberListActivity_key", list "clubMemberList"): avatar, name and online status. A tap
 * opens the member's contact details; the search box narrows the list, the letter strip jumps in it.
 */
public class ChatClubMemberListActivity extends MySecurityInterceptActivity {
    public static final String BUNDLE_KEY = "ChatClubMemberListActivity_key";
    public static final String LIST_KEY = "clubMemberList";

    private List<ClubUser> mMembers = new ArrayList<ClubUser>();
    /** The members matching the search text, as listed. */
    private List<ClubUser> mShown = new ArrayList<ClubUser>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getBundleExtra(BUNDLE_KEY);
        if (bundle != null) {
            // The class loader is set before the list is read so the bundle can unparcel the
            // ClubUser objects.
            bundle.setClassLoader(ClubUser.class.getClassLoader());
            ArrayList<ClubUser> members = bundle.getParcelableArrayList(LIST_KEY);
            // A missing bundle or list leaves mMembers empty, so the title counts 0 and the list
            // is blank.
            if (members != null) {
                mMembers = members;
            }
        }

        setContentView(R.layout.activity_clubmemberlist);
        ((TextView) findViewById(R.id.title)).setText("群成员(" + mMembers.size() + "人)");
        final ListView listView = (ListView) findViewById(R.id.listview);
        final MemberAdapter adapter = new MemberAdapter(this);
        // mShown starts as the whole list and must be filled before the adapter is attached,
        // because getCount reads it.
        mShown.addAll(mMembers);
        ((EditText) findViewById(R.id.clubmember_clearEditText)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Members whose shown name or its pinyin (full or initials) holds the text.
                String text = s.toString().trim().toLowerCase();
                HanyuPinyinHelper pinyin = HanyuPinyinHelper.getInstance();
                mShown.clear();
                for (ClubUser member : mMembers) {
                    String name = String.valueOf(nameOf(member));
                    // The lower-cased name, its full pinyin and its initials are joined with
                    // newlines, so "张三" yields "张三\nzhangsan\nzs", which "zs", "san" and "张" all
                    // match. Empty search text matches every member.
                    if ((name.toLowerCase() + "\n" + pinyin.getStringPinYin(name) + "\n"
                            + pinyin.getShortStringPinYin(name)).contains(text)) {
                        mShown.add(member);
                    }
                }
                adapter.notifyDataSetChanged();
            }
        });
        SideBar sideBar = (SideBar) findViewById(R.id.clubmember_sidebar);
        sideBar.setTextView((TextView) findViewById(R.id.clubmember_letter_front_toast));
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                // The first member whose name's pinyin starts with the letter ("#": with no letter).
                for (int i = 0; i < mShown.size(); i++) {
                    // Each shown member's first pinyin letter is upper-cased and compared with the
                    // touched letter. A name starting with anything outside A-Z, such as "3号",
                    // maps to "#", and so does an empty pinyin. The loop stops at the first match,
                    // so the list jumps to the earliest such member in its current order.
                    String first = HanyuPinyinHelper.getInstance().getStringPinYin(nameOf(mShown.get(i)));
                    first = first.length() > 0 ? first.substring(0, 1).toUpperCase() : "#";
                    if (s.equals(first.matches("[A-Z]") ? first : "#")) {
                        listView.setSelection(i);
                        break;
                    }
                }
            }
        });

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes mShown, the filtered list the adapter shows, not mMembers.
                ClubUser member = mShown.get(position);
                Employee employee = ChatDBHelper.getInstant(ChatClubMemberListActivity.this)
                        .getEmployeeByUid(member.getUid());
                // A member missing from the local employee table gets a bare Employee with only
                // its uid and club name, marked as not a work friend, so the details page can
                // still open.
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

    /**
     * The club name is used when it has non-whitespace text, otherwise the uid; search and the
     * side bar use the same value.
     */
    private static String nameOf(ClubUser member) {
        String name = member.getClubUserName();
        return StringUtils.hasText(name) ? name : member.getUid();
    }

    /**
     * Rounds the same way as MathUtil.dip2px: 10 dp at density 1.5 gives (int) 15.5 = 15 pixels.
     */
    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * The count, the items and the ids all follow mShown, so calling notifyDataSetChanged after
     * mShown is rebuilt refreshes the list.
     */
    private class MemberAdapter extends BaseAdapter {
        private Context mContext;

        MemberAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            return mShown.size();
        }

        @Override
        public ClubUser getItem(int position) {
            return mShown.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are built in code rather than inflated. Each has a 40 dp avatar, a name that
            // takes the remaining width through weight 1, a status at its natural width, and 10 dp
            // padding. The holder is stored as the row's tag so the row can be reused.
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
            holder.name.setText(nameOf(member));
            holder.status.setText(member.getStatusStr());
            // The default avatar is set on every bind, so a recycled row starts from it rather
            // than from the previous member's picture. handleAvatar then receives this member's
            // avatar string with the single-chat type.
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
