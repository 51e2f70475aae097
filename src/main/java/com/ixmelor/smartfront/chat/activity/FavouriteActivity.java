/*
 * Shows the user's favourites from ChatDBHelper in a swipe list, in one of two modes chosen by the
 * "open_from" extra. Manage mode (1, the default) adds a swipe menu to delete or forward an item.
 * Send mode (2) returns the tapped favourite's id as "forward_msg_id" and finishes. Deletions are
 * written locally first; synchroFavourite then reads unsynced favourites on a background thread
 * and hands them to the main-thread handler, which posts each one to the server through
 * OAAsyncTask. handActionForSend and handActionForManage build the launch Intents for the two
 * modes.
 */
package com.ixmelor.smartfront.chat.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.ixmelor.android.utils.MathUtil;
import com.ixmelor.smartfront.MySecurityInterceptActivity;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.chat.adapter.FavouriteListAdapter;
import com.ixmelor.smartfront.chat.smack.Content;
import com.ixmelor.smartfront.chat.smack.Favourite;
import com.ixmelor.smartfront.chat.util.ChatDBHelper;
import com.ixmelor.smartfront.chat.view.ChatFilePlatView;
import com.ixmelor.smartfront.deamon.OAAsyncTask;
import com.ixmelor.smartfront.deamon.OADataDaemonTaskHelper;
import com.ixmelor.smartfront.deamon.OADeamonTaskListener;
import com.ixmelor.smartfront.deamon.OADeamonTaskResult;
import com.ixmelor.smartfront.publicnumber.view.AbstractLinearLayout;
import com.ixmelor.smartfront.view.TopBar;
import com.ixmelor.smartfront.view.swipelistview.SwipeMenu;
import com.ixmelor.smartfront.view.swipelistview.SwipeMenuCreator;
import com.ixmelor.smartfront.view.swipelistview.SwipeMenuItem;
import com.ixmelor.smartfront.view.swipelistview.SwipeMenuListView;

import java.util.List;

public class FavouriteActivity extends MySecurityInterceptActivity {

	// 1: 管理收藏, 2: 选择收藏发送
	private int mOpenFrom = 1;

