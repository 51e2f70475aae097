/*
 * One cell of a service number's menu bar, made of a thin divider, an optional submenu icon and
 * the menu name. setData binds a menu. A menu with submenu items opens a popup list of them, while
 * a leaf menu forwards its click to the listener from setOnMenuClickListener. Popup item clicks go
 * to that same listener and then dismiss the popup. The listener is called without a null check,
 * so it must be set before any click.
 */
package com.ixmelor.smartfront.servicenumber;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixmelor.android.utils.MathUtil;
import com.ixmelor.smartfront.R;

import java.util.List;

public class ServiceMenuView extends LinearLayout {
	
	private PopupWindow mChildMenu;
	private ChildMenuPopAdapter mChildMenuAdapter;
	
	private TextView mMenuName;
	private ImageView mChildOption;

	private OnMenuClickListener mRealClickListener;
	
	public interface OnMenuClickListener{
		void onClick(ServiceNumberMenu menu);
	}
	
	
	public void setOnMenuClickListener(OnMenuClickListener realClickListener){
		mRealClickListener = realClickListener;
	}
	

	public ServiceMenuView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}
	
	public ServiceMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}
	
	public ServiceMenuView(Context context) {
		super(context);
		initView(context);
	}

	private void initView(Context context) {
		
		// One pixel wide and as tall as the cell, used for the divider line.
		LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(1,LayoutParams.MATCH_PARENT);
		TextView lineLeft = new TextView(context);
		lineLeft.setBackgroundResource(R.color.bottombar_linecolor);
		lineLeft.setLayoutParams(lineParams);

		TextView lineRight = new TextView(context);
		lineRight.setBackgroundResource(R.color.bottombar_linecolor);
		lineRight.setLayoutParams(lineParams);

		
		LinearLayout layout = new LinearLayout(context);
		
		
		// The submenu icon is 16dp square with 4dp on each side, converted to pixels through
		// MathUtil.dip2px.
		LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(MathUtil.dip2px(context, 16), MathUtil.dip2px(getContext(), 16));
		imageParams.setMargins(MathUtil.dip2px(getContext(), 4),0, MathUtil.dip2px(getContext(), 4), 0);
		mChildOption = new ImageView(context);
		mChildOption.setImageResource(R.drawable.child_option);
		mChildOption.setLayoutParams(imageParams);
		
		
		// Width 0 with weight 1 makes the icon-and-name group fill all space left after the
		// divider.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0,LayoutParams.MATCH_PARENT);
		layoutParams.weight = 1;
		mMenuName = new TextView(context);
		mMenuName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		mMenuName.setTextColor(context.getResources().getColor(R.color.darkgold));
		
		layout.setGravity(Gravity.CENTER);
		layout.setLayoutParams(layoutParams);
		
		layout.addView(mChildOption);
		layout.addView(mMenuName);
		
		addView(lineLeft);
		addView(layout);
		
		setBackgroundResource(R.drawable.frontset_menu_item_selector);
	}
	

	public void setData(final ServiceNumberMenu menu){
		setTag(menu);
		mMenuName.setText(menu.name);
		
		// A non-null, non-empty subMenu makes this a parent cell; otherwise the icon is hidden and
		// a click goes straight to the listener.
		if(menu.subMenu !=null && menu.subMenu.size()>0){
			setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showPop(menu.subMenu);
				}
			});
		}else{
			mChildOption.setVisibility(View.GONE);
			setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							mRealClickListener.onClick(menu);
						}
					});
		}
	}

	private void showPop(List<ServiceNumberMenu> list) {
		// The popup is built only on the first show. Its width is this view's width at that
		// moment, and its adapter keeps the list from that first call, so later calls reuse both.
		if(mChildMenu ==null){
			mChildMenu = new PopupWindow(getWidth(), LayoutParams.WRAP_CONTENT);
			View contentView = View.inflate(getContext(), R.layout.menu_pop_view, null);
			ListView listView = (ListView) contentView.findViewById(R.id.listview);
			
			mChildMenuAdapter = new ChildMenuPopAdapter(list);
			listView.setAdapter(mChildMenuAdapter);
			
			mChildMenu.setContentView(contentView);
			// Focusable with a non-null background, the popup closes on a touch outside it or on
			// the back key.
			mChildMenu.setFocusable(true);
			mChildMenu.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			mChildMenu.update();
			
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					ServiceNumberMenu menu = mChildMenuAdapter.getItem(position);
					mRealClickListener.onClick(menu);
					mChildMenu.dismiss();
				}
			});
		}
		// With LEFT|BOTTOM gravity the offsets count from the window's left and bottom edges. If
		// getLeft() is 200 and 48dp converts to 96px, then x is 200+96+2 = 298. y lifts the popup
		// getBottom()+2 pixels up from the bottom, and both values are relative to this view's
		// parent.
		mChildMenu.showAtLocation(ServiceMenuView.this,  Gravity.LEFT | Gravity.BOTTOM, getLeft()+MathUtil.dip2px(getContext(), 48)+2, getBottom()+2);
	}

	/**
	 * Shows one text row per submenu item, labelled with the item's name.
	 */
	class ChildMenuPopAdapter extends BaseAdapter{
		private List<ServiceNumberMenu> menus;
		
		public ChildMenuPopAdapter(List<ServiceNumberMenu> list){
			menus = list;
		}
		
		@Override
		public int getCount() {
			// A null list is treated as empty.
			return menus !=null? menus.size() : 0;
		}

		@Override
		public ServiceNumberMenu getItem(int position) {
			// Indexes the list directly, so the position must be below getCount.
			return menus.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled; a new TextView with 8dp padding and 16sp text is made only when
			// none is supplied.
			if(convertView ==null){
				TextView textView = new TextView(getContext());
				int padding = MathUtil.dip2px(getContext(), 8);
				textView.setPadding(padding, padding, padding, padding);
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				convertView = textView;
			}
			TextView textView = (TextView) convertView;
			textView.setText(getItem(position).name);
			
			return convertView;
		}
	}
}
