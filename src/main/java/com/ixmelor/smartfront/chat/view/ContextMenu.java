/*
 * Activity shown as a long-press menu for a chat message. The intent extras "type", "loaded" and
 * "isFail" decide which options are visible. Each option returns the launching intent as result
 * data with its own ChatActivity result code, then finishes. A touch that no option handles closes
 * it without setting a result.
 */
package com.ixmelor.smartfront.chat.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.chat.activity.ChatActivity;
import com.ixmelor.smartfront.chat.smack.ChatMessage;

/**
 * 聊天界面文本内容中的长按上下文菜单
 */
public class ContextMenu extends Activity {
	private String type;
	private boolean showResendView = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        type = getIntent().getStringExtra("type");
        setContentView(R.layout.context_menu_for_text);
        // Copy is offered only for text and mixed messages.
        if(ChatMessage.ContentType.TXT.equals(type) ||ChatMessage.ContentType.MIX.equals(type) ){
            findViewById(R.id.copy).setVisibility(View.VISIBLE);
        }

        // Forward is hidden for voice and object messages and for content not yet loaded; a
        // missing "loaded" extra counts as loaded.
        boolean loaded = getIntent().getBooleanExtra("loaded", true);

        if(!ChatMessage.ContentType.VOICE.equals(type) && !ChatMessage.ContentType.OBJECT.equals(type) && loaded){
            findViewById(R.id.forward).setVisibility(View.VISIBLE);
            findViewById(R.id.forward_line).setVisibility(View.VISIBLE);
        }

        showResendView = getIntent().getBooleanExtra("isFail", false);
        if(showResendView){
        	findViewById(R.id.chat_menu_item_resend).setVisibility(View.VISIBLE);
            findViewById(R.id.line_resend).setVisibility(View.VISIBLE);
        }

	}

    /**
     * Any touch that no child view handles closes the menu.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        finish();
        return true;
    }
    
    /**
     * 拷贝
     * @param view
     */
	public void copy(View view) {
		// Returning getIntent() passes the original extras back, so the caller can tell which
		// message the action applies to.
		setResult(ChatActivity.RESULT_CODE_COPY,getIntent());
		finish();
	}

    /**
     * 转发
     * @param view
     */
    public void forward(View view){
        setResult(ChatActivity.RESULT_CODE_FORWARD, getIntent());
        finish();
    }

    /**
     * 重新发送
     * @param view
     */
    public void resend(View view){
        setResult(ChatActivity.RESULT_CODE_RESEND,getIntent());
        finish();
    }
    
    /**
     * 收藏
     * @param view
     */
    public void collection(View view){
    	setResult(ChatActivity.RESULT_CODE_FAVOURITE,getIntent());
        finish();
    }
}
