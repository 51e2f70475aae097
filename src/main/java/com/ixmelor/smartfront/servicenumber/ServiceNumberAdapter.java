/*
 * Adapts a list of SortModel wrappers for a ListView. Each row shows the model's name and the
 * wrapped service number's logo, and the first row of each sort-letter group also shows that
 * letter as a header. To decide this, getView calls getPositionForSection, which scans from the
 * top of the list, so drawing a row costs up to one pass over the list. Rows are recycled through
 * a ViewHolder kept as the row view's tag.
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
import com.ixmelor.smartfront.chat.view.sortlistiview.SortModel;
import com.ixmelor.smartfront.contact.adapter.FriendEventListAdapter;

import java.util.List;

/**
 * Service numbers sorted by pinyin letter. The first row of each letter shows the letter above
 * the logo and name. A null list shows as empty.
 */
public class ServiceNumberAdapter extends BaseAdapter {
    private Context mContext;
    private List<SortModel<ServiceNumber>> mList;

    public ServiceNumberAdapter(Context context, List<SortModel<ServiceNumber>> list) {
        mContext = context;
        mList = list;
    }

    /**
     * Replaces the list (kept by reference) and redraws.
     */
    public void updateListView(List<SortModel<ServiceNumber>> list) {
        mList = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mList == null ? 0 : mList.size();
    }

    /**
     * The service number itself, not its SortModel.
     */
    @Override
    public ServiceNumber getItem(int position) {
        return mList.get(position).getTrueObject();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * First position whose sort letter starts with the given character, or -1.
     */
    public int getPositionForSection(int section) {
        // The upper-cased first letter is compared with section as a char code, so section 'B'
        // (66) also matches letters "b…". Rows with null or empty letters are skipped.
        for (int i = 0; i < getCount(); i++) {
            String sortLetters = mList.get(i).getSortLetters();
            if (sortLetters != null && sortLetters.length() > 0
                    && sortLetters.toUpperCase().charAt(0) == section) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Only a new row is inflated and searched for its children; a recycled row brings its
        // holder back through the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.service_number_item,
                    parent, false);
            holder = new ViewHolder();
            holder.letter = (TextView) convertView.findViewById(R.id.tag);
            holder.logo = (ImageView) convertView.findViewById(R.id.logo);
            holder.name = (TextView) convertView.findViewById(R.id.sortName);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        SortModel<ServiceNumber> model = mList.get(position);
        String letters = model.getSortLetters();
        // The letter heads only the first row of its section.
        if (letters != null && letters.length() > 0
                && position == getPositionForSection(letters.toUpperCase().charAt(0))) {
            // With letters A, A, B, positions 0 and 2 show A and B; position 1 hides its header
            // because the scan for 'A' returns 0.
            holder.letter.setVisibility(View.VISIBLE);
            holder.letter.setText(letters.substring(0, 1).toUpperCase());
        } else {
            // GONE rather than INVISIBLE, so rows without a header leave no gap. This branch must
            // run on every call, because a reused row may have shown a header before.
            holder.letter.setVisibility(View.GONE);
        }
        holder.name.setText(model.getName());
        // The logo goes to the shared avatar helper together with the service-number chat type's
        // description.
        FriendEventListAdapter.handleAvatar(model.getTrueObject().logo, holder.logo,
                ChatMessage.ChatType.ServiceNumberChat.getDes(), mContext);
        return convertView;
    }

    /**
     * Holds the row's three child views so recycled rows skip findViewById.
     */
    class ViewHolder {
        TextView letter;
        ImageView logo;
        TextView name;
    }
}
