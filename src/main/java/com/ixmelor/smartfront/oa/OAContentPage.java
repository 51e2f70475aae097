/*
 * Renders one OA work item and handles its editing. populateView stores the item's keys and posts
 * a fetch through the helper; the host must pass every daemon result to updateView, which matches
 * results by id and builds the page, dialogs, attachment views or signatures from them. Rendering
 * walks groups, then columns, then elements, registering writable inputs in mInputs and tag-keyed
 * holders in mElements. Text edits and signatures are written back into the WorkItem nodes and
 * flagged as changed. next() saves only the changed nodes as XML before opening OANextBranches,
 * and clears the flags only after a successful save.
 */
package com.ixmelor.smartfront.oa;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixmelor.android.agents.LocalDataMeta;
import com.ixmelor.android.daemon.AttachmentsDirectoryHelper;
import com.ixmelor.android.utils.FileUtils;
import com.ixmelor.android.utils.MathUtil;
import com.ixmelor.android.utils.StringUtils;
import com.ixmelor.smartfront.LaunchProtectLockRunnable;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.deamon.OAAsyncTask;
import com.ixmelor.smartfront.deamon.OADataDaemonTaskHelper;
import com.ixmelor.smartfront.deamon.OADeamonTaskListener;
import com.ixmelor.smartfront.deamon.OADeamonTaskResult;
import com.ixmelor.smartfront.deamon.OAServiceHelper;
import com.ixmelor.smartfront.deamon.Signature;
import com.ixmelor.smartfront.deamon.WorkItem;
import com.ixmelor.smartfront.view.AttachmentImageView;
import com.ixmelor.smartfront.view.TopBar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows one OA work item: its step, its groups of columns (folded and unfolded by tapping the group
 * title) with their elements, and lets the user fill the writable elements, pick common phrases,
 * sign, open attachments, look at the flow history and go on to the next step.
 * <p>
 * Element types (the "type" attribute of an element, any case): "file" an attachment (id = file
 * id, text = file name), "signature" a signature image (text = the image, "encode" = its encoding,
 * "extend" = the signature style), "idiom" an opinion with a common-phrase button, anything else
 * plain text. An element is writable when its "rw" holds "w", the item is being handled and the
 * work item offers "savedata". A column of type "otherdetail" gets a button that fetches its
 * details. Elements and groups whose "visible" is false, 0 or no are not shown.
 */
public class OAContentPage extends LinearLayout {
	public static final String TYPE_FILE = "file";
	public static final String TYPE_SIGNATURE = "signature";
	public static final String TYPE_IDIOM = "idiom";
	public static final String TYPE_OTHERDETAIL = "otherdetail";
	/**
	 * Request codes of the screens this page starts for a result; the activity hands the results
	 * back through activityResult and setBitmap.
	 */
	public static final int REQUEST_IDIOM = 1;
	public static final int REQUEST_HANDWRITE = 5;

	private Activity mActivity;
	private OADataDaemonTaskHelper mHelper;
	private String mWorkitemId;
	private String mTitle;
	private String mFrom;
	/**
	 * Compared with 1 in canHandle, together with mHandle.
	 */
	private int mState;
	private String mFlowinstanceId;
	private int mHandle;

	private WorkItem mWorkItem;
	/**
	 * Set by the input watchers and setSignature, and cleared by showWorkItem and by a successful
	 * save in next.
	 */
	private boolean mModify = false;
	/**
	 * True while next's save is running; it blocks a second next and keeps the Next button
	 * disabled.
	 */
	private boolean mSaving = false;

	private TextView mTitleView;
	private TextView mStepView;
	private ScrollView mScrollView;
	private LinearLayout mContainer;
	private ProgressBar mProgressBar;
	private TextView mAlertView;
	private View mRefreshView;
	private View mReadonlyTag;

	private Button mHistoryButton;
	private Button mNextButton;
	private Button mLocationButton;
	private TopBar mTopBar;

