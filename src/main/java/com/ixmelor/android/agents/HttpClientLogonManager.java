/*
 * Manages an agent's login session against a remote server through the shared Apache HttpClient
 * from HttpAgentHelper, using form, basic or digest authentication as MobDitsConfig selects. For
 * form logon, a 302 reply counts as success and is followed by an account-status query. A 200
 * reply carries a JSON status that is recorded in a status-to-message map and thrown as
 * AgentSecurityException. keepAliveLogged re-posts the stored credentials once the configured
 * timeout has passed since lastAgentLoggedTime, and HttpClient cookies are copied into the WebView
 * CookieManager after logon and cleared on logout. The logon, logout, keep-alive and cookie-sync
 * entry points synchronize on this instance.
 */
package com.ixmelor.android.agents;

import android.content.Context;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.alibaba.fastjson.JSONObject;
import com.ixmelor.android.MobDitsConfig;
import com.ixmelor.android.R;
import com.ixmelor.android.db.AgentDataDbHelper;
import com.ixmelor.android.utils.AppUtils;
import com.ixmelor.android.utils.Assert;
import com.ixmelor.android.utils.DateUtils;
import com.ixmelor.android.utils.LogUtils;
import com.ixmelor.android.utils.MobileInfoUtils;
import com.ixmelor.android.utils.NetUtils;
import com.ixmelor.android.utils.PreferenceUtils;
import com.ixmelor.android.utils.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.cookie.Cookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * 用户代理登录管理类，提供登录类用户管理
 */
public class HttpClientLogonManager implements AgentLogonManager {
	private final Context context;
	/**
	 * Single mutable user shared with callers: getLoggedUser returns this same instance, and logon
	 * and logout update its fields in place rather than replacing it.
	 */
	private User loggedUser = new User();
	/**
	 * Time of the last successful logon or registration; null forces keepAliveLogged to re-post
	 * credentials on its next call, and afterAgentLogout resets it to null.
	 */
	private Date lastAgentLoggedTime;
	/**
	 * Status code to message lookup, seeded with "E" and "U_LOGIN" and extended with every status
	 * the server returns, overwriting earlier entries; status "14" replies also store the "phone"
	 * and "sms_auth_token" values here under those keys.
	 */
	private Map<String, String> LoginStatusMap;
	public static final String LOGOUT_BROADCAST_INTENT = "com.ixmelor.mobdit.logout.broadcast_intent";

	/**
	 * 认证通过后的短信鉴权码
	 */
	public static final String SMS_AUTH_KEY = "com.ixmelor.android.agents";

	/**
	 * Status returned when no server status was read, for example after basic or digest logon or a
	 * non-200 reply that dealHttpStatus does not turn into an exception.
	 */
	public static String USER_STATUS_NORMALCODE = "1";

	/**
	 * Restores the remembered user from the application's preferences before the status map is
	 * seeded.
	 */
	protected HttpClientLogonManager(Context context) {
		super();
		this.context = context;
		loggedUser.loadValue(PreferenceUtils.getPreferences(context.getApplicationContext()));
		Assert.notNull(this.context);
		LoginStatusMap = new HashMap<String,String>();
		LoginStatusMap.put("E","未知错误");
		LoginStatusMap.put("U_LOGIN","用户尚未登录");
	}
	
	/**
	 * An unknown status falls back to the "E" message, so getStatusMessage("99") yields the
	 * unknown-error text unless a server reply has added "99".
	 */
	public String getStatusMessage(String status){
		if(LoginStatusMap.containsKey(status)){
			return LoginStatusMap.get(status);
		}else{
			return LoginStatusMap.get("E");
		}
	}

	protected User getRawUser() {
		return loggedUser;
	}

