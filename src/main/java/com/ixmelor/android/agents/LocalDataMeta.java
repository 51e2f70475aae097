package com.ixmelor.android.agents;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

/**
 * One catalog of data cached in the local database: where the agent serves it (by its catalog
 * flags), the local table and identity column it is stored in, and its sync state (local
 * version, last update time, initial load unfinished).
 * <p>
 * Two metas are equal when their data code (and documents catalog code) are, whatever their
 * sync state.
 */
public class LocalDataMeta implements Serializable {

	private static final long serialVersionUID = 3361875406721453790L;

	// catalog flags, the first int of the constructor
	private static final int USER_OWNER = 0x1;
	private static final int APPEND_USERID = 0x2;
	private static final int APPEND_CLIENTAPP = 0x4;
	private static final int APPEND_APPCODE = 0x8;
	private static final int APPEND_CCODE = 0x10;
	private static final int DOCUMENT = 0x20;
	private static final int THIRDAPP = 0x40;

	private static final int DEFAULT_PAGE_SIZE = 100;

	/**
	 * 通讯录：人员
	 */
	public static final LocalDataMeta Employee = new LocalDataMeta("baseemployee", "BASEEMPLOYEE", "B_EMPLOYEE",
			"UID", 0, DEFAULT_PAGE_SIZE);
	/**
	 * 通讯录：部门
	 */
	public static final LocalDataMeta Unit = new LocalDataMeta("baseunit", "BASEUNIT", "B_UNIT", "UNIT_ID", 0,
			DEFAULT_PAGE_SIZE);
	/**
	 * 通讯录：组织
	 */
	public static final LocalDataMeta Organizational = new LocalDataMeta("baseorganizational",
			"BASEORGANIZATIONAL", "B_ORGANIZATIONAL", "POID", 0, DEFAULT_PAGE_SIZE);
	/**
	 * 通讯录：职位
	 */
	public static final LocalDataMeta B_Position = new LocalDataMeta("baseposition", "BASEPOSITION", "B_POSITION",
			"POSITION_ID", 0, DEFAULT_PAGE_SIZE);
	/**
	 * 待办提醒，按登录用户
	 */
	public static final LocalDataMeta Remind = new LocalDataMeta("remind", "REMIND", "T_REMINDS", "AID",
			USER_OWNER, DEFAULT_PAGE_SIZE);
	/**
	 * 版本信息，按登录用户
	 */
	public static final LocalDataMeta VersionInfo = new LocalDataMeta("versioninfo", "VERSIONINFO",
			"T_VERSIONINFO", "NAME", USER_OWNER, DEFAULT_PAGE_SIZE);
	/**
	 * 客户端应用
	 */
	public static final LocalDataMeta clientApp = new LocalDataMeta("clientapp", "CLIENTAPP", "T_CLIENTAPP",
			"CODE", APPEND_CLIENTAPP, DEFAULT_PAGE_SIZE);
	/**
	 * 文档频道，按应用代码
	 */
	public static final LocalDataMeta channel = new LocalDataMeta("channel", "CHANNEL", "T_CHANNEL", "CODE",
			APPEND_APPCODE, DEFAULT_PAGE_SIZE);
	/**
	 * 第三方应用（全量到T_THIRDAPP），按应用标识同步其菜单（到T_APPMENU）
	 */
	public static final LocalDataMeta ThirdAppMenu = new LocalDataMeta("thirdapp", "THIRDAPP", "T_THIRDAPP",
			"APP_ID", THIRDAPP, DEFAULT_PAGE_SIZE);
	/**
	 * 网页下载的文件，仅作附件目录
	 */
	public static final LocalDataMeta WebviewFile = new LocalDataMeta("webviewfile", "WEBVIEWFILE", null, null, 0,
			1);

	private final String dataCode;
	private final String altName;
	private final String localName;
	private final String identityName;
	private final int catalog;
	private int pageSize;

	private boolean newContact;
	private boolean channelInfo;
	private String[] channelsAppCode;
	private String docsCcode;
	private long dateTime;
	private String queryType;

	// sync state
	private int version;
	private Date updateTime;
	private boolean dataLocalUpdating;

	/**
	 * @param dataCode catalog code of the agent service (lower-cased in the URLs)
	 * @param altName alternative (display) name
	 * @param localName local table
	 * @param identityName identity column of the local table
	 * @param catalog catalog flags: 0 for commons data
	 * @param pageSize rows per request
	 */
	public LocalDataMeta(String dataCode, String altName, String localName, String identityName, int catalog,
			int pageSize) {
		this.dataCode = dataCode;
		this.altName = altName;
		this.localName = localName;
		this.identityName = identityName;
		this.catalog = catalog;
		this.pageSize = pageSize;
	}

	public String getDataCode() {
		return dataCode;
	}

	public String getLocalName() {
		return localName;
	}

	public String getIdentityName() {
		return identityName;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public boolean isUserOwner() {
		return (catalog & USER_OWNER) != 0;
	}

	public boolean isAppendUserId() {
		return (catalog & APPEND_USERID) != 0;
	}

	public boolean isAppendClientApp() {
		return (catalog & APPEND_CLIENTAPP) != 0;
	}

	public boolean isAppendAppCode() {
		return (catalog & APPEND_APPCODE) != 0;
	}

	public boolean isAppendCcode() {
		return (catalog & APPEND_CCODE) != 0;
	}

	public boolean isDocument() {
		return (catalog & DOCUMENT) != 0;
	}

	public boolean isThirdApp() {
		return (catalog & THIRDAPP) != 0;
	}

	public boolean isNewContact() {
		return newContact;
	}

	/**
	 * Contacts of a group account: initial load from the compressed whole data, then by version.
	 */
	public void setNewContact(boolean newContact) {
		this.newContact = newContact;
	}

	public boolean isChannelInfo() {
		return channelInfo;
	}

	public void setChannelInfo(boolean channelInfo) {
		this.channelInfo = channelInfo;
	}

	public String[] getChannelsAppCode() {
		return channelsAppCode;
	}

	public void setChannelsAppCode(String[] channelsAppCode) {
		this.channelsAppCode = channelsAppCode;
	}

	public String getDocsCcode() {
		return docsCcode;
	}

	public void setDocsCcode(String docsCcode) {
		this.docsCcode = docsCcode;
	}

	/**
	 * Query time of a documents catalog.
	 */
	public long getDateTime() {
		return dateTime;
	}

	/**
	 * Query type of a documents catalog.
	 */
	public String getQueryType() {
		return queryType;
	}

	/**
	 * Local data version, 0 before the first sync.
	 */
	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	/**
	 * Time of the last finished sync, null before the first one.
	 */
	public Date getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}

	/**
	 * True while an initial load is started and not finished.
	 */
	public boolean isDataLocalUpdating() {
		return dataLocalUpdating;
	}

	public void setDataLocalUpdating(boolean dataLocalUpdating) {
		this.dataLocalUpdating = dataLocalUpdating;
	}

	/**
	 * The key of one attachment (or, with the wildcards, of several) of one data item.
	 */
	public DataAttachmentMeta getAttachmentMetaData(String dataId, String attName) {
		return new DataAttachmentMeta(this, dataId, attName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(dataCode, docsCcode);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof LocalDataMeta))
			return false;
		LocalDataMeta other = (LocalDataMeta) obj;
		return Objects.equals(dataCode, other.dataCode) && Objects.equals(docsCcode, other.docsCcode);
	}

	@Override
	public String toString() {
		return "LocalDataMeta [dataCode=" + dataCode + ", altName=" + altName + ", localName=" + localName
				+ ", version=" + version + "]";
	}

}
