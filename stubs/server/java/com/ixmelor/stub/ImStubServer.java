/*
 * Stand-in for the IM server (the TCP chat server the app's IMService talks to through Apache
 * MINA, XML packets in "ZYIM" frames, GB18030): log-on and sessions, relay and storage of private,
 * club and app messages, history, unread counts, pinning, user settings, user info, friends and
 * friend requests, clubs and club files, the personal disk, avatars and log-in places. Its state
 * lives in memory, seeded from stub-data.json (see StubData); every answer is computed from that
 * state and the request.
 */
package com.ixmelor.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.service.SimpleIoProcessorPool;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioProcessor;
import org.apache.mina.transport.socket.nio.NioSession;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

/**
 * The IM stand-in. {@link #start(int)} listens on 127.0.0.1. Each packet of a client is answered
 * on its socket with the business's "…Ret" packet, echoing the request's INDEX; lists are split
 * over frames of less than 10000 bytes (TATPACKS / NOWPACKS), an empty list is answered with
 * RESULTCODE 103. Messages are pushed to every socket of their receivers (SendMsg, SendGMsg,
 * SendTMsg) and to the sender's other sockets.
 * <p>
 * Sessions: MLogin of a user of the data file (section <code>users</code>, not disabled) binds the
 * socket and issues a SESSIONID; an older socket of the same user and SOURCE is kicked (RESULTCODE
 * 100). A socket that was not logged in is bound by the first packet carrying a known USERID and
 * an issued or earlier SESSIONID (the client's reconnect); a kicked session gets 100 again, a
 * missing or ended one -3.
 * <p>
 * Ids: message ids are 16-digit zero-padded numbers that only grow (also across {@link #reset()});
 * dates are <code>yyyy-MM-dd HH:mm:ss</code>. CONTENT is the client's JSON array of contents,
 * CONTENTTYPE its type code (TXT is "2", FILE "1", KEY "11", EVENT "12").
 * <p>
 * Apps and service numbers (section <code>imApps</code>) take MSendTMsg: the welcome event "001"
 * is answered with the app's welcome text, a KEY or text command with the reply of the matching
 * entry of <code>imAppCommands</code>, anything else with the list of commands. Friend requests
 * and answers reach the other user as messages of the app <code>hnzy_friend</code>.
 * <p>
 * The public methods after the protocol part let tests read and change the state.
 */
public class ImStubServer {

	public static final int DEFAULT_PORT = 18100;

	/**
	 * SOURCE of the packets this server writes.
	 */
	public static final String SERVER_SOURCE = "SERVER";

	public static final String PMSG = "PMSG";
	public static final String CMSG = "CMSG";
	public static final String TMSG = "TMSG";

	public static final String CONTENTTYPE_FILE = "1";
	public static final String CONTENTTYPE_TXT = "2";
	public static final String CONTENTTYPE_KEY = "11";
	public static final String CONTENTTYPE_EVENT = "12";

	/**
	 * The app whose messages tell of friend requests and answers.
	 */
	public static final String FRIEND_APP = "hnzy_friend";

	static final int RESULT_OK = 0;
	static final int RESULT_FAILED = 1;
	static final int RESULT_INVALID_SESSION = -3;
	static final int RESULT_KICKED = 100;
	static final int RESULT_NO_DATA = 103;
	static final int RESULT_TOP_ERROR = 116;
	static final int RESULT_NO_RIGHT = 121;

	/**
	 * SORT of a conversation that is not pinned.
	 */
	static final int NOT_PINNED = 99;

	private static final String CONFIG_CLUB = "ClubSetting";
	private static final String CONFIG_THIRDAPP = "ThirdAppSetting";
	private static final String FOLDER_MINE = "0";
	private static final String FOLDER_RECEIVED = "1";
	private static final String FOLDER_SENT = "2";
	private static final String CONN = "im.stub.conn";

	/**
	 * Told of each message whose receiver has no socket (as the MQTT push of the real server).
	 */
	public interface OfflineListener {
		/**
		 * @param uid the receiver
		 * @param message the message, as {@link ImStubServer#messagesBetween} gives it
		 */
		void messageForOfflineUser(String uid, Map<String, String> message);
	}

	private final StubData data;
	private final Object lock = new Object();
	private final SecureRandom random = new SecureRandom();
	private NioSocketAcceptor acceptor;
	private SimpleIoProcessorPool<NioSession> processors;
	private ExecutorService executor;
	private OfflineListener offlineListener;
	private final List<Runnable> afterLock = new ArrayList<Runnable>();

	// state, guarded by lock
	private long lastMessageId;
	private String lastStamp = "";
	private Map<String, User> users;
	private Map<String, Club> clubs;
	private Map<String, App> apps;
	private List<Message> messages;
	private Map<String, Long> readMarks;
	private Map<String, List<String>> pins;
	private Map<String, FriendLink> friendLinks;
	private List<FriendRequest> friendRequests;
	private Map<String, Map<String, Map<String, String>>> configs;
	private Map<String, Integer> configVersions;
	private List<ClubFile> clubFiles;
	private List<DiskFile> diskFiles;
	private Map<String, Integer> endedSessions;
	private Map<String, Integer> requestCounts;
	private int fileSeq;
	private int requestSeq;
	private final Set<Conn> conns = new LinkedHashSet<Conn>();
	/**
	 * every SESSIONID issued, kept over reset(): after a reset they are ended
	 */
	private final Set<String> issuedSessions = new HashSet<String>();
	private Set<String> heldUsers;
	private List<Object[]> heldPackets;

	private static class User {
		String uid;
		String name = "";
		String sign = "";
		String icon = "";
		String deptId = "";
		String deptName = "";
		String title = "";
		String email = "";
		String mobile = "";
		String companyId = "";
		String companyName = "";
		boolean account;
		boolean enabled = true;
		String loginCity = "";
		String loginInfo = "";
	}

	private static class Club {
		String id;
		String name;
		String type;
		String note;
		String rootUid;
		String icon;
		/**
		 * uid -> USERTYPE, in the order of the data file
		 */
		final Map<String, String> members = new LinkedHashMap<String, String>();
	}

	private static class App {
		String id;
		String name;
		String commType;
		String icon;
		String welcome;
		/**
		 * key -> {title, reply}
		 */
		final Map<String, String[]> commands = new LinkedHashMap<String, String[]>();
	}

	private static class Message {
		long id;
		String msgType;
		String sender;
		/**
		 * the receiving user (PMSG), club (CMSG) or app / user (TMSG: the side that did not send)
		 */
		String target;
		/**
		 * TMSG: the app and the user of the conversation
		 */
		String app;
		String user;
		String contentType;
		String content;
		String sendDate;
		String logType;
	}

	private static class FriendLink {
		boolean active;
		String since;
		String changed;
	}

	private static class FriendRequest {
		String id;
		String fromUid;
		String toUid;
		String state;
		String info;
		String operId = "";
		String cDate;
		final Set<String> hiddenFor = new HashSet<String>();
	}

	private static class ClubFile {
		String clubId;
		String fileId;
		String fileName;
		String fileUid;
		String fileSize;
		String sendUid;
		String sendDate;
	}

	private static class DiskFile {
		String uid;
		String realId;
		String upPath;
		String fileId;
		String fileName;
		String fileSize;
		String isDir;
		String uTime;
	}

	private static class Conn {
		final IoSession session;
		String uid;
		String sessionId = "";
		String source = "";
		boolean kicked;

		Conn(IoSession session) {
			this.session = session;
		}

		boolean online() {
			return uid != null && !kicked;
		}
	}

	/**
	 * A server over the seed file on the class path.
	 */
	public ImStubServer() {
		this(StubData.load());
	}

	public ImStubServer(StubData data) {
		this.data = data;
		reset();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		ImStubServer im = new ImStubServer();
		im.start(port);
		System.out.println("IM stand-in listening on 127.0.0.1:" + im.getPort());
	}

	/**
	 * Listens on 127.0.0.1 at the port (0: any free port, see {@link #getPort()}).
	 */
	public void start(int port) throws IOException {
		synchronized (lock) {
			if (acceptor != null) {
				throw new IllegalStateException("IM stand-in already started on port " + getPort());
			}
			final AtomicInteger threads = new AtomicInteger();
			executor = Executors.newCachedThreadPool(r -> {
				Thread thread = new Thread(r, "im-stub-" + threads.incrementAndGet());
				thread.setDaemon(true);
				return thread;
			});
			processors = new SimpleIoProcessorPool<NioSession>(NioProcessor.class, executor);
			acceptor = new NioSocketAcceptor(executor, processors);
			acceptor.setReuseAddress(true);
			acceptor.getFilterChain().addLast("codec", new ProtocolCodecFilter(new ImStubCodec()));
			acceptor.setHandler(new Handler());
			try {
				acceptor.bind(new InetSocketAddress("127.0.0.1", port));
			} catch (IOException | RuntimeException e) {
				acceptor.dispose(false);
				processors.dispose();
				executor.shutdownNow();
				acceptor = null;
				processors = null;
				executor = null;
				throw e;
			}
		}
	}

	public void stop() {
		NioSocketAcceptor stopping;
		SimpleIoProcessorPool<NioSession> stoppingProcessors;
		ExecutorService stoppingExecutor;
		synchronized (lock) {
			stopping = acceptor;
			stoppingProcessors = processors;
			stoppingExecutor = executor;
			acceptor = null;
			processors = null;
			executor = null;
			conns.clear();
		}
		// outside the lock: the I/O threads may be waiting for it
		if (stopping != null) {
			stopping.unbind();
			for (IoSession session : stopping.getManagedSessions().values()) {
				session.closeNow();
			}
			stopping.dispose(false);
			stoppingProcessors.dispose();
			stoppingExecutor.shutdownNow();
		}
	}

	/**
	 * The port listened on, -1 when not started.
	 */
	public int getPort() {
		synchronized (lock) {
			if (acceptor == null || acceptor.getLocalAddress() == null) {
				return -1;
			}
			return acceptor.getLocalAddress().getPort();
		}
	}

	// ------------------------------------------------------------------------------------------
	// sockets

	private class Handler extends IoHandlerAdapter {
		@Override
		public void sessionCreated(IoSession session) {
			synchronized (lock) {
				Conn conn = new Conn(session);
				session.setAttribute(CONN, conn);
				conns.add(conn);
			}
		}

		@Override
		public void sessionClosed(IoSession session) {
			synchronized (lock) {
				conns.remove(session.getAttribute(CONN));
			}
		}

