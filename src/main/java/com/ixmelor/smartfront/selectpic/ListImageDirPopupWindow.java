/*
 * Builds a focusable popup around a content view supplied by the caller. Its list shows one row
 * per ImageFloder through a CommonAdapter and turns a row tap into a callback carrying that
 * folder. The adapter and the click handler share the caller's list by reference, so a tapped
 * position indexes the same data its row was drawn from. Taps made before setOnImageDirSelected is
 * called are ignored.
 */
package com.ixmelor.smartfront.selectpic;

import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixmelor.smartfront.R;

import java.util.List;

/**
 * Popup listing the image folders (first image, name, count) in the list R.id.id_list_dir of the
 * given content view. Tapping a folder reports it to OnImageDirSelected; tapping outside dismisses
 * the popup.
 */
public class ListImageDirPopupWindow extends PopupWindow {

	public interface OnImageDirSelected {
		void selected(ImageFloder floder);
	}

	private ListView mListDir;
	private List<ImageFloder> mDatas;
	private OnImageDirSelected mImageDirSelected;

	public ListImageDirPopupWindow(int width, int height, List<ImageFloder> datas, View contentView) {
		// Passing true makes the popup focusable.
		super(contentView, width, height, true);
		mDatas = datas;
		// A background is what lets a touch outside dismiss the popup.
		setBackgroundDrawable(new ColorDrawable(0x00000000));
		setTouchable(true);
		setOutsideTouchable(true);
		setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Other events return false so the list still receives them.
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					dismiss();
					return true;
				}
				return false;
			}
		});

		mListDir = (ListView) contentView.findViewById(R.id.id_list_dir);
		mListDir.setAdapter(new CommonAdapter<ImageFloder>(contentView.getContext(), mDatas,
				R.layout.list_dir_item) {
			@Override
			public void convert(ViewHolder helper, ImageFloder item) {
				// Setting the placeholder first also clears the view's tag, so a recycled row
				// shows no other folder's picture while this folder's first image loads.
				helper.setImageResource(R.id.id_dir_item_image, R.drawable.pictures_no);
				helper.setImageByUrl(R.id.id_dir_item_image, item.getFirstImagePath());
				TextView name = helper.getView(R.id.id_dir_item_name);
				name.setText(item.getName());
				TextView count = helper.getView(R.id.id_dir_item_count);
				// The count is followed by the counter character 张.
				count.setText(item.getCount() + "张");
			}
		});
		mListDir.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The list's position indexes mDatas directly, because the adapter has no header
				// rows.
				if (mImageDirSelected != null) {
					mImageDirSelected.selected(mDatas.get(position));
				}
			}
		});
	}

	public void setOnImageDirSelected(OnImageDirSelected imageDirSelected) {
		mImageDirSelected = imageDirSelected;
	}
}