	/**
	 * Asks the server whether the current HttpClient cookies are still valid: a 200 reply with a
	 * one-byte body means valid, and a 200 reply whose body contains the gateway login page text
	 * means not valid. Any other 200 body is reported as a network-environment IOException. For
	 * non-200 codes, dealHttpStatus is called and the result stays false unless it throws.
	 */
	protected boolean doValidateClientLogonCookie() throws IOException {

		boolean result = false;
		HttpAgentHelper helper = HttpAgentHelper.get(context);
		HttpUriRequest checkedHUR = new HttpGet(helper.authValidateURL);
		try {
			HttpResponse checkedHRS = helper.getHttpClient().execute(checkedHUR);
			int code = checkedHRS.getStatusLine().getStatusCode();
			if (code == 200) {
				if (checkedHRS.getEntity().getContentLength() == 1) {
					if (checkedHRS.getEntity().getContentLength() == 1) {
						result = true;
					} else {
						result = false;
					}
				} else {
					// A body of other length, including an unknown length of -1, is read as text
					// to tell a redirected gateway login page apart from an unexpected response.
					boolean unSpecificSecurity = EntityUtils.toString(checkedHRS.getEntity(), "UTF-8").indexOf(
							"示例网关登录页") > 0;
					if (unSpecificSecurity) {
						return false;
					} else {
						throw new IOException("网络环境异常，请检查网络");
					}
				}
			} else {
				NetUtils.dealHttpStatus(context, code);
			}
		} catch (IOException e) {

			// The network-environment exception thrown inside the try lands here, so it is
			// recognised by its message and passed on unchanged, while any other IOException is
			// replaced by the generic server-error text.
			if (e.getMessage() != null && e.getMessage().equals("网络环境异常，请检查网络")) {
				throw e;
			} else {
				throw new IOException(context.getString(R.string.server_error));
			}
		} catch (Throwable e) {
			throw new IOException(context.getString(R.string.server_error));
		} finally {
			// Aborting in finally releases the connection on every path, including success,
			// because the response entity may not have been consumed.
			checkedHUR.abort();
		}
		return result;
	}

	/**
	 * Form logon posts the credentials under the configured field names, together with the saved
	 * SMS auth key (empty if none) and any extra configured parameters. Basic and digest logon
	 * only install credentials on the helper, make no request and return "1". The returned value
	 * is the account status code used by logonAgent and keepAliveLogged.
	 */
	public String doPostLogon(String uid, String password) throws IOException, AgentSecurityException {
		String userStatusCode = USER_STATUS_NORMALCODE;
		MobDitsConfig config = MobDitsConfig.get(context);
		if (config.agentAuthType == AgentAuthType.FORM_AUTH) {
			HttpAgentHelper helper = HttpAgentHelper.get(context);
			HttpPost logonPost = new HttpPost(helper.formLogonProviderURL);
			List<NameValuePair> postParams = new ArrayList<NameValuePair>();
			postParams.add(new BasicNameValuePair(config.agentFormLogonPostUsername, uid));
			postParams.add(new BasicNameValuePair(config.agentFormLogonPostPassword, password));
			postParams.add(new BasicNameValuePair("sms_auth",PreferenceUtils.getPreferences(context).getString(SMS_AUTH_KEY, "")));
			
			if (config.agentFormLogonPostParams != null) {
				for (Map.Entry<String, String> keyPaire : config.agentFormLogonPostParams.entrySet()) {
					postParams.add(new BasicNameValuePair(keyPaire.getKey(), keyPaire.getValue()));
				}
			}
			logonPost.addHeader("accept", "application/json");
			logonPost.addHeader("user-agent", MobileInfoUtils.getUserAgent());
			try {
				logonPost.setEntity(new UrlEncodedFormEntity(postParams, "UTF-8"));
				HttpClient httpClient = helper.getHttpClient();
				HttpParams params = httpClient.getParams();
				// Redirects are switched off so that the server's 302 success reply is seen
				// instead of followed; the previous setting is saved so it can be put back.
				boolean redirectable = (Boolean) params.getParameter(ClientPNames.HANDLE_REDIRECTS);
				params.setParameter(ClientPNames.HANDLE_REDIRECTS, false);
				HttpResponse loggedReturnHRS;
				try {
					loggedReturnHRS = httpClient.execute(logonPost);
				} finally {
					// Restored in finally so the shared client keeps its redirect behaviour even
					// when execute throws.
					params.setParameter(ClientPNames.HANDLE_REDIRECTS, redirectable);
				}
				int result = loggedReturnHRS.getStatusLine().getStatusCode();
				// A 302 means the logon succeeded; the status query is tried a second time if the
				// first attempt fails with an IOException, and a second failure propagates.
				if (result == 302) {
					try {
						userStatusCode = getAccountStatus();
					} catch (IOException e) {
						userStatusCode = getAccountStatus();
					}
				} else if (result == 200) {
					String logonResult = IOUtils.toString(loggedReturnHRS.getEntity().getContent(), "UTF-8");
					@SuppressWarnings("unchecked")
					Map<String, String> map = JSONObject.parseObject(logonResult, Map.class);
					final String status = map.get("status");
					LoginStatusMap.put(status, map.get("message"));
					if("14".equals(status)){
						LoginStatusMap.put("phone", map.get("phone"));
						LoginStatusMap.put("sms_auth_token", map.get("sms_auth_token"));
					}
					throw new AgentSecurityException(status, "", "", map.get("message"));
				} else {
					NetUtils.dealHttpStatus(context, result);
				}
			} catch (IOException e) {
				// Any IOException from building, sending or reading the request is reported with
				// the generic server-error text, hiding the underlying message.
				throw new IOException(context.getString(R.string.server_error));
			}
		} else if (config.agentAuthType == AgentAuthType.BASIC_AUTH) {
			HttpAgentHelper.setBasicAuthenticationCredentials(context, new UsernamePasswordCredentials(uid, password));
		} else if (config.agentAuthType == AgentAuthType.DIGEST_AUTH) {
			HttpAgentHelper.setDigestAuthenticationCredentials(context, new UsernamePasswordCredentials(uid, password));
		}
		return userStatusCode;
	}

