/*
 * Binds a list of OtherApp items to rows that show an icon, name, size, version and a status. Each
 * bind calls checkStatue, so a row reflects the current download flag and install state. isEnabled
 * reuses those refreshed flags to block clicks on rows that are downloading or installed. Rows are
 * recycled through a ViewHolder stored in the view's tag.
 */
package com.ixmelor.smartfront.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.app.OtherApp;
import com.ixmelor.smartfront.view.webimageview.WebImageView;

import java.util.List;

public class OtherAppListAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater;
    private List<OtherApp> apps;
    
    public OtherAppListAdapter(Context context, List<OtherApp> apps) {
        mContext = context;
        this.apps = apps;
        mInflater = LayoutInflater.from(context);
    }
    
    @Override
    public int getCount() {
        // A null list counts as empty, but getItem and getView index the list directly, so they
        // need it to be non-null.
        return null != apps ? apps.size() : 0;
    }
    
    @Override
    public OtherApp getItem(int location) {
        return apps.get(location);
    }
    
    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever items are added or removed.
        return position;
    }
    
    //是否响应点击事件监听,若正在下载或已安装,则不支持响应点击监听
    @Override
    public boolean isEnabled(int position) {
        // Reads the item's cached flags, which were last refreshed by its constructor or by
        // checkStatue in getView; it does not check again itself.
        OtherApp u = getItem(position);
        if (u.isDownloading() || u.isInstalled()) {
            return false;
        } else {
            return true;
        }
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        OtherApp u = apps.get(position);
		// 刷新其它应用界面
        if (convertView == null) {
            // Inflated without a parent, so the layout_ attributes on the XML root are not applied
            // against this list.
            convertView = mInflater.inflate(R.layout.appinstall_list_item, null);
            holder = new ViewHolder();
            // 取得相应的控件对象
            holder.imgAppIcon = (WebImageView)convertView.findViewById(R.id.applist_icon);
            holder.txtAppName = (TextView)convertView.findViewById(R.id.applist_name);
            holder.txtAppSize = (TextView)convertView.findViewById(R.id.applist_size);
            holder.txtAppSver = (TextView)convertView.findViewById(R.id.applist_sver);
            holder.txtState = (TextView)convertView.findViewById(R.id.applist_btnDownload);
            holder.downIcon=(ImageView) convertView.findViewById(R.id.downloadArrowIcon);
            convertView.setTag(holder);// 关联控件对象
        } else {// 重复使用
            // A recycled row carries its holder in the tag set above, so the findViewById lookups
            // are not repeated.
            holder = (ViewHolder)convertView.getTag();
        }
        // 设置相应的数据
        // 设置应用logo
        holder.imgAppIcon.setImageWithURL(mContext, u.getLogoUrl());
        // 设置应用名称
        holder.txtAppName.setText(u.getName());
        // 设置应用大小和版本
        holder.txtAppSize.setText("大小:" + u.getAppSize());
        holder.txtAppSver.setText("版本:" + u.getsVer());
        // Status is refreshed right before the display state is chosen. Downloading is checked
        // first, so an item that is both downloading and installed shows the downloading label.
        u.checkStatue();
        
        // 通过检查相应的属性值来设置按钮状态
        if (u.isDownloading()) {//正在下载
            // 设置下载箭头不可见
            holder.downIcon.setVisibility(View.GONE);
            // 设置按钮状态图标
            holder.txtState.setVisibility(View.VISIBLE);
            holder.txtState.setText("下载中");
        } else {
            // 已安装
            if (u.isInstalled()) {
                // 设置按钮状态图标
                holder.downIcon.setVisibility(View.GONE);
                holder.txtState.setVisibility(View.VISIBLE);
                holder.txtState.setText("已安装");
            } else {
                // 设置按钮状态图标
                holder.downIcon.setVisibility(View.VISIBLE);
                // Each branch sets the visibility of both the arrow and the status text, so a
                // recycled row never keeps the state of the previous item. Here only the download
                // arrow shows.
                holder.txtState.setVisibility(View.GONE);
            
            }
        }
        
        return convertView;
    }
    // ==============辅助类===================
    private static class ViewHolder {
        WebImageView imgAppIcon;
        TextView txtAppName;
        TextView txtAppSize;
        TextView txtAppSver;
        TextView txtState;
        ImageView downIcon;
        } }
