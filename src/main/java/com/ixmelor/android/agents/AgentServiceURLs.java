/*
 * Builds the REST endpoint URLs for each data catalog and caches them, choosing a URL layout from
 * the flags on a LocalDataMeta. A single process-wide instance, created from MobDitsConfig on the
 * first get call, holds the domain URL and the data-provider prefix. getDataServiceURLs takes the
 * first matching flag branch, builds a base URL with buildUrlRelativeProvider, appends fixed path
 * suffixes and wraps the results in a DataServiceURLs. User-scoped results are cached per logged
 * uid and data code, shared data is cached in one commons map, and document or channel-info URLs
 * are rebuilt on every call. A class lock guards the singleton, two private locks guard lazy map
 * creation, and each returned map is then locked on itself for its check-then-insert.
 */
package com.ixmelor.android.agents;

import android.content.Context;

import com.ixmelor.android.MobDitsConfig;
import com.ixmelor.android.utils.Assert;
import com.ixmelor.android.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Platform specific service url provider
 */
public class AgentServiceURLs {
	/**
	 * Set once under the class lock in get(Context) and never reset, so every later call returns
	 * the same instance.
	 */
	private static AgentServiceURLs __INSTANCE__ = null;
	public String domainURL;
	/**
	 * Scheme, host, port and agentDataProviderPrefix; every catalog URL is built under this
	 * prefix.
	 */
	public String dataProviderPrefixURL;
	private AgentLogonManager logonManager;
	/**
	 * Cache for data that is not scoped to a user, keyed by data code, or by data code plus "_new"
	 * for new-contact entries.
	 */
	private Map<String, DataServiceURLs> commonsDataServiceURLs;
	/**
	 * Outer key is the logged user's uid and inner key is the data code. Entries are added and
	 * never removed, so URLs built for one user stay cached after another user logs in.
	 */
	private Map<String, Map<String, DataServiceURLs>> usersDataServiceURLs;
	private Object commonsLock = new Object();
	private Object usersLock = new Object();

	private AgentServiceURLs(Context ctx, String domainURL, String dataProviderPrefixURL) {
		this.domainURL = domainURL;
		this.dataProviderPrefixURL = dataProviderPrefixURL;
		logonManager = ContextLogonManager.get(ctx);
	}

	final String buildUrlRelativeProvider(String sub) {
		StringBuilder sb = new StringBuilder(this.dataProviderPrefixURL);
		sb.append("/").append(StringUtils.trimLeft(sub, "/"));
		return sb.toString();
	}

	/**
	 * The lock covers only the lazy creation. Callers lock on the returned map itself before they
	 * read or write it.
	 */
	protected Map<String, DataServiceURLs> getCommonsDataServiceURLs() {
		synchronized (commonsLock) {
			if (this.commonsDataServiceURLs == null) {
				this.commonsDataServiceURLs = new HashMap<String, DataServiceURLs>(3);
			}
		}
		return this.commonsDataServiceURLs;
	}

	/**
	 * Returns the same inner map for a given uid on every call, creating it the first time that
	 * uid is seen. Callers lock on that map instance, so two threads asking for the same user
	 * share one lock. A null uid fails the Assert before any map is touched.
	 */
	protected Map<String, DataServiceURLs> getUsersDataServiceURLs(String uid) {
		Assert.notNull(uid);
		synchronized (usersLock) {
			Map<String, DataServiceURLs> userURLs = null;
			if (this.usersDataServiceURLs == null) {
				this.usersDataServiceURLs = new HashMap<String, Map<String, DataServiceURLs>>(1);
				userURLs = new HashMap<String, DataServiceURLs>(3);
				this.usersDataServiceURLs.put(uid, userURLs);
			} else if (this.usersDataServiceURLs.containsKey(uid)) {
				userURLs = this.usersDataServiceURLs.get(uid);
			} else {
				userURLs = new HashMap<String, DataServiceURLs>(3);
				this.usersDataServiceURLs.put(uid, userURLs);
			}
			return userURLs;
		}
	}