	/**
	 * Reads the account status after a successful form logon. A 200 reply's status and message are
	 * recorded, and its "sms_auth" value is saved under SMS_AUTH_KEY so that the next doPostLogon
	 * sends it. Other codes go to dealHttpStatus and leave the result at "1".
	 */
	public String getAccountStatus() throws IOException {
		String userStatusCode = USER_STATUS_NORMALCODE;
		AgentServiceURLs agentServiceURLs = AgentServiceURLs.get(context);
		HttpClient httpClient = HttpAgentHelper.get(context).getHttpClient();
		HttpGet statusGet = new HttpGet(agentServiceURLs.domainURL + "/xeai/account/status");
		HttpResponse statusResponse = httpClient.execute(statusGet);
		
		
		if(statusResponse.getStatusLine().getStatusCode() == 200){
			String statusResult = IOUtils.toString(statusResponse.getEntity().getContent(), "UTF-8");
			@SuppressWarnings("unchecked")
			Map<String, String> map = JSONObject.parseObject(statusResult, Map.class);
			userStatusCode = map.get("status");
			LoginStatusMap.put(userStatusCode, map.get("message"));
			PreferenceUtils.getPreferences(context).edit().putString(SMS_AUTH_KEY, map.get("sms_auth")).commit();
		}else{
			NetUtils.dealHttpStatus(context , statusResponse.getStatusLine().getStatusCode());
		}
			
		return userStatusCode;
	}
	
