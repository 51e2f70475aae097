/*
 * Lets the user pick a stored phrase and returns it to the caller, for example OAContentPages,
 * which routes it by the returned view tag. Phrases are listed from T_IDIOM through IdiomAdapter.
 * A static mHolder marks the one row in edit mode, shared between this activity and the adapter.
 * New phrases are inserted from the input box, and delete or edit come from the long-press menu.
 * Every change reloads the list by swapping the adapter's cursor.
 */
package com.ixmelor.smartfront.oa;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixmelor.android.db.AgentDataDbHelper;
import com.ixmelor.android.db.DbDataQueryHelper;
import com.ixmelor.android.utils.StringUtils;
import com.ixmelor.smartfront.MySecurityInterceptActivity;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.oa.adapter.IdiomAdapter;
import com.ixmelor.smartfront.view.TopBar;

/**
 * Common phrases for OA opinions. Tapping a phrase returns it to the caller as "result.word",
 * together with the "view.tag" the caller passed in. Phrases can be added, and edited or deleted
 * from their long-press menu.
 */
public class OAIdiom extends MySecurityInterceptActivity {
	public static final String RESULT_WORD = "result.word";
	public static final String VIEW_TAG = "view.tag";
	/**
	 * Longest phrase the WORD column takes.
	 */
	private static final int MAX_WORD_LENGTH = 50;

	/**
	 * The row being edited; null when no row is in edit mode. IdiomAdapter reads it to bind that
	 * row with its edit box.
	 */
	public static IdiomAdapter.ViewHolder mHolder;

	private ListView mListView;
	private IdiomAdapter mAdapter;
	private DbDataQueryHelper mQueryHelper;
	private EditText mWordContent;
	private TextView mWordNumber;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.oa_idiom);
		// mHolder is static and outlives an activity instance, so each new screen starts with no
		// row in edit mode.
		mHolder = null;
		TopBar topBar = (TopBar) findViewById(R.id.top_bar);
		topBar.setPageTitle("常用语");
		topBar.setTopBarListener(new TopBar.TopBarListener() {
			@Override
			public void onPageBackClick() {
				finish();
			}

			@Override
			public void onPageHelpClick() {
			}
		});
		// The same writable database backs both the list queries and the insert and delete calls.
		mQueryHelper = new DbDataQueryHelper(AgentDataDbHelper.get(this).getWritableDatabase());
		mListView = (ListView) findViewById(R.id.idiom_list);
		mAdapter = new IdiomAdapter(this, R.layout.oa_idiom_list_item, mQueryHelper.buildIdiomCursor());
		mListView.setAdapter(mAdapter);
		registerForContextMenu(mListView);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				IdiomAdapter.ViewHolder holder = (IdiomAdapter.ViewHolder) view.getTag();
				// A row being edited is not picked.
				if (mHolder != null && holder.id.equals(mHolder.id)) {
					return;
				}
				Intent data = new Intent();
				data.putExtra(RESULT_WORD, holder.word);
				// The caller's own view tag is echoed back unchanged, so it knows which field
				// receives the word.
				data.putExtra(VIEW_TAG, getIntent().getStringExtra(VIEW_TAG));
				setResult(Activity.RESULT_OK, data);
				finish();
			}
		});

		mWordContent = (EditText) findViewById(R.id.wordContent);
		mWordNumber = (TextView) findViewById(R.id.wordNumber);
		mWordNumber.setText("0/" + MAX_WORD_LENGTH);
		mWordContent.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Typing or pasting past the limit cuts the excess. For example, 52 characters
				// become 50 and the counter shows 50/50. The delete fires this watcher again with
				// length 50, which only updates the counter.
				if (s.length() > MAX_WORD_LENGTH) {
					s.delete(MAX_WORD_LENGTH, s.length());
				}
				mWordNumber.setText(s.length() + "/" + MAX_WORD_LENGTH);
			}
		});
		findViewById(R.id.idiom_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addIdiom();
			}
		});
	}

	/**
	 * Whitespace-only input counts as empty and only shows an error. A new phrase is stored with
	 * TIMES 0.
	 */
	private void addIdiom() {
		String word = mWordContent.getText().toString().trim();
		if (!StringUtils.hasText(word)) {
			mWordContent.requestFocus();
			mWordContent.setError("常用语不能为空");
			return;
		}
		SQLiteDatabase db = AgentDataDbHelper.get(this).getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("WORD", word);
		values.put("TIMES", 0);
		db.insert("T_IDIOM", null, values);
		// Clearing the box also fires the watcher, so the counter returns to 0/50.
		mWordContent.setText("");
		refresh();
	}

	private void refresh() {
		// CursorAdapter.changeCursor closes the previous cursor, so repeated refreshes leave none
		// open.
		mAdapter.changeCursor(mQueryHelper.buildIdiomCursor());
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		getMenuInflater().inflate(R.menu.idiom_list_context, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		IdiomAdapter.ViewHolder holder = (IdiomAdapter.ViewHolder) info.targetView.getTag();
		if (item.getItemId() == R.id.edit) {
			// Switching rows into edit mode only needs a rebind, because IdiomAdapter reads
			// mHolder while binding.
			mHolder = holder;
			mAdapter.notifyDataSetChanged();
			return true;
		} else if (item.getItemId() == R.id.delete) {
			SQLiteDatabase db = AgentDataDbHelper.get(this).getWritableDatabase();
			db.delete("T_IDIOM", "_id=?", new String[] { holder.id });
			// Leaves edit mode if the deleted row was the one being edited, so mHolder never
			// points at a removed id.
			if (mHolder != null && holder.id.equals(mHolder.id)) {
				mHolder = null;
			}
			refresh();
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Back first leaves edit mode.
		if (mHolder != null) {
			mHolder = null;
			mAdapter.notifyDataSetChanged();
			return;
		}
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// Clears the static, so a later instance or the adapter does not see a row from this
		// screen.
		mHolder = null;
		if (mAdapter != null && mAdapter.getCursor() != null) {
			mAdapter.getCursor().close();
		}
		super.onDestroy();
	}
}
