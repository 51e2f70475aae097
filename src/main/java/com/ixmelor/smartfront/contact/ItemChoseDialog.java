/*
 * Activity that builds one tappable row for each entry of a string-array resource whose id arrives
 * in the intent, and returns the chosen index and text. Rows are appended after the layout's
 * existing children, with a divider line between rows and backgrounds chosen by position. Tapping
 * a row sets RESULT_OK with the index under SOURCEID and the text under SOURCENAME. Cancel, or a
 * touch that no view handles, closes it without setting a result.
 */
package com.ixmelor.smartfront.contact;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixmelor.android.uis.BaseActivity;
import com.ixmelor.android.utils.MathUtil;
import com.ixmelor.smartfront.R;

public class ItemChoseDialog extends BaseActivity implements View.OnClickListener {
    /**
     * SOURCEID carries the string-array resource id on input and the chosen row index on output;
     * SOURCENAME carries the chosen text.
     */
    public static String SOURCEID = "sourceid";
    public static String SOURCENAME = "sourcename";
    private String[] sourceArr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.item_chose_dialog);
        LinearLayout buttonLayout = (LinearLayout) findViewById(R.id.pop_layout);
        // Setting a click listener, even a null one, makes the panel clickable, so touches on it
        // are consumed and do not reach onTouchEvent, which closes the activity.
        buttonLayout.setOnClickListener(null);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        Intent intent = getIntent();
        if (intent != null) {
            int sourceId = intent.getIntExtra(SOURCEID, 0);
            // A missing extra reads as 0, which leaves only the cancel button.
            if (sourceId != 0) {
                sourceArr = getResources().getStringArray(sourceId);
                if (sourceArr != null) {
                    LinearLayout.LayoutParams linebtnParam = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, 1);
                    LinearLayout.LayoutParams btnParam = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    int length = sourceArr.length;
                    for (int i = 0; i < length; i++) {
                        TextView button = new TextView(this);
                        button.setOnClickListener(this);
                        // A 1px divider goes before every row except the first.
                        if (i != 0) {
                            TextView line = new TextView(this);
                            line.setBackgroundResource(R.color.option_item_line_color);
                            buttonLayout.addView(line, linebtnParam);
                        }
                        button.setLayoutParams(btnParam);
                        // The row's id is its array index, which onClick uses to report the choice
                        // and look up its text.
                        button.setId(i);
                        // A single row gets the plain item background. With three rows, for
                        // example, row 0 gets the top, row 1 the center and row 2 the bottom
                        // background.
                        if (length == 1) {
                            button.setBackgroundResource(R.drawable.btn_dialog_item);
                        } else {
                            if (i == 0) {
                                button.setBackgroundResource(R.drawable.btn_dialog_item_top);
                            } else {
                                if (i == (length - 1)) {
                                    button.setBackgroundResource(R.drawable.btn_dialog_item_bottom);
                                } else {
                                    button.setBackgroundResource(R.drawable.btn_dialog_item_center);
                                }
                            }
                        }
                        button.setText(sourceArr[i]);
                        button.setGravity(Gravity.CENTER);
                        int py = MathUtil.dip2px(this, 8);
                        button.setPadding(0, py, 0, py);
                        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        button.setTextColor(getResources().getColor(R.color.option_item_color));
                        buttonLayout.addView(button, buttonLayout.getChildCount());
                    }
                }
            }
        }
    }

    /**
     * Runs only for touches no view consumed, such as those outside the panel, and closes the
     * activity.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        finish();
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Cancel sets no result and falls through to finish.
            case R.id.btn_cancel: {
            }
            break;
            default: {
                // The returned data reuses the launching intent, so the caller's extras come back
                // too, with SOURCEID overwritten by the chosen index.
                Intent sourceIntent = getIntent();
                sourceIntent.putExtra(SOURCEID, v.getId());
                if (sourceArr != null) {
                    // The text is added only when the index is inside the array.
                    if (sourceArr.length > v.getId()) {
                        sourceIntent.putExtra(SOURCENAME, sourceArr[v.getId()]);
                    }
                }
                setResult(Activity.RESULT_OK, sourceIntent);
            }
            break;
        }
        finish();
    }
}