	/**
	 * Second step of SMS verification, using the token stored from a status "14" logon reply and
	 * the code the user entered. With redirects disabled, a 302 means the code was accepted and
	 * the method returns normally. A 200 reply carries a rejection status that is recorded and
	 * thrown, and other codes go to dealHttpStatus.
	 */
	public void validateMessageCode(String smsAuthToken , String smsCode) throws IOException , AgentSecurityException{
		AgentServiceURLs agentServiceURLs = AgentServiceURLs.get(context);
		HttpClient httpClient = HttpAgentHelper.get(context).getHttpClient();
		String url = agentServiceURLs.domainURL + "/xeai/login/sms/auth";
		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		postParams.add(new BasicNameValuePair("sms_auth_token", smsAuthToken));
		postParams.add(new BasicNameValuePair("sms_code", smsCode));
		
		try {
			HttpEntity entity = new UrlEncodedFormEntity(postParams, "UTF-8");
			HttpPost logonPost = new HttpPost(url);
			logonPost.setEntity(entity);
			
			HttpParams params = httpClient.getParams();
			// Same save, disable and restore of the shared redirect flag as in doPostLogon, so
			// that a 302 stays visible.
			boolean redirectable = (Boolean) params.getParameter(ClientPNames.HANDLE_REDIRECTS);
			params.setParameter(ClientPNames.HANDLE_REDIRECTS, false);
			HttpResponse response;
			try {
				response = httpClient.execute(logonPost);
			} finally {
				params.setParameter(ClientPNames.HANDLE_REDIRECTS, redirectable);
			}
			
			int statusCode = response.getStatusLine().getStatusCode();
			if(statusCode == 302){
				return ;	
			}
			if(statusCode == 200){
				final String result = IOUtils.toString(response.getEntity().getContent(), "UTF-8");
				@SuppressWarnings("unchecked")
				Map<String, String> map = JSONObject.parseObject(result, Map.class);
				String validateCode = map.get("status");
				LoginStatusMap.put(validateCode, map.get("message"));
				throw new AgentSecurityException(validateCode , "", "", map.get("message"));
			}else{
				NetUtils.dealHttpStatus(context, statusCode);
			}
		} catch (IOException e) {
			throw new IOException(context.getString(R.string.server_error));
		} 
		
		
	}
	
	/**
	 * Returns the server's active-application JSON as a string map on 200, or null when
	 * dealHttpStatus handles another code without throwing.
	 */
	public Map<String,String> getActiveApplication() throws IOException{
		AgentServiceURLs agentServiceURLs = AgentServiceURLs.get(context);
		HttpClient httpClient = HttpAgentHelper.get(context).getHttpClient();
		String url = agentServiceURLs.domainURL+"/eai/login_session/active_application";
		HttpGet get = NetUtils.buildHttpGet(url);
		HttpResponse response = null;
		Map<String , String> map = null;
		response = httpClient.execute(get);
		int statusCode = response.getStatusLine().getStatusCode();
		if(statusCode == 200){
			// No charset is passed here, so the body is decoded with the platform default, unlike
			// the UTF-8 reads elsewhere in this class.
			String result = IOUtils.toString(response.getEntity().getContent());
			@SuppressWarnings("unchecked")
			final Map<String , String> map2 = JSONObject.parseObject(result, Map.class);
			map = map2;
		} else {
			NetUtils.dealHttpStatus(context, statusCode);
		}
		return map;
	}
	
	/**
	 * Posts a login confirmation for the given token and login type, with no redirect override.
	 * Status "1" in the JSON reply is success and any other status is recorded and thrown. Non-200
	 * codes go to dealHttpStatus, and IOExceptions become the server-error text.
	 */
	public void doConfirmLogin(String token , String confirm , String loginType) throws IOException , AgentSecurityException {
		AgentServiceURLs agentServiceURLs = AgentServiceURLs.get(context);
		HttpClient httpClient = HttpAgentHelper.get(context).getHttpClient();
		String url = agentServiceURLs.domainURL + "/eai/login_session/mobile_validating";
		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		postParams.add(new BasicNameValuePair("token", token));
		postParams.add(new BasicNameValuePair("login_type", loginType));
		// The stored password of the logged user is sent only when confirm is "1".
		if("1".equals(confirm))
		    postParams.add(new BasicNameValuePair("pwd", getLoggedUser().getPassword()));
		postParams.add(new BasicNameValuePair("confirm", confirm));
		try {
			HttpEntity entity = new UrlEncodedFormEntity(postParams, "UTF-8");
			HttpPost logonPost = new HttpPost(url);
			logonPost.setEntity(entity);
			HttpResponse response = httpClient.execute(logonPost);
			int statusCode = response.getStatusLine().getStatusCode();
			if(statusCode == 200){
				final String result = IOUtils.toString(response.getEntity().getContent(), "UTF-8");
				@SuppressWarnings("unchecked")
				Map<String, String> map = JSONObject.parseObject(result, Map.class);
				String status = map.get("status");
				LoginStatusMap.put(status, map.get("message"));
				if(!"1".equals(status))
					throw new AgentSecurityException(status , "" , "" , map.get("message"));
			}else{
				NetUtils.dealHttpStatus(context, statusCode);
			}
		} catch (IOException e) {
			throw new IOException(context.getString(R.string.server_error));
		} 
		
	}

