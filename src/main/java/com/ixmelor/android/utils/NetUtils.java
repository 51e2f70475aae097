package com.ixmelor.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.ixmelor.android.R;
import com.ixmelor.android.agents.JsonMessageEntity;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;

/**
 * Network state and the HTTP calls to the agent.
 */
public abstract class NetUtils {

	@SuppressWarnings("deprecation")
	public static boolean isNetworkAlive(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	@SuppressWarnings("deprecation")
	public static boolean isWifiAlive(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * Opens the system's wireless settings.
	 */
	public static void launchNetworkSetup(Context context) {
		Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/**
	 * A GET carrying the headers of the logon requests: JSON accepted, the WebView user agent.
	 */
	public static HttpGet buildHttpGet(String url) {
		HttpGet get = new HttpGet(url);
		get.addHeader("accept", "application/json");
		get.addHeader("user-agent", MobileInfoUtils.getUserAgent());
		return get;
	}

	/**
	 * A POST of the entity with the same headers as {@link #buildHttpGet(String)}.
	 */
	public static HttpPost buildHttpPost(String url, HttpEntity entity) {
		HttpPost post = new HttpPost(url);
		post.addHeader("accept", "application/json");
		post.addHeader("user-agent", MobileInfoUtils.getUserAgent());
		post.setEntity(entity);
		return post;
	}

	/**
	 * Executes the request, failing at once when no network is connected.
	 */
	public static HttpResponse executeRequest(Context context, HttpClient httpClient, HttpUriRequest request)
			throws IOException {
		if (!isNetworkAlive(context)) {
			throw new IOException(context.getString(R.string.mobdits_network_error_info));
		}
		return httpClient.execute(request);
	}

	/**
	 * Throws an IOException with the matching network_error message for any status outside
	 * 200-299; returns quietly otherwise.
	 */
	public static void dealHttpStatus(Context context, int statusCode) throws IOException {
		if (statusCode >= 200 && statusCode < 300) {
			return;
		}
		int messageId;
		if (statusCode == 400) {
			messageId = R.string.network_error_400;
		} else if (statusCode == 403) {
			messageId = R.string.network_error_403;
		} else if (statusCode == 404) {
			messageId = R.string.network_error_404;
		} else if (statusCode == 500) {
			messageId = R.string.network_error_500;
		} else if (statusCode == 503) {
			messageId = R.string.network_error_503;
		} else if (statusCode > 400 && statusCode < 500) {
			messageId = R.string.network_error_4xx;
		} else if (statusCode > 500 && statusCode < 600) {
			messageId = R.string.network_error_5xx;
		} else {
			messageId = R.string.server_error;
		}
		throw new IOException(context.getString(messageId) + " [" + statusCode + "]");
	}

	/**
	 * As {@link #dealHttpStatus(Context, int)}; on a failure the body is consumed first so the
	 * connection goes back to the pool. On success the body is left for the caller to read.
	 */
	public static void dealHttpStatus(Context context, HttpResponse response) throws IOException {
		int statusCode = response.getStatusLine().getStatusCode();
		if (statusCode < 200 || statusCode >= 300) {
			EntityUtils.consumeQuietly(response.getEntity());
		}
		dealHttpStatus(context, statusCode);
	}

	/**
	 * GETs a JSON message from the agent.
	 */
	public static JsonMessageEntity getRemoteDataMessage(Context context, HttpClient httpClient, String url)
			throws IOException {
		HttpResponse response = executeRequest(context, httpClient, buildHttpGet(url));
		return readDataMessage(context, response);
	}

	/**
	 * POSTs the entity and reads the JSON message the agent answers.
	 */
	public static JsonMessageEntity getRemotePosyDataMessage(Context context, HttpClient httpClient,
			HttpEntity entity, String url) throws IOException {
		HttpResponse response = executeRequest(context, httpClient, buildHttpPost(url, entity));
		return readDataMessage(context, response);
	}

	private static JsonMessageEntity readDataMessage(Context context, HttpResponse response) throws IOException {
		dealHttpStatus(context, response);
		InputStream in = response.getEntity().getContent();
		try {
			return new JsonMessageEntity(in);
		} catch (Exception e) {
			if (e instanceof IOException) {
				throw (IOException) e;
			}
			throw new IOException(e.getMessage(), e);
		} finally {
			IOUtils.closeQuietly(in);
		}
	}

}