	/**
	 * retrieve the service URLs for the given data meta, relative to the
	 * data provider prefix url
	 * 
	 * @param metaData
	 * @return
	 */
	public DataServiceURLs getDataServiceURLs(LocalDataMeta metaData) {
		Assert.notNull(metaData);
		DataServiceURLs urls = null;
		// Branches are tested in order and only the first match applies, so a meta that is both
		// user-owned and a document gets the user layout. All four user-scoped branches share one
		// per-user map keyed only by data code, so whichever entry was cached first for a code is
		// returned, whatever branch it came from.
		if (metaData.isUserOwner() || metaData.isAppendUserId()) {
			/*
			 * 数据读取以 http://{server-host}:{server-prot}/users/{logged-uid}/
			 * {catalog-code}/:catalogProvider 作为请求源
			 */
			Assert.isTrue(this.logonManager.isUserLogged());
			String uid = this.logonManager.getLoggedUser().getUid();
			Map<String, DataServiceURLs> maps = this.getUsersDataServiceURLs(uid);
			synchronized (maps) {
				if (maps.containsKey(metaData.getDataCode())) {
					urls = maps.get(metaData.getDataCode());
				} else {
					// URL pattern :
					// http://{server-host}:{server-prot}/users/{logged-uid}/{metdata.getDataCode().lowercase()}/
					String dataProviderURL = buildUrlRelativeProvider("users/" + uid + "/"
							+ metaData.getDataCode().toLowerCase() + "/");
					// For uid "u1" and data code "Notes", the base is prefix + "/users/u1/notes/"
					// and this gives ".../users/u1/notes/metadata". The other nine URLs differ
					// only in their suffix.
					String metaURL = new StringBuilder(dataProviderURL).append("metadata").toString();
					String versionURL = new StringBuilder(dataProviderURL).append("version").toString();
					String searchURL = new StringBuilder(dataProviderURL).append("search").toString();
					String postURL = new StringBuilder(dataProviderURL).append("post").toString();
					String idExistedURL = new StringBuilder(dataProviderURL).append("exist").toString();
					String rangeURL = new StringBuilder(dataProviderURL).append("range").toString();
					String attmsURL = new StringBuilder(dataProviderURL).append("attms").toString();
					String dataByIdURL = new StringBuilder(dataProviderURL).append("id").toString();
					String updateMetaURL = new StringBuilder(dataProviderURL).append("vmeta").toString();
					String updateRangeURL = new StringBuilder(dataProviderURL).append("vrange").toString();
					buildUrlRelativeProvider("commons//" + metaData.getDataCode().toLowerCase() + "/");
					urls = new DataServiceURLs(metaURL, versionURL, updateMetaURL, updateRangeURL, dataByIdURL,
							searchURL, postURL, rangeURL, idExistedURL, attmsURL);
					maps.put(metaData.getDataCode(), urls);
				}
			}
		} else if (metaData.isAppendClientApp()) {
			/*
			 * 自定义数据读取以 http://{server-host}:{server-prot}/users/
			 * {catalog-code}/ 作为请求源，按登录用户缓存
			 */
			Assert.isTrue(this.logonManager.isUserLogged());
			String uid = this.logonManager.getLoggedUser().getUid();
			Map<String, DataServiceURLs> maps = this.getUsersDataServiceURLs(uid);
			synchronized (maps) {
				if (maps.containsKey(metaData.getDataCode())) {
					urls = maps.get(metaData.getDataCode());
				} else {
					// URL pattern :
					// http://{server-host}:{server-prot}/users/{metdata.getDataCode().lowercase()}/
					String dataProviderURL = buildUrlRelativeProvider("users/" + metaData.getDataCode().toLowerCase()
							+ "/");
					// The version is fixed into vMetaURL and vUpdateURL when the entry is first
					// cached. Later calls for the same code return the cached URLs even if
					// getVersion has changed; DataServiceURLs.getvVersionURL builds a URL for any
					// other version.
					String AllURL = new StringBuilder(dataProviderURL).append("all").toString();
					String vMetaURL = new StringBuilder(dataProviderURL).append("vmeta").append("?version=")
							.append(metaData.getVersion()).toString();
					String vUpdateURL = new StringBuilder(dataProviderURL).append("vupdate").append("?version=")
							.append(metaData.getVersion()).toString();
					urls = new DataServiceURLs(dataProviderURL, AllURL, vMetaURL, vUpdateURL);

					maps.put(metaData.getDataCode(), urls);
				}
			}
		} else if (metaData.isAppendAppCode() || metaData.isAppendCcode()) {
			/*
			 * 站点APP数据读取：
			 * http://{server-host}:{server-prot}/commons/{channelsAppCodes}/
			 * {catalog-code}/ 作为请求源，按登录用户缓存
			 */
			Assert.isTrue(this.logonManager.isUserLogged());
			String uid = this.logonManager.getLoggedUser().getUid();
			Map<String, DataServiceURLs> maps = this.getUsersDataServiceURLs(uid);
			synchronized (maps) {
				if (maps.containsKey(metaData.getDataCode())) {
					urls = maps.get(metaData.getDataCode());
				} else {
					// Joins the channel app codes with commas, and setLength then drops the
					// trailing comma. For example, ["a","b"] becomes "a,b", which gives the base
					// prefix + "/commons/a,b/{code}/".
					String[] codeTypes = metaData.getChannelsAppCode();
					StringBuffer codeString = new StringBuffer();
					for (String string : codeTypes) {
						codeString.append(string);
						codeString.append(",");
					}
					codeString.setLength(codeString.length() - 1);
					// /commons/{channelsAppCodes}/{metdata.getDataCode().lowercase()}/
					String dataProviderURL = buildUrlRelativeProvider("commons/" + codeString + "/"
							+ metaData.getDataCode().toLowerCase() + "/");
					String AllURL = new StringBuilder(dataProviderURL).append("all").toString();
					String vMetaURL = new StringBuilder(dataProviderURL).append("vmeta").append("?version=")
							.append(metaData.getVersion()).toString();
					String vUpdateURL = new StringBuilder(dataProviderURL).append("vupdate").append("?version=")
							.append(metaData.getVersion()).toString();
					urls = new DataServiceURLs(dataProviderURL, AllURL, vMetaURL, vUpdateURL);
					maps.put(metaData.getDataCode(), urls);
				}
			}
		} else if (metaData.isDocument() || metaData.isChannelInfo()) {
			/*
			 * 文档数据URL元信息读取以
			 * http://{server-host}:{server-prot}/users/{docs-ccode}/ecm/
			 * 作为请求源，不缓存
			 */

			String cid = metaData.getDocsCcode();
			// Only documents send their own date time. Channel info always sends queryDateTime=0.
			long  topTime = 0;
			if (metaData.isDocument()) {
				topTime = metaData.getDateTime();
			}
			String Type= metaData.getQueryType();
			this.logonManager.getLoggedUser().getUid();
			String dataProviderURL = "";
			String AllURL = "";
			dataProviderURL = buildUrlRelativeProvider("users/" + cid + "/ecm/");
			if(metaData.isDocument()) {
				 // A document with dateTime 1000 and query type "T" gives base +
				 // "tupdate?queryDateTime=1000&queryType=T". Channel info uses "datainfo" and has
				 // no queryType parameter.
				 AllURL = new StringBuilder(dataProviderURL).append("tupdate").append("?queryDateTime=").append(topTime).append("&queryType=").append(Type).toString();
			} else if(metaData.isChannelInfo() ) {
				AllURL = new StringBuilder(dataProviderURL).append("datainfo").append("?queryDateTime=").append(topTime).toString();
			}
			System.out.print(AllURL);
			String vMetaURL = new StringBuilder(dataProviderURL).append("vmeta").append("?version=")
					.append(metaData.getVersion()).toString();
			
			String vUpdateURL = new StringBuilder(dataProviderURL).append("vupdate").append("?version=")
					.append(metaData.getVersion()).toString();
			// This entry is never put into a cache, so each call returns a new object.
			urls = new DataServiceURLs(dataProviderURL, AllURL, vMetaURL, vUpdateURL);
		} else if (metaData.isThirdApp()) {
			/*
			 * 第三方APP数据读取：http://{server-host}:{server-prot}
			 * /users/{catalog-code}/thirdapps
			 */
			Assert.isTrue(this.logonManager.isUserLogged());
			String uid = this.logonManager.getLoggedUser().getUid();
			Map<String, DataServiceURLs> maps = this.getUsersDataServiceURLs(uid);
			synchronized (maps) {
				if (maps.containsKey(metaData.getDataCode())) {
					urls = maps.get(metaData.getDataCode());
				} else {
					// URL pattern :
					// http://{server-host}:{server-prot}/users/{metdata.getDataCode().lowercase()}/
					String dataProviderURL = buildUrlRelativeProvider("users/" + metaData.getDataCode().toLowerCase()
							+ "/");
					String AllURL = new StringBuilder(dataProviderURL).append("thirdapps").toString();
					// Only dataProviderURL and the "thirdapps" URL are set here. getThirdMenuUrl
					// builds per-app menu URLs from that dataProviderURL.
					urls = new DataServiceURLs(dataProviderURL, AllURL, null, null);

					maps.put(metaData.getDataCode(), urls);
				}
			}
		} else {
			/*
			 * 共享数据读取以 http://{server-host }:{server-prot}/commons/:commmonProvider
			 * 作为请求源
			 */
			Map<String, DataServiceURLs> maps = this.getCommonsDataServiceURLs();
			synchronized (maps) {
				String code = metaData.getDataCode();
				String dataCodeParameterTemp = null;
				// A new-contact request caches under code + "_new", so it never returns or
				// replaces the regular entry for the same code.
				if(metaData.isNewContact()) {
					dataCodeParameterTemp = metaData.getDataCode() + "_new";
				}
				if (maps.containsKey(dataCodeParameterTemp != null ? dataCodeParameterTemp : code)) {
					urls = maps.get(dataCodeParameterTemp != null ? dataCodeParameterTemp : code);
				} else {
					if (metaData.isNewContact()) {
						// This is the same map instance as maps, and it is still locked by the
						// enclosing synchronized block.
						Map<String, DataServiceURLs> mapData = this.getCommonsDataServiceURLs();
						// The check uses the raw, case-sensitive data code. Other new-contact
						// codes return null and cache nothing, so they take this path again on
						// every call.
						if (metaData.getDataCode().contains("base")) {
							String dataProviderURL = buildUrlRelativeProvider("commons/"
									+ metaData.getDataCode().toLowerCase() + "/");
							String AllURL = new StringBuilder(dataProviderURL).append("gzdata").toString();
							String vMetaURL = new StringBuilder(dataProviderURL).append("vmeta").toString();
							String meteDataURL = new StringBuilder(dataProviderURL).append("metadata").toString();
							String vRangeDataURL = new StringBuilder(dataProviderURL).append("vrange").toString();
							// The five-argument constructor stores the gzdata URL as baseContact,
							// which is returned by getBaseContactURL and getOrganizationalURl.
							// vmeta becomes the update-meta URL, vrange the update-range URL and
							// metadata the meta URL.
							urls = new DataServiceURLs(AllURL, vMetaURL, vRangeDataURL, meteDataURL, null);
							mapData.put(metaData.getDataCode() + "_new", urls);
						} else {
							urls = null;
						}
					} else {
						// URL pattern :
						// http://{server-host}:{server-prot}/commons/{metdata.getDataCode().lowercase()}/
						String dataProviderURL = buildUrlRelativeProvider("commons/"
								+ metaData.getDataCode().toLowerCase() + "/");
						String metaURL = new StringBuilder(dataProviderURL).append("metadata").toString();
						String versionURL = new StringBuilder(dataProviderURL).append("version").toString();
						String searchURL = new StringBuilder(dataProviderURL).append("search").toString();
						String postURL = new StringBuilder(dataProviderURL).append("post").toString();
						String idExistedURL = new StringBuilder(dataProviderURL).append("exist").toString();
						String rangeURL = new StringBuilder(dataProviderURL).append("range").toString();
						String attmsURL = new StringBuilder(dataProviderURL).append("attms").toString();
						String dataByIdURL = new StringBuilder(dataProviderURL).append("id").toString();
						String updateMetaURL = new StringBuilder(dataProviderURL).append("vmeta").toString();
						String updateRangeURL = new StringBuilder(dataProviderURL).append("vrange").toString();
						urls = new DataServiceURLs(metaURL, versionURL, updateMetaURL, updateRangeURL, dataByIdURL,
								searchURL, postURL, rangeURL, idExistedURL, attmsURL);
						// Non-new-contact entries are cached under the raw data code, while the
						// URL path uses its lower-case form.
						maps.put(metaData.getDataCode(), urls);
					}
				}
			}
		}
		return urls;
	}

