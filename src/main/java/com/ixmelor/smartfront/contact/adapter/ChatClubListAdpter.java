/*
 * Builds a sectioned list of chat clubs for a HeaderSwipeListView. setData flattens groups and
 * teams into one list and puts a GroupHead row before each non-empty section. getItemViewType and
 * getView render either a header row or a club row, reusing views through the ViewHolder tag, and
 * handleAvatar fills each club avatar from bundled assets, the SD card or a background download.
 * getHeaderState and configureHeader read the same flattened list to drive the floating section
 * header. Data should be replaced through refleshData so that notifyDataSetChanged follows the
 * rebuild.
 */
package com.ixmelor.smartfront.contact.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.chat.smack.ChatClub;
import com.ixmelor.smartfront.chat.util.AvatarHelper;
import com.ixmelor.smartfront.chat.util.IMAvatarDownloaderTask;
import com.ixmelor.smartfront.chat.util.IMFileOperationCallback;
import com.ixmelor.smartfront.chat.util.ImageCache;
import com.ixmelor.smartfront.contact.GroupHead;
import com.ixmelor.smartfront.view.MyCircleImageView;
import com.ixmelor.smartfront.view.swipelistview.HeaderSwipeListView;

import java.util.ArrayList;
import java.util.List;

public class ChatClubListAdpter extends BaseAdapter implements HeaderSwipeListView.HeaderAdapter {
  /**
   * View type ids; getViewTypeCount returns 3, so these must stay distinct values in the range 0
   * to 2.
   */
  public final static int TYPE_GROUP = 0;
  public final static int TYPE_TEAM = 1;
  public final static int TYPE_HEAD = 2;

  /**
   * Mixed list of GroupHead and ChatClub objects; list positions index it directly, headers
   * included.
   */
  private List<Object> chatClubs = new ArrayList<Object>();
  private Context mContext;

  /**
   * 构造函数
   * 
   * @param context
   * @param groups
   * @param teams
   */
  public ChatClubListAdpter(Context context, List<ChatClub> groups,
      List<ChatClub> teams) {
    mContext = context;
    setData(groups, teams);
  }

  /**
   * Clears and rebuilds; a null or empty list drops both its rows and its header, e.g. 2 groups
   * and no teams gives 3 rows: one header and two clubs.
   */
  private void setData(List<ChatClub> groups, List<ChatClub> teams) {
    chatClubs.clear();

    if (groups != null && groups.size() > 0) {
      GroupHead head = new GroupHead("我的群");
      chatClubs.add(head);
      chatClubs.addAll(groups);
    }
    if (teams != null && teams.size() > 0) {
      GroupHead head = new GroupHead("讨论组");
      chatClubs.add(head);
      chatClubs.addAll(teams);
    }
  }

  public void refleshData(List<ChatClub> groups, List<ChatClub> teams) {
    setData(groups, teams);
    notifyDataSetChanged();
  }

  @Override
  public int getCount() {
    return chatClubs == null ? 0 : chatClubs.size();
  }

  @Override
  public Object getItem(int position) {
    return chatClubs.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public int getViewTypeCount() {
    // Must cover every value getItemViewType can return (0, 1, 2), or ListView recycling could
    // hand a row a view of the wrong layout.
    return 3;
  }

  @Override
  public int getItemViewType(int position) {
    // Any club whose type is not 1 falls through to TYPE_TEAM, including unexpected type values.
    int itemViewType = TYPE_TEAM;
    Object obj = getItem(position);
    if (obj instanceof GroupHead) {
      itemViewType = TYPE_HEAD;
    } else {
      ChatClub clubObj = (ChatClub) obj;
      if(clubObj.getClubType() == 1 ) return TYPE_GROUP;
    }
    return itemViewType;
  }

  @SuppressWarnings("deprecation")
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder holder = null;
    int type = getItemViewType(position);
    // Headers and clubs use different layouts; a recycled convertView only ever comes back for the
    // same view type, so the cast of its tag matches.
    if (convertView == null) {
      if (type == TYPE_HEAD) {
        convertView = View.inflate(mContext, R.layout.group_header_item, null);
        holder = new ViewHolder(convertView);
        holder.groupName = (TextView) convertView.findViewById(R.id.group_name);
      } else {
        convertView = View.inflate(mContext,
            R.layout.chat_item_clubslistview, null);
        holder = new ViewHolder(convertView);
        holder.club_avatar = (MyCircleImageView) convertView
            .findViewById(R.id.club_avatar);
        holder.clubNameView = (TextView) convertView
            .findViewById(R.id.club_list_item_name);
        holder.clubNoteView = (TextView) convertView
            .findViewById(R.id.club_list_item_note);

      }
    } else {
      holder = (ViewHolder) convertView.getTag();
    }
    Object obj = getItem(position);
    if (type == TYPE_HEAD) {
      GroupHead head = (GroupHead) obj;
      holder.groupName.setText(head.getHeadName());
    } else {
      ChatClub group = (ChatClub) obj;
      holder.clubNameView.setText(group.getClubName());
      holder.clubNoteView.setText(group.getClubNote());

      handleAvatar(group.getIcon(), holder);
    }
    return convertView;
  }

