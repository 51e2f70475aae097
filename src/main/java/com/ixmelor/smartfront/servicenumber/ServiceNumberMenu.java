package com.ixmelor.smartfront.servicenumber;

import java.io.Serializable;
import java.util.List;

/**
 * One menu entry of a service number. Entries with subMenu form a tree.
 */
public class ServiceNumberMenu  implements Serializable{

	/** 主键 */
	public String id;

	/** 公众号 */
	public String serviceId;

	/** 上级菜单 */
	public String parentId;

	/** 名称 */
	public String name;

	/** 菜单类型 */
	public String menuType;

	/** 菜单值 */
	public String menuValue;

	/** 菜单层级 */
	public String menuLevel;

	/** 用户范围 */
	public String userScope;

	/** 排序字段 */
	public String orderNum;

	/** 是否有效 */
	public String enabled;

	//sub-menu
	public List<ServiceNumberMenu> subMenu;
}
