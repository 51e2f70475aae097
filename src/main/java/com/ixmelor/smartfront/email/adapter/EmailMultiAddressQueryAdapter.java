package com.ixmelor.smartfront.email.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.fsck.k9.mail.Address;
import com.ixmelor.android.utils.StringUtils;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.contact.Employee;

import java.util.ArrayList;
import java.util.List;

/**
 * Search results of the address picker: one row per person, the part of the name or pinyin that
 * matches the query highlighted, and a checkbox that is checked when the person's address is in
 * the checked list.
 */
public class EmailMultiAddressQueryAdapter extends BaseAdapter {
	private List<Employee> mList;
	private String mQuery;
	private Context mContext;
	private ArrayList<Address> checkedAddresses;

	/**
	 * The checked list is kept by reference, so addAddress changes the caller's list in place.
	 */
	public EmailMultiAddressQueryAdapter(List<Employee> list, Context context,
			String query, ArrayList<Address> checkedEmails) {
		super();
		this.mList = list;
		this.mContext = context;
		this.mQuery = query;
		this.checkedAddresses = checkedEmails;
	}

	@Override
	public int getCount() {
		return mList != null ? mList.size() : 0;
	}

	@Override
	public Employee getItem(int position) {
		return mList != null ? mList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Adds the address when it is not checked yet, else removes it. Returns true when it was
	 * added.
	 */
	public boolean addAddress(String email, String name) {
		Address address = new Address(email, name);
		if (checkedAddresses.contains(address)) {
			checkedAddresses.remove(address);
			return false;
		}
		checkedAddresses.add(address);
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = View.inflate(mContext,
					R.layout.forward_select_contact_query_item, null);
			holder = new ViewHolder();
			holder.deptName = (TextView) convertView
					.findViewById(R.id.contact_deptname);
			holder.name = (TextView) convertView
					.findViewById(R.id.contact_name);
			holder.namePinyin = (TextView) convertView
					.findViewById(R.id.contact_name_pinyin);
			holder.title = (TextView) convertView
					.findViewById(R.id.contact_title);
			holder.checkBox = (CheckBox) convertView
					.findViewById(R.id.select_tag);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Employee employee = getItem(position);
		if (employee == null) {
			return convertView;
		}
		String name = employee.getName();
		holder.deptName.setText(employee.getpName());
		holder.name.setText(name);
		holder.title.setText(employee.gettName());
		if (StringUtils.hasText(employee.getEmail())) {
			holder.checkBox.setChecked(checkedAddresses.contains(new Address(employee.getEmail(), null)));
			holder.checkBox.setVisibility(View.VISIBLE);
			holder.name.setTextColor(mContext.getResources().getColor(R.color.list_item_top_color));
		} else {
			holder.checkBox.setVisibility(View.INVISIBLE);
			holder.name.setTextColor(mContext.getResources().getColor(R.color.list_item_second_color));
		}
		// The pinyin line is hidden on every bind and shown again only when the full pinyin
		// matches. Queries starting with 0 or 1 are numbers and get no highlighting.
		holder.namePinyin.setVisibility(View.GONE);
		if (!StringUtils.hasText(mQuery) || mQuery.startsWith("0") || mQuery.startsWith("1")) {
			return convertView;
		}
		String sNum = employee.getsName();
		String fNum = employee.getfName();
		SpannableString spannableString = new SpannableString(name);
		// The pinyin is shown in brackets, so its match starts one character later.
		int indexOfFnum = fNum != null ? fNum.indexOf(mQuery) : -1;
		if (indexOfFnum != -1) {
			SpannableString namePinyin = new SpannableString("(" + fNum + ")");
			highlight(namePinyin, indexOfFnum + 1, indexOfFnum + 1 + mQuery.length());
			holder.namePinyin.setText(namePinyin);
			holder.namePinyin.setVisibility(View.VISIBLE);
		}
		if (mQuery.equals(fNum)) {
			highlight(spannableString, 0, name.length());
		}
		// The initials have one letter per character of the name, so a match there marks the
		// same characters of the name.
		int indexOfSnum = sNum != null ? sNum.indexOf(mQuery) : -1;
		if (indexOfSnum != -1 && indexOfSnum + mQuery.length() <= name.length()) {
			highlight(spannableString, indexOfSnum, indexOfSnum + mQuery.length());
		}
		holder.name.setText(spannableString);
		return convertView;
	}

	private static void highlight(SpannableString text, int start, int end) {
		text.setSpan(new ForegroundColorSpan(Color.WHITE), start, end,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		text.setSpan(new BackgroundColorSpan(Color.BLUE), start, end,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	class ViewHolder {
		TextView deptName;
		TextView name;
		TextView namePinyin;
		TextView title;
		CheckBox checkBox;
	}

	/**
	 * Replaces the results and the query that drives highlighting, then redraws.
	 */
	public void updataData(List<Employee> list, String query) {
		this.mList = list;
		this.mQuery = query;
		notifyDataSetChanged();
	}
}
