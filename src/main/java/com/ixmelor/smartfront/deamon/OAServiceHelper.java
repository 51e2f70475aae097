/*
 * Sends OA, CMS, document-search, favourite, contact, service-number and work-item requests to
 * remote HTTP services, and reports each outcome to a listener. Each public postX method calls one
 * request method inside a try block. It wraps either the returned value or the caught exception in
 * an OADeamonTaskResult tagged with an operation number, and passes that to postDataEvent, which
 * forwards it to the current OADeamonTaskListener. Most request methods build a URL from a base
 * (the agent data-provider prefix or one of three string-resource URLs) and resolve the logged-in
 * user through getUserId, which refreshes the session first. They send the request through the
 * shared HttpClient, check the status with NetUtils, and parse the body as XML with pull parsers
 * or as JSON with org.json or fastjson. Some calls also write favourites, service numbers or menus
 * to local tables.
 */
package com.ixmelor.smartfront.deamon;

import android.content.ContentValues;
import android.content.Context;

import com.ixmelor.android.MobDitsConfig;
import com.ixmelor.android.agents.AgentSecurityException;
import com.ixmelor.android.agents.AgentServiceURLs;
import com.ixmelor.android.agents.ContextLogonManager;
import com.ixmelor.android.agents.HttpAgentHelper;
import com.ixmelor.android.agents.JsonMessageEntity;
import com.ixmelor.android.agents.LocalDataMeta;
import com.ixmelor.android.agents.User;
import com.ixmelor.android.daemon.AttachmentsDirectoryHelper;
import com.ixmelor.android.db.AgentDataDbHelper;
import com.ixmelor.android.myentity.Document;
import com.ixmelor.android.utils.DbUtils;
import com.ixmelor.android.utils.FileUtils;
import com.ixmelor.android.utils.NetUtils;
import com.ixmelor.android.utils.StringUtils;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.chat.smack.Favourite;
import com.ixmelor.smartfront.chat.util.ChatDBHelper;
import com.ixmelor.smartfront.cms.CMSData;
import com.ixmelor.smartfront.contact.Employee;
import com.ixmelor.smartfront.contact.ProjectTeam;
import com.ixmelor.smartfront.contact.TeamMember;
import com.ixmelor.smartfront.contact.TeamMemberPage;
import com.ixmelor.smartfront.oa.workitem.resultBean.ResultBean;
import com.ixmelor.smartfront.oa.workitem.resultBean.WorkitemAppResult;
import com.ixmelor.smartfront.oa.workitem.resultBean.WorkitemCountResult;
import com.ixmelor.smartfront.oa.workitem.resultBean.WorkitemResultPage;
import com.ixmelor.smartfront.servicenumber.ServiceNumber;
import com.ixmelor.smartfront.servicenumber.ServiceNumberMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Every request here runs to completion on the calling thread, and transCommand also sleeps for
 * three seconds. Calling any post method from the main thread would therefore block it for the
 * whole network round trip.
 */
public class OAServiceHelper {

	/**
	 * Client from HttpAgentHelper, fetched once in the constructor and used by every request,
	 * including the raw HttpGet that getFile sends.
	 */
	private final HttpClient httpClient;
	private Context mContext;

	/**
	 * Element names matched by the four pull parsers below. TAG_COLUMN serves both parserWorkItem
	 * and parserSignature, and TAG_RETURN's text must be "OK" or parsing stops with an exception.
	 */
	public static final String TAG_ROOT = "root";
	public static final String TAG_COLUMNS = "columns";
	public static final String TAG_COLUMN = "column";
	public static final String TAG_ELEMENT = "element";
	public static final String TAG_FUNCTIONS = "functions";
	public static final String TAG_FUNCTION = "function";
	public static final String TAG_BODY = "bodies";
	public static final String TAG_RETURN = "returncode";
	public static final String TAG_TYPE = "type";
	public static final String TAG_FOLWID = "flowinstanceid";
	public static final String TAG_STEP = "step";
	public static final String TAG_PATCIPANTS = "participants";
	public static final String TAG_PATCIPANT = "participant";
	public static final String TAG_BRANCHES = "branches";
	public static final String TAG_BRANCH = "branch";
	public static final String TAG_PNAME = "pname";
	public static final String TAG_PID = "pid";
	public static final String TAG_BNAME = "bname";
	public static final String TAG_BID = "bid";
	public static final String TAG_IFEND = "ifend";

	/**
	 * Attribute names read from start tags by parserWorkItem, parserBranch, parserPaticipant and
	 * parserSignature.
	 */
	public static final String ATTR_NAME = "name";

	public static final String ATTR_ID = "id";

	public static final String ATTR_TYPE = "type";

	public static final String ATTR_VISIABLE = "visible";

	public static final String ATTR_RW = "rw";

	public static final String ATTR_SELECTION = "selection";
	public static final String ATTR_ENCODE = "encode";
	public static final String ATTR_EXTEND = "extend";

	public static final String SAVEDATA = "savedata";
	public static final String COMMIT = "commitworkitem";
	public static final String HISTORY = "gethistoryrecords";
	public static final String GETFILE = "getfile";
	public static final String NEXTBRANCHES = "getnextbranches";
	public static final String PARTICIPANT = "getparticipants";

	/**
	 * Chat database helper. It supplies the local favourite enable states and stores favourites,
	 * subscribed service numbers and service-number menus.
	 */
	private ChatDBHelper mDbHelper;

	/**
	 * Base URL from AgentServiceURLs, read once in the constructor. It prefixes the OA, CMS,
	 * user-info, log-upload, command, employee-search and friend-event endpoints.
	 */
	private String prefixURL = null;
	/**
	 * These base URLs come from their own string resources and do not follow AgentServiceURLs.
	 */
	private String favouritePrefixUrl;
	private String serviceNumberUrl;
	/**
	 * Page size for fetching favourite states. A total of 250 favourites is read as pages 1, 2 and
	 * 3 of 100 each.
	 */
	protected static final int FAVOURITE_PAGESIEZ = 100;

	/**
	 * Base for the task list, task count, task state update and app list endpoints, all of which
	 * expect a JSON body with a numeric returnCode.
	 */
	private String workitemUrl;

	/**
	 * Resolves the client and all four base URLs once. A helper built before the service URLs
	 * change keeps the values it read. The listener passed in may be null until setDataListener is
	 * called.
	 */
	public OAServiceHelper(Context context, OADeamonTaskListener listener) {

		super();
		this.httpClient = HttpAgentHelper.get(context).getHttpClient();
		AgentServiceURLs agentServiceURLs = AgentServiceURLs.get(context);
		prefixURL = agentServiceURLs.dataProviderPrefixURL;
		favouritePrefixUrl = context.getString(R.string.oa_favourite_service_url);
		serviceNumberUrl = context.getString(R.string.oa_service_number_url);
		workitemUrl = context.getString(R.string.oa_workitem_url);

		mContext = context;
		mDbHelper = ChatDBHelper.getInstant(mContext);
		mListener = listener;

	}

	/**
	 * Receives every result. While it is null, postDataEvent drops results without raising an
	 * error.
	 */
	private OADeamonTaskListener mListener;

	public void setDataListener(OADeamonTaskListener listener) {
		mListener = listener;
	}

	public OADeamonTaskListener getDataListener() {
		return mListener;
	}

	/**
	 * Refreshes the login session through ContextLogonManager. getUserId calls it before building
	 * a user URL, and uploadExceptionLog and transCommand call it directly because they send no
	 * user id.
	 */
	private void keepAlive() throws AgentSecurityException, IOException {
		ContextLogonManager.get(mContext).keepAliveLogged();
	}

	/**
	 * Operation 6. The state is echoed as the second id, so the listener can tell a done-item
	 * result (state 1) from a pending-item result for the same workItemId.
	 */
	public void postGetWorkItemDetails(String from, String workItemId,
			int state) {
		try {
			WorkItem w = getWorkItemDetails(from, workItemId, state);
			postDataEvent(new OADeamonTaskResult().setTaskComplete(w,
					workItemId, String.valueOf(state), 13, null, 6));
		} catch (Exception e) {
			postDataEvent(new OADeamonTaskResult().setTaskError(workItemId,
					String.valueOf(state), 14, e, 6));
		}
	}
	
	/**
	 * Operation 23. It returns the same WorkItem shape as the detail call, keyed by flow instance
	 * and column id.
	 */
	public void postGetColumndetail(String from,String instanceid,String columnid){
		try {
			
			WorkItem w = this.getColumndetail(from, instanceid, columnid);
			postDataEvent(new OADeamonTaskResult().setTaskComplete(w,
					instanceid, columnid, 13, null, 23));
			
		} catch (Exception e) {
			postDataEvent(new OADeamonTaskResult().setTaskError(instanceid,
					columnid, 14, e, 23));
		}
		
	}

	/**
	 * Operation 7. Only the flow instance id is echoed, because history is per flow rather than
	 * per work item.
	 */
	public void postGetHistoryRecords(String from, String flowInstanceId) {
		try {
			WorkItem w = getHistoryRecords(from, flowInstanceId);
			postDataEvent(new OADeamonTaskResult().setTaskComplete(w,
					flowInstanceId, 13, 7));
		} catch (Exception e) {
			postDataEvent(new OADeamonTaskResult().setTaskError(flowInstanceId,
					14, e, 7));
		}
	}

	/**
	 * Catches Throwable rather than Exception, so even an Error raised while parsing the branch
	 * XML becomes an operation-9 error result instead of escaping the caller.
	 */
	public void postGetNextBranches(String from, String workItemId,
			String branchId) {
		try {
			List<Branches> brs = getNextBranches(from, workItemId,
					branchId);
			postDataEvent(new OADeamonTaskResult().setTaskComplete(brs,
					workItemId, branchId, 13, null, 9));
		} catch (Throwable e) {
			e.printStackTrace();
			postDataEvent(new OADeamonTaskResult().setTaskError(workItemId,
					branchId, 14, e, 9));
		}
	}

