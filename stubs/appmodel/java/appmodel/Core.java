// Part of the stand-in for the native core libAppModel and its server: one in-process model playing both the core
// (session, events to the app) and the contact-center server (accounts, visitors, calls, chat, call wraps).
package appmodel;

import com.velrebex.core.jni.JEventsProxy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * State lives here under the class lock. A request changes it at once and queues the events the server would send;
 * one thread of ours delivers them in order through the SWIG director, holding no lock, as the real core does.
 */
final class Core {
	// JRTCEvent.Action values (ActionNone = 0)
	static final int ESTABLISH = 1, RESTORE = 2, CHANNEL_FAIL = 4, START_CALL = 13, REMOTE_SDP = 14, ICE = 15, INCOMING_CALL = 31,
			OUTGOING_CALL = 32, HANGUP = 33, ANSWERED = 34, CONNECTED = 35, CALL_ENDED = 36, DELETED = 40, SENT_REJECT = 41, PICK_FAILED = 42,
			PICKED_BY_OTHER = 43, PICKED_BY_ME = 44, RECONNECTED = 45, VISITOR_UPDATED = 49, VISITOR_DELETED = 50, VISITOR_INACTIVE = 51,
			AGENT_UPDATED = 52, INCOMING_CHAT = 53, OUTGOING_CHAT = 54, CHAT_ACCEPTED = 55, CHAT_BY_OTHER = 56, CHAT_ENDED = 57,
			MSG_ENQUEUED = 58, MSG_SENT = 59, MSG_RECEIVED = 60, FLOOR = 61, START_PC = 63, AVAILABILITY = 65, ASK_INFO = 66,
			REJECTED_BY_ME = 67, ENDPOINTS_UPDATED = 68, TRANSFER_BEGIN = 69, TRANSFER_FINISH = 70, SELF_PROPERTIES = 74,
			MESSAGES_RETRIEVED = 75, CALLBACK_CALL = 77, SHARE_CONNECTED = 79, SHARE_ENDED = 80, RECORDING_STARTED = 86,
			RECORDING_DELETED = 87, RECORDING_RECEIVED = 88, RECORDING_STOPPED = 89;
	// JRestEvent.Action values (ActionNone = 0)
	static final int SIGNUP = 1, LOGIN = 2, ANON_LOGIN = 3, BROKER = 5, RESET_PASSWORD = 7, LOGOUT = 8, UPLOAD_AVATAR = 10, SUBMIT_WRAP = 11;
	// JCall.CallState, JCall.CallDirection, JRestManager.SignInStatus and SuspendStatus
	static final int RINGING = 0, ACCEPTED = 1, ENDED = 2, INCOMING = 1, OUTGOING = 2, SIGNED_OUT = 0, SIGNED_IN = 2,
			RESUMED = 0, SUSPENDED = 1, RESUMING = 2;
	// facilities of util/ErrorCodeUtil
	static final int APPLICATION = 1, CHAT = 3, REST = 7;
	/** Messages fetched per getNextMessagesForParticipant. */
	static final int PAGE = 20;

	static final class Account {
		String id, email, password, first = "", last = "", phone = "", company = "", tenant, link, avatar = "", qos = "", pii = "none";
		boolean chat = true, video = true, recording, recordingMandatory, available = true;
		int timetable, piiDelay, piiTimeout;
		final List<Location> locations = new ArrayList<>();

		String name() {
			return (first + " " + last).trim();
		}
	}

	static final class Location {
		String id = "", name = "", address = "";
		double lat, lon;
		boolean enforced;
	}

	static final class EndPoint {
		String id = "", name = "";
		/** chat, video: what the target takes; away: not available now, for either. */
		boolean individual = true, chat = true, video = true, away;
	}

	/** A visitor on the agent's page (for a prospect: the agent joined). */
	static final class Participant {
		final String id;
		String name = "", email = "", phone = "", title = "", location = "", avatar = "", os = "", browser = "", peerName = "", peerEmail = "";
		double created = System.currentTimeMillis() / 1000.0;
		int endpoint;
		boolean inactive, returning, chat = true, video = true, askedForInfo;
		/** Ringing and accepted calls; an ended call leaves the list but getCall still finds it. */
		final List<Call> calls = new ArrayList<>();
		Call transfer;
		final List<Msg> messages = new ArrayList<>();
		int loaded, unread;

		Participant(String id) {
			this.id = id;
		}
	}

	static final class Call {
		final String id;
		final Participant peer;
		final boolean chat;
		final int direction;
		volatile int state = RINGING;
		/** here: handled on this device; mine: answered by this agent (on any of its devices); screen: a screen share. */
		boolean video = true, transfer, here = true, mine, recording, screen;
		/** name: for a transfer, the agent or group it goes to. */
		String answeredBy = "", endReason = "", refId = "", name = "", conn, offer = "", sdp;
		int answerTime;
		final List<String> candidates = new ArrayList<>();