	/**
	 * Retrieve the shared instance
	 * 
	 * @param ctx
	 *            with in context
	 * 
	 * @return shared instance built from the agent configuration of the
	 *         context
	 */
	public static AgentServiceURLs get(Context ctx) {
		// The context and MobDitsConfig are used only on the first call. Later calls ignore ctx
		// and return the instance that already exists.
		Assert.notNull(ctx);
		synchronized (AgentServiceURLs.class) {
			if (__INSTANCE__ == null) {
				MobDitsConfig configurer = MobDitsConfig.get(ctx);
				// domainURL has no path. dataProviderURL is the same origin plus
				// agentDataProviderPrefix, and it becomes the base of every catalog URL.
				String domainURL = StringUtils.buildURL(configurer.agentSchema, configurer.agentHost,
						configurer.agentPort, null);
				String dataProviderURL = StringUtils.buildURL(configurer.agentSchema, configurer.agentHost,
						configurer.agentPort, configurer.agentDataProviderPrefix);

				__INSTANCE__ = new AgentServiceURLs(ctx, domainURL, dataProviderURL);

			}
		}
		return __INSTANCE__;
	}

	/**
	 * each user may have a serials URLs each {@code catalog} a set of url are
	 * defined.<br>
	 * RESTful service URL is relative with domain.
	 * 
	 */
	public static class DataServiceURLs {
		/**
		 * Read by getDefaultURL but not assigned by any constructor here.
		 */
		private String defaultURL;