	/**
	 * Operation 11. Like the branch call, it catches Throwable so that any parse failure reaches
	 * the listener.
	 */
	public void postGetParticipants(String from, String workItemId,
			String branch) {
		try {
			Participants pts = getParticipants(from, workItemId, branch);
			postDataEvent(new OADeamonTaskResult().setTaskComplete(pts,
					workItemId, branch, 13, null, 11));
		} catch (Throwable e) {
			postDataEvent(new OADeamonTaskResult().setTaskError(workItemId,
					branch, 14, e, 11));
		}
	}

	/**
	 * Operation 8. A successful save carries no data, only the work item id. Any reply body other
	 * than "OK" arrives as an error.
	 */
	public void postSaveData(String from, String workItemId, String xml) {
		try {
			saveDate(from, workItemId, xml);
			postDataEvent(new OADeamonTaskResult().setTaskComplete(null,
					workItemId, 13, 8));
		} catch (Throwable e) {
			postDataEvent(new OADeamonTaskResult().setTaskError(workItemId, 14,
					e, 8));
		}
	}

	/**
	 * Operation 10. The branch and participant list are sent as given, so the caller must build
	 * plist in the format the server expects.
	 */
	public void postCommitWorkItem(String from, String workItemId,
			String branch, String plist) {
		try {
			commitWorkItem(from, workItemId, branch, plist);
			postDataEvent(new OADeamonTaskResult().setTaskComplete(null,
					workItemId, 13, 10));
		} catch (Throwable e) {
			postDataEvent(new OADeamonTaskResult().setTaskError(workItemId, 14,
					e, 10));
		}
	}

	/**
	 * Operation 12. While getFile is copying bytes, it posts progress results with the same
	 * operation number before this completion or error result.
	 */
	public void postGetFile(String from, String configId, String fileId,
			String fileName) {
		try {
			getFile(from, configId, fileId, fileName);
			// Both results carry the file id as id2, the key the task was posted under; success
			// also reports the file name.
			postDataEvent(new OADeamonTaskResult().setTaskComplete(null,
					configId, fileId, 13, fileName, 12));
		} catch (Throwable e) {
			postDataEvent(new OADeamonTaskResult().setTaskError(configId,
					fileId, 14, e, 12));
		}
	}

	/**
	 * Operation 13. A null mincmsid is sent as "0" by queryCMSItem.
	 */
	public void postQueryCMSItem(String fid, int page, String criteria,
			String mincmsid) {
		try {

			List<CMSData> datas = queryCMSItem(fid, page, criteria, mincmsid);
			postDataEvent(new OADeamonTaskResult().setTaskComplete(datas, fid,
					13, 13));

		} catch (Exception e) {
			postDataEvent(new OADeamonTaskResult().setTaskError(fid, 14, e, 13));
		}

	}

	/**
	 * Operation 19. The channel id is the result key, and pageId is passed through as the page
	 * number.
	 */
	public void postQueryNcmsDoc(int type, String channelId, String pageId,
			String content) {
		try {

			List<Document> docs = queryNCMSDoc(type, channelId, pageId, content);
			postDataEvent(new OADeamonTaskResult().setTaskComplete(docs,
					channelId, 13, 19));

		} catch (Exception e) {
			postDataEvent(new OADeamonTaskResult().setTaskError(channelId, 14,
					e, 19));
		}
	}

	/**
	 * Operation 14, keyed by the signature style.
	 */
	public void postGetSignature(String style, String from) {
		try {
			Signature signature = getSignature(style, from);
			postDataEvent(new OADeamonTaskResult().setTaskComplete(signature,
					style, 13, 14));
		} catch (Exception e) {
			postDataEvent(new OADeamonTaskResult().setTaskError(style, 14, e,
					14));
		}
	}

	/**
	 * Operation 15. The result has no id because only one password change applies to the logged-in
	 * user.
	 */
	public void postChangePassword(String oldPwd, String newPwd) {
		try {
			changePassword(oldPwd, newPwd);
			postDataEvent(new OADeamonTaskResult().setTaskComplete(null, null,
					13, 15));
		} catch (Exception e) {
			postDataEvent(new OADeamonTaskResult().setTaskError(null, 14, e, 15));
		}
	}

	/**
	 * Operation 16, also keyed by nothing. All four phone and address fields are sent in the same
	 * request.
	 */
	public void postUpdateUserInfo(String mobile, String telephone,
			String shortPhone, String officeAddress) {
		try {
			updateUserInfo(mobile, telephone, shortPhone, officeAddress);
			postDataEvent(new OADeamonTaskResult().setTaskComplete(null, null,
					13, 16));
		} catch (Exception e) {
			postDataEvent(new OADeamonTaskResult().setTaskError(null, 14, e, 16));
		}
	}

	/**
	 * Operation 17. The raw JsonMessageEntity is handed to the listener unparsed.
	 */
	public void postGetUserInfo(String userid) {
		try {
			JsonMessageEntity entity = getUserInfo(userid);
			postDataEvent(new OADeamonTaskResult().setTaskComplete(entity,
					userid, 13, 17));
		} catch (Exception e) {
			postDataEvent(new OADeamonTaskResult().setTaskError(userid, 14, e,
					17));
		}
	}

	/**
	 * Operation 18. The whole log text is echoed as the result id.
	 */
	public void postUploadExceptionLogs(String logs) {
		try {
			uploadExceptionLog(logs);
			postDataEvent(new OADeamonTaskResult().setTaskComplete(null, logs,
					13, 18));
		} catch (Exception e) {
			postDataEvent(new OADeamonTaskResult().setTaskError(logs, 14, e, 18));
		}
	}

	public void postTransCommand(String command) {
		try {
			transCommand(command);
			postDataEvent(new OADeamonTaskResult().setTaskComplete(null,
					command, 13, 20));
		} catch (Exception e) {
			postDataEvent(new OADeamonTaskResult()
					.setTaskError(command, 14, e, 20));
		}
	}

	/**
	 * Operation 21, keyed by the favourite's message id. The local favourite table is updated
	 * before the completion result is posted.
	 */
	public void postCommitFavouriteInfo(Favourite f) {
		try {
			commitFavouriteInfo(f);
			postDataEvent(new OADeamonTaskResult().setTaskComplete(null,
					f.getmID(), 13, 21));
		} catch (Exception e) {
			postDataEvent(new OADeamonTaskResult().setTaskError(f.getmID(), 14,
					e, 21));
		}
	}

	/**
	 * Operation 22 completes with the remote total count. Before that, getfavortieinfo(List) may
	 * post one or more operation-22 data-changed events as new favourites are stored.
	 */
	public void postGetFavouriteInfo() {
		try {
			int totalCount = getfavortieinfo();
			postDataEvent(new OADeamonTaskResult().setTaskComplete(totalCount,
					null, 13, 22));
		} catch (Exception e) {
			postDataEvent(new OADeamonTaskResult().setTaskError(null, 14, e, 22));
		}
	}

	/**
	 * Operation 24. The search key is echoed so that a stale result can be matched to the query
	 * that produced it.
	 */
	public void postSearchEmployee(String searchKey) {
		try {
			List<Employee> searchResultList = searchEmployee(searchKey);
			postDataEvent(new OADeamonTaskResult().setTaskComplete(
					searchResultList, searchKey, 13, 24));
		} catch (Exception e) {
			postDataEvent(new OADeamonTaskResult().setTaskError(searchKey, 14,
					e, 24));
		}
	}

	/**
	 * The four friend actions differ only in path and parameter name: request and delete send the
	 * id as "receiverid", while reject and agree send it as "rid".
	 */
	public void postRequestFriend(String receiverId) {
		try {
			friendEvent("request", receiverId, "receiverid");
			postDataEvent(new OADeamonTaskResult().setTaskComplete(null,
					receiverId, 13, 25));
		} catch (Exception e) {
			postDataEvent(new OADeamonTaskResult().setTaskError(receiverId, 14,
					e, 25));
		}
	}

	public void postRejectFriend(String receiverId) {
		try {
			friendEvent("reject", receiverId, "rid");
			postDataEvent(new OADeamonTaskResult().setTaskComplete(null,
					receiverId, 13, 26));
		} catch (Exception e) {
			postDataEvent(new OADeamonTaskResult().setTaskError(receiverId, 14,
					e, 26));
		}
	}

	public void postAgreeFriend(String receiverId) {
		try {
			friendEvent("agree", receiverId, "rid");
			postDataEvent(new OADeamonTaskResult().setTaskComplete(null,
					receiverId, 13, 27));
		} catch (Exception e) {
			postDataEvent(new OADeamonTaskResult().setTaskError(receiverId, 14,
					e, 27));
		}
	}

	public void postDeleteFriend(String receiverId) {
		try {
			friendEvent("delete", receiverId, "receiverid");
			postDataEvent(new OADeamonTaskResult().setTaskComplete(null,
					receiverId, 13, 28));
		} catch (Exception e) {
			postDataEvent(new OADeamonTaskResult().setTaskError(receiverId, 14,
					e, 28));
		}
	}

	/**
	 * Operation 29. A server code of "9" completes with a null list rather than an error.
	 */
	public void postGetProjectTeam(String teamId, String uid) {
		try {
			List<ProjectTeam> result = getProjectTeam(teamId, uid);
			postDataEvent(new OADeamonTaskResult().setTaskComplete(result, teamId,
					13, 29));
		} catch (Exception e) {
			postDataEvent(new OADeamonTaskResult().setTaskError(teamId, 13, e, 29));
		}
	}

	/**
	 * Operation 30. Page and page size are strings placed directly into the URL path.
	 */
	public void postGetTeamMember(String teamId, String page, String pagesize) {
		try {
			TeamMemberPage result = getTeamMember(teamId, page, pagesize);
			postDataEvent(new OADeamonTaskResult().setTaskComplete(result,
					teamId, 13, 30));
		} catch (Exception e) {
			postDataEvent(new OADeamonTaskResult().setTaskError(teamId, 13, e,
					30));
		}
	}

	/**
	 * Operation 31. Members are filtered by their index initial on the server.
	 */
	public void postQueryTeamMember(String teamId, String indexInitial) {
		try {
			TeamMemberPage result = queryTeamMember(teamId, indexInitial);
			postDataEvent(new OADeamonTaskResult().setTaskComplete(result,
					teamId, 13, 31));
		} catch (Exception e) {
			postDataEvent(new OADeamonTaskResult().setTaskError(teamId, 13, e,
					31));
		}
	}

