/*
 * Shows employee search results, either as one flat list or split into own-company colleagues and
 * external contacts, each section headed by a GroupHead. In email multi-select mode, set only by
 * the four-argument constructor, rows without an email are disabled and dimmed, and addAddress
 * toggles addresses in the list the caller passed in. getView inflates a header or contact row,
 * fills name, title and position or department, and loads the avatar through
 * FriendEventListAdapter.handleAvatar after a local chat database lookup. getHeaderState and
 * configureHeader report no floating header information.
 */
package com.ixmelor.smartfront.contact.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fsck.k9.mail.Address;
import com.ixmelor.android.agents.ContextLogonManager;
import com.ixmelor.android.utils.StringUtils;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.chat.smack.ChatMessage;
import com.ixmelor.smartfront.chat.smack.ChatUserInfo;
import com.ixmelor.smartfront.chat.util.ChatDBHelper;
import com.ixmelor.smartfront.contact.Employee;
import com.ixmelor.smartfront.contact.GroupHead;
import com.ixmelor.smartfront.view.MyCircleImageView;
import com.ixmelor.smartfront.view.swipelistview.HeaderSwipeListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 关键字搜索Adapter
 */
public class ContactQueryAdapter extends BaseAdapter implements
    HeaderSwipeListView.HeaderAdapter {
  /**
   * getViewTypeCount derives its result from these two constants, so they must stay the lowest and
   * highest type ids.
   */
  private static final int TYPE_HEADER = 0;
  private static final int TYPE_EMPLOYEE = 1;
  private List<Object> contactFriends = new ArrayList<Object>();
  private Context mContext;
  private String companyName;
  
  // 用于邮件选择的显示
  private boolean isEmailMultiChose = false;
  // 选择中的邮件地址
  private ArrayList<Address> checkedAddresses = null;
  
  /**
   * 构造函数
   * 
   * @param context
   * @param contacts
   */
  public ContactQueryAdapter(Context context, List<Employee> contacts) {
    // Flat mode: no section headers and companyName stays unset.
    mContext = context;
    contactFriends.addAll(contacts);
  }
  
  /**
   * 构造函数
   * 
   * @param context
   * @param colleagues
   * @param nColleagues
   */
  public ContactQueryAdapter(Context context,
      List<Employee> colleagues, List<Employee> nColleagues) {
    mContext = context;

    // Must be read before setData, since the colleague header text is built from it.
    companyName = ContextLogonManager.get(context).getLoggedUser().getCorpName();
    setData(colleagues, nColleagues);
  }
  
  /**
   * 构造函数，加入邮件选择
   * 
   * @param context
   * @param colleagues
   * @param nColleagues
   * @param checkedEmails
   */
  public ContactQueryAdapter(Context context,
      List<Employee> colleagues, List<Employee> nColleagues, ArrayList<Address> checkedEmails) {
    // Builds the sectioned data first, then switches on multi-select with the caller's address
    // list.
    this(context, colleagues, nColleagues);
    
    this.checkedAddresses = checkedEmails;
    isEmailMultiChose = true;
  }

  /**
   * 分发数据到对应Type
   * 
   * @param colleagues
   * @param nColleagues
   */
  private void setData(List<Employee> colleagues,
      List<Employee> nColleagues) {
    // Each section, with its header, is added only when its list is non-empty, so an empty search
    // gives zero rows.
    contactFriends.clear();
    if (colleagues != null && colleagues.size() > 0) {
      GroupHead head = new GroupHead("本公司—" + companyName);
      contactFriends.add(head);
      contactFriends.addAll(colleagues);
    }
    if (nColleagues != null && nColleagues.size() > 0) {
      GroupHead head = new GroupHead("工作联系人-协作组织");
      contactFriends.add(head);
      contactFriends.addAll(nColleagues);
    }
  }

  /**
   * 数据刷新
   * 
   * @param colleagues
   * @param nColleagues
   */
  public void refleshData(List<Employee> colleagues,
      List<Employee> nColleagues) {
    setData(colleagues, nColleagues);
    notifyDataSetChanged();
  }
  
  /**
   * Flat refresh: replaces every row with the contacts alone, dropping any section headers.
   */
  public void refleshData(List<Employee> contacts) {
    contactFriends.clear();
    contactFriends.addAll(contacts);
    notifyDataSetChanged();
  }

  @Override
  public int getCount() {
    return contactFriends.size();
  }

  @Override
  public Object getItem(int position) {
    return contactFriends.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public int getItemViewType(int position) {
    Object contactObj = getItem(position);
    if (contactObj instanceof GroupHead) {
      return TYPE_HEADER;
    }
    return TYPE_EMPLOYEE;
  }

  @Override
  public int getViewTypeCount() {
    // 1 - 0 + 1 = 2 view types.
    return TYPE_EMPLOYEE - TYPE_HEADER + 1;
  }
  
  @Override
  public boolean areAllItemsEnabled() {
    // Returning false makes ListView ask isEnabled per row, which is needed for the email filter
    // below.
    return !isEmailMultiChose;
  }

  @Override
  public boolean isEnabled(int position) {
    Object contactObj = getItem(position);
    if (contactObj instanceof GroupHead) {
      // true if you want the item (or section) to be clickable, false otherwise.
      return super.isEnabled(position);
    }
    
    if (isEmailMultiChose) {
      // 有邮箱地址的Item则可以被点击选中
      Employee employee = (Employee) contactObj;
      // An employee with no email text cannot be clicked or chosen in multi-select mode.
      return StringUtils.hasText(employee.getEmail());
    } else {
      return super.isEnabled(position);
    }
  }
  
  /**
   * 增加/删除一个邮箱地址
   */
  public boolean addAddress(String email, String name) {
    // 通过名字/邮箱判断，如果有，则删除；如果没有，则加入
    Address address = new Address(email, name);
    boolean bChecked = false;
    if (checkedAddresses != null) {
      if (checkedAddresses.contains(address)) {
        // 已经包含，则删除
        checkedAddresses.remove(address);
      } else {
        // 没有，则加入
        checkedAddresses.add(address);
        bChecked = true;
      }
    }
    
    return bChecked;
  }

  class ChildViewHolder {
    TextView employeeName;
    TextView groupName;
    TextView title;
    TextView deptname;
    MyCircleImageView headImageView;

    public ChildViewHolder(View v) {
      v.setTag(this);
    }
  }

  @SuppressWarnings("unused")
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    int viewType = getItemViewType(position);
    ChildViewHolder holder = null;
    if (convertView == null) {
      // The private getView(int) overload picks the layout for the view type.
      convertView = getView(viewType);
      holder = new ChildViewHolder(convertView);
      
      switch (viewType) {
      case TYPE_HEADER:
        holder.groupName = (TextView) convertView.findViewById(R.id.group_name);
        break;
      default:
        holder.employeeName = (TextView) convertView.findViewById(R.id.name);
        holder.title = (TextView) convertView.findViewById(R.id.title);
        holder.deptname = (TextView) convertView.findViewById(R.id.deptname);
        holder.headImageView = (MyCircleImageView) convertView.findViewById(R.id.pic);
        break;
      }
    } else {
      holder = (ChildViewHolder) convertView.getTag();
    }
    Object obj = getItem(position);
    
    if (viewType == TYPE_HEADER) {
      GroupHead contactHead = (GroupHead) obj;
      holder.groupName.setText(contactHead.getHeadName());
    } else {
      Employee employee = (Employee) obj;
      holder.employeeName.setText(employee.getName());
      // Text color is set only in multi-select mode: primary color for rows with an email,
      // secondary color for rows without one.
      if (isEmailMultiChose) {
        // 邮件多选，名称字体变化
        if (StringUtils.hasText(employee.getEmail())) {
          holder.employeeName.setTextColor(mContext.getResources().getColor(R.color.list_item_top_color));
        } else {
          holder.employeeName.setTextColor(mContext.getResources().getColor(R.color.list_item_second_color));
        }
      }
      holder.title.setText(employee.gettName());
      // 优先显示岗位
      String displayName = employee.getpName();
      // Falls back to the department name when the position name is empty, e.g. no position and
      // department "Sales" shows "Sales".
      if (!StringUtils.hasText(displayName)) {
        displayName = employee.getDpName();
      }
      holder.deptname.setText(displayName);
      setheadImage(employee, holder.headImageView);
    }
    return convertView;
  }

  /**
   * Looks up chat user info by uid in the local chat database; no record means the default avatar,
   * otherwise the avatar id is handed to FriendEventListAdapter.handleAvatar with the one-to-one
   * chat type.
   */
  public void setheadImage(Employee employee, ImageView headImageView) {
    String uid = employee.getUid();
    ChatDBHelper chatdbHelper = ChatDBHelper.getInstant(mContext);
    ChatUserInfo chatUserInfo = chatdbHelper.getIMUserInfoByUid(uid);
    if (chatUserInfo == null) {
      // 默认头像
      headImageView
          .setImageResource(R.drawable.login_default_avatar);

    } else {
      String avatarid = chatUserInfo.getAvatarStr();
      FriendEventListAdapter.handleAvatar(avatarid, headImageView,
          ChatMessage.ChatType.Chat.getDes(), mContext);
    }
  }
  
  /**
   * Chooses the layout per view type; any type other than TYPE_HEADER gets the contact row layout.
   */
  private View getView(int viewyType) {
    View view = null;
    switch (viewyType) {
    case TYPE_HEADER:
      view = View
          .inflate(mContext, R.layout.group_header_item, null);
      break;
    default:
      view = View.inflate(mContext, R.layout.contact_list_item, null);
      break;
    }
    return view;
  }

  @Override
  public int getHeaderState(int firstVisibleItemPosition, int center) {
    // Returns the same constant for every position, and configureHeader leaves the header view
    // unchanged.
    return 0;
  }

  @Override
  public void configureHeader(View header, int position, int alpha) {
  }
}