		private String allURL;
		private String dataProviderURL;
		private String vmetaURL;
		private String vupdateURL;

		/**
		 * Fields that a constructor does not receive stay null. The getters that append to a null
		 * field, such as getDataByIdURL on an instance from the four-argument constructor, throw
		 * NullPointerException from the StringBuilder, so call them only on instances that have
		 * that URL.
		 */
		private String baseContact;
		private String updateMetaURL;
		private String updateRangeURL;
		private String metaURL;
		private String versionURL;
		private String dataByIdURL;
		private String searchURL;
		private String postURL;
		private String rangeURL;
		private String idExistedURL;
		private String attmsURL;

		/**
		 * @param dataProviderURL
		 *            base URL of the data provider
		 */
		public DataServiceURLs(String dataProviderURL, String allURl, String vmetaURl, String vupdateURL) {
			this.allURL = allURl;
			this.dataProviderURL = dataProviderURL;
			this.vmetaURL = vmetaURl;
			this.vupdateURL = vupdateURL;
		}

		/**
		 * 
		 * @param baseContact
		 * @param updateMetaURL
		 * @param updateRangeURL
		 * @param metaURL
		 * @param extraURL
		 *            not used
		 */
		protected DataServiceURLs(String baseContact, String updateMetaURL, String updateRangeURL, String metaURL,
				String extraURL) {
			this.baseContact = baseContact;
			this.updateMetaURL = updateMetaURL;
			this.updateRangeURL = updateRangeURL;
			this.metaURL = metaURL;
		}

