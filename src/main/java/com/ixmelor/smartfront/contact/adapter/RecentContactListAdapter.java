/*
 * Backs a contact list of Employee rows and, in e-mail multi-choice mode, lets the user tick
 * employees who have an e-mail address. The three-argument constructor turns that mode on and
 * keeps a reference to the caller's address list. addAddress toggles entries in that list and
 * getView reads it to set each row's checkbox, so the caller and the adapter work on one
 * selection. In that mode only, isEnabled and areAllItemsEnabled make rows without an e-mail
 * unclickable. Each row's avatar is looked up in the chat database and drawn by
 * FriendEventListAdapter.handleAvatar.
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

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class RecentContactListAdapter extends BaseAdapter {

    /**
     * Backing rows, possibly null, in which case getCount reports zero. addData clears and refills
     * this list in place, so any list handed in here must be modifiable.
     */
    private List<Employee> friends;
    private Context mContext;
    private ChatDBHelper mDbHelper;
    /**
     * Selection shared with the caller by reference; stays null unless the multi-choice
     * constructor was used, in which case addAddress changes nothing and returns false.
     */
    private ArrayList<Address> checkedAddresses = null;
    /**
     * Switches isEnabled, areAllItemsEnabled and getView into e-mail selection behaviour; set only
     * by the three-argument constructor.
     */
    private boolean isEmailMultiChose = false;

    public RecentContactListAdapter(Context context, List<Employee> friends) {
        this.friends = friends;
        this.mContext = context;
        mDbHelper = ChatDBHelper.getInstant(mContext);
    }

    public RecentContactListAdapter(Context context, List<Employee> friends, ArrayList<Address> checkedEmails) {
        // Chained first so the list, context and database helper are set before multi-choice mode
        // is switched on.
        this(context, friends);
        this.checkedAddresses = checkedEmails;
        this.isEmailMultiChose = true;
    }

    public void resetData(List<Employee> friends) {
        // Stores the caller's list itself, so later changes the caller makes show up on the next
        // redraw.
        this.friends = friends;
        notifyDataSetChanged();
    }

    public void addData(List<Employee> friends) {
        if (this.friends == null) {
            // With no list yet, the incoming list itself is adopted and is then cleared and
            // refilled by the de-duplication below.
            this.friends = friends;
        } else {
            this.friends.addAll(friends);
        }

        // remove duplicates while keeping the original order
        Set<Employee> set = new LinkedHashSet<Employee>();
        // Duplicates are decided by Employee equality and the first occurrence wins, e.g. [A, B,
        // A2] where A equals A2 becomes [A, B].
        set.addAll(this.friends);
        // Clearing and refilling keeps the same list object, so any holder of that reference sees
        // the de-duplicated rows.
        this.friends.clear();
        this.friends.addAll(set);


        notifyDataSetChanged();
    }

    public void removeData(Employee employee) {
        if (this.friends != null)
            this.friends.remove(employee);
    }

    @Override
    public int getCount() {
        return this.friends != null ? this.friends.size() : 0;
    }

    @Override
    public Employee getItem(int position) {
        // Throws if the list is null or the position is out of range; positions are expected to
        // stay below getCount.
        return this.friends.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    /**
     * 用于多选界面做选中操作
     *
     * @return true，表示选中； false，表示取消选中
     */
    public boolean addAddress(String email, String name) {
        // Works as a toggle: an address already in the selection is removed and false is returned,
        // otherwise it is added and true returned, e.g. the first call for an e-mail gives true
        // and a second call gives false. Whether two addresses match is decided by Address
        // equality.
        boolean result = false;

        Address address = new Address(email, name);

        if (checkedAddresses != null) {
            if (checkedAddresses.contains(address)) {
                checkedAddresses.remove(address);
                result = false;
            } else {
                checkedAddresses.add(address);
                result = true;
            }
        }

        return result;
    }

    @Override
    public boolean isEnabled(int position) {
        boolean result = true;

        if (isEmailMultiChose) {
            Employee employee = this.getItem(position);
            // In multi-choice mode a row is clickable only when its employee's e-mail has text.
            boolean canBeChosen = StringUtils.hasText(employee.getEmail());
            result = canBeChosen;
        } else {
            result = super.isEnabled(position);
        }

        return result;
    }

    @Override
    public boolean areAllItemsEnabled() {

        // Returning false in multi-choice mode makes the list ask isEnabled for each row.
        return !isEmailMultiChose;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewgroup) {
        ViewHolder holder;
        if (view == null) {
            // A new row is inflated and its holder attaches itself as the view's tag; recycled
            // rows get the holder back from that tag.
            view = View.inflate(mContext, R.layout.contact_list_item, null);
            holder = new ViewHolder(view);
            holder.employeeName = (TextView) view.findViewById(R.id.name);
            holder.deptName = (TextView) view.findViewById(R.id.deptname);
            holder.tName = (TextView) view.findViewById(R.id.title);
            holder.avatar = (ImageView) view.findViewById(R.id.pic);
            holder.checkBox = (CheckBox) view.findViewById(R.id.select_tag);
            holder.avatar.setVisibility(View.VISIBLE);
        } else {
            holder = (ViewHolder) view.getTag();
        }


        Employee value = getItem(position);

        holder.employeeName.setText(value.getName());
        holder.tName.setText(value.gettName());
        holder.deptName.setText(value.getDpName());

        // Chat record looked up by uid on every bind; with no record, a null avatar id is handed
        // to handleAvatar.
        ChatUserInfo chatUserInfo = mDbHelper.getIMUserInfoByUid(value.getUid());
        String avatarId = null;
        if (chatUserInfo != null) {
            avatarId = chatUserInfo.getAvatarStr();
        }
        FriendEventListAdapter.handleAvatar(avatarId, holder.avatar, ChatMessage.ChatType.Chat.getDes(), mContext);

        // Checkbox state and name colour are set only in multi-choice mode; outside it they keep
        // the layout's defaults.
        if (isEmailMultiChose) {
            if (StringUtils.hasText(value.getEmail())) {
                // Built with a null display name purely to look the e-mail up in the shared
                // selection.
                Address address = new Address(value.getEmail(), null);

                if (checkedAddresses.contains(address)) {
                    holder.checkBox.setChecked(true);
                } else {
                    holder.checkBox.setChecked(false);
                }

                holder.checkBox.setVisibility(View.VISIBLE);
                holder.employeeName.setTextColor(mContext.getResources().getColor(R.color.list_item_top_color));
            } else {
                // INVISIBLE rather than GONE keeps the checkbox's space, so rows without an e-mail
                // stay aligned with the others.
                holder.checkBox.setVisibility(View.INVISIBLE);
                holder.employeeName.setTextColor(mContext.getResources().getColor(R.color.list_item_second_color));
            }
        }

        return view;
    }

    /**
     * Caches the row's child views; the constructor stores the holder as the view's tag so getView
     * can fetch it for recycled rows.
     */
    class ViewHolder {
        ImageView avatar;
        TextView employeeName;
        TextView tName;
        TextView deptName;
        CheckBox checkBox;

        public ViewHolder(View view) {
            view.setTag(this);
        }
    }
}
