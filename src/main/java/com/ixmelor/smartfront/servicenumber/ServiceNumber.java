/*
 * Serializable record of one service number, passed to the detail screen as an Intent extra;
 * subcribed and isAdmin equal 1 when set.
 */
package com.ixmelor.smartfront.servicenumber;

import java.io.Serializable;

public class ServiceNumber implements Serializable {
	public String id;
	public String name;
	public String logo;
	public String description;
	public int visible;
	public int orderNum;
	public String pushType;
	public int accessMode;
	public String receiveUrl;
	public String key;
	public String jpName;
	public String qpName;
	public int subcribed;
	public String telephone;
	public int isAdmin;
	public String belongOrg;
	
	
}