  /***
   * 调整群组服务端头像选取和本地头像选取
   * 
   * @param avatarId
   * @param holder
   */
  private void handleAvatar(String avatarId, ViewHolder holder) {
    // 默认显示一个没有头像的图标
    holder.club_avatar
        .setImageResource(R.drawable.login_defalt_club_avatar);
    // The tag records which avatar id this view should show, so a late download can tell whether
    // the row has since been recycled for another club.
    holder.club_avatar.setTag(avatarId);

    if (avatarId != null) {
      // 获取系统默认头像
      String[] defaultAvatar = AvatarHelper.getDefaultAvatarArray(avatarId);
      if (defaultAvatar != null) {
        // 系统默认头像
        String assetName = defaultAvatar[0];
        // 先查缓存，没有则读取assets头像文件
        Bitmap headBitmap = ImageCache.getInstance().get(assetName);
        if (headBitmap == null) {
          headBitmap = AvatarHelper.getAssetsAvatar(mContext, assetName);
          ImageCache.getInstance().put(assetName, headBitmap);
        }
        holder.club_avatar.setImageBitmap(headBitmap);
      } else {
        // 检查本地是否有头像缓存
        if (AvatarHelper.checkCustomAvatarExists(avatarId)) {
          holder.club_avatar.setImageBitmap(AvatarHelper
              .getOnlineAvatarFromSd(avatarId));
        } else {
          // 如果本地没有缓存，则从线上下载
          String url = AvatarHelper.getAvatarRemotePath(avatarId);

          // The download writes the file to local storage; onSuccess then reads it back from the
          // SD card instead of taking a bitmap from the task.
          IMFileOperationCallback callback = new IMFileOperationCallback() {

            @Override
            public void onSuccess(String resultMsg) {
              Bitmap bitmap = AvatarHelper.getOnlineAvatarFromSd(avatarId);
              // Only applies the bitmap if the view's tag still equals this avatar id; otherwise
              // the row now belongs to another club and is left alone.
              if (bitmap != null && avatarId.equals(holder.club_avatar.getTag())) {
                holder.club_avatar.setImageBitmap(bitmap);
              }
            }

            @Override
            public void onError(String errMsg) {

            }

            @Override
            public void onProgress(int progress) {

            }

            @Override
            public void onPreExcute() {

            }
          };
          IMAvatarDownloaderTask imAvatarDownloaderTask = new IMAvatarDownloaderTask(
              mContext, url, avatarId);
          imAvatarDownloaderTask.setOperationListener(callback);
          // Runs on the shared thread pool, so downloads for several visible rows can proceed in
          // parallel.
          imAvatarDownloaderTask
              .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
      }
    }
  }

  /**
   * The constructor stores the holder as the view's tag; header rows fill only groupName, club
   * rows only the other three fields.
   */
  class ViewHolder {

    MyCircleImageView club_avatar;

    TextView clubNameView;
    TextView clubNoteView;
    TextView groupName;

    public ViewHolder(View v) {
      v.setTag(this);
    }
  }

  @Override
  public int getHeaderState(int firstVisibleItemPosition, int center) {
    Object firstVisibleObj = getItem(firstVisibleItemPosition);
    // 第一个可见项的下一个
    int sectionPosition = firstVisibleItemPosition + 1;
    // Bound check keeps the last row from looking past the end of the list.
    if (sectionPosition < getCount()) {
      // 后一个Item数据对象
      Object nextObj = getItem(sectionPosition);
      if (nextObj instanceof GroupHead) {
        // 下一个是分组头，当前悬浮头被推上去
        return 2;
      }
    }
    return firstVisibleObj instanceof GroupHead && center == 0 ? 0
        : 1;
  }

  @Override
  public void configureHeader(View header, int position, int alpha) {
    TextView groupName = (TextView) header.findViewById(R.id.group_name);

    Object objDate = getItem(position);
    // A club row names the header by its type, using the same type-1 rule and labels as setData
    // and getItemViewType.
    if (objDate instanceof ChatClub) {
      // 按群类型显示分组名
      ChatClub clubObj = (ChatClub) objDate;
      if(clubObj.getClubType() == 1 )
        groupName.setText("我的群");
      else
        groupName.setText("讨论组");
    } else if (objDate instanceof GroupHead) {
      GroupHead contactHead = (GroupHead) objDate;
      groupName.setText(contactHead.getHeadName());
    }
  }
}