	/**
	 * Operation 32. Type 0 without a search key lists every service number the user can subscribe
	 * to.
	 */
	public void postGetAllSubscribableServiceNumber() {
		try {
			List<ServiceNumber> result = getServiceNumber(0);
			postDataEvent(new OADeamonTaskResult().setTaskComplete(result, "",
					13, 32));
		} catch (Exception e) {
			postDataEvent(new OADeamonTaskResult().setTaskError(null, 13, e, 32));
		}
	}

	/**
	 * Operation 33. Uses the same endpoint as the full list, with the encoded search key appended
	 * as an extra path segment.
	 */
	public void postSearchSubscribableServiceNumber(String searchKey) {
		try {
			List<ServiceNumber> result = getServiceNumber(0, searchKey);
			postDataEvent(new OADeamonTaskResult().setTaskComplete(result, "",
					13, 33));
		} catch (Exception e) {
			postDataEvent(new OADeamonTaskResult().setTaskError(null, 13, e, 33));
		}
	}

	/**
	 * Operation 35. Type 1 selects the subscribed list, and a non-empty result is also cached
	 * through mDbHelper.
	 */
	public void postGetSubscribedServiceNumber() {
		try {
			List<ServiceNumber> result = getServiceNumber(1);
			postDataEvent(new OADeamonTaskResult().setTaskComplete(result, "",
					13, 35));
		} catch (Exception e) {
			postDataEvent(new OADeamonTaskResult().setTaskError(null, 13, e, 35));
		}
	}

	/**
	 * Operation 34. Subscribe and unsubscribe share subscribServiceNumer, which is switched by the
	 * boolean.
	 */
	public void postSubscribeServiceNumber(String serviceNumberId) {
		try {
			subscribServiceNumer(serviceNumberId, true);
			postDataEvent(new OADeamonTaskResult().setTaskComplete(null,
					serviceNumberId, 13, 34));
		} catch (Exception e) {
			postDataEvent(new OADeamonTaskResult().setTaskError(serviceNumberId,
					13, e, 34));
		}
	}

	public void postUnSubscribeServiceNumber(String serviceNumberId) {
		try {
			subscribServiceNumer(serviceNumberId, false);
			postDataEvent(new OADeamonTaskResult().setTaskComplete(null,
					serviceNumberId, 13, 36));
		} catch (Exception e) {
			postDataEvent(new OADeamonTaskResult().setTaskError(serviceNumberId,
					13, e, 36));
		}
	}

	/**
	 * Operation 37. A non-empty menu list is cached locally before the result is posted.
	 */
	public void postGetServiceNumberMenu(String serviceNumberId) {
		try {
			List<ServiceNumberMenu> result = getServiceNumberMenu(serviceNumberId);
			postDataEvent(new OADeamonTaskResult().setTaskComplete(result,
					serviceNumberId, 13, 37));
		} catch (Exception e) {
			postDataEvent(new OADeamonTaskResult().setTaskError(serviceNumberId,
					13, e, 37));
		}
	}

	/**
	 * Operation 38. Empty filter strings are left out of the query string by getWorkitems.
	 */
	public void postGetWorkitems(int type, int pageNumber, int pageSize,
			String from, String startTime, String endTime, String title) {
		try {
			WorkitemResultPage result = getWorkitems(type, pageNumber, pageSize,
					from, startTime, endTime, title);
			postDataEvent(new OADeamonTaskResult().setTaskComplete(result, "",
					13, 38));
		} catch (Exception e) {
			postDataEvent(new OADeamonTaskResult().setTaskError(null, 13, e, 38));
		}
	}

	/**
	 * Operation 39. It counts only state-1 tasks.
	 */
	public void postGetWorkitemCount() {
		try {
			int result = getWorkitemCount();
			postDataEvent(new OADeamonTaskResult().setTaskComplete(result, "",
					13, 39));
		} catch (Exception e) {
			postDataEvent(new OADeamonTaskResult().setTaskError(null, 13, e, 39));
		}
	}

	/**
	 * Operation 40. The work item is marked with state "2" and the current time.
	 */
	public void postUpdateWorkitemState(String workitemId, String system) {
		try {
			updateWorkitemState(workitemId, system);
			postDataEvent(new OADeamonTaskResult().setTaskComplete(null,
					workitemId, 13, 40));
		} catch (Exception e) {
			postDataEvent(new OADeamonTaskResult().setTaskError(workitemId, 13,
					e, 40));
		}
	}

	/**
	 * Operation 41. The app list is fetched without a user id.
	 */
	public void postGetWorkitemApps() {
		try {
			WorkitemAppResult result = getWorkitemAppList();
			postDataEvent(new OADeamonTaskResult().setTaskComplete(result, "",
					13, 41));
		} catch (Exception e) {
			postDataEvent(new OADeamonTaskResult().setTaskError(null, 13, e, 41));
		}
	}

	/**
	 * 保存数据
	 */
	public void saveDate(String from, String workItemId, String xml)
			throws Exception {
		// Sends a form POST, then requires the plain-text reply to be exactly "OK". A reply of
		// "OK\n" or any error text fails, and the text is put into the IllegalStateException
		// message.
		String tmpFileURL = prefixURL + "/users/oa/saveData";
		String uid = this.getUserId();

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userid", uid));
		params.add(new BasicNameValuePair("from", from));
		params.add(new BasicNameValuePair("workitemid", workItemId));
		params.add(new BasicNameValuePair("savexml", xml));

		// Encodes the fields as UTF-8 form data, so the XML payload can contain non-ASCII
		// characters.
		HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
		HttpPost request = NetUtils.buildHttpPost(tmpFileURL, entity);
		HttpResponse response = NetUtils.executeRequest(mContext, httpClient,
				request);
		NetUtils.dealHttpStatus(mContext, response);
		// Reads and consumes the whole response entity. The comparison below is case-sensitive.
		String r = EntityUtils.toString(response.getEntity());
		if (!"OK".equals(r)) {
			throw new IllegalStateException("保存失败:" + r);
		}

	}

	/**
	 * 提交
	 */
	public void commitWorkItem(String from, String workItemId, String branch,
			String plist) throws Exception {
		// Same reply contract as saveDate: the branch and participant list are posted as form
		// fields, and any reply other than "OK" is an error.
		String tmpFileURL = prefixURL + "/users/oa/commitWorkItem";
		String uid = this.getUserId();

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userid", uid));
		params.add(new BasicNameValuePair("from", from));
		params.add(new BasicNameValuePair("workitemid", workItemId));
		params.add(new BasicNameValuePair("branchid", branch));
		params.add(new BasicNameValuePair("plist", plist));
		HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
		HttpPost request = NetUtils.buildHttpPost(tmpFileURL, entity);
		HttpResponse response = NetUtils.executeRequest(mContext, httpClient,
				request);

		NetUtils.dealHttpStatus(mContext, response);
		String r = EntityUtils.toString(response.getEntity());
		if (!"OK".equals(r)) {
			throw new IllegalStateException("提交失败:" + r);
		}
	}

	/**
	 * 获取文件，先写入 .tmp 文件，下载完成后再改名
	 * 
	 * @param fileId
	 *            文件ID
	 * @param name
	 *            文件全名
	 */
	public void getFile(String from, String configId, String fileId,
			String name) throws Exception {

		String uid = this.getUserId();
		// configId is URL-encoded here before it is used both in the URL and for the local
		// attachment name. A config id "a b" therefore becomes "a+b" in both places.
		configId = URLEncoder.encode(configId, "utf-8");
		fileId = URLEncoder.encode(fileId, "utf-8");
		String tmpFileURL = prefixURL + "/users/" + uid + "/oa/" + from
				+ "/getFile/" + configId + "/" + fileId;
		// Attachments for this call are placed under the Remind data area.
		AttachmentsDirectoryHelper helper = AttachmentsDirectoryHelper.get(
				mContext, LocalDataMeta.Remind);

		OutputStream osm = null;
		HttpGet dg = new HttpGet(tmpFileURL);
		HttpResponse dr = NetUtils.executeRequest(mContext, httpClient, dg);

		NetUtils.dealHttpStatus(mContext, dr);
		InputStream ism = dr.getEntity().getContent();
		long hasReadLength = 0;
		// HttpEntity reports a negative length when the server sends no Content-Length. In that
		// case every progress event carries that negative total.
		long totalLength = dr.getEntity().getContentLength();
		String zipFileName = helper.getAttachmentFileName(configId, name);
		File tmpZipFinishedFile = new File(zipFileName);

		// Bytes go to a ".tmp" sibling first, so the final name only appears once the copy has
		// finished.
		File tmpZipCachedFile = new File(zipFileName + ".tmp");
		try {
			osm = new FileOutputStream(tmpZipCachedFile);
			int DownloadBufferLength = DefaultBufferSize;
			int readLength = 0;

			byte[] cache = new byte[DownloadBufferLength];

			// Reads up to 1024 bytes at a time and posts a progress event after each chunk. For
			// 2500 bytes with full reads, the events report 1024, 2048 and 2500. A read returning
			// -1 at end of stream ends the loop.
			do {
				readLength = ism.read(cache, 0, DownloadBufferLength);

				if (readLength <= 0) {
					break;
				}
				osm.write(cache, 0, readLength);
				hasReadLength += readLength;

				postDataEvent(new OADeamonTaskResult().setTaskProgressing(
						hasReadLength, totalLength, 12));
			} while (true);

			// Clears whatever is at the final path, whether a directory or a file, before the
			// temporary file is moved onto it.
			if (tmpZipFinishedFile.exists()) {
				if (tmpZipFinishedFile.isDirectory()) {
					FileUtils.deleteDirectory(tmpZipFinishedFile);
				} else {
					FileUtils.deleteQuietly(tmpZipFinishedFile);
				}
			}
			FileUtils.moveFile(tmpZipCachedFile, tmpZipFinishedFile);

			IOUtils.closeQuietly(ism);

			IOUtils.closeQuietly(osm);

		} catch (IOException ex) {
			IOUtils.closeQuietly(ism);

			IOUtils.closeQuietly(osm);

			if (tmpZipCachedFile != null) {
				FileUtils.deleteQuietly(tmpZipCachedFile);
			}

			throw new IOException("文件读写异常");
		}

	}