		Call(String id, Participant peer, boolean chat, int direction) {
			this.id = id;
			this.peer = peer;
			this.chat = chat;
			this.direction = direction;
			this.conn = "conn-" + id;
		}
	}

	static final class Msg {
		int type, time;
		String sender = "", receiver = "", text = "", callId = "";
		boolean mine;
	}

	static final class Wrap {
		int type, created = secs();
		String callId, callType, visitorId, subject, page, name, email, phone;
	}

	static final class Args {
		String id = "", type = "", name = "", email = "", phone = "", session = "", avatar = "", visitorId = "", refId = "";
		int direction;
	}

	static final class Props {
		int flags, timetable;
		boolean available;
	}

	static final class Ice {
		String uri = "", user = "", password = "";
	}

	static final class Profile {
		String appName = "", appVersion = "", build = "", osName = "", osVersion = "", deviceModel = "";
	}

	/** What getParticipantsResult hands out: a snapshot of the list that fetch() refreshes. */
	static final class Result {
		List<Participant> rows = new ArrayList<>();
	}

	static final class Event {
		final boolean rest;
		final int action;
		int type, endpoint, label, seq, prio;
		long error;
		String desc = "", callId = "", sdp = "", mid = "", candidate = "", connection = "";
		Args args = new Args(), transferArgs;
		Participant participant;
		Props props;
		Map<String, String> info = new HashMap<>();
		List<Ice> ice;

		Event(boolean rest, int action) {
			this.rest = rest;
			this.action = action;
			// the channel's own notices (established ... suspended) are CapabilityChanged (1), the rest Completion (2):
			// in prospect mode the app forwards only Completion events to its screens, and DidEstablish on its own
			this.type = !rest && action >= ESTABLISH && action <= 6 ? 1 : 2;
		}
	}