	/**
	 * Writable inputs in page order, for nextInput.
	 */
	private List<EditText> mInputs = new ArrayList<EditText>();
	/**
	 * Elements by the tag given to their views; the tag travels to OAIdiom and the handwriting
	 * screen and comes back with their results.
	 */
	private Map<String, ElementHolder> mElements = new HashMap<String, ElementHolder>();
	/**
	 * Attachment views by file id, refreshed when a download ends.
	 */
	private Map<String, View> mAttachmentViews = new HashMap<String, View>();
	/**
	 * File ids to open as soon as their download ends.
	 */
	private List<String> mOpenAfterDownload = new ArrayList<String>();
	/**
	 * Tag of the signature element waiting for a stamp. Signature results are ignored while it is
	 * null, and it is cleared on completion or error, so each request fills at most one element.
	 */
	private String mSignatureTag;
	/**
	 * Dialog title for the column whose details were last requested; a later tap overwrites it.
	 */
	private String mColumnDetailTitle;
	/**
	 * Never reset, so tags keep growing across reloads and a tag from an earlier render cannot
	 * match an element of the current one.
	 */
	private int mTagCount = 0;

	public OAContentPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public OAContentPage(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.oa_content_page, this, true);
		mTitleView = (TextView) findViewById(R.id.oa_title);
		mStepView = (TextView) findViewById(R.id.oa_title_step);
		mScrollView = (ScrollView) findViewById(R.id.oaScrollview);
		mContainer = (LinearLayout) findViewById(R.id.oa_content_container);
		mProgressBar = (ProgressBar) findViewById(R.id.oa_content_progressbar);
		mAlertView = (TextView) findViewById(R.id.oa_content_alert);
		mRefreshView = findViewById(R.id.oa_content_refresh);
		mReadonlyTag = findViewById(R.id.readonly_tag);
		mTitleView.getPaint().setFakeBoldText(true);
		// The refresh view is only shown by showError, so this retries the fetch after a failure.
		mRefreshView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				load();
			}
		});
	}

	/**
	 * Shows the item and fetches its content. state 1 is a finished item (read from the finished
	 * items), handle 1 means it may only be read.
	 */
	public void populateView(OADataDaemonTaskHelper helper, Activity act, String workitemId,
			String title, String from, int state, String flowinstanceId, int handle) {
		mHelper = helper;
		mActivity = act;
		mWorkitemId = workitemId;
		mTitle = title;
		mFrom = from;
		mState = state;
		mFlowinstanceId = flowinstanceId;
		mHandle = handle;
		mTitleView.setText(title);
		mReadonlyTag.setVisibility(canHandle() ? View.GONE : View.VISIBLE);
		load();
	}

	private void load() {
		// Hides any earlier error while the fetch runs; the answer arrives through updateView as
		// TASK_GET_WORKITEM.
		mProgressBar.setVisibility(View.VISIBLE);
		mAlertView.setVisibility(View.GONE);
		mRefreshView.setVisibility(View.GONE);
		mHelper.postGetWorkItem(mFrom, mWorkitemId, mState);
	}

	public void setButton(Button history, Button next, Button location) {
		mHistoryButton = history;
		mNextButton = next;
		mLocationButton = location;
	}

	/**
	 * Enables the buttons given to setButton for what this item allows.
	 */
	public void setButton() {
		if (mHistoryButton != null) {
			// Before the item has loaded, history is allowed whenever a flow instance id is known.
			// Once loaded, the item must also offer the history function.
			mHistoryButton.setEnabled(StringUtils.hasText(mFlowinstanceId)
					&& (mWorkItem == null || hasFunction(OAServiceHelper.HISTORY)));
		}
		if (mNextButton != null) {
			mNextButton.setVisibility(canHandle() ? View.VISIBLE : View.GONE);
			// Next needs a loaded item, no save in progress, and either the next-branches or the
			// commit function.
			mNextButton.setEnabled(mWorkItem != null && !mSaving
					&& (hasFunction(OAServiceHelper.NEXTBRANCHES) || hasFunction(OAServiceHelper.COMMIT)));
		}
		if (mLocationButton != null) {
			mLocationButton.setVisibility(canHandle() ? View.VISIBLE : View.GONE);
			// Enabled only when the rendered page has at least one writable input.
			mLocationButton.setEnabled(!mInputs.isEmpty());
		}
	}

	public void setTopBar(TopBar topBar) {
		mTopBar = topBar;
	}

	/**
	 * True when the user has edits that are not saved yet.
	 */
	public boolean ismModify() {
		return mModify;
	}

	public String getWorkitemId() {
		return mWorkitemId;
	}

	/**
	 * Takes the results of the daemon tasks this page posted. Results of other items are ignored.
	 */
	public void updateView(OADeamonTaskResult result, boolean showMessage) {
		int code = result.getResultCode();
		switch (result.getTaskType()) {
		case OADeamonTaskResult.TASK_GET_WORKITEM:
			// Results for any other work item are dropped, including those of an item loaded
			// earlier.
			if (!StringUtils.hasText(mWorkitemId) || !mWorkitemId.equals(result.getId())) {
				return;
			}
			mProgressBar.setVisibility(View.GONE);
			if (code == OADeamonTaskResult.TaskComplete) {
				WorkItem workItem = (WorkItem) result.getResult();
				if (workItem == null) {
					showError("没有获取到待办内容");
				} else {
					showWorkItem(workItem);
				}
			} else if (code == OADeamonTaskResult.TaskError) {
				showError(errorMessage(result));
			}
			break;
		case OADeamonTaskResult.TASK_GET_HISTORY:
			// Matched by flow instance id, which showWorkItem may have replaced with the one
			// carried by the item itself.
			if (mFlowinstanceId == null || !mFlowinstanceId.equals(result.getId())) {
				return;
			}
			mProgressBar.setVisibility(View.GONE);
			if (code == OADeamonTaskResult.TaskComplete && result.getResult() != null) {
				showDetailDialog("流转记录", (WorkItem) result.getResult());
			} else if (code != OADeamonTaskResult.TaskProgressing && showMessage) {
				showToast("获取流转记录失败：" + errorMessage(result));
			}
			break;
		case OADeamonTaskResult.TASK_GET_COLUMNDETAIL:
			if (mFlowinstanceId == null || !mFlowinstanceId.equals(result.getId())) {
				return;
			}
			mProgressBar.setVisibility(View.GONE);
			if (code == OADeamonTaskResult.TaskComplete && result.getResult() != null) {
				showDetailDialog(mColumnDetailTitle, (WorkItem) result.getResult());
			} else if (code != OADeamonTaskResult.TaskProgressing && showMessage) {
				showToast("获取详情失败：" + errorMessage(result));
			}
			break;
		case OADeamonTaskResult.TASK_GET_FILE:
			// File results are matched by work item id first, then routed by file id (id2) in
			// onFileResult.
			if (mWorkitemId == null || !mWorkitemId.equals(result.getId())) {
				return;
			}
			onFileResult(result, showMessage);
			break;
		case OADeamonTaskResult.TASK_GET_SIGNATURE:
			// No signature request is pending, so the result is dropped.
			if (mSignatureTag == null) {
				return;
			}
			mProgressBar.setVisibility(View.GONE);
			if (code == OADeamonTaskResult.TaskComplete) {
				Signature signature = (Signature) result.getResult();
				if (signature == null || !StringUtils.hasText(signature.getEncodeString())) {
					showToast("没有可用的签章");
				} else {
					setSignature(mSignatureTag, signature.getEncode(), signature.getEncodeString());
				}
				mSignatureTag = null;
			} else if (code == OADeamonTaskResult.TaskError) {
				// A progress result leaves the tag set, so only completion or error ends the
				// request.
				mSignatureTag = null;
				if (showMessage) {
					showToast("获取签章失败：" + errorMessage(result));
				}
			}
			break;
		default:
			break;
		}
	}

	private void onFileResult(OADeamonTaskResult result, boolean showMessage) {
		String fileId = result.getId2();
		int code = result.getResultCode();
		// On success, an inline image is reloaded from disk. A file the user tapped while it was
		// missing is also opened now. A null holder means no current view exists for that file id.
		if (code == OADeamonTaskResult.TaskComplete) {
			View view = mAttachmentViews.get(fileId);
			ElementHolder holder = view != null ? (ElementHolder) view.getTag() : null;
			if (holder == null) {
				return;
			}
			if (view instanceof AttachmentImageView) {
				((AttachmentImageView) view).populateView(getAttachmentDataId(),
						holder.element.getText(), getDirectoryHelper(), null);
			}
			// remove returns true only when the file id was waiting, so each tap-triggered
			// download opens the file at most once.
			if (mOpenAfterDownload.remove(fileId)) {
				openAttachment(holder.element.getText());
			}
		} else if (code == OADeamonTaskResult.TaskError) {
			// Dropped from the open list so a later successful download does not pop the file open
			// unexpectedly. An image view is given the error to show.
			mOpenAfterDownload.remove(fileId);
			View view = mAttachmentViews.get(fileId);
			if (view instanceof AttachmentImageView) {
				ElementHolder holder = (ElementHolder) view.getTag();
				((AttachmentImageView) view).populateView(getAttachmentDataId(),
						holder.element.getText(), getDirectoryHelper(), result.getE());
			}
			if (showMessage) {
				showToast("附件下载失败：" + errorMessage(result));
			}
		}
	}

	private void showError(String message) {
		mAlertView.setVisibility(View.VISIBLE);
		mAlertView.setText(message);
		mRefreshView.setVisibility(View.VISIBLE);
	}

	private void showWorkItem(WorkItem workItem) {
		// Everything is rebuilt from the new item. The lists and maps are cleared before rendering
		// so results for old tags or old file views find nothing.
		mWorkItem = workItem;
		mModify = false;
		// The id is kept from populateView when the item carries none.
		if (StringUtils.hasText(workItem.getFlowInstaceId())) {
			mFlowinstanceId = workItem.getFlowInstaceId();
		}
		if (StringUtils.hasText(workItem.getStep())) {
			mStepView.setVisibility(View.VISIBLE);
			mStepView.setText("当前环节：" + workItem.getStep());
		} else {
			mStepView.setVisibility(View.GONE);
		}
		mInputs.clear();
		mElements.clear();
		mAttachmentViews.clear();
		mContainer.removeAllViews();
		renderColumns(workItem, mContainer, true);
		// Called after rendering because the Location button depends on mInputs and the Next
		// button on mWorkItem.
		setButton();
	}

	/**
	 * Adds the groups of the work item to the container. Outside the page (history, column
	 * details) nothing is writable and attachments are only named.
	 */
	private void renderColumns(WorkItem workItem, LinearLayout container, boolean interactive) {
		if (workItem.getColumnsList() == null) {
			return;
		}
		for (WorkItem.Father group : workItem.getColumnsList()) {
			if (!isVisible(group)) {
				continue;
			}
			final LinearLayout body = new LinearLayout(getContext());
			body.setOrientation(VERTICAL);
			if (StringUtils.hasText(group.getName())) {
				final TextView groupTitle = new TextView(getContext());
				groupTitle.setText(group.getName());
				groupTitle.getPaint().setFakeBoldText(true);
				groupTitle.setBackgroundResource(R.drawable.oa_title_unfoldbg);
				groupTitle.setPadding(dip(10), dip(8), dip(10), dip(8));
				groupTitle.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The visibility of the body at tap time decides the direction: a visible
						// body is folded and the title gets the shrink background.
						boolean fold = body.getVisibility() == View.VISIBLE;
						body.setVisibility(fold ? View.GONE : View.VISIBLE);
						groupTitle.setBackgroundResource(fold ? R.drawable.oa_title_shrinkbg
								: R.drawable.oa_title_unfoldbg);
					}
				});
				container.addView(groupTitle, new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			if (StringUtils.hasText(group.getText())) {
				body.addView(newTextView(group.getText()));
			}
			if (group.getColumns() != null) {
				for (WorkItem.Father column : group.getColumns()) {
					if (isVisible(column)) {
						renderColumn(column, body, interactive);
					}
				}
			}
			container.addView(body, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
	}

	private void renderColumn(final WorkItem.Father column, LinearLayout body, boolean interactive) {
		LinearLayout row = new LinearLayout(getContext());
		row.setOrientation(VERTICAL);
		row.setPadding(dip(10), dip(6), dip(10), dip(6));
		if (StringUtils.hasText(column.getName())) {
			TextView label = newTextView(column.getName() + "：");
			label.getPaint().setFakeBoldText(true);
			row.addView(label);
		}
		if (StringUtils.hasText(column.getText())) {
			row.addView(newTextView(column.getText()));
		}
		if (column.getColumns() != null) {
			for (WorkItem.Father element : column.getColumns()) {
				if (isVisible(element)) {
					renderElement(element, row, interactive);
				}
			}
		}
		// Offered only on the page itself, not in dialogs, and only when a flow instance id exists
		// to query with.
		if (interactive && TYPE_OTHERDETAIL.equalsIgnoreCase(column.getType())
				&& StringUtils.hasText(mFlowinstanceId)) {
			Button detail = new Button(getContext());
			detail.setText("查看详情");
			detail.setBackgroundResource(R.drawable.btn_oa_otherdetail_selector);
			detail.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The title is saved for the TASK_GET_COLUMNDETAIL result, which arrives later
					// through updateView.
					mColumnDetailTitle = column.getName();
					mProgressBar.setVisibility(View.VISIBLE);
					mHelper.postGetColumnDetails(mFrom, mFlowinstanceId, column.getId());
				}
			});
			row.addView(detail, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		body.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	private void renderElement(final WorkItem.Father element, LinearLayout row, boolean interactive) {
		// Lower-cased so that "File" or "SIGNATURE" match the constants; a missing type becomes
		// plain text.
		String type = element.getType() == null ? "" : element.getType().toLowerCase();
		boolean writable = interactive && isWritable(element);
		// Every rendered element takes a tag, including those in dialogs, but only writable ones
		// are registered in mElements.
		final String tag = "oa_element_" + (mTagCount++);
		ElementHolder holder = new ElementHolder(element);
		// Files skip the name label because renderAttachment uses the name as a fallback file
		// name.
		if (StringUtils.hasText(element.getName()) && !TYPE_FILE.equals(type)) {
			row.addView(newTextView(element.getName()));
		}
		if (TYPE_FILE.equals(type)) {
			renderAttachment(holder, row, interactive);
		} else if (TYPE_SIGNATURE.equals(type)) {
			ImageView image = new ImageView(getContext());
			image.setAdjustViewBounds(true);
			holder.view = image;
			showSignatureImage(image, element.getEncode(), element.getText());
			row.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			if (writable) {
				// Only writable signatures are registered, so setSignature ignores tags of
				// read-only ones.
				mElements.put(tag, holder);
				Button sign = new Button(getContext());
				sign.setBackgroundResource(R.drawable.btn_oa_signature_selector);
				sign.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						chooseSignature(tag, element);
					}
				});
				row.addView(sign, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
			}
		} else if (writable) {
			LinearLayout line = new LinearLayout(getContext());
			line.setOrientation(HORIZONTAL);
			final EditText input = new EditText(getContext());
			input.setBackgroundResource(R.drawable.oa_edittext_background);
			input.setText(element.getText());
			input.setTag(tag);
			holder.view = input;
			mElements.put(tag, holder);
			mInputs.add(input);
			input.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					// Each edit goes straight into the WorkItem node and flags it, so buildSaveXml
					// picks it up. Text set by activityResult passes through here as well.
					element.setText(s.toString());
					element.setChange(true);
					mModify = true;
				}
			});
			// Zero width with weight 1 lets the input take all the space left beside the idiom
			// button.
			line.addView(input, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			if (TYPE_IDIOM.equals(type)) {
				Button idiom = new Button(getContext());
				idiom.setBackgroundResource(R.drawable.btn_oa_suggest_selector);
				idiom.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(mActivity, OAIdiom.class);
						intent.putExtra(OAIdiom.VIEW_TAG, tag);
						mActivity.startActivityForResult(intent, REQUEST_IDIOM);
					}
				});
				line.addView(idiom, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			row.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		} else if (StringUtils.hasText(element.getText())) {
			row.addView(newTextView(element.getText()));
		}
	}

	private void renderAttachment(final ElementHolder holder, LinearLayout row, boolean interactive) {
		final WorkItem.Father element = holder.element;
		// For example, empty text with name "a.pdf" gives "a.pdf". The name is written back into
		// the element so onFileResult and openAttachment, which read holder.element.getText, use
		// the same file name.
		final String fileName = StringUtils.hasText(element.getText()) ? element.getText() : element.getName();
		element.setText(fileName);
		final String fileId = element.getId();
		// Without a file id, a name, the get-file function, or in a dialog, the attachment is
		// shown only as a plain label.
		boolean canGet = interactive && StringUtils.hasText(fileId) && StringUtils.hasText(fileName)
				&& hasFunction(OAServiceHelper.GETFILE);
		if (!canGet) {
			row.addView(newTextView(fileName));
			return;
		}
		AttachmentsDirectoryHelper dirHelper = getDirectoryHelper();
		if (dirHelper == null) {
			row.addView(newTextView(fileName));
			return;
		}
		// Images are shown inline and fetched right away when missing. Other files are fetched
		// only when tapped.
		if (isImage(fileName)) {
			AttachmentImageView image = new AttachmentImageView(getContext());
			image.setAdjustViewBounds(true);
			image.setTag(holder);
			holder.view = image;
			// Registered by file id so onFileResult can refresh this view; the holder in the
			// view's tag supplies the file name.
			mAttachmentViews.put(fileId, image);
			image.populateView(getAttachmentDataId(), fileName, dirHelper, null);
			row.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			if (!dirHelper.attachmentFileExisted(getAttachmentDataId(), fileName)) {
				mHelper.postGetFile(mFrom, mWorkitemId, fileId, fileName);
			}
		} else {
			TextView file = newTextView(fileName);
			file.setTextColor(getResources().getColor(android.R.color.holo_blue_dark));
			file.setTag(holder);
			holder.view = file;
			mAttachmentViews.put(fileId, file);
			file.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AttachmentsDirectoryHelper helper = getDirectoryHelper();
					if (helper == null) {
						return;
					}
					if (helper.attachmentFileExisted(getAttachmentDataId(), fileName)) {
						openAttachment(fileName);
					} else {
						// The file id is listed once, so the completion opens the file once
						// however often it is tapped.
						if (!mOpenAfterDownload.contains(fileId)) {
							mOpenAfterDownload.add(fileId);
						}
						showToast("正在下载附件...");
						mHelper.postGetFile(mFrom, mWorkitemId, fileId, fileName);
					}
				}
			});
			row.addView(file);
		}
	}

	private void openAttachment(String fileName) {
		AttachmentsDirectoryHelper helper = getDirectoryHelper();
		if (helper == null) {
			return;
		}
		File file = helper.getAttachmentFile(getAttachmentDataId(), fileName);
		// Called before leaving for another app, as before the handwriting screen.
		LaunchProtectLockRunnable.setStartCountTime(false);
		FileUtils.externLaunchFile(getContext(), file);
	}

	private void chooseSignature(final String tag, final WorkItem.Father element) {
		new AlertDialog.Builder(getContext()).setItems(new String[] { "使用签章", "手写签名" },
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Choice 0 requests a stamp in the style given by "extend" (default "0");
						// the answer comes back as TASK_GET_SIGNATURE and goes to mSignatureTag.
						// Choice 1 opens the handwriting screen, whose bitmap returns through
						// setBitmap.
						if (which == 0) {
							mSignatureTag = tag;
							mProgressBar.setVisibility(View.VISIBLE);
							String style = StringUtils.hasText(element.getExtend()) ? element.getExtend() : "0";
							mHelper.postGetSignature(style, mFrom);
						} else {
							Intent intent = new Intent(mActivity, HandWriteActivity.class);
							intent.putExtra(HandWriteActivity.VIEW_TAG, tag);
							LaunchProtectLockRunnable.setStartCountTime(false);
							mActivity.startActivityForResult(intent, REQUEST_HANDWRITE);
						}
					}
				}).show();
	}

	private void setSignature(String tag, String encode, String encodeString) {
		// Unknown tags, including read-only signatures and tags from an earlier render, are
		// ignored.
		ElementHolder holder = mElements.get(tag);
		if (holder == null) {
			return;
		}
		// Stores the encoding and data in the element and marks it changed, so the new signature
		// is saved by next and then shown.
		holder.element.setEncode(encode);
		holder.element.setText(encodeString);
		holder.element.setChange(true);
		mModify = true;
		if (holder.view instanceof ImageView) {
			showSignatureImage((ImageView) holder.view, encode, encodeString);
		}
	}

	/**
	 * Shows a base64 image; other encodings cannot be shown and leave the view empty.
	 */
	private void showSignatureImage(ImageView image, String encode, String text) {
		// Empty data clears the view rather than showing an older image.
		if (!StringUtils.hasText(text)) {
			image.setImageDrawable(null);
			return;
		}
		try {
			// Base64.decode throws IllegalArgumentException on malformed input. Bytes that are not
			// an image make decodeByteArray return null, and setImageBitmap(null) also leaves the
			// view empty.
			byte[] data = Base64.decode(text, Base64.DEFAULT);
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			image.setImageBitmap(bitmap);
		} catch (IllegalArgumentException e) {
			image.setImageDrawable(null);
		}
	}

	/**
	 * A common phrase picked in OAIdiom goes into the input with that tag.
	 */
	public void activityResult(String word, String tag) {
		ElementHolder holder = mElements.get(tag);
		// Only inputs are filled. setText triggers the input's watcher, so the phrase is recorded
		// in the element and marked as a change. The cursor is placed after the phrase.
		if (holder != null && holder.view instanceof EditText && word != null) {
			EditText input = (EditText) holder.view;
			input.setText(word);
			input.setSelection(word.length());
		}
	}

	/**
	 * A handwritten signature goes into the signature element with that tag, as a base64 PNG.
	 */
	public void setBitmap(Bitmap bitmap, String tag) {
		if (bitmap == null) {
			return;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value has no effect. NO_WRAP keeps the base64 text on
		// one line.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		setSignature(tag, "base64", Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
	}

	/**
	 * Saves unsaved edits first, then opens the choice of the next step.
	 */
	public void next() {
		if (mWorkItem == null || mSaving) {
			return;
		}
		// With nothing to save, the page goes straight to the next-step screen.
		if (!mModify) {
			goNext();
			return;
		}
		mSaving = true;
		// Refreshed after mSaving is set so the Next button is disabled during the save.
		setButton();
		mProgressBar.setVisibility(View.VISIBLE);
		OAAsyncTask.PostSaveData(mActivity, mFrom, mWorkitemId, buildSaveXml(mWorkItem),
				new OADeamonTaskListener() {
					@Override
					public void onResult(OADeamonTaskResult result) {
						// Progress updates keep the save marked as running; only the final result
						// releases it.
						if (result.getResultCode() == OADeamonTaskResult.TaskProgressing) {
							return;
						}
						mSaving = false;
						mProgressBar.setVisibility(View.GONE);
						setButton();
						if (result.getResultCode() == OADeamonTaskResult.TaskComplete) {
							mModify = false;
							// The flags are cleared so the next save does not send the same
							// elements again. On failure they and mModify stay set, so a retry
							// sends them again.
							clearChanges(mWorkItem);
							goNext();
						} else {
							showToast(errorMessage(result));
						}
					}
				});
	}

	private void goNext() {
		OANextBranches.handAction(mActivity, mFrom, mWorkitemId, mTitle,
				hasFunction(OAServiceHelper.PARTICIPANT), hasFunction(OAServiceHelper.COMMIT));
	}

	/**
	 * XML of the changed elements inside their column and group tags, e.g.
	 * &lt;root&gt;&lt;columns ..&gt;&lt;column ..&gt;&lt;element ..&gt;text&lt;/element&gt;&lt;/column&gt;&lt;/columns&gt;&lt;/root&gt;.
	 */
	private String buildSaveXml(WorkItem workItem) {
		// Only changed elements are written, wrapped in their column and group; a column or group
		// with no change is left out. For example, with groups G1 and G2 and one changed element
		// in column C of G2, the result is root › G2's columns tag › C's column tag › the element.
		// Closing tags for columns and groups are appended here, after their children.
		StringBuilder xml = new StringBuilder("<" + OAServiceHelper.TAG_ROOT + ">");
		if (workItem.getColumnsList() != null) {
			for (WorkItem.Father group : workItem.getColumnsList()) {
				StringBuilder groupXml = null;
				if (group.getColumns() == null) {
					continue;
				}
				for (WorkItem.Father column : group.getColumns()) {
					StringBuilder columnXml = null;
					if (column.getColumns() == null) {
						continue;
					}
					for (WorkItem.Father element : column.getColumns()) {
						if (element.isChange()) {
							if (columnXml == null) {
								columnXml = new StringBuilder(column.toXml(OAServiceHelper.TAG_COLUMN, false));
							}
							columnXml.append(element.toXml(OAServiceHelper.TAG_ELEMENT, true));
						}
					}
					if (columnXml != null) {
						if (groupXml == null) {
							groupXml = new StringBuilder(group.toXml(OAServiceHelper.TAG_COLUMNS, false));
						}
						groupXml.append(columnXml).append("</" + OAServiceHelper.TAG_COLUMN + ">");
					}
				}
				if (groupXml != null) {
					xml.append(groupXml).append("</" + OAServiceHelper.TAG_COLUMNS + ">");
				}
			}
		}
		xml.append("</" + OAServiceHelper.TAG_ROOT + ">");
		return xml.toString();
	}

	private void clearChanges(WorkItem workItem) {
		if (workItem.getColumnsList() == null) {
			return;
		}
		for (WorkItem.Father group : workItem.getColumnsList()) {
			if (group.getColumns() == null) {
				continue;
			}
			for (WorkItem.Father column : group.getColumns()) {
				if (column.getColumns() == null) {
					continue;
				}
				for (WorkItem.Father element : column.getColumns()) {
					// Every element in the three-level tree is cleared, changed or not.
					element.setChange(false);
				}
			}
		}
	}

	/**
	 * Fetches the flow history; it is shown when it arrives.
	 */
	public void history() {
		if (!StringUtils.hasText(mFlowinstanceId)) {
			showToast("没有流转记录");
			return;
		}
		mProgressBar.setVisibility(View.VISIBLE);
		// The answer arrives through updateView as TASK_GET_HISTORY and opens a dialog.
		mHelper.postGetHistory(mFrom, mFlowinstanceId);
	}

	/**
	 * Moves the focus to the next writable input, after the one that has it, and scrolls to it.
	 */
	public void nextInput() {
		if (mInputs.isEmpty()) {
			return;
		}
		// Starts at 0, so with no focused input the first one is chosen. Otherwise it wraps: with
		// three inputs and focus on index 2, (2+1)%3 gives 0.
		int next = 0;
		for (int i = 0; i < mInputs.size(); i++) {
			if (mInputs.get(i).hasFocus()) {
				next = (i + 1) % mInputs.size();
				break;
			}
		}
		final EditText input = mInputs.get(next);
		input.requestFocus();
		Rect rect = new Rect();
		input.getDrawingRect(rect);
		// The input's rectangle is converted to scroll-view coordinates so the scroll brings its
		// top edge into view.
		mScrollView.offsetDescendantRectToMyCoords(input, rect);
		mScrollView.smoothScrollTo(0, rect.top);
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
	}

	private void showDetailDialog(String title, WorkItem workItem) {
		LinearLayout content = new LinearLayout(getContext());
		content.setOrientation(VERTICAL);
		// Rendered with interactive false: nothing becomes writable, attachments are plain labels,
		// and no detail buttons are added. mInputs and mAttachmentViews are left as they are.
		renderColumns(workItem, content, false);
		ScrollView scrollView = new ScrollView(getContext());
		scrollView.addView(content);
		new AlertDialog.Builder(getContext()).setTitle(title).setView(scrollView)
				.setPositiveButton("关闭", null).show();
	}

	/**
	 * True when the function type is offered by the loaded work item.
	 */
	public boolean hasFunction(String type) {
		// Returns false until a work item has loaded, so each function-gated button and input
		// stays off before then.
		if (mWorkItem == null || mWorkItem.getFunctionList() == null) {
			return false;
		}
		for (WorkItem.Father function : mWorkItem.getFunctionList()) {
			if (type.equals(function.getType())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Pending items the user may handle; finished items and read-only ones are only shown.
	 */
	private boolean canHandle() {
		// A value of 1 in either handle or state makes the page read-only.
		return mHandle != 1 && mState != 1;
	}

	private boolean isWritable(WorkItem.Father element) {
		// The check ignores case: "RW" and "w" both count as writable, while "r" does not.
		return canHandle() && element.getRw() != null && element.getRw().toLowerCase().contains("w")
				&& hasFunction(OAServiceHelper.SAVEDATA);
	}

	private static boolean isVisible(WorkItem.Father node) {
		// A missing value means visible. Only "false", "no" (any case) and "0" hide a node, so "N"
		// or "hidden" are still shown.
		String visible = node.getVisiable();
		return visible == null || !("false".equalsIgnoreCase(visible) || "0".equals(visible)
				|| "no".equalsIgnoreCase(visible));
	}

	private static boolean isImage(String fileName) {
		// Detected by extension only, ignoring case; for example, "Scan.JPG" is shown inline.
		String name = fileName.toLowerCase();
		return name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")
				|| name.endsWith(".gif") || name.endsWith(".bmp");
	}

	/**
	 * The download stores a file under the URL-encoded work item id, so it is looked up the same
	 * way.
	 */
	private String getAttachmentDataId() {
		try {
			return URLEncoder.encode(mWorkitemId, "utf-8");
		} catch (UnsupportedEncodingException e) {
			// Falls back to the raw id, although Java guarantees the UTF-8 charset.
			return mWorkitemId;
		}
	}

	private AttachmentsDirectoryHelper getDirectoryHelper() {
		try {
			// If the directory cannot be obtained, a toast reports the missing storage and the
			// method returns null. Callers then show plain labels or do nothing.
			return AttachmentsDirectoryHelper.get(getContext(), LocalDataMeta.Remind);
		} catch (Exception e) {
			showToast(getContext().getString(R.string.sdcard_missed));
			return null;
		}
	}

	private TextView newTextView(String text) {
		TextView view = new TextView(getContext());
		view.setText(text);
		view.setPadding(0, dip(2), 0, dip(2));
		return view;
	}

	private int dip(float value) {
		return MathUtil.dip2px(getContext(), value);
	}

	private String errorMessage(OADeamonTaskResult result) {
		Throwable e = result.getE();
		// The exception's message when there is one, otherwise a generic "no response" text.
		return e != null && e.getMessage() != null ? e.getMessage() : "服务器无响应";
	}

	private void showToast(String message) {
		Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * An element and the view that shows it.
	 */
	private static class ElementHolder {
		final WorkItem.Father element;
		View view;

		ElementHolder(WorkItem.Father element) {
			this.element = element;
		}
	}
}