	/**
	 * Ends the server-side session: form logon calls the logout URL and returns its HTTP code,
	 * while basic and digest logon clear the installed credentials and return 200. The 404 default
	 * is returned when the form request fails, since errors are only logged, or when no auth type
	 * matches.
	 */
	protected int doLogout() {
		MobDitsConfig config = MobDitsConfig.get(context);
		int result = 404;
		if (config.agentAuthType == AgentAuthType.FORM_AUTH) {
			HttpAgentHelper helper = HttpAgentHelper.get(context);
			HttpGet logoutGet = new HttpGet(helper.formLogoutProviderURL);
			try {
				HttpResponse logoutReturnHRS = helper.getHttpClient().execute(logoutGet);
				result = logoutReturnHRS.getStatusLine().getStatusCode();
			} catch (Throwable e) {
				LogUtils.error(e.getMessage());
			}
		} else if (config.agentAuthType == AgentAuthType.BASIC_AUTH) {
			HttpAgentHelper.setBasicAuthenticationCredentials(context, null);
			result = 200;
		} else if (config.agentAuthType == AgentAuthType.DIGEST_AUTH) {
			HttpAgentHelper.setDigestAuthenticationCredentials(context, null);
			result = 200;
		}
		return result;
	}

	@Override
	public void userLogout() {
		synchronized (this) {
			if (isUserLogged()) {
				doLogout();
				beforeAgentLogout(loggedUser);
				afterAgentLogout(loggedUser);
				sendLogOutBroadCast();
			}
		}
	}
	
	/**
	 * 不发送退出广播
	 */
	public void userLogoutWithoutSendBroadCast() {
		synchronized (this) {
			if (isUserLogged()) {
				beforeAgentLogout(loggedUser);
				afterAgentLogout(loggedUser);
			}
		}
	}

	private void sendLogOutBroadCast() {
		Intent intent = new Intent();
		intent.setAction(LOGOUT_BROADCAST_INTENT);
		if (context != null) {
			// Setting the package limits delivery of the logout broadcast to receivers in this
			// application.
			intent.setPackage(context.getPackageName());
			context.sendBroadcast(intent);
		}
	}

	protected void beforeAgentLogout(User loggedUser) {
		//默认实现
	}

	/**
	 * Resets every user field in place, with staff type set to -1. Emptying the HttpClient cookie
	 * store and then syncing with removal wipes the WebView cookies and adds none back. A null
	 * lastAgentLoggedTime makes the next keep-alive re-post credentials.
	 */
	public void afterAgentLogout(User loggedUser) {
		loggedUser.setName(null);
		loggedUser.setUid(null);
		loggedUser.setLogged(false);
		loggedUser.setPassword(null);
		loggedUser.setRemembePwd(false);
		loggedUser.setDepartmentId(null);
		loggedUser.setDepartmentName(null);
		loggedUser.setStaffType(-1);
		loggedUser.setCorpId(null);
		loggedUser.setCorpName(null);
		loggedUser.setAuthCode(null);
		loggedUser.setPhonePlacae(null);
		loggedUser.setUserStatus(null);
		HttpAgentHelper.get(context).getCookieStore().clear();
		syncHttpClientCookieToWebView(true);
		lastAgentLoggedTime = null;
	}

	@Override
	public boolean isUserLogged() {
		// Both flags must hold: the user must be able to log on and must currently be marked as
		// logged.
		User user = getLoggedUser();
		return user.isLogonabled() && user.isLogged();
	}

	@Override
	public User getLoggedUser() {
		return loggedUser;
	}

	@Override
	public boolean isLoggedCookieValidity() throws IOException {
		return doValidateClientLogonCookie();
	}

	@Override
	public User logonAgent(String uid, String password) throws AgentSecurityException, IOException {
		return logonAgent(uid, password, true);
	}
	