		@Override
		public void messageReceived(IoSession session, Object message) {
			ImPacket request;
			try {
				request = ImPacket.parse(message.toString());
			} catch (IOException e) {
				System.err.println("[IM stand-in] dropped a packet: " + e.getMessage());
				return;
			}
			List<Runnable> tasks;
			synchronized (lock) {
				Conn conn = (Conn) session.getAttribute(CONN);
				if (conn == null || !conns.contains(conn)) {
					return;
				}
				if (conn.online() && heldUsers.contains(conn.uid)) {
					heldPackets.add(new Object[] { conn, request });
				} else {
					dispatchSafely(conn, request);
				}
				tasks = new ArrayList<Runnable>(afterLock);
				afterLock.clear();
			}
			for (Runnable task : tasks) {
				task.run();
			}
		}

		@Override
		public void exceptionCaught(IoSession session, Throwable cause) {
			if (!(cause instanceof IOException)) {
				System.err.println("[IM stand-in] " + cause);
			}
		}
	}

	private void dispatchSafely(Conn conn, ImPacket request) {
		try {
			dispatch(conn, request);
		} catch (RuntimeException e) {
			e.printStackTrace();
			reply(conn, request, RESULT_FAILED, "服务器内部错误: " + e);
		}
	}

	private void dispatch(Conn conn, ImPacket request) {
		String business = nvl(request.head("BUSINESS"));
		if ("MLogin".equals(business)) {
			login(conn, request);
			if (conn.online()) {
				requestCounts.merge(conn.uid + "|" + business, 1, Integer::sum);
			}
			return;
		}
		if (!conn.online() && !bindBySession(conn, request)) {
			return;
		}
		requestCounts.merge(conn.uid + "|" + business, 1, Integer::sum);
		switch (business) {
		case "MLogout":
			logout(conn, request);
			break;
		case "MSendMsg":
		case "MSendGMsg":
		case "MSendTMsg":
			sendMessage(conn, request, business);
			break;
		case "SendMsgRet":
		case "SendGMsgRet":
		case "SendTMsgRet":
			readReceipt(conn, request, business);
			break;
		case "MGetMsgCountA":
			unreadCounts(conn, request);
			break;
		case "MGetMsgA":
			history(conn, request);
			break;
		case "MGetUserInfo":
			userInfo(conn, request);
			break;
		case "MGetUserConfig":
			userConfig(conn, request);
			break;
		case "MModifyTop":
			modifyTop(conn, request);
			break;
		case "MGetClubInfo":
			clubInfo(conn, request);
			break;
		case "MGetClubUser":
			clubUsers(conn, request);
			break;
		case "MQueryClubFile":
			queryClubFiles(conn, request);
			break;
		case "MTransClubFile":
			transClubFile(conn, request);
			break;
		case "MDelClubFile":
			deleteClubFile(conn, request);
			break;
		case "MGetClubFile":
			getClubFile(conn, request);
			break;
		case "MQueryPFile":
			queryDisk(conn, request);
			break;
		case "MMgrPFile":
			manageDisk(conn, request);
			break;
		case "MGetFriend":
			friends(conn, request);
			break;
		case "MAddFriend":
			addFriends(conn, request);
			break;
		case "MGetAddFriendREQ":
			friendRequests(conn, request);
			break;
		case "MAnswerAddFriend":
			answerFriendRequest(conn, request);
			break;
		case "MDelFriend":
			deleteFriends(conn, request);
			break;
		case "MModifyIcon":
			modifyIcon(conn, request);
			break;
		case "MSetLoginInfo":
			setLoginInfo(conn, request);
			break;
		case "MGetLoginSite":
			loginSite(conn, request);
			break;
		default:
			reply(conn, request, RESULT_FAILED, "不支持的业务: " + business);
		}
	}

	// ------------------------------------------------------------------------------------------
	// log-on and sessions

	private void login(Conn conn, ImPacket request) {
		String uid = normalizeUid(request.field("USERID"));
		if (uid.length() == 0) {
			uid = normalizeUid(request.head("USERID"));
		}
		User user = users.get(uid);
		if (user == null || !user.account) {
			replyLogin(conn, request, RESULT_FAILED, "用户不存在: " + uid, "");
			return;
		}
		if (!user.enabled) {
			replyLogin(conn, request, RESULT_FAILED, "账号已停用，请联系管理员", "");
			return;
		}
		String source = nvl(request.head("SOURCE"));
		for (Conn other : new ArrayList<Conn>(conns)) {
			if (other != conn && other.online() && uid.equals(other.uid) && source.equals(other.source)) {
				kick(other, "您的账号已在其他设备登录");
			}
		}
		conn.uid = uid;
		conn.source = source;
		conn.kicked = false;
		conn.sessionId = newToken();
		issuedSessions.add(conn.sessionId);
		user.loginInfo = nvl(request.field("LOGININFO"));
		replyLogin(conn, request, RESULT_OK, "登录成功", conn.sessionId);
	}

	private void replyLogin(Conn conn, ImPacket request, int code, String info, String sessionId) {
		ImPacket reply = new ImPacket(SERVER_SOURCE, "MLoginRet", sessionId, nvl(request.head("USERID")),
				nvl(request.head("INDEX")));
		reply.single.put("RESULTCODE", String.valueOf(code));
		reply.single.put("RESULTINFO", info);
		reply.single.put("SESSIONID", sessionId);
		write(conn, reply);
	}

	/**
	 * Binds a socket that did not log in, by the packet's USERID and SESSIONID; else answers the
	 * packet with -3 (no or ended session) or 100 (kicked session).
	 * 
	 * @return true when bound
	 */
	private boolean bindBySession(Conn conn, ImPacket request) {
		String sessionId = nvl(request.head("SESSIONID"));
		String uid = normalizeUid(request.head("USERID"));
		User user = users.get(uid);
		Integer ended = endedSessions.get(sessionId);
		if (conn.kicked || ended != null) {
			int code = conn.kicked ? RESULT_KICKED : ended;
			reply(conn, request, code, code == RESULT_KICKED ? "您的账号已在其他设备登录" : "会话已结束，请重新登录");
			return false;
		}
		if (sessionId.length() == 0 || user == null || !user.account || !user.enabled) {
			reply(conn, request, RESULT_INVALID_SESSION, "会话无效，请重新登录");
			return false;
		}
		for (Conn other : conns) {
			// the same session on another socket is the client's dead socket
			if (other != conn && other.online() && sessionId.equals(other.sessionId)) {
				other.uid = null;
			}
		}
		conn.uid = uid;
		conn.sessionId = sessionId;
		conn.source = nvl(request.head("SOURCE"));
		return true;
	}

	private void kick(Conn conn, String info) {
		endedSessions.put(conn.sessionId, RESULT_KICKED);
		ImPacket kick = new ImPacket(SERVER_SOURCE, "MLoginRet", conn.sessionId, conn.uid, "");
		kick.single.put("RESULTCODE", String.valueOf(RESULT_KICKED));
		kick.single.put("RESULTINFO", info);
		write(conn, kick);
		conn.kicked = true;
	}

	private void logout(Conn conn, ImPacket request) {
		reply(conn, request, RESULT_OK, "已退出");
		endedSessions.put(conn.sessionId, RESULT_INVALID_SESSION);
		conn.uid = null;
		conn.sessionId = "";
	}

	// ------------------------------------------------------------------------------------------
	// messages

	private void sendMessage(Conn conn, ImPacket request, String business) {
		String retBusiness = business + "Ret";
		String contentType = nvl(request.field("CONTENTTYPE"));
		String content = request.field("CONTENT");
		if (content == null || contentType.length() == 0) {
			reply(conn, request, retBusiness, RESULT_FAILED, "消息内容为空", null);
			return;
		}
		Message message;
		if ("MSendMsg".equals(business)) {
			String to = normalizeUid(request.field("TOUSER"));
			if (!users.containsKey(to)) {
				reply(conn, request, retBusiness, RESULT_NO_RIGHT, "接收人不存在: " + to, null);
				return;
			}
			message = newMessage(PMSG, conn.uid, to, contentType, content, conn.source);
			keepFileInDisks(message);
		} else if ("MSendGMsg".equals(business)) {
			Club club = clubs.get(nvl(request.field("TOCLUB")));
			if (club == null || !club.members.containsKey(conn.uid)) {
				reply(conn, request, retBusiness, RESULT_NO_RIGHT, "您不是该群成员", null);
				return;
			}
			message = newMessage(CMSG, conn.uid, club.id, contentType, content, conn.source);
		} else {
			App app = apps.get(nvl(request.field("TOTHIRD")));
			if (app == null) {
				reply(conn, request, retBusiness, RESULT_NO_RIGHT, "应用不存在: " + request.field("TOTHIRD"), null);
				return;
			}
			if (CONTENTTYPE_EVENT.equals(contentType)) {
				// a request to the app (welcome), not a message of the conversation
				Map<String, String> ack = new LinkedHashMap<String, String>();
				ack.put("MESSAGEID", formatId(nextMessageId()));
				ack.put("SENDDATE", now());
				reply(conn, request, retBusiness, RESULT_OK, "", ack);
				if ("001".equals(firstContentValue(content, "event_id")) && app.welcome.length() > 0) {
					deliver(storeAppMessage(app, conn.uid, textContent(app.welcome)), null);
				}
				return;
			}
			message = newMessage(TMSG, conn.uid, app.id, contentType, content, conn.source);
			message.app = app.id;
			message.user = conn.uid;
		}
		messages.add(message);
		Map<String, String> ack = new LinkedHashMap<String, String>();
		ack.put("MESSAGEID", formatId(message.id));
		ack.put("SENDDATE", message.sendDate);
		reply(conn, request, retBusiness, RESULT_OK, "", ack);
		deliver(message, conn);
		if (TMSG.equals(message.msgType)) {
			App app = apps.get(message.app);
			String answer = appAnswer(app, contentType, content);
			if (answer != null) {
				deliver(storeAppMessage(app, conn.uid, textContent(answer)), null);
			}
		}
	}

	private Message newMessage(String msgType, String sender, String target, String contentType, String content,
			String logType) {
		Message message = new Message();
		message.id = nextMessageId();
		message.msgType = msgType;
		message.sender = sender;
		message.target = target;
		message.contentType = contentType;
		message.content = content;
		message.sendDate = now();
		message.logType = logType;
		return message;
	}

	private Message storeAppMessage(App app, String uid, String content) {
		Message message = newMessage(TMSG, app.id, uid, CONTENTTYPE_TXT, content, SERVER_SOURCE);
		message.app = app.id;
		message.user = uid;
		messages.add(message);
		return message;
	}