	/**
	 * 获取流程数据
	 * 
	 * @param state
	 *            1 表示获取已办工作项详情
	 */
	private WorkItem getWorkItemDetails(String from, String workItemId, int state)
			throws Exception {
		// State 1 selects the getWorkedItemDetails endpoint, and any other value selects
		// getWorkItemDetails. For example, uid u1, from "x" and state 1 give
		// prefix/users/u1/oa/x/getWorkedItemDetails/<encoded id>.
		String uid = this.getUserId();
		workItemId = URLEncoder.encode(workItemId, "utf-8");
		String removerpath = "/getWorkItemDetails/";
		if (state == 1) {
			removerpath = "/getWorkedItemDetails/";
		}
		String url = prefixURL + "/users/" + uid + "/oa/" + from + removerpath
				+ workItemId;
		System.out.println(url);
		HttpGet get = NetUtils.buildHttpGet(url);
		HttpResponse response = NetUtils.executeRequest(mContext, httpClient,
				get);
		NetUtils.dealHttpStatus(mContext, response);
		InputStream in = response.getEntity().getContent();
		// parserWorkItem reads the whole body into memory, closes the stream and returns null if
		// the XML has no root element.
		return parserWorkItem(in);
	}

	/**
	 * 获取一条流程的历史记录
	 */
	private WorkItem getHistoryRecords(String from, String flowInstanceId)
			throws Exception {
		String uid = this.getUserId();
		// Only the flow instance id is encoded; from and the user id go into the path as they are.
		flowInstanceId = URLEncoder.encode(flowInstanceId, "utf-8");

		String url = prefixURL + "/users/" + uid + "/oa/" + from
				+ "/getHistoryRecords/" + flowInstanceId;
		HttpGet get = NetUtils.buildHttpGet(url);
		HttpResponse response = NetUtils.executeRequest(mContext, httpClient,
				get);
		NetUtils.dealHttpStatus(mContext, response);
		InputStream in = response.getEntity().getContent();
		return parserWorkItem(in);
	}
	
	
	/**
	 * 获取某一栏目的详情
	 */
	private WorkItem getColumndetail(String from, String flowinstanceid,String columnId)
			throws Exception {
		String uid = this.getUserId();
		// Both ids are encoded separately so that each stays within a single path segment.
		flowinstanceid = URLEncoder.encode(flowinstanceid, "utf-8");
		columnId = URLEncoder.encode(columnId,"utf-8");

		String url = prefixURL + "/users/" + uid + "/oa/" + from
				+ "/getColumnDetail/" + flowinstanceid+"/"+columnId;
		HttpGet get = NetUtils.buildHttpGet(url);
		HttpResponse response = NetUtils.executeRequest(mContext, httpClient,
				get);
		NetUtils.dealHttpStatus(mContext, response);
		InputStream in = response.getEntity().getContent();
		return parserWorkItem(in);
	}

	/**
	 * 获取下步流程
	 */
	private List<Branches> getNextBranches(String from, String workItemId,
			String branchId) throws Exception {
		String uid = this.getUserId();
		workItemId = URLEncoder.encode(workItemId, "utf-8");
		// The branch id becomes the last path segment, after the encoded work item id.
		branchId = URLEncoder.encode(branchId, "utf-8");
		String url = prefixURL + "/users/" + uid + "/oa/" + from
				+ "/getNextBranches/" + workItemId + "/" + branchId;
		HttpGet get = NetUtils.buildHttpGet(url);
		HttpResponse response = NetUtils.executeRequest(mContext, httpClient,
				get);
		NetUtils.dealHttpStatus(mContext, response);
		InputStream in = response.getEntity().getContent();
		return parserBranch(in);
	}

	/**
	 * 获取参与者
	 */
	private Participants getParticipants(String from, String workItemId,
			String branch) throws Exception {
		String uid = this.getUserId();
		workItemId = URLEncoder.encode(workItemId, "utf-8");
		// The selected branch is encoded and becomes the last path segment.
		branch = URLEncoder.encode(branch, "utf-8");
		String url = prefixURL + "/users/" + uid + "/oa/" + from
				+ "/getParticipants/" + workItemId + "/" + branch;
		HttpGet get = NetUtils.buildHttpGet(url);
		HttpResponse response = NetUtils.executeRequest(mContext, httpClient,
				get);
		NetUtils.dealHttpStatus(mContext, response);
		InputStream in = response.getEntity().getContent();
		return parserPaticipant(in);
	}