	private FavouriteListAdapter mAdapter;
	private SwipeMenuListView mListView;
	private ChatDBHelper mDbHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.favourite_activity);
		new OADataDaemonTaskHelper(this, new OADeamonTaskListener() {
			@Override
			public void onResult(OADeamonTaskResult result) {

			}
		});
		mDbHelper = ChatDBHelper.getInstant(this);
		TopBar topBar = (TopBar) findViewById(R.id.top_bar);
		topBar.setPageTitle("我的收藏");
		topBar.setTopBarListener(new TopBar.TopBarListener() {
			@Override
			public void onPageHelpClick() {

			}

			@Override
			public void onPageBackClick() {
				finish();
			}
		});
		mListView = (SwipeMenuListView) findViewById(R.id.listview);
		mListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		// A blank 12-pixel header takes list position 0, which is why item clicks subtract one
		// before indexing the adapter.
		View view = new View(this);
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, 12);
		view.setLayoutParams(params);
		mListView.addHeaderView(view);
		List<Favourite> favourites = mDbHelper.getFavourites();
		mAdapter = new FavouriteListAdapter(favourites, this);
		mListView.setAdapter(mAdapter);
		// Favourites added or removed since the last visit go to the server now.
		synchroFavourite();

		Intent intent = getIntent();
		mOpenFrom = intent.getIntExtra("open_from", 1);

		// The swipe menu is installed only in manage mode; in send mode rows respond only to taps.
		if (mOpenFrom == 1) {
			setSwipeMenu();
		}

		// 屏蔽长按事件
		mListView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int index,
					long id) {
				// 减去列表头部
				index = index - 1;
				// A tap on the header gives -1 and is ignored.
				if (index < 0) {
					return;
				}
				Favourite favourite = mAdapter.getItem(index);
				if (mOpenFrom == 2) {
					Intent intent = new Intent();
					intent.putExtra("forward_msg_id", favourite.getmID());
					setResult(RESULT_OK, intent);
					finish();
				} else {
					// In manage mode the tap is passed to the row's inner view according to its
					// view type. Type 4 calls beClick on ChatFilePlatView and type 2 calls beClick
					// on AbstractLinearLayout. Type 5 opens LocationActivity at the content's
					// longitude and latitude when there is a single Content. Types 3 and 1 perform
					// a click on message_content. Other types do nothing.
					int viewType = mAdapter.getItemViewType(index);
					if (4 == viewType) {
						ChatFilePlatView fileView = (ChatFilePlatView) view
								.findViewById(R.id.message_content);
						fileView.beClick();
					} else if (2 == viewType) {
						AbstractLinearLayout pic = (AbstractLinearLayout) view
								.findViewById(R.id.message_view);
						pic.beClick();
					} else if (5 == viewType) {
						Content content = favourite.getsingleContent();
						if (content != null) {
							LocationActivity.handAction(content.lon, content.lat,
									FavouriteActivity.this);
						}
					} else if (3 == viewType
							|| 1 == viewType
					) {
						view.findViewById(R.id.message_content).performClick();
					}

				}
			}
		});
	}

	private void setSwipeMenu() {
		SwipeMenuCreator creator = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu) {
				// create "delete" item
				SwipeMenuItem deleteItem = new SwipeMenuItem(FavouriteActivity.this);
				deleteItem.setBackground(new ColorDrawable(Color.rgb(0x41, 0x75, 0x05)));
				deleteItem.setWidth(MathUtil.dip2px(FavouriteActivity.this, 70));
				deleteItem.setTitleColor(Color.WHITE);
				deleteItem.setTitleSize(18);
				deleteItem.setTitle("删除");
				// add to menu
				menu.addMenuItem(deleteItem);
				SwipeMenuItem sendItem = new SwipeMenuItem(FavouriteActivity.this);
				sendItem.setBackground(new ColorDrawable(Color.rgb(0x41, 0x75, 0x05)));
				sendItem.setWidth(MathUtil.dip2px(FavouriteActivity.this, 70));
				sendItem.setTitleColor(Color.WHITE);
				sendItem.setTitleSize(18);
				sendItem.setTitle("转发");
				// add to menu
				menu.addMenuItem(sendItem);
			}
		};
		mListView.setMenuCreator(creator);
		mListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {

			@Override
			public void onMenuItemClick(int index, SwipeMenu menu, int itemIndex) {
				Favourite favourite = mAdapter.getItem(index);
				// Menu item 0 is delete, because create adds it first; any other item index is
				// forward.
				if (itemIndex == 0) {
					// A delete updates memory and the local database before syncing. It marks the
					// opertype as "D", removes the item from the adapter, disables it in the
					// database, then starts the sync thread to send it to the server.
					favourite.setOpertype("D");
					mAdapter.deleteFavourite(favourite);
					mAdapter.notifyDataSetChanged();
					mDbHelper.unEnableFavourite(favourite.getmID());
					synchroFavourite();
				} else {
					// The forwarded text is the favourite's message, unless the favourite has a
					// single Content, in which case that content's title is used.
					String str = favourite.getMessage();
					Content content = favourite.getsingleContent();
					if (content != null) {
						str = content.title;
					}
					Intent intent = new Intent(FavouriteActivity.this,
							ChatForwardSelectActivity.class);
					intent.putExtra("forward_msg_content", str);
					intent.putExtra("forward_msg_id", favourite.getmID());
					intent.putExtra("forward_msg_type", favourite.getMessgaeType());
					intent.putExtra("forward_msg_src", 1);
					startActivityForResult(intent, 16);
				}

			}
		});
	}
	
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Each unsynced favourite is committed with opertype "A" if it is still enabled, or
			// "D" if it is not. Disabled ones are disabled again in the database before posting,
			// and the commit listener ignores the result.
			List<Favourite> list = (List<Favourite>) msg.obj;
			for (Favourite favourite : list) {
				if (favourite.getEnabled() == 1) {
					favourite.setOpertype("A");
				} else {
					favourite.setOpertype("D");
					mDbHelper.unEnableFavourite(favourite.getmID());
				}
				OAAsyncTask.PostCommitFavourite(FavouriteActivity.this, favourite, new OADeamonTaskListener() {
					@Override
					public void onResult(OADeamonTaskResult result) {
						
					}
				});
			}
		}
	};
	
	private void synchroFavourite() {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// The database read runs on a background thread. Only a non-empty list is sent to
				// the handler, as message code 1, so the commit calls start from the main thread.
				List<Favourite> unsyncFavourite = mDbHelper.getUnsyncFavourite();
				if (unsyncFavourite != null && unsyncFavourite.size() != 0) {
					handler.sendMessage(handler.obtainMessage(1, unsyncFavourite));
				}
			}
		}).start();
		
	}

	/**
	 * Opens the screen in send mode; the caller gets the chosen favourite's id as "forward_msg_id"
	 * in the result.
	 */
	public static Intent handActionForSend(Context mContext) {
		Intent intent = new Intent(mContext, FavouriteActivity.class);
		intent.putExtra("open_from", 2);
		return intent;
	}

	/**
	 * Opens the screen in manage mode, which is the same as launching it with no "open_from"
	 * extra.
	 */
	public static Intent handActionForManage(Context mContext) {
		Intent intent = new Intent(mContext, FavouriteActivity.class);
		intent.putExtra("open_from", 1);
		return intent;
	}
}