		/**
		 * @param metaURL
		 *            remote server meta data service URL
		 * @param versionURL
		 *            remote server version service URL
		 * @param updateMetaURL
		 *            remote server update meta service URL
		 * @param updateRangeURL
		 *            remote server update range service URL
		 * @param dataByIdURL
		 *            remote server get entry
		 * @param searchURL
		 *            remote server search e URL
		 * @param postURL
		 *            remote server post URL
		 * @param rangeURL
		 *            remote server range URL
		 */
		protected DataServiceURLs(String metaURL, String versionURL, String updateMetaURL, String updateRangeURL,
				String dataByIdURL, String searchURL, String postURL, String rangeURL, String idExistedURL,
				String attmsURL) {
			this.metaURL = metaURL;
			this.versionURL = versionURL;
			this.updateMetaURL = updateMetaURL;
			this.updateRangeURL = updateRangeURL;
			this.dataByIdURL = dataByIdURL;
			this.searchURL = searchURL;
			this.postURL = postURL;
			this.rangeURL = rangeURL;
			this.idExistedURL = idExistedURL;
			this.attmsURL = attmsURL;
		}

		/**
		 * Same as the ten-argument constructor, but it also stores baseemployeeURL as baseContact.
		 */
		protected DataServiceURLs(String metaURL, String versionURL, String updateMetaURL, String updateRangeURL,
				String dataByIdURL, String searchURL, String postURL, String rangeURL, String idExistedURL,
				String attmsURL, String baseemployeeURL) {
			this.metaURL = metaURL;
			this.versionURL = versionURL;
			this.updateMetaURL = updateMetaURL;
			this.updateRangeURL = updateRangeURL;
			this.dataByIdURL = dataByIdURL;
			this.searchURL = searchURL;
			this.postURL = postURL;
			this.rangeURL = rangeURL;
			this.idExistedURL = idExistedURL;
			this.attmsURL = attmsURL;
			this.baseContact = baseemployeeURL;
		}

