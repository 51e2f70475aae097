/*
 * Shows one document's details: title, author, time, body blocks, inscription, attachments and
 * additional fields. The arguments carry the paper id, URL, owner app and channel type.
 * onCreateView renders a copy from the local database when one exists; otherwise it posts a fetch
 * through DetailsServiceHelper, whose listener renders the result or an error. updateView appends
 * views to three layouts and connects the zoom control to the body text blocks, and
 * isShowOnScreen, kept by setUserVisibleHint, decides whether fetch errors raise a toast.
 */
package com.ixmelor.smartfront.newCms;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixmelor.android.agents.LocalDataMeta;
import com.ixmelor.android.daemon.AttachmentsDirectoryHelper;
import com.ixmelor.android.db.AgentDataDbHelper;
import com.ixmelor.android.utils.BitmapUtil;
import com.ixmelor.android.utils.NetUtils;
import com.ixmelor.android.utils.StringUtils;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.newCms.View.AttachmentImageView;
import com.ixmelor.smartfront.newCms.View.AttachmentView;
import com.ixmelor.smartfront.newCms.datasService.DetailsServiceHelper;
import com.ixmelor.smartfront.newCms.datasService.TaskListener;
import com.ixmelor.smartfront.newCms.datasService.TaskResult;
import com.ixmelor.smartfront.newCms.entity.DocContent;
import com.ixmelor.smartfront.newCms.entity.DocDetail;
import com.ixmelor.smartfront.view.MyZoomControl;

import java.util.ArrayList;

public class DetailsFragment extends Fragment {
	/**
	 * Argument keys read in onCreate from the fragment's argument bundle.
	 */
	public static String ARG_PAPERID = "paper_id";
	public static String ARG_URLS = "paper_url";
	public static String ARG_OWNERAPP = "paper_ownerApp";
	public static String ARG_CHANNELTYPE = "paper_channelType";

	private String paperId;
	private String paperUrl;
	private String ownerApp;
	private String channelType;

	private Activity mActivity;

	private DetailsServiceHelper mServiceHelper;

	private TextView mTtile;
	private TextView mAuthor;
	private TextView mTime;

	private View view;

	private ProgressBar mProgressBar;

	private TextView mContentTextView;
	private TextView mAttachmentTextView;
	private TextView mAddtionTextView;

	private LinearLayout mContentsLayout;
	private LinearLayout mAttachmentsLayout;
	private LinearLayout mAddtionsLayout;

	/**
	 * Screen density, used with UnitUtils.dip2Pix to turn 16 dp of padding into pixels.
	 */
	private float density;

	private DocumentDBQueryHelper mQueryHelper;
	private LocalDataMeta mDataMeta;
	private AttachmentsDirectoryHelper mDirectoryHelper;

	private MyZoomControl mZoomControl;
	/**
	 * Pixel text size of the body text blocks, set in updateView and used as the zoom-out floor;
	 * maxSize is the zoom-in ceiling, also compared in pixels.
	 */
	private float defaultSize = 0;
	private float maxSize = 80;

	private TextView ecmFaildMessage;
	private String errMsg;
	private boolean isShowOnScreen = false;
	private View mRefresh;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		mActivity = getActivity();
		// Without arguments all four fields stay null and are passed on as null to the cache
		// lookup and the fetch.
		if (bundle != null) {
			paperId = bundle.getString(ARG_PAPERID);
			paperUrl = bundle.getString(ARG_URLS);
			ownerApp = bundle.getString(ARG_OWNERAPP);
			channelType = bundle.getString(ARG_CHANNELTYPE);
		}
		density = getResources().getDisplayMetrics().density;
		mQueryHelper = new DocumentDBQueryHelper(AgentDataDbHelper.get(
				mActivity).getReadableDatabase());
		// The meta built from the owner app and its attachments directory helper are handed to
		// each attachment view that updateView creates.
		mDataMeta = new LocalDataMeta(this.ownerApp, null, null, null, 0, 1);
		mDirectoryHelper = AttachmentsDirectoryHelper.get(mActivity, mDataMeta);

