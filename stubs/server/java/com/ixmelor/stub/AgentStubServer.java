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
 * <code>documents</code> (paperId, channelId, title, author, time, body, attachments),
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

	private static final String WEB_LOGIN_PENDING = "pending";
	private static final String WEB_LOGIN_CONFIRMED = "confirmed";
	private static final String WEB_LOGIN_CANCELLED = "cancelled";

	private final StubData data;
	private final Object lock = new Object();
	private final SecureRandom random = new SecureRandom();
	private HttpServer server;
	private ExecutorService executor;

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
	private Map<String, Integer> logouts;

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

	private static class Request {
		String method;
		List<String> path = new ArrayList<String>();
		Map<String, String> query = new HashMap<String, String>();
		Map<String, String> form = new HashMap<String, String>();
		String sessionId;
		Session session;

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
			if (webLogin == null || !webLogin.uid.equals(uid) || !WEB_LOGIN_PENDING.equals(webLogin.state)) {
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
			}
			return status("4", "错误的确认参数");
		}
		return notFound(request);
	}

	// ------------------------------------------------------------------------------------------
	// /dataprovider: registration, user profile, data sets

	private Reply handleDataProvider(Request request) {
		List<String> path = request.path.subList(1, request.path.size());
		String sub = request.subPath(1);
		if ("commons/client/registapp".equals(sub) && isPost(request)) {
			return registApp(request);
		} else if ("users/userinfo/update".equals(sub) && isPost(request)) {
			return updateUserInfo(request);
		} else if ("users/userinfo/changePassword".equals(sub) && isPost(request)) {
			return changePassword(request);
		} else if (path.size() == 3 && "users".equals(path.get(0)) && "userinfo".equals(path.get(2))) {
			return userInfo(request, normalizeUid(path.get(1)));
		} else if (path.size() >= 3 && "commons".equals(path.get(0))) {
			return dataSet(request, path.get(1), path.subList(2, path.size()));
		} else if (path.size() >= 4 && "users".equals(path.get(0))) {
			if (!request.session.uid.equals(normalizeUid(path.get(1)))) {
				return Reply.text(403, "无权读取其他用户的数据");
			}
			return dataSet(request, path.get(2), path.subList(3, path.size()));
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
		profile.put("friendRelation", friends.contains(friendKey(viewer, uid)) ? "1" : "0");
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
		return Reply.text(200, "OK");
	}

	/**
	 * The operations of one data set: <code>metadata</code>, <code>version</code>,
	 * <code>range/{since}/{limit}</code>, <code>vmeta/{v}</code> (or <code>vmeta?version=v</code>),
	 * <code>vrange/{v}/{since}/{limit}</code>, <code>all</code>, <code>vupdate?version=v</code>,
	 * <code>gzdata</code>, <code>exist/{id}</code>, <code>id/{id}</code>, and for the employees
	 * <code>search/{key}</code>.
	 */
	private Reply dataSet(Request request, String code, List<String> args) {
		String dataCode = code.toLowerCase();
		VersionedTable table = VERSION_INFO.equals(dataCode) ? versionInfo(request.session.uid) : tables.get(dataCode);
		if (table == null) {
			return notFound(request);
		}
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
		} else if ("search".equals(op) && EMPLOYEE.equals(dataCode)) {
			return searchEmployees(args.size() > 1 ? args.get(1) : "");
		}
		return notFound(request);
	}

	/**
	 * The versions of the other data sets as rows of T_VERSIONINFO for the user.
	 */
	private VersionedTable versionInfo(String uid) {
		VersionedTable versionInfo = new VersionedTable(VERSION_INFO, "T_VERSIONINFO", "NAME");
		for (VersionedTable table : tables.values()) {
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
			logouts = new HashMap<String, Integer>();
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
	 * "pending", "confirmed" or "cancelled"; null for an unknown token.
	 */
	public String webLoginState(String token) {
		synchronized (lock) {
			WebLogin webLogin = webLogins.get(token);
			return webLogin == null ? null : webLogin.state;
		}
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
	 * Sessions opened for the user (form or SMS log-on).
	 */
	public int logonCount(String uid) {
		synchronized (lock) {
			return logons.getOrDefault(normalizeUid(uid), 0);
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
	private static Reply message(String code, List<Map<String, String>> items) {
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
