/*
 * Shows one level of an organization tree: initData splits a mixed list into sub-units and then
 * employees, putting a GroupHead before each non-empty group and dropping objects of any other
 * type. getView picks one of three layouts through selectLayoutByType, builds holders with
 * buliderChildHolder, and for employees tidies the title, sets phone numbers and loads the avatar
 * through a local chat database lookup. getHeaderState and configureHeader drive the floating
 * section header from the same list. updateList replaces the data and notifies the list view.
 */
package com.ixmelor.smartfront.contact.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixmelor.android.agents.ContextLogonManager;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.chat.smack.ChatMessage;
import com.ixmelor.smartfront.chat.smack.ChatUserInfo;
import com.ixmelor.smartfront.chat.util.AvatarHelper;
import com.ixmelor.smartfront.chat.util.ChatDBHelper;
import com.ixmelor.smartfront.chat.util.IMAvatarDownloaderTask;
import com.ixmelor.smartfront.chat.util.IMFileOperationCallback;
import com.ixmelor.smartfront.contact.Employee;
import com.ixmelor.smartfront.contact.GroupHead;
import com.ixmelor.smartfront.contact.Unit;
import com.ixmelor.smartfront.view.MyCircleImageView;
import com.ixmelor.smartfront.view.swipelistview.HeaderSwipeListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 仅仅负责装载数据源，然后缓存给listview
 */
