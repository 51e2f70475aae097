/*
 * A search bar that inflates its own layout in the constructor and adds it as a full-width child.
 * Tapping the search button passes the current input text to a SearchView2Listener.
 */
package com.ixmelor.smartfront.channel.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.ixmelor.smartfront.R;

public class Channel_searchView extends LinearLayout implements
		View.OnClickListener {
	private EditText mSearchInput;
	private Button btnSearch;

	private SearchView2Listener mListener;

	public Channel_searchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public Channel_searchView(Context context) {
		super(context);
		init(context);
	}

	public void setListener(SearchView2Listener listener) {
		mListener = listener;
	}

	private void init(Context context) {
		// Inflated with a null root and then added with explicit MATCH_PARENT width and
		// WRAP_CONTENT height, so the child's outer layout params come from this call.
		View container = inflate(context, R.layout.channel_search_view, null);
		mSearchInput = (EditText) container.findViewById(R.id.edt_search_input);
		btnSearch = (Button) container.findViewById(R.id.btn_search_view);
		btnSearch.setOnClickListener(this);
		addView(container, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
	}

	public void hideMoreSearch(int visibleConst) {
		// Takes a View visibility constant and applies it to the search button.
		btnSearch.setVisibility(visibleConst);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_search_view:
			if (mListener != null) {
				// The text is passed exactly as typed, even when it is empty; with no listener set
				// the click does nothing.
				mListener.doSearchByTitle(mSearchInput.getText().toString());
			}
			break;
		}
	}

	public void clearQuery() {
		mSearchInput.setText("");
	}

	public interface SearchView2Listener {
		public void doSearchByTitle(String query);

	}
}
