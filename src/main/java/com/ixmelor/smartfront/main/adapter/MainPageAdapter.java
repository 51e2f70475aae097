/*
 * Backs a grid of app entries, where each cell shows a composed icon bitmap and a title. getView
 * reuses cell views through a ViewHolder tag. It decodes the entry's drawable by name and passes
 * it to generatorContactCountIcon, which draws the icon on a larger canvas plus a top-right badge
 * showing "new" or the count. When the count is not a multiple of 3, getView swaps in the bitmap
 * from getRemain. exchange swaps two entries' location values, saves both through
 * DbDataQueryHelper, swaps them in the list and refreshes the grid.
 */
package com.ixmelor.smartfront.main.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixmelor.android.apps.AppInstallInfo;
import com.ixmelor.android.db.AgentDataDbHelper;
import com.ixmelor.android.db.DbDataQueryHelper;
import com.ixmelor.android.utils.ResUtils;
import com.ixmelor.smartfront.R;

import java.util.List;

public class MainPageAdapter extends BaseAdapter {
	private Context mContext;
	private List<AppInstallInfo> mAppInfos;
    /**
     * Built over the writable database at construction and used only by exchange to save swapped
     * locations.
     */
    private DbDataQueryHelper mDataQueryHelper;
    
	public MainPageAdapter(Context c,List<AppInstallInfo> appInfos ) {
		mContext = c;
		mAppInfos = appInfos;
		this.mDataQueryHelper= new DbDataQueryHelper(AgentDataDbHelper.get(c).getWritableDatabase());
	}

	public int getCount() {
		// A null list counts as empty, so the grid shows no cells.
		return (mAppInfos!=null)?mAppInfos.size():0;
	}

	public AppInstallInfo getItem(int position) {
		// A null list yields null; otherwise the position must be in range or List.get throws.
		return (mAppInfos!=null)?mAppInfos.get(position):null;
	}

	public long getItemId(int position) {
		// Ids are plain positions, so an entry's id changes when exchange moves it.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
		// The first use inflates the cell and caches its child views in a holder stored as the
		// tag; recycled cells reuse that holder instead of looking the views up again.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(mContext, R.layout.main_grid_item, null);
			holder.imageView = (ImageView) convertView.findViewById(R.id.ItemImage);
			holder.textView = (TextView) convertView.findViewById(R.id.ItemText);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		AppInstallInfo appInfo = getItem(position);

		// The icon drawable is found by its name through ResUtils.getId; the decoded bitmap is
		// recycled inside generatorContactCountIcon whenever a badge is drawn.
		holder.imageView.setImageBitmap(generatorContactCountIcon(appInfo.getCount(),
				BitmapFactory.decodeResource(mContext.getResources(), ResUtils.getId(mContext, appInfo.getIcon(), "drawable")) ,appInfo.isHasNewData()));
		// For example, count 4 leaves remainder 1, so the image is replaced with getRemain's
		// bitmap, while count 6 keeps the badge icon.
		if(appInfo.getCount() % 3 > 0){//不能被3整除时  显示 border 背景
			holder.imageView.setImageBitmap(getRemain(appInfo.getCount(),appInfo.isHasNewData()));
		}
		
		holder.textView.setText(appInfo.getTitle());
		
		// The link is kept on the holder so it travels with the recycled view's tag.
		holder.link = appInfo.getLink();
		
		return convertView;
	}

	/**
	 * ViewHolder
	 * 
	 */
	public class ViewHolder {
		public ImageView imageView;
		public TextView textView;
		public String link;
	}

