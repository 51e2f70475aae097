package com.ixmelor.android.agents;

import android.content.Context;

import com.ixmelor.android.MobDitsConfig;
import com.ixmelor.android.utils.Assert;
import com.ixmelor.android.utils.StringUtils;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.client.CookieStore;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.AuthSchemes;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

/**
 * The one HTTP client shared by every agent request, with its cookie store, so the session cookie
 * of the logon reaches every later request.
 */
public class HttpAgentHelper {

	private static final int CONNECTION_TIMEOUT = 20000;
	private static final int SOCKET_TIMEOUT = 60000;
	private static final int MAX_CONNECTIONS = 20;

	private static HttpAgentHelper __INSTANCE__ = null;

	/**
	 * Cookie validation URL of the agent.
	 */
	public String authValidateURL;
	/**
	 * Logon form URL of the agent.
	 */
	public String formLogonProviderURL;
	/**
	 * Logout URL of the agent.
	 */
	public String formLogoutProviderURL;

	private final DefaultHttpClient httpClient;
	private final CookieStore cookieStore;
	private final String agentHost;
	private final int agentPort;

	private HttpAgentHelper(Context context) {
		MobDitsConfig config = MobDitsConfig.get(context);
		this.agentHost = config.agentHost;
		this.agentPort = config.agentPort;
		this.authValidateURL = StringUtils.buildURL(config.agentSchema, config.agentHost, config.agentPort,
				config.agentAuthValidateURL);
		this.formLogonProviderURL = StringUtils.buildURL(config.agentSchema, config.agentHost, config.agentPort,
				config.agentFormLogonProviderURL);
		this.formLogoutProviderURL = StringUtils.buildURL(config.agentSchema, config.agentHost, config.agentPort,
				config.agentFormLogoutProviderURL);

		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT);
		HttpProtocolParams.setContentCharset(params, "UTF-8");
		// Set explicitly: the logon code unboxes this parameter to restore it after a post that
		// must not follow the redirect.
		params.setParameter(ClientPNames.HANDLE_REDIRECTS, Boolean.TRUE);

		// A pooled manager, because the client is used by many tasks and threads at once.
		PoolingClientConnectionManager connectionManager = new PoolingClientConnectionManager();
		connectionManager.setMaxTotal(MAX_CONNECTIONS);
		connectionManager.setDefaultMaxPerRoute(MAX_CONNECTIONS);
		this.httpClient = new DefaultHttpClient(connectionManager, params);
		this.cookieStore = new BasicCookieStore();
		this.httpClient.setCookieStore(this.cookieStore);
		final long keepAlive = config.agentConnectionKeepAlive;
		this.httpClient.setKeepAliveStrategy(new ConnectionKeepAliveStrategy() {
			@Override
			public long getKeepAliveDuration(HttpResponse response, HttpContext context) {
				return keepAlive;
			}
		});
	}

	/**
	 * The shared instance, built from the agent configuration.
	 */
	public static HttpAgentHelper get(Context context) {
		Assert.notNull(context);
		synchronized (HttpAgentHelper.class) {
			if (__INSTANCE__ == null) {
				__INSTANCE__ = new HttpAgentHelper(context.getApplicationContext());
			}
		}
		return __INSTANCE__;
	}

	public HttpClient getHttpClient() {
		return this.httpClient;
	}

	public CookieStore getCookieStore() {
		return this.cookieStore;
	}

	/**
	 * Basic credentials for the agent host; null clears the credentials.
	 */
	public static void setBasicAuthenticationCredentials(Context context, Credentials credentials) {
		get(context).setCredentials(AuthSchemes.BASIC, credentials);
	}

	/**
	 * Digest credentials for the agent host; null clears the credentials.
	 */
	public static void setDigestAuthenticationCredentials(Context context, Credentials credentials) {
		get(context).setCredentials(AuthSchemes.DIGEST, credentials);
	}

	private void setCredentials(String scheme, Credentials credentials) {
		CredentialsProvider provider = this.httpClient.getCredentialsProvider();
		if (credentials == null) {
			provider.clear();
		} else {
			provider.setCredentials(new AuthScope(this.agentHost, this.agentPort, AuthScope.ANY_REALM, scheme),
					credentials);
		}
	}

}
