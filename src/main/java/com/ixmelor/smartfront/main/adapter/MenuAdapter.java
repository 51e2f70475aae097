/*
 * Feeds a fixed seven-row settings menu list. Parallel arrays of string and drawable resource ids
 * give each row its label and icon by position. getView inflates or reuses a row through a holder.
 * It shows a gap view on two specific labels and shows a "1" badge on the install row when
 * OtherAppListServiceHelper.isShowNum1 says so. notifyCount queries the helper again and
 * invalidates the list.
 */
package com.ixmelor.smartfront.main.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.deamon.OtherAppListServiceHelper;

public class MenuAdapter extends BaseAdapter {
    private Context mContext;
    private OtherAppListServiceHelper helper;
    /**
     * mText and mImgs are read at the same index, so they must stay the same length; getCount uses
     * mText's length.
     */
    private Integer[] mText = { 
    		R.string.person_message,
    		R.string.setting_password,
            R.string.setting,
            R.string.maintian,
            R.string.install,
            R.string.helper,
            R.string.feedback };
    
    /**
     * Holds the most recently inflated row; it is set only when getView inflates a new view.
     */
    private View convertView;
    private Integer[] mImgs = { 
    			R.drawable.icon_frontset_manmess,
    		    R.drawable.icon_frontset_changepassword,
                R.drawable.icon_frontset_set,
                R.drawable.icon_frontset_maintain,
                R.drawable.icon_frontset_install,
                R.drawable.icon_frontset_helper,
                R.drawable.icon_frontset_feedback };
    private int otherAppCount;
    
    public MenuAdapter(Context c) {
        mContext = c;
        helper =new OtherAppListServiceHelper(mContext);
        // The installable-app count is read once here and refreshed by notifyCount.
        otherAppCount = helper.getOtherAppCanInstalledCount();
    }

    public int getCount() {
        return mText.length;
    }

    public Object getItem(int position) {
        // The item is simply the boxed position.
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;
        if (convertView == null) {
            convertView = View.inflate(mContext,
                    R.layout.main_app_list_item, null);
            holder = new ViewHolder();
            holder.imgView = (ImageView) convertView
                    .findViewById(R.id.menu_item_Img);
            holder.textView = (TextView) convertView
                    .findViewById(R.id.menu_item_Text);
            holder.otherAppCountTxt = (TextView) convertView
                            .findViewById(R.id.menu_otherAppCount);
            holder.gap = convertView
                    .findViewById(R.id.menu_item_gap);
            convertView.setTag(holder);
            this.convertView=convertView;
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.textView.setText(mText[position]);
        // Compares the resolved label text, so the gap appears only when these resources resolve
        // to exactly these strings in the current locale.
        if(holder.textView.getText().equals("密码修改") || holder.textView.getText().equals("应用安装") ){
            holder.gap.setVisibility(View.VISIBLE);
        }else{
            holder.gap.setVisibility(View.GONE);
        }
        
        // The icon is set as the ImageView background rather than as its image.
        holder.imgView.setBackgroundResource(mImgs[position]);
        
        //待安装应用数
        if(holder.textView.getText().equals("应用安装")){
           // When the helper allows it, the badge shows a fixed "1" rather than a count.
           if(helper.isShowNum1()){
               holder.otherAppCountTxt.setVisibility(View.VISIBLE);
               holder.otherAppCountTxt.setText("1");
           }else{
               holder.otherAppCountTxt.setVisibility(View.GONE);
           }
        }else{
            // Rows other than the install row must hide the badge explicitly, because a recycled
            // view may still show it.
            holder.otherAppCountTxt.setVisibility(View.GONE);
        }
        
        return convertView;
    }
    
    public void notifyCount(){
    	otherAppCount=helper.getOtherAppCanInstalledCount();
    	// Invalidating rather than notifying a change makes the list treat its current rows as
    	// stale and rebuild them.
    	notifyDataSetInvalidated();
    }
    
    class ViewHolder {
        ImageView imgView;
        TextView textView;
        TextView otherAppCountTxt;
        View gap;
    }

}