		/**
		 * default URL, which use this url as single metdata indicator.
		 * 
		 * @return default url
		 */
		public String getDefaultURL() {
			return this.defaultURL;
		}

		/**
		 * 
		 * @return 数据的meta数据地址
		 */
		public String getMetaURL() {
			return this.metaURL;
		}

		public String getOrganizationalURl() {
			return this.baseContact;
		}

		public String getBaseContactURL() {
			return this.baseContact;
		}

		public String getVersionURL() {
			return this.versionURL;
		}

		public String getAllURL() {
			return this.allURL;
		}

		/**
		 * Rebuilds the URL from dataProviderURL with the given version instead of the cached one.
		 * For ".../users/x/" and version 3, this gives ".../users/x/vmeta?version=3".
		 */
		public String getvVersionURL(int version) {
			String versionURL = new StringBuilder(this.dataProviderURL).append("vmeta").append("?version=")
					.append(version).toString();
			return versionURL;
		}

		public String getVupdateURL(int update) {
			String vupdateURL = new StringBuilder(this.dataProviderURL).append("vupdate").append("?version=")
					.append(update).toString();
			return vupdateURL;
		}

		/**
		 * Assumes dataProviderURL ends with "/". For appId "42" this gives base + "42/appmenu".
		 */
		public String getThirdMenuUrl(String appId) {
			return new StringBuilder(this.dataProviderURL).append(appId).append("/appmenu").toString();
		}

		public String getDataByIdURL(String id) {
			return new StringBuilder(this.dataByIdURL).append("/").append(id).toString();
		}

		public String getSearchURL(String searchParams) {
			return new StringBuilder(this.searchURL).append("/").append(searchParams).toString();
		}

		public String getPostURL() {
			return this.postURL;
		}

		/**
		 * Version 2, since 100 and limit 50 give updateRangeURL + "/2/100/50".
		 */
		public String getUpdateRangeURL(int version, int since, int limit) {
			return new StringBuilder(this.updateRangeURL).append("/").append(version).append("/").append(since)
					.append("/").append(limit).toString();
		}

		public String getUpdateMetaURL(int version) {
			return new StringBuilder(this.updateMetaURL).append("/").append(version).toString();
		}

		public String getRangeURL(int since, int limit) {
			return new StringBuilder(this.rangeURL).append("/").append(since).append("/").append(limit).toString();
		}

		public String getIdExisted(String uniqueId) {
			return new StringBuilder(this.idExistedURL).append("/").append(uniqueId).toString();
		}

		/**
		 * The path puts filename before sysId: attmsURL + "/" + filename + "/" + sysId.
		 */
		public String getAttachmentURL(String sysId, String filename) {
			return new StringBuilder(this.attmsURL).append("/").append(filename).append("/").append(sysId).toString();
		}
	}

}
