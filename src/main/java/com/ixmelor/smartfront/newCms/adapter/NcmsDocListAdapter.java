package com.ixmelor.smartfront.newCms.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixmelor.android.myentity.Document;
import com.ixmelor.smartfront.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 频道文档列表：每行显示标题和发布时间。The adapter keeps its own copy of the list; addAll appends a
 * further page, and the caller then calls notifyDataSetChanged.
 */
public class NcmsDocListAdapter extends BaseAdapter {
	private Context mContext;
	private List<Document> mDocuments = new ArrayList<Document>();
	/**
	 * The channel's type label ("meeting,..." for meeting notices); kept with the list.
	 */
	private String mChannelType;

	public NcmsDocListAdapter(Context context, List<Document> documents, String channelType) {
		mContext = context;
		mChannelType = channelType;
		if (documents != null) {
			mDocuments.addAll(documents);
		}
	}

	public void addAll(List<Document> documents) {
		if (documents != null) {
			mDocuments.addAll(documents);
		}
	}

	/**
	 * Paper ids in list order, for DocumentDetailsActivity's pager.
	 */
	public String[] getPaperIds() {
		String[] ids = new String[mDocuments.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = mDocuments.get(i).getPageId();
		}
		return ids;
	}

	/**
	 * Detail addresses in list order, parallel to getPaperIds.
	 */
	public String[] getUrls() {
		String[] urls = new String[mDocuments.size()];
		for (int i = 0; i < urls.length; i++) {
			urls[i] = mDocuments.get(i).getUrl();
		}
		return urls;
	}

	@Override
	public int getCount() {
		return mDocuments.size();
	}

	@Override
	public Document getItem(int position) {
		return mDocuments.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.ncms_doc_list_item,
					parent, false);
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.ncms_notification_title);
			holder.createTime = (TextView) convertView.findViewById(R.id.ncms_create_time);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Document document = getItem(position);
		holder.title.setText(document.getTitl());
		holder.createTime.setText(document.getCrtm());
		return convertView;
	}

	class ViewHolder {
		TextView title;
		TextView createTime;
	}
}