	private List<CMSData> queryCMSItem(String fid, int page, String criteria,
			String mincmsid) throws Exception {
		// Posts the query as a UTF-8 form to the CMS endpoint and maps each JSON data item onto a
		// CMSData.
		String url = prefixURL + "/commons/cms/queryCMSItem";
		String userid = this.getUserId();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userid", userid));
		params.add(new BasicNameValuePair("fid", fid));
		params.add(new BasicNameValuePair("page", String.valueOf(page)));
		params.add(new BasicNameValuePair("criteria", criteria));
		// The server receives "0" when no minimum CMS id is given.
		params.add(new BasicNameValuePair("mincmsid", mincmsid == null ? "0" : mincmsid));
		HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
		HttpPost post = NetUtils.buildHttpPost(url, entity);
		HttpResponse response = NetUtils.executeRequest(mContext, httpClient,
				post);
		NetUtils.dealHttpStatus(mContext, response);
		InputStream ism = response.getEntity().getContent();

		// JsonMessageEntity parses the stream. getDataCount and getDataItem then walk its data
		// items by index.
		JsonMessageEntity resultMsgEntity = new JsonMessageEntity(ism);
		int count = resultMsgEntity.getDataCount();
		List<CMSData> datas = new ArrayList<CMSData>();
		CMSData obj;
		for (int i = 0; i < count; i++) {
			JSONObject data = resultMsgEntity.getDataItem(i);
			// Null items are skipped. An item without a TID key stops the loop with break, so no
			// later items are read, even valid ones.
			if (data == null) {
				continue;
			}
			if (!(data.names().length() > 0 && data.has("TID"))) {
				break;
			}

			// 按字段名反射调用 setter 填充 CMSData
			Class cmsClazz = CMSData.class;
			Field[] fs = cmsClazz.getDeclaredFields();

			Method method;
			obj = new CMSData();
			// The raw JSON text is stored and the object is added to the list before any field is
			// filled, so an item keeps its place even if every setter fails.
			obj.setDataItem(data.toString());
			datas.add(obj);
			for (int j = 0; j < fs.length; j++) {
				Field f = fs[j];
				String name = f.getName();
				String vls = null;
				try {
					// A missing key makes getString throw. The exception is printed and vls stays
					// null, so the field is skipped.
					vls = data.getString(name.toUpperCase());
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				if (!StringUtils.hasText(vls)) {
					continue;
				}
				String upCase = name.substring(0, 1).toUpperCase();
				String methodName = "set" + upCase + name.substring(1);
				try {
					method = cmsClazz.getMethod(methodName, f.getType());
					// int fields are parsed with Integer.parseInt, and a non-numeric value such as
					// "abc" throws. The error is caught below and the field keeps its default.
					// Other field types get the string itself.
					if (f.getType() == int.class) {
						method.invoke(obj, Integer.parseInt(vls));
					} else {
						method.invoke(obj, vls);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}

		return datas;
	}

	private List<Document> queryNCMSDoc(int type, String channelId,
			String pageIndex, String content) throws Exception {
		
		// The page size is fixed at 20, and starttime and endtime are always added with null
		// values.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("type", String.valueOf(type)));
		params.add(new BasicNameValuePair("channelid", channelId));
		params.add(new BasicNameValuePair("pagesize", "20"));
		params.add(new BasicNameValuePair("page", pageIndex));
		params.add(new BasicNameValuePair("starttime", null));
		params.add(new BasicNameValuePair("endtime", null));
		params.add(new BasicNameValuePair("content", content));

		MobDitsConfig config = MobDitsConfig.get(mContext);
		// Builds the URI from MobDitsConfig's schema, host and port rather than prefixURL, with
		// the parameters formatted as a UTF-8 query string.
		URI uri = URIUtils.createURI(config.agentSchema, config.agentHost, config.agentPort, "dcloud/doc-cloud-service/search",
				URLEncodedUtils.format(params, "UTF-8"), null);
		
		String url = uri.toString();
		System.out.println(url);
		HttpGet get = NetUtils.buildHttpGet(url);
		HttpResponse response = NetUtils.executeRequest(mContext, httpClient,
				get);
		// Checks only the numeric status code, using NetUtils' int overload instead of the
		// response overload used elsewhere.
		NetUtils.dealHttpStatus(mContext, response.getStatusLine().getStatusCode());
		InputStream inputStream = response.getEntity().getContent();
		return getQueryDocs(inputStream);
	}

	/**
	 * Reads the whole body, then builds one Document per "paper" element. The list is created at
	 * START_DOCUMENT and each document is added at its closing tag.
	 */
	private List<Document> getQueryDocs(InputStream in) {
		XmlPullParser parser;
		try {
			parser = XmlPullParserFactory.newInstance().newPullParser();
			String xml = IOUtils.toString(in);
			parser.setInput(new StringReader(xml));
			IOUtils.closeQuietly(in);
			List<Document> docs = null;

			Document doc = null;
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					docs = new ArrayList<Document>();
					break;
				case XmlPullParser.START_TAG:

					String preTag = parser.getName();
					if ("return-code".equals(preTag)) {
					} else if ("paperlist".equals(preTag)) {
					} else if ("paper".equals(preTag)) {
						doc = new Document();
					} else if ("paperid".equals(preTag)) {
						// Advancing onto the text node here means the loop's own next() then lands
						// on the field's end tag. For an empty field, such as an empty url
						// element, next() already returns the end tag and the setter receives
						// null.
						eventType = parser.next();
						doc.setPageId(parser.getText());
					} else if ("channelid".equals(preTag)) {
						eventType = parser.next();
						doc.setChannelId(parser.getText());
					} else if ("title".equals(preTag)) {
						eventType = parser.next();
						doc.setTitl(parser.getText());
					} else if ("time".equals(preTag)) {
						eventType = parser.next();
						doc.setCrtm(parser.getText());
					} else if ("url".equals(preTag)) {
						eventType = parser.next();
						doc.setUrl(parser.getText());
					}
					break;
				case XmlPullParser.END_TAG:
					// A finished document is added only when its paper element closes. Fields read
					// outside any paper have no document to land on.
					if (parser.getName().equals("paper")) {
						docs.add(doc);
						doc = null;
					}
					break;
				}
				eventType = parser.next();
			}
			return docs;

		} catch (Exception e) {
			// Any failure while reading or parsing, including a null document, is wrapped in one
			// IllegalStateException carrying the cause.
			throw new IllegalStateException("解析出错", e);
		}
	}

	/**
	 * 获取签章
	 */
	private Signature getSignature(String style, String from) throws Exception {
		// getUserId also refreshes the session before the request. The style is placed into the
		// path unencoded.
		String userId = getUserId();
		String url = prefixURL + "/users/" + userId + "/oa/" + from
				+ "/getSignature/" + style;
		HttpGet get = NetUtils.buildHttpGet(url);
		HttpResponse response = NetUtils.executeRequest(mContext, httpClient,
				get);

		NetUtils.dealHttpStatus(mContext, response);
		return parserSignature(response.getEntity().getContent());
	}

	private void changePassword(String oldPwd, String newPwd) throws Exception {
		// Both passwords are sent as UTF-8 form fields. Any reply other than exactly "OK" becomes
		// the exception message.
		String url = prefixURL + "/users/userinfo/changePassword";
		String userid = this.getUserId();
		List<NameValuePair> np = new ArrayList<NameValuePair>();
		np.add(new BasicNameValuePair("userid", userid));
		np.add(new BasicNameValuePair("oldPwd", oldPwd));
		np.add(new BasicNameValuePair("newPwd", newPwd));
		HttpEntity entity = new UrlEncodedFormEntity(np, "UTF-8");
		HttpPost post = NetUtils.buildHttpPost(url, entity);
		HttpResponse response = NetUtils.executeRequest(mContext, httpClient,
				post);
		NetUtils.dealHttpStatus(mContext, response);
		String rm = IOUtils.toString(response.getEntity().getContent());
		if (!"OK".equals(rm)) {
			throw new IllegalStateException(rm);
		}

	}

	private void updateUserInfo(String mobile, String telephone,
			String shortPhone, String officeAddress) throws Exception {
		// Sends all four contact fields together, so a null argument is sent as a field with no
		// value. The reply must be exactly "OK".
		String url = prefixURL + "/users/userinfo/update";
		String userid = this.getUserId();
		List<NameValuePair> np = new ArrayList<NameValuePair>();
		np.add(new BasicNameValuePair("userid", userid));
		np.add(new BasicNameValuePair("mobile", mobile));
		np.add(new BasicNameValuePair("shortPhone", shortPhone));
		np.add(new BasicNameValuePair("telephone", telephone));
		np.add(new BasicNameValuePair("officeAddress", officeAddress));
		HttpEntity entity = new UrlEncodedFormEntity(np, "UTF-8");
		HttpPost post = NetUtils.buildHttpPost(url, entity);
		HttpResponse response = NetUtils.executeRequest(mContext, httpClient,
				post);
		NetUtils.dealHttpStatus(mContext, response);
		String rm = IOUtils.toString(response.getEntity().getContent());
		if (!"OK".equals(rm)) {
			throw new IllegalStateException(rm);
		}

	}

	private JsonMessageEntity getUserInfo(String userid) throws Exception {
		// Takes the user id from the caller instead of getUserId, so no keep-alive or login check
		// happens before this request.
		String url = prefixURL + "/users/" + userid + "/userinfo";
		HttpGet get = NetUtils.buildHttpGet(url);
		HttpResponse response = NetUtils.executeRequest(mContext, httpClient,
				get);
		NetUtils.dealHttpStatus(mContext, response);
		InputStream in = response.getEntity().getContent();
		return new JsonMessageEntity(in);
	}

	private void uploadExceptionLog(String clientlog) throws Exception {
		// Refreshed here because this request carries no user id and so does not pass through
		// getUserId.
		keepAlive();
		String url = prefixURL + "/commons/clientlog/upload";

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The app id is hardcoded as "android", and the log text is sent as a single form field.
		params.add(new BasicNameValuePair("appsid", "android"));
		params.add(new BasicNameValuePair("clientlog", clientlog));
		HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
		HttpPost request = NetUtils.buildHttpPost(url, entity);

		HttpResponse response = NetUtils.executeRequest(mContext, httpClient,
				request);
		NetUtils.dealHttpStatus(mContext, response);
		String r = IOUtils.toString(response.getEntity().getContent());
		if (!"OK".equals(r)) {
			throw new IllegalStateException(r);
		}
	}

	private void transCommand(String command) throws Exception {
		keepAlive();
		// Waits three seconds after the session refresh before posting, which blocks the calling
		// thread for that time.
		Thread.sleep(3000);
		String url = prefixURL + "/users/thirdapp/sendObjectUrl";
		// The command string is posted as the raw UTF-8 body, not as a form field.
		HttpEntity entity = new StringEntity(command, "UTF-8");
		HttpPost post = NetUtils.buildHttpPost(url, entity);
		HttpResponse response = NetUtils.executeRequest(mContext, httpClient,
				post);
		String status = String.valueOf(response.getStatusLine().getStatusCode());
		NetUtils.dealHttpStatus(mContext, response);
		String r = IOUtils.toString(response.getEntity().getContent());
		String code;
		String msg = "数据出错";
		// Expects JSON with resultcode and resultinfo. If the body is not JSON or either key is
		// missing, the error becomes "500:" plus the default message. A reply of
		// {"resultcode":"404","resultinfo":"x"} fails with "404:x".
		try {
			JSONObject json = new JSONObject(r);
			code = json.getString("resultcode");
			msg = json.getString("resultinfo");
		} catch (Exception e) {
			code = "500";
			throw new IllegalStateException(code+":"+msg);
		}

		if (!"200".equals(code)) {
			throw new IllegalStateException(code+":"+msg);
		}

	}

	private void commitFavouriteInfo(Favourite favourite) throws Exception {
		String url = favouritePrefixUrl + "/personspace/mobile/favortieinfo";
		// The content is inserted unquoted, so getMessage must already be valid JSON text. For
		// example, "\"hi\"" with type "text" yields {"content":"hi","msg_type":"text"}. The
		// combined text is then sent as a string field, not as a nested object.
		String message = "{\"content\":" + favourite.getMessage()
				+ ",\"msg_type\":\"" + favourite.getMessgaeType() + "\"}";
		JSONObject requestJsonObject = new JSONObject();
		String uid = this.getUserId();
		requestJsonObject.put("uid", uid);
		requestJsonObject.put("ssource", "MOBILE");
		requestJsonObject.put("message", message);
		requestJsonObject.put("messagetype", favourite.getMessgaeType());
		requestJsonObject.put("opertype", favourite.getOpertype());
		requestJsonObject.put("mid", favourite.getmID());
		requestJsonObject.put("ctime", favourite.getcTime());

		HttpEntity entity = new StringEntity(requestJsonObject.toString(),
				"UTF-8");
		((StringEntity) entity).setContentType("application/json");
		HttpPost post = NetUtils.buildHttpPost(url, entity);
		post.addHeader("Content-type", "application/json");
		HttpResponse response = NetUtils.executeRequest(mContext, httpClient,
				post);
		NetUtils.dealHttpStatus(mContext, response);
		String r = EntityUtils.toString(response.getEntity());
		JSONObject rJson = new JSONObject(r);
		String code = rJson.getString("code");
		// The favourite service signals success with code "0". Otherwise its msg text becomes the
		// exception message.
		if (!("0").equals(code)) {
			String msg = rJson.getString("msg");
			throw new IllegalStateException("提交失败:" + msg);
		}

		JSONArray datas = rJson.getJSONArray("datas");
		for (int i = 0; i < datas.length(); i++) {
			String id = datas.getString(i);
			ContentValues vls = new ContentValues();
			vls.put("MID", id);
			// Each returned id is marked in T_IM_FAVORITE by MID. Operation type "A" enables the
			// row, any other type disables it, and STATUS is set to 1 in both cases.
			if ("A".equals(favourite.getOpertype())) {
				vls.put("ENABLED", 1);
				vls.put("STATUS", 1);
			} else {
				vls.put("ENABLED", 0);
				vls.put("STATUS", 1);
			}

			DbUtils.updateDataToTableByKeyValue(
					AgentDataDbHelper.get(mContext).getWritableDatabase(),
					"T_IM_FAVORITE", "MID", vls);
		}

	}

	private int getfavortieinfo() throws Exception {
		// The first request asks for page 1 with a page size of 1, only to learn totalcount.
		String url = favouritePrefixUrl + "/personspace/mobile/getfavortieinfostate/"+this.getUserId()+"/1/1";

		HttpGet request = NetUtils.buildHttpGet(url);

		HttpResponse response = NetUtils.executeRequest(mContext, httpClient,
				request);
		NetUtils.dealHttpStatus(mContext, response);
		String r = EntityUtils.toString(response.getEntity());
		JSONObject rJson = new JSONObject(r);
		String code = rJson.getString("code");
		int totalCount;
		if (!("0").equals(code)) {
			String msg = rJson.getString("msg");
			throw new IllegalStateException("获取收藏失败:" + msg);
		}

		totalCount = rJson.getInt("totalcount");
		int pid = 1;
		// Requests pages until the start offset passes the total. With a total of 250, pages 1 to
		// 3 are fetched, and at pid 4 the offset 300 reaches 250 and stops the loop. A total of 0
		// fetches nothing.
		while (totalCount > 0) {
			if ((pid - 1) * FAVOURITE_PAGESIEZ >= totalCount) {
				break;
			}
			getfavortieinfo(pid++);
		}
		return totalCount;
	}

	/**
	 * Reconciles one page of remote favourite states against the local enable map, then fetches
	 * full details only for ids that are not yet stored locally.
	 */
	private void getfavortieinfo(int pid) throws Exception {
		String url = favouritePrefixUrl
				+ "/personspace/mobile/getfavortieinfostate/"+this.getUserId()+"/"+pid+"/"+FAVOURITE_PAGESIEZ;

		HttpGet request = NetUtils.buildHttpGet(url);
		HttpResponse response = NetUtils.executeRequest(mContext, httpClient,
				request);
		NetUtils.dealHttpStatus(mContext, response);
		String r = EntityUtils.toString(response.getEntity());
		JSONObject rJson = new JSONObject(r);
		String code = rJson.getString("code");
		if (!("0").equals(code)) {
			String msg = rJson.getString("msg");
			throw new IllegalStateException("获取收藏失败:" + msg);
		}
		JSONArray datas = rJson.getJSONArray("datas");
		String mid;
		String state;
		JSONObject dataObj;
		List<String> ids = new ArrayList<String>();
		Map<String, Integer> localStates = mDbHelper.getFavouriteEnable();
		for (int i = 0; i < datas.length(); i++) {
			dataObj = datas.getJSONObject(i);
			mid = dataObj.getString("mid");
			state = dataObj.getString("state");

			// A known id whose remote state is "N" while local ENABLED is 1 is disabled locally. A
			// known id with "Y" is left as it is.
			if (localStates.containsKey(mid)) {
				if ("N".equals(state) && localStates.get(mid) == 1) {
					ContentValues vls = new ContentValues();
					vls.put("MID", mid);
					vls.put("ENABLED", 0);
					DbUtils.updateDataToTableByKeyValue(
							AgentDataDbHelper.get(mContext)
									.getWritableDatabase(), "T_IM_FAVORITE",
							"MID", vls);
				}
			} else if ("Y".equals(state)) {
				ids.add(mid);
			}
		}

		if (ids.size() > 0) {
			this.getfavortieinfo(ids);
		}

	}

	private void getfavortieinfo(List<String> ids) throws Exception {
		String url = favouritePrefixUrl
				+ "/personspace/mobile/getfavortieinfo";
		// Joins the ids with commas, so ["a","b","c"] is sent as "a,b,c" in the mids field.
		StringBuffer sb = new StringBuffer();
		boolean isLappend = false;
		for (String id : ids) {
			if (isLappend) {
				sb.append(",");
			}
			sb.append(id);
			isLappend = true;
		}

		JSONObject requestJsonObject = new JSONObject();
		String uid = this.getUserId();
		requestJsonObject.put("uid", uid);
		requestJsonObject.put("mids", sb.toString());

		HttpEntity entity = new StringEntity(requestJsonObject.toString(),
				"UTF-8");
		((StringEntity) entity).setContentType("application/json");
		HttpPost post = NetUtils.buildHttpPost(url, entity);
		post.addHeader("Content-type", "application/json");
		HttpResponse response = NetUtils.executeRequest(mContext, httpClient,
				post);
		NetUtils.dealHttpStatus(mContext, response);
		String r = EntityUtils.toString(response.getEntity());
		JSONObject rJson = new JSONObject(r);
		String code = rJson.getString("code");
		if (!("0").equals(code)) {
			String msg = rJson.getString("msg");
			throw new IllegalStateException("获取收藏失败:" + msg);
		}

		JSONArray datas = rJson.getJSONArray("datas");
		JSONObject json;
		String mid;
		String m;
		JSONObject msg;
		String content;
		String msg_type;
		String ctime;
		String enabledstr;
		int entabled;
		Favourite f;
		for (int i = 0; i < datas.length(); i++) {
			json = datas.getJSONObject(i);
			mid = json.getString("mid");
			m = json.getString("message");
			// Each entry's message is itself a JSON string holding content and msg_type, so it is
			// parsed a second time.
			msg = new JSONObject(m);
			content = msg.getString("content");
			msg_type = msg.getString("msg_type");
			ctime = json.getString("ctime");
			enabledstr = json.getString("state");
			// A remote state of "Y" maps to enabled 1, and any other value maps to 0.
			if ("Y".equals(enabledstr)) {
				entabled = 1;
			} else {
				entabled = 0;
			}
			// The new Favourite gets an empty string for its fifth argument and 1 for its last
			// before it is inserted through the chat database helper.
			f = new Favourite(mid, content, msg_type, ctime, "", entabled, 1);
			mDbHelper.insertIMFavorite(f);
		}
		// Posts one operation-22 data-changed event for each page that stored new favourites,
		// ahead of the final completion result.
		postDataEvent(new OADeamonTaskResult().setDataAddOrUpdate(null, 22));

	}

	/**
	 * Spaces become "%20" because URLEncoder turns them into "+", so "li ming" is sent as
	 * "li%20ming". The reply is parsed directly as a JSON array of Employee, with no result code
	 * to check.
	 */
	private List<Employee> searchEmployee(String searchKey) throws Exception {
		// searchKey is URL-encoded as a single path segment before it is appended.
		String url = prefixURL + "/commons/baseemployee/search/"
				+ URLEncoder.encode(searchKey, "utf-8").replace("+", "%20");
		HttpGet request = NetUtils.buildHttpGet(url);

		HttpResponse response = NetUtils.executeRequest(mContext, httpClient,
				request);
		NetUtils.dealHttpStatus(mContext, response);
		String rm = IOUtils.toString(response.getEntity().getContent());
		List<Employee> searchResultList = com.alibaba.fastjson.JSONArray.parseArray(rm,
				Employee.class);
		return searchResultList;
	}

	private void friendEvent(String event, String id, String idname)
			throws Exception {
		// The event name becomes the last path segment, and the id is sent as one form field under
		// the given parameter name.
		String url = prefixURL + "/commons/contactfriendevent/" + event;

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(idname, id));
		HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
		HttpPost post = NetUtils.buildHttpPost(url, entity);
		HttpResponse response = NetUtils.executeRequest(mContext, httpClient,
				post);
		NetUtils.dealHttpStatus(mContext, response);
		String rm = IOUtils.toString(response.getEntity().getContent());
		ContactfriendeventResult result = com.alibaba.fastjson.JSONObject.parseObject(rm,
				ContactfriendeventResult.class);
		// The JSON reply is mapped onto ContactfriendeventResult, and only a resultCode of "200"
		// counts as success.
		if (!"200".equals(result.resultCode)) {
			throw new IllegalStateException(result.resultInfo);
		}
	}

	private List<ProjectTeam> getProjectTeam(String teamId, String uid)
			throws Exception {
		// The user id comes from the caller, not getUserId, so the session is not refreshed first.
		String url = favouritePrefixUrl + "/projectteam/teamsbyuid/" + uid
				+ "/" + teamId;

		HttpGet request = NetUtils.buildHttpGet(url);
		HttpResponse response = NetUtils.executeRequest(mContext, httpClient,
				request);
		NetUtils.dealHttpStatus(mContext, response);
		String rm = IOUtils.toString(response.getEntity().getContent());
		com.alibaba.fastjson.JSONObject result = com.alibaba.fastjson.JSONObject.parseObject(rm);
		String code = result.getString("code");
		List<ProjectTeam> projectTeams;
		// Code "0" parses datas into the list, and code "9" returns null. Any other code throws
		// with the text chosen by getMsg.
		if ("0".equals(code)) {
			projectTeams = com.alibaba.fastjson.JSONArray.parseArray(result.getString("datas"),
					ProjectTeam.class);
		} else if ("9".equals(code)) {
			projectTeams = null;
		} else {
			String msg = getMsg(result, code);
			throw new IllegalStateException(msg);
		}
		return projectTeams;
	}

	private TeamMemberPage getTeamMember(String teamId, String page,
			String pagesize) throws Exception {
		String url = favouritePrefixUrl + "/projectteam/mobile/persons/"
				+ teamId + "/" + page + "/" + pagesize;

		HttpGet request = NetUtils.buildHttpGet(url);
		HttpResponse response = NetUtils.executeRequest(mContext, httpClient,
				request);
		NetUtils.dealHttpStatus(mContext, response);
		String rm = IOUtils.toString(response.getEntity().getContent());
		com.alibaba.fastjson.JSONObject result = com.alibaba.fastjson.JSONObject.parseObject(rm);
		String code = result.getString("code");
		TeamMemberPage memberPage;
		// On code "0" the page carries both the member list and pagertotal. On code "9" it is an
		// empty TeamMemberPage with neither set.
		if ("0".equals(code)) {
			int pagerTotal = result.getInteger("pagertotal");
			List<TeamMember> teamMemberList = com.alibaba.fastjson.JSONArray.parseArray(
					result.getString("datas"), TeamMember.class);
			memberPage = new TeamMemberPage();
			memberPage.setTotalCount(pagerTotal);
			memberPage.setTeamMembers(teamMemberList);
		} else if ("9".equals(code)) {
			memberPage = new TeamMemberPage();
		} else {
			String msg = getMsg(result, code);
			throw new IllegalStateException(msg);
		}
		return memberPage;
	}

	private TeamMemberPage queryTeamMember(String teamId, String indexInitial)
			throws Exception {
		String uid = getUserId();
		String url = favouritePrefixUrl + "/projectteam/mobile/getpersons/"
				+ uid + "/" + teamId + "/" + indexInitial;

		HttpGet request = NetUtils.buildHttpGet(url);
		HttpResponse response = NetUtils.executeRequest(mContext, httpClient,
				request);
		NetUtils.dealHttpStatus(mContext, response);
		String rm = IOUtils.toString(response.getEntity().getContent());
		com.alibaba.fastjson.JSONObject result = com.alibaba.fastjson.JSONObject.parseObject(rm);
		String code = result.getString("code");
		TeamMemberPage memberPage;
		// Unlike getTeamMember, a successful reply sets only the member list; no total count is
		// read.
		if ("0".equals(code)) {
			List<TeamMember> teamMemberList = com.alibaba.fastjson.JSONArray.parseArray(
					result.getString("datas"), TeamMember.class);
			memberPage = new TeamMemberPage();
			memberPage.setTeamMembers(teamMemberList);
		} else if ("9".equals(code)) {
			memberPage = new TeamMemberPage();
		} else {
			String msg = getMsg(result, code);
			throw new IllegalStateException(msg);
		}
		return memberPage;
	}

	private List<ServiceNumber> getServiceNumber(int type, String... name)
			throws Exception {
		String url;
		// Type 1 reads the subscribed list. Any other type searches what the user can subscribe
		// to, and an optional name is appended, so "a b" gives ".../search/a%20b".
		if (type == 1) {
			url = serviceNumberUrl + "/" + getUserId()
					+ "/subscriptionandadministration";
		} else {
			url = serviceNumberUrl + "/" + getUserId()
					+ "/all/cansubscribe/search";
			if (name.length > 0) {
				url += "/" + URLEncoder.encode(name[0], "utf-8").replace("+", "%20");
			}
		}

		HttpGet request = NetUtils.buildHttpGet(url);
		HttpResponse response = NetUtils.executeRequest(mContext, httpClient,
				request);
		NetUtils.dealHttpStatus(mContext, response);
		String rm = IOUtils.toString(response.getEntity().getContent());
		com.alibaba.fastjson.JSONObject result = com.alibaba.fastjson.JSONObject.parseObject(rm);
		String code = result.getString("resultcode");
		// Service-number endpoints report success as resultcode "200". Any other code throws
		// IllegalArgumentException with resultinfo.
		if (!"200".equals(code)) {
			throw new IllegalArgumentException(result.getString("resultinfo"));
		}
		List<ServiceNumber> serviceNumbers = com.alibaba.fastjson.JSONArray.parseArray(
				result.getString("data"), ServiceNumber.class);
		// Only a non-empty subscribed list is written locally. A search result or an empty list
		// writes nothing.
		if (type == 1 && serviceNumbers != null && serviceNumbers.size() > 0) {
			mDbHelper.saveServiceNumber(serviceNumbers);
		}
		return serviceNumbers;
	}

	private void subscribServiceNumer(String serviceId, boolean subscrib)
			throws Exception {
		String type = "subscribe";
		if (!subscrib) {
			type = "unsubscribe";
		}
		// The action and the service id are both path segments. The POST body is an empty form.
		String url = serviceNumberUrl + "/" + getUserId() + "/" + type + "/"
				+ serviceId;

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
		HttpPost post = NetUtils.buildHttpPost(url, entity);

		HttpResponse response = NetUtils.executeRequest(mContext, httpClient,
				post);
		NetUtils.dealHttpStatus(mContext, response);
		String rm = IOUtils.toString(response.getEntity().getContent());
		com.alibaba.fastjson.JSONObject result = com.alibaba.fastjson.JSONObject.parseObject(rm);
		String code = result.getString("resultcode");
		if (!"200".equals(code)) {
			throw new IllegalArgumentException(result.getString("resultinfo"));
		}
	}

	private List<ServiceNumberMenu> getServiceNumberMenu(String serviceNumberId)
			throws Exception {
		String url = serviceNumberUrl + "/" + getUserId() + "/retrive/"
				+ serviceNumberId + "/mobilemenu";

		HttpGet request = NetUtils.buildHttpGet(url);
		HttpResponse response = NetUtils.executeRequest(mContext, httpClient,
				request);
		NetUtils.dealHttpStatus(mContext, response);
		String rm = IOUtils.toString(response.getEntity().getContent());
		com.alibaba.fastjson.JSONObject result = com.alibaba.fastjson.JSONObject.parseObject(rm);
		String code = result.getString("resultcode");
		if (!"200".equals(code)) {
			throw new IllegalArgumentException(result.getString("resultinfo"));
		}
		List<ServiceNumberMenu> menus = com.alibaba.fastjson.JSONArray.parseArray(
				result.getString("data"), ServiceNumberMenu.class);
		// Only a non-empty menu list is passed to mDbHelper for local storage.
		if (menus != null && menus.size() > 0) {
			mDbHelper.saveServiceNumberMenu(menus);
		}
		return menus;
	}

	private WorkitemResultPage getWorkitems(int type, int pageNumber,
			int pageSize, String from, String startTime, String endTime,
			String title) throws Exception {
		// For type 1, page 2 and size 20 this gives
		// ".../<uid>/task?state=1&$pageNumber=2&$pageSize=20", before any optional filters are
		// added.
		String url = workitemUrl + "/" + getUserId() + "/task?state=" + type
				+ "&$pageNumber=" + pageNumber + "&$pageSize=" + pageSize;
		// from, startTime and endTime are appended as they are, while title is URL-encoded.
		// Filters that are null or have no text are left out.
		if (StringUtils.hasText(from)) {
			url += "&from=" + from;
		}
		if (StringUtils.hasText(startTime)) {
			url += "&startTime=" + startTime;
		}
		if (StringUtils.hasText(endTime)) {
			url += "&endTime=" + endTime;
		}
		if (StringUtils.hasText(title)) {
			url += "&title=" + URLEncoder.encode(title, "utf-8");
		}

		HttpGet request = NetUtils.buildHttpGet(url);
		HttpResponse response = NetUtils.executeRequest(mContext, httpClient,
				request);
		NetUtils.dealHttpStatus(mContext, response);
		String rm = IOUtils.toString(response.getEntity().getContent());
		WorkitemResultPage result = com.alibaba.fastjson.JSONObject.parseObject(rm,
				WorkitemResultPage.class);
		// The JSON body is mapped onto WorkitemResultPage, and any returnCode other than 200
		// throws with returnMsg.
		if (200 != result.returnCode) {
			throw new IllegalArgumentException(result.returnMsg);
		}
		return result;
	}

	private int getWorkitemCount() throws Exception {
		// Asks only for the count of state-1 tasks, which is read from the result field.
		String url = workitemUrl + "/" + getUserId()
				+ "/task?state=1&$count=onlycount";

		HttpGet request = NetUtils.buildHttpGet(url);
		HttpResponse response = NetUtils.executeRequest(mContext, httpClient,
				request);
		NetUtils.dealHttpStatus(mContext, response);
		String rm = IOUtils.toString(response.getEntity().getContent());
		WorkitemCountResult result = com.alibaba.fastjson.JSONObject.parseObject(rm,
				WorkitemCountResult.class);
		if (200 != result.returnCode) {
			throw new IllegalArgumentException(result.returnMsg);
		}
		return result.result;
	}

	public void updateWorkitemState(String workitemId, String system)
			throws Exception {
		// The task id goes inside parentheses in the path, for example ".../<uid>/task(42)".
		String url = workitemUrl + "/" + getUserId() + "/task(" + workitemId
				+ ")";
		JSONObject requestJsonObject = new JSONObject();
		requestJsonObject.put("state", "2");
		requestJsonObject.put("system", system);
		// dealTime is the current time in milliseconds, sent as a string, and the state is always
		// "2".
		long time = System.currentTimeMillis();
		requestJsonObject.put("dealTime", String.valueOf(time));

		HttpEntity entity = new StringEntity(requestJsonObject.toString(),
				"UTF-8");
		((StringEntity) entity).setContentType("application/json");
		HttpPost post = NetUtils.buildHttpPost(url, entity);
		post.addHeader("Content-type", "application/json");

		HttpResponse response = NetUtils.executeRequest(mContext, httpClient,
				post);
		NetUtils.dealHttpStatus(mContext, response);
		String rm = IOUtils.toString(response.getEntity().getContent());
		System.out.println(rm);
		ResultBean result = com.alibaba.fastjson.JSONObject.parseObject(rm, ResultBean.class);
		if (200 != result.returnCode) {
			throw new IllegalArgumentException(result.returnMsg);
		}
	}

	public WorkitemAppResult getWorkitemAppList() throws Exception {
		// Built from workitemUrl alone, so neither getUserId nor the session refresh is involved.
		String url = workitemUrl + "/app";

		HttpGet request = NetUtils.buildHttpGet(url);
		HttpResponse response = NetUtils.executeRequest(mContext, httpClient,
				request);
		NetUtils.dealHttpStatus(mContext, response);
		String rm = IOUtils.toString(response.getEntity().getContent());
		WorkitemAppResult result = com.alibaba.fastjson.JSONObject.parseObject(rm,
				WorkitemAppResult.class);
		if (200 != result.returnCode) {
			throw new IllegalArgumentException(result.returnMsg);
		}
		return result;
	}

	// 获取返回信息
	private String getMsg(com.alibaba.fastjson.JSONObject result, String code)
			throws Exception {
		// Codes "-1", "-2" and "9" replace the server's msg with fixed text. Any other code
		// returns the server's msg, which may be null.
		String msg = result.getString("msg");
		if ("-1".equals(code)) {
			msg = "系统异常";
		} else if ("-2".equals(code)) {
			msg = "无权限调用";
		} else if ("9".equals(code)) {
			msg = "没有数据";
		}
		return msg;
	}

	private String getUserId() throws Exception {
		// Refreshes the session before reading the logged user. When no user is logged in, the
		// calling request fails with IllegalStateException before any URL is built.
		keepAlive();
		User user = ContextLogonManager.get(mContext).getLoggedUser();
		if (!user.isLogged()) {
			throw new IllegalStateException("无用户登陆");
		}

		return user.getUid();
	}

	/**
	 * 解析签章
	 */
	private Signature parserSignature(InputStream in) throws IOException {
		// A column start tag creates the Signature and records its encode attribute. Text read
		// while that column is the open tag becomes the encoded string. Returns null when no
		// column appears, and a later column replaces an earlier one.
		XmlPullParser parser;
		try {
			parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(new StringReader(IOUtils.toString(in)));
			IOUtils.closeQuietly(in);
			Signature signature = null;
			String preTag = null;
			while (XmlPullParser.END_DOCUMENT != parser.getEventType()) {
				if (XmlPullParser.START_TAG == parser.getEventType()) {
					String tag = preTag = parser.getName();
					if (TAG_COLUMN.equals(tag)) {
						signature = new Signature();
						String encode = parser.getAttributeValue(null,
								ATTR_ENCODE);
						signature.setEncode(encode);
					}
				} else if (XmlPullParser.END_TAG == parser.getEventType()) {
					// Clearing preTag on every end tag keeps whitespace between elements from
					// being attributed to the last opened tag.
					preTag = null;
				} else if (XmlPullParser.TEXT == parser.getEventType()) {
					String text = parser.getText();
					if (preTag != null) {
						if (TAG_COLUMN.equals(preTag)) {
							signature.setEncodeString(text);
						}
					}
				}

				try {
					parser.next();
				} catch (IOException e) {
					throw new IOException("xml解析出错");
				}

			}
			return signature;

		} catch (XmlPullParserException e) {
			throw new IllegalStateException("xml解析出错", e);
		}
	}

	/**
	 * 解析分支
	 */
	private List<Branches> parserBranch(InputStream in) throws IOException {

		// Each branches element adds a new Branches, with its selection and name, to the result.
		// Every branch element is appended to the most recent branches list, and bid, bname and
		// ifend text fill the current branch.
		List<Branches> resultList = new ArrayList<Branches>();
		try {
			XmlPullParser parser = XmlPullParserFactory.newInstance()
					.newPullParser();
			String xml = IOUtils.toString(in);
			IOUtils.closeQuietly(in);
			parser.setInput(new StringReader(xml));

			List<Branches.Branche> brancheList = null;
			Branches branches;
			Branches.Branche branche = null;
			String preTag = null;
			while (XmlPullParser.END_DOCUMENT != parser.getEventType()) {
				if (XmlPullParser.START_TAG == parser.getEventType()) {
					String tag = preTag = parser.getName();
					if (TAG_BRANCHES.equals(tag)) {
						branches = new Branches();
						branches.setSelection(parser.getAttributeValue(null,
								ATTR_SELECTION));
						branches.setName(parser
								.getAttributeValue(null, ATTR_NAME));
						brancheList = new ArrayList<Branches.Branche>();
						branches.setBrancheList(brancheList);
						resultList.add(branches);
					} else if (TAG_BRANCH.equals(tag)) {
						branche = new Branches.Branche();
						brancheList.add(branche);
					}
				} else if (XmlPullParser.END_TAG == parser.getEventType()) {
					preTag = null;
				} else if (XmlPullParser.TEXT == parser.getEventType()) {
					String text = parser.getText();
					if (preTag != null) {
						// A returncode other than "OK" aborts parsing with an exception, so no
						// partial branch list reaches the caller.
						if (TAG_RETURN.equals(preTag)) {
							if (!"OK".equals(text)) {
								throw new IllegalStateException("获取数据失败:"
										+ text);
							}
						} else if (TAG_BID.equals(preTag)) {
							branche.setId(text);
						} else if (TAG_BNAME.equals(preTag)) {
							branche.setName(text);
						} else if (TAG_IFEND.equals(preTag)) {
							branche.setIfend(text);
						}
					}
				}

				try {
					parser.next();
				} catch (IOException e) {
					throw new IOException("xml解析出错");
				}
			}
			return resultList;
		} catch (XmlPullParserException e) {
			throw new IllegalStateException("xml解析出错", e);
		}

	}

	/**
	 * 解析参与者
	 */
	private Participants parserPaticipant(InputStream in) throws IOException {

		// Builds a single Participants from the participants element; a later participants element
		// would replace it. Each participant element gets type, pid and pname from its child text.
		// Returns null when the element is absent.
		try {
			XmlPullParser parser = XmlPullParserFactory.newInstance()
					.newPullParser();

			parser.setInput(new StringReader(IOUtils.toString(in)));
			IOUtils.closeQuietly(in);

			Participants participants = null;
			List<Participants.Participant> list = null;
			Participants.Participant participant = null;

			String preTag = null;
			while (XmlPullParser.END_DOCUMENT != parser.getEventType()) {
				if (XmlPullParser.START_TAG == parser.getEventType()) {
					String tag = preTag = parser.getName();
					if (TAG_PATCIPANTS.equals(tag)) {
						participants = new Participants();
						String selection = parser.getAttributeValue(null,
								ATTR_SELECTION);
						participants.setSelection(selection);
						list = new ArrayList<Participants.Participant>();
						participants.setParticipantList(list);
					} else if (TAG_PATCIPANT.equals(tag)) {
						participant = new Participants.Participant();
						list.add(participant);
					}
				} else if (XmlPullParser.END_TAG == parser.getEventType()) {
					preTag = null;
				} else if (XmlPullParser.TEXT == parser.getEventType()) {
					String text = parser.getText();
					if (preTag != null) {
						if (TAG_RETURN.equals(preTag)) {
							if (!"OK".equals(text)) {
								throw new IllegalStateException("获取数据失败:"
										+ text);
							}
						} else if (TAG_TYPE.equals(preTag)) {
							participant.setType(text);
						} else if (TAG_PID.equals(preTag)) {
							participant.setId(text);
						} else if (TAG_PNAME.equals(preTag)) {
							participant.setName(text);
						}
					}
				}

				try {
					parser.next();
				} catch (IOException e) {
					throw new IOException("xml解析出错");
				}
			}
			return participants;
		} catch (XmlPullParserException e) {
			throw new IllegalStateException("xml解析出错", e);
		}

	}

	/**
	 * Builds one WorkItem from a root element. A columns group is added to the item when it
	 * closes, a column is added to the enclosing group when it closes, and an element is added to
	 * the enclosing column when it closes. Functions go into the item's function list. Text is
	 * assigned to the innermost open tag, so text following a closed child is not recorded.
	 * Returns null when there is no root.
	 */
	private WorkItem parserWorkItem(InputStream in) throws IOException {
		XmlPullParser parser;
		try {
			parser = XmlPullParserFactory.newInstance().newPullParser();
			String xml = IOUtils.toString(in);
			IOUtils.closeQuietly(in);
			parser.setInput(new StringReader(xml));

			WorkItem w = null;
			WorkItem.Father columns = null;
			WorkItem.Father column = null;
			WorkItem.Father element = null;
			WorkItem.Father function = null;

			List<WorkItem.Father> columnsList = null;
			List<WorkItem.Father> columnList = null;
			List<WorkItem.Father> elementList = null;
			List<WorkItem.Father> functionList = null;

			String preTag = null;
			while (XmlPullParser.END_DOCUMENT != parser.getEventType()) {
				if (XmlPullParser.START_TAG == parser.getEventType()) {
					String tag = preTag = parser.getName();
					String nameSpace = parser.getNamespace();

					// Reads all seven attributes on every start tag. Attributes that are missing
					// come back as null and are passed into Father as null.
					String type = parser.getAttributeValue(nameSpace, ATTR_TYPE);
					String name = parser.getAttributeValue(nameSpace, ATTR_NAME);
					String visiable = parser.getAttributeValue(nameSpace,
							ATTR_VISIABLE);
					String rw = parser.getAttributeValue(nameSpace, ATTR_RW);
					String id = parser.getAttributeValue(nameSpace, ATTR_ID);
					String encode = parser.getAttributeValue(nameSpace,
							ATTR_ENCODE);
					String extend = parser.getAttributeValue(nameSpace,
							ATTR_EXTEND);

					if (TAG_ROOT.equals(tag)) {
						w = new WorkItem();
						columnsList = new ArrayList<WorkItem.Father>();
						functionList = new ArrayList<WorkItem.Father>();
						w.setColumnsList(columnsList);
						w.setFunctionList(functionList);
					} else if (TAG_COLUMNS.equals(tag)) {
						columns = new WorkItem.Father(name, id, type,
								visiable, rw, encode, extend);
						columnList = new ArrayList<WorkItem.Father>();
						columns.setColumns(columnList);
					} else if (TAG_COLUMN.equals(tag)) {
						column = new WorkItem.Father(name, id, type, visiable,
								rw, encode, extend);
						elementList = new ArrayList<WorkItem.Father>();
						column.setColumns(elementList);
					} else if (TAG_ELEMENT.equals(tag)) {
						element = new WorkItem.Father(name, id, type, visiable,
								rw, encode, extend);
					} else if (TAG_FUNCTION.equals(tag)) {
						// The function type is lower-cased so that later comparisons do not depend
						// on letter case. A missing type stays null.
						function = new WorkItem.Father(name, id, type == null ? null
								: type.toLowerCase(), visiable, rw, encode, extend);
					}

				} else if (XmlPullParser.END_TAG == parser.getEventType()) {
					preTag = null;
					String tag = parser.getName();
					// Objects are attached to their parents only at the end tag, so an element
					// left unclosed never appears in the result.
					if (TAG_COLUMNS.equals(tag)) {
						columnsList.add(columns);
					} else if (TAG_COLUMN.equals(tag)) {
						columnList.add(column);
					} else if (TAG_ELEMENT.equals(tag)) {
						elementList.add(element);
					} else if (TAG_FUNCTION.equals(tag)) {
						functionList.add(function);
					}
				} else if (XmlPullParser.TEXT == parser.getEventType()) {
					String text = parser.getText();
					if (preTag != null) {
						if (TAG_RETURN.equals(preTag)) {
							if (!"OK".equals(text)) {
								throw new IllegalStateException("获取数据失败:"
										+ text);
							}
						} else if (TAG_COLUMNS.equals(preTag)) {
							columns.setText(text);
						} else if (TAG_COLUMN.equals(preTag)) {
							column.setText(text);
						} else if (TAG_ELEMENT.equals(preTag)) {
							element.setText(text);
						} else if (TAG_FUNCTION.equals(preTag)) {
							function.setText(text);
						} else if (TAG_FOLWID.equals(preTag)) {
							w.setFlowInstaceId(text);
						} else if (TAG_STEP.equals(preTag)) {
							w.setStep(text);
						}
					}
				}

				try {
					parser.next();
				} catch (IOException e) {
					throw new IOException("xml解析出错");
				}
			}
			return w;
		} catch (XmlPullParserException e) {
			throw new IllegalStateException("xml解析出错", e);
		}

	}

	/**
	 * Chunk size for getFile's copy loop, which posts one progress event per chunk.
	 */
	protected static final int DefaultBufferSize = 1024;

	/**
	 * Calls the listener on the calling thread. The lock on this instance means results posted
	 * from several threads reach the listener one at a time.
	 */
	protected void postDataEvent(OADeamonTaskResult result) {
		synchronized (this) {
			if (mListener != null) {
				mListener.onResult(result);
			}
		}
	}

}
