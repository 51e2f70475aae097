/*
 * Stand-in for the agent HTTP server (the log-on gateway and its data provider) that every HTTP
 * call of the app reaches: form log-on with the SMS second factor, session cookies, web log-in
 * confirmed on the phone (QR), device registration, user profile, the offline data sync (contacts,
 * client apps, channels, third-party apps and their menus, reminders, documents), app upgrade and
 * other apps, client logs, the OA workflow and the document service. It also stands in, on the
 * same host and port and under their own paths, for the services the app reaches on other hosts:
 * favourites and project teams (/InfoMG/services), service numbers
 * (/hnzyams/interface/integratedservice), the unified work items (/unite/unitework) and the IM
 * file service (/service/fileService). Its state lives in memory, seeded from stub-data.json (see
 * StubData); every answer is computed from that state and the request.
 */
package com.ixmelor.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * The agent stand-in. {@link #start(int)} listens on 127.0.0.1; one dispatcher hands each request
 * to the handler of its path family:
 * <ul>
 * <li><code>/xeai/**</code>: form log-on, SMS code, account status, cookie validation, logout;</li>
 * <li><code>/eai/login_session/**</code>: web log-ins waiting for the phone's confirmation;</li>
 * <li><code>/dataprovider/**</code> (a live session only, else 401): device registration, user
 * profile, password, the data sets of the sync (contacts, client apps, channels, third-party apps
 * and menus, the user's reminders, channel information and documents, attachments), the app's
 * version and the other apps, client logs, CMS items, friend events, links sent to the PC, and
 * the OA workflow (work item XML, history, column details, branches, participants, files,
 * signatures, save, commit);</li>
 * <li><code>/dcloud/doc-cloud-service/**</code> (a live session only): document search (XML), a
 * document's detail (JSON) and its attachments;</li>
 * <li><code>/appstore/**</code>: the packages and logos of the app and the other apps;</li>
 * <li><code>/InfoMG/services/**</code>: favourites and project teams;</li>
 * <li><code>/hnzyams/interface/integratedservice/**</code>: service numbers;</li>
 * <li><code>/unite/unitework/**</code>: the unified work items of all source systems;</li>
 * <li><code>/service/fileService/**</code>: upload and download of IM files (pictures, files,
 * voices, avatars).</li>
 * </ul>
 * The services of other hosts and the file service take the user from the path or the request,
 * not from the session. Sections of the data file read here besides the log-on and contact ones:
 * <code>clientApps, channels, thirdApps, appMenus</code> (rows of T_CLIENTAPP, T_CHANNEL,
 * T_THIRDAPP, T_APPMENU), <code>attachments</code> (code, id, file, content),
 * <code>documents</code> (paperId, channelId, title, author, time, body, attachments, additions),
 * <code>appVersions</code>, <code>otherApps</code>, <code>oaFlows</code>, <code>oaFiles</code>,
 * <code>oaWorkItems</code>, <code>oaBranches</code>, <code>oaParticipants</code>,
 * <code>oaSignatures</code>, <code>taskSystems</code>, <code>webTasks</code>,
 * <code>favourites</code>, <code>projectTeams</code>, <code>projectTeamMembers</code>,
 * <code>serviceNumbers</code>, <code>serviceSubscriptions</code>,
 * <code>serviceNumberMenus</code>, <code>imFiles</code>.
 * <p>
 * JSON answers hold string values only. The public methods after the HTTP part let tests read and
 * change the state.
 */
public class AgentStubServer {

	public static final int DEFAULT_PORT = 18080;

	/**
	 * Name of the session cookie set at log-on.
	 */
	public static final String SESSION_COOKIE = "JSESSIONID";

	/**
	 * Path segment of the data provider (string resource agent_service_dataprovider_prefix).
	 */
	public static final String PROVIDER_PREFIX = "dataprovider";

	/**
	 * Title of the gateway's log-in page, by which the client tells a dead session.
	 */
	static final String LOGIN_PAGE_TITLE = "示例网关登录页";

	/**
	 * Data sets of the sync: data code, section of the data file, client table, identity column.
	 */
	private static final String[][] DATA_SETS = {
			{ "baseunit", "units", "B_UNIT", "UNIT_ID" },
			{ "baseorganizational", "organisations", "B_ORGANIZATIONAL", "POID" },
			{ "baseemployee", "employees", "B_EMPLOYEE", "UID" },
			{ "baseposition", "positions", "B_POSITION", "POSITION_ID" } };

	/**
	 * The version of every other data set, one row each, per user (table T_VERSIONINFO).
	 */
	private static final String VERSION_INFO = "versioninfo";
	private static final String EMPLOYEE = "baseemployee";
	private static final String UNIT = "baseunit";

	/**
	 * Data sets of the apps' catalogs, served under users/clientapp, commons/{apps,}/channel and
	 * users/thirdapp: data code, section of the data file, client table, identity column.
	 */
	private static final String[][] APP_DATA_SETS = {
			{ "clientapp", "clientApps", "T_CLIENTAPP", "CODE" },
			{ "channel", "channels", "T_CHANNEL", "CODE" },
			{ "thirdapp", "thirdApps", "T_THIRDAPP", "APP_ID" },
			{ "appmenu", "appMenus", "T_APPMENU", "MENU_ID" } };

	private static final String CLIENTAPP = "clientapp";
	private static final String CHANNEL = "channel";
	private static final String THIRDAPP = "thirdapp";
	private static final String APPMENU = "appmenu";

	/**
	 * The user's reminders: one row per OA work item of the user (table T_REMINDS).
	 */
	private static final String REMIND = "remind";

	private static final String TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";
	private static final String DATE_PATTERN = "yyyy-MM-dd";

	/**
	 * States of OA and unified work items.
	 */
	private static final int TODO = 1;
	private static final int DONE = 2;

	/**
	 * Code of the attachments (data file section attachments) linked from web work item pages.
	 */
	private static final String WEB_TASK_FILES = "webtask";

	/**
	 * Protocols of a unified work item: a web page, or "flowinstanceId/workitemId" of the OA.
	 */
	private static final String PROTOCOL_HTTP = "http";
	private static final String PROTOCOL_OA = "hnzy";

	/**
	 * Branch path of the first level of next steps.
	 */
	private static final String TOP_BRANCH = "000";

	/**
	 * Participant type that stands for "pick anyone from the address book".
	 */
	private static final String ADDRESS_BOOK_PARTICIPANT = "0";

	private static final int CMS_PAGE_SIZE = 20;

	private static final Pattern TASK_ITEM = Pattern.compile("task\\((.+)\\)");
	private static final Pattern SAVED_ELEMENT = Pattern.compile("<element\\b([^>]*)>(.*?)</element>", Pattern.DOTALL);
	private static final Pattern XML_ATTRIBUTE = Pattern.compile("(\\w+)\\s*=\\s*(['\"])(.*?)\\2", Pattern.DOTALL);

	private static final String WEB_LOGIN_PENDING = "pending";
	private static final String WEB_LOGIN_SCANNED = "scanned";
	private static final String WEB_LOGIN_CONFIRMED = "confirmed";
	private static final String WEB_LOGIN_CANCELLED = "cancelled";

	private final StubData data;
	private final Object lock = new Object();
	private final SecureRandom random = new SecureRandom();
	private HttpServer server;
	private ExecutorService executor;
	private volatile PasswordListener passwordListener;
	private volatile FriendSource friendSource;

	// state, guarded by lock
	private Map<String, Map<String, String>> users;
	private Map<String, VersionedTable> tables;
	private Map<String, Session> sessions;
	private Map<String, SmsChallenge> smsChallenges;
	private Map<String, Set<String>> smsAuths;
	private Map<String, String> lastSmsCodes;
	private Map<String, WebLogin> webLogins;
	private Set<String> friends;
	private Map<String, Map<String, String>> registrations;
	private Map<String, Integer> logons;
	private Map<String, Integer> versionChecks;
	private Map<String, Integer> logouts;
	private Map<String, VersionedTable> reminds;
	private Map<String, byte[]> attachments;
	private Map<String, Document> documents;
	private Map<String, Map<String, String>> appVersions;
	private List<Map<String, String>> otherApps;
	private List<Map<String, String>> clientLogs;
	private List<Map<String, String>> sentObjects;
	private Map<String, Map<String, String>> friendRequests;
	private Map<String, Flow> flows;
	private Map<String, WorkItem> workItems;
	private List<Map<String, String>> oaBranches;
	private List<Map<String, String>> oaParticipants;
	private List<Map<String, String>> oaSignatures;
	private Map<String, Task> tasks;
	private List<Map<String, String>> taskSystems;
	private List<Map<String, String>> favourites;
	private Map<String, Map<String, String>> projectTeams;
	private List<Map<String, String>> projectTeamMembers;
	private Map<String, Map<String, String>> serviceNumbers;
	private Set<String> serviceSubscriptions;
	private List<Map<String, String>> serviceNumberMenus;
	private Map<String, StoredFile> imFiles;
	private int sequence;

	private static class Session {
		final String uid;
		/**
		 * sms_auth value of this log-on, "" when the user has no SMS check.
		 */
		final String smsAuth;

		Session(String uid, String smsAuth) {
			this.uid = uid;
			this.smsAuth = smsAuth;
		}
	}

	private static class SmsChallenge {
		final String uid;
		final String code;

		SmsChallenge(String uid, String code) {
			this.uid = uid;
			this.code = code;
		}
	}

	private static class WebLogin {
		final String token;
		final String uid;
		final String loginType;
		String state = WEB_LOGIN_PENDING;

		WebLogin(String token, String uid, String loginType) {
			this.token = token;
			this.uid = uid;
			this.loginType = loginType;
		}
	}

	/**
	 * A document of the document service with its attachments (contentId, name, type, content or
	 * base64).
	 */
	private static class Document {
		final Map<String, String> fields;
		final List<Map<String, String>> attachments = new ArrayList<Map<String, String>>();

		Document(Map<String, String> fields) {
			this.fields = fields;
		}
	}

	/**
	 * An OA flow instance: its form (groups of columns of elements, as in the data file), its
	 * files, and whether it has ended.
	 */
	private static class Flow {
		final String id;
		final String from;
		final String title;
		final JSONArray form;
		final List<Map<String, String>> files = new ArrayList<Map<String, String>>();
		boolean finished;

		Flow(String id, String from, String title, JSONArray form) {
			this.id = id;
			this.from = from;
			this.title = title;
			this.form = form;
		}
	}

	/**
	 * One step of a flow instance for one user.
	 */
	private static class WorkItem {
		String id;
		String flowId;
		String uid;
		String step;
		int state;
		long sendTime;
		long dealTime;
		boolean readonly;
		/**
		 * Where the user sent the flow, and to whom, once done.
		 */
		String branchName = "";
		String handlers = "";
	}

	/**
	 * A work item of the unified work item service.
	 */
	private static class Task {
		String id;
		String uid;
		String title;
		String system;
		int state;
		long sendTime;
		long dealTime;
		String protocol;
		String url;
		boolean readonly;
	}

	/**
	 * A file of the IM file service.
	 */
	private static class StoredFile {
		final String name;
		final String type;
		final byte[] bytes;

		StoredFile(String name, String type, byte[] bytes) {
			this.name = name;
			this.type = type;
			this.bytes = bytes;
		}
	}

	private static class Request {
		String method;
		List<String> path = new ArrayList<String>();
		Map<String, String> query = new HashMap<String, String>();
		Map<String, String> form = new HashMap<String, String>();
		String sessionId;
		Session session;
		/**
		 * The raw body, and the Host header the client used.
		 */
		byte[] body = new byte[0];
		String host;

		/**
		 * A posted form value, else a query value, else null.
		 */
		String param(String name) {
			return form.containsKey(name) ? form.get(name) : query.get(name);
		}

		String subPath(int from) {
			return String.join("/", path.subList(Math.min(from, path.size()), path.size()));
		}
	}

	private static class Reply {
		final int status;
		String contentType;
		byte[] body;
		final Map<String, String> headers = new LinkedHashMap<String, String>();

		Reply(int status) {
			this.status = status;
		}

		static Reply text(int status, String text) {
			Reply reply = new Reply(status);
			reply.contentType = "text/plain;charset=UTF-8";
			reply.body = text.getBytes(StandardCharsets.UTF_8);
			return reply;
		}

		static Reply json(Object value) {
			Reply reply = new Reply(200);
			reply.contentType = "application/json;charset=UTF-8";
			reply.body = JSON.toJSONString(value).getBytes(StandardCharsets.UTF_8);
			return reply;
		}

		static Reply xml(String text) {
			Reply reply = new Reply(200);
			reply.contentType = "text/xml;charset=UTF-8";
			reply.body = text.getBytes(StandardCharsets.UTF_8);
			return reply;
		}

		static Reply bytes(String contentType, byte[] bytes) {
			Reply reply = new Reply(200);
			reply.contentType = contentType;
			reply.body = bytes;
			return reply;
		}
	}

	/**
	 * A server over the seed file on the class path.
	 */
	public AgentStubServer() {
		this(StubData.load());
	}

	public AgentStubServer(StubData data) {
		this.data = data;
		reset();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		AgentStubServer agent = new AgentStubServer();
		agent.start(port);
		System.out.println("agent stand-in listening on http://127.0.0.1:" + agent.getPort());
	}

	/**
	 * Listens on 127.0.0.1 at the port (0: any free port, see {@link #getPort()}).
	 */
	public void start(int port) throws IOException {
		synchronized (lock) {
			if (server != null) {
				throw new IllegalStateException("agent stand-in already started on port " + getPort());
			}
			final AtomicInteger threads = new AtomicInteger();
			executor = Executors.newCachedThreadPool(r -> {
				Thread thread = new Thread(r, "agent-stub-" + threads.incrementAndGet());
				thread.setDaemon(true);
				return thread;
			});
			server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
			server.createContext("/", this::handle);
			server.setExecutor(executor);
			server.start();
		}
	}

	public void stop() {
		synchronized (lock) {
			if (server != null) {
				server.stop(0);
				executor.shutdownNow();
				server = null;
				executor = null;
			}
		}
	}

	/**
	 * The port listened on, -1 when not started.
	 */
	public int getPort() {
		synchronized (lock) {
			return server == null ? -1 : server.getAddress().getPort();
		}
	}

	// ------------------------------------------------------------------------------------------
	// dispatcher

	private void handle(HttpExchange exchange) throws IOException {
		Reply reply;
		try {
			Request request = readRequest(exchange);
			synchronized (lock) {
				request.session = request.sessionId == null ? null : sessions.get(request.sessionId);
				reply = dispatch(request);
			}
		} catch (IllegalArgumentException | IndexOutOfBoundsException e) {
			reply = Reply.text(400, "错误的请求: " + e.getMessage());
		} catch (RuntimeException e) {
			e.printStackTrace();
			reply = Reply.text(500, "服务器内部错误: " + e);
		}
		send(exchange, reply);
	}

	private Reply dispatch(Request request) {
		List<String> path = request.path;
		String family = path.isEmpty() ? "" : path.get(0);
		if ("xeai".equals(family)) {
			return handleGateway(request);
		} else if ("eai".equals(family) && path.size() == 3 && "login_session".equals(path.get(1))) {
			return handleWebLogin(request);
		} else if (PROVIDER_PREFIX.equals(family)) {
			if (request.session == null) {
				return Reply.text(401, "用户尚未登录");
			}
			return handleDataProvider(request);
		} else if ("dcloud".equals(family) && path.size() >= 3 && "doc-cloud-service".equals(path.get(1))) {
			if (request.session == null) {
				return Reply.text(401, "用户尚未登录");
			}
			return handleDocumentService(request);
		} else if ("appstore".equals(family) && path.size() == 3) {
			return handleAppStore(request);
		} else if ("InfoMG".equals(family) && path.size() >= 4 && "services".equals(path.get(1))) {
			return handleInfoServices(request);
		} else if ("hnzyams".equals(family) && path.size() >= 5 && "interface".equals(path.get(1))
				&& "integratedservice".equals(path.get(2))) {
			return handleServiceNumbers(request);
		} else if ("unite".equals(family) && path.size() >= 3 && "unitework".equals(path.get(1))) {
			return handleWorkitems(request);
		} else if ("service".equals(family) && path.size() == 3 && "fileService".equals(path.get(1))) {
			return handleFileService(request);
		}
		return notFound(request);
	}

	// ------------------------------------------------------------------------------------------
	// /xeai: log-on gateway

	private Reply handleGateway(Request request) {
		String sub = request.subPath(1);
		if ("login/form".equals(sub) && isPost(request)) {
			return formLogon(request);
		} else if ("login/sms/auth".equals(sub) && isPost(request)) {
			return smsLogon(request);
		} else if ("account/status".equals(sub)) {
			return accountStatus(request);
		} else if ("login/validate".equals(sub)) {
			return validate(request);
		} else if ("logout".equals(sub)) {
			return logout(request);
		}
		return notFound(request);
	}

	private Reply formLogon(Request request) {
		String uid = normalizeUid(request.param("username"));
		String password = request.param("password");
		Map<String, String> user = users.get(uid);
		if (user == null || password == null || !password.equals(user.get("password"))) {
			return status("12", "用户名或密码错误");
		}
		if ("false".equals(user.get("enabled"))) {
			return status("13", "账号已停用，请联系管理员");
		}
		String smsAuth = "";
		if ("true".equals(user.get("smsAuth"))) {
			smsAuth = request.param("sms_auth");
			if (smsAuth == null || !issuedSmsAuths(uid).contains(smsAuth)) {
				return smsChallenge(uid);
			}
		}
		return openSession(request, uid, smsAuth);
	}

	/**
	 * Sends a new code to the user's mobile (printed: this stand-in has no SMS gateway); only the
	 * newest code of a user is valid.
	 */
	private Reply smsChallenge(String uid) {
		Map<String, String> employee = tables.get(EMPLOYEE).get(uid);
		String mobile = employee == null ? null : employee.get("MOBILE");
		if (mobile == null || mobile.trim().length() == 0) {
			return status("17", "未登记手机号码，无法进行短信验证");
		}
		smsChallenges.values().removeIf(challenge -> challenge.uid.equals(uid));
		String token = newToken();
		String code = String.format("%06d", random.nextInt(1000000));
		smsChallenges.put(token, new SmsChallenge(uid, code));
		lastSmsCodes.put(uid, code);
		System.out.println("[agent stand-in] SMS to " + mobile + ": 验证码 " + code);
		Map<String, String> answer = statusMap("14", "请输入发送到手机的短信验证码");
		answer.put("phone", maskPhone(mobile));
		answer.put("sms_auth_token", token);
		return Reply.json(answer);
	}

	private Reply smsLogon(Request request) {
		String token = request.param("sms_auth_token");
		String code = request.param("sms_code");
		SmsChallenge challenge = token == null ? null : smsChallenges.get(token);
		if (challenge == null) {
			return status("16", "验证码已失效，请重新获取");
		}
		if (code == null || !challenge.code.equals(code.trim())) {
			return status("15", "验证码错误，请重新输入");
		}
		smsChallenges.remove(token);
		String smsAuth = newToken();
		issuedSmsAuths(challenge.uid).add(smsAuth);
		return openSession(request, challenge.uid, smsAuth);
	}

	/**
	 * A new session for the user (replacing the one of the request's cookie): 302 with the cookie.
	 */
	private Reply openSession(Request request, String uid, String smsAuth) {
		if (request.sessionId != null) {
			sessions.remove(request.sessionId);
		}
		String sessionId = newToken();
		sessions.put(sessionId, new Session(uid, smsAuth));
		logons.merge(uid, 1, Integer::sum);
		Reply reply = new Reply(302);
		reply.headers.put("Location", "/");
		reply.headers.put("Set-Cookie", SESSION_COOKIE + "=" + sessionId + "; Path=/; HttpOnly");
		return reply;
	}

	private Reply accountStatus(Request request) {
		if (request.session == null) {
			return Reply.text(401, "用户尚未登录");
		}
		Map<String, String> user = users.get(request.session.uid);
		String status = user == null ? null : user.get("accountStatus");
		String message = user == null ? null : user.get("accountMessage");
		Map<String, String> answer = statusMap(status == null ? "1" : status, message == null ? "账号正常" : message);
		answer.put("sms_auth", request.session.smsAuth);
		return Reply.json(answer);
	}

	/**
	 * A 1-byte body for a live session, else the gateway's log-in page.
	 */
	private Reply validate(Request request) {
		if (request.session != null) {
			return Reply.text(200, "1");
		}
		Reply reply = Reply.text(200, "<html><head><meta charset=\"UTF-8\"><title>" + LOGIN_PAGE_TITLE
				+ "</title></head><body><form method=\"post\" action=\"/xeai/login/form\">"
				+ "<input name=\"username\"/><input name=\"password\" type=\"password\"/>"
				+ "<input type=\"submit\" value=\"登录\"/></form></body></html>");
		reply.contentType = "text/html;charset=UTF-8";
		return reply;
	}

	private Reply logout(Request request) {
		if (request.session != null) {
			sessions.remove(request.sessionId);
			logouts.merge(request.session.uid, 1, Integer::sum);
		}
		Reply reply = Reply.text(200, "OK");
		reply.headers.put("Set-Cookie", SESSION_COOKIE + "=; Path=/; Max-Age=0; Expires=Thu, 01-Jan-1970 00:00:00 GMT");
		return reply;
	}

	// ------------------------------------------------------------------------------------------
	// /eai/login_session: web log-in confirmed on the phone

	private Reply handleWebLogin(Request request) {
		if (request.session == null) {
			return Reply.text(401, "用户尚未登录");
		}
		String uid = request.session.uid;
		String action = request.path.get(2);
		if ("active_application".equals(action)) {
			for (WebLogin webLogin : webLogins.values()) {
				if (webLogin.uid.equals(uid) && WEB_LOGIN_PENDING.equals(webLogin.state)) {
					Map<String, String> answer = statusMap("1", "有待确认的登录");
					answer.put("login_type", webLogin.loginType);
					answer.put("token", webLogin.token);
					return Reply.json(answer);
				}
			}
			return status("0", "没有待确认的登录");
		} else if ("mobile_validating".equals(action) && isPost(request)) {
			String token = request.param("token");
			WebLogin webLogin = token == null ? null : webLogins.get(token);
			if (webLogin == null || !webLogin.uid.equals(uid)
					|| !WEB_LOGIN_PENDING.equals(webLogin.state) && !WEB_LOGIN_SCANNED.equals(webLogin.state)) {
				return status("2", "登录请求已失效");
			}
			String loginType = request.param("login_type");
			if (loginType != null && !loginType.equals(webLogin.loginType)) {
				return status("2", "登录请求已失效");
			}
			String confirm = request.param("confirm");
			if ("1".equals(confirm)) {
				Map<String, String> user = users.get(uid);
				String password = request.param("pwd");
				if (user == null || password == null || !password.equals(user.get("password"))) {
					return status("3", "密码错误，无法确认登录");
				}
				webLogin.state = WEB_LOGIN_CONFIRMED;
				return status("1", "已确认登录");
			} else if ("0".equals(confirm)) {
				webLogin.state = WEB_LOGIN_CANCELLED;
				return status("1", "已取消登录");
			} else if ("2".equals(confirm)) {
				webLogin.state = WEB_LOGIN_SCANNED;
				return status("1", "已扫描");
			}
			return status("4", "错误的确认参数");
		}
		return notFound(request);
	}

	// ------------------------------------------------------------------------------------------
	// /dataprovider: registration, user profile, data sets

	/**
	 * Under <code>users/</code> the second segment is a data code (clientapp, thirdapp), the code
	 * of an app when the third is "ecm", the word "oa" or "userinfo" of the posted forms, else the
	 * uid of the session's user.
	 */
	private Reply handleDataProvider(Request request) {
		List<String> path = request.path.subList(1, request.path.size());
		String sub = request.subPath(1);
		if ("commons/client/registapp".equals(sub) && isPost(request)) {
			return registApp(request);
		} else if ("users/userinfo/update".equals(sub) && isPost(request)) {
			return updateUserInfo(request);
		} else if ("users/userinfo/changePassword".equals(sub) && isPost(request)) {
			return changePassword(request);
		} else if ("commons/app/version".equals(sub)) {
			return appVersion(request);
		} else if (path.size() == 4 && "commons".equals(path.get(0)) && "app".equals(path.get(1))
				&& "item".equals(path.get(3))) {
			return otherApps(request, path.get(2));
		} else if ("commons/clientlog/upload".equals(sub) && isPost(request)) {
			return uploadClientLog(request);
		} else if ("commons/cms/queryCMSItem".equals(sub) && isPost(request)) {
			return queryCmsItems(request);
		} else if (path.size() == 3 && "commons".equals(path.get(0)) && "contactfriendevent".equals(path.get(1))
				&& isPost(request)) {
			return friendEvent(request, path.get(2));
		} else if ("users/thirdapp/sendObjectUrl".equals(sub) && isPost(request)) {
			return sendObjectUrl(request);
		} else if ("users/oa/saveData".equals(sub) && isPost(request)) {
			return saveOaData(request);
		} else if ("users/oa/commitWorkItem".equals(sub) && isPost(request)) {
			return commitWorkItem(request);
		} else if (path.size() == 3 && "users".equals(path.get(0)) && "userinfo".equals(path.get(2))) {
			return userInfo(request, normalizeUid(path.get(1)));
		} else if (path.size() >= 4 && "commons".equals(path.get(0)) && CHANNEL.equals(path.get(2))) {
			return channels(request, path.get(1), path.subList(3, path.size()));
		} else if (path.size() >= 3 && "commons".equals(path.get(0))) {
			VersionedTable table = contactTable(path.get(1));
			return table == null ? notFound(request) : dataSet(request, table, path.subList(2, path.size()));
		} else if (path.size() >= 3 && "users".equals(path.get(0)) && CLIENTAPP.equalsIgnoreCase(path.get(1))) {
			return appDataSet(request, tables.get(CLIENTAPP), null, path.subList(2, path.size()));
		} else if (path.size() >= 3 && "users".equals(path.get(0)) && THIRDAPP.equalsIgnoreCase(path.get(1))) {
			return thirdApps(request, path.subList(2, path.size()));
		} else if (path.size() >= 4 && "users".equals(path.get(0)) && "ecm".equals(path.get(2))) {
			return documentCatalog(request, path.get(1), path.subList(3, path.size()));
		} else if (path.size() >= 4 && "users".equals(path.get(0))) {
			if (!request.session.uid.equals(normalizeUid(path.get(1)))) {
				return Reply.text(403, "无权读取其他用户的数据");
			}
			if ("oa".equals(path.get(2))) {
				return handleOa(request, path.subList(3, path.size()));
			}
			VersionedTable table = userTable(request.session.uid, path.get(2));
			return table == null ? notFound(request) : dataSet(request, table, path.subList(3, path.size()));
		}
		return notFound(request);
	}

	/**
	 * Registers the device of the session's user and answers the user's registration record.
	 */
	private Reply registApp(Request request) {
		String uid = normalizeUid(request.param("username"));
		if (!request.session.uid.equals(uid)) {
			return Reply.text(403, "无权注册其他用户的设备");
		}
		Map<String, String> profile = profile(uid);
		if (profile == null) {
			return Reply.text(404, "用户信息不存在: " + uid);
		}
		registrations.put(uid, new LinkedHashMap<String, String>(request.form));
		Map<String, String> user = users.get(uid);
		Map<String, String> item = new LinkedHashMap<String, String>();
		item.put("USERNAME", profile.get("userName"));
		item.put("UNITID", profile.get("deptId"));
		item.put("PHONEPLACE", nvl(user == null ? null : user.get("phonePlace")));
		item.put("UNITNAME", profile.get("deptName"));
		item.put("AUTHCODE", nvl(user == null ? null : user.get("authCode")));
		item.put("CORPID", profile.get("corpId"));
		item.put("CORPNAME", profile.get("corpName"));
		item.put("STAFFTYPE", profile.get("staffType"));
		return message("REGISTRESULT", listOf(item));
	}

	/**
	 * The profile of any user, with the relations of the session's user to it.
	 */
	private Reply userInfo(Request request, String uid) {
		Map<String, String> profile = profile(uid);
		if (profile == null) {
			return Reply.text(404, "用户不存在: " + uid);
		}
		String viewer = request.session.uid;
		Map<String, String> viewerProfile = profile(viewer);
		String corpId = profile.get("corpId");
		boolean sameCorp = viewerProfile != null && corpId.length() > 0 && corpId.equals(viewerProfile.get("corpId"));
		FriendSource source = friendSource;
		boolean friend = source != null ? source.isFriend(viewer, uid) : friends.contains(friendKey(viewer, uid));
		profile.put("friendRelation", friend ? "1" : "0");
		profile.put("workRelation", sameCorp ? "1" : "0");
		return message("USERINFO", listOf(profile));
	}

	private Reply updateUserInfo(Request request) {
		String uid = normalizeUid(request.param("userid"));
		if (!request.session.uid.equals(uid)) {
			return Reply.text(200, "无权修改其他用户的信息");
		}
		Map<String, String> columns = new LinkedHashMap<String, String>();
		putIfPosted(request, "mobile", columns, "MOBILE");
		putIfPosted(request, "shortPhone", columns, "SHORTPHONE");
		putIfPosted(request, "telephone", columns, "TELEPHONE");
		putIfPosted(request, "officeAddress", columns, "OFFICEADDRESS");
		if (!tables.get(EMPLOYEE).update(uid, columns)) {
			return Reply.text(200, "用户信息不存在");
		}
		return Reply.text(200, "OK");
	}

	private Reply changePassword(Request request) {
		String uid = normalizeUid(request.param("userid"));
		Map<String, String> user = users.get(uid);
		if (!request.session.uid.equals(uid) || user == null) {
			return Reply.text(200, "无权修改其他用户的密码");
		}
		String oldPwd = request.param("oldPwd");
		String newPwd = request.param("newPwd");
		if (oldPwd == null || !oldPwd.equals(user.get("password"))) {
			return Reply.text(200, "原密码错误");
		}
		if (newPwd == null || newPwd.trim().length() == 0) {
			return Reply.text(200, "新密码不能为空");
		}
		user.put("password", newPwd);
		PasswordListener listener = passwordListener;
		if (listener != null) {
			listener.passwordChanged(uid, newPwd);
		}
		return Reply.text(200, "OK");
	}

	/**
	 * The operations of one data set: <code>metadata</code>, <code>version</code>,
	 * <code>range/{since}/{limit}</code>, <code>vmeta/{v}</code> (or <code>vmeta?version=v</code>),
	 * <code>vrange/{v}/{since}/{limit}</code>, <code>all</code>, <code>vupdate?version=v</code>,
	 * <code>gzdata</code>, <code>exist/{id}</code>, <code>id/{id}</code>,
	 * <code>attms/{file}/{id}</code> (the bytes of an attachment), and for the employees
	 * <code>search/{key}</code>.
	 */
	private Reply dataSet(Request request, VersionedTable table, List<String> args) {
		String op = args.get(0);
		if ("metadata".equals(op)) {
			Map<String, String> item = new LinkedHashMap<String, String>();
			item.put("version", String.valueOf(table.getVersion()));
			item.put("count", String.valueOf(table.count()));
			return message("METADATA", listOf(item));
		} else if ("version".equals(op)) {
			Map<String, String> item = new LinkedHashMap<String, String>();
			item.put("version", String.valueOf(table.getVersion()));
			return message("VERSION", listOf(item));
		} else if ("range".equals(op)) {
			return message("RANGE", table.range(intArg(args, 1), intArg(args, 2)));
		} else if ("vmeta".equals(op)) {
			int fromVersion = versionArg(request, args);
			Map<String, String> item = new LinkedHashMap<String, String>();
			item.put("fromVersion", String.valueOf(fromVersion));
			item.put("version", String.valueOf(table.getVersion()));
			item.put("count", String.valueOf(table.changedSince(fromVersion).size()));
			return message("VMETA", listOf(item));
		} else if ("vrange".equals(op)) {
			return message("VRANGE", table.changedRange(intArg(args, 1), intArg(args, 2), intArg(args, 3)));
		} else if ("all".equals(op)) {
			return message("ALL", table.rows());
		} else if ("vupdate".equals(op)) {
			return message("VUPDATE", table.changedSince(versionArg(request, args)));
		} else if ("gzdata".equals(op)) {
			Reply reply = new Reply(200);
			reply.contentType = "application/octet-stream";
			reply.body = gzip(message("ALL", table.rows()).body);
			return reply;
		} else if ("exist".equals(op)) {
			Map<String, String> item = new LinkedHashMap<String, String>();
			item.put("exist", String.valueOf(table.get(args.get(1)) != null));
			return message("EXIST", listOf(item));
		} else if ("id".equals(op)) {
			Map<String, String> row = table.get(args.get(1));
			List<Map<String, String>> items = new ArrayList<Map<String, String>>();
			if (row != null) {
				items.add(row);
			}
			return message("ID", items);
		} else if ("search".equals(op) && EMPLOYEE.equals(table.code)) {
			return searchEmployees(args.size() > 1 ? args.get(1) : "");
		} else if ("attms".equals(op) && args.size() == 3) {
			byte[] bytes = attachments.get(attachmentKey(table.code, args.get(2), args.get(1)));
			if (bytes == null) {
				return Reply.text(404, "附件不存在: " + args.get(1));
			}
			return Reply.bytes(contentTypeOf(args.get(1)), bytes);
		}
		return notFound(request);
	}

	/**
	 * A data set of the contacts (the commons family), null for another code.
	 */
	private VersionedTable contactTable(String code) {
		String dataCode = code.toLowerCase();
		for (String[] dataSet : DATA_SETS) {
			if (dataSet[0].equals(dataCode)) {
				return tables.get(dataCode);
			}
		}
		return null;
	}

	/**
	 * A data set of the user's own family: the versions of the other sets, the user's reminders,
	 * or (read as the user) a contact set.
	 */
	private VersionedTable userTable(String uid, String code) {
		String dataCode = code.toLowerCase();
		if (VERSION_INFO.equals(dataCode)) {
			return versionInfo(uid);
		} else if (REMIND.equals(dataCode)) {
			return remindTable(uid);
		}
		return contactTable(dataCode);
	}

	/**
	 * The versions of the other data sets as rows of T_VERSIONINFO for the user.
	 */
	private VersionedTable versionInfo(String uid) {
		VersionedTable versionInfo = new VersionedTable(VERSION_INFO, "T_VERSIONINFO", "NAME");
		List<VersionedTable> sets = new ArrayList<VersionedTable>(tables.values());
		sets.add(remindTable(uid));
		for (VersionedTable table : sets) {
			Map<String, String> row = new LinkedHashMap<String, String>();
			row.put("NAME", table.code);
			row.put("VERSION", String.valueOf(table.getVersion()));
			row.put("OWUID", uid);
			versionInfo.add(row, table.getVersion());
		}
		return versionInfo;
	}

	/**
	 * Enabled, visible employees whose uid, name, pinyin or mobile holds the key, as a JSON array of
	 * the app's Employee objects.
	 */
	private Reply searchEmployees(String key) {
		String needle = key.trim().toLowerCase();
		List<Map<String, String>> found = new ArrayList<Map<String, String>>();
		for (Map<String, String> row : tables.get(EMPLOYEE).rows()) {
			if ("0".equals(row.get("ENABLED")) || "0".equals(row.get("VISIBLE"))) {
				continue;
			}
			boolean matches = false;
			for (String column : new String[] { "UID", "CNAME", "FNAME", "SNAME", "MOBILE" }) {
				if (nvl(row.get(column)).toLowerCase().contains(needle)) {
					matches = true;
				}
			}
			if (!matches) {
				continue;
			}
			Map<String, String> profile = profile(row.get("UID"));
			Map<String, String> employee = new LinkedHashMap<String, String>();
			employee.put("userId", profile.get("userId"));
			employee.put("userName", profile.get("userName"));
			employee.put("positionName", profile.get("title"));
			employee.put("deptId", profile.get("deptId"));
			employee.put("deptName", profile.get("deptName"));
			employee.put("email", profile.get("email"));
			employee.put("mobile", profile.get("mobile"));
			employee.put("telePhone", profile.get("telephone"));
			employee.put("shortPhone", profile.get("shortPhone"));
			employee.put("officeAddress", profile.get("officeAddress"));
			employee.put("companyId", profile.get("corpId"));
			employee.put("companyName", profile.get("corpName"));
			found.add(employee);
		}
		return Reply.json(found);
	}

	/**
	 * The profile of a user from the employee row and the units (company = the OWNER_UNITID of the
	 * employee's unit), keys as the app reads user info; null when there is no employee row.
	 */
	private Map<String, String> profile(String uid) {
		Map<String, String> employee = tables.get(EMPLOYEE).get(uid);
		if (employee == null) {
			return null;
		}
		String deptId = nvl(employee.get("DPID"));
		Map<String, String> dept = unitByDpid(deptId);
		String corpId = dept == null ? "" : nvl(dept.get("OWNER_UNITID"));
		Map<String, String> corp = unitByDpid(corpId);
		Map<String, String> profile = new LinkedHashMap<String, String>();
		profile.put("userId", uid);
		profile.put("userName", nvl(employee.get("CNAME")));
		profile.put("staffType", nvl(employee.get("STAFF_TYPE")));
		profile.put("corpId", corpId);
		profile.put("corpName", corp == null ? "" : nvl(corp.get("CNAME")));
		profile.put("deptId", deptId);
		profile.put("deptName", dept == null ? nvl(employee.get("DPNAME")) : nvl(dept.get("CNAME")));
		profile.put("title", nvl(employee.get("TNAME")));
		profile.put("mobile", nvl(employee.get("MOBILE")));
		profile.put("shortPhone", nvl(employee.get("SHORTPHONE")));
		profile.put("telephone", nvl(employee.get("TELEPHONE")));
		profile.put("officeAddress", nvl(employee.get("OFFICEADDRESS")));
		profile.put("email", nvl(employee.get("EMAIL")));
		return profile;
	}

	private Map<String, String> unitByDpid(String dpid) {
		for (Map<String, String> unit : tables.get(UNIT).rows()) {
			if (dpid.equals(unit.get("DPID"))) {
				return unit;
			}
		}
		return null;
	}

	// ------------------------------------------------------------------------------------------
	// /dataprovider: the apps' catalogs, channels, documents catalog

	/**
	 * <code>all</code>, <code>vmeta?version=v</code> and <code>vupdate?version=v</code> of a data
	 * set, limited to the rows the filter accepts (null: all rows).
	 */
	private Reply appDataSet(Request request, VersionedTable table, Predicate<Map<String, String>> filter,
			List<String> args) {
		String op = args.get(0);
		if ("all".equals(op)) {
			return message("ALL", select(table.rows(), filter));
		} else if ("vmeta".equals(op)) {
			int fromVersion = versionArg(request, args);
			Map<String, String> item = new LinkedHashMap<String, String>();
			item.put("fromVersion", String.valueOf(fromVersion));
			item.put("version", String.valueOf(table.getVersion()));
			item.put("count", String.valueOf(select(table.changedSince(fromVersion), filter).size()));
			return message("VMETA", listOf(item));
		} else if ("vupdate".equals(op)) {
			return message("VUPDATE", select(table.changedSince(versionArg(request, args)), filter));
		}
		return notFound(request);
	}

	/**
	 * The channels of the apps named in the segment, comma separated.
	 */
	private Reply channels(Request request, String appList, List<String> args) {
		final Set<String> appCodes = new HashSet<String>();
		for (String appCode : appList.split(",")) {
			if (appCode.trim().length() > 0) {
				appCodes.add(appCode.trim());
			}
		}
		if (appCodes.isEmpty()) {
			return Reply.text(400, "错误的请求: 没有应用代码");
		}
		return appDataSet(request, tables.get(CHANNEL), row -> appCodes.contains(row.get("OWNERAPP")), args);
	}

	/**
	 * <code>thirdapps</code>: every third-party app; <code>{appId}/appmenu</code>: the menus of
	 * one app.
	 */
	private Reply thirdApps(Request request, List<String> args) {
		if (args.size() == 1 && "thirdapps".equals(args.get(0))) {
			return message("THIRDAPPS", tables.get(THIRDAPP).rows());
		} else if (args.size() == 2 && APPMENU.equals(args.get(1))) {
			final String appId = args.get(0);
			if (tables.get(THIRDAPP).get(appId) == null) {
				return Reply.text(404, "应用不存在: " + appId);
			}
			return message("APPMENU", select(tables.get(APPMENU).rows(), row -> appId.equals(row.get("APP_ID"))));
		}
		return notFound(request);
	}

	/**
	 * Documents of an app: <code>datainfo?queryDateTime=t</code> gives one T_CHANNELINFO row per
	 * channel of the app (documents in all, added and changed after t, the newest time);
	 * <code>tupdate?queryDateTime=t&amp;queryType=c</code> gives the T_DOCUMENTS rows of the
	 * documents added or changed after t, of channel c when given, each once.
	 */
	private Reply documentCatalog(Request request, String appCode, List<String> args) {
		if (tables.get(CLIENTAPP).get(appCode) == null) {
			return Reply.text(404, "应用不存在: " + appCode);
		}
		String queryDateTime = request.query.get("queryDateTime");
		long since = queryDateTime == null || queryDateTime.trim().length() == 0 ? 0 : Long.parseLong(queryDateTime
				.trim());
		List<Map<String, String>> appChannels = select(tables.get(CHANNEL).rows(),
				row -> appCode.equals(row.get("OWNERAPP")));
		String op = args.get(0);
		if ("datainfo".equals(op)) {
			List<Map<String, String>> items = new ArrayList<Map<String, String>>();
			for (Map<String, String> channel : appChannels) {
				int total = 0;
				int added = 0;
				int modified = 0;
				long latest = 0;
				for (Document document : documentsOf(channel)) {
					long time = parseTime(document.fields.get("time"));
					long updateTime = parseTime(document.fields.get("updateTime"));
					total++;
					if (time > since) {
						added++;
					} else if (updateTime > since) {
						modified++;
					}
					latest = Math.max(latest, Math.max(time, updateTime));
				}
				Map<String, String> item = new LinkedHashMap<String, String>();
				item.put("CHANNELCODE", channel.get("CODE"));
				item.put("TOTALNUM", String.valueOf(total));
				item.put("ADDNUM", String.valueOf(added));
				item.put("MODIFYNUM", String.valueOf(modified));
				item.put("DELETENUM", "0");
				item.put("LATESTTIME", formatTime(latest));
				items.add(item);
			}
			return message("DATAINFO", items);
		} else if ("tupdate".equals(op)) {
			String queryType = nvl(request.query.get("queryType")).trim();
			boolean allChannels = queryType.length() == 0 || "null".equals(queryType);
			List<Map<String, String>> items = new ArrayList<Map<String, String>>();
			Set<String> listed = new HashSet<String>();
			for (Map<String, String> channel : appChannels) {
				if (!allChannels && !queryType.equals(channel.get("CODE")) && !queryType.equals(channel.get("CURRENTID"))) {
					continue;
				}
				for (Document document : documentsOf(channel)) {
					long time = parseTime(document.fields.get("time"));
					long updateTime = parseTime(document.fields.get("updateTime"));
					if (Math.max(time, updateTime) <= since || !listed.add(document.fields.get("paperId"))) {
						continue;
					}
					Map<String, String> item = new LinkedHashMap<String, String>();
					item.put("AID", document.fields.get("paperId"));
					item.put("PAPERID", document.fields.get("paperId"));
					item.put("CHANNELID", document.fields.get("channelId"));
					item.put("TITL", nvl(document.fields.get("title")));
					item.put("TFRM", nvl(document.fields.get("author")));
					item.put("URL", documentUrl(request, document.fields.get("paperId")));
					item.put("CRTM", formatTime(time));
					item.put("UPTM", formatTime(Math.max(time, updateTime)));
					item.put("ENABLED", "1");
					item.put("STATUS", "1");
					items.add(item);
				}
			}
			return message("TUPDATE", items);
		}
		return notFound(request);
	}

	/**
	 * The documents of a channel: those of the channel ids in its FIDLIST, else of its own id;
	 * newest first.
	 */
	private List<Document> documentsOf(Map<String, String> channel) {
		Set<String> channelIds = new HashSet<String>();
		for (String id : nvl(channel.get("FIDLIST")).split(",")) {
			if (id.trim().length() > 0) {
				channelIds.add(id.trim());
			}
		}
		if (channelIds.isEmpty()) {
			channelIds.add(nvl(channel.get("CURRENTID")));
		}
		List<Document> found = new ArrayList<Document>();
		for (Document document : sortedDocuments()) {
			if (channelIds.contains(document.fields.get("channelId"))) {
				found.add(document);
			}
		}
		return found;
	}

	private List<Document> sortedDocuments() {
		List<Document> sorted = new ArrayList<Document>(documents.values());
		sorted.sort(Comparator.comparingLong((Document document) -> parseTime(document.fields.get("time"))).reversed());
		return sorted;
	}

	// ------------------------------------------------------------------------------------------
	// /dataprovider: app version, other apps, client logs, CMS items, friend events, links

	/**
	 * The newest version of the app the session's user registered (by its package name), else of
	 * the first app of the data file: the T_APPINFO columns, ALOC the package's address.
	 */
	private Reply appVersion(Request request) {
		versionChecks.merge(request.session.uid, 1, Integer::sum);
		Map<String, String> registration = registrations.get(request.session.uid);
		String aid = registration == null ? null : registration.get("identifier");
		Map<String, String> version = aid == null ? null : appVersions.get(aid);
		if (version == null) {
			if (appVersions.isEmpty()) {
				return message("APPVERSION", new ArrayList<Map<String, String>>());
			}
			version = appVersions.values().iterator().next();
		}
		Map<String, String> item = new LinkedHashMap<String, String>();
		for (String column : new String[] { "AID", "CNAME", "SVER", "NVER", "UPTM", "UPLOG", "PAGEURL" }) {
			item.put(column, nvl(version.get(column)));
		}
		item.put("ALOC", baseUrl(request) + "/appstore/" + version.get("AID") + "/" + packageFileName(version));
		item.put("FORCEDUP", nvl(version.get("FORCEDUP")));
		return message("APPVERSION", listOf(item));
	}

	/**
	 * The other apps offered for installation under the catalog code: CTYPE, IDENTIFIER and LOGO,
	 * the rest under "detail".
	 */
	private Reply otherApps(Request request, String catalog) {
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		for (Map<String, String> app : otherApps) {
			if (!catalog.equals(app.get("catalog"))) {
				continue;
			}
			String identifier = app.get("IDENTIFIER");
			Map<String, String> detail = new LinkedHashMap<String, String>();
			detail.put("CNAME", nvl(app.get("CNAME")));
			detail.put("ALOC", baseUrl(request) + "/appstore/" + identifier + "/" + packageFileName(app));
			detail.put("FNAME", packageFileName(app));
			detail.put("SIZE", String.valueOf(packageBytes(app).length));
			detail.put("SVER", nvl(app.get("SVER")));
			detail.put("NVER", nvl(app.get("NVER")));
			Map<String, Object> item = new LinkedHashMap<String, Object>();
			item.put("CTYPE", nvl(app.get("CTYPE")));
			item.put("IDENTIFIER", identifier);
			item.put("LOGO", baseUrl(request) + "/appstore/" + identifier + "/logo.png");
			item.put("detail", detail);
			items.add(item);
		}
		return message("APPITEM", items);
	}

	/**
	 * Stores the rows of the posted log message, each with the app and the user.
	 */
	private Reply uploadClientLog(Request request) {
		String clientlog = request.param("clientlog");
		JSONArray rows;
		try {
			JSONObject message = clientlog == null ? null : JSON.parseObject(clientlog);
			rows = message == null ? null : message.getJSONArray("data");
		} catch (JSONException e) {
			rows = null;
		}
		if (rows == null) {
			return Reply.text(200, "日志格式错误");
		}
		for (int i = 0; i < rows.size(); i++) {
			JSONObject row = rows.getJSONObject(i);
			Map<String, String> log = new LinkedHashMap<String, String>();
			for (Map.Entry<String, Object> column : row.entrySet()) {
				log.put(column.getKey(), column.getValue() == null ? null : String.valueOf(column.getValue()));
			}
			log.put("APPSID", nvl(request.param("appsid")));
			log.put("LOGUID", request.session.uid);
			clientLogs.add(log);
		}
		return Reply.text(200, "OK");
	}

	/**
	 * Items of a CMS column, 20 a page from page 1, whose title holds the criteria: column -1
	 * holds the user's work items (to-do ones first), any other column id the documents of that
	 * channel.
	 */
	private Reply queryCmsItems(Request request) {
		String uid = normalizeUid(request.param("userid"));
		if (!request.session.uid.equals(uid)) {
			return Reply.text(403, "无权读取其他用户的数据");
		}
		String fid = nvl(request.param("fid")).trim();
		String criteria = nvl(request.param("criteria")).trim();
		String pageText = nvl(request.param("page")).trim();
		int page = Math.max(1, pageText.length() == 0 ? 1 : Integer.parseInt(pageText));
		List<Map<String, String>> items = new ArrayList<Map<String, String>>();
		if ("-1".equals(fid)) {
			for (int state : new int[] { TODO, DONE }) {
				for (WorkItem item : sortedWorkItems(uid, state)) {
					Flow flow = flows.get(item.flowId);
					if (!flow.title.contains(criteria)) {
						continue;
					}
					Map<String, String> cms = new LinkedHashMap<String, String>();
					cms.put("TID", item.id);
					cms.put("TITL", flow.title);
					cms.put("CRTM", formatTime(item.sendTime));
					cms.put("FID", "-1");
					cms.put("STATUS", item.state == DONE ? "1" : "0");
					cms.put("HANDLE", item.readonly ? "1" : "2");
					cms.put("FLOWINSTANCEID", flow.id);
					cms.put("TFRM", flow.from);
					items.add(cms);
				}
			}
		} else {
			for (Document document : sortedDocuments()) {
				if (!fid.equals(document.fields.get("channelId")) || !nvl(document.fields.get("title")).contains(criteria)) {
					continue;
				}
				Map<String, String> cms = new LinkedHashMap<String, String>();
				cms.put("TID", document.fields.get("paperId"));
				cms.put("TITL", nvl(document.fields.get("title")));
				cms.put("CRTM", formatTime(parseTime(document.fields.get("time"))));
				cms.put("FID", fid);
				cms.put("STATUS", "1");
				cms.put("HANDLE", "0");
				cms.put("URL", documentUrl(request, document.fields.get("paperId")));
				items.add(cms);
			}
		}
		int from = (page - 1) * CMS_PAGE_SIZE;
		return message("CMSITEM", items.subList(Math.min(from, items.size()), Math.min(from + CMS_PAGE_SIZE,
				items.size())));
	}

	/**
	 * Friend requests of the session's user: <code>request</code> and <code>delete</code> take
	 * the other user (receiverid), <code>agree</code> and <code>reject</code> a request sent to
	 * the user (rid).
	 */
	private Reply friendEvent(Request request, String event) {
		String uid = request.session.uid;
		if ("request".equals(event) || "delete".equals(event)) {
			String receiver = normalizeUid(request.param("receiverid"));
			if (tables.get(EMPLOYEE).get(receiver) == null) {
				return friendResult("404", "用户不存在: " + receiver);
			}
			boolean friend = friends.contains(friendKey(uid, receiver));
			if ("delete".equals(event)) {
				if (!friend) {
					return friendResult("404", "对方不是您的好友");
				}
				friends.remove(friendKey(uid, receiver));
				return friendResult("200", "已删除好友");
			}
			if (friend || uid.equals(receiver)) {
				return friendResult("409", "对方已经是您的好友");
			}
			for (Map<String, String> pending : friendRequests.values()) {
				if (uid.equals(pending.get("from")) && receiver.equals(pending.get("to")) && "W".equals(pending.get("state"))) {
					return friendResult("200", "好友请求已发送");
				}
			}
			Map<String, String> friendRequest = new LinkedHashMap<String, String>();
			friendRequest.put("id", newId("FR"));
			friendRequest.put("from", uid);
			friendRequest.put("to", receiver);
			friendRequest.put("state", "W");
			friendRequests.put(friendRequest.get("id"), friendRequest);
			return friendResult("200", "好友请求已发送");
		} else if ("agree".equals(event) || "reject".equals(event)) {
			Map<String, String> friendRequest = friendRequests.get(nvl(request.param("rid")));
			if (friendRequest == null || !uid.equals(friendRequest.get("to")) || !"W".equals(friendRequest.get("state"))) {
				return friendResult("404", "好友请求不存在或已处理");
			}
			if ("agree".equals(event)) {
				friendRequest.put("state", "Y");
				friends.add(friendKey(friendRequest.get("from"), uid));
				return friendResult("200", "已添加好友");
			}
			friendRequest.put("state", "N");
			return friendResult("200", "已拒绝好友请求");
		}
		return Reply.text(404, "没有此服务: " + event);
	}

	private static Reply friendResult(String code, String info) {
		Map<String, String> answer = new LinkedHashMap<String, String>();
		answer.put("resultCode", code);
		answer.put("resultInfo", info);
		return Reply.json(answer);
	}

	/**
	 * A link a web page sends to the user's desktop client:
	 * <code>{"contenttype":..,"to":"user:uid","content":[{"title":..,"url":..}]}</code>; kept for
	 * that user.
	 */
	private Reply sendObjectUrl(Request request) {
		JSONObject command;
		try {
			command = JSON.parseObject(new String(request.body, StandardCharsets.UTF_8));
		} catch (JSONException e) {
			command = null;
		}
		JSONArray contents = command == null ? null : command.getJSONArray("content");
		String to = command == null ? null : command.getString("to");
		if (contents == null || contents.isEmpty() || to == null || !to.startsWith("user:")) {
			return sendResult("400", "错误的请求内容");
		}
		String uid = normalizeUid(to.substring("user:".length()));
		if (!uid.equals(request.session.uid)) {
			return sendResult("403", "只能发送给自己的桌面端");
		}
		for (int i = 0; i < contents.size(); i++) {
			JSONObject content = contents.getJSONObject(i);
			Map<String, String> sent = new LinkedHashMap<String, String>();
			sent.put("uid", uid);
			sent.put("contenttype", nvl(command.getString("contenttype")));
			sent.put("title", nvl(content.getString("title")));
			sent.put("url", nvl(content.getString("url")));
			sent.put("time", formatTime(System.currentTimeMillis()));
			sentObjects.add(sent);
		}
		return sendResult("200", "已发送到桌面端");
	}

	private static Reply sendResult(String code, String info) {
		Map<String, String> answer = new LinkedHashMap<String, String>();
		answer.put("resultcode", code);
		answer.put("resultinfo", info);
		return Reply.json(answer);
	}

	// ------------------------------------------------------------------------------------------
	// /appstore: packages and logos

	/**
	 * <code>/appstore/{identifier}/{package file}</code> and
	 * <code>/appstore/{identifier}/logo.png</code> of the app and of the other apps.
	 */
	private Reply handleAppStore(Request request) {
		String identifier = request.path.get(1);
		String file = request.path.get(2);
		Map<String, String> app = appVersions.get(identifier);
		if (app == null) {
			for (Map<String, String> otherApp : otherApps) {
				if (identifier.equals(otherApp.get("IDENTIFIER"))) {
					app = otherApp;
				}
			}
		}
		if (app == null) {
			return Reply.text(404, "应用不存在: " + identifier);
		}
		if ("logo.png".equals(file)) {
			return Reply.bytes("image/png", logoBytes(identifier));
		} else if (file.equals(packageFileName(app))) {
			Reply reply = Reply.bytes("application/vnd.android.package-archive", packageBytes(app));
			reply.headers.put("Content-Disposition", "attachment; filename=\"" + file + "\"");
			return reply;
		}
		return Reply.text(404, "文件不存在: " + file);
	}

	/**
	 * The package file of an app version: FNAME when given, else "{id}-{version code}.apk".
	 */
	private static String packageFileName(Map<String, String> app) {
		String fileName = app.get("FNAME");
		if (fileName != null && fileName.trim().length() > 0) {
			return fileName.trim();
		}
		String identifier = app.get("AID") != null ? app.get("AID") : app.get("IDENTIFIER");
		return identifier + "-" + nvl(app.get("NVER")) + ".apk";
	}

	/**
	 * The package of an app version: a zip whose manifest names the package and its version.
	 */
	private static byte[] packageBytes(Map<String, String> app) {
		String identifier = app.get("AID") != null ? app.get("AID") : app.get("IDENTIFIER");
		String manifest = "Manifest-Version: 1.0\r\nPackage: " + identifier + "\r\nVersion-Code: "
				+ nvl(app.get("NVER")) + "\r\nVersion-Name: " + nvl(app.get("SVER")) + "\r\n\r\n";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			ZipEntry entry = new ZipEntry("META-INF/MANIFEST.MF");
			entry.setTime(parseTime(app.get("UPTM")));
			zip.putNextEntry(entry);
			zip.write(manifest.getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}

	/**
	 * A 48x48 PNG in a colour of the app's identifier.
	 */
	private static byte[] logoBytes(String identifier) {
		BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = image.createGraphics();
		graphics.setColor(new Color(identifier.hashCode() & 0xffffff));
		graphics.fillRect(0, 0, 48, 48);
		graphics.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}

	// ------------------------------------------------------------------------------------------
	// /dataprovider: OA workflow

	/**
	 * GETs under <code>users/{uid}/oa/{from}/</code>: work item (to-do or done), history, column
	 * detail, next branches, participants, file, signature. The XML answers carry a returncode:
	 * "OK", else the reason.
	 */
	private Reply handleOa(Request request, List<String> args) {
		if (args.size() < 3) {
			return notFound(request);
		}
		String uid = request.session.uid;
		String from = args.get(0);
		String op = args.get(1);
		if ("getWorkItemDetails".equals(op) || "getWorkedItemDetails".equals(op)) {
			WorkItem item = workItems.get(args.get(2));
			String error = checkWorkItem(item, uid, from);
			if (error != null) {
				return oaError(error);
			}
			boolean worked = "getWorkedItemDetails".equals(op);
			if (!worked && item.state != TODO) {
				return oaError("该待办已办理");
			}
			return Reply.xml(oaXml(workItemXml(item, !worked && !item.readonly)));
		} else if ("getHistoryRecords".equals(op)) {
			Flow flow = flows.get(args.get(2));
			String error = checkFlow(flow, uid, from);
			return error != null ? oaError(error) : Reply.xml(oaXml(historyXml(flow)));
		} else if ("getColumnDetail".equals(op) && args.size() == 4) {
			Flow flow = flows.get(args.get(2));
			String error = checkFlow(flow, uid, from);
			if (error != null) {
				return oaError(error);
			}
			JSONObject column = findColumn(flow, args.get(3));
			if (column == null || column.getJSONArray("detail") == null) {
				return oaError("栏目没有详情: " + args.get(3));
			}
			return Reply.xml(oaXml(columnDetailXml(column)));
		} else if ("getNextBranches".equals(op) && args.size() == 4) {
			WorkItem item = workItems.get(args.get(2));
			String error = checkHandling(item, uid, from);
			return error != null ? oaError(error) : Reply.xml(oaXml(branchesXml(item, args.get(3))));
		} else if ("getParticipants".equals(op) && args.size() == 4) {
			WorkItem item = workItems.get(args.get(2));
			String error = checkHandling(item, uid, from);
			return error != null ? oaError(error) : Reply.xml(oaXml(participantsXml(item, args.get(3))));
		} else if ("getFile".equals(op) && args.size() == 4) {
			WorkItem item = workItems.get(args.get(2));
			String error = checkWorkItem(item, uid, from);
			if (error != null) {
				return Reply.text(403, error);
			}
			for (Map<String, String> file : flows.get(item.flowId).files) {
				if (args.get(3).equals(file.get("fileId"))) {
					return Reply.bytes(contentTypeOf(file.get("name")), contentBytes(file));
				}
			}
			return Reply.text(404, "文件不存在: " + args.get(3));
		} else if ("getSignature".equals(op)) {
			Map<String, String> signature = null;
			for (Map<String, String> row : oaSignatures) {
				if (uid.equals(row.get("uid")) && args.get(2).equals(row.get("style"))) {
					signature = row;
				}
			}
			if (signature == null) {
				return oaError("没有可用的签章");
			}
			return Reply.xml(oaXml("<column" + attributes("encode", signature.get("encode")) + ">"
					+ escape(signature.get("text")) + "</column>"));
		}
		return notFound(request);
	}

	/**
	 * Saves the elements of the posted XML (<code>&lt;element id=..&gt;text&lt;/element&gt;</code>
	 * inside their columns) into the flow's form; only elements writable at the work item's step.
	 * Answers "OK" or the reason.
	 */
	private Reply saveOaData(Request request) {
		String uid = normalizeUid(request.param("userid"));
		if (!request.session.uid.equals(uid)) {
			return Reply.text(200, "无权办理其他用户的待办");
		}
		WorkItem item = workItems.get(nvl(request.param("workitemid")));
		String error = checkHandling(item, uid, nvl(request.param("from")));
		if (error != null) {
			return Reply.text(200, error);
		}
		Flow flow = flows.get(item.flowId);
		Map<JSONObject, String[]> changes = new LinkedHashMap<JSONObject, String[]>();
		Matcher element = SAVED_ELEMENT.matcher(nvl(request.param("savexml")));
		while (element.find()) {
			Map<String, String> attributes = new HashMap<String, String>();
			Matcher attribute = XML_ATTRIBUTE.matcher(element.group(1));
			while (attribute.find()) {
				attributes.put(attribute.group(1), StringEscapeUtils.unescapeXml(attribute.group(3)));
			}
			JSONObject target = findElement(flow, attributes.get("id"));
			if (target == null) {
				return Reply.text(200, "字段不存在: " + attributes.get("id"));
			}
			if (!item.step.equals(target.getString("writableAt"))) {
				String name = target.getString("name");
				return Reply.text(200, "当前环节不能修改字段: " + (name == null ? target.getString("id") : name));
			}
			changes.put(target, new String[] { StringEscapeUtils.unescapeXml(element.group(2)), attributes.get("encode") });
		}
		for (Map.Entry<JSONObject, String[]> change : changes.entrySet()) {
			change.getKey().put("text", change.getValue()[0]);
			if (change.getValue()[1] != null) {
				change.getKey().put("encode", change.getValue()[1]);
			}
		}
		return Reply.text(200, "OK");
	}

	/**
	 * Ends the work item on the chosen branch (a path of branch ids joined by ':'): a final branch
	 * ends the flow, any other sends it to the chosen participants (plist "type:id,..."), each of
	 * whom gets a new to-do work item, reminder and unified work item at the branch's step.
	 * Answers "OK" or the reason.
	 */
	private Reply commitWorkItem(Request request) {
		String uid = normalizeUid(request.param("userid"));
		if (!request.session.uid.equals(uid)) {
			return Reply.text(200, "无权办理其他用户的待办");
		}
		WorkItem item = workItems.get(nvl(request.param("workitemid")));
		String error = checkHandling(item, uid, nvl(request.param("from")));
		if (error != null) {
			return Reply.text(200, error);
		}
		Flow flow = flows.get(item.flowId);
		String path = nvl(request.param("branchid")).trim();
		Map<String, String> branch = branchAt(flow.from, item.step, path);
		if (branch == null) {
			return Reply.text(200, "办理环节不存在: " + path);
		}
		String ifend = nvl(branch.get("ifend")).toLowerCase();
		if ("nextto".equals(ifend)) {
			return Reply.text(200, "请选择下一级环节");
		}
		List<String> handlers = new ArrayList<String>();
		if (!"yes".equals(ifend)) {
			Set<String> allowed = new HashSet<String>();
			boolean addressBook = false;
			for (Map<String, String> participant : participantsAt(flow.from, item.step, path)) {
				if (ADDRESS_BOOK_PARTICIPANT.equals(participant.get("type"))) {
					addressBook = true;
				} else {
					allowed.add(normalizeUid(participant.get("pid")));
				}
			}
			for (String entry : nvl(request.param("plist")).split(",")) {
				if (entry.trim().length() == 0) {
					continue;
				}
				String handler = normalizeUid(entry.substring(entry.indexOf(':') + 1));
				if (!allowed.contains(handler) && !(addressBook && tables.get(EMPLOYEE).get(handler) != null)) {
					return Reply.text(200, "办理人不可选: " + handler);
				}
				if (!handlers.contains(handler)) {
					handlers.add(handler);
				}
			}
			if (handlers.isEmpty()) {
				return Reply.text(200, "请选择办理人");
			}
		}
		long now = System.currentTimeMillis();
		item.state = DONE;
		item.dealTime = now;
		item.branchName = nvl(branch.get("bname"));
		List<String> names = new ArrayList<String>();
		for (String handler : handlers) {
			names.add(employeeName(handler));
			WorkItem next = new WorkItem();
			next.id = newId("W");
			next.flowId = flow.id;
			next.uid = handler;
			next.step = item.branchName;
			next.state = TODO;
			next.sendTime = now;
			workItems.put(next.id, next);
			remindTable(handler).put(remindRow(next));
			tasks.put(next.id, taskOf(next));
		}
		item.handlers = String.join("，", names);
		remindTable(item.uid).put(remindRow(item));
		if (handlers.isEmpty()) {
			flow.finished = true;
		}
		return Reply.text(200, "OK");
	}

	/**
	 * Null when the work item exists, is the user's and comes from the system; else the reason.
	 */
	private String checkWorkItem(WorkItem item, String uid, String from) {
		if (item == null) {
			return "待办不存在";
		} else if (!uid.equals(item.uid)) {
			return "无权查看其他用户的待办";
		} else if (!from.equals(flows.get(item.flowId).from)) {
			return "待办不属于系统 " + from;
		}
		return null;
	}

	/**
	 * As {@link #checkWorkItem}, and the item must be a to-do the user may handle on the phone.
	 */
	private String checkHandling(WorkItem item, String uid, String from) {
		String error = checkWorkItem(item, uid, from);
		if (error != null) {
			return error;
		} else if (item.state != TODO) {
			return "该待办已办理";
		} else if (item.readonly) {
			return "该待办不能在移动端办理";
		}
		return null;
	}

	/**
	 * Null when the flow exists, comes from the system and the user has a work item in it; else
	 * the reason.
	 */
	private String checkFlow(Flow flow, String uid, String from) {
		if (flow == null) {
			return "流程不存在";
		} else if (!from.equals(flow.from)) {
			return "流程不属于系统 " + from;
		}
		for (WorkItem item : workItems.values()) {
			if (item.flowId.equals(flow.id) && item.uid.equals(uid)) {
				return null;
			}
		}
		return "无权查看该流程";
	}

	/**
	 * The work item's flow and step, its groups of columns (elements writable at this step get
	 * rw="rw" while handling), a group of its files, and the functions it offers.
	 */
	private String workItemXml(WorkItem item, boolean handling) {
		Flow flow = flows.get(item.flowId);
		StringBuilder xml = new StringBuilder();
		xml.append("<flowinstanceid>").append(escape(flow.id)).append("</flowinstanceid>");
		xml.append("<step>").append(escape(item.step)).append("</step>");
		for (int g = 0; g < flow.form.size(); g++) {
			JSONObject group = flow.form.getJSONObject(g);
			xml.append("<columns").append(attributes("name", group.getString("name"), "id", group.getString("id"),
					"visible", group.getString("visible"))).append(">");
			JSONArray columns = group.getJSONArray("columns");
			for (int c = 0; columns != null && c < columns.size(); c++) {
				JSONObject column = columns.getJSONObject(c);
				xml.append("<column").append(attributes("name", column.getString("name"), "id",
						column.getString("id"), "type", column.getString("type"), "visible",
						column.getString("visible"))).append(">");
				JSONArray elements = column.getJSONArray("elements");
				for (int e = 0; elements != null && e < elements.size(); e++) {
					JSONObject element = elements.getJSONObject(e);
					boolean writable = handling && item.step.equals(element.getString("writableAt"));
					xml.append("<element").append(attributes("name", element.getString("name"), "id",
							element.getString("id"), "type", element.getString("type"), "rw", writable ? "rw" : "r",
							"visible", element.getString("visible"), "encode", element.getString("encode"), "extend",
							element.getString("extend"))).append(">");
					xml.append(escape(element.getString("text"))).append("</element>");
				}
				xml.append("</column>");
			}
			xml.append("</columns>");
		}
		if (!flow.files.isEmpty()) {
			xml.append("<columns").append(attributes("name", "附件", "id", "files")).append(">");
			xml.append("<column").append(attributes("name", "附件", "id", "files", "type", "file")).append(">");
			for (Map<String, String> file : flow.files) {
				xml.append("<element").append(attributes("id", file.get("fileId"), "type", "file", "rw", "r"))
						.append(">").append(escape(file.get("name"))).append("</element>");
			}
			xml.append("</column></columns>");
		}
		List<String[]> functions = new ArrayList<String[]>();
		if (handling) {
			functions.add(new String[] { "savedata", "保存" });
			functions.add(new String[] { "getnextbranches", "下一步" });
			functions.add(new String[] { "getparticipants", "选择办理人" });
			functions.add(new String[] { "commitworkitem", "提交" });
		}
		functions.add(new String[] { "gethistoryrecords", "流转记录" });
		functions.add(new String[] { "getfile", "下载附件" });
		for (String[] function : functions) {
			xml.append("<function").append(attributes("type", function[0])).append(">").append(function[1])
					.append("</function>");
		}
		return xml.toString();
	}

	/**
	 * One column per work item of the flow, oldest first: who, when received, when done and where
	 * to.
	 */
	private String historyXml(Flow flow) {
		List<WorkItem> items = new ArrayList<WorkItem>();
		for (WorkItem item : workItems.values()) {
			if (item.flowId.equals(flow.id)) {
				items.add(item);
			}
		}
		items.sort(Comparator.comparingLong((WorkItem item) -> item.sendTime));
		StringBuilder xml = new StringBuilder();
		xml.append("<flowinstanceid>").append(escape(flow.id)).append("</flowinstanceid>");
		xml.append("<columns").append(attributes("name", "流转记录", "id", "history")).append(">");
		for (WorkItem item : items) {
			xml.append("<column").append(attributes("name", item.step, "id", item.id)).append(">");
			xml.append(historyElement("办理人", employeeName(item.uid)));
			xml.append(historyElement("接收时间", formatTime(item.sendTime)));
			if (item.state == DONE) {
				xml.append(historyElement("办理时间", formatTime(item.dealTime)));
				xml.append(historyElement("流向", item.handlers.length() == 0 ? item.branchName : item.branchName
						+ "：" + item.handlers));
			}
			xml.append(historyElement("状态", item.state == DONE ? "已办" : "待办"));
			xml.append("</column>");
		}
		xml.append("</columns>");
		return xml.toString();
	}

	private static String historyElement(String name, String text) {
		return "<element" + attributes("name", name, "type", "text", "rw", "r") + ">" + escape(text) + "</element>";
	}

	/**
	 * The detail rows of a column (its "detail" list of name and text), one column each.
	 */
	private static String columnDetailXml(JSONObject column) {
		StringBuilder xml = new StringBuilder();
		xml.append("<columns").append(attributes("name", column.getString("name"), "id", column.getString("id")))
				.append(">");
		JSONArray detail = column.getJSONArray("detail");
		for (int i = 0; i < detail.size(); i++) {
			JSONObject row = detail.getJSONObject(i);
			xml.append("<column").append(attributes("name", row.getString("name"))).append(">")
					.append(escape(row.getString("text"))).append("</column>");
		}
		xml.append("</columns>");
		return xml.toString();
	}

	/**
	 * The branches under the path ("000": the first level) of the work item's step, one
	 * <code>&lt;branches&gt;</code> per group name.
	 */
	private String branchesXml(WorkItem item, String path) {
		String from = flows.get(item.flowId).from;
		Map<String, List<Map<String, String>>> groups = new LinkedHashMap<String, List<Map<String, String>>>();
		for (Map<String, String> branch : oaBranches) {
			if (from.equals(branch.get("from")) && item.step.equals(branch.get("step"))
					&& path.equals(branch.get("parent"))) {
				groups.computeIfAbsent(nvl(branch.get("name")), key -> new ArrayList<Map<String, String>>()).add(branch);
			}
		}
		StringBuilder xml = new StringBuilder();
		for (Map.Entry<String, List<Map<String, String>>> group : groups.entrySet()) {
			xml.append("<branches").append(attributes("selection", group.getValue().get(0).get("selection"), "name",
					group.getKey())).append(">");
			for (Map<String, String> branch : group.getValue()) {
				xml.append("<branch><bid>").append(escape(branch.get("bid"))).append("</bid><bname>")
						.append(escape(branch.get("bname"))).append("</bname><ifend>")
						.append(escape(branch.get("ifend"))).append("</ifend></branch>");
			}
			xml.append("</branches>");
		}
		return xml.toString();
	}

	/**
	 * The participants of the branch path at the work item's step.
	 */
	private String participantsXml(WorkItem item, String path) {
		List<Map<String, String>> participants = participantsAt(flows.get(item.flowId).from, item.step, path);
		StringBuilder xml = new StringBuilder();
		xml.append("<participants").append(attributes("selection", participants.isEmpty() ? "single"
				: participants.get(0).get("selection"))).append(">");
		for (Map<String, String> participant : participants) {
			xml.append("<participant><type>").append(escape(participant.get("type"))).append("</type><pid>")
					.append(escape(participant.get("pid"))).append("</pid><pname>")
					.append(escape(participant.get("pname"))).append("</pname></participant>");
		}
		xml.append("</participants>");
		return xml.toString();
	}

	/**
	 * The branch a path names: its last id under the rest of the path ("000" for the first
	 * level).
	 */
	private Map<String, String> branchAt(String from, String step, String path) {
		int colon = path.lastIndexOf(':');
		String parent = colon < 0 ? TOP_BRANCH : path.substring(0, colon);
		String bid = path.substring(colon + 1);
		for (Map<String, String> branch : oaBranches) {
			if (from.equals(branch.get("from")) && step.equals(branch.get("step"))
					&& parent.equals(branch.get("parent")) && bid.equals(branch.get("bid"))) {
				return branch;
			}
		}
		return null;
	}

	private List<Map<String, String>> participantsAt(String from, String step, String path) {
		List<Map<String, String>> found = new ArrayList<Map<String, String>>();
		for (Map<String, String> participant : oaParticipants) {
			if (from.equals(participant.get("from")) && step.equals(participant.get("step"))
					&& path.equals(participant.get("branch"))) {
				found.add(participant);
			}
		}
		return found;
	}

	private static JSONObject findColumn(Flow flow, String columnId) {
		for (int g = 0; g < flow.form.size(); g++) {
			JSONArray columns = flow.form.getJSONObject(g).getJSONArray("columns");
			for (int c = 0; columns != null && c < columns.size(); c++) {
				if (columnId.equals(columns.getJSONObject(c).getString("id"))) {
					return columns.getJSONObject(c);
				}
			}
		}
		return null;
	}

	private static JSONObject findElement(Flow flow, String elementId) {
		for (int g = 0; g < flow.form.size(); g++) {
			JSONArray columns = flow.form.getJSONObject(g).getJSONArray("columns");
			for (int c = 0; columns != null && c < columns.size(); c++) {
				JSONArray elements = columns.getJSONObject(c).getJSONArray("elements");
				for (int e = 0; elements != null && e < elements.size(); e++) {
					if (elementId != null && elementId.equals(elements.getJSONObject(e).getString("id"))) {
						return elements.getJSONObject(e);
					}
				}
			}
		}
		return null;
	}

	/**
	 * The user's work items in the state, newest first.
	 */
	private List<WorkItem> sortedWorkItems(String uid, int state) {
		List<WorkItem> found = new ArrayList<WorkItem>();
		for (WorkItem item : workItems.values()) {
			if (item.uid.equals(uid) && item.state == state) {
				found.add(item);
			}
		}
		found.sort(Comparator.comparingLong((WorkItem item) -> item.sendTime).reversed());
		return found;
	}

	/**
	 * The user's reminders, one row per work item of the user (created when first asked for).
	 */
	private VersionedTable remindTable(String uid) {
		return reminds.computeIfAbsent(uid, key -> new VersionedTable(REMIND, "T_REMINDS", "AID"));
	}

	/**
	 * The T_REMINDS row of a work item: STATUS 0 to-do, 1 done; HANDLE 1 read only, 2 can be
	 * handled.
	 */
	private Map<String, String> remindRow(WorkItem item) {
		Flow flow = flows.get(item.flowId);
		Map<String, String> row = new LinkedHashMap<String, String>();
		row.put("AID", item.id);
		row.put("UID", item.uid);
		row.put("OWUID", item.uid);
		row.put("TITL", flow.title);
		row.put("TLVL", "1");
		row.put("TFRM", flow.from);
		row.put("CLAZZ", "1");
		row.put("STATUS", item.state == DONE ? "1" : "0");
		row.put("CRTM", formatTime(item.sendTime));
		row.put("ENABLED", "1");
		row.put("URL", "");
		row.put("FLOWINSTANCEID", flow.id);
		row.put("FNTM", formatTime(item.dealTime));
		row.put("HANDLE", item.readonly ? "1" : "2");
		return row;
	}

	/**
	 * The unified work item of an OA work item: opened natively as "flowinstanceId/workitemId".
	 */
	private Task taskOf(WorkItem item) {
		Flow flow = flows.get(item.flowId);
		Task task = new Task();
		task.id = item.id;
		task.uid = item.uid;
		task.title = flow.title;
		task.system = flow.from;
		task.state = item.state;
		task.sendTime = item.sendTime;
		task.dealTime = item.dealTime;
		task.protocol = PROTOCOL_OA;
		task.url = flow.id + "/" + item.id;
		task.readonly = item.readonly;
		return task;
	}

	private static Reply oaError(String message) {
		return Reply.xml("<?xml version=\"1.0\" encoding=\"UTF-8\"?><root><returncode>" + escape(message)
				+ "</returncode></root>");
	}

	private static String oaXml(String content) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><root><returncode>OK</returncode>" + content + "</root>";
	}

	// ------------------------------------------------------------------------------------------
	// /dcloud/doc-cloud-service: document search, details, attachments

	/**
	 * <code>search?type=0|1&amp;channelid=a,b&amp;pagesize=n&amp;page=p&amp;starttime&amp;endtime&amp;content=text</code>
	 * (XML <code>&lt;paper&gt;</code> list; type 0 searches titles, 1 titles and text);
	 * <code>paper/{id}</code> (the document as JSON); <code>paper/{id}/attachment/{contentId}</code>
	 * (its bytes).
	 */
	private Reply handleDocumentService(Request request) {
		List<String> args = request.path.subList(2, request.path.size());
		if (args.size() == 1 && "search".equals(args.get(0))) {
			return searchDocuments(request);
		} else if (args.size() == 2 && "paper".equals(args.get(0))) {
			Document document = documents.get(args.get(1));
			if (document == null) {
				return Reply.text(404, "文档不存在: " + args.get(1));
			}
			return Reply.json(documentDetail(request, document));
		} else if (args.size() == 4 && "paper".equals(args.get(0)) && "attachment".equals(args.get(2))) {
			Document document = documents.get(args.get(1));
			if (document != null) {
				for (Map<String, String> attachment : document.attachments) {
					if (args.get(3).equals(attachment.get("contentId"))) {
						Reply reply = Reply.bytes(contentTypeOf(attachment.get("name")), contentBytes(attachment));
						reply.headers.put("Content-Disposition", "attachment; filename=\""
								+ URLEncoder.encode(nvl(attachment.get("name")), StandardCharsets.UTF_8) + "\"");
						return reply;
					}
				}
			}
			return Reply.text(404, "附件不存在: " + args.get(3));
		}
		return notFound(request);
	}

	private Reply searchDocuments(Request request) {
		String type = nvl(request.query.get("type")).trim();
		String content = nvl(request.query.get("content")).trim();
		Set<String> channelIds = new HashSet<String>();
		for (String id : nvl(request.query.get("channelid")).split(",")) {
			if (id.trim().length() > 0) {
				channelIds.add(id.trim());
			}
		}
		long start = parseTime(request.query.get("starttime"));
		long end = parseEndTime(request.query.get("endtime"));
		String pageSizeText = nvl(request.query.get("pagesize")).trim();
		String pageText = nvl(request.query.get("page")).trim();
		int pageSize = Math.max(1, pageSizeText.length() == 0 ? 20 : Integer.parseInt(pageSizeText));
		int page = Math.max(1, pageText.length() == 0 ? 1 : Integer.parseInt(pageText));
		List<Document> found = new ArrayList<Document>();
		for (Document document : sortedDocuments()) {
			long time = parseTime(document.fields.get("time"));
			String text = "1".equals(type) ? nvl(document.fields.get("title")) + "\n" + nvl(document.fields.get("body"))
					: nvl(document.fields.get("title"));
			if ((channelIds.isEmpty() || channelIds.contains(document.fields.get("channelId")))
					&& (start == 0 || time >= start) && (end == 0 || time < end) && text.contains(content)) {
				found.add(document);
			}
		}
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><result>");
		xml.append("<return-code>0</return-code>");
		xml.append("<paperlist").append(attributes("total", String.valueOf(found.size()), "page", String.valueOf(page)))
				.append(">");
		int from = (page - 1) * pageSize;
		for (Document document : found.subList(Math.min(from, found.size()), Math.min(from + pageSize, found.size()))) {
			xml.append("<paper><paperid>").append(escape(document.fields.get("paperId"))).append("</paperid>");
			xml.append("<channelid>").append(escape(document.fields.get("channelId"))).append("</channelid>");
			xml.append("<title>").append(escape(document.fields.get("title"))).append("</title>");
			xml.append("<time>").append(escape(formatTime(parseTime(document.fields.get("time"))))).append("</time>");
			xml.append("<url>").append(escape(documentUrl(request, document.fields.get("paperId")))).append("</url>");
			xml.append("</paper>");
		}
		xml.append("</paperlist></result>");
		return Reply.xml(xml.toString());
	}

	/**
	 * The detail of a document: paperId, channelId, title, author, time, the body as one HTML item
	 * followed by the image attachments (type "image"), the other attachments with their
	 * addresses, the additions of the record (a JSON list of contentId, type, name, value); no
	 * inscriptions.
	 */
	private Map<String, Object> documentDetail(Request request, Document document) {
		String paperId = document.fields.get("paperId");
		Map<String, Object> detail = new LinkedHashMap<String, Object>();
		detail.put("paperId", paperId);
		detail.put("channelId", nvl(document.fields.get("channelId")));
		detail.put("title", nvl(document.fields.get("title")));
		detail.put("author", nvl(document.fields.get("author")));
		detail.put("time", formatTime(parseTime(document.fields.get("time"))));
		List<Map<String, String>> body = new ArrayList<Map<String, String>>();
		body.add(docContent("body", "text/html", "正文", nvl(document.fields.get("body")), ""));
		List<Map<String, String>> files = new ArrayList<Map<String, String>>();
		for (Map<String, String> attachment : document.attachments) {
			boolean image = nvl(attachment.get("type")).startsWith("image");
			(image ? body : files).add(docContent(attachment.get("contentId"), image ? "image" : nvl(attachment
					.get("type")), nvl(attachment.get("name")), documentUrl(request, paperId) + "/attachment/"
					+ attachment.get("contentId"), String.valueOf(contentBytes(attachment).length)));
		}
		detail.put("body", body);
		detail.put("attachments", files);
		detail.put("inscribes", new ArrayList<Map<String, String>>());
		List<Map<String, String>> additions = new ArrayList<Map<String, String>>();
		String additionsJson = document.fields.get("additions");
		if (additionsJson != null && additionsJson.trim().length() > 0) {
			JSONArray list = JSON.parseArray(additionsJson);
			for (int i = 0; i < list.size(); i++) {
				JSONObject addition = list.getJSONObject(i);
				additions.add(docContent(addition.getString("contentId"), nvl(addition.getString("type")), nvl(addition
						.getString("name")), nvl(addition.getString("value")), ""));
			}
		}
		detail.put("additions", additions);
		return detail;
	}

	private static Map<String, String> docContent(String contentId, String type, String name, String value,
			String description) {
		Map<String, String> content = new LinkedHashMap<String, String>();
		content.put("contentId", contentId);
		content.put("type", type);
		content.put("name", name);
		content.put("value", value);
		content.put("description", description);
		return content;
	}

	private static String documentUrl(Request request, String paperId) {
		return baseUrl(request) + "/dcloud/doc-cloud-service/paper/" + paperId;
	}

	// ------------------------------------------------------------------------------------------
	// /InfoMG/services: favourites, project teams

	/**
	 * <code>personspace/mobile/favortieinfo</code> (POST, add or remove a favourite),
	 * <code>personspace/mobile/getfavortieinfostate/{uid}/{page}/{size}</code>,
	 * <code>personspace/mobile/getfavortieinfo</code> (POST, by ids),
	 * <code>projectteam/teamsbyuid/{uid}/{teamId}</code>,
	 * <code>projectteam/mobile/persons/{teamId}/{page}/{size}</code>,
	 * <code>projectteam/mobile/getpersons/{uid}/{teamId}/{key}</code>. Answers
	 * <code>{"code":"0"|..,"msg":..}</code>, code 9 when there is nothing.
	 */
	private Reply handleInfoServices(Request request) {
		List<String> args = request.path.subList(2, request.path.size());
		String sub = String.join("/", args);
		if ("personspace/mobile/favortieinfo".equals(sub) && isPost(request)) {
			return saveFavourite(request);
		} else if (args.size() == 6 && "personspace/mobile/getfavortieinfostate".equals(String.join("/", args.subList(0,
				3)))) {
			return favouriteStates(normalizeUid(args.get(3)), Integer.parseInt(args.get(4)), Integer.parseInt(args
					.get(5)));
		} else if ("personspace/mobile/getfavortieinfo".equals(sub) && isPost(request)) {
			return favouritesByIds(request);
		} else if (args.size() == 4 && "projectteam".equals(args.get(0)) && "teamsbyuid".equals(args.get(1))) {
			return projectTeams(normalizeUid(args.get(2)), args.get(3));
		} else if (args.size() == 6 && "projectteam/mobile/persons".equals(String.join("/", args.subList(0, 3)))) {
			return teamMembers(args.get(3), Integer.parseInt(args.get(4)), Integer.parseInt(args.get(5)));
		} else if (args.size() >= 5 && args.size() <= 6
				&& "projectteam/mobile/getpersons".equals(String.join("/", args.subList(0, 3)))) {
			return searchTeamMembers(normalizeUid(args.get(3)), args.get(4), args.size() == 6 ? args.get(5) : "");
		}
		return notFound(request);
	}

	/**
	 * Adds (opertype "A") or removes a favourite of the user: answers the id in "datas".
	 */
	private Reply saveFavourite(Request request) {
		JSONObject favourite = jsonBody(request);
		String uid = favourite == null ? "" : normalizeUid(favourite.getString("uid"));
		String mid = favourite == null ? null : favourite.getString("mid");
		if (tables.get(EMPLOYEE).get(uid) == null) {
			return infoResult("-2", "无权限调用");
		}
		if (mid == null || mid.trim().length() == 0) {
			return infoResult("1", "收藏编号为空");
		}
		Map<String, String> stored = null;
		for (Map<String, String> row : favourites) {
			if (uid.equals(row.get("uid")) && mid.equals(row.get("mid"))) {
				stored = row;
			}
		}
		if ("A".equals(favourite.getString("opertype"))) {
			if (stored == null) {
				stored = new LinkedHashMap<String, String>();
				favourites.add(stored);
			}
			stored.put("uid", uid);
			stored.put("mid", mid);
			stored.put("message", nvl(favourite.getString("message")));
			stored.put("messagetype", nvl(favourite.getString("messagetype")));
			stored.put("ctime", nvl(favourite.getString("ctime")));
			stored.put("ssource", nvl(favourite.getString("ssource")));
			stored.put("state", "Y");
		} else if (stored == null) {
			return infoResult("1", "收藏不存在: " + mid);
		} else {
			stored.put("state", "N");
		}
		Map<String, Object> answer = infoAnswer("0", "操作成功");
		List<String> ids = new ArrayList<String>();
		ids.add(mid);
		answer.put("datas", ids);
		return Reply.json(answer);
	}

	private Reply favouriteStates(String uid, int page, int size) {
		List<Map<String, String>> own = select(favourites, row -> uid.equals(row.get("uid")));
		int from = Math.max(0, (page - 1) * size);
		List<Map<String, String>> datas = new ArrayList<Map<String, String>>();
		for (Map<String, String> row : own.subList(Math.min(from, own.size()), Math.min(from + Math.max(size, 0),
				own.size()))) {
			Map<String, String> state = new LinkedHashMap<String, String>();
			state.put("mid", row.get("mid"));
			state.put("state", row.get("state"));
			datas.add(state);
		}
		Map<String, Object> answer = infoAnswer("0", "查询成功");
		answer.put("totalcount", String.valueOf(own.size()));
		answer.put("datas", datas);
		return Reply.json(answer);
	}

	private Reply favouritesByIds(Request request) {
		JSONObject query = jsonBody(request);
		String uid = query == null ? "" : normalizeUid(query.getString("uid"));
		Set<String> mids = new HashSet<String>();
		for (String mid : nvl(query == null ? null : query.getString("mids")).split(",")) {
			mids.add(mid.trim());
		}
		List<Map<String, String>> datas = new ArrayList<Map<String, String>>();
		for (Map<String, String> row : favourites) {
			if (uid.equals(row.get("uid")) && mids.contains(row.get("mid"))) {
				Map<String, String> data = new LinkedHashMap<String, String>();
				data.put("mid", row.get("mid"));
				data.put("message", row.get("message"));
				data.put("ctime", row.get("ctime"));
				data.put("state", row.get("state"));
				datas.add(data);
			}
		}
		Map<String, Object> answer = infoAnswer("0", "查询成功");
		answer.put("datas", datas);
		return Reply.json(answer);
	}

	/**
	 * The teams under the team (-1: the top) that hold the user, in themselves or below.
	 */
	private Reply projectTeams(String uid, String parentId) {
		List<Map<String, String>> datas = new ArrayList<Map<String, String>>();
		for (Map<String, String> team : projectTeams.values()) {
			if (parentId.equals(team.get("parentId")) && teamHolds(team.get("teamId"), uid)) {
				Map<String, String> data = new LinkedHashMap<String, String>();
				data.put("team_id", team.get("teamId"));
				data.put("team_name", team.get("teamName"));
				datas.add(data);
			}
		}
		if (datas.isEmpty()) {
			return infoResult("9", "没有数据");
		}
		Map<String, Object> answer = infoAnswer("0", "查询成功");
		answer.put("datas", datas);
		return Reply.json(answer);
	}

	private boolean teamHolds(String teamId, String uid) {
		for (Map<String, String> member : projectTeamMembers) {
			if (teamId.equals(member.get("teamId")) && uid.equals(normalizeUid(member.get("uid")))) {
				return true;
			}
		}
		for (Map<String, String> team : projectTeams.values()) {
			if (teamId.equals(team.get("parentId")) && teamHolds(team.get("teamId"), uid)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * One page of the members of a team; pagertotal is the number of its members.
	 */
	private Reply teamMembers(String teamId, int page, int size) {
		if (!projectTeams.containsKey(teamId)) {
			return infoResult("9", "没有数据");
		}
		List<Map<String, String>> members = new ArrayList<Map<String, String>>();
		for (Map<String, String> member : projectTeamMembers) {
			if (teamId.equals(member.get("teamId"))) {
				members.add(teamMember(normalizeUid(member.get("uid"))));
			}
		}
		int from = Math.max(0, (page - 1) * size);
		Map<String, Object> answer = infoAnswer("0", "查询成功");
		answer.put("pagertotal", String.valueOf(members.size()));
		answer.put("datas", members.subList(Math.min(from, members.size()), Math.min(from + Math.max(size, 0),
				members.size())));
		return Reply.json(answer);
	}

	/**
	 * Members of the user's teams (teamId 0: all of them, with the teams below) whose uid, name
	 * or pinyin holds the key.
	 */
	private Reply searchTeamMembers(String uid, String teamId, String key) {
		Set<String> teamIds = new LinkedHashSet<String>();
		for (Map<String, String> team : projectTeams.values()) {
			if (("0".equals(teamId) || teamId.equals(team.get("teamId"))) && teamHolds(team.get("teamId"), uid)) {
				teamIds.add(team.get("teamId"));
			}
		}
		String needle = key.trim().toLowerCase();
		Set<String> seen = new HashSet<String>();
		List<Map<String, String>> datas = new ArrayList<Map<String, String>>();
		for (Map<String, String> member : projectTeamMembers) {
			String memberUid = normalizeUid(member.get("uid"));
			if (!teamIds.contains(member.get("teamId")) || !seen.add(memberUid)) {
				continue;
			}
			Map<String, String> employee = tables.get(EMPLOYEE).get(memberUid);
			String text = (memberUid + "\n" + (employee == null ? "" : nvl(employee.get("CNAME")) + "\n"
					+ nvl(employee.get("FNAME")) + "\n" + nvl(employee.get("SNAME")))).toLowerCase();
			if (text.contains(needle)) {
				datas.add(teamMember(memberUid));
			}
		}
		if (datas.isEmpty()) {
			return infoResult("9", "没有数据");
		}
		Map<String, Object> answer = infoAnswer("0", "查询成功");
		answer.put("datas", datas);
		return Reply.json(answer);
	}

	private Map<String, String> teamMember(String uid) {
		Map<String, String> profile = profile(uid);
		Map<String, String> member = new LinkedHashMap<String, String>();
		member.put("user_id", uid);
		member.put("user_name", profile == null ? uid : profile.get("userName"));
		member.put("position_name", profile == null ? "" : profile.get("title"));
		member.put("dept_name", profile == null ? "" : profile.get("deptName"));
		member.put("photocrc", "");
		return member;
	}

	private static Map<String, Object> infoAnswer(String code, String msg) {
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("code", code);
		answer.put("msg", msg);
		return answer;
	}

	private static Reply infoResult(String code, String msg) {
		return Reply.json(infoAnswer(code, msg));
	}

	// ------------------------------------------------------------------------------------------
	// /hnzyams/interface/integratedservice: service numbers

	/**
	 * <code>{uid}/subscriptionandadministration</code>, <code>{uid}/all/cansubscribe/search[/{name}]</code>,
	 * POST <code>{uid}/subscribe/{id}</code> and <code>{uid}/unsubscribe/{id}</code>,
	 * <code>{uid}/retrive/{id}/mobilemenu</code>. Answers
	 * <code>{"resultcode":"200"|..,"resultinfo":..,"data":..}</code>.
	 */
	private Reply handleServiceNumbers(Request request) {
		List<String> args = request.path.subList(3, request.path.size());
		String uid = normalizeUid(args.get(0));
		if (tables.get(EMPLOYEE).get(uid) == null) {
			return serviceResult("404", "用户不存在: " + uid, null);
		}
		if (args.size() == 2 && "subscriptionandadministration".equals(args.get(1))) {
			List<Map<String, String>> data = new ArrayList<Map<String, String>>();
			for (Map<String, String> serviceNumber : sortedServiceNumbers()) {
				if (isSubscribedTo(uid, serviceNumber) || isAdminOf(uid, serviceNumber)) {
					data.add(serviceNumberOf(uid, serviceNumber));
				}
			}
			return serviceResult("200", "查询成功", data);
		} else if (args.size() >= 4 && args.size() <= 5 && "all/cansubscribe/search".equals(String.join("/", args
				.subList(1, 4)))) {
			String needle = args.size() == 5 ? args.get(4).trim().toLowerCase() : "";
			List<Map<String, String>> data = new ArrayList<Map<String, String>>();
			for (Map<String, String> serviceNumber : sortedServiceNumbers()) {
				String text = (nvl(serviceNumber.get("name")) + "\n" + nvl(serviceNumber.get("jpName")) + "\n" + nvl(
						serviceNumber.get("qpName"))).toLowerCase();
				if ("1".equals(serviceNumber.get("visible")) && text.contains(needle)) {
					data.add(serviceNumberOf(uid, serviceNumber));
				}
			}
			return serviceResult("200", "查询成功", data);
		} else if (args.size() == 3 && isPost(request)
				&& ("subscribe".equals(args.get(1)) || "unsubscribe".equals(args.get(1)))) {
			Map<String, String> serviceNumber = serviceNumbers.get(args.get(2));
			if (serviceNumber == null) {
				return serviceResult("404", "服务号不存在: " + args.get(2), null);
			}
			if ("subscribe".equals(args.get(1))) {
				serviceSubscriptions.add(uid + "|" + args.get(2));
				return serviceResult("200", "关注成功", null);
			}
			if (isAdminOf(uid, serviceNumber)) {
				return serviceResult("403", "管理员不能取消关注", null);
			}
			serviceSubscriptions.remove(uid + "|" + args.get(2));
			return serviceResult("200", "已取消关注", null);
		} else if (args.size() == 4 && "retrive".equals(args.get(1)) && "mobilemenu".equals(args.get(3))) {
			if (!serviceNumbers.containsKey(args.get(2))) {
				return serviceResult("404", "服务号不存在: " + args.get(2), null);
			}
			return serviceResult("200", "查询成功", serviceMenus(args.get(2), "0"));
		}
		return notFound(request);
	}

	private List<Map<String, String>> sortedServiceNumbers() {
		List<Map<String, String>> sorted = new ArrayList<Map<String, String>>(serviceNumbers.values());
		sorted.sort(Comparator.comparingInt(row -> intValue(row.get("orderNum"))));
		return sorted;
	}

	private boolean isSubscribedTo(String uid, Map<String, String> serviceNumber) {
		return serviceSubscriptions.contains(uid + "|" + serviceNumber.get("id"));
	}

	private static boolean isAdminOf(String uid, Map<String, String> serviceNumber) {
		for (String admin : nvl(serviceNumber.get("admins")).split(",")) {
			if (uid.equals(normalizeUid(admin))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A service number as the user sees it, with "subcribed" and "isAdmin" ("1" or "0").
	 */
	private Map<String, String> serviceNumberOf(String uid, Map<String, String> serviceNumber) {
		Map<String, String> data = new LinkedHashMap<String, String>();
		for (String key : new String[] { "id", "name", "logo", "description", "visible", "orderNum", "pushType",
				"accessMode", "receiveUrl", "key", "jpName", "qpName", "telephone", "belongOrg" }) {
			data.put(key, nvl(serviceNumber.get(key)));
		}
		data.put("subcribed", isSubscribedTo(uid, serviceNumber) ? "1" : "0");
		data.put("isAdmin", isAdminOf(uid, serviceNumber) ? "1" : "0");
		return data;
	}

	/**
	 * The enabled menus of a service number under the parent, by orderNum, each with its
	 * "subMenu".
	 */
	private List<Map<String, Object>> serviceMenus(String serviceId, String parentId) {
		List<Map<String, String>> rows = select(serviceNumberMenus, row -> serviceId.equals(row.get("serviceId"))
				&& parentId.equals(row.get("parentId")) && !"0".equals(row.get("enabled")));
		rows.sort(Comparator.comparingInt(row -> intValue(row.get("orderNum"))));
		List<Map<String, Object>> menus = new ArrayList<Map<String, Object>>();
		for (Map<String, String> row : rows) {
			Map<String, Object> menu = new LinkedHashMap<String, Object>(row);
			menu.put("subMenu", serviceMenus(serviceId, row.get("id")));
			menus.add(menu);
		}
		return menus;
	}

	private static Reply serviceResult(String code, String info, Object data) {
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("resultcode", code);
		answer.put("resultinfo", info);
		if (data != null) {
			answer.put("data", data);
		}
		return Reply.json(answer);
	}

	// ------------------------------------------------------------------------------------------
	// /unite/unitework: unified work items

	/**
	 * <code>{uid}/task?state=1|2&amp;$pageNumber=n&amp;$pageSize=m[&amp;from&amp;startTime&amp;endTime&amp;title]</code>,
	 * <code>{uid}/task?state=1&amp;$count=onlycount</code>, POST <code>{uid}/task({id})</code>
	 * (<code>{"state":"2","system":..,"dealTime":..}</code>), <code>app</code> (the source
	 * systems), <code>page/{id}</code> (the web page of a web work item) and
	 * <code>page/{id}/{file}</code> (a file linked from it, attachments of code webtask). Answers
	 * <code>{"returnCode":"200"|..,"returnMsg":..}</code>.
	 */
	private Reply handleWorkitems(Request request) {
		List<String> args = request.path.subList(2, request.path.size());
		if (args.size() == 1 && "app".equals(args.get(0))) {
			List<Map<String, String>> result = new ArrayList<Map<String, String>>();
			for (Map<String, String> system : taskSystems) {
				Map<String, String> app = new LinkedHashMap<String, String>();
				app.put("code", system.get("code"));
				app.put("name", system.get("name"));
				app.put("sort", system.get("sort"));
				result.add(app);
			}
			Map<String, Object> answer = taskAnswer("200", "查询成功");
			answer.put("result", result);
			return Reply.json(answer);
		} else if (args.size() == 2 && "page".equals(args.get(0))) {
			Task task = tasks.get(args.get(1));
			if (task == null) {
				return Reply.text(404, "待办不存在: " + args.get(1));
			}
			// A web app of the app's Cordova web view: it names the screen and, when done, has the item
			// set done and the screen closed through the HXPlugin (cordova.js is hosted beside the pages).
			Reply reply = Reply.text(200, "<html><head><meta charset=\"UTF-8\"><title>" + escape(task.title)
					+ "</title><script src=\"cordova.js\"></script><script>"
					+ "document.addEventListener('deviceready', function () { cordova.exec(null, null, 'HXPlugin',"
					+ " 'setNavigationTitle', [" + JSON.toJSONString(task.title) + "]); }, false);"
					+ " function done() { cordova.exec(null, null, 'HXPlugin', 'updateRemoteWorkitemState', ["
					+ JSON.toJSONString(task.id) + ", " + JSON.toJSONString(task.system) + "]); }"
					+ "</script></head><body><h3>" + escape(task.title) + "</h3><p>" + escape(systemName(task.system))
					+ " " + escape(formatTime(task.sendTime)) + "</p>"
					+ attachmentLinks(WEB_TASK_FILES, task.id)
					+ (task.state == TODO ? "<button onclick=\"done()\">办理完成</button>" : "") + "</body></html>");
			reply.contentType = "text/html;charset=UTF-8";
			return reply;
		} else if (args.size() == 3 && "page".equals(args.get(0))) {
			// a file linked from the page of a web work item
			byte[] bytes = attachments.get(attachmentKey(WEB_TASK_FILES, args.get(1), args.get(2)));
			if (bytes == null) {
				return Reply.text(404, "附件不存在: " + args.get(2));
			}
			Reply reply = Reply.bytes(contentTypeOf(args.get(2)), bytes);
			reply.headers.put("Content-Disposition", "attachment; filename=\""
					+ URLEncoder.encode(args.get(2), StandardCharsets.UTF_8) + "\"");
			return reply;
		} else if (args.size() == 2 && "task".equals(args.get(1)) && !isPost(request)) {
			String uid = normalizeUid(args.get(0));
			if ("onlycount".equals(request.query.get("$count"))) {
				int count = 0;
				for (Task task : tasks.values()) {
					if (task.uid.equals(uid) && task.state == TODO) {
						count++;
					}
				}
				Map<String, Object> answer = taskAnswer("200", "查询成功");
				answer.put("result", String.valueOf(count));
				return Reply.json(answer);
			}
			return taskPage(request, uid);
		} else if (args.size() == 2 && isPost(request)) {
			Matcher item = TASK_ITEM.matcher(args.get(1));
			if (item.matches()) {
				return updateTask(request, normalizeUid(args.get(0)), item.group(1));
			}
		}
		return notFound(request);
	}

	/**
	 * One page of the user's work items in the state, newest first, filtered by source system,
	 * sending dates (yyyy-MM-dd or milliseconds, the end day included) and title.
	 */
	private Reply taskPage(Request request, String uid) {
		int state = Integer.parseInt(nvl(request.query.get("state")).trim());
		String pageNumberText = nvl(request.query.get("$pageNumber")).trim();
		String pageSizeText = nvl(request.query.get("$pageSize")).trim();
		int pageNumber = Math.max(1, pageNumberText.length() == 0 ? 1 : Integer.parseInt(pageNumberText));
		int pageSize = Math.max(1, pageSizeText.length() == 0 ? 20 : Integer.parseInt(pageSizeText));
		String system = nvl(request.query.get("from")).trim();
		String title = nvl(request.query.get("title")).trim();
		long start = parseTime(request.query.get("startTime"));
		long end = parseEndTime(request.query.get("endTime"));
		List<Task> found = new ArrayList<Task>();
		for (Task task : tasks.values()) {
			if (task.uid.equals(uid) && task.state == state && (system.length() == 0 || system.equals(task.system))
					&& (start == 0 || task.sendTime >= start) && (end == 0 || task.sendTime < end)
					&& task.title.contains(title)) {
				found.add(task);
			}
		}
		found.sort(Comparator.comparingLong((Task task) -> task.sendTime).reversed());
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		int from = (pageNumber - 1) * pageSize;
		for (Task task : found.subList(Math.min(from, found.size()), Math.min(from + pageSize, found.size()))) {
			Map<String, String> portal = new LinkedHashMap<String, String>();
			portal.put("protocol", task.protocol);
			portal.put("url", task.url.startsWith("/") ? baseUrl(request) + task.url : task.url);
			portal.put("readonly", task.readonly ? "yes" : "no");
			Map<String, Object> workitem = new LinkedHashMap<String, Object>();
			workitem.put("id", task.id);
			workitem.put("title", task.title);
			workitem.put("system", task.system);
			workitem.put("state", String.valueOf(task.state));
			workitem.put("sendTime", String.valueOf(task.sendTime));
			workitem.put("dealTime", String.valueOf(task.dealTime));
			workitem.put("mportal", portal);
			result.add(workitem);
		}
		Map<String, Object> answer = taskAnswer("200", "查询成功");
		answer.put("totalCount", String.valueOf(found.size()));
		answer.put("result", result);
		return Reply.json(answer);
	}

	/**
	 * Moves the user's work item to done (the only state a client sets), at the posted time.
	 */
	private Reply updateTask(Request request, String uid, String id) {
		Task task = tasks.get(id);
		JSONObject update = jsonBody(request);
		if (task == null || !task.uid.equals(uid)) {
			return Reply.json(taskAnswer("404", "待办不存在: " + id));
		}
		if (update == null || !String.valueOf(DONE).equals(update.getString("state"))) {
			return Reply.json(taskAnswer("400", "只能将待办置为已办"));
		}
		String system = update.getString("system");
		if (system != null && system.length() > 0 && !system.equals(task.system)) {
			return Reply.json(taskAnswer("400", "待办不属于系统 " + system));
		}
		String dealTime = nvl(update.getString("dealTime")).trim();
		task.state = DONE;
		task.dealTime = dealTime.length() == 0 ? System.currentTimeMillis() : Long.parseLong(dealTime);
		return Reply.json(taskAnswer("200", "已更新"));
	}

	private String systemName(String code) {
		for (Map<String, String> system : taskSystems) {
			if (code.equals(system.get("code"))) {
				return nvl(system.get("name"));
			}
		}
		return code;
	}

	private static Map<String, Object> taskAnswer(String code, String msg) {
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("returnCode", code);
		answer.put("returnMsg", msg);
		return answer;
	}

	// ------------------------------------------------------------------------------------------
	// /service/fileService: IM files

	/**
	 * <code>Download?fileId=id</code> (the bytes) and POST
	 * <code>Upload?fileId=id&amp;type=03|04&amp;fileName=name</code> (the body is the file; a
	 * missing id gets a new one). The upload answers the file's id.
	 */
	private Reply handleFileService(Request request) {
		String op = request.path.get(2);
		if ("Download".equals(op)) {
			StoredFile file = imFiles.get(nvl(request.query.get("fileId")));
			if (file == null) {
				return Reply.text(404, "文件不存在: " + request.query.get("fileId"));
			}
			Reply reply = Reply.bytes(contentTypeOf(file.name), file.bytes);
			reply.headers.put("Content-Disposition", "attachment; filename=\""
					+ URLEncoder.encode(file.name, StandardCharsets.UTF_8) + "\"");
			return reply;
		} else if ("Upload".equals(op) && isPost(request)) {
			String fileId = nvl(request.query.get("fileId")).trim();
			if (fileId.length() == 0) {
				fileId = UUID.randomUUID().toString();
			}
			String fileName = nvl(request.query.get("fileName")).trim();
			imFiles.put(fileId, new StoredFile(fileName.length() == 0 ? fileId : fileName,
					nvl(request.query.get("type")), request.body));
			return Reply.text(200, fileId);
		}
		return notFound(request);
	}

	// ------------------------------------------------------------------------------------------
	// test-facing API

	/**
	 * Reloads the state from the data file: no sessions, no counts, seeded rows at version 1.
	 */
	public void reset() {
		synchronized (lock) {
			users = new LinkedHashMap<String, Map<String, String>>();
			for (Map<String, String> user : data.section("users")) {
				users.put(normalizeUid(user.get("uid")), user);
			}
			tables = new LinkedHashMap<String, VersionedTable>();
			for (String[] dataSet : DATA_SETS) {
				VersionedTable table = new VersionedTable(dataSet[0], dataSet[2], dataSet[3]);
				for (Map<String, String> row : data.section(dataSet[1])) {
					table.add(row, 1);
				}
				tables.put(dataSet[0], table);
			}
			friends = new HashSet<String>();
			for (Map<String, String> pair : data.section("friends")) {
				friends.add(friendKey(normalizeUid(pair.get("uid")), normalizeUid(pair.get("friendUid"))));
			}
			webLogins = new LinkedHashMap<String, WebLogin>();
			for (Map<String, String> webLogin : data.section("webLogins")) {
				webLogins.put(webLogin.get("token"), new WebLogin(webLogin.get("token"),
						normalizeUid(webLogin.get("uid")), nvl(webLogin.get("loginType"))));
			}
			sessions = new HashMap<String, Session>();
			smsChallenges = new HashMap<String, SmsChallenge>();
			smsAuths = new HashMap<String, Set<String>>();
			lastSmsCodes = new HashMap<String, String>();
			registrations = new HashMap<String, Map<String, String>>();
			logons = new HashMap<String, Integer>();
			versionChecks = new HashMap<String, Integer>();
			logouts = new HashMap<String, Integer>();
			for (String[] dataSet : APP_DATA_SETS) {
				VersionedTable table = new VersionedTable(dataSet[0], dataSet[2], dataSet[3]);
				for (Map<String, String> row : data.section(dataSet[1])) {
					table.add(row, 1);
				}
				tables.put(dataSet[0], table);
			}
			attachments = new HashMap<String, byte[]>();
			for (Map<String, String> attachment : data.section("attachments")) {
				attachments.put(attachmentKey(attachment.get("code"), attachment.get("id"), attachment.get("file")),
						contentBytes(attachment));
			}
			documents = new LinkedHashMap<String, Document>();
			for (Map<String, String> document : data.section("documents")) {
				putDocumentRecord(document);
			}
			appVersions = new LinkedHashMap<String, Map<String, String>>();
			for (Map<String, String> version : data.section("appVersions")) {
				appVersions.put(version.get("AID"), version);
			}
			otherApps = data.section("otherApps");
			clientLogs = new ArrayList<Map<String, String>>();
			sentObjects = new ArrayList<Map<String, String>>();
			friendRequests = new LinkedHashMap<String, Map<String, String>>();
			flows = new LinkedHashMap<String, Flow>();
			for (Map<String, String> flow : data.section("oaFlows")) {
				String form = flow.get("form");
				flows.put(flow.get("flowInstanceId"), new Flow(flow.get("flowInstanceId"), flow.get("from"),
						nvl(flow.get("title")), form == null ? new JSONArray() : JSON.parseArray(form)));
			}
			for (Map<String, String> file : data.section("oaFiles")) {
				flows.get(file.get("flowInstanceId")).files.add(file);
			}
			reminds = new HashMap<String, VersionedTable>();
			workItems = new LinkedHashMap<String, WorkItem>();
			tasks = new LinkedHashMap<String, Task>();
			for (Map<String, String> row : data.section("oaWorkItems")) {
				WorkItem item = new WorkItem();
				item.id = row.get("workitemId");
				item.flowId = row.get("flowInstanceId");
				item.uid = normalizeUid(row.get("uid"));
				item.step = nvl(row.get("step"));
				item.state = Integer.parseInt(row.get("state"));
				item.sendTime = parseTime(row.get("sendTime"));
				item.dealTime = parseTime(row.get("dealTime"));
				item.readonly = "yes".equals(row.get("readonly"));
				item.branchName = nvl(row.get("branchName"));
				item.handlers = nvl(row.get("handlers"));
				workItems.put(item.id, item);
				remindTable(item.uid).add(remindRow(item), 1);
				tasks.put(item.id, taskOf(item));
			}
			oaBranches = data.section("oaBranches");
			oaParticipants = data.section("oaParticipants");
			oaSignatures = data.section("oaSignatures");
			for (Map<String, String> signature : oaSignatures) {
				signature.put("uid", normalizeUid(signature.get("uid")));
			}
			taskSystems = data.section("taskSystems");
			for (Map<String, String> row : data.section("webTasks")) {
				Task task = new Task();
				task.id = row.get("id");
				task.uid = normalizeUid(row.get("uid"));
				task.title = nvl(row.get("title"));
				task.system = nvl(row.get("system"));
				task.state = Integer.parseInt(row.get("state"));
				task.sendTime = parseTime(row.get("sendTime"));
				task.dealTime = parseTime(row.get("dealTime"));
				task.protocol = PROTOCOL_HTTP;
				task.url = nvl(row.get("url"));
				task.readonly = "yes".equals(row.get("readonly"));
				tasks.put(task.id, task);
			}
			favourites = data.section("favourites");
			for (Map<String, String> favourite : favourites) {
				favourite.put("uid", normalizeUid(favourite.get("uid")));
			}
			projectTeams = new LinkedHashMap<String, Map<String, String>>();
			for (Map<String, String> team : data.section("projectTeams")) {
				projectTeams.put(team.get("teamId"), team);
			}
			projectTeamMembers = data.section("projectTeamMembers");
			serviceNumbers = new LinkedHashMap<String, Map<String, String>>();
			for (Map<String, String> serviceNumber : data.section("serviceNumbers")) {
				serviceNumbers.put(serviceNumber.get("id"), serviceNumber);
			}
			serviceSubscriptions = new HashSet<String>();
			for (Map<String, String> subscription : data.section("serviceSubscriptions")) {
				serviceSubscriptions.add(normalizeUid(subscription.get("uid")) + "|" + subscription.get("serviceId"));
			}
			serviceNumberMenus = data.section("serviceNumberMenus");
			imFiles = new HashMap<String, StoredFile>();
			for (Map<String, String> file : data.section("imFiles")) {
				// a given size pads the content with spaces, as the IM server announces the file
				byte[] bytes = contentBytes(file);
				String size = file.get("size");
				if (size != null && Integer.parseInt(size) > bytes.length) {
					byte[] padded = new byte[Integer.parseInt(size)];
					Arrays.fill(padded, (byte) ' ');
					System.arraycopy(bytes, 0, padded, 0, bytes.length);
					bytes = padded;
				}
				imFiles.put(file.get("fileId"), new StoredFile(nvl(file.get("name")), nvl(file.get("type")), bytes));
			}
			sequence = 0;
		}
	}

	/**
	 * A web log-in of the user waiting for the phone's confirmation.
	 * 
	 * @return its token
	 */
	public String createWebLogin(String uid, String loginType) {
		synchronized (lock) {
			String token = newToken();
			webLogins.put(token, new WebLogin(token, normalizeUid(uid), loginType));
			return token;
		}
	}

	/**
	 * The web page gives up waiting: its log-in is cancelled, so the phone can no longer confirm it.
	 */
	public void cancelWebLogin(String token) {
		synchronized (lock) {
			webLogins.get(token).state = WEB_LOGIN_CANCELLED;
		}
	}

	/**
	 * "pending", "scanned", "confirmed" or "cancelled"; null for an unknown token.
	 */
	public String webLoginState(String token) {
		synchronized (lock) {
			WebLogin webLogin = webLogins.get(token);
			return webLogin == null ? null : webLogin.state;
		}
	}

	/**
	 * Told of each password a user changes, so the other systems the password opens (the mail
	 * server) change it too.
	 */
	public interface PasswordListener {
		void passwordChanged(String uid, String password);
	}

	/**
	 * Sets the one listener told of password changes; null for none.
	 */
	public void setPasswordListener(PasswordListener listener) {
		passwordListener = listener;
	}

	/**
	 * Tells whether two users are friends, where another server (the IM server) keeps the
	 * friendships.
	 */
	public interface FriendSource {
		boolean isFriend(String uid, String otherUid);
	}

	/**
	 * Sets where the friend relation of the user info is read; null for the agent's own copy.
	 */
	public void setFriendSource(FriendSource source) {
		friendSource = source;
	}

	/**
	 * The user's password now, null for an unknown user.
	 */
	public String password(String uid) {
		synchronized (lock) {
			Map<String, String> user = users.get(normalizeUid(uid));
			return user == null ? null : user.get("password");
		}
	}

	/**
	 * Sets the user's password, as an administrator (or the user on another device) would.
	 */
	public void setPassword(String uid, String password) {
		synchronized (lock) {
			users.get(normalizeUid(uid)).put("password", password);
		}
	}

	/**
	 * Enables or disables the user's account; a disabled account is refused at log-on.
	 */
	public void setEnabled(String uid, boolean enabled) {
		synchronized (lock) {
			users.get(normalizeUid(uid)).put("enabled", String.valueOf(enabled));
		}
	}

	/**
	 * Sessions opened for the user (form or SMS log-on).
	 */
	public int logonCount(String uid) {
		synchronized (lock) {
			return logons.getOrDefault(normalizeUid(uid), 0);
		}
	}

	/**
	 * Times the user's app asked for the newest version.
	 */
	public int versionChecks(String uid) {
		synchronized (lock) {
			return versionChecks.getOrDefault(normalizeUid(uid), 0);
		}
	}

	/**
	 * Sessions of the user ended by a logout request.
	 */
	public int logoutCount(String uid) {
		synchronized (lock) {
			return logouts.getOrDefault(normalizeUid(uid), 0);
		}
	}

	/**
	 * Sends the user a new SMS code, as another log-on attempt does; the code sent before is no
	 * longer valid.
	 * 
	 * @return the new code
	 */
	public String newSmsCode(String uid) {
		synchronized (lock) {
			smsChallenge(normalizeUid(uid));
			return lastSmsCodes.get(normalizeUid(uid));
		}
	}

	/**
	 * The last SMS code sent to the user, null if none.
	 */
	public String lastSmsCode(String uid) {
		synchronized (lock) {
			return lastSmsCodes.get(normalizeUid(uid));
		}
	}

	public boolean hasSession(String uid) {
		synchronized (lock) {
			for (Session session : sessions.values()) {
				if (session.uid.equals(normalizeUid(uid))) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Ends every session of the user (as a server-side time-out would).
	 */
	public void endSessions(String uid) {
		synchronized (lock) {
			sessions.values().removeIf(session -> session.uid.equals(normalizeUid(uid)));
		}
	}

	/**
	 * The form of the user's last device registration, null if none.
	 */
	public Map<String, String> registration(String uid) {
		synchronized (lock) {
			Map<String, String> form = registrations.get(normalizeUid(uid));
			return form == null ? null : new LinkedHashMap<String, String>(form);
		}
	}

	/**
	 * A copy of a row of a data set by its identity, null if none.
	 */
	public Map<String, String> row(String code, String id) {
		synchronized (lock) {
			return table(code).get(id);
		}
	}

	/**
	 * Inserts or replaces a row of a data set (by its identity column) at the set's next version.
	 */
	public void putRow(String code, Map<String, String> row) {
		synchronized (lock) {
			table(code).put(row);
		}
	}

	/**
	 * Deletes a row of a data set at the set's next version.
	 * 
	 * @return false when there is no such row
	 */
	public boolean deleteRow(String code, String id) {
		synchronized (lock) {
			return table(code).delete(id);
		}
	}

	public int dataVersion(String code) {
		synchronized (lock) {
			return table(code).getVersion();
		}
	}

	/**
	 * Adds the user to the members of a project team, after its present members.
	 */
	public void addTeamMember(String teamId, String uid) {
		synchronized (lock) {
			Map<String, String> member = new LinkedHashMap<String, String>();
			member.put("teamId", teamId);
			member.put("uid", uid);
			projectTeamMembers.add(member);
		}
	}

	public void setFriends(String uid, String otherUid, boolean friend) {
		synchronized (lock) {
			String key = friendKey(normalizeUid(uid), normalizeUid(otherUid));
			if (friend) {
				friends.add(key);
			} else {
				friends.remove(key);
			}
		}
	}

	/**
	 * Sets the newest version of an app (its package name) to the version code and name,
	 * published now.
	 */
	public void setAppVersion(String aid, int versionCode, String versionName) {
		synchronized (lock) {
			Map<String, String> version = appVersions.get(aid);
			if (version == null) {
				throw new IllegalArgumentException("no app " + aid);
			}
			version.put("NVER", String.valueOf(versionCode));
			version.put("SVER", versionName);
			version.put("UPTM", formatTime(System.currentTimeMillis()));
		}
	}

	/**
	 * Attaches a file to a flow instance: its work items then list it and serve it by its id.
	 */
	public void addOaFile(String flowInstanceId, String fileId, String name, byte[] bytes) {
		synchronized (lock) {
			Flow flow = flows.get(flowInstanceId);
			if (flow == null) {
				throw new IllegalArgumentException("no flow " + flowInstanceId);
			}
			Map<String, String> file = new LinkedHashMap<String, String>();
			file.put("flowInstanceId", flowInstanceId);
			file.put("fileId", fileId);
			file.put("name", name);
			file.put("base64", Base64.getEncoder().encodeToString(bytes));
			flow.files.add(file);
		}
	}

	/**
	 * A new to-do work item of the user in the flow at the step, sent now, with its reminder and
	 * unified work item.
	 * 
	 * @return its id
	 */
	public String addWorkItem(String uid, String flowInstanceId, String step) {
		synchronized (lock) {
			if (!flows.containsKey(flowInstanceId)) {
				throw new IllegalArgumentException("no flow " + flowInstanceId);
			}
			WorkItem item = new WorkItem();
			item.id = newId("W");
			item.flowId = flowInstanceId;
			item.uid = normalizeUid(uid);
			item.step = step;
			item.state = TODO;
			item.sendTime = System.currentTimeMillis();
			workItems.put(item.id, item);
			remindTable(item.uid).put(remindRow(item));
			tasks.put(item.id, taskOf(item));
			return item.id;
		}
	}

	/**
	 * Marks the OA work item done now, with its reminder and unified work item.
	 */
	public void finishWorkItem(String id) {
		synchronized (lock) {
			WorkItem item = workItems.get(id);
			item.state = DONE;
			item.dealTime = System.currentTimeMillis();
			remindTable(item.uid).put(remindRow(item));
			tasks.put(item.id, taskOf(item));
		}
	}

	/**
	 * 1 to-do, 2 done, 0 for an unknown OA work item.
	 */
	public int workItemState(String id) {
		synchronized (lock) {
			WorkItem item = workItems.get(id);
			return item == null ? 0 : item.state;
		}
	}

	/**
	 * The ids of the user's OA work items in the state (1 to-do, 2 done), newest first.
	 */
	public List<String> workItemIds(String uid, int state) {
		synchronized (lock) {
			List<String> ids = new ArrayList<String>();
			for (WorkItem item : sortedWorkItems(normalizeUid(uid), state)) {
				ids.add(item.id);
			}
			return ids;
		}
	}

	/**
	 * 1 to-do, 2 done, 0 for an unknown unified work item.
	 */
	public int taskState(String id) {
		synchronized (lock) {
			Task task = tasks.get(id);
			return task == null ? 0 : task.state;
		}
	}

	/**
	 * The text of an element of a flow's form, null when there is no such element.
	 */
	public String formText(String flowInstanceId, String elementId) {
		synchronized (lock) {
			Flow flow = flows.get(flowInstanceId);
			JSONObject element = flow == null ? null : findElement(flow, elementId);
			return element == null ? null : nvl(element.getString("text"));
		}
	}

	/**
	 * The uploaded client log rows, each with APPSID and LOGUID.
	 */
	public List<Map<String, String>> clientLogs() {
		synchronized (lock) {
			return copies(clientLogs);
		}
	}

	/**
	 * The links sent to the user's desktop client: contenttype, title, url, time.
	 */
	public List<Map<String, String>> sentObjects(String uid) {
		synchronized (lock) {
			return copies(select(sentObjects, row -> normalizeUid(uid).equals(row.get("uid"))));
		}
	}

	/**
	 * The user's favourites: mid, message, messagetype, ctime, state (Y kept, N removed).
	 */
	public List<Map<String, String>> favourites(String uid) {
		synchronized (lock) {
			return copies(select(favourites, row -> normalizeUid(uid).equals(row.get("uid"))));
		}
	}

	public boolean isSubscribed(String uid, String serviceId) {
		synchronized (lock) {
			return serviceSubscriptions.contains(normalizeUid(uid) + "|" + serviceId);
		}
	}

	public boolean areFriends(String uid, String otherUid) {
		synchronized (lock) {
			return friends.contains(friendKey(normalizeUid(uid), normalizeUid(otherUid)));
		}
	}

	/**
	 * A copy of a file of the IM file service, null if none.
	 */
	public byte[] imFile(String fileId) {
		synchronized (lock) {
			StoredFile file = imFiles.get(fileId);
			return file == null ? null : file.bytes.clone();
		}
	}

	public void putImFile(String fileId, String name, byte[] bytes) {
		synchronized (lock) {
			imFiles.put(fileId, new StoredFile(name, "", bytes.clone()));
		}
	}

	/**
	 * Adds or replaces a document, keys as in the data file (paperId, channelId, title, author,
	 * time, body, attachments and additions as JSON lists).
	 */
	public void putDocument(Map<String, String> document) {
		synchronized (lock) {
			putDocumentRecord(new LinkedHashMap<String, String>(document));
		}
	}

	/**
	 * Adds or replaces the attachment file of a data item of a data set (served by attms).
	 */
	public void putAttachment(String code, String id, String file, byte[] bytes) {
		synchronized (lock) {
			attachments.put(attachmentKey(code, id, file), bytes.clone());
		}
	}

	private void putDocumentRecord(Map<String, String> record) {
		String attachmentsJson = record.remove("attachments");
		Document document = new Document(record);
		if (attachmentsJson != null && attachmentsJson.trim().length() > 0) {
			JSONArray list = JSON.parseArray(attachmentsJson);
			for (int i = 0; i < list.size(); i++) {
				Map<String, String> attachment = new LinkedHashMap<String, String>();
				for (Map.Entry<String, Object> field : list.getJSONObject(i).entrySet()) {
					attachment.put(field.getKey(), field.getValue() == null ? null : String.valueOf(field.getValue()));
				}
				document.attachments.add(attachment);
			}
		}
		documents.put(record.get("paperId"), document);
	}

	private static List<Map<String, String>> copies(List<Map<String, String>> rows) {
		List<Map<String, String>> copies = new ArrayList<Map<String, String>>();
		for (Map<String, String> row : rows) {
			copies.add(new LinkedHashMap<String, String>(row));
		}
		return copies;
	}

	private VersionedTable table(String code) {
		VersionedTable table = tables.get(code.toLowerCase());
		if (table == null) {
			throw new IllegalArgumentException("no data set " + code);
		}
		return table;
	}

	// ------------------------------------------------------------------------------------------
	// helpers

	private Set<String> issuedSmsAuths(String uid) {
		return smsAuths.computeIfAbsent(uid, key -> new HashSet<String>());
	}

	private String newToken() {
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		StringBuilder token = new StringBuilder();
		for (byte b : bytes) {
			token.append(String.format("%02x", b));
		}
		return token.toString();
	}

	private String newId(String prefix) {
		String id;
		do {
			id = prefix + "N" + (++sequence);
		} while (workItems.containsKey(id) || friendRequests.containsKey(id));
		return id;
	}

	private String employeeName(String uid) {
		Map<String, String> employee = tables.get(EMPLOYEE).get(uid);
		return employee == null ? uid : nvl(employee.get("CNAME"));
	}

	private static List<Map<String, String>> select(List<Map<String, String>> rows, Predicate<Map<String, String>> filter) {
		List<Map<String, String>> selected = new ArrayList<Map<String, String>>();
		for (Map<String, String> row : rows) {
			if (filter == null || filter.test(row)) {
				selected.add(row);
			}
		}
		return selected;
	}

	/**
	 * <code>http://host:port</code> as the client addressed this server.
	 */
	private static String baseUrl(Request request) {
		return "http://" + (request.host == null ? "127.0.0.1:" + DEFAULT_PORT : request.host);
	}

	private static String attachmentKey(String code, String id, String file) {
		return code.toLowerCase() + "/" + id + "/" + file;
	}

	/**
	 * Links to the attachment files of an item (relative to the item's page: {id}/{file}).
	 */
	private String attachmentLinks(String code, String id) {
		StringBuilder links = new StringBuilder();
		String prefix = attachmentKey(code, id, "");
		for (String key : attachments.keySet()) {
			if (key.startsWith(prefix)) {
				String file = key.substring(prefix.length());
				links.append("<p><a href=\"").append(escape(id + "/" + URLEncoder.encode(file, StandardCharsets.UTF_8)))
						.append("\">").append(escape(file)).append("</a></p>");
			}
		}
		return links.toString();
	}

	/**
	 * The bytes of a stored record: its "base64" value decoded, else its "content" in UTF-8.
	 */
	private static byte[] contentBytes(Map<String, String> record) {
		String base64 = record.get("base64");
		if (base64 != null && base64.length() > 0) {
			return Base64.getDecoder().decode(base64);
		}
		return nvl(record.get("content")).getBytes(StandardCharsets.UTF_8);
	}

	private static String contentTypeOf(String fileName) {
		String name = nvl(fileName).toLowerCase();
		if (name.endsWith(".png")) {
			return "image/png";
		} else if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
			return "image/jpeg";
		} else if (name.endsWith(".gif")) {
			return "image/gif";
		} else if (name.endsWith(".txt")) {
			return "text/plain;charset=UTF-8";
		} else if (name.endsWith(".pdf")) {
			return "application/pdf";
		} else if (name.endsWith(".doc") || name.endsWith(".docx")) {
			return "application/msword";
		} else if (name.endsWith(".amr")) {
			return "audio/amr";
		} else if (name.endsWith(".apk")) {
			return "application/vnd.android.package-archive";
		}
		return "application/octet-stream";
	}

	private static JSONObject jsonBody(Request request) {
		try {
			return JSON.parseObject(new String(request.body, StandardCharsets.UTF_8));
		} catch (JSONException e) {
			return null;
		}
	}

	private static int intValue(String text) {
		try {
			return Integer.parseInt(nvl(text).trim());
		} catch (NumberFormatException e) {
			return Integer.MAX_VALUE;
		}
	}

	/**
	 * Milliseconds of a time given as milliseconds, "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd"; 0 for
	 * none.
	 */
	private static long parseTime(String text) {
		String value = nvl(text).trim();
		if (value.length() == 0) {
			return 0;
		} else if (value.matches("\\d+")) {
			return Long.parseLong(value);
		}
		try {
			return new SimpleDateFormat(value.length() > DATE_PATTERN.length() ? TIME_PATTERN : DATE_PATTERN)
					.parse(value).getTime();
		} catch (ParseException e) {
			throw new IllegalArgumentException("错误的时间: " + value);
		}
	}

	/**
	 * The first millisecond after an end time: the day after a date, else just after the time; 0
	 * for none.
	 */
	private static long parseEndTime(String text) {
		String value = nvl(text).trim();
		long time = parseTime(value);
		if (time == 0) {
			return 0;
		}
		return value.length() == DATE_PATTERN.length() ? time + 24L * 3600 * 1000 : time + 1;
	}

	private static String formatTime(long time) {
		return time <= 0 ? "" : new SimpleDateFormat(TIME_PATTERN).format(new Date(time));
	}

	/**
	 * Attributes with text, as <code> name="value"</code> pairs.
	 */
	private static String attributes(String... namesAndValues) {
		StringBuilder attributes = new StringBuilder();
		for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
			if (namesAndValues[i + 1] != null && namesAndValues[i + 1].length() > 0) {
				attributes.append(' ').append(namesAndValues[i]).append("=\"").append(escape(namesAndValues[i + 1]))
						.append('"');
			}
		}
		return attributes.toString();
	}

	private static String escape(String text) {
		return nvl(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String friendKey(String uid, String otherUid) {
		return uid.compareTo(otherUid) < 0 ? uid + "|" + otherUid : otherUid + "|" + uid;
	}

	private static String normalizeUid(String uid) {
		return uid == null ? "" : uid.trim().toLowerCase();
	}

	private static String nvl(String value) {
		return value == null ? "" : value;
	}

	private static String maskPhone(String mobile) {
		String phone = mobile.trim();
		if (phone.length() < 7) {
			return phone;
		}
		return phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4);
	}

	private static void putIfPosted(Request request, String name, Map<String, String> columns, String column) {
		String value = request.param(name);
		if (value != null) {
			columns.put(column, value);
		}
	}

	private static boolean isPost(Request request) {
		return "POST".equals(request.method);
	}

	private static int intArg(List<String> args, int index) {
		return Integer.parseInt(args.get(index));
	}

	/**
	 * The version of vmeta/vupdate: the path segment after the operation, else the query
	 * parameter "version", else 0.
	 */
	private static int versionArg(Request request, List<String> args) {
		if (args.size() > 1) {
			return intArg(args, 1);
		}
		String version = request.query.get("version");
		return version == null || version.length() == 0 ? 0 : Integer.parseInt(version);
	}

	private static List<Map<String, String>> listOf(Map<String, String> item) {
		List<Map<String, String>> items = new ArrayList<Map<String, String>>();
		items.add(item);
		return items;
	}

	/**
	 * A message of the agent's JSON format: <code>{"code":..,"data":[{..},..]}</code>.
	 */
	private static Reply message(String code, List<? extends Map<String, ?>> items) {
		Map<String, Object> message = new LinkedHashMap<String, Object>();
		message.put("code", code);
		message.put("data", items);
		return Reply.json(message);
	}

	private static Map<String, String> statusMap(String status, String message) {
		Map<String, String> answer = new LinkedHashMap<String, String>();
		answer.put("status", status);
		answer.put("message", message);
		return answer;
	}

	private static Reply status(String status, String message) {
		return Reply.json(statusMap(status, message));
	}

	private static Reply notFound(Request request) {
		return Reply.text(404, "没有此服务: " + request.method + " /" + request.subPath(0));
	}

	private static byte[] gzip(byte[] bytes) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (GZIPOutputStream zip = new GZIPOutputStream(out)) {
			zip.write(bytes);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}

	private static Request readRequest(HttpExchange exchange) throws IOException {
		Request request = new Request();
		request.method = exchange.getRequestMethod().toUpperCase();
		String rawPath = exchange.getRequestURI().getRawPath();
		for (String segment : (rawPath == null ? "" : rawPath).split("/")) {
			if (segment.length() > 0) {
				request.path.add(URLDecoder.decode(segment.replace("+", "%2B"), StandardCharsets.UTF_8));
			}
		}
		parseForm(exchange.getRequestURI().getRawQuery(), request.query);
		byte[] body = exchange.getRequestBody().readAllBytes();
		request.body = body;
		request.host = exchange.getRequestHeaders().getFirst("Host");
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		if (body.length > 0 && (contentType == null || contentType.toLowerCase().contains("x-www-form-urlencoded"))) {
			parseForm(new String(body, StandardCharsets.UTF_8), request.form);
		}
		List<String> cookieHeaders = exchange.getRequestHeaders().get("Cookie");
		if (cookieHeaders != null) {
			for (String header : cookieHeaders) {
				for (String cookie : header.split(";")) {
					String[] pair = cookie.trim().split("=", 2);
					if (pair.length == 2 && SESSION_COOKIE.equals(pair[0].trim()) && pair[1].trim().length() > 0) {
						request.sessionId = pair[1].trim();
					}
				}
			}
		}
		return request;
	}

	/**
	 * Reads name=value pairs (URL-encoded, UTF-8); a bare name has the value "". The first value
	 * of a name wins.
	 */
	private static void parseForm(String text, Map<String, String> into) {
		if (text == null || text.length() == 0) {
			return;
		}
		for (String pair : text.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int equals = pair.indexOf('=');
			String name = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8);
			String value = equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
			into.putIfAbsent(name, value);
		}
	}

	private static void send(HttpExchange exchange, Reply reply) throws IOException {
		Headers headers = exchange.getResponseHeaders();
		for (Map.Entry<String, String> header : reply.headers.entrySet()) {
			headers.add(header.getKey(), header.getValue());
		}
		if (reply.contentType != null) {
			headers.set("Content-Type", reply.contentType);
		}
		if (reply.body == null || reply.body.length == 0) {
			exchange.sendResponseHeaders(reply.status, -1);
		} else {
			exchange.sendResponseHeaders(reply.status, reply.body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply.body);
			}
		}
		exchange.close();
	}
}
