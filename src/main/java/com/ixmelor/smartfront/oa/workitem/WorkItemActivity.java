/*
 * Shows work items in two tabs that share the content container and are switched through a radio
 * group. The first tab is a FragmentWorkitem with no arguments, and the second is told to show
 * finished items. Both tabs refresh when the activity restarts, and a static helper finishes every
 * activity recorded as a running work-item page.
 */
package com.ixmelor.smartfront.oa.workitem;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.RadioGroup;

import com.ixmelor.smartfront.MySecurityInterceptActivity;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.main.adapter.FragmentTabAdapter;
import com.ixmelor.smartfront.oa.OASinglePageActivity;

import java.util.ArrayList;
import java.util.List;

public class WorkItemActivity extends MySecurityInterceptActivity {
    private List<Fragment> fragments ;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workitem);
        findViewById(R.id.page_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Only the second fragment gets arguments; the first keeps the type it uses when
        // FRAGMENT_TYPE_KEY is absent.
        FragmentWorkitem remianFragment = new FragmentWorkitem();
        FragmentWorkitem finishedFragment = new FragmentWorkitem();
        Bundle bundle = new Bundle();
        bundle.putInt(FragmentWorkitem.FRAGMENT_TYPE_KEY, FragmentWorkitem.WORKITEM_STATE_FINISHED);
        finishedFragment.setArguments(bundle);
        fragments = new ArrayList<>();
        fragments.add(remianFragment);
        fragments.add(finishedFragment);
        RadioGroup radioGroup = (RadioGroup)findViewById(R.id.radiogroup);
        FragmentTabAdapter tabAdapter = new FragmentTabAdapter(this, fragments, R.id.content, radioGroup,getSupportFragmentManager());
        // Selects the first tab when the screen opens.
        tabAdapter.setCheck(0);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        for(Fragment fragment : fragments) {
            // The cast holds because onCreate only adds FragmentWorkitem instances to fragments.
            FragmentWorkitem fragmentWorkitem = (FragmentWorkitem)fragment;
            fragmentWorkitem.doRefresh();
        }
    }

    public static void handAction(Context context) {
        Intent intent = new Intent(context,WorkItemActivity.class);
        context.startActivity(intent);
    }

    public static void closeWorkitemRunningActivities() {
        // Finishes each recorded activity that is not already finishing, then empties the shared
        // list so it no longer holds them.
        for(Activity activity :OASinglePageActivity.WORKITEM_RUNNING_ACTIVITIES) {
            if(!activity.isFinishing()){
                activity.finish();
            }
        }
        OASinglePageActivity.WORKITEM_RUNNING_ACTIVITIES.clear();
    }
}
