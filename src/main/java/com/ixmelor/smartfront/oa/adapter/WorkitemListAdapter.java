/*
 * Shows a list of Workitem beans in rows of the cms_child_item layout, reusing row views through a
 * holder stored in each view's tag. Each row shows the title parsed as HTML, a "new" marker for
 * pending items (state 1), an icon for whether the item can be handled, only read or not opened,
 * and one time value. The list is held by reference, so the owner changes it and then calls
 * notifyDataSetChanged.
 */
package com.ixmelor.smartfront.oa.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixmelor.android.utils.DateUtils;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.oa.workitem.resultBean.Workitem;

import java.util.Date;
import java.util.List;

public class WorkitemListAdapter extends BaseAdapter{

    private List<Workitem> workitems;
    private Context mContext;

    public WorkitemListAdapter(Context context, List<Workitem> workitemList) {
        mContext = context;
        workitems = workitemList;
    }

    @Override
    public int getCount() {
        // A null list counts as empty; getItem has no such guard, so it must only be called for
        // positions below this count.
        return (workitems == null) ? 0 : workitems.size();
    }

    @Override
    public Workitem getItem(int position) {
        return workitems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not stay with an item when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.cms_child_item, null);
            viewHolder = new ViewHolder();
            viewHolder.title = (TextView) convertView.findViewById(R.id.cms_notification_title);
            viewHolder.attachTag = (ImageView) convertView.findViewById(R.id.cms_attach_tag);
            viewHolder.favourTag = (CheckBox) convertView.findViewById(R.id.cms_favour_tag);
            viewHolder.createTime = (TextView) convertView.findViewById(R.id.cms_create_time);
            viewHolder.endTime = (TextView) convertView.findViewById(R.id.cms_end_time);
            // The end-time view is hidden once at inflation and never shown again by this adapter.
            viewHolder.endTime.setVisibility(View.GONE);
            viewHolder.newTag = (ImageView) convertView.findViewById(R.id.cms_new_tag);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        Workitem workitem = getItem(position);
        // Html.fromHtml interprets markup in the title, so tags in it are rendered rather than
        // shown literally.
        viewHolder.title.setText(Html.fromHtml(workitem.title));
        if (workitem.state == 1) {
            viewHolder.newTag.setVisibility(View.VISIBLE);
        } else {
            viewHolder.newTag.setVisibility(View.INVISIBLE);
        }
        // Icon choice: openable, pending and not read-only "yes" gives dispose; openable otherwise
        // gives list_onlyread; not openable gives undispose. For example, an openable item with
        // state 2 gets list_onlyread.
        viewHolder.attachTag.setVisibility(View.VISIBLE);
        if (workitem.canOpen()) {
            if (workitem.state == 1 && !"yes".equals(workitem.mportal.readonly)) {
                viewHolder.attachTag.setImageResource(R.drawable.dispose);
            } else {
                //已办该显示可查阅的图标
                viewHolder.attachTag.setImageResource(R.drawable.list_onlyread);
            }
        } else {
            viewHolder.attachTag.setImageResource(R.drawable.undispose);
        }
        // The times are passed to Date(long), so they are epoch milliseconds: pending rows show
        // sendTime, all other states show dealTime.
        if (workitem.state == 1) {
            //待办  只有待办的才会显示到达时间
            viewHolder.createTime.setText(DateUtils.rebuildTime(new Date(workitem.sendTime)));
        } else {
            //已办
            viewHolder.createTime.setText(DateUtils.rebuildTime(new Date(workitem.dealTime)));
        }
        return convertView;
    }

    /**
     * Caches the row's child views so a recycled row skips findViewById.
     */
    class ViewHolder {
        TextView title;
        ImageView attachTag;
        CheckBox favourTag;
        TextView createTime;
        TextView endTime;
        ImageView newTag;
    }
}
