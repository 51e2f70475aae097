/*
 * Hosts one of three fragments in a single layout, chosen by the launching intent's action: the
 * contact organization tree, the friend list, or the contact-and-chat-group view. handAction
 * builds an explicit intent carrying the action and starts this activity. onCreate maps the action
 * to a fragment and adds it to the fragment container. An unrecognized action leaves the container
 * empty.
 */
package com.ixmelor.smartfront;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.ixmelor.smartfront.contact.ContactAndChatGroup;
import com.ixmelor.smartfront.contact.ContactOrganizationFragment;
import com.ixmelor.smartfront.contact.FriendListFragment;

public class GenericFragmentActivity extends MySecurityInterceptActivity {

    public static final String INTENT_ACTION_CONTACT = "com.ixmelor.smartfront.intent.INTENT_ACTION_CONTACT";
    public static final String INTENT_ACTION_FRIEND = "com.ixmelor.smartfront.intent.INTENT_ACTION_FRIEND";
    public static final String INTENT_ACTION_ContactAndChatGroup = "com.ixmelor.smartfront.intent.INTENT_ACTION_ContactAndChatGroup";

    private String mIntentAction = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.generic_fragment_activity);
        mIntentAction = getIntent().getAction();
        Fragment mFragment = null;

        // equals is called on the constants, so a null action simply matches none and no fragment
        // is added.
        if (INTENT_ACTION_CONTACT.equals(mIntentAction)) {
            mFragment = new ContactOrganizationFragment();
        } else if (INTENT_ACTION_FRIEND.equals(mIntentAction)) {
            mFragment = new FriendListFragment();
        } else if (INTENT_ACTION_ContactAndChatGroup.equals(mIntentAction)) {
            mFragment = new ContactAndChatGroup();
        }

        // Adding only when savedInstanceState is null avoids a second copy after recreation,
        // because the fragment manager restores the earlier fragment itself.
        if (mFragment != null && savedInstanceState == null) {
            FragmentManager mFragmentManager = getSupportFragmentManager();
            FragmentTransaction mFragmentTransaction = mFragmentManager
                    .beginTransaction();
            mFragmentTransaction.add(R.id.fragment_layout, mFragment);
            mFragmentTransaction.commit();
        }
    }

    /**
     * The action string both routes the screen and serves as the intent action; setClass makes the
     * intent explicit, so only this activity receives it.
     */
    public static void handAction(String action, Context context) {
        Intent intent = new Intent(action);
        intent.setClass(context, GenericFragmentActivity.class);
        context.startActivity(intent);
    }

}
