/*
 * Shows the logged-in user's QR code. onCreate reads the user from ContextLogonManager, encodes a
 * URI carrying that user's uid into a bitmap with MatrixToImageWriter, and puts it in the qrcode
 * ImageView. The back control just finishes the screen, and other screens open it through
 * handAction.
 */
package com.ixmelor.smartfront.qrcodescan;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.ixmelor.android.agents.ContextLogonManager;
import com.ixmelor.android.agents.User;
import com.ixmelor.smartfront.MySecurityInterceptActivity;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.qrcodescan.encode.MatrixToImageWriter;

public class MyQrcodeActivity extends MySecurityInterceptActivity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_qrcode_activity);
        ImageView qrcodeImageView = (ImageView)findViewById(R.id.qrcode);
        User user = ContextLogonManager.get(this).getLoggedUser();
        qrcodeImageView.setImageBitmap(MatrixToImageWriter.generateQRCode("hnzy:contactapply://"+"userinfo?uid=" + user.getUid()));

        findViewById(R.id.page_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Starts the screen from any Context with an explicit intent and no extras, because onCreate
     * needs nothing but the logged-in user.
     */
    public static void handAction(Context context){
        Intent intent = new Intent(context,MyQrcodeActivity.class);
        context.startActivity(intent);
    }
}
