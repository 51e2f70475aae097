/*
 * Grid adapter for the picture picker that tracks which image paths the user has ticked. convert
 * binds each cell, loads its image by path, and wires a click that toggles the path in
 * mSelectedImage up to SelectPicActivity.MAX_NUMBER. After each change it reports the new count
 * through onSelectChange, which subclasses override. getSelectedImage returns that same list, so
 * callers see later changes to it.
 */
package com.ixmelor.smartfront.selectpic;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.ixmelor.smartfront.R;

import java.util.ArrayList;
import java.util.List;

public class MyAdapter extends CommonAdapter<String> {
	
	// 用来存储已经选取的图片
	private ArrayList<String> mSelectedImage = new ArrayList<String>();

	public MyAdapter(Context context, List<String> mDatas, int itemLayoutId) {
		super(context, mDatas, itemLayoutId);
	}

	@Override
	public void convert(final ViewHolder helper, final String item) {

		// Cells are recycled, so the placeholder and the unselected mark are set first to clear
		// whatever a previous path left behind.
		helper.setImageResource(R.id.id_item_image, R.drawable.pictures_no);
		helper.setImageResource(R.id.id_item_select,R.drawable.picture_unselected);

		final String path = item;
		helper.setImageByUrl(R.id.id_item_image,path);

		final ImageView mImageView = helper.getView(R.id.id_item_image);
		final ImageView mSelect = helper.getView(R.id.id_item_select);

		// Clears any dimming left on a recycled view; it is reapplied below if this path is
		// selected.
		mImageView.setColorFilter(null);
		// 设置ImageView的点击事件
		mImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 已经选择过该图片
				if (mSelectedImage.contains(path)) {
					mSelectedImage.remove(path);
					mSelect.setImageResource(R.drawable.picture_unselected);
					mImageView.setColorFilter(null);
				}
				// 未选择该图片
				else {
					// The cap is checked before adding, so with MAX_NUMBER at 9 a tenth tap shows
					// a toast, leaves the count at 9 and skips onSelectChange.
					if(mSelectedImage.size()== SelectPicActivity.MAX_NUMBER){
						Toast.makeText(mContext, "最多只能选择"+SelectPicActivity.MAX_NUMBER+"张图片", Toast.LENGTH_SHORT).show();
						return ;
					}
					mSelectedImage.add(path);
					mSelect.setImageResource(R.drawable.pictures_selected);
					// A semi-transparent black overlay dims the selected thumbnails.
					mImageView.setColorFilter(Color.parseColor("#77000000"));
				}
				onSelectChange(mSelectedImage.size());
			}

		});

		/**
		 * 已经选择过的图片，显示出选择过的效果
		 */
		if (mSelectedImage.contains(path)) {
			mSelect.setImageResource(R.drawable.pictures_selected);
			mImageView.setColorFilter(Color.parseColor("#77000000"));
		}

	}
	public ArrayList<String> getSelectedImage(){
		return mSelectedImage;
	}
	
	/**
	 * Hook called after every toggle with the new count; empty here.
	 */
	public void onSelectChange(int selectCount){}

}