	@Override
	public String keepAliveLogged() throws AgentSecurityException, IOException {
		synchronized (this) {
			boolean mustBeCheckAgentLogged = false;
			String statusCode = USER_STATUS_NORMALCODE;
			if(!ContextLogonManager.get(context).isUserLogged()){
				ContextLogonManager.get(context).restoreRememberedLoggedSession();
			}
			if (!isUserLogged()) {
				throw new AgentSecurityException("U_LOGIN" , "" ,"" ,"用户尚未登录");
			} 
			MobDitsConfig config = MobDitsConfig.get(context);
			// The difference is in milliseconds, so the configured timeout is compared as
			// milliseconds; a null timestamp always triggers the check.
			if (lastAgentLoggedTime == null || ((new Date().getTime() - lastAgentLoggedTime.getTime()) > config.agentFormLogonSessionTimeout)) {
				mustBeCheckAgentLogged = true;
			} 
			if (mustBeCheckAgentLogged) {
				User loggedUser = getLoggedUser();
				String userUid = loggedUser.getUid();
				String userPwd = loggedUser.getPassword();
				try {
					statusCode = doPostLogon(userUid, userPwd);
				} catch (AgentSecurityException e) {
					beforeAgentLogout(loggedUser);
					afterAgentLogout(loggedUser);
					sendLogOutBroadCast();
					throw e;
				}
				lastAgentLoggedTime = DateUtils.now();
				// After a successful re-post the new cookies are added to the WebView without
				// removing existing ones.
				syncHttpClientCookieToWebView(false);
			} 
			return statusCode;
		}

	}

	@Override
	public User logonAgent(String uid, String password, boolean remembePwd) throws AgentSecurityException, IOException {

		synchronized (this) {
			// Cleared before the request so that a failed logon, which throws before the fields
			// below are set, leaves password remembering off.
			loggedUser.setRemembePwd(false);
			// The user fields are updated only after doPostLogon returns; any exception leaves uid
			// and password as they were.
			final String userStatus = doPostLogon(uid, password);
			loggedUser.setUserStatus(userStatus);
			loggedUser.setUid(uid);
			loggedUser.setPassword(password);
			loggedUser.setRemembePwd(remembePwd);
			afterAgentLogon(loggedUser);
			return loggedUser;
		}
	}

	/**
	 * 同步cookie到webview中
	 * 
	 * @param removeOldCookies
	 *            是否要先移除webview中的老可用cookie
	 */
	protected void syncHttpClientCookieToWebView(boolean removeOldCookies) {
		synchronized (this) {
			// Copies each HttpClient cookie into the WebView CookieManager under the agent URL
			// built from the configured schema, host and port. A cookie named S with value v,
			// domain host.example and path / becomes "S=v; domain=host.example; path=/". The sync
			// call flushes the cookies to WebView storage.
			CookieStore cookieStore = HttpAgentHelper.get(context).getCookieStore();
			MobDitsConfig config = MobDitsConfig.get(context);
			String domainURL = StringUtils.buildURL(config.agentSchema, config.agentHost, config.agentPort, null);
			CookieManager cookieManager = CookieManager.getInstance();
			if(removeOldCookies){
				cookieManager.removeAllCookie();
			}
			List<Cookie> cookies = cookieStore.getCookies();
			for (int i = 0; i < cookies.size(); i++) {
				Cookie cookie = cookies.get(i);
				StringBuilder cookieContext = new StringBuilder(cookie.getName());
				cookieContext.append("=").append(cookie.getValue());
				cookieContext.append("; domain=").append(cookie.getDomain());
				cookieContext.append("; path=").append(cookie.getPath());
				cookieManager.setCookie(domainURL, cookieContext.toString());
			}
			CookieSyncManager.getInstance().sync();
		}
	}

	/**
	 * 子类可覆盖此函数
	 * 
	 * @param user
	 */
	protected void afterAgentLogon(User user) {
	}