	static final Object FACADE = new Object(), REST_MANAGER = new Object(), RTC_MANAGER = new Object();
	private static final ExecutorService EVENTS = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "AppModel-events");
		t.setDaemon(true);
		return t;
	});
	private static final AtomicInteger PENDING = new AtomicInteger();
	private static final List<Long> DELIVERED = new ArrayList<>();

	static volatile JEventsProxy proxy;
	static String host = "prod.vendor.example", dataDir, deviceId = "", voipToken = "", remembered;
	static final Profile profile = new Profile();
	static final Map<String, Account> accounts = new LinkedHashMap<>();
	static final List<EndPoint> endpoints = new ArrayList<>();
	/** The session: in agent mode account is the agent's own; in prospect mode the agent joined, guest being us. */
	static Account account, guest;
	static boolean logged, agent = true, prospect, connected;
	static int signIn, suspend, ids, channels;
	static final Map<String, Participant> visitors = new LinkedHashMap<>(), agents = new LinkedHashMap<>();
	static final Map<String, Call> calls = new HashMap<>();
	static final List<Wrap> wraps = new ArrayList<>();
	static final List<String> log = new ArrayList<>();
	/** The details a prospect last sent its agent: name, email, phone. */
	static List<String> sentInfo;

	static {
		seed();
	}

	private Core() {
	}

	// ---- delivery

	static void post(Runnable r) {
		PENDING.incrementAndGet();
		EVENTS.execute(() -> {
			try {
				r.run();
			} catch (Throwable t) {
				t.printStackTrace();
			} finally {
				PENDING.decrementAndGet();
			}
		});
	}

	/** Queues an event the core sends whatever the channel's state (request results, channel notices). */
	static void fire(Event e) {
		post(() -> deliver(e));
	}

	/** Queues an event the server pushes over the channel: lost while it is down, as on the phone. */
	static void push(Event e) {
		if (logged && connected)
			fire(e);
	}

	private static void deliver(Event e) {
		JEventsProxy p = proxy;
		if (p == null)
			return;
		long h = Handles.own(e);
		if (e.rest)
			com.velrebex.core.jni.JEventsProxyModuleJNI.SwigDirector_JEventsProxy_onRestEvent(p, h);
		else
			com.velrebex.core.jni.JEventsProxyModuleJNI.SwigDirector_JEventsProxy_onRTCEvent(p, h);
		// the wrapper the director made does not own the event; free it later, as a wrapper kept a moment still reads it
		DELIVERED.add(h);
		if (DELIVERED.size() > 64)
			Handles.free(DELIVERED.remove(0));
	}

	/**
	 * Waits until every queued event has been delivered, and handled by the app's event worker when its proxy keeps
	 * one (a ThreadPoolExecutor field), the requests they cause included; gives up after 10 s.
	 */
	static void idle() {
		ThreadPoolExecutor worker = null;
		for (Class<?> k = proxy == null ? null : proxy.getClass(); k != null && worker == null; k = k.getSuperclass())
			for (Field f : k.getDeclaredFields())
				if (ThreadPoolExecutor.class.isAssignableFrom(f.getType()))
					try {
						f.setAccessible(true);
						worker = (ThreadPoolExecutor) f.get(proxy);
					} catch (ReflectiveOperationException | RuntimeException ignored) {
					}
		long end = System.currentTimeMillis() + 10000;
		for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < end;) {
			boolean busy = PENDING.get() > 0 || worker != null && (worker.getActiveCount() > 0 || !worker.getQueue().isEmpty());
			quiet = busy ? 0 : quiet + 1;
			try {
				Thread.sleep(2);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	static Event rest(int action, long error, String desc) {
		Event e = new Event(true, action);
		e.error = error;
		e.desc = desc;
		return e;
	}

	static Event event(int action, Call c) {
		Event e = new Event(false, action);
		if (c != null) {
			e.callId = c.id;
			e.args = args(c);
			e.endpoint = c.peer.endpoint;
			e.connection = c.conn;
			e.participant = c.peer;
		}
		return e;
	}

	static Event event(int action, Participant p) {
		Event e = new Event(false, action);
		e.participant = p;
		return e;
	}

	static Args args(Call c) {
		Args a = new Args();
		Participant p = c.peer;
		a.id = c.id;
		a.type = c.chat ? "chat" : c.screen ? "screen" : "video";
		a.name = p.name;
		a.email = p.email;
		a.phone = p.phone;
		a.session = p.id;
		a.avatar = p.avatar;
		a.direction = c.direction;
		a.visitorId = p.id;
		a.refId = c.refId;
		return a;
	}

	/** sev 3 (error) | facility | code, unsigned as the core's 32-bit result. */
	static long err(int facility, int code) {
		return 0xC0000000L | (long) facility << 16 | code;
	}

	static int ierr(int facility, int code) {
		return (int) err(facility, code);
	}

	static int secs() {
		return (int) (System.currentTimeMillis() / 1000);
	}

	/** A new id; like the server's, distinct ids differ within their first four bytes (the app numbers notifications so). */
	static String next(String prefix) {
		return String.format("%04x-", ++ids) + prefix.replace("-", "");
	}

	static void note(String s) {
		synchronized (log) {
			log.add(s);
			if (log.size() > 2000)
				log.remove(0);
		}
	}

	static String lc(String s) {
		return s == null ? "" : s.trim().toLowerCase();
	}

	static String str(String s) {
		return s == null ? "" : s;
	}

	// ---- settings and accounts

	/** Seeds the agent account of the settings file (stubs/appmodel/agent.properties, or -Dappmodel.settings). */
	static void seed() {
		Properties p = new Properties();
		File f = new File(System.getProperty("appmodel.settings", "stubs/appmodel/agent.properties"));
		try (InputStream in = new FileInputStream(f)) {
			p.load(in);
			seed(p);
		} catch (IOException | RuntimeException e) {
			System.err.println("appmodel: no agent seeded from " + f.getAbsolutePath() + ": " + e);
		}
	}

	private static void seed(Properties p) {
		Account a = addAccount(p.getProperty("first", ""), p.getProperty("last", ""), p.getProperty("email", ""),
				p.getProperty("phone", ""), p.getProperty("company", ""), p.getProperty("password", ""));
		a.link = p.getProperty("link", a.link);
		a.chat = !"false".equals(p.getProperty("chat"));
		a.video = !"false".equals(p.getProperty("video"));
		a.recording = "true".equals(p.getProperty("recording"));
		a.recordingMandatory = "true".equals(p.getProperty("recording.mandatory"));
		a.pii = p.getProperty("pii", "none");
		a.piiDelay = Integer.parseInt(p.getProperty("pii.delay", "0"));
		a.piiTimeout = Integer.parseInt(p.getProperty("pii.timeout", "0"));
		a.timetable = Integer.parseInt(p.getProperty("timetable", "0"));
		a.qos = p.getProperty("qos", "");
		for (int i = 1; p.getProperty("location." + i) != null; i++) {
			String[] v = p.getProperty("location." + i).split("\\|");
			Location l = new Location();
			l.id = "loc-" + i;
			l.name = v[0];
			l.address = v[1];
			l.lat = Double.parseDouble(v[2]);
			l.lon = Double.parseDouble(v[3]);
			l.enforced = v.length > 4 && "true".equals(v[4]);
			a.locations.add(l);
		}
		for (int i = 1; p.getProperty("endpoint." + i) != null; i++) {
			String[] v = p.getProperty("endpoint." + i).split("\\|");
			EndPoint e = new EndPoint();
			e.id = "ep-" + i;
			e.name = v[0];
			e.individual = !"group".equals(v[1]);
			e.chat = v[2].contains("chat");
			e.video = v[2].contains("video");
			endpoints.add(e);
		}
	}

	static Account addAccount(String first, String last, String email, String phone, String company, String password) {
		Account a = new Account();
		a.id = "agent-" + (accounts.size() + 1);
		a.tenant = "tenant-" + (accounts.size() + 1);
		a.first = str(first);
		a.last = str(last);
		a.email = lc(email);
		a.phone = str(phone);
		a.company = str(company);
		a.password = str(password);
		a.link = a.email.replaceAll("@.*", "").replaceAll("[^a-z0-9]", "");
		accounts.put(a.email, a);
		return a;
	}

	static Account check(String email, String secret) {
		Account a = accounts.get(lc(email));
		return a != null && a.password.equals(secret) ? a : null;
	}

	private static File session() {
		return dataDir == null ? null : new File(dataDir, "appmodel-session.properties");
	}

	/** Keeps who logged in last, as the core keeps its session for sendReqAutoLogin (also across runs, in the data dir). */
	static void remember(String email) {
		remembered = email;
		File f = session();
		if (f != null) {
			if (email == null) {
				f.delete();
				return;
			}
			Properties p = new Properties();
			p.setProperty("account", email);
			try (OutputStream out = new FileOutputStream(f)) {
				p.store(out, null);
			} catch (IOException ignored) {
			}
		}
	}

	static void loadSession() {
		File f = session();
		Properties p = new Properties();
		if (f != null && f.exists())
			try (InputStream in = new FileInputStream(f)) {
				p.load(in);
				remembered = p.getProperty("account");
			} catch (IOException ignored) {
			}
	}

	// ---- session

	static Map<String, Participant> list() {
		return prospect ? agents : visitors;
	}

	static String myName() {
		return prospect ? (guest == null ? "" : guest.name()) : account == null ? "" : account.name();
	}

	private static void start(Account a, boolean anon) {
		account = a;
		logged = true;
		agent = !anon;
		prospect = anon;
		signIn = SIGNED_IN;
		suspend = RESUMED;
		if (!anon) {
			guest = null;
			remember(a.email);
		}
	}

	/**
	 * The channel is (re)opened: the event, then a new announcement of every call or chat still ringing for us, and
	 * CallReConnected for every video call accepted here.
	 */
	static void establish(int action) {
		connected = true;
		suspend = RESUMED;
		Call ringing = null;
		for (Participant p : list().values())
			for (Call c : p.calls)
				if (!c.chat && c.state == RINGING && ringing == null)
					ringing = c;
		Event e = event(action, ringing);
		e.connection = "channel-" + (++channels);
		fire(e);
		for (Participant p : list().values())
			for (Call c : p.calls)
				if (c.state == RINGING && c.direction == INCOMING)
					fire(event(c.chat ? INCOMING_CHAT : INCOMING_CALL, c));
				else if (!c.chat && c.state == ACCEPTED && c.mine && c.here)
					fire(event(RECONNECTED, c));
	}

	static synchronized int login(String email, String secret) {
		note("login " + email);
		Account a = check(email, secret);
		if (a == null) {
			signIn = logged ? SIGNED_IN : SIGNED_OUT;
			fire(rest(LOGIN, err(REST, 401), "Incorrect email or password"));
			return 0;
		}
		start(a, false);
		fire(rest(LOGIN, 0, ""));
		fire(rest(BROKER, 0, ""));
		establish(ESTABLISH);
		return 0;
	}

	static synchronized int autoLogin() {
		note("autologin");
		Account a = remembered == null ? null : accounts.get(remembered);
		if (a == null) {
			fire(rest(LOGIN, err(REST, 401), "No saved session"));
			return 0;
		}
		return login(a.email, a.password);
	}

	static synchronized int signup(String first, String last, String email, String phone, String user, String company, String password) {
		note("signup " + email);
		if (accounts.containsKey(lc(email)) || accounts.containsKey(lc(user))) {
			fire(rest(SIGNUP, err(REST, 400), "Account already exists"));
			return 0;
		}
		if (lc(email).isEmpty() || str(password).isEmpty()) {
			fire(rest(SIGNUP, err(REST, 422), "Email and password are required"));
			return 0;
		}
		Account a = addAccount(first, last, email, phone, company, password);
		start(a, false);
		Event e = rest(SIGNUP, 0, "");
		e.info.put("username", str(user));
		e.info.put("password", password);
		fire(e);
		fire(rest(BROKER, 0, ""));
		establish(ESTABLISH);
		return 0;
	}

	/** A prospect opens an agent's link: logs in anonymously, the agent being its one participant. */
	static synchronized int joinLink(String shortUrl) {
		note("shortUrl " + shortUrl);
		String link = lc(shortUrl).replaceAll("/+$", "").replaceAll(".*/", "");
		Account a = null;
		for (Account x : accounts.values())
			if (x.link.equals(link))
				a = x;
		if (a == null) {
			fire(rest(ANON_LOGIN, err(REST, 404), "Unknown link"));
			return 0;
		}
		start(a, true);
		guest = new Account();
		guest.id = next("guest-");
		guest.tenant = a.tenant;
		guest.link = "";
		// the tenant's recording policy is the prospect's too (InCallFragment reads it from its own account)
		guest.recording = a.recording;
		guest.recordingMandatory = a.recordingMandatory;
		agents.clear();
		Participant p = new Participant(a.id);
		p.name = a.name();
		p.email = a.email;
		p.phone = a.phone;
		p.avatar = a.avatar;
		p.title = a.company;
		p.chat = a.chat;
		p.video = a.video;
		p.endpoint = 2;
		agents.put(p.id, p);
		fire(rest(ANON_LOGIN, 0, ""));
		fire(rest(BROKER, 0, ""));
		establish(ESTABLISH);
		return 0;
	}

	static synchronized int logout() {
		note("logout");
		logged = connected = prospect = false;
		signIn = SIGNED_OUT;
		suspend = RESUMED;
		if (account != null && guest == null)
			remember(null);
		account = guest = null;
		fire(rest(LOGOUT, 0, ""));
		return 0;
	}

	static synchronized int suspend() {
		note("suspend");
		if (!logged)
			return ierr(REST, 401);
		suspend = SUSPENDED;
		connected = false;
		return 0;
	}

	static synchronized int resume() {
		note("resume");
		if (!logged)
			return ierr(REST, 401);
		if (suspend == SUSPENDED || !connected) {
			suspend = RESUMING;
			post(() -> {
				synchronized (Core.class) {
					if (suspend == RESUMING && logged)
						establish(ESTABLISH); // what the app's waiting actions and open chat listen for
				}
			});
		}
		return 0;
	}

	static synchronized int reconnect() {
		note("reconnect");
		if (!logged)
			return ierr(REST, 4004);
		establish(ESTABLISH);
		return 0;
	}

	static synchronized int resetPassword(String email) {
		note("resetPassword " + email);
		boolean known = accounts.containsKey(lc(email));
		fire(rest(RESET_PASSWORD, known ? 0 : err(REST, 404), known ? "" : "Unknown email"));
		return 0;
	}

	static synchronized int uploadAvatar(String format, byte[] data) {
		note("uploadAvatar " + format + " " + (data == null ? 0 : data.length));
		if (!logged || prospect) {
			fire(rest(UPLOAD_AVATAR, err(REST, 401), "Not logged in"));
			return 0;
		}
		account.avatar = data == null || data.length == 0 ? "" : Base64.getEncoder().encodeToString(data);
		fire(rest(UPLOAD_AVATAR, 0, ""));
		return 0;
	}

	static synchronized int setAvailability(String email, String secret, boolean available) {
		note("availability " + email + " " + available);
		Account a = check(email, secret);
		if (a != null)
			available(a, available);
		Event e = event(AVAILABILITY, (Call) null);
		e.error = a == null ? err(REST, 401) : 0;
		fire(e);
		if (a != null && a == account && !prospect)
			fire(selfProperties());
		return 0;
	}

	/** The agent's availability for calls changes; a prospect joined to that agent hears that its floor and the agent changed. */
	static void available(Account a, boolean available) {
		a.available = available;
		if (prospect && a == account) {
			push(event(FLOOR, (Call) null));
			push(event(AGENT_UPDATED, agents.get(a.id)));
		}
	}

	static synchronized int setSelfState(boolean available) {
		note("selfState " + available);
		if (!logged || prospect)
			return ierr(REST, 401);
		account.available = available;
		fire(selfProperties());
		return 0;
	}

	static Event selfProperties() {
		Event e = event(SELF_PROPERTIES, (Call) null);
		e.props = properties(1);
		return e;
	}

	/** flags: which properties are given (PropertyState 1, PropertyTimetable 2). */
	static synchronized Props properties(int flags) {
		Props p = new Props();
		p.flags = flags;
		p.available = account != null && account.available;
		p.timetable = account == null ? 0 : account.timetable;
		return p;
	}

	static synchronized long floorFeatures() {
		Account a = account;
		return !logged || a == null || !a.available ? 0 : (a.video ? 1 : 0) | (a.chat ? 2 : 0);
	}

	static List<Ice> iceServers() {
		List<Ice> l = new ArrayList<>();
		Ice i = new Ice();
		i.uri = "stun:" + host + ":3478";
		l.add(i);
		return l;
	}

	// ---- call wraps

	static synchronized void addWrap(Wrap w) {
		note("callWrap add " + w.callId);
		if (w.callId != null && findWrap(w.callId) == null)
			wraps.add(w);
	}

	static synchronized Wrap findWrap(String callId) {
		for (Wrap w : wraps)
			if (w.callId.equals(callId))
				return w;
		return null;
	}

	static synchronized Wrap nextWrap() {
		return wraps.isEmpty() ? null : wraps.get(0);
	}

	static synchronized int submitWrap(Wrap w) {
		note("callWrap submit " + (w == null ? "" : w.callId + " " + w.type + " " + w.subject));
		if (w == null || !logged) {
			fire(rest(SUBMIT_WRAP, err(REST, w == null ? 404 : 401), "Call wrap not sent"));
			return 0;
		}
		wraps.remove(w);
		fire(rest(SUBMIT_WRAP, 0, ""));
		return 0;
	}

	static synchronized int dropWrap(Wrap w, String how) {
		note("callWrap " + how + " " + (w == null ? "" : w.callId));
		return w != null && wraps.remove(w) ? 0 : ierr(REST, 404);
	}

	// ---- calls

	static Call newCall(Participant p, boolean chat, int direction) {
		Call c = new Call(next("call-"), p, chat, direction);
		calls.put(c.id, c);
		p.calls.add(c);
		return c;
	}

	static void accept(Call c, String by) {
		c.state = ACCEPTED;
		c.answerTime = secs();
		c.mine = by == null;
		c.answeredBy = by == null ? myName() : by;
		c.peer.peerName = c.answeredBy;
		c.peer.peerEmail = by == null && account != null && !prospect ? account.email : "";
	}

	static void end(Call c, String reason) {
		c.state = ENDED;
		c.endReason = reason;
		c.recording = false;
		c.peer.calls.remove(c);
	}

	static Call open(Participant p, boolean chat) {
		for (Call c : p.calls)
			if (c.chat == chat && !c.transfer)
				return c;
		return null;
	}

	private static boolean offline() {
		return !logged || !connected;
	}

	static synchronized int acceptCall(String id) {
		note("acceptCall " + id);
		Call c = calls.get(id);
		if (c == null || c.state != RINGING || c.direction != INCOMING || offline())
			return ierr(APPLICATION, 404);
		if (c.chat)
			return acceptChat(id);
		accept(c, null);
		// no ANSWERED here: to the app that event means the call was taken elsewhere
		fire(event(CONNECTED, c));
		browserOffers(c);
		return 0;
	}

	/** The visitor's browser opens its connection to this device: its offer (the app answers) and a candidate. */
	static void browserOffers(Call c) {
		Event s = event(START_CALL, c);
		s.sdp = c.offer;
		s.seq = 1;
		s.prio = 1 + (c.id.hashCode() & 0xffff);
		s.ice = iceServers();
		fire(s);
		fire(candidate(c, c.offer));
	}

	static synchronized int acceptChat(String id) {
		note("acceptChat " + id);
		Call c = calls.get(id);
		if (c == null || !c.chat || c.state != RINGING || c.direction != INCOMING || offline())
			return ierr(CHAT, 404);
		accept(c, null);
		fire(event(CHAT_ACCEPTED, c));
		return 0;
	}

	static synchronized int rejectCall(String id) {
		note("rejectCall " + id);
		Call c = calls.get(id);
		if (c == null || c.state == ENDED)
			return ierr(APPLICATION, 404);
		end(c, "rejected");
		fire(event(c.chat ? CHAT_ENDED : SENT_REJECT, c));
		return 0;
	}

	static synchronized int hangupCall(String id) {
		note("hangupCall " + id);
		Call c = calls.get(id);
		if (c == null || c.state == ENDED)
			return ierr(APPLICATION, 404);
		end(c, c.state == RINGING ? "caller hangup" : "hangup");
		fire(event(c.chat ? CHAT_ENDED : CALL_ENDED, c));
		return 0;
	}

	static synchronized int rejectTransferAndDelete(String id) {
		note("rejectTransfer " + id);
		Call c = calls.get(id);
		if (c == null)
			return ierr(APPLICATION, 404);
		end(c, "rejected");
		fire(event(DELETED, c));
		deleteVisitor(c.peer.id);
		return 0;
	}

	static synchronized int deleteVisitor(String id) {
		note("deleteVisitor " + id);
		Participant p = list().remove(id);
		if (p == null)
			return ierr(APPLICATION, 404);
		for (Call c : new ArrayList<>(p.calls))
			end(c, "deleted");
		fire(event(VISITOR_DELETED, p));
		return 0;
	}

	/**
	 * Our other device answered the call; now this one takes it over. The party that stays (here the visitor's
	 * browser) opens a new connection to the picking device and offers; StartPeerConnectionCall goes to that party
	 * when it is an app (VideoCallsManager: pickupRev, then didFinishPickingCall), never to the device that picks.
	 */
	static synchronized int pickupCall(String id) {
		note("pickupCall " + id);
		Call c = calls.get(id);
		if (c == null || c.state != ACCEPTED || !c.mine || c.here || offline()) {
			Event e = event(PICK_FAILED, c);
			e.callId = str(id);
			e.error = err(APPLICATION, 404);
			e.desc = "The call can't be picked up";
			fire(e);
			return 0;
		}
		c.here = true;
		fire(event(PICKED_BY_ME, c));
		c.offer = offer(c.video);
		browserOffers(c);
		return 0;
	}

	static synchronized int call(String participantId, boolean video, String refId, int action) {
		note((action == CALLBACK_CALL ? "callback " : "call ") + participantId + (video ? " video" : " audio"));
		Participant p = list().get(str(participantId));
		if (p == null || p.inactive || offline())
			return ierr(APPLICATION, 404);
		if (open(p, false) != null)
			return ierr(APPLICATION, 409);
		Call c = newCall(p, false, OUTGOING);
		c.video = video;
		c.refId = str(refId);
		fire(event(action, c));
		return 0;
	}

	/** Opens a chat with the participant (a visitor's widget opens it at once) and sends text if any. */
	static synchronized int chatWith(String participantId, String text) {
		note("chat " + participantId);
		Participant p = list().get(str(participantId));
		if (p == null || p.inactive || offline())
			return ierr(CHAT, 404);
		if (open(p, true) != null)
			return ierr(CHAT, 4014);
		Call c = newCall(p, true, OUTGOING);
		fire(event(OUTGOING_CHAT, c));
		if (!prospect) {
			accept(c, null);
			fire(event(CHAT_ACCEPTED, c));
		}
		if (!str(text).isEmpty())
			say(c, text, true);
		return 0;
	}

	static synchronized int sendChat(String participantId, String text) {
		Participant p = list().get(str(participantId));
		Call c = p == null ? null : open(p, true);
		if (c == null || str(text).isEmpty() || offline())
			return ierr(CHAT, 404);
		say(c, text, true);
		return 0;
	}

	/** A chat message of ours (mine) or of the participant, stored and announced. */
	static void say(Call c, String text, boolean mine) {
		Participant p = c.peer;
		Msg m = new Msg();
		m.type = mine ? 1 : 0;
		m.sender = mine ? myName() : p.name;
		m.receiver = mine ? p.name : myName();
		m.text = text;
		m.callId = c.id;
		m.time = secs();
		m.mine = mine;
		note((mine ? "message to " : "message from ") + p.id + ": " + text);
		p.messages.add(m);
		p.loaded++;
		if (mine) {
			fire(event(MSG_ENQUEUED, c));
			fire(event(MSG_SENT, c));
		} else {
			p.unread++;
			push(event(MSG_RECEIVED, c));
		}
	}

	static synchronized int addMessage(Msg m) {
		Participant p = list().get(m.sender);
		if (p == null)
			return ierr(CHAT, 404);
		m.sender = p.name;
		m.receiver = myName();
		p.messages.add(m);
		p.loaded++;
		return 0;
	}

	static synchronized int resetMessages(Participant p) {
		p.loaded = Math.min(p.messages.size(), PAGE);
		return p.loaded;
	}

	/** 0: nothing older; 1: a page more is being fetched, MESSAGES_RETRIEVED follows. */
	static synchronized int nextMessages(Participant p) {
		if (p.loaded >= p.messages.size())
			return 0;
		p.loaded = Math.min(p.messages.size(), p.loaded + PAGE);
		fire(event(MESSAGES_RETRIEVED, p));
		return 1;
	}

	static synchronized Msg message(Participant p, long index) {
		int i = p.messages.size() - p.loaded + (int) index;
		return index < 0 || index >= p.loaded || i < 0 ? null : p.messages.get(i);
	}

	static synchronized int sendSdp(String callId, String connection, long seq, long prio, String type, String sdp) {
		note("sdp " + callId + " " + type);
		Call c = calls.get(callId);
		if (c == null || c.state == ENDED)
			return ierr(APPLICATION, 404);
		c.sdp = sdp;
		if ("offer".equalsIgnoreCase(type) && c.state == ACCEPTED) {
			// the remote browser answers our offer
			Event e = event(REMOTE_SDP, c);
			e.sdp = answer(sdp);
			e.seq = (int) seq;
			e.prio = (int) prio;
			if (!str(connection).isEmpty())
				e.connection = connection;
			e.ice = iceServers();
			fire(e);
			Event i = candidate(c, e.sdp);
			i.connection = e.connection;
			fire(i);
		}
		return 0;
	}

	static synchronized int sendCandidate(String callId, String candidate) {
		Call c = calls.get(callId);
		if (c == null)
			return ierr(APPLICATION, 404);
		c.candidates.add(candidate);
		return 0;
	}

	static synchronized int transfer(String callId, String to, boolean video) {
		note("transfer " + callId + " " + to + (video ? " video" : " chat"));
		Call c = calls.get(callId);
		EndPoint target = null;
		for (EndPoint e : endpoints)
			if (e.id.equals(to))
				target = e;
		if (c == null || c.state != ACCEPTED || target == null || offline())
			return ierr(APPLICATION, 404);
		Call t = new Call(next("call-"), c.peer, c.chat, OUTGOING);
		t.transfer = true;
		t.name = target.name;
		t.refId = c.id;
		calls.put(t.id, t);
		c.peer.transfer = t;
		fire(event(TRANSFER_BEGIN, t));
		return 0;
	}

	static synchronized int cancelTransfer(Participant p) {
		note("cancelTransfer " + p.id);
		Call t = p.transfer;
		if (t == null || t.state != RINGING)
			return ierr(APPLICATION, 404);
		t.state = ENDED;
		t.endReason = "caller hangup";
		fire(event(TRANSFER_FINISH, t));
		return 0;
	}

	static synchronized int recording(String callId, boolean on) {
		note("recording " + callId + " " + on);
		Call c = calls.get(callId);
		if (!recordable(c, on))
			return ierr(APPLICATION, 403);
		c.recording = on;
		fire(event(on ? RECORDING_STARTED : RECORDING_DELETED, c));
		return 0;
	}

	/** Whether the agent's account lets the call's recording start (on) or stop now. */
	static boolean recordable(Call c, boolean on) {
		Account a = account;
		return c != null && c.state == ACCEPTED && a != null && a.recording && c.recording != on && (on || !a.recordingMandatory);
	}

	// ---- media text: the remote browser's side of SDP and ICE

	static String offer(boolean video) {
		String s = "v=0\r\no=- " + (System.nanoTime() & 0xffffffL) + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
				+ "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 0.0.0.0\r\na=mid:0\r\na=sendrecv\r\na=rtpmap:111 opus/48000/2\r\n";
		return video ? s + "m=video 9 UDP/TLS/RTP/SAVPF 96\r\nc=IN IP4 0.0.0.0\r\na=mid:1\r\na=sendrecv\r\na=rtpmap:96 VP8/90000\r\n" : s;
	}

	/** An answer to offer: one m-line per offered one, same media, mid and first format. */
	static String answer(String offer) {
		StringBuilder b = new StringBuilder("v=0\r\no=- " + (System.nanoTime() & 0xffffffL) + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
		String[] f = null;
		for (String l : str(offer).split("\r?\n")) {
			if (l.startsWith("m=")) {
				f = l.substring(2).split(" ");
				b.append("m=").append(f[0]).append(" 9 ").append(f.length > 2 ? f[2] : "UDP/TLS/RTP/SAVPF").append(f.length > 3 ? " " + f[3] : "")
						.append("\r\nc=IN IP4 0.0.0.0\r\na=sendrecv\r\n");
			} else if (f != null && (l.startsWith("a=mid:") || f.length > 3 && l.startsWith("a=rtpmap:" + f[3] + " ")))
				b.append(l).append("\r\n");
		}
		return b.toString();
	}

	static Event candidate(Call c, String sdp) {
		Event e = event(ICE, c);
		String mid = "0";
		for (String l : str(sdp).split("\r?\n"))
			if (l.startsWith("a=mid:")) {
				mid = l.substring(6).trim();
				break;
			}
		e.mid = mid;
		e.label = 0;
		e.candidate = "candidate:1 1 udp 2122260223 192.0.2." + (10 + c.peer.endpoint % 200) + " " + (50000 + c.peer.endpoint) + " typ host";
		return e;
	}

	static synchronized List<Participant> participants() {
		return new ArrayList<>(list().values());
	}

	static synchronized List<Call> calls(Participant p, int kind) {
		List<Call> l = new ArrayList<>();
		for (Call c : p.calls)
			if (!c.transfer && (kind == 0 && !c.chat || kind == 1 && c.chat || kind == 2 && !c.chat && c.state == ACCEPTED))
				l.add(c);
		return l;
	}

	/** JParticipant.State of p, by declaration order. */
	static synchronized int state(Participant p) {
		if (p.inactive)
			return 14;
		for (int chat = 0; chat < 2; chat++)
			for (Call c : p.calls)
				if (!c.transfer && c.chat == (chat == 1))
					return (chat == 1 ? 7 : 0) + (c.state == RINGING ? 0 : !c.mine ? 4 : c.here ? 1 : 2);
		return p.messages.isEmpty() ? 13 : 12;
	}

	static synchronized boolean hasActive(boolean chat) {
		for (Participant p : list().values())
			for (Call c : p.calls)
				if (c.chat == chat && c.state == ACCEPTED && c.mine && c.here)
					return true;
		return false;
	}

	static <T> Collection<T> snapshot(Collection<T> c) {
		synchronized (Core.class) {
			return new ArrayList<>(c);
		}
	}
}
