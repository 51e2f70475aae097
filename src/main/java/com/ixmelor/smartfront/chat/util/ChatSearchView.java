/*
 * Compound search bar that inflates a layout holding an input field, a clear button and a cancel
 * button, and forwards user actions to one ChatSearchListener. Every edit reports the raw text
 * through doSearchByTitle and shows the clear button only while text exists. The keyboard search
 * action or Enter commits the trimmed text through doCommit and hides the keyboard. Clear empties
 * the field and calls deleteAll; cancel hides the keyboard and calls doCancel.
 */
package com.ixmelor.smartfront.chat.util;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixmelor.smartfront.R;

public class ChatSearchView extends LinearLayout implements
		android.view.View.OnClickListener {
	private EditText mSearchInput;
	private Button btnDelect;
	private Button btnCancel;
	private InputMethodManager mInputMethodManager;
	private ChatSearchListener mSearchListener;

	public ChatSearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ChatSearchView(Context context) {
		super(context);
		init(context);

	}

	/**
	 * May be set at any time; every callback checks for null, so with no listener the view still
	 * reacts but notifies nobody.
	 */
	public void setSearchListener(ChatSearchListener listener) {
		this.mSearchListener = listener;
	}

	public void init(Context context) {
		mInputMethodManager = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Inflated without a parent and then added with full width and wrapped height, so the
		// layout root's own params are replaced.
		View view = inflate(context, R.layout.im_chat_searchview, null);
		mSearchInput = (EditText) view.findViewById(R.id.edt_search_input);
		btnDelect = (Button) view.findViewById(R.id.btn_search_delete);
		btnCancel = (Button) view.findViewById(R.id.btn_search_cancel);
		btnDelect.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		addView(view, new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		mSearchInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Uses length, not trimmed length, so a lone space still shows the clear button.
				if (s.length() > 0) {
					btnDelect.setVisibility(View.VISIBLE);
				} else {
					btnDelect.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Runs after every edit, including clearQuery, so the listener sees untrimmed text
				// and also an empty string when the field is cleared.
				if (mSearchListener != null) {
					mSearchListener.doSearchByTitle(getInputContent());
				}
			}
		});
		mSearchInput
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						String searchStr;
						boolean processed = false;
						searchStr = mSearchInput.getText().toString();
						searchStr = searchStr.trim();
						// A hardware Enter arrives as separate down and up events and both return
						// true, but doCommit runs only for the down event or for an IME action
						// with no event, so one press commits once.
						if (actionId == EditorInfo.IME_ACTION_SEARCH
								|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
							if (mSearchListener != null
									&& (event == null || event.getAction() == KeyEvent.ACTION_DOWN)) {
								mSearchListener.doCommit(searchStr);
							}
							mInputMethodManager.hideSoftInputFromWindow(
									mSearchInput.getWindowToken(), 0);
							processed = true;
						}
						return processed;
					}
				});
	}

	public String getInputContent() {
		return mSearchInput.getText().toString();
	}

	public void setHint(String hint) {
		mSearchInput.setHint(hint);
	}

	/**
	 * setText fires the text watcher, which hides the clear button and calls doSearchByTitle with
	 * an empty string.
	 */
	public void clearQuery() {
		mSearchInput.setText("");
	}

	/**
	 * Showing also focuses the input and asks for the soft keyboard; hiding dismisses the keyboard
	 * before the view is hidden.
	 */
	public void setViewVisibility(boolean visiable) {
		if (visiable) {
			setVisibility(View.VISIBLE);
			mSearchInput.requestFocus();
			mInputMethodManager.showSoftInput(mSearchInput, 0);
		} else {
			mInputMethodManager.hideSoftInputFromWindow(
					mSearchInput.getWindowToken(), 0);
			setVisibility(View.GONE);
		}
	}

	public void setButtonText(String text) {
		btnCancel.setText(text);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_search_delete:
			// clearQuery already triggers doSearchByTitle("") through the watcher, so the listener
			// gets that call before deleteAll.
			clearQuery();
			if (mSearchListener != null) {
				mSearchListener.deleteAll();
			}
			btnDelect.setVisibility(View.GONE);
			break;
		case R.id.btn_search_cancel:
			mInputMethodManager.hideSoftInputFromWindow(
					mSearchInput.getWindowToken(), 0);
			if (mSearchListener != null) {
				mSearchListener.doCancel();
			}
			break;
		default:
			break;
		}
	}

	
	/**
	 * Callbacks for the four user actions, each invoked from a view listener on the UI thread.
	 */
	public interface ChatSearchListener {

		abstract public void doCommit(String mTitle);

		abstract public void doCancel();

		abstract public void deleteAll();

		abstract public void doSearchByTitle(String searchContent);

	}

}
