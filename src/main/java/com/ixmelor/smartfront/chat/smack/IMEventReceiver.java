package com.ixmelor.smartfront.chat.smack;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixmelor.smartfront.chat.util.IMConstants;

/**
 * Passes the IM connection broadcasts (IM_onconnect, IM_disconnect) sent by IMConnection to a
 * listener. Register it for both actions.
 */
public class IMEventReceiver extends BroadcastReceiver {
    private IMEventListener mListener;

    public IMEventReceiver(IMEventListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (mListener == null || intent == null) {
            return;
        }
        String action = intent.getAction();
        if (IMConstants.IM_ACTION_ONCONNECT.equals(action)) {
            mListener.onIMConnect();
        } else if (IMConstants.IM_ACTION_DISCONNECT.equals(action)) {
            mListener.onIMDisconnect();
        }
    }
}