		// DETAILS_COMPLETE renders the document and hides the offline message, the refresh button
		// and the progress bar; DETAILS_ERROR hides only the progress bar and shows the error in
		// the title.
		mServiceHelper = new DetailsServiceHelper(null, new TaskListener() {

			@Override
			public void onRsult(TaskResult result) {
				int resultCode = result.getResultCode();
				System.out.println(result);
				switch (resultCode) {
				case TaskResult.DETAILS_COMPLETE: {
					DocDetail docDetail = result.getDocument();
					updateView(docDetail);
					ecmFaildMessage.setVisibility(View.GONE);
					mRefresh.setVisibility(View.GONE);
					mProgressBar.setVisibility(View.GONE);
					break;
				}
				case TaskResult.DETAILS_ERROR: {
					mProgressBar.setVisibility(View.GONE);
					errMsg = result.getE().getMessage();
					// An error message of "-1" is replaced by a not-found text; any other message
					// is shown as it is.
					if("-1".equals(errMsg)){
						errMsg = "抱歉！您访问的资源不存在！";
						mTtile.setText("抱歉！您访问的资源不存在！");
					} else {
						mTtile.setText(errMsg);
					}
					// A toast appears only while the fragment is visible; offline it asks the user
					// to check the network, otherwise it reports the failure with its message.
					if (isShowOnScreen) {
						if (!NetUtils.isNetworkAlive(mActivity)) {
							showToast("网络连接不可用，请尝试检查网络");
						} else {
							Toast.makeText(mActivity,
									"获取详情失败 " + errMsg,
									Toast.LENGTH_SHORT).show();
						}
					}
					break;
				}
				}
			}
		}, mActivity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		System.out.println("onCreateView");
		view = inflater.inflate(R.layout.details_view, container, false);

		mTtile = (TextView) view.findViewById(R.id.ncm_detail_title);
		mAuthor = (TextView) view.findViewById(R.id.ncm_detail_author);
		mTime = (TextView) view.findViewById(R.id.ncm_detail_time);
		mContentTextView = (TextView) view.findViewById(R.id.content_textview);
		mAttachmentTextView = (TextView) view
				.findViewById(R.id.attch_textview);
		mAddtionTextView = (TextView) view.findViewById(R.id.addtion_textview);

		mContentsLayout = (LinearLayout) view.findViewById(R.id.content_layout);
		mAttachmentsLayout = (LinearLayout) view
				.findViewById(R.id.attch_layout);
		mAddtionsLayout = (LinearLayout) view.findViewById(R.id.addtion_layout);

		mProgressBar = (ProgressBar) view.findViewById(R.id.progressbar);

		mZoomControl = (MyZoomControl) view
				.findViewById(R.id.ncms_detail_zoomControls);

		ecmFaildMessage = (TextView) view.findViewById(R.id.ncms_faild_message);
		mRefresh = view.findViewById(R.id.ncms_content_refresh);
		mRefresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Retries the fetch with the same id and URL.
				mServiceHelper.postGetDetailsTask(paperId, paperUrl);
			}
		});
		ecmFaildMessage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the system network settings with a slide transition.
				NetUtils.launchNetworkSetup(mActivity);
				mActivity.overridePendingTransition(R.anim.slide_in_right,
						R.anim.slide_out_left);

			}
		});

		// A cached copy is shown as it is and no fetch is posted; when offline, the toast only
		// tells the user that offline data is shown.
		if (mQueryHelper.existDocument(paperId)) {
			DocDetail docDetail = mQueryHelper.getDocument(paperId);
			updateView(docDetail);
			mProgressBar.setVisibility(View.GONE);
			if (!NetUtils.isNetworkAlive(mActivity)) {
				showToast(mActivity.getString(R.string.no_network_has_offlinedate));
			}
		} else {
			// Offline, the failure message and refresh button are shown, yet the fetch is still
			// posted so that its error result hides the progress bar.
			if (!NetUtils.isNetworkAlive(mActivity)) {
				ecmFaildMessage.setVisibility(View.VISIBLE);
				mRefresh.setVisibility(View.VISIBLE);
			}
			mServiceHelper.postGetDetailsTask(paperId, paperUrl);
		}
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Unbinds drawables from the view tree and stops listening for this paper, so a late
		// result does not touch the destroyed views.
		BitmapUtil.unbindDrawables(view);
		mServiceHelper.unListenerGetDetailsTask(paperId);
	}

	private void updateView(DocDetail docDetail) {
		if (docDetail == null) {
			mTtile.setText("获取文档出错");
		} else {
			mTtile.setText(docDetail.title);
			// The literal text "null" is treated the same as a missing author.
			if (docDetail.author == null || docDetail.author.equals("null")) {
				docDetail.author = "";
			}
			mAuthor.setText("发布者：" + docDetail.author);
			mTime.setText(docDetail.time);

			ArrayList<DocContent> contents = docDetail.body;
			ArrayList<DocContent> attachment = docDetail.attachments;
			ArrayList<DocContent> inscribe = docDetail.inscribes;
			ArrayList<DocContent> addition = docDetail.additions;
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			final ArrayList<TextView> zoomTexts = new ArrayList<TextView>();

			if (contents != null && contents.size() > 0) {
				mContentTextView.setVisibility(View.VISIBLE);
				for (DocContent content : contents) {
					String type = content.type;
					// Dispatch by type: "application..." except "application/swf" becomes an
					// AttachmentView, "text..." a styled TextView, exactly "image" an
					// AttachmentImageView; every other type, "application/swf" included, is
					// skipped.
					if (type == null || "null".equals(type)) {
						type = "";
					}
					if (type.startsWith("application")
							&& !type.startsWith("application/swf")) {
						AttachmentView contentView = (AttachmentView) View
								.inflate(mActivity, R.layout.attacment_view,
										null);
						contentView.populate(paperId, content,
								mDirectoryHelper, mDataMeta);
						mContentsLayout.addView(contentView, params);
					} else if (type.startsWith("text")) {
						final TextView textView = (TextView) View.inflate(
								mActivity, R.layout.document_text, null);
						if (StringUtils.hasText(content.value)) {
							// The value is parsed as HTML, so its markup is rendered and not shown
							// as text.
							textView.setText(Html.fromHtml(content.value));
						} else {
							textView.setText("");
						}
						textView.setLineSpacing(0, 1.4f);
						textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
						int padding = UnitUtils.dip2Pix(16, density);
						textView.setPadding(padding, 0, padding, 0);
						// Every text block is set to 16 sp, so this pixel value is the same for
						// each block and becomes the zoom floor.
						defaultSize = textView.getTextSize();
						mContentsLayout.addView(textView, params);
						zoomTexts.add(textView);
						// setZoomListener is called again for every text block; each listener
						// zooms every text block added so far.
						mZoomControl
								.setZoomListener(new MyZoomControl.ZoomListener() {

									@Override
									public void onZoomOutClick() {
										for (TextView zoomText : zoomTexts) {
											zoomOut(zoomText);
										}
									}

									@Override
									public void onZoomInClick() {
										for (TextView zoomText : zoomTexts) {
											zoomIn(zoomText);
										}
									}

									// Each click adds 4 px. Example at density 2 and font scale 1:
									// 16 sp is 32 px, and after 12 clicks the size reaches 80 px
									// (32 + 48) and zoom in is disabled.
									private void zoomIn(TextView textView) {
										mZoomControl.setZoomOutEnable(true);
										float currentSize = textView
												.getTextSize() + 4;
										textView.setTextSize(
												TypedValue.COMPLEX_UNIT_PX,
												currentSize);
										if (currentSize >= maxSize) {
											mZoomControl.setZoomInEnable(false);
										}
									}

									// Each click removes 4 px; zoom out is disabled again once the
									// size is back at defaultSize, 32 px in the example above.
									private void zoomOut(TextView textView) {
										mZoomControl.setZoomInEnable(true);
										float currentSize = textView
												.getTextSize() - 4;
										textView.setTextSize(
												TypedValue.COMPLEX_UNIT_PX,
												currentSize);
										if (currentSize <= defaultSize) {
											mZoomControl
													.setZoomOutEnable(false);
										}
									}
								});
						// The text starts at its smallest allowed size, so only zoom in is enabled
						// at first.
						mZoomControl.setZoomOutEnable(false);
					} else if ("image".equals(type)
							&& !type.startsWith("application/swf")) {
						AttachmentImageView contentView = (AttachmentImageView) View
								.inflate(mActivity,
										R.layout.attachment_imageview, null);
						contentView.populate(paperId, content,
								mDirectoryHelper, mDataMeta);
						mContentsLayout.addView(contentView, params);
					}
				}
				// The inscription is rendered only when the body has at least one block, and it is
				// placed after the body blocks.
				if (inscribe != null && inscribe.size() > 0) {
					TextView textView = (TextView) View.inflate(mActivity,
							R.layout.document_inscribe, null);
					// Values are joined with leading spaces, with null or "null" as empty; the
					// view is added only if the joined text is not blank after trimming.
					StringBuffer buffer = new StringBuffer();
					for (DocContent content : inscribe) {
						String value = content.value;
						if ("null".equals(value) || value == null) {
							value = "";
						}
						buffer.append(" ").append(value);
					}
					if (buffer.toString().trim().length() > 0) {
						int padding = UnitUtils.dip2Pix(16, density);
						textView.setPadding(padding, 0, padding, 0);
						textView.setText(buffer);
						textView.setLineSpacing(0, 1.2f);
						textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
						mContentsLayout.addView(textView, params);
					}
				}
			}
			// Only attachments whose type starts with "application" get a view; a null type is
			// skipped.
			if (attachment != null && attachment.size() > 0) {
				mAttachmentTextView.setVisibility(View.VISIBLE);
				for (DocContent content : attachment) {
					if (content.type != null && content.type.startsWith("application")) {
						AttachmentView attchView = (AttachmentView) View
								.inflate(mActivity, R.layout.attacment_view,
										null);
						attchView.populate(paperId, content, mDirectoryHelper,
								mDataMeta);
						mAttachmentsLayout.addView(attchView, params);
					}
				}
			}
			if (addition != null && addition.size() > 0) { 
				for (DocContent content : addition) {
					//会议信息
					if(channelType.contains("meeting")){
						if(!"mark".equals(content.type)){
							mAddtionTextView.setVisibility(View.VISIBLE);
							TextView textView = new TextView(mActivity);
							// Each row reads "name：value", using the full-width colon.
							textView.setText(content.name + "："
									+ content.value);
							int padding = UnitUtils.dip2Pix(16, density);
							textView.setPadding(padding, 0, padding, 0);
							textView.setLineSpacing(0, 1.2f);
							textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
							mAddtionsLayout.addView(textView, params);
						}
					}else{
						if(!"mark".equals(content.type)&&!"meetingtime".equals(content.type)){
							mAddtionTextView.setVisibility(View.VISIBLE);
							TextView textView = new TextView(mActivity);
							textView.setText(content.name + "："
									+ content.value);
							int padding = UnitUtils.dip2Pix(16, density);
							textView.setPadding(padding, 0, padding, 0);
							textView.setLineSpacing(0, 1.2f);
							textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
							mAddtionsLayout.addView(textView, params);
						}
					}
				}
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	private void showToast(String content) {
		Toast.makeText(mActivity, content, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		String id = paperId;
		// The flag is read only by the error branch of the fetch listener, to decide whether to
		// show a toast.
		if (isVisibleToUser) {
			isShowOnScreen = true;
		} else {
			isShowOnScreen = false;
		}

	}
}