	/**
	 * The app's answer to a message of a user: the reply of the command given (KEY: instructions;
	 * text: a command key or title), else the list of commands; null when the app has no
	 * commands.
	 */
	private static String appAnswer(App app, String contentType, String content) {
		if (app.commands.isEmpty()) {
			return null;
		}
		String key = null;
		if (CONTENTTYPE_KEY.equals(contentType)) {
			key = firstContentValue(content, "instructions");
		} else if (CONTENTTYPE_TXT.equals(contentType)) {
			String text = nvl(firstContentValue(content, "title")).trim();
			for (Map.Entry<String, String[]> command : app.commands.entrySet()) {
				if (command.getKey().equalsIgnoreCase(text) || command.getValue()[0].equals(text)) {
					key = command.getKey();
				}
			}
			if (key == null) {
				key = text;
			}
		}
		String[] command = key == null ? null : app.commands.get(key);
		if (command != null) {
			return command[1];
		}
		StringBuilder help = new StringBuilder();
		if (key != null && CONTENTTYPE_KEY.equals(contentType)) {
			help.append("未知指令: ").append(key).append("\n");
		}
		help.append(app.name).append("可用指令:");
		for (Map.Entry<String, String[]> entry : app.commands.entrySet()) {
			help.append("\n").append(entry.getKey()).append(" - ").append(entry.getValue()[0]);
		}
		return help.toString();
	}

	/**
	 * A file sent in a private chat is listed in the sender's "sent" and the receiver's "received"
	 * folder of the personal disk.
	 */
	private void keepFileInDisks(Message message) {
		if (!CONTENTTYPE_FILE.equals(message.contentType)) {
			return;
		}
		String name = firstContentValue(message.content, "title");
		String fileId = firstContentValue(message.content, "media_id");
		if (name == null || fileId == null) {
			return;
		}
		String size = nvl(firstContentValue(message.content, "size"));
		diskFiles.add(newDiskFile(message.sender, FOLDER_SENT, fileId, name, size, "N", message.sendDate));
		if (!message.sender.equals(message.target)) {
			diskFiles.add(newDiskFile(message.target, FOLDER_RECEIVED, fileId, name, size, "N", message.sendDate));
		}
	}

	/**
	 * Pushes a stored message to the sockets of its receivers and to the sender's other sockets
	 * (all but from); receivers without a socket go to the offline listener.
	 */
	private void deliver(Message message, Conn from) {
		Set<String> receivers = new LinkedHashSet<String>();
		String business;
		if (PMSG.equals(message.msgType)) {
			business = "SendMsg";
			receivers.add(message.target);
		} else if (CMSG.equals(message.msgType)) {
			business = "SendGMsg";
			receivers.addAll(clubs.get(message.target).members.keySet());
		} else {
			business = "SendTMsg";
			receivers.add(message.user);
		}
		receivers.remove(message.sender);
		for (Conn conn : conns) {
			if (conn == from || !conn.online()) {
				continue;
			}
			if (receivers.contains(conn.uid) || conn.uid.equals(message.sender)) {
				ImPacket push = new ImPacket(SERVER_SOURCE, business, conn.sessionId, message.sender, "");
				if (CMSG.equals(message.msgType)) {
					push.single.put("TOCLUB", message.target);
				} else {
					push.single.put("TOUSER", message.target);
				}
				if (TMSG.equals(message.msgType)) {
					push.single.put("COMMTYPE", apps.get(message.app).commType);
					push.single.put("TOTHIRD", message.app);
				}
				push.single.put("CONTENTTYPE", message.contentType);
				push.single.put("CONTENT", message.content);
				push.single.put("MESSAGEID", formatId(message.id));
				push.single.put("SENDDATE", message.sendDate);
				push.single.put("LOGTYPE", message.logType);
				push.single.put("SENDNAME", displayName(message.sender));
				write(conn, push);
			}
		}
		if (offlineListener != null) {
			final OfflineListener listener = offlineListener;
			final Map<String, String> copy = messageMap(message);
			for (final String receiver : receivers) {
				if (!isOnlineLocked(receiver)) {
					afterLock.add(() -> listener.messageForOfflineUser(receiver, copy));
				}
			}
		}
	}

	/**
	 * SendMsgRet / SendGMsgRet / SendTMsgRet: the user has read the conversation up to the message;
	 * the user's other sockets are told.
	 */
	private void readReceipt(Conn conn, ImPacket request, String business) {
		String msgType = "SendMsgRet".equals(business) ? PMSG : "SendGMsgRet".equals(business) ? CMSG : TMSG;
		String commId = nvl(request.field("COMMID"));
		if (PMSG.equals(msgType)) {
			commId = normalizeUid(commId);
		}
		long upTo = parseId(request.field("MESSAGEID"));
		List<Message> conversation = conversation(conn.uid, msgType, commId);
		if (upTo < 0 && !conversation.isEmpty()) {
			upTo = conversation.get(conversation.size() - 1).id;
		}
		if (upTo >= 0) {
			markRead(conn.uid, msgType, commId, upTo);
		}
		for (Conn other : conns) {
			if (other != conn && other.online() && conn.uid.equals(other.uid)) {
				ImPacket push = new ImPacket(SERVER_SOURCE, business, other.sessionId, conn.uid, "");
				push.single.put("RESULTCODE", String.valueOf(RESULT_OK));
				push.single.put("COMMID", commId);
				if (TMSG.equals(msgType) && apps.containsKey(commId)) {
					push.single.put("COMMTYPE", apps.get(commId).commType);
				}
				write(other, push);
			}
		}
	}

	private void unreadCounts(Conn conn, ImPacket request) {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (String[] key : conversationKeys(conn.uid)) {
			List<Message> conversation = conversation(conn.uid, key[0], key[1]);
			Message newest = conversation.get(conversation.size() - 1);
			Map<String, String> row = new LinkedHashMap<String, String>();
			row.put("MSGTYPE", key[0]);
			row.put("COMMTYPE", TMSG.equals(key[0]) ? apps.get(key[1]).commType : "");
			row.put("COMMID", key[1]);
			row.put("ROWCOUNT", String.valueOf(conversation.size()));
			row.put("NEWROWCOUNT", String.valueOf(unread(conn.uid, key[0], key[1])));
			row.put("SORT", String.valueOf(sort(conn.uid, key[0], key[1])));
			row.put("MAXID", formatId(newest.id));
			row.put("TITLE", newest.content);
			row.put("CONTENTTYPE", newest.contentType);
			row.put("SENDER", newest.sender);
			row.put("SENDDATE", newest.sendDate);
			rows.add(row);
		}
		// every frame of this reply stands alone (the client keeps no TATPACKS for it)
		Map<String, String> single = new LinkedHashMap<String, String>();
		single.put("RESULTCODE", String.valueOf(RESULT_OK));
		List<List<Map<String, String>>> frames = split(conn, request, "MGetMsgCountARet", single, rows);
		if (frames.isEmpty()) {
			frames.add(new ArrayList<Map<String, String>>());
		}
		for (List<Map<String, String>> frame : frames) {
			ImPacket reply = replyPacket(conn, request, "MGetMsgCountARet");
			reply.single.putAll(single);
			reply.rows.addAll(frame);
			write(conn, reply);
		}
	}

