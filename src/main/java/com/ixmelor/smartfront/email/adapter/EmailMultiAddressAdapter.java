package com.ixmelor.smartfront.email.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.fsck.k9.mail.Address;
import com.ixmelor.android.utils.StringUtils;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.contact.Employee;

import java.util.ArrayList;
import java.util.List;

/**
 * The organisation level of {@link EmailAddressAdapter} with a checkbox on each person: checked
 * when the person's address is in the checked list. People without an e-mail address are greyed
 * and get no checkbox.
 */
public class EmailMultiAddressAdapter extends EmailAddressAdapter {

	private ArrayList<Address> checkedAddresses;

	/**
	 * The checked list is kept by reference, so addAddress changes the caller's list in place.
	 */
	public EmailMultiAddressAdapter(Context context, List<?> list,
			ArrayList<Address> checkedEmails) {
		super(context, list);
		checkedAddresses = checkedEmails;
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
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		convertView = super.getChildView(groupPosition, childPosition, isLastChild,
				convertView, parent);
		CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.select_tag);
		Object item = getChild(groupPosition, childPosition);
		if (item instanceof Employee) {
			Employee employee = (Employee) item;
			TextView name = (TextView) convertView.findViewById(R.id.contact_name);
			// Check state and colour are set in both branches, so reused rows keep nothing stale.
			if (StringUtils.hasText(employee.getEmail())) {
				checkBox.setChecked(checkedAddresses.contains(new Address(employee.getEmail(), null)));
				checkBox.setVisibility(View.VISIBLE);
				name.setTextColor(mContext.getResources().getColor(R.color.list_item_top_color));
			} else {
				checkBox.setVisibility(View.INVISIBLE);
				name.setTextColor(mContext.getResources().getColor(R.color.list_item_second_color));
			}
		} else {
			checkBox.setVisibility(View.GONE);
		}
		return convertView;
	}
}