public class ContactSwipeListAdapter extends BaseAdapter implements
    HeaderSwipeListView.HeaderAdapter {
  private LayoutInflater inflater;
  private List<Object> dataList;
  private Context mContext;

  /**
   * getViewTypeCount returns TYPE_HEAD + 1, so TYPE_HEAD must stay the largest of the three ids.
   */
  public final static int TYPE_UNIT = 0;
  public final static int TYPE_EMPLOYEE = 1;
  public final static int TYPE_HEAD = 2;

  /**
   * 构造函数
   * 
   * @param context
   * @param obj
   *          Unit或Enpolyee的对象集合
   */
  public ContactSwipeListAdapter(Context context, List<?> obj) {
    // initData does not use mContext, so assigning the context after it is harmless.
    inflater = LayoutInflater.from(context);
    dataList = new ArrayList<Object>();
    initData(obj);
    mContext = context;
  }

  /**
   * 数据源的处理，默认展示数据是unit、emloyee接点数据
   * 
   * @param obj
   *          Unit或Enpolyee的对象集合
   */
  @SuppressWarnings("unused")
  private void initData(List<?> obj) {
    // A null source empties the list, giving zero rows.
    if (obj == null)
      dataList.clear();
    else {
      List<Object> dataSubList = new ArrayList<Object>();
      List<Object> entList = new ArrayList<Object>();
      if (dataList.size() != 0)
        dataList.clear();
      // Keeps input order within each group; e.g. [E1, U1, E2] becomes [下属组织 header, U1, 下属人员
      // header, E1, E2].
      for (Object object : obj) {
        if (object instanceof Unit) {
          dataSubList.add(object);
        } else if (object instanceof Employee) {
          entList.add(object);
        }
      }
      if (dataSubList.size() != 0) {
        GroupHead m1 = new GroupHead("下属组织");
        dataSubList.add(0, m1);
        dataList.addAll(dataSubList);
      }
      if (entList.size() != 0) {
        GroupHead m2 = new GroupHead("下属人员");
        entList.add(0, m2);
        dataList.addAll(entList);
      }
    }
  }

  /***
   * 获取自己的头像放入缓存
   * */
  private void getMyhead() {
    String uid = ContextLogonManager.get(mContext).getLoggedUser().getUid();
    ChatDBHelper imDBHelper = ChatDBHelper.getInstant(mContext);
    ChatUserInfo myself = imDBHelper.getIMUserInfoByUid(uid);

    if (myself != null) {
      // 自己的头像信息
      String avatarId = myself.getAvatarStr();

      if (avatarId != null) {
        // 获取系统默认头像
        String[] defaultAvatar = AvatarHelper.getDefaultAvatarArray(avatarId);
        if (defaultAvatar == null) {

          if (AvatarHelper.checkCustomAvatarExists(avatarId) == false) {
            // 如果本地没有缓存，下载线上头像

            String url = AvatarHelper.getAvatarRemotePath(avatarId);
            // Both callbacks only log, because the goal is just to have the file on disk for later
            // reads.
            IMFileOperationCallback callback = new IMFileOperationCallback() {
              @Override
              public void onSuccess(String resultMsg) {
                Log.d("会话列表", "自己的头像下载成功");
              }

              @Override
              public void onError(String errMsg) {
                Log.d("会话列表", "自己的头像下载失败");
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
            imAvatarDownloaderTask
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

          }
        }
      }

    }

  }

  @Override
  public int getCount() {
    return dataList == null ? 0 : dataList.size();
  }

  @Override
  public Object getItem(int position) {
    // Any position past the end returns null instead of throwing.
    return (dataList != null && dataList.size() > 0 && position <= dataList
        .size() - 1) ? dataList.get(position) : null;
  }

  public void updateList(List<?> dataList) {
    initData(dataList);
    notifyDataSetChanged();
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public int getItemViewType(int position) {
    int viewType = 0;
    Object item = getItem(position);
    if (item instanceof Unit) {
      viewType = TYPE_UNIT;
    } else if (item instanceof GroupHead) {
      viewType = TYPE_HEAD;
    } else {
      // Anything that is neither Unit nor GroupHead, including a null item, is treated as an
      // employee.
      viewType = TYPE_EMPLOYEE;
    }
    return viewType;
  }

  @Override
  public int getViewTypeCount() {
    return TYPE_HEAD + 1;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    Object curRowObject = getItem(position);
    int curType = getItemViewType(position);
    ChildViewHolder holder = null;

    if (convertView == null) {
      // Layout and holder fields depend on the type, so a recycled view is only reused for the
      // same type.
      convertView = selectLayoutByType(curType);
      holder = buliderChildHolder(convertView, curType);
      convertView.setTag(holder);
    } else {
      holder = (ChildViewHolder) convertView.getTag();
    }
    if (curType == TYPE_UNIT) {
      Unit unit = (Unit) curRowObject;
      holder.unitName.setText(unit.getcName());
    } else if (TYPE_EMPLOYEE == curType) {
      Employee employee = (Employee) curRowObject;
      String shortNumber = employee.getMobile();
      // Trims, then removes one leading and one trailing comma, e.g. ",经理," becomes "经理," and then
      // "经理".
      String tName = employee.gettName().trim();
      if (tName.startsWith(",")) {
        tName = tName.replaceFirst(",", "");
      }
      if (tName.endsWith(",")) {
        tName = tName.trim();
        tName = tName.substring(0, tName.length() - 1);
      }
      holder.tName.setText(tName);
      holder.employeeName.setText(employee.getName());

      setheadImage(employee, holder);
      holder.shortNumber.setText(employee.getShortPhone());
      // The local variable shortNumber holds getMobile(), which goes to the phoneNumber view; the
      // shortNumber view gets getShortPhone().
      holder.phoneNumber.setText(shortNumber);
    } else {
      GroupHead m = (GroupHead) curRowObject;
      holder.groupName.setText(m.getHeadName());
    }
    return convertView;
  }

  /**
   * With no chat record the default avatar drawable is turned into a bitmap; otherwise
   * FriendEventListAdapter.handleAvatar resolves the avatar id.
   */
  public void setheadImage(Employee employee, ChildViewHolder holder) {

    String uid = employee.getUid();
    ChatDBHelper chatdbHelper = ChatDBHelper.getInstant(mContext);
    ChatUserInfo chatUserInfo = chatdbHelper.getIMUserInfoByUid(uid);
    if (chatUserInfo == null) {
      // 默认头像
      Bitmap bmp = ((BitmapDrawable) mContext.getResources().getDrawable(
          (R.drawable.login_default_avatar))).getBitmap();
      holder.headImageView.setImageBitmap(bmp);
    } else {
      String avatarid = chatUserInfo.getAvatarStr();
      FriendEventListAdapter.handleAvatar(avatarid, holder.headImageView,
          ChatMessage.ChatType.Chat.getDes(), mContext);

    }
  }

  /**
   * 根据数据源 选择不同类型的布局
   * 
   * @param curType
   * @return
   */
  private View selectLayoutByType(int curType) {
    // Any type other than TYPE_UNIT or TYPE_HEAD gets the employee row layout.
    View view = null;
    switch (curType) {
    case TYPE_UNIT:
      view = inflater.inflate(R.layout.contact_organization_swipe_unit_item,
          null);
      break;
    case TYPE_HEAD:
      view = inflater.inflate(R.layout.group_header_item, null);
      break;
    default:
      view = inflater.inflate(R.layout.contact_organization_swipe_item, null);
      break;
    }
    return view;
  }

  /**
   * 根据数据源 创建view holder
   * 
   * @param convertView
   * @param curType
   * @return
   */
  private ChildViewHolder buliderChildHolder(View convertView, int curType) {
    // The ChildViewHolder constructor already stores itself as the view's tag.
    ChildViewHolder holder = new ChildViewHolder(convertView);
    switch (curType) {
    case TYPE_UNIT:
      holder.unitName = (TextView) convertView.findViewById(R.id.unit_name);
      break;
    case TYPE_HEAD:
      holder.groupName = (TextView) convertView.findViewById(R.id.group_name);
      break;
    default:
      holder.employeeName = (TextView) convertView
          .findViewById(R.id.contact_swipe_front_name);
      holder.phoneNumber = (TextView) convertView
          .findViewById(R.id.contact_swipe_front_number);
      holder.shortNumber = (TextView) convertView
          .findViewById(R.id.contact_swipe_front_shortnumber);
      holder.tName = (TextView) convertView
          .findViewById(R.id.contact_swipe_front_title);
      holder.headImageView = (MyCircleImageView) convertView
          .findViewById(R.id.contact_swipe_front_namepic);
      break;
    }
    return holder;
  }

  class ChildViewHolder {
    TextView employeeName;
    TextView unitName;
    TextView phoneNumber;
    TextView groupName;
    TextView shortNumber;
    TextView tName;
    MyCircleImageView headImageView;

    public ChildViewHolder(View v) {
      v.setTag(this);
    }
  }

  /**
   * Returns 2 when the next row is a header (the floating header is pushed up), 0 when the first
   * visible row is a header and center is 0, else 1; e.g. with rows [head, U1, head, E1],
   * firstVisible 1 returns 2.
   */
  @Override
  public int getHeaderState(int firstVisibleItemPosition, int center) {
    // 获取当前firstVisiblePosition项的数据对象
    Object firstVisibleObj = getItem(firstVisibleItemPosition);
    // 第一个可见项的下一个
    int sectionPosition = firstVisibleItemPosition + 1;
    // Keeps the lookup within the list; on the last row only the first-visible test applies.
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
    // Labels follow the item's kind and match the header text initData inserts, so the floating
    // header shows the right section name for any row.
    if (objDate instanceof Unit) {
      groupName.setText("下属组织");
    } else if (objDate instanceof Employee) {
      groupName.setText("下属人员");
    } else if (objDate instanceof GroupHead) {
      GroupHead contactHead = (GroupHead) objDate;
      groupName.setText(contactHead.getHeadName());
    }
  }
}