	/**
	 * MGetMsgA: the newest ROWNUM messages of the conversation with MINMSGID &lt; id &lt;
	 * MAXMSGID (MIN / MAX or a non-numeric bound = open), oldest first; read up to the newest sent.
	 */
	private void history(Conn conn, ImPacket request) {
		String msgType = nvl(request.field("MSGTYPE"));
		String commId = nvl(request.field("COMMID"));
		if (PMSG.equals(msgType)) {
			commId = normalizeUid(commId);
		}
		long min = parseId(request.field("MINMSGID"));
		long max = parseId(request.field("MAXMSGID"));
		int rowNum = parseInt(request.field("ROWNUM"), 20);
		if (rowNum <= 0) {
			rowNum = 20;
		}
		List<Message> selected = new ArrayList<Message>();
		for (Message message : conversation(conn.uid, msgType, commId)) {
			if ((min < 0 || message.id > min) && (max < 0 || message.id < max)) {
				selected.add(message);
			}
		}
		if (selected.size() > rowNum) {
			selected = selected.subList(selected.size() - rowNum, selected.size());
		}
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Message message : selected) {
			Map<String, String> row = new LinkedHashMap<String, String>();
			row.put("MESSAGEID", formatId(message.id));
			row.put("SENDER", message.sender);
			row.put("SENDNAME", displayName(message.sender));
			row.put("CONTENT", message.content);
			row.put("CONTENTTYPE", message.contentType);
			row.put("SENDDATE", message.sendDate);
			row.put("LOGTYPE", message.logType);
			rows.add(row);
		}
		if (!selected.isEmpty()) {
			markRead(conn.uid, msgType, commId, selected.get(selected.size() - 1).id);
		}
		Map<String, String> single = new LinkedHashMap<String, String>();
		single.put("MSGTYPE", msgType);
		single.put("COMMID", commId);
		if (TMSG.equals(msgType) && apps.containsKey(commId)) {
			single.put("COMMTYPE", apps.get(commId).commType);
		}
		sendPacks(conn, request, single, rows);
	}

	// ------------------------------------------------------------------------------------------
	// users, settings, pinning

	private void userInfo(Conn conn, ImPacket request) {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		Set<String> seen = new HashSet<String>();
		for (String id : nvl(request.field("GETID")).split(",")) {
			String uid = normalizeUid(id);
			if (uid.length() == 0 || !seen.add(uid)) {
				continue;
			}
			User user = users.get(uid);
			App app = apps.get(id.trim());
			Map<String, String> row = new LinkedHashMap<String, String>();
			if (user != null) {
				row.put("ID", user.uid);
				row.put("NAME", user.name);
				row.put("SH", user.sign);
				row.put("IC", user.icon);
				row.put("SS", isPcOnline(user.uid) ? "1" : "0");
				row.put("MS", isMobileOnline(user.uid) ? "1" : "0");
			} else if (app != null) {
				row.put("ID", app.id);
				row.put("NAME", app.name);
				row.put("SH", "");
				row.put("IC", app.icon);
				row.put("SS", "0");
				row.put("MS", "0");
			} else {
				continue;
			}
			rows.add(row);
		}
		sendPacks(conn, request, new LinkedHashMap<String, String>(), rows);
	}

	private void userConfig(Conn conn, ImPacket request) {
		List<String> configIds = new ArrayList<String>();
		for (Map<String, String> row : request.rows) {
			if (row.get("CONFIGID") != null && row.get("CONFIGID").length() > 0) {
				configIds.add(row.get("CONFIGID"));
			}
		}
		if (configIds.isEmpty()) {
			configIds.add(CONFIG_CLUB);
			configIds.add(CONFIG_THIRDAPP);
		}
		ImPacket reply = replyPacket(conn, request, "MGetUserConfigRet");
		reply.single.put("RESULTCODE", String.valueOf(RESULT_OK));
		for (String configId : configIds) {
			reply.rows.add(configRow(conn.uid, configId));
		}
		write(conn, reply);
	}

	private Map<String, String> configRow(String uid, String configId) {
		Map<String, String> row = new LinkedHashMap<String, String>();
		row.put("CONFIGID", configId);
		row.put("CONFIGNAME", CONFIG_CLUB.equals(configId) ? "群组消息设置"
				: CONFIG_THIRDAPP.equals(configId) ? "应用消息设置" : configId);
		Map<String, String> settings = settings(uid, configId);
		row.put("CONFIGS", JSON.toJSONString(settings));
		row.put("CONFIGVERSION", String.valueOf(configVersions.getOrDefault(uid + "|" + configId, 1)));
		return row;
	}

	private Map<String, String> settings(String uid, String configId) {
		return configs.computeIfAbsent(uid, key -> new LinkedHashMap<String, Map<String, String>>())
				.computeIfAbsent(configId, key -> new LinkedHashMap<String, String>());
	}

	private void modifyTop(Conn conn, ImPacket request) {
		String topId = nvl(request.field("TOPID"));
		String type = nvl(request.field("TOPIDTYPE"));
		String setType = nvl(request.field("SETTYPE"));
		if (PMSG.equals(type)) {
			topId = normalizeUid(topId);
		}
		if (topId.length() == 0 || !(PMSG.equals(type) || CMSG.equals(type) || TMSG.equals(type))) {
			reply(conn, request, RESULT_TOP_ERROR, "置顶的会话不正确");
			return;
		}
		List<String> userPins = pins.computeIfAbsent(conn.uid, key -> new ArrayList<String>());
		String key = type + "|" + topId;
		if ("SET".equals(setType)) {
			userPins.remove(key);
			if (userPins.size() >= NOT_PINNED - 1) {
				reply(conn, request, RESULT_TOP_ERROR, "置顶会话已达上限");
				return;
			}
			// the newest pin comes first
			userPins.add(0, key);
			reply(conn, request, RESULT_OK, "已置顶");
		} else if ("CANCEL".equals(setType)) {
			if (!userPins.remove(key)) {
				reply(conn, request, RESULT_TOP_ERROR, "该会话未置顶");
				return;
			}
			reply(conn, request, RESULT_OK, "已取消置顶");
		} else {
			reply(conn, request, RESULT_TOP_ERROR, "置顶操作不正确: " + setType);
		}
	}

	private void modifyIcon(Conn conn, ImPacket request) {
		String icon = nvl(request.field("ICON")).trim();
		if (icon.length() == 0) {
			reply(conn, request, RESULT_FAILED, "头像标识为空");
			return;
		}
		users.get(conn.uid).icon = icon;
		reply(conn, request, RESULT_OK, "头像已修改");
	}

	private void setLoginInfo(Conn conn, ImPacket request) {
		users.get(conn.uid).loginCity = nvl(request.field("LOGINCITY"));
		reply(conn, request, RESULT_OK, "");
	}

	private void loginSite(Conn conn, ImPacket request) {
		User user = users.get(normalizeUid(request.field("USERID")));
		if (user == null || user.loginCity.length() == 0) {
			reply(conn, request, RESULT_NO_DATA, "没有登录地点");
			return;
		}
		Map<String, String> fields = new LinkedHashMap<String, String>();
		fields.put("USERID", user.uid);
		fields.put("LOGINCITY", user.loginCity);
		reply(conn, request, "MGetLoginSiteRet", RESULT_OK, "", fields);
	}

	// ------------------------------------------------------------------------------------------
	// clubs and club files

	private void clubInfo(Conn conn, ImPacket request) {
		String clubType = nvl(request.field("CLUBTYPE"));
		boolean all = "ALL".equals(request.field("GETTYPE"));
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Club club : clubs.values()) {
			if (!all && !club.members.containsKey(conn.uid)) {
				continue;
			}
			if (clubType.length() > 0 && !"ALL".equals(clubType) && !clubType.equals(club.type)) {
				continue;
			}
			Map<String, String> row = new LinkedHashMap<String, String>();
			row.put("CLUBID", club.id);
			row.put("CLUBNAME", club.name);
			row.put("CLUBTYPE", club.type);
			row.put("CLUBNOTE", club.note);
			row.put("ROOTUID", club.rootUid);
			row.put("ICON", club.icon);
			rows.add(row);
		}
		sendPacks(conn, request, new LinkedHashMap<String, String>(), rows);
	}

	private void clubUsers(Conn conn, ImPacket request) {
		String clubId = nvl(request.field("CLUBID"));
		Club club = clubs.get(clubId);
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		if (club != null && club.members.containsKey(conn.uid)) {
			for (Map.Entry<String, String> member : club.members.entrySet()) {
				User user = users.get(member.getKey());
				Map<String, String> row = new LinkedHashMap<String, String>();
				row.put("CLUBUSER", member.getKey());
				row.put("USERTYPE", member.getValue());
				row.put("NAME", user == null ? member.getKey() : user.name);
				row.put("SH", user == null ? "" : user.sign);
				row.put("IC", user == null ? "" : user.icon);
				row.put("SS", isPcOnline(member.getKey()) ? "1" : "0");
				row.put("MS", isMobileOnline(member.getKey()) ? "1" : "0");
				rows.add(row);
			}
		}
		Map<String, String> single = new LinkedHashMap<String, String>();
		single.put("CLUBID", clubId);
		sendPacks(conn, request, single, rows);
	}

	private void queryClubFiles(Conn conn, ImPacket request) {
		String clubId = nvl(request.field("CLUBID"));
		Club club = clubs.get(clubId);
		List<ClubFile> files = new ArrayList<ClubFile>();
		if (club != null && club.members.containsKey(conn.uid)) {
			for (ClubFile file : clubFiles) {
				if (file.clubId.equals(clubId)) {
					files.add(file);
				}
			}
		}
		// newest first
		Collections.reverse(files);
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (ClubFile file : files) {
			rows.add(clubFileRow(file));
		}
		Map<String, String> single = new LinkedHashMap<String, String>();
		single.put("CLUBID", clubId);
		sendPacks(conn, request, single, rows);
	}

	private Map<String, String> clubFileRow(ClubFile file) {
		Map<String, String> row = new LinkedHashMap<String, String>();
		row.put("FILEID", file.fileId);
		row.put("FILENAME", file.fileName);
		row.put("FILEUID", file.fileUid);
		row.put("FILESIZE", file.fileSize);
		row.put("SENDUID", file.sendUid);
		row.put("SENDNAME", displayName(file.sendUid));
		row.put("SENDDATE", file.sendDate);
		return row;
	}

	private void transClubFile(Conn conn, ImPacket request) {
		Club club = clubs.get(nvl(request.field("CLUBID")));
		if (club == null || !club.members.containsKey(conn.uid)) {
			reply(conn, request, RESULT_NO_RIGHT, "您不是该群成员");
			return;
		}
		String name = nvl(request.field("FILENAME")).trim();
		String fileUid = nvl(request.field("FILEUID")).trim();
		String size = nvl(request.field("FILESIZE")).trim();
		if (name.length() == 0 || fileUid.length() == 0 || !size.matches("\\d+")) {
			reply(conn, request, RESULT_FAILED, "文件信息不完整");
			return;
		}
		ClubFile file = new ClubFile();
		file.clubId = club.id;
		file.fileId = nextFileId("CF");
		file.fileName = name;
		file.fileUid = fileUid;
		file.fileSize = size;
		file.sendUid = conn.uid;
		file.sendDate = now();
		clubFiles.add(file);
		Map<String, String> fields = new LinkedHashMap<String, String>();
		fields.put("CLUBID", club.id);
		fields.put("FILEID", file.fileId);
		reply(conn, request, "MTransClubFileRet", RESULT_OK, "", fields);
	}

	private void deleteClubFile(Conn conn, ImPacket request) {
		String clubId = nvl(request.field("CLUBID"));
		String fileId = nvl(request.field("FILEID"));
		ClubFile file = clubFile(clubId, fileId);
		Club club = clubs.get(clubId);
		if (file == null || club == null) {
			reply(conn, request, RESULT_FAILED, "文件不存在或已被删除");
			return;
		}
		if (!file.sendUid.equals(conn.uid) && !club.rootUid.equals(conn.uid)) {
			reply(conn, request, RESULT_FAILED, "只能删除自己上传的文件");
			return;
		}
		clubFiles.remove(file);
		reply(conn, request, RESULT_OK, "删除成功");
	}

	private void getClubFile(Conn conn, ImPacket request) {
		Club club = clubs.get(nvl(request.field("CLUBID")));
		ClubFile file = clubFile(nvl(request.field("CLUBID")), nvl(request.field("FILEID")));
		if (file == null || !club.members.containsKey(conn.uid)) {
			reply(conn, request, RESULT_NO_DATA, "文件不存在");
			return;
		}
		ImPacket reply = replyPacket(conn, request, "MGetClubFileRet");
		reply.single.put("RESULTCODE", String.valueOf(RESULT_OK));
		reply.single.put("CLUBID", file.clubId);
		reply.rows.add(clubFileRow(file));
		write(conn, reply);
	}

	private ClubFile clubFile(String clubId, String fileId) {
		for (ClubFile file : clubFiles) {
			if (file.clubId.equals(clubId) && file.fileId.equals(fileId)) {
				return file;
			}
		}
		return null;
	}

	// ------------------------------------------------------------------------------------------
	// personal disk

	private void queryDisk(Conn conn, ImPacket request) {
		String folder = nvl(request.field("GETID"));
		int page = Math.max(1, parseInt(request.field("PAGEID"), 1));
		int pageMax = parseInt(request.field("PAGEMAX"), 10);
		if (pageMax <= 0) {
			pageMax = 10;
		}
		final String orderBy = nvl(request.field("ORDERBY"));
		List<DiskFile> files = new ArrayList<DiskFile>();
		for (DiskFile file : diskFiles) {
			if (file.uid.equals(conn.uid) && file.upPath.equals(folder)) {
				files.add(file);
			}
		}
		Comparator<DiskFile> order;
		if ("FILENAME".equals(orderBy)) {
			order = Comparator.comparing(file -> file.fileName);
		} else if ("FILESIZE".equals(orderBy)) {
			order = Comparator.comparingLong(file -> parseLong(file.fileSize));
		} else {
			order = Comparator.comparing(file -> file.uTime);
		}
		if (!"ASC".equals(request.field("ORDERTYPE"))) {
			order = order.reversed();
		}
		files.sort(order);
		int from = (page - 1) * pageMax;
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (int i = from; i < files.size() && i < from + pageMax; i++) {
			DiskFile file = files.get(i);
			Map<String, String> row = new LinkedHashMap<String, String>();
			row.put("REALID", file.realId);
			row.put("UPPATH", file.upPath);
			row.put("FILEID", file.fileId);
			row.put("FILENAME", file.fileName);
			row.put("FILESIZE", file.fileSize);
			row.put("ISDIR", file.isDir);
			row.put("UTIME", file.uTime);
			rows.add(row);
		}
		sendPacks(conn, request, new LinkedHashMap<String, String>(), rows);
	}

	private void manageDisk(Conn conn, ImPacket request) {
		String operation = nvl(request.field("OPETYPE"));
		Map<String, String> fields = new LinkedHashMap<String, String>();
		if ("ADD".equals(operation)) {
			String upPath = nvl(request.field("UPPATH"));
			String name = nvl(request.field("FILENAME")).trim();
			boolean dir = "Y".equals(request.field("ISDIR"));
			String size = nvl(request.field("FILESIZE")).trim();
			String fileId = nvl(request.field("FILEID")).trim();
			if (!FOLDER_MINE.equals(upPath) && !isOwnFolder(conn.uid, upPath)) {
				reply(conn, request, RESULT_FAILED, "只能上传到我的文件夹");
				return;
			}
			if (name.length() == 0 || (!dir && (fileId.length() == 0 || !size.matches("\\d+")))) {
				reply(conn, request, RESULT_FAILED, "文件信息不完整");
				return;
			}
			DiskFile file = newDiskFile(conn.uid, upPath, dir ? "" : fileId, name, dir ? "0" : size, dir ? "Y" : "N",
					now());
			diskFiles.add(file);
			fields.put("REALID", file.realId);
			reply(conn, request, "MMgrPFileRet", RESULT_OK, "", fields);
		} else if ("DEL".equals(operation)) {
			String realId = nvl(request.field("REALID"));
			DiskFile file = diskFile(conn.uid, realId);
			if (file == null) {
				reply(conn, request, RESULT_FAILED, "文件不存在或已被删除");
				return;
			}
			deleteDiskFile(file);
			fields.put("REALID", realId);
			reply(conn, request, "MMgrPFileRet", RESULT_OK, "", fields);
		} else {
			reply(conn, request, RESULT_FAILED, "不支持的操作: " + operation);
		}
	}

	private boolean isOwnFolder(String uid, String realId) {
		DiskFile folder = diskFile(uid, realId);
		return folder != null && "Y".equals(folder.isDir);
	}

	private DiskFile diskFile(String uid, String realId) {
		for (DiskFile file : diskFiles) {
			if (file.uid.equals(uid) && file.realId.equals(realId)) {
				return file;
			}
		}
		return null;
	}

	private void deleteDiskFile(DiskFile file) {
		diskFiles.remove(file);
		if ("Y".equals(file.isDir)) {
			for (DiskFile child : new ArrayList<DiskFile>(diskFiles)) {
				if (child.uid.equals(file.uid) && child.upPath.equals(file.realId) && diskFiles.contains(child)) {
					deleteDiskFile(child);
				}
			}
		}
	}

	private DiskFile newDiskFile(String uid, String upPath, String fileId, String name, String size, String isDir,
			String uTime) {
		DiskFile file = new DiskFile();
		file.uid = uid;
		file.realId = nextFileId("D");
		file.upPath = upPath;
		file.fileId = fileId;
		file.fileName = name;
		file.fileSize = size;
		file.isDir = isDir;
		file.uTime = uTime;
		return file;
	}

	// ------------------------------------------------------------------------------------------
	// friends

	/**
	 * MGetFriend: OWN = the friends now; INC = the friendships changed after KEY (RELATION 0 for
	 * an ended one). SYSDATE is the stamp of the newest change, the KEY of the next INC.
	 */
	private void friends(Conn conn, ImPacket request) {
		String key = nvl(request.field("KEY"));
		boolean incremental = "INC".equals(request.field("GETTYPE")) && key.length() > 0;
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Map.Entry<String, FriendLink> entry : friendLinks.entrySet()) {
			String[] pair = entry.getKey().split("\\|");
			String other = pair[0].equals(conn.uid) ? pair[1] : pair[1].equals(conn.uid) ? pair[0] : null;
			FriendLink link = entry.getValue();
			if (other == null || (incremental ? link.changed.compareTo(key) <= 0 : !link.active)) {
				continue;
			}
			User user = users.get(other);
			Map<String, String> row = new LinkedHashMap<String, String>();
			row.put("USERID", other);
			row.put("NAME", user == null ? other : user.name);
			row.put("DEPTID", user == null ? "" : user.deptId);
			row.put("DEPTNAME", user == null ? "" : user.deptName);
			row.put("POSTTITLE", user == null ? "" : user.title);
			row.put("IC", user == null ? "" : user.icon);
			row.put("SH", user == null ? "" : user.sign);
			row.put("RELATION", link.active ? "1" : "0");
			row.put("CDATE", link.since);
			row.put("EMAIL", user == null ? "" : user.email);
			row.put("MOBILE", user == null ? "" : user.mobile);
			row.put("COMPANYID", user == null ? "" : user.companyId);
			row.put("COMPANYNAME", user == null ? "" : user.companyName);
			rows.add(row);
		}
		Map<String, String> single = new LinkedHashMap<String, String>();
		single.put("SYSDATE", lastStamp);
		sendPacks(conn, request, single, rows);
	}

	/**
	 * MAddFriend: RESULT per user: 1 request sent, 2 already requested, 3 already friends, 4
	 * oneself, -1 no such user.
	 */
	private void addFriends(Conn conn, ImPacket request) {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Map<String, String> row : request.rows) {
			String uid = normalizeUid(row.get("USERID"));
			String result;
			if (uid.equals(conn.uid)) {
				result = "4";
			} else if (!users.containsKey(uid)) {
				result = "-1";
			} else if (isFriendLocked(conn.uid, uid)) {
				result = "3";
			} else if (waitingRequest(conn.uid, uid) != null) {
				result = "2";
			} else {
				FriendRequest friendRequest = new FriendRequest();
				friendRequest.id = String.format("FR%06d", ++requestSeq);
				friendRequest.fromUid = conn.uid;
				friendRequest.toUid = uid;
				friendRequest.state = "W";
				friendRequest.info = "我是" + users.get(conn.uid).name;
				friendRequest.cDate = now();
				friendRequests.add(friendRequest);
				notifyFriendApp(uid, users.get(conn.uid).name + "申请添加您为工作联系人");
				result = "1";
			}
			Map<String, String> resultRow = new LinkedHashMap<String, String>();
			resultRow.put("USERID", uid);
			resultRow.put("RESULT", result);
			rows.add(resultRow);
		}
		Map<String, String> single = new LinkedHashMap<String, String>();
		single.put("RESULTCODE", String.valueOf(RESULT_OK));
		// every frame stands alone: the client reads no TATPACKS for this reply
		List<List<Map<String, String>>> frames = split(conn, request, "MAddFriendRet", single, rows);
		if (frames.isEmpty()) {
			frames.add(rows);
		}
		for (List<Map<String, String>> frame : frames) {
			ImPacket reply = replyPacket(conn, request, "MAddFriendRet");
			reply.single.putAll(single);
			reply.rows.addAll(frame);
			write(conn, reply);
		}
	}

	/**
	 * MGetAddFriendREQ: the requests to the user, and the user's own requests once answered, newest
	 * first, a page of PAGEMAX from PAGEID (1 = first); USERID is the other side.
	 */
	private void friendRequests(Conn conn, ImPacket request) {
		int page = Math.max(1, parseInt(request.field("PAGEID"), 1));
		int pageMax = parseInt(request.field("PAGEMAX"), 20);
		if (pageMax <= 0) {
			pageMax = 20;
		}
		List<FriendRequest> visible = visibleRequests(conn.uid);
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		int from = (page - 1) * pageMax;
		for (int i = from; i < visible.size() && i < from + pageMax; i++) {
			FriendRequest friendRequest = visible.get(i);
			String other = friendRequest.toUid.equals(conn.uid) ? friendRequest.fromUid : friendRequest.toUid;
			User user = users.get(other);
			Map<String, String> row = new LinkedHashMap<String, String>();
			row.put("ID", friendRequest.id);
			row.put("USERID", other);
			row.put("NAME", user == null ? other : user.name);
			row.put("ICON", user == null ? "" : user.icon);
			row.put("CDATE", friendRequest.cDate);
			row.put("STATE", friendRequest.state);
			row.put("INFO", friendRequest.info);
			row.put("OPERID", friendRequest.operId);
			rows.add(row);
		}
		sendPacks(conn, request, new LinkedHashMap<String, String>(), rows);
	}

	private List<FriendRequest> visibleRequests(String uid) {
		List<FriendRequest> visible = new ArrayList<FriendRequest>();
		for (FriendRequest friendRequest : friendRequests) {
			if (friendRequest.hiddenFor.contains(uid)) {
				continue;
			}
			boolean answered = "Y".equals(friendRequest.state) || "N".equals(friendRequest.state);
			if (friendRequest.toUid.equals(uid) || (friendRequest.fromUid.equals(uid) && answered)) {
				visible.add(friendRequest);
			}
		}
		Collections.reverse(visible);
		return visible;
	}

	/**
	 * MAnswerAddFriend: ANSWER Y (agree), N (reject), D (remove the entry from the user's list),
	 * DELA (remove all entries); ID names the request (or USERID the requester).
	 */
	private void answerFriendRequest(Conn conn, ImPacket request) {
		String answer = nvl(request.field("ANSWER"));
		if ("DELA".equals(answer)) {
			List<FriendRequest> visible = visibleRequests(conn.uid);
			for (FriendRequest friendRequest : visible) {
				friendRequest.hiddenFor.add(conn.uid);
			}
			reply(conn, request, visible.isEmpty() ? RESULT_NO_DATA : RESULT_OK,
					visible.isEmpty() ? "没有好友申请" : "已全部删除");
			return;
		}
		String id = nvl(request.field("ID"));
		String requester = normalizeUid(request.field("USERID"));
		FriendRequest friendRequest = null;
		for (FriendRequest candidate : visibleRequests(conn.uid)) {
			if (id.length() > 0 ? candidate.id.equals(id)
					: candidate.fromUid.equals(requester) && "W".equals(candidate.state)) {
				friendRequest = candidate;
				break;
			}
		}
		if (friendRequest == null) {
			reply(conn, request, RESULT_NO_DATA, "没有对应的好友申请");
			return;
		}
		if ("D".equals(answer)) {
			friendRequest.hiddenFor.add(conn.uid);
			reply(conn, request, RESULT_OK, "已删除");
			return;
		}
		if (!"Y".equals(answer) && !"N".equals(answer)) {
			reply(conn, request, RESULT_FAILED, "不支持的处理方式: " + answer);
			return;
		}
		if (!friendRequest.toUid.equals(conn.uid) || !"W".equals(friendRequest.state)) {
			reply(conn, request, RESULT_FAILED, "该申请已处理");
			return;
		}
		friendRequest.state = answer;
		friendRequest.operId = conn.uid;
		String name = users.get(conn.uid).name;
		if ("Y".equals(answer)) {
			setFriendLocked(friendRequest.fromUid, conn.uid, true);
			notifyFriendApp(friendRequest.fromUid, name + "已同意添加您为工作联系人");
			reply(conn, request, RESULT_OK, "已同意");
		} else {
			notifyFriendApp(friendRequest.fromUid, name + "拒绝添加您为工作联系人");
			reply(conn, request, RESULT_OK, "已拒绝");
		}
	}

	private void deleteFriends(Conn conn, ImPacket request) {
		int deleted = 0;
		for (Map<String, String> row : request.rows) {
			String uid = normalizeUid(row.get("USERID"));
			if (!isFriendLocked(conn.uid, uid)) {
				continue;
			}
			setFriendLocked(conn.uid, uid, false);
			FriendRequest event = new FriendRequest();
			event.id = String.format("FR%06d", ++requestSeq);
			event.fromUid = conn.uid;
			event.toUid = uid;
			event.state = "D";
			event.info = "";
			event.operId = conn.uid;
			event.cDate = now();
			friendRequests.add(event);
			notifyFriendApp(uid, users.get(conn.uid).name + "已将您从工作联系人中删除");
			deleted++;
		}
		if (deleted == 0) {
			reply(conn, request, RESULT_FAILED, "对方不是您的好友");
		} else {
			reply(conn, request, RESULT_OK, "删除成功");
		}
	}

	private FriendRequest waitingRequest(String fromUid, String toUid) {
		for (FriendRequest friendRequest : friendRequests) {
			if (friendRequest.fromUid.equals(fromUid) && friendRequest.toUid.equals(toUid)
					&& "W".equals(friendRequest.state)) {
				return friendRequest;
			}
		}
		return null;
	}

	private void notifyFriendApp(String uid, String text) {
		App app = apps.get(FRIEND_APP);
		if (app != null) {
			deliver(storeAppMessage(app, uid, textContent(text)), null);
		}
	}

	private boolean isFriendLocked(String uid, String otherUid) {
		FriendLink link = friendLinks.get(friendKey(uid, otherUid));
		return link != null && link.active;
	}

	private void setFriendLocked(String uid, String otherUid, boolean friend) {
		String key = friendKey(uid, otherUid);
		FriendLink link = friendLinks.get(key);
		if (link == null) {
			if (!friend) {
				return;
			}
			link = new FriendLink();
			friendLinks.put(key, link);
		} else if (link.active == friend) {
			return;
		}
		link.active = friend;
		if (friend) {
			link.since = now();
		}
		link.changed = nextStamp();
	}

	// ------------------------------------------------------------------------------------------
	// conversations

	/**
	 * The conversations of a user that hold messages: {MSGTYPE, COMMID}, newest first.
	 */
	private List<String[]> conversationKeys(String uid) {
		Map<String, String[]> keys = new LinkedHashMap<String, String[]>();
		for (int i = messages.size() - 1; i >= 0; i--) {
			Message message = messages.get(i);
			String commId = commIdFor(uid, message);
			if (commId != null) {
				keys.putIfAbsent(message.msgType + "|" + commId, new String[] { message.msgType, commId });
			}
		}
		return new ArrayList<String[]>(keys.values());
	}

	/**
	 * The id of the message's conversation as the user sees it, null when the user is no party.
	 */
	private String commIdFor(String uid, Message message) {
		if (PMSG.equals(message.msgType)) {
			if (message.sender.equals(uid)) {
				return message.target;
			}
			return message.target.equals(uid) ? message.sender : null;
		} else if (CMSG.equals(message.msgType)) {
			Club club = clubs.get(message.target);
			return club != null && club.members.containsKey(uid) ? message.target : null;
		}
		return message.user.equals(uid) ? message.app : null;
	}

	private List<Message> conversation(String uid, String msgType, String commId) {
		List<Message> conversation = new ArrayList<Message>();
		for (Message message : messages) {
			if (message.msgType.equals(msgType) && commId.equals(commIdFor(uid, message))) {
				conversation.add(message);
			}
		}
		return conversation;
	}

	private int unread(String uid, String msgType, String commId) {
		long mark = readMarks.getOrDefault(uid + "|" + msgType + "|" + commId, -1L);
		int count = 0;
		for (Message message : conversation(uid, msgType, commId)) {
			if (message.id > mark && !message.sender.equals(uid)) {
				count++;
			}
		}
		return count;
	}

	private void markRead(String uid, String msgType, String commId, long upTo) {
		readMarks.merge(uid + "|" + msgType + "|" + commId, upTo, Math::max);
	}

	private int sort(String uid, String msgType, String commId) {
		List<String> userPins = pins.get(uid);
		int index = userPins == null ? -1 : userPins.indexOf(msgType + "|" + commId);
		return index < 0 ? NOT_PINNED : index + 1;
	}

	// ------------------------------------------------------------------------------------------
	// replies

	private ImPacket replyPacket(Conn conn, ImPacket request, String business) {
		return new ImPacket(SERVER_SOURCE, business, conn.sessionId, conn.uid == null ? nvl(request.head("USERID"))
				: conn.uid, nvl(request.head("INDEX")));
	}

	private void reply(Conn conn, ImPacket request, int code, String info) {
		reply(conn, request, nvl(request.head("BUSINESS")) + "Ret", code, info, null);
	}

	private void reply(Conn conn, ImPacket request, String business, int code, String info,
			Map<String, String> fields) {
		ImPacket reply = replyPacket(conn, request, business);
		reply.single.put("RESULTCODE", String.valueOf(code));
		reply.single.put("RESULTINFO", info);
		if (fields != null) {
			reply.single.putAll(fields);
		}
		write(conn, reply);
	}

	/**
	 * A list reply: the rows over as many frames as needed, each with TATPACKS and NOWPACKS, or
	 * RESULTCODE 103 when there are none.
	 */
	private void sendPacks(Conn conn, ImPacket request, Map<String, String> single, List<Map<String, String>> rows) {
		String business = nvl(request.head("BUSINESS")) + "Ret";
		Map<String, String> fields = new LinkedHashMap<String, String>();
		fields.put("RESULTCODE", String.valueOf(RESULT_OK));
		fields.put("TATPACKS", "9999");
		fields.put("NOWPACKS", "9999");
		fields.putAll(single);
		List<List<Map<String, String>>> frames = split(conn, request, business, fields, rows);
		if (frames.isEmpty()) {
			Map<String, String> none = new LinkedHashMap<String, String>(single);
			reply(conn, request, business, RESULT_NO_DATA, "没有数据", none);
			return;
		}
		for (int i = 0; i < frames.size(); i++) {
			ImPacket reply = replyPacket(conn, request, business);
			reply.single.putAll(fields);
			reply.single.put("TATPACKS", String.valueOf(frames.size()));
			reply.single.put("NOWPACKS", String.valueOf(i + 1));
			reply.rows.addAll(frames.get(i));
			write(conn, reply);
		}
	}

	/**
	 * Groups rows into frames that stay below the frame limit; a row too long for any frame is
	 * left out.
	 */
	private List<List<Map<String, String>>> split(Conn conn, ImPacket request, String business,
			Map<String, String> single, List<Map<String, String>> rows) {
		ImPacket empty = replyPacket(conn, request, business);
		empty.single.putAll(single);
		int base = empty.toXml().getBytes(ImStubCodec.CHARSET).length;
		List<List<Map<String, String>>> frames = new ArrayList<List<Map<String, String>>>();
		List<Map<String, String>> frame = new ArrayList<Map<String, String>>();
		int size = base;
		for (Map<String, String> row : rows) {
			int rowSize = ImPacket.rowXml(row).getBytes(ImStubCodec.CHARSET).length;
			if (base + rowSize >= ImStubCodec.MAX_BODY) {
				System.err.println("[IM stand-in] a row of " + business + " is too long for a frame, left out");
				continue;
			}
			if (size + rowSize >= ImStubCodec.MAX_BODY) {
				frames.add(frame);
				frame = new ArrayList<Map<String, String>>();
				size = base;
			}
			frame.add(row);
			size += rowSize;
		}
		if (!frame.isEmpty()) {
			frames.add(frame);
		}
		return frames;
	}

	private void write(Conn conn, ImPacket packet) {
		String xml = packet.toXml();
		if (xml.getBytes(ImStubCodec.CHARSET).length >= ImStubCodec.MAX_BODY) {
			System.err.println("[IM stand-in] " + packet.head("BUSINESS") + " too long for a frame, not sent");
			return;
		}
		conn.session.write(xml);
	}

	// ------------------------------------------------------------------------------------------
	// test-facing API

	/**
	 * Reloads the state from the data file; open sockets stay but must log in again (the sessions
	 * issued before are ended). Message ids go on growing.
	 */
	public void reset() {
		synchronized (lock) {
			users = new LinkedHashMap<String, User>();
			Map<String, Map<String, String>> units = new HashMap<String, Map<String, String>>();
			for (Map<String, String> unit : data.section("units")) {
				units.put(nvl(unit.get("DPID")), unit);
			}
			for (Map<String, String> employee : data.section("employees")) {
				User user = user(normalizeUid(employee.get("UID")));
				user.name = nvl(employee.get("CNAME"));
				user.deptId = nvl(employee.get("DPID"));
				user.deptName = nvl(employee.get("DPNAME"));
				user.title = nvl(employee.get("TNAME"));
				user.email = nvl(employee.get("EMAIL"));
				user.mobile = nvl(employee.get("MOBILE"));
				Map<String, String> dept = units.get(user.deptId);
				user.companyId = dept == null ? "" : nvl(dept.get("OWNER_UNITID"));
				Map<String, String> company = units.get(user.companyId);
				user.companyName = company == null ? "" : nvl(company.get("CNAME"));
			}
			for (Map<String, String> account : data.section("users")) {
				User user = user(normalizeUid(account.get("uid")));
				user.account = true;
				user.enabled = !"false".equals(account.get("enabled"));
			}
			for (Map<String, String> profile : data.section("imProfiles")) {
				User user = user(normalizeUid(profile.get("uid")));
				user.sign = nvl(profile.get("sign"));
				user.icon = nvl(profile.get("icon"));
			}
			clubs = new LinkedHashMap<String, Club>();
			for (Map<String, String> row : data.section("clubs")) {
				Club club = new Club();
				club.id = nvl(row.get("clubId"));
				club.name = nvl(row.get("name"));
				club.type = row.get("type") == null ? "1" : row.get("type");
				club.note = nvl(row.get("note"));
				club.rootUid = normalizeUid(row.get("rootUid"));
				club.icon = nvl(row.get("icon"));
				clubs.put(club.id, club);
			}
			for (Map<String, String> row : data.section("clubMembers")) {
				Club club = clubs.get(nvl(row.get("clubId")));
				if (club != null) {
					club.members.put(normalizeUid(row.get("uid")), row.get("userType") == null ? "0" : row.get("userType"));
				}
			}
			apps = new LinkedHashMap<String, App>();
			for (Map<String, String> row : data.section("imApps")) {
				App app = new App();
				app.id = nvl(row.get("appId"));
				app.name = nvl(row.get("name"));
				app.commType = row.get("commType") == null ? "1" : row.get("commType");
				app.icon = nvl(row.get("icon"));
				app.welcome = nvl(row.get("welcome"));
				apps.put(app.id, app);
			}
			for (Map<String, String> row : data.section("imAppCommands")) {
				App app = apps.get(nvl(row.get("appId")));
				if (app != null) {
					app.commands.put(nvl(row.get("key")), new String[] { nvl(row.get("title")), nvl(row.get("reply")) });
				}
			}
			messages = new ArrayList<Message>();
			readMarks = new HashMap<String, Long>();
			for (Map<String, String> row : data.section("imMessages")) {
				seedMessage(row);
			}
			pins = new HashMap<String, List<String>>();
			friendLinks = new LinkedHashMap<String, FriendLink>();
			for (Map<String, String> pair : data.section("friends")) {
				setFriendLocked(normalizeUid(pair.get("uid")), normalizeUid(pair.get("friendUid")), true);
			}
			friendRequests = new ArrayList<FriendRequest>();
			requestSeq = 0;
			for (Map<String, String> row : data.section("friendRequests")) {
				FriendRequest friendRequest = new FriendRequest();
				friendRequest.id = String.format("FR%06d", ++requestSeq);
				friendRequest.fromUid = normalizeUid(row.get("fromUid"));
				friendRequest.toUid = normalizeUid(row.get("toUid"));
				friendRequest.state = row.get("state") == null ? "W" : row.get("state");
				friendRequest.info = nvl(row.get("info"));
				friendRequest.operId = "W".equals(friendRequest.state) ? "" : friendRequest.toUid;
				friendRequest.cDate = row.get("cDate") == null ? now() : row.get("cDate");
				friendRequests.add(friendRequest);
			}
			configs = new HashMap<String, Map<String, Map<String, String>>>();
			configVersions = new HashMap<String, Integer>();
			for (Map<String, String> row : data.section("imConfigs")) {
				settings(normalizeUid(row.get("uid")), nvl(row.get("configId"))).put(nvl(row.get("commId")),
						nvl(row.get("setting")));
			}
			fileSeq = 0;
			clubFiles = new ArrayList<ClubFile>();
			for (Map<String, String> row : data.section("clubFiles")) {
				ClubFile file = new ClubFile();
				file.clubId = nvl(row.get("clubId"));
				file.fileId = nextFileId("CF");
				file.fileName = nvl(row.get("fileName"));
				file.fileUid = nvl(row.get("fileUid"));
				file.fileSize = row.get("fileSize") == null ? "0" : row.get("fileSize");
				file.sendUid = normalizeUid(row.get("sendUid"));
				file.sendDate = row.get("sendDate") == null ? now() : row.get("sendDate");
				clubFiles.add(file);
			}
			diskFiles = new ArrayList<DiskFile>();
			for (Map<String, String> row : data.section("diskFiles")) {
				DiskFile file = newDiskFile(normalizeUid(row.get("uid")), nvl(row.get("upPath")), nvl(row.get("fileId")),
						nvl(row.get("fileName")), row.get("fileSize") == null ? "0" : row.get("fileSize"),
						"Y".equals(row.get("isDir")) ? "Y" : "N", row.get("uTime") == null ? now() : row.get("uTime"));
				if (row.get("realId") != null) {
					file.realId = row.get("realId");
				}
				diskFiles.add(file);
			}
			endedSessions = new HashMap<String, Integer>();
			// sockets of an earlier run (another app process) must log in again
			for (String sessionId : issuedSessions) {
				endedSessions.put(sessionId, RESULT_INVALID_SESSION);
			}
			heldUsers = new HashSet<String>();
			heldPackets = new ArrayList<Object[]>();
			requestCounts = new HashMap<String, Integer>();
			for (Conn conn : conns) {
				conn.uid = null;
				conn.sessionId = "";
				conn.kicked = false;
			}
		}
	}

	private User user(String uid) {
		User user = users.get(uid);
		if (user == null) {
			user = new User();
			user.uid = uid;
			user.name = uid;
			users.put(uid, user);
		}
		return user;
	}

	/**
	 * A message of the section imMessages: msgType (PMSG, CMSG, TMSG), sender, to (user, club or,
	 * for TMSG from a user, the app), contentType, content, sendDate, read ("true": the receivers
	 * have read it).
	 */
	private void seedMessage(Map<String, String> row) {
		String msgType = row.get("msgType") == null ? PMSG : row.get("msgType");
		String sender = CMSG.equals(msgType) || PMSG.equals(msgType) || !apps.containsKey(row.get("sender"))
				? normalizeUid(row.get("sender")) : row.get("sender");
		String to = PMSG.equals(msgType) || (TMSG.equals(msgType) && apps.containsKey(sender))
				? normalizeUid(row.get("to")) : nvl(row.get("to"));
		if (TMSG.equals(msgType) && !apps.containsKey(sender) && !apps.containsKey(to)) {
			throw new IllegalArgumentException("imMessages: no app in " + row);
		}
		if (CMSG.equals(msgType) && !clubs.containsKey(to)) {
			throw new IllegalArgumentException("imMessages: no club in " + row);
		}
		Message message = newMessage(msgType, sender, to, row.get("contentType") == null ? CONTENTTYPE_TXT
				: row.get("contentType"), nvl(row.get("content")), SERVER_SOURCE);
		if (row.get("sendDate") != null) {
			message.sendDate = row.get("sendDate");
		}
		if (TMSG.equals(msgType)) {
			boolean fromApp = apps.containsKey(sender);
			message.app = fromApp ? sender : to;
			message.user = fromApp ? to : sender;
		}
		messages.add(message);
		if ("true".equals(row.get("read"))) {
			Set<String> readers = new HashSet<String>();
			if (CMSG.equals(msgType) && clubs.containsKey(to)) {
				readers.addAll(clubs.get(to).members.keySet());
			} else {
				readers.add(TMSG.equals(msgType) ? message.user : to);
			}
			for (String reader : readers) {
				String commId = commIdFor(reader, message);
				if (commId != null) {
					markRead(reader, msgType, commId, message.id);
				}
			}
		}
	}

	/**
	 * Told of each message whose receiver has no socket; null for none. It runs after the state
	 * lock is released.
	 */
	public void setOfflineListener(OfflineListener listener) {
		synchronized (lock) {
			offlineListener = listener;
		}
	}

	/**
	 * Whether the user has a logged-in socket.
	 */
	public boolean isOnline(String uid) {
		synchronized (lock) {
			return isOnlineLocked(normalizeUid(uid));
		}
	}

	/**
	 * The users with a logged-in socket.
	 */
	public Set<String> onlineUsers() {
		synchronized (lock) {
			Set<String> online = new TreeSet<String>();
			for (Conn conn : conns) {
				if (conn.online()) {
					online.add(conn.uid);
				}
			}
			return online;
		}
	}

	/**
	 * The private messages between two users, oldest first; each a map of MESSAGEID, MSGTYPE,
	 * SENDER, TARGET, APPID, USER (the last two for app messages), CONTENTTYPE, CONTENT, SENDDATE,
	 * LOGTYPE.
	 */
	public List<Map<String, String>> messagesBetween(String uid, String otherUid) {
		synchronized (lock) {
			return messageMaps(conversation(normalizeUid(uid), PMSG, normalizeUid(otherUid)));
		}
	}

	/**
	 * The messages of a club, oldest first (see {@link #messagesBetween}).
	 */
	public List<Map<String, String>> clubMessages(String clubId) {
		synchronized (lock) {
			List<Message> selected = new ArrayList<Message>();
			for (Message message : messages) {
				if (CMSG.equals(message.msgType) && message.target.equals(clubId)) {
					selected.add(message);
				}
			}
			return messageMaps(selected);
		}
	}

	/**
	 * The messages between an app (or service number) and a user, oldest first (see
	 * {@link #messagesBetween}).
	 */
	public List<Map<String, String>> appMessages(String appId, String uid) {
		synchronized (lock) {
			return messageMaps(conversation(normalizeUid(uid), TMSG, appId));
		}
	}

	/**
	 * Stores a private message from one user to another and pushes it as a client would have sent
	 * it.
	 * 
	 * @return the message id
	 */
	public String sendAs(String fromUid, String toUid, String contentType, String content) {
		return sendStored(() -> {
			String from = requireUser(fromUid);
			return newMessage(PMSG, from, requireUser(toUid), contentType, content, "MOBILE");
		});
	}

	/**
	 * Stores a club message of a member and pushes it to the other members.
	 * 
	 * @return the message id
	 */
	public String sendToClubAs(String fromUid, String clubId, String contentType, String content) {
		return sendStored(() -> {
			Club club = clubs.get(clubId);
			String uid = normalizeUid(fromUid);
			if (club == null || !club.members.containsKey(uid)) {
				throw new IllegalArgumentException(uid + " is no member of club " + clubId);
			}
			return newMessage(CMSG, uid, clubId, contentType, content, "MOBILE");
		});
	}

	/**
	 * Stores a message of an app (or service number) to a user and pushes it.
	 * 
	 * @return the message id
	 */
	public String sendFromApp(String appId, String toUid, String contentType, String content) {
		return sendStored(() -> {
			if (!apps.containsKey(appId)) {
				throw new IllegalArgumentException("no app " + appId);
			}
			Message message = newMessage(TMSG, appId, requireUser(toUid), contentType, content, SERVER_SOURCE);
			message.app = appId;
			message.user = message.target;
			return message;
		});
	}

	/**
	 * Stores the message the maker builds (under the state lock) and pushes it.
	 */
	private String sendStored(Supplier<Message> maker) {
		List<Runnable> tasks;
		Message message;
		synchronized (lock) {
			message = maker.get();
			messages.add(message);
			keepFileInDisks(message);
			deliver(message, null);
			tasks = new ArrayList<Runnable>(afterLock);
			afterLock.clear();
		}
		for (Runnable task : tasks) {
			task.run();
		}
		return formatId(message.id);
	}

	/**
	 * CONTENT of a text message: <code>[{"title":text}]</code>.
	 */
	public static String textContent(String text) {
		JSONObject content = new JSONObject();
		content.put("title", text);
		JSONArray contents = new JSONArray();
		contents.add(content);
		return contents.toJSONString();
	}

	/**
	 * Unread messages of a conversation for the user (msgType PMSG, CMSG or TMSG; commId the other
	 * user, the club or the app).
	 */
	public int unreadCount(String uid, String msgType, String commId) {
		synchronized (lock) {
			String user = normalizeUid(uid);
			return unread(user, msgType, PMSG.equals(msgType) ? normalizeUid(commId) : commId);
		}
	}

	/**
	 * SORT of a conversation for the user: 1 for the newest pin, {@value #NOT_PINNED} when not
	 * pinned.
	 */
	public int pinSort(String uid, String msgType, String commId) {
		synchronized (lock) {
			return sort(normalizeUid(uid), msgType, PMSG.equals(msgType) ? normalizeUid(commId) : commId);
		}
	}

	public boolean isFriend(String uid, String otherUid) {
		synchronized (lock) {
			return isFriendLocked(normalizeUid(uid), normalizeUid(otherUid));
		}
	}

	/**
	 * Makes or ends a friendship (as done elsewhere, e.g. on another device); no one is told.
	 */
	public void setFriends(String uid, String otherUid, boolean friend) {
		synchronized (lock) {
			setFriendLocked(normalizeUid(uid), normalizeUid(otherUid), friend);
		}
	}

	/**
	 * The state (W, Y, N) of the newest friend request from one user to another, null if none.
	 */
	public String friendRequestState(String fromUid, String toUid) {
		synchronized (lock) {
			String state = null;
			for (FriendRequest friendRequest : friendRequests) {
				if (friendRequest.fromUid.equals(normalizeUid(fromUid)) && friendRequest.toUid.equals(normalizeUid(toUid))
						&& !"D".equals(friendRequest.state)) {
					state = friendRequest.state;
				}
			}
			return state;
		}
	}

	/**
	 * The files of a club (maps as MQueryClubFileRet rows), oldest first.
	 */
	public List<Map<String, String>> clubFiles(String clubId) {
		synchronized (lock) {
			List<Map<String, String>> files = new ArrayList<Map<String, String>>();
			for (ClubFile file : clubFiles) {
				if (file.clubId.equals(clubId)) {
					files.add(clubFileRow(file));
				}
			}
			return files;
		}
	}

	/**
	 * The personal disk entries of a user (REALID, UPPATH, FILEID, FILENAME, FILESIZE, ISDIR,
	 * UTIME), in the order added.
	 */
	public List<Map<String, String>> diskFiles(String uid) {
		synchronized (lock) {
			List<Map<String, String>> files = new ArrayList<Map<String, String>>();
			for (DiskFile file : diskFiles) {
				if (file.uid.equals(normalizeUid(uid))) {
					Map<String, String> row = new LinkedHashMap<String, String>();
					row.put("REALID", file.realId);
					row.put("UPPATH", file.upPath);
					row.put("FILEID", file.fileId);
					row.put("FILENAME", file.fileName);
					row.put("FILESIZE", file.fileSize);
					row.put("ISDIR", file.isDir);
					row.put("UTIME", file.uTime);
					files.add(row);
				}
			}
			return files;
		}
	}

	/**
	 * Changes a reminder setting of the user (configId ClubSetting or ThirdAppSetting, setting
	 * "default", "noRemind" or "onlyNumber") and pushes SetUserConfig to the user's sockets.
	 */
	public void setUserConfig(String uid, String configId, String commId, String setting) {
		synchronized (lock) {
			String user = normalizeUid(uid);
			settings(user, configId).put(commId, setting);
			configVersions.merge(user + "|" + configId, 2, (old, two) -> old + 1);
			Map<String, String> row = configRow(user, configId);
			for (Conn conn : conns) {
				if (conn.online() && conn.uid.equals(user)) {
					ImPacket push = new ImPacket(SERVER_SOURCE, "SetUserConfig", conn.sessionId, user, "");
					push.single.putAll(row);
					write(conn, push);
				}
			}
		}
	}

	/**
	 * The user's profile as the IM server has it: NAME, SIGN, ICON, LOGINCITY, LOGININFO; null for
	 * an unknown user.
	 */
	public Map<String, String> userInfo(String uid) {
		synchronized (lock) {
			User user = users.get(normalizeUid(uid));
			if (user == null) {
				return null;
			}
			Map<String, String> info = new LinkedHashMap<String, String>();
			info.put("NAME", user.name);
			info.put("SIGN", user.sign);
			info.put("ICON", user.icon);
			info.put("LOGINCITY", user.loginCity);
			info.put("LOGININFO", user.loginInfo);
			return info;
		}
	}

	/**
	 * Packets of a business the user's sockets have sent since the last reset.
	 */
	public int requestCount(String uid, String business) {
		synchronized (lock) {
			return requestCounts.getOrDefault(normalizeUid(uid) + "|" + business, 0);
		}
	}

	/**
	 * Kicks every socket of the user (RESULTCODE 100, as a log-in elsewhere does).
	 */
	public void kick(String uid) {
		synchronized (lock) {
			for (Conn conn : conns) {
				if (conn.online() && conn.uid.equals(normalizeUid(uid))) {
					kick(conn, "您的账号已在其他设备登录");
				}
			}
		}
	}

	/**
	 * Closes every socket of the user without a word (as a network failure would); the sessions
	 * stay valid.
	 */
	public void dropConnections(String uid) {
		synchronized (lock) {
			for (Conn conn : conns) {
				if (conn.online() && conn.uid.equals(normalizeUid(uid))) {
					conn.session.closeNow();
				}
			}
		}
	}

	/**
	 * Leaves the packets of the user's sockets unanswered, as a slow network would, until
	 * {@link #release(String)}.
	 */
	public void hold(String uid) {
		synchronized (lock) {
			heldUsers.add(normalizeUid(uid));
		}
	}

	/**
	 * Handles the user's held packets, in the order they came, and stops holding.
	 */
	public void release(String uid) {
		List<Runnable> tasks;
		synchronized (lock) {
			String user = normalizeUid(uid);
			heldUsers.remove(user);
			for (Object[] held : new ArrayList<Object[]>(heldPackets)) {
				Conn conn = (Conn) held[0];
				if (user.equals(conn.uid)) {
					heldPackets.remove(held);
					if (conns.contains(conn)) {
						dispatchSafely(conn, (ImPacket) held[1]);
					}
				}
			}
			tasks = new ArrayList<Runnable>(afterLock);
			afterLock.clear();
		}
		for (Runnable task : tasks) {
			task.run();
		}
	}

	// ------------------------------------------------------------------------------------------
	// helpers

	private String requireUser(String uid) {
		String user = normalizeUid(uid);
		if (!users.containsKey(user)) {
			throw new IllegalArgumentException("no user " + uid);
		}
		return user;
	}

	private boolean isOnlineLocked(String uid) {
		for (Conn conn : conns) {
			if (conn.online() && conn.uid.equals(uid)) {
				return true;
			}
		}
		return false;
	}

	private boolean isMobileOnline(String uid) {
		for (Conn conn : conns) {
			if (conn.online() && conn.uid.equals(uid) && "MOBILE".equals(conn.source)) {
				return true;
			}
		}
		return false;
	}

	private boolean isPcOnline(String uid) {
		for (Conn conn : conns) {
			if (conn.online() && conn.uid.equals(uid) && !"MOBILE".equals(conn.source)) {
				return true;
			}
		}
		return false;
	}

	private String displayName(String id) {
		User user = users.get(id);
		if (user != null) {
			return user.name;
		}
		App app = apps.get(id);
		return app != null ? app.name : id;
	}

	private List<Map<String, String>> messageMaps(List<Message> selected) {
		List<Map<String, String>> maps = new ArrayList<Map<String, String>>();
		for (Message message : selected) {
			maps.add(messageMap(message));
		}
		return maps;
	}

	private static Map<String, String> messageMap(Message message) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		map.put("MESSAGEID", formatId(message.id));
		map.put("MSGTYPE", message.msgType);
		map.put("SENDER", message.sender);
		map.put("TARGET", message.target);
		if (TMSG.equals(message.msgType)) {
			map.put("APPID", message.app);
			map.put("USER", message.user);
		}
		map.put("CONTENTTYPE", message.contentType);
		map.put("CONTENT", message.content);
		map.put("SENDDATE", message.sendDate);
		map.put("LOGTYPE", message.logType);
		return map;
	}

	/**
	 * A value of the first element of a CONTENT array, null when there is none.
	 */
	private static String firstContentValue(String content, String key) {
		try {
			Object parsed = JSON.parse(content);
			if (parsed instanceof JSONArray && !((JSONArray) parsed).isEmpty()
					&& ((JSONArray) parsed).get(0) instanceof JSONObject) {
				return ((JSONArray) parsed).getJSONObject(0).getString(key);
			}
			if (parsed instanceof JSONObject) {
				return ((JSONObject) parsed).getString(key);
			}
		} catch (RuntimeException e) {
			// not JSON: no value
		}
		return null;
	}

	/**
	 * Message ids grow from the clock (micro-steps of milliseconds), so ids issued after a reset or
	 * a restart are larger than earlier ones.
	 */
	private long nextMessageId() {
		lastMessageId = Math.max(lastMessageId + 1, System.currentTimeMillis() * 1000L);
		return lastMessageId;
	}

	private static String formatId(long id) {
		return String.format("%016d", id);
	}

	/**
	 * A message id of a request, -1 for an open bound (MIN, MAX, empty or not a number).
	 */
	private static long parseId(String text) {
		if (text == null || !text.trim().matches("\\d{1,18}")) {
			return -1;
		}
		return new BigInteger(text.trim()).longValue();
	}

	private String nextFileId(String prefix) {
		return String.format("%s%06d", prefix, ++fileSeq);
	}

	/**
	 * A change stamp of the friendships, later than every earlier one.
	 */
	private String nextStamp() {
		String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA).format(new Date());
		if (stamp.compareTo(lastStamp) <= 0) {
			try {
				long last = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA).parse(lastStamp).getTime();
				stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA).format(new Date(last + 1));
			} catch (java.text.ParseException e) {
				throw new IllegalStateException(e);
			}
		}
		lastStamp = stamp;
		return stamp;
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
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

	private static int parseInt(String text, int otherwise) {
		try {
			return Integer.parseInt(nvl(text).trim());
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}

	private static long parseLong(String text) {
		try {
			return Long.parseLong(nvl(text).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
