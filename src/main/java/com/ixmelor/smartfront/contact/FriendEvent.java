/*
 * Carries one friend request between the service, the lists and DealFriendEventActivity, with
 * state holding one of the EVENTSTATE codes.
 */
package com.ixmelor.smartfront.contact;

import java.io.Serializable;

public class FriendEvent implements Serializable {

	private static final long serialVersionUID = -3985904882943423703L;
	public static String BUSSINIESS_MGetAddFriendREQRet = "MGetAddFriendREQRet";
	// 申请状态 Y:已同意 N:已拒绝 W:等待 D:已删除 DELA:删除所有
	public static String EVENTSTATE_AGREED = "Y";
	public static String EVENTSTATE_REJECTED = "N";
	public static String EVENTSTATE_WAIT = "W";
	public static String EVENTSTATE_DELETED = "D";
	/**
	 * DealFriendEventActivity does not check for DELA when it chooses the status text.
	 */
	public static String EVENTSTATE_DELETED_ALL = "DELA";

	public String id;// 加好友id

	public String uid;
	public String icon; // 头像
	public String name; // 姓名
	public String info; // 备注信息
	public String operId;
	public String state; // 该申请目前的状态(W:等待,Y:同意,N:拒绝,D:删除)
	public String cDate;
}