	/**
	 * 加载登录用户的各属性信息
	 * 
	 * @param user
	 */
	public void afterLogonRegist(User user) {
		// Registers the device and user with the data provider and fills the user's profile from
		// the first data item of the reply. IMEI falls back to the MAC address when empty. The
		// reply must carry message code REGISTRESULT and data, or the Assert calls throw.
		AgentServiceURLs agentServiceURLs = AgentServiceURLs.get(context);
		HttpClient httpClient = HttpAgentHelper.get(context).getHttpClient();
		String uidInfoURL = agentServiceURLs.dataProviderPrefixURL + "/commons/client/registapp";
		String imei = MobileInfoUtils.getInstance(context).getIMEI();
		if (!StringUtils.hasText(imei)) {
			imei = MobileInfoUtils.getMac(context);
		}
		String packageName = context.getPackageName();
		int versionCode = AppUtils.getVersionCode(context);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("username", user.getUid()));
		params.add(new BasicNameValuePair("password", user.getPassword()));
		params.add(new BasicNameValuePair("phone-brand", MobileInfoUtils.getManufacturer()));
		params.add(new BasicNameValuePair("phone-model", MobileInfoUtils.getMobileModel()));
		params.add(new BasicNameValuePair("osversion", MobileInfoUtils.getOSVersion()));
		params.add(new BasicNameValuePair("phone-os", "android"));
		params.add(new BasicNameValuePair("IMEI", imei));
		params.add(new BasicNameValuePair("IMSI", MobileInfoUtils.getInstance(context).getIMSI()));
		params.add(new BasicNameValuePair("istrusted", "0"));
		params.add(new BasicNameValuePair("identifier", packageName));
		params.add(new BasicNameValuePair("nver", String.valueOf(versionCode)));
		try {
			// Staff type and corp id are captured before the update so that a change can be
			// detected afterwards.
			int oldStaffType = user.getStaffType();
			String oldCorpId = user.getCorpId();
			HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
			JsonMessageEntity userInfoMsg = NetUtils.getRemotePosyDataMessage(context, httpClient, entity, uidInfoURL);
			Assert.isTrue("REGISTRESULT".equals(userInfoMsg.getMessageCode()));
			Assert.isTrue(userInfoMsg.hasData());
			org.json.JSONObject infoItem = userInfoMsg.getDataItem(0);
			@SuppressWarnings("unchecked")
			Map<String, String> map = JSONObject.parseObject(infoItem.toString(), Map.class);
			user.setName(map.get("USERNAME"));
			user.setDepartmentId(map.get("UNITID"));
			user.setPhonePlacae(map.get("PHONEPLACE"));
			user.setDepartmentName(map.get("UNITNAME"));
			user.setAuthCode(map.get("AUTHCODE"));
			user.setCorpId(map.get("CORPID"));
			user.setCorpName(map.get("CORPNAME"));
			try{
				// An absent or non-numeric STAFFTYPE is ignored, leaving the previous staff type.
				int staffType = Integer.parseInt(map.get("STAFFTYPE"));
				user.setStaffType(staffType);
			}catch(Exception e){
				
			}
			
			// The stored contact data is deleted when the staff type changes, or when the corp id
			// changes while the previous staff type was not 1.
			if((oldStaffType != user.getStaffType()) || (oldStaffType != 1 && !user.getCorpId().equals(oldCorpId)))
				//工号属性变化后则需要清空数据库中的联系人存
				AgentDataDbHelper.get(context).deleteContactData(AgentDataDbHelper.get(context).getWritableDatabase());
			// Replaces the WebView cookies with the current session's cookies and stamps the logon
			// time, so keepAliveLogged will not re-post until the timeout passes.
			syncHttpClientCookieToWebView(true);
			lastAgentLoggedTime = DateUtils.now();
			// Stores the current version code under "needRegist_key" after a successful
			// registration.
			PreferenceUtils.getPreferences(context.getApplicationContext()).edit().putInt("needRegist_key", AppUtils.getVersionCode(context)).commit();
			
		} catch (Throwable e) {
			if (LogUtils.isDebugabled())
				LogUtils.debug("加载用户信息失败:" + e.getMessage(), e);
			e.printStackTrace();
			// Any failure during registration, including a failed Assert, is logged and rethrown
			// as IllegalArgumentException carrying the original message.
			throw new IllegalArgumentException(e.getMessage());
		}
	}
}
