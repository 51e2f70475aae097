/*
 * A single-choice list of work-item source systems that are fetched asynchronously. It reports the
 * chosen system's code and name as its results. Tapping a row checks it, records the row's code
 * and name, and notifies the selection listener. saveDefaultVaue and onModuleDismiss snapshot the
 * checked row and restore it.
 */
package com.ixmelor.smartfront.view.query_module;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.deamon.OAAsyncTask;
import com.ixmelor.smartfront.deamon.OADeamonTaskListener;
import com.ixmelor.smartfront.deamon.OADeamonTaskResult;
import com.ixmelor.smartfront.oa.workitem.resultBean.WorkitemApp;
import com.ixmelor.smartfront.oa.workitem.resultBean.WorkitemAppResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FromFilterModule extends AbstractModule {

	/**
	 * Caches the row's child views on the row view's tag, so recycled rows skip findViewById.
	 */
	class ViewHolder {
		TextView name;
		TextView code;
		CheckBox checkBox;
	}

	class SourceFromAdapter extends BaseAdapter {

		private List<WorkitemApp> workitemAppList;
		/**
		 * Row 0 counts as checked until another index is set.
		 */
		private int mCheckedIndex = 0;

		public SourceFromAdapter(List<WorkitemApp> workitemAppList) {
			this.workitemAppList = workitemAppList;
		}

		public void updateList(List<WorkitemApp> workitemAppList) {
			this.workitemAppList = workitemAppList;
		}

		@Override
		public int getCount() {
			return workitemAppList == null ? 0 : workitemAppList.size();
		}

		@Override
		public WorkitemApp getItem(int position) {
			return workitemAppList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = View.inflate(getContext(),
						R.layout.module_from_listitem, null);
				holder = new ViewHolder();
				holder.checkBox = (CheckBox) convertView
						.findViewById(R.id.checkbox);
				holder.code = (TextView) convertView.findViewById(R.id.code);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The checked row gets option_item_color and a ticked box. Every other row is reset
			// explicitly because recycled rows keep their old state.
			if (mCheckedIndex == position) {
				holder.name.setTextColor(getResources().getColor(
						R.color.option_item_color));
				holder.code.setTextColor(getResources().getColor(
						R.color.option_item_color));
				holder.checkBox.setChecked(true);
			} else {
				holder.checkBox.setChecked(false);
				holder.name.setTextColor(getResources().getColor(
						R.color.list_item_top_color));
				holder.code.setTextColor(getResources().getColor(
						R.color.list_item_top_color));
			}
			WorkitemApp workitemApp = getItem(position);
			// The code view is always hidden; only the name is shown.
			holder.code.setVisibility(View.GONE);
			holder.name.setText(workitemApp.name);
			return convertView;
		}

		public void setCheckIndex(int index) {
			// The list is refreshed only when the index really changes, so re-selecting the
			// checked row does no work.
			boolean updateView = index != mCheckedIndex;
			if (updateView) {
				mCheckedIndex = index;
				notifyDataSetChanged();
			}
		}

		public int getCheckedIndex() {
			return mCheckedIndex;
		}
	};

	private ListView mListView;
	private SourceFromAdapter mAdapter;

	public FromFilterModule(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public FromFilterModule(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FromFilterModule(Context context) {
		super(context);
	}

	private OAAsyncTask mGetAppsTask;

	private void getAppTask() {
		// Only one request is in flight at a time. The field is cleared in the callback whatever
		// the outcome, so a later call can fetch again.
		if (mGetAppsTask == null) {
			mGetAppsTask = OAAsyncTask.PostGetWorkitemApps(getContext(),
					new OADeamonTaskListener() {

						@Override
						public void onResult(OADeamonTaskResult result) {
							mGetAppsTask = null;
							// On a result that is not TaskComplete nothing changes, and the list
							// keeps its previous rows.
							if (OADeamonTaskResult.TaskComplete == result.getResultCode()) {
								WorkitemAppResult workitemAppResult = (WorkitemAppResult) result
										.getResult();
								if (workitemAppResult.result == null) {
									workitemAppResult.result = new ArrayList<WorkitemApp>();
								}
								// A fixed entry with sort 0 and no code is inserted at index 0.
								// The list is then sorted by WorkitemApp's natural ordering.
								// Choosing this entry gives a null resultToServer.
								WorkitemApp workitemApp = new WorkitemApp();
								workitemApp.name = "所有系统";
								workitemApp.sort = 0;
								workitemAppResult.result.add(0, workitemApp);

								Collections.sort(workitemAppResult.result);// 排序
								// The first successful fetch creates and attaches the adapter.
								// Later fetches swap the list and refresh it.
								if (mAdapter == null) {
									mAdapter = new SourceFromAdapter(
											workitemAppResult.result);
									mListView.setAdapter(mAdapter);
								} else {
									mAdapter.updateList(workitemAppResult.result);
									mAdapter.notifyDataSetChanged();
								}
							}

						}
					});
		}
	}

	@Override
	public void saveDefaultVaue() {
		if (defaultValue == null) {
			defaultValue = new DefaultValue();
		}
		defaultValue.resultToShow = resultToShow;
		defaultValue.resultToServer = resultToServer;
		// If no data has arrived yet, choseIndex keeps its previous value, which is 0 for a new
		// snapshot.
		if (mAdapter != null) {
			defaultValue.choseIndex = mAdapter.getCheckedIndex();
		}
	}

	@Override
	public void onModuleDismiss() {
		// The checked row goes back to the saved index, or to 0 if nothing was ever saved.
		if (mAdapter != null) {
			if (defaultValue != null) {
				mAdapter.setCheckIndex(defaultValue.choseIndex);
			} else {
				mAdapter.setCheckIndex(0);
			}
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// The list and the fetch are set up only here. The module must therefore be inflated from
		// a layout that contains R.id.listview.
		mListView = (ListView) findViewById(R.id.listview);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Clicks can only come from rows the adapter has produced, so mAdapter is set by
				// this point.
				mAdapter.setCheckIndex(position);
				resultToServer = mAdapter.getItem(position).code;

				resultToShow = mAdapter.getItem(position).name;

				setSelected();
			}
		});

		// The initial display text is the same label as the prepended entry, while resultToServer
		// stays null.
		resultToShow = "所有系统";
		getAppTask();
	}

}