	public void updateInfos(List<AppInstallInfo> appInfos) {
		// The adapter keeps the caller's list itself, so later exchange calls change that same
		// list.
		mAppInfos = appInfos;
		notifyDataSetChanged();
	}
	
	
	public void exchange(int startPosition, int endPosition){
        // Orders the two positions so that startPosition is the smaller one; the swap below gives
        // the same result either way.
        if(startPosition > endPosition){
            int temp = endPosition;
            endPosition = startPosition;
            startPosition = temp;
        }
        
        AppInstallInfo endObject = getItem(endPosition);
        AppInstallInfo startObject = getItem(startPosition);
        
        // Swaps the location fields: if the start entry has location 2 and the end entry has
        // location 5, the start entry ends with 5 and the end entry with 2.
        int location = endObject.getLocation();
        endObject.setLocation(startObject.getLocation());
        startObject.setLocation(location);
        
        // Each new location is saved against that entry's app id, and then the list slots are
        // swapped so list order follows the swapped locations.
        mDataQueryHelper.updateAppInstall("LOCATION", endObject.getLocation(), endObject.getAppid());
        mDataQueryHelper.updateAppInstall("LOCATION", startObject.getLocation(), startObject.getAppid());
        mAppInfos.set(startPosition, endObject);
        mAppInfos.set(endPosition, startObject);
        notifyDataSetChanged();
    }
	
	
	/**
	 * Sizes the result from the badge bitmap: a 100x100 icon with a 60x60 badge gives a 148x120
	 * bitmap with the icon drawn at (24,20), leaving room for the badge at the top-right corner.
	 */
	private Bitmap generatorContactCountIcon(final int count,final Bitmap icon,boolean hasNew) {
		
		Bitmap countRemind = BitmapFactory.decodeResource(
				mContext.getResources(), R.drawable.count_remind);
		int width = countRemind.getWidth();
		int height = countRemind.getHeight();

		// create a bitmap for the result
		Bitmap contactIcon = Bitmap.createBitmap(icon.getWidth()+ width * 4 / 5,
                icon.getHeight() + height / 3 ,
                Bitmap.Config.ARGB_8888);
		
		// create a canvas for drawing
		Canvas canvas = new Canvas(contactIcon);

		// draw src into
		Paint paint = new Paint();
		paint.setDither(true); // 获取跟清晰的图像采样
		paint.setFilterBitmap(true);// 过滤一些
		
		canvas.drawBitmap(icon, width * 2 / 5, height / 3, paint);
		
		//显示new或数字
		if (hasNew || count > 0 ) {
			// The badge is anchored at the top-right corner: x is the result width minus the badge
			// width, 88 in the 60-pixel example.
			canvas.drawBitmap(countRemind, contactIcon.getWidth() - width, 0,
					paint);
			Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DEV_KERN_TEXT_FLAG); // 抗锯齿
			textPaint.setColor(Color.WHITE);
			// Text size is a third of the badge width, 20 for a 60-pixel badge; the baseline is at
			// 30 + 5 = 35 and moves to 37 for numbers.
			int textSize = countRemind.getWidth() / 3;
			textPaint.setTextSize(textSize);
			int x = 0 ,y = countRemind.getHeight() / 2 + textSize / 4 ;
			String text = "new";
			if (hasNew) {
			    // Centers "new" by treating it as about two text sizes wide: 88 + (60 - 40) / 2 =
			    // 98.
			    x = contactIcon.getWidth() - countRemind.getWidth() + (countRemind.getWidth() - textSize * 2) /2;
			} else {
				text = String.valueOf(count);
				y += textSize/8;
				// Shifts x by digit count: with a 60-pixel badge, 150 starts at 98, 42 at 88 + 20
				// - 4 = 104, and 7 at 88 + 30 - 5 = 113.
				if (count >= 100) {
					x = contactIcon.getWidth() - countRemind.getWidth() + (countRemind.getWidth() - textSize * 2) /2 ;
				}else if (count >= 10){
					x = contactIcon.getWidth() - countRemind.getWidth() + (countRemind.getWidth() - textSize) /2 - textSize / 5;
				} else {
					x = contactIcon.getWidth() - countRemind.getWidth() + countRemind.getWidth() / 2 - textSize / 4;
				}
			}

			canvas.drawText(text, x, y, textPaint);
			
			// Recycling happens only when a badge was drawn, so callers must not use the passed
			// icon after this method returns.
			if (countRemind != null && !countRemind.isRecycled()) {
				countRemind.recycle();
			}

			if (icon != null && !icon.isRecycled()) {
				icon.recycle();
			}

		} 

		return contactIcon;
	}
	
	/**
	 * 用剩余的数字除以3 如果大于0 则显示 border. 背景  (count % 3 ) 时计算一下
	 * 
	 * @param count
	 * @param hasNew
	 * @return
	 */
	private Bitmap getRemain(int count ,boolean hasNew){
	    
	    Bitmap countRemind = BitmapFactory.decodeResource(
                mContext.getResources(), R.drawable.count_remind);
        int width = countRemind.getWidth();
        int height = countRemind.getHeight();
	    // Returns null when the count is a multiple of 3; otherwise it creates a new transparent
	    // bitmap sized from the border drawable.
	    int numbermod = count % 3;
	    Bitmap border = null;
	    
	    
	    if(numbermod > 0){
	        BitmapDrawable bd = (BitmapDrawable) mContext.getResources().getDrawable(R.drawable.border);
	        border = bd.getBitmap();
	        // Widens the border drawable's size by the same badge margins used in
	        // generatorContactCountIcon: 4/5 of the badge width and 1/3 of its height.
	        border = Bitmap.createBitmap(border.getWidth() + width * 4 / 5,
                    border.getHeight() + height / 3 ,
                    Bitmap.Config.ARGB_8888);
	        Canvas canvas = new Canvas(border);
	    }
	    
	    return border;
	}
}
