/*
 * Lets the user pick one file from the directory named by IMConstants.ALB_IMFILE_PATH and returns
 * it to the calling activity as a file Uri in the result Intent. The inner adapter lists that
 * directory once, when it is built, and keeps a selection map keyed by row position. The item
 * click listener edits that map, tracks the chosen File in selectFile and enables the send button
 * only while a file is selected. Send returns RESULT_OK with the Uri, while cancel finishes
 * without setting a result.
 */
package com.ixmelor.smartfront.chat.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixmelor.android.utils.Assert;
import com.ixmelor.android.utils.FileUtils;
import com.ixmelor.smartfront.MySecurityInterceptActivity;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.chat.util.ChatEmHelper;
import com.ixmelor.smartfront.chat.util.IMConstants;
import com.ixmelor.smartfront.chat.util.IMFileManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

//选择本地文件发送
public class ChatLocalFileActivity extends MySecurityInterceptActivity implements
		View.OnClickListener {
	private ListView listview;
	private LocalFileAdapter adapter;
	private Button btnSend, btnCancel;
	/**
	 * The one selected file, or null when no row is checked; onClick needs it to be non-null
	 * whenever the send button is enabled.
	 */
	private File selectFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat_localfile);
		btnCancel = (Button) findViewById(R.id.btn_cancel);
		btnSend = (Button) findViewById(R.id.filesend);

		listview = (ListView) findViewById(R.id.listview_localfile);
		adapter = new LocalFileAdapter(ChatLocalFileActivity.this);
		listview.setAdapter(adapter);
		btnSend.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		// Send starts disabled because nothing is selected yet; prepareMsg turns it on once a row
		// is chosen.
		btnSend.setEnabled(false);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Only one row can be selected. Clicking the checked row clears it; clicking any
				// other row first resets every flag through initCheck, so at most one flag stays
				// true. For example, with row 2 checked, a click on row 5 resets the map, sets row
				// 5 to true and makes selectFile the file at position 5.
				boolean select = adapter.isSelected.get(position);
				if (select) {
					adapter.isSelected.put(position, false);
					selectFile = null;
				} else {
					adapter.initCheck();
					adapter.isSelected.put(position, true);
					selectFile = adapter.getItem(position);
				}
				prepareMsg(selectFile);
				// Redraws the rows so each visible CheckBox is read again from the map in
				// handleView.
				adapter.notifyDataSetChanged();

			}

		});

	}

	/**
	 * Mirrors whether a file is selected onto the send button's enabled state.
	 */
	private void prepareMsg(File sendFile) {
		if (sendFile != null) {
			btnSend.setEnabled(true);
		} else {
			btnSend.setEnabled(false);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_cancel:
			finish();
			break;
		case R.id.filesend:
			// Runs only while a file is selected, because the button is disabled otherwise.
			Uri uri = Uri.fromFile(selectFile);
			uri.getScheme();
			Intent data = new Intent();
			data.setData(uri);
			setResult(RESULT_OK, data);
			finish();
			break;
		}

	}

	private class LocalFileAdapter extends BaseAdapter {
		private File[] fileList;
		private LayoutInflater inflater;
		private String basePath = IMConstants.ALB_IMFILE_PATH;
		private SparseBooleanArray isSelected;

		public LocalFileAdapter(Context context) {
			inflater = LayoutInflater.from(context);
			// A missing path, a path that is not a directory, or a listing that returns null all
			// leave an empty array, so getCount returns 0 and nothing throws. Rows follow the
			// order File.listFiles returns, with no sorting.
			File file = new File(basePath);
			fileList = new File[0];
			if (file.exists() && file.isDirectory()) {
				File[] files = file.listFiles();
				if (files != null) {
					fileList = files;
				}
			}
			initCheck();
		}

		/**
		 * Replaces the map instead of clearing it; a SparseBooleanArray also answers false for
		 * keys it has never seen.
		 */
		private void initCheck() {
			isSelected = new SparseBooleanArray();
			for (int i = 0; i < fileList.length; i++) {
				isSelected.put(i, false);
			}
		}

		@Override
		public int getCount() {
			return fileList.length;
		}

		@Override
		public File getItem(int position) {
			return fileList[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			File file = getItem(position);
			ViewHolder holder;
			// Recycles row views: a new row is inflated only when none is passed in, and its
			// holder is stored as the tag so later reuse skips findViewById.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_chat_localfile,
						parent, false);
				holder = buliderHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			handleView(file, holder, position);
			return convertView;
		}

		private ViewHolder buliderHolder(View convertView) {
			ViewHolder holder = new ViewHolder();
			holder.cb = (CheckBox) convertView.findViewById(R.id.cb_localCheck);
			holder.file_avatar = (ImageView) convertView
					.findViewById(R.id.iv_filecategory);
			holder.fileName = (TextView) convertView
					.findViewById(R.id.fileName);
			holder.fileSize = (TextView) convertView.findViewById(R.id.filesize);
			holder.creattime = (TextView) convertView
					.findViewById(R.id.fileCreateTime);
			return holder;
		}

		private void handleView(File file, ViewHolder holder, int position) {
			String fileName = file.getName();
			String sizeStr = FileUtils.FormetFileSize(file.length());
			// A new formatter is built each time a row is bound, using the default locale and time
			// zone.
			String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
					.format(new Date(file.lastModified()));
			setFileLook(fileName, holder);
			holder.fileName.setText(fileName);
			holder.fileSize.setText(sizeStr);
			holder.creattime.setText(date);
			// The checkbox state comes only from the map, so a recycled row never keeps an old
			// check mark.
			holder.cb.setChecked(isSelected.get(position));
		}

		private void setFileLook(String fileName, ViewHolder holder) {
			Assert.hasText(fileName);
			int fileCategory = IMFileManager.getFileCategory(fileName);
			holder.file_avatar.setImageResource(ChatEmHelper
					.getFileLook(fileCategory));
		}

		private class ViewHolder {
			ImageView file_avatar;
			TextView fileName;
			TextView fileSize; // 文件大小
			TextView creattime;// 文件最后修改时间
			CheckBox cb;
		}

	}

}
