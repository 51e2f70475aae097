/*
 * Shows one downloaded attachment image, keyed by an id and an attachment name resolved through
 * AttachmentsDirectoryHelper. populateView chooses among three states: an error background when a
 * Throwable is passed, the decoded bitmap when the file exists on disk, or a downloading
 * background otherwise. Only the loaded state gets a click listener, which opens the file in an
 * external image viewer. freeImageView recycles the shown bitmap, and getIamgeTag returns the key
 * from the latest populateView call.
 */
package com.ixmelor.smartfront.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.ixmelor.android.daemon.AttachmentsDirectoryHelper;
import com.ixmelor.smartfront.R;

public class AttachmentImageView extends ImageView{
	private String imageTag;
	public AttachmentImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public AttachmentImageView(Context context) {
		super(context);
		init(context);
	}

	
    /**
     * After this the bitmap is recycled, so populateView must run again before the view can draw
     * an image.
     */
    public void freeImageView() {
        final Drawable drawable = getDrawable();
        if (drawable != null && drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            drawable.setCallback(null);
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }
    
	private void init(Context context){
	}
	public void populateView(final String id, final String attachName, final AttachmentsDirectoryHelper dirHelper, Throwable thr) {
		// The tag is set before the state check, so it holds even for error or pending views; for
		// example id "42" and name "a.png" give "42_a.png".
		imageTag = id +"_"+attachName;
		if (thr != null) {
			setBackgroundResource(R.drawable.download_error);
		} else {
			if (dirHelper.attachmentFileExisted(id, attachName)) {
				try{
					setImageBitmap(BitmapFactory.decodeFile(dirHelper.getAttachmentFileName(id, attachName)));
					// Clearing the background removes any downloading or error drawable left from
					// an earlier call on this view.
					setBackgroundResource(0);
					setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							openFile(id,attachName,dirHelper);
						}
					});
				}catch(Exception e){
					showToast(getContext().getString(R.string.sdcard_missed));
				}
			} else {
				setBackgroundResource(R.drawable.downloading);
			}
		}
	}
	private void openFile(String id,String name,AttachmentsDirectoryHelper dirHelper){
        Intent intent = new Intent(Intent.ACTION_VIEW);  
  
        String type = "image/*";  
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // NEW_TASK lets startActivity work even when the view's context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri data = null;
        try{
        	data = Uri.fromFile(dirHelper.getAttachmentFile(id, name));
        }catch(Exception e){
        	showToast(getContext().getString(R.string.sdcard_missed));
        	return;
        }
        intent.setDataAndType(data, type);  
        try{
        	getContext().startActivity(intent); 
        }catch(Exception e){
        	Toast.makeText(getContext(), "未安装应用程序！", Toast.LENGTH_LONG).show();
        	e.printStackTrace();
        }
	
	}
	public String getIamgeTag(){
		return imageTag;
	}

	private void showToast(String msg){
		Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
	}

}
