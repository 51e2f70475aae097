/*
 * Binds cursor rows (id in column 0, text in column 1, a count in column 2) to list items that
 * show either a read-only label or an inline editor with a save button. The editor is shown only
 * for the row whose id matches the holder kept in the shared static OAIdiom.mHolder. Saving writes
 * the trimmed text through the query helper, swaps in a freshly built cursor, and clears that
 * shared holder so that no row stays in edit mode.
 */
package com.ixmelor.smartfront.oa.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.ixmelor.android.db.AgentDataDbHelper;
import com.ixmelor.android.db.DbDataQueryHelper;
import com.ixmelor.android.utils.StringUtils;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.oa.OAIdiom;

public class IdiomAdapter extends ResourceCursorAdapter {

    private DbDataQueryHelper dataQueryHelper;

    public IdiomAdapter(Context context, int layout, Cursor c) {
        super(context, layout, c);
        // One writable database handle is opened per adapter and is used later by every row's save
        // listener.
        dataQueryHelper = new DbDataQueryHelper(AgentDataDbHelper.get(context).getWritableDatabase());
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return super.newView(context, cursor, parent);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // A fresh holder is built on every bind instead of being read back from the tag, so the
        // click listener below captures this row's own views and id.
        final ViewHolder holder = new ViewHolder();
        holder.idiomWord = (TextView) view.findViewById(R.id.idiom_word);
        holder.editIdiomWord = (EditText) view.findViewById(R.id.idiom_word_edit);
        holder.editContainer = view.findViewById(R.id.edit_container);
        holder.saveIdiom = (Button) view.findViewById(R.id.save_idiom);
        view.setTag(holder);

        String word = cursor.getString(1);
        holder.word = word;
        holder.id = cursor.getString(0);
        // A null shared holder means no row is being edited, so every row falls to the label
        // branch.
        if (OAIdiom.mHolder != null && holder.id.equals(OAIdiom.mHolder.id)) {
            holder.editContainer.setVisibility(View.VISIBLE);
            holder.idiomWord.setVisibility(View.GONE);
            holder.editIdiomWord.requestFocus();
        } else {
            holder.editContainer.setVisibility(View.GONE);
            holder.idiomWord.setVisibility(View.VISIBLE);
        }
        // The count is stored on the holder but is not displayed by this adapter.
        holder.times = cursor.getInt(2);
        holder.idiomWord.setText(word);
        holder.editIdiomWord.setText(word);

        holder.saveIdiom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only text that passes StringUtils.hasText is saved; otherwise the editor keeps
                // focus and shows an error.
                if (StringUtils.hasText(holder.editIdiomWord.getText().toString())) {
                    dataQueryHelper.updateIdomWord(holder.id, holder.editIdiomWord.getText().toString().trim());
                    holder.idiomWord.setVisibility(View.VISIBLE);
                    holder.editContainer.setVisibility(View.GONE);
                    // changeCursor replaces the adapter's cursor and closes the old one, so the
                    // list rebinds from the updated table.
                    changeCursor(dataQueryHelper.buildIdiomCursor());
                    OAIdiom.mHolder = null;
                }else {
                    holder.editIdiomWord.requestFocus();
                    holder.editIdiomWord.setError("常用语不能设置为空");
                }
            }
        });
    }
    /**
     * Holds one row's views plus the values read from the cursor, and is also what OAIdiom.mHolder
     * refers to.
     */
    public class ViewHolder {
        public TextView idiomWord;
        public EditText editIdiomWord;
        public View editContainer;
        public Button saveIdiom;
        public String word;
        public String id;
        public int times;
    }
}
