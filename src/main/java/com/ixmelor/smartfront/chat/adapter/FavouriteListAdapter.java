/*
 * Builds the rows of a favourites list, choosing one of six layouts from each item's message type.
 * getItemViewType maps the type string to a view type, and getView inflates that type's layout
 * once per recycled row, caches its child views in a ViewHolder and then binds the row. The sender
 * name is read from ChatDBHelper. Voice rows get a VoicePlayClickListener, and file rows are bound
 * to a local file under IMConstants.ALB_IMFILE_PATH and a remote URL from IMFileManager.
 */
package com.ixmelor.smartfront.chat.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixmelor.android.utils.DateUtils;
import com.ixmelor.android.utils.FileUtils;
import com.ixmelor.android.utils.StringUtils;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.chat.smack.ChatMessage;
import com.ixmelor.smartfront.chat.smack.Content;
import com.ixmelor.smartfront.chat.smack.Favourite;
import com.ixmelor.smartfront.chat.util.ChatDBHelper;
import com.ixmelor.smartfront.chat.util.ChatEmHelper;
import com.ixmelor.smartfront.chat.util.IMConstants;
import com.ixmelor.smartfront.chat.util.IMFileManager;
import com.ixmelor.smartfront.chat.util.VoicePlayClickListener;
import com.ixmelor.smartfront.chat.view.ChatFilePlatView;
import com.ixmelor.smartfront.publicnumber.view.NewsContentView;
import com.ixmelor.smartfront.publicnumber.view.ObjectView;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class FavouriteListAdapter extends BaseAdapter {

	/**
	 * 不同的消息类型
	 */
	public static final int VIEWTYPE_TXT = 0;
	public static final int VIEWTYPE_VOICE = 1;
	public static final int VIEWTYPE_THIRDAPP = 2;
	public static final int VIEWTYPE_IMAGE = 3;
	public static final int VIEWTYPE_FILE = 4;
	public static final int VIEWTYPE_LOCATION = 5;

	private Context mContext;

	/**
	 * Must match the number of distinct values getItemViewType can return, 0 through 5.
	 */
	private int mViewTypeCount = 6;

	private List<Favourite> favourites;

	private ChatDBHelper mDbHelper;

	public FavouriteListAdapter(List<Favourite> favourites, Context mContext) {
		this.mDbHelper = ChatDBHelper.getInstant(mContext);
		this.favourites = favourites;
		this.mContext = mContext;

	}

	@Override
	public int getCount() {
		return favourites != null ? favourites.size() : 0;
	}

	@Override
	public Favourite getItem(int position) {
		// Unlike getCount, this does not guard against a null list. It is only reached for
		// positions below getCount.
		return favourites.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * 删除方法
	 * 
	 * @param f
	 */
	public void deleteFavourite(Favourite f) {
		// Changes only the backing list, so the ListView shows the change once
		// notifyDataSetChanged is called. If the item is not in the list, nothing changes.
		if (favourites != null) {
			favourites.remove(f);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Favourite f = getItem(position);
		final int viewType = getItemViewType(position);
		ViewHolder holder;
		// A recycled convertView always has the same view type as this position, so the holder
		// fields found for that type are the ones filled in below.
		if (convertView == null) {
			convertView = inflatView(viewType);
			holder = new ViewHolder();
			convertView.setTag(holder);
			holder.createTime = (TextView) convertView
					.findViewById(R.id.creat_time);
			holder.sender = (TextView) convertView.findViewById(R.id.sender);
			// Every layout uses the id message_content for its main content view, so this one
			// field serves as the click target for any type.
			holder.clickView = convertView.findViewById(R.id.message_content);
			switch (viewType) {
			case VIEWTYPE_TXT:
				holder.favContent = (TextView) convertView
						.findViewById(R.id.message_content);
				break;
			case VIEWTYPE_VOICE:
				holder.ivVoice = (ImageView) convertView
						.findViewById(R.id.iv_voice);
				holder.ivVoiceUnread = (ImageView) convertView
						.findViewById(R.id.iv_unread_voice);
				holder.voiceLength = (TextView) convertView
						.findViewById(R.id.tv_length);
				break;
			case VIEWTYPE_THIRDAPP:
				holder.contentLayout = (LinearLayout) convertView
						.findViewById(R.id.message_content);
				break;
			case VIEWTYPE_IMAGE:
				holder.image = (ImageView) convertView
						.findViewById(R.id.message_content);
				holder.imageLoadProgress = (ProgressBar) convertView
						.findViewById(R.id.progressbar);
				break;
			case VIEWTYPE_FILE:
				holder.fileView = (ChatFilePlatView) convertView
						.findViewById(R.id.message_content);
				break;
			case VIEWTYPE_LOCATION:
				holder.favContent = (TextView) convertView
						.findViewById(R.id.location_address);
				break;
			default:
				break;
			}

		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.createTime.setText(DateUtils.rebuildChatListTime(f.getcTime()));
		// Application senders are named through the app-name lookup. Every other sender type uses
		// the user-name lookup.
		if (ChatMessage.ChatType.AppChat.getDes() == f.getSenderType()) {
			holder.sender.setText(mDbHelper.getAppNameByUid(f.getSender()));
		} else {
			holder.sender.setText(mDbHelper.getNameFromUid(f.getSender()));
		}
		switch (viewType) {
		case VIEWTYPE_TXT:
			String msgContet = f.getMessage();
			Content content = f.getsingleContent();
			// When structured content is present, its title is used in place of the raw message
			// text passed to ChatEmHelper.
			if(content!=null){
				msgContet = content.title;
				holder.favContent.setText(content.title);
			}
			ChatEmHelper.setTextViewConvertNormalStringUnclick(mContext,
					msgContet, holder.favContent, position);
			break;
		case VIEWTYPE_VOICE:
			handVoiceFavourite(f, holder);
			break;
		case VIEWTYPE_THIRDAPP:
			handThirdAppFavourite(f, holder);
			break;
		case VIEWTYPE_IMAGE:
			String messageContent = f.getMessage();
			Content imageContent = f.getsingleContent();
			// Prefers the content's media_id and falls back to its title when media_id is empty.
			// Without content, the raw message is used.
			if (imageContent != null) {
				messageContent = imageContent.media_id;
				if (!StringUtils.hasText(messageContent)) {
					messageContent = imageContent.title;
				}
			}
			ChatEmHelper.convertPicIdFromHistroySend(mContext, messageContent,
					holder.image, holder.clickView, position,
					holder.imageLoadProgress, null);
			break;
		case VIEWTYPE_FILE:
			handFileFavourite(f, holder);
			break;
		case VIEWTYPE_LOCATION:
			String locationAddress = f.getMessage();
			Content locationContent = f.getsingleContent();
			if (locationContent != null) {
				locationAddress = locationContent.title;
			}
			holder.favContent.setText(locationAddress);
			break;
		default:
			break;
		}
		return convertView;
	}

	/**
	 * Binds a voice row only when the content has a media id. Otherwise it clears the length and
	 * the click listener and returns.
	 */
	private void handVoiceFavourite(Favourite f, ViewHolder holder) {
		String fileName = "";
		String f_media_id = "";
		String duration = "";
		Content c = f.getsingleContent();
		if (c != null) {
			fileName = c.media_id;
			f_media_id = c.media_id;
			duration = c.len;
			if (!StringUtils.hasText(fileName)) {
				fileName = f_media_id;
			}
		}
		if (!StringUtils.hasText(f_media_id) || !StringUtils.hasText(fileName)) {
			holder.voiceLength.setText("");
			holder.clickView.setOnClickListener(null);
			holder.clickView.setClickable(false);
			return;
		}
		String uri = IMFileManager.getFileRemoteUrl(f_media_id);

		// The duration string gets a trailing quote mark, so a length of "12" is shown as 12".
		holder.voiceLength.setText(duration + "\"");
		ChatMessage meg = ChatMessage.creatReceiveMsg("", f.getmID(),
				f.getSender(), f.getMessage(), f.getcTime(),
				f.getMessgaeType());
		// The message is built only to drive playback and is marked read so that it is not treated
		// as unread.
		meg.setUnread(false);
		holder.clickView.setOnClickListener(new VoicePlayClickListener(meg,
				holder.ivVoice, holder.ivVoiceUnread, this, fileName, uri,
				mContext));
	}

	private void handFileFavourite(Favourite f, ViewHolder holder) {
		String fileName = "";
		String fileSize = "";
		String f_media_id = "";
		String url = "";
		Content c = f.getsingleContent();
		if (c != null) {
			fileName = c.title;
			fileSize = c.size;
			f_media_id = c.media_id;
			// The literal string "null" counts as missing. If parsing fails, the exception is
			// swallowed and the raw size text is shown unchanged.
			if (StringUtils.hasText(fileSize) && !"null".equals(fileSize)) {
				try {
					fileSize = FileUtils.FormetFileSize(Long.valueOf(fileSize));
				} catch (Exception e) {

				}
			}
		}
		if (StringUtils.hasText(f_media_id)) {
			url = IMFileManager.getFileRemoteUrl(f_media_id);
		}
		File file = null;
		if (StringUtils.hasText(fileName)) {
			// The file name comes from the content title, so the path is checked next to stay
			// under the IM file folder.
			String filePath = IMConstants.ALB_IMFILE_PATH + "/" + fileName;
			file = new File(filePath);
			if (!isInsideFolder(new File(IMConstants.ALB_IMFILE_PATH), file)) {
				file = null;
			}
		}
		// The file is shown as a normal file only when it resolved inside the folder and both a
		// size and a media id exist. Otherwise the recycled view is reset to a placeholder with no
		// file and no URL.
		if (file != null && StringUtils.hasText(fileSize)
				&& StringUtils.hasText(f_media_id)) {

			holder.fileView
					.setFileLook(fileName);

			holder.fileView.initText(fileName, fileSize, 2);
			holder.fileView.setFileStatusVisibility(View.GONE);
			// Status 1 is set when the file already exists on disk and status 2 when it does not.
			if (file.exists()) {
				holder.fileView.setFileStaus(1);
			} else {
				holder.fileView.setFileStaus(2);
			}
			holder.fileView.setUrl(url);
			holder.fileView.setFile(file);
		} else {
			holder.fileView.setFile(null);
			holder.fileView.setUrl(null);
			holder.fileView.initText("异常文件", "0", 2);
		}
	}

	/**
	 * Returns false when canonical paths cannot be resolved. Adding the trailing separator keeps a
	 * sibling such as /x/imfile2 from matching a folder /x/imfile by plain prefix.
	 */
	private static boolean isInsideFolder(File folder, File file) {
		try {
			String folderPath = folder.getCanonicalPath();
			if (!folderPath.endsWith(File.separator)) {
				folderPath = folderPath + File.separator;
			}
			return file.getCanonicalPath().startsWith(folderPath);
		} catch (IOException e) {
			return false;
		}
	}

	private void handThirdAppFavourite(Favourite f, ViewHolder holder) {
		// The recycled container may still hold the view from a previous row, so it is emptied
		// before one new child is added.
		holder.contentLayout.removeAllViews();
		String type = f.getMessgaeType();
		Content c = f.getsingleContent();
		// NEWS uses a NewsContentView. OBJECT and OBJECT_URL, the other types mapped to this
		// layout, use an ObjectView with the arrow hidden.
		if (ChatMessage.ContentType.NEWS.equals(type)) {
			NewsContentView view = new NewsContentView(mContext);
			view.setNoPadding();
			view.setContent(c, false);// 先不显示已读未读
			view.setId(R.id.message_view);
			holder.contentLayout.addView(view);
		} else {
			ObjectView objv = new ObjectView(mContext);
			objv.setNoPadding();
			objv.setContent(c, type, true);
			objv.setArrowViewVisibility(View.GONE);
			objv.setTextSize(16);
			objv.setId(R.id.message_view);
			holder.contentLayout.addView(objv);
		}

	}

	private View inflatView(int viewType) {
		if (viewType == VIEWTYPE_TXT) {
			return View.inflate(mContext, R.layout.favourite_list_item_txt,
					null);
		} else if (viewType == VIEWTYPE_VOICE) {
			return View.inflate(mContext, R.layout.favourite_list_item_voice,
					null);
		} else if (viewType == VIEWTYPE_THIRDAPP) {
			return View.inflate(mContext,
					R.layout.favourite_list_item_thirdapp, null);
		} else if (viewType == VIEWTYPE_IMAGE) {
			return View.inflate(mContext, R.layout.favourite_list_item_image,
					null);
		} else if (viewType == VIEWTYPE_FILE) {
			return View.inflate(mContext, R.layout.favourite_list_item_file,
					null);
		} else if (viewType == VIEWTYPE_LOCATION) {
			return View.inflate(mContext,
					R.layout.favourite_list_item_location, null);
		}
		// Reached only for a view type outside 0 to 5, which falls back to the text layout.
		return View.inflate(mContext, R.layout.favourite_list_item_txt, null);
	}

	@Override
	public int getViewTypeCount() {
		return mViewTypeCount;
	}

	@Override
	public int getItemViewType(int position) {
		Favourite f = getItem(position);
		String msgType = f.getMessgaeType();
		// Any type string not matched below, including null, is shown as text.
		int messageViewType = 0;// 默认文本
		if (ChatMessage.ContentType.TXT.equals(msgType)) {
			messageViewType = 0;
		} else if (ChatMessage.ContentType.VOICE.equals(msgType)) {
			messageViewType = 1;
		} else if (ChatMessage.ContentType.NEWS.equals(msgType)
				|| ChatMessage.ContentType.OBJECT_URL.equals(msgType)
				|| ChatMessage.ContentType.OBJECT.equals(msgType)) {
			messageViewType = 2;
		} else if (ChatMessage.ContentType.IMG.equals(msgType)) {
			messageViewType = 3;
		} else if (ChatMessage.ContentType.FILE.equals(msgType)) {
			messageViewType = 4;
		} else if (ChatMessage.ContentType.LOCATION.equals(msgType)) {
			messageViewType = 5;
		}
		return messageViewType;
	}

	class ViewHolder {
		TextView createTime;
		TextView sender;
		TextView favContent;
		TextView voiceLength;
		ImageView ivVoice;
		ImageView ivVoiceUnread;
		LinearLayout contentLayout;
		ImageView image;
		ChatFilePlatView fileView;
		ProgressBar imageLoadProgress;
		View clickView;
	}

}
