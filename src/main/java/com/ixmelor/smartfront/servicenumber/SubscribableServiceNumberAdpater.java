/*
 * Adapts a plain list of ServiceNumber objects for a ListView, with one row each: logo, name,
 * description and a followed mark. updateList swaps the list by reference and asks the list view
 * to redraw. Rows are recycled through a ViewHolder stored as the view's tag. Every field, the
 * mark's visibility included, is set again on each getView call, so a reused row carries nothing
 * over from its previous item.
 */
package com.ixmelor.smartfront.servicenumber;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.chat.smack.ChatMessage;
import com.ixmelor.smartfront.contact.adapter.FriendEventListAdapter;

import java.util.List;

/**
 * Service numbers that can be followed: logo, name, description, and a mark on those already
 * followed (subcribed == 1). A null list shows as empty.
 */
public class SubscribableServiceNumberAdpater extends BaseAdapter {
    private Context mContext;
    private List<ServiceNumber> mList;

    public SubscribableServiceNumberAdpater(Context context, List<ServiceNumber> list) {
        mContext = context;
        mList = list;
    }

    public void updateList(List<ServiceNumber> list) {
        mList = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mList == null ? 0 : mList.size();
    }

    @Override
    public ServiceNumber getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Inflated without attaching to the parent, because the list view attaches rows
            // itself. The children are looked up once and kept in the holder.
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.subscribable_service_number_item, parent, false);
            holder = new ViewHolder();
            holder.logo = (ImageView) convertView.findViewById(R.id.logo);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.description = (TextView) convertView.findViewById(R.id.description);
            holder.subscribed = convertView.findViewById(R.id.subscribed_item);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ServiceNumber serviceNumber = getItem(position);
        holder.name.setText(serviceNumber.name);
        holder.description.setText(serviceNumber.description);
        // Any value other than 1, such as 0 or 2, hides the mark. Both outcomes are set because
        // rows are reused.
        holder.subscribed.setVisibility(serviceNumber.subcribed == 1 ? View.VISIBLE : View.GONE);
        // The logo goes to the shared avatar helper together with the service-number chat type's
        // description.
        FriendEventListAdapter.handleAvatar(serviceNumber.logo, holder.logo,
                ChatMessage.ChatType.ServiceNumberChat.getDes(), mContext);
        return convertView;
    }

    /**
     * Holds the four child views so recycled rows skip findViewById.
     */
    class ViewHolder {
        ImageView logo;
        TextView name;
        TextView description;
        View subscribed;
    }
}
