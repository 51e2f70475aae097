/*
 * Builds one menu-bar entry: a one-pixel divider, then a weighted container that centres an
 * indicator icon next to the menu name. setData binds an AppMenu and picks the tap behaviour. An
 * entry with a non-empty subMenu opens a popup list of its children. Any other entry hands itself
 * straight to the OnMenuClickListener. Choosing a row in the popup also reaches that listener and
 * then dismisses the popup, so the listener receives every leaf choice and must be registered
 * before the user taps.
 */
package com.ixmelor.smartfront.publicnumber.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixmelor.android.myentity.AppMenu;
import com.ixmelor.android.utils.MathUtil;
import com.ixmelor.smartfront.R;

import java.util.List;

public class AppMenuView extends LinearLayout{
	
	private TextView mMenuName;
	private ImageView mChildOption;
	/**
	 * Child-menu popup, built on the first showPop call and reused on later taps.
	 */
	private PopupWindow mChildMenu;
	private OnMenuClickListener mRealClickListener;
	/**
	 * Kept as a field so the popup's item-click handler can map a tapped position back to its
	 * AppMenu.
	 */
	private ChildMenuPopAdapter mChildMenuAdapter;
	
	/**
	 * Receives the AppMenu the user finally picked, whether that is a top-level leaf entry or a
	 * popup row.
	 */
	public interface OnMenuClickListener {
		public void onClick(AppMenu appMenu);
	}

	public AppMenuView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	public AppMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public AppMenuView(Context context) {
		super(context);
		initView(context);
	}
	
	public void setOnMenuClickListener(OnMenuClickListener l) {
		mRealClickListener = l;
	}
	
	private void initView(Context context) {
		// The divider is 1 pixel wide, not 1 dp, and spans the full height of the entry.
		LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(1,
				LinearLayout.LayoutParams.MATCH_PARENT);
		TextView lineLeft = new TextView(context);
		lineLeft.setBackgroundResource(R.color.bottombar_linecolor);
		lineLeft.setLayoutParams(lineParams);
		TextView lineRight = new TextView(context);
		lineRight.setBackgroundResource(R.color.bottombar_linecolor);
		lineRight.setLayoutParams(lineParams);
		
		LinearLayout layout = new LinearLayout(context);
		// The indicator icon is sized by MathUtil.dip2px(16) on both sides, with dip2px(4) margins
		// on its left and right only.
		LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
                MathUtil.dip2px(context,16),
                MathUtil.dip2px(getContext(),16));
        imageParams.setMargins(MathUtil.dip2px(getContext(),4),0,
                MathUtil.dip2px(getContext(), 4),0);
        mChildOption = new ImageView(context);
        mChildOption.setImageResource(R.drawable.child_option);
        mChildOption.setLayoutParams(imageParams);
		
        // A width of 0 with weight 1 lets the icon-and-name container take all the width left
        // after the divider.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
        		0,LayoutParams.MATCH_PARENT);
        layoutParams.weight = 1;
		mMenuName = new TextView(context);
		mMenuName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		mMenuName.setTextColor(context.getResources().getColor(R.color.darkgold));
		// CENTER gravity centres the icon and the name as one group inside the weighted container.
		layout.setGravity(Gravity.CENTER);
		layout.setLayoutParams(layoutParams);
		layout.addView(mChildOption);
		layout.addView(mMenuName);
		addView(lineLeft);
		addView(layout);
		
		setBackgroundResource(R.drawable.frontset_menu_item_selector);
	}
	
	/**
	 * Stores the menu as this view's tag and shows its name. Each call replaces the previous click
	 * listener.
	 */
	public void setData(final AppMenu appMenu) {
		setTag(appMenu);
		mMenuName.setText(appMenu.menuName);
		// A null or empty subMenu makes the entry a leaf: the indicator icon is hidden, and a tap
		// goes straight to the listener.
		if (appMenu.subMenu != null && appMenu.subMenu.size() > 0) {
			setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Entries with children never call the listener themselves; only a row picked
					// in the popup does.
					showPop(appMenu.subMenu);
				}
			});
		} else {
			mChildOption.setVisibility(View.GONE);
			setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mRealClickListener.onClick(appMenu);
				}
			});
		}
	}
	
	/**
	 * Builds the popup on first use, as wide as this view is at that moment and with its height
	 * wrapping the list, then shows it anchored to the window's bottom-left corner.
	 */
	private void showPop(List<AppMenu> list) {
		if (mChildMenu == null) {
			mChildMenu = new PopupWindow(getWidth(), LayoutParams.WRAP_CONTENT);
			View popView = View.inflate(getContext(), R.layout.menu_pop_view, null);
			ListView listView = (ListView) popView.findViewById(R.id.listview);
			mChildMenuAdapter = new ChildMenuPopAdapter(list);
			listView.setAdapter(mChildMenuAdapter);
			mChildMenu.setContentView(popView);
			// Focusability plus a non-null background (ColorDrawable(0), fully transparent) let an
			// outside touch or the back key dismiss the popup on platform versions that need a
			// background for this.
			mChildMenu.setFocusable(true);
			mChildMenu.setBackgroundDrawable(new ColorDrawable(0));
			mChildMenu.update();
			
			listView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// getItemId returns the position, so the position indexes the adapter's list
					// directly.
					AppMenu appMenu = mChildMenuAdapter.getItem(position);
					mRealClickListener.onClick(appMenu);
					mChildMenu.dismiss();
				}
			});
		}
		// The x offset is this view's left edge plus dip2px(48) plus 2. For example, getLeft() 200
		// and dip2px 96 give 298. With BOTTOM gravity, y = getBottom() + 2 lifts the popup that
		// far above the window's bottom edge.
		mChildMenu.showAtLocation(this, Gravity.BOTTOM | Gravity.LEFT, 
				getLeft() + MathUtil.dip2px(getContext(), 48) + 2, (getBottom()) + 2);
	}

	/**
	 * Lists the child AppMenus as rows; a null list yields zero rows.
	 */
	class ChildMenuPopAdapter extends BaseAdapter {

		private List<AppMenu> menus;
		
		public ChildMenuPopAdapter(List<AppMenu> list) {
			this.menus = list;
		}
		
		@Override
		public int getCount() {
			return menus != null ? menus.size() : 0;
		}

		@Override
		public AppMenu getItem(int position) {
			return menus.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each row TextView is created once with dip2px(8) padding and 16sp text, then
			// recycled; only its text is bound again for each position.
			if (convertView == null) {
				TextView textView = new TextView(getContext());
				int padding = MathUtil.dip2px(getContext(), 8);
				textView.setPadding(padding, padding, padding, padding);
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				convertView = textView;
			}
			TextView textView = (TextView) convertView;
			textView.setText(getItem(position).menuName);
			return convertView;
		}
		
	}
	
	

}
