/*
 * Hosts ChatClubListFragment in fragment_layout and closes on the back button; handAction starts
 * it from any Context.
 */
package com.ixmelor.smartfront.chat.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.ixmelor.smartfront.MySecurityInterceptActivity;
import com.ixmelor.smartfront.R;

public class ChatClubListActivity extends MySecurityInterceptActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chatclublist);

        final FragmentManager fm = getSupportFragmentManager();
        // The fragment is added only on first creation. After recreation the FragmentManager
        // restores the existing one, and adding another would stack a duplicate.
        if (savedInstanceState == null) {
            FragmentTransaction fragmentTransaction = fm.beginTransaction();

            ChatClubListFragment fragment = new ChatClubListFragment();
            fragmentTransaction.add(R.id.fragment_layout, fragment);
            fragmentTransaction.commit();
        }

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    public static void handAction(Context context) {
        Intent intent = new Intent(context, ChatClubListActivity.class);
        context.startActivity(intent);
    }
}
