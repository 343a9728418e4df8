// Part of the stand-in for the native core libAppModel and its server: the server's other side, what visitors'
// browsers do through it, and what tests read back from it.
package appmodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The visitor's side of the stand-in server, for tests and the README's example. Each method acts as a visitor's
 * browser would through the real server and returns at once; the app hears of it through the core's events, which
 * arrive only while it is logged in and connected (call {@link #idle()} to wait until they are delivered). A
 * prospect's one participant is the agent it joined: the same methods then act as that agent.
 *
 * <pre>
 * String v = Server.arrive("Dana Smith", "dana@example.org", "+1 555 0101"); // a visitor opens the agent's page
 * String c = Server.call(v, true);          // calls with video (false: audio only); the app rings
 * String chat = Server.chat(v, "Hello!");   // opens a chat if none is open, then sends the text (null: none)
 * Server.answer(c);                         // accepts a call or chat the app placed; the SDP answer follows the app's offer
 * Server.hangUp(c);                         // ends a call or chat, ringing or accepted
 * Server.signal(c, "Hold");                 // the visitor's browser signals Hold, Resume, VideoStarted, VideoStopped,
 *                                           // PoorNetwork or ClearPoorNetwork on the call
 * Server.update(v, name, email, phone);     // fills in personal details (null keeps one), as after the agent asked
 * Server.inactive(v); Server.leave(v);      // the visitor goes idle; closes the page (its calls end)
 * Server.answeredElsewhere(c, null);        // a ringing call or chat is taken on our other device (or by the agent named)
 * Server.pickedUpByOther(c);                // our other device takes over a call or chat that runs here
 * Server.rejectedByMe(c);                   // our other device rejects a call ringing here: it ends
 * Server.transferAnswer(v, true);           // the agent a call or chat was transferred to takes it (false: declines)
 * String s = Server.screenShare(c, true);   // the visitor shares its screen in the accepted call (false: stops sharing)
 * Server.endpointAvailable("Jamie Lee", false); // a transfer target of the settings file goes away (true: is back)
 * Server.dropConnection(4000);              // the core's channel to the server fails with that code
 * Server.askForInfo();                      // prospect mode: the joined agent asks for contact details
 * Server.record(c, true);                   // prospect mode: the joined agent records the call (false: stops)
 * Server.agentAvailable(false);            // prospect mode: the agent joined goes offline (true: comes back)
 * </pre>
 *
 * Read back: {@link #state}, {@link #sdp}, {@link #candidates}, {@link #messages}, {@link #askedForInfo}, {@link #sentInfo}, {@link #log}
 * (every request that reached the core, in order). {@link #reset()} starts over from the settings file.
 */
public final class Server {
	private Server() {
	}

	private static Core.Participant visitor(String id) {
		Core.Participant p = Core.list().get(Core.str(id));
		if (p == null)
			throw new IllegalArgumentException("no participant " + id);
		return p;
	}

	private static Core.Call call(String id) {
		Core.Call c = Core.calls.get(Core.str(id));
		if (c == null)
			throw new IllegalArgumentException("no call " + id);
		return c;
	}

	/** A visitor opens the agent's page; returns its id. */
	public static String arrive(String name, String email, String phone) {
		synchronized (Core.class) {
			Core.Participant p = new Core.Participant(Core.next("visitor-"));
			p.name = Core.str(name);
			p.email = Core.str(email);
			p.phone = Core.str(phone);
			p.title = "Home";
			p.os = "Linux";
			p.browser = "Firefox";
			p.endpoint = 100 + Core.ids;
			Core.visitors.put(p.id, p);
			if (!Core.prospect)
				Core.push(Core.event(Core.VISITOR_UPDATED, p));
			return p.id;
		}
	}

	public static void update(String visitorId, String name, String email, String phone) {
		synchronized (Core.class) {
			Core.Participant p = visitor(visitorId);
			p.name = name == null ? p.name : name;
			p.email = email == null ? p.email : email;
			p.phone = phone == null ? p.phone : phone;
			Core.push(Core.event(Core.VISITOR_UPDATED, p));
		}
	}

	/** The visitor calls; its browser's offer (audio, and video if asked) comes with the call. Returns the call's id. */
	public static String call(String visitorId, boolean video) {
		synchronized (Core.class) {
			Core.Participant p = visitor(visitorId);
			if (Core.open(p, false) != null)
				throw new IllegalStateException(visitorId + " has a call already");
			Core.Call c = Core.newCall(p, false, Core.INCOMING);
			c.video = video;
			c.offer = Core.offer(video);
			Core.push(Core.event(Core.VISITOR_UPDATED, p));
			Core.push(Core.event(Core.INCOMING_CALL, c));
			return c.id;
		}
	}

	/** Opens a chat unless one is open, then sends text (if any). Returns the chat's id. */
	public static String chat(String visitorId, String text) {
		synchronized (Core.class) {
			Core.Participant p = visitor(visitorId);
			Core.Call c = Core.open(p, true);
			if (c == null) {
				c = Core.newCall(p, true, Core.INCOMING);
				Core.push(Core.event(Core.INCOMING_CHAT, c));
			}
			if (text != null && !text.isEmpty())
				Core.say(c, text, false);
			return c.id;
		}
	}

	/** Accepts a ringing call or chat the app placed. */
	public static void answer(String callId) {
		synchronized (Core.class) {
			Core.Call c = call(callId);
			if (c.state != Core.RINGING || c.direction != Core.OUTGOING)
				throw new IllegalStateException(callId + " is not ringing for the visitor");
			Core.accept(c, null);
			Core.push(Core.event(c.chat ? Core.CHAT_ACCEPTED : Core.CONNECTED, c));
		}
	}

	/** Ends a call or chat: cancels it while it rings for the agent, declines it while it rings for the visitor. */
	public static void hangUp(String callId) {
		synchronized (Core.class) {
			Core.Call c = call(callId);
			if (c.state == Core.ENDED)
				return;
			// the agent a prospect joined turning its call away while it rings: the core tells the prospect HangupCall
			boolean turnedAway = Core.prospect && !c.chat && c.state == Core.RINGING && c.direction == Core.OUTGOING;
			Core.end(c, c.state == Core.ACCEPTED ? "hangup" : c.direction == Core.OUTGOING ? "rejected" : "caller hangup");
			Core.push(Core.event(c.chat ? Core.CHAT_ENDED : turnedAway ? Core.HANGUP : Core.CALL_ENDED, c));
		}
	}

	/** Prospect mode: the agent joined goes offline for calls (false) or comes back. */
	public static void agentAvailable(boolean available) {
		synchronized (Core.class) {
			if (!Core.prospect)
				throw new IllegalStateException("not joined to an agent");
			Core.available(Core.account, available);
		}
	}

	/** The visitor's browser signals on the call: Hold, Resume, VideoStarted, VideoStopped, PoorNetwork, ClearPoorNetwork. */
	public static void signal(String callId, String type) {
		int i = Arrays.asList("VideoStarted", "VideoStopped", "", "", "Hold", "Resume", "", "PoorNetwork", "ClearPoorNetwork").indexOf(type);
		if (i < 0 || type.isEmpty())
			throw new IllegalArgumentException("no signal " + type);
		synchronized (Core.class) {
			Core.push(Core.event(18 + i, call(callId)));
		}
	}

	public static void inactive(String visitorId) {
		synchronized (Core.class) {
			Core.Participant p = visitor(visitorId);
			p.inactive = true;
			Core.push(Core.event(Core.VISITOR_INACTIVE, p));
		}
	}

	/** The visitor closes the page: its calls and chats end, then it leaves the list. */
	public static void leave(String visitorId) {
		synchronized (Core.class) {
			Core.Participant p = visitor(visitorId);
			for (Core.Call c : new ArrayList<>(p.calls))
				hangUp(c.id);
			Core.list().remove(p.id);
			Core.push(Core.event(Core.VISITOR_DELETED, p));
		}
	}

	/** A call or chat ringing for us is taken on our other device (agent null) or by the agent named. */
	public static void answeredElsewhere(String callId, String agent) {
		synchronized (Core.class) {
			Core.Call c = call(callId);
			if (c.state != Core.RINGING)
				throw new IllegalStateException(callId + " is not ringing");
			Core.accept(c, agent);
			c.here = false;
			Core.push(Core.event(c.chat ? Core.CHAT_BY_OTHER : Core.ANSWERED, c));
		}
	}

	/** Our other device takes over (picks up) a call or chat that runs here. */
	public static void pickedUpByOther(String callId) {
		synchronized (Core.class) {
			Core.Call c = call(callId);
			if (c.state != Core.ACCEPTED || !c.mine || !c.here)
				throw new IllegalStateException(callId + " does not run here");
			c.here = false;
			Core.push(Core.event(Core.PICKED_BY_OTHER, c));
		}
	}

	/** Our other device rejects a video call ringing for us: the call ends. */
	public static void rejectedByMe(String callId) {
		synchronized (Core.class) {
			Core.Call c = call(callId);
			if (c.chat || c.state != Core.RINGING || c.direction != Core.INCOMING)
				throw new IllegalStateException(callId + " is not a call ringing for us");
			Core.end(c, "rejected");
			Core.push(Core.event(Core.REJECTED_BY_ME, c));
		}
	}

	/** The agent or group the visitor's call or chat was transferred to takes it over, or declines. */
	public static void transferAnswer(String visitorId, boolean accept) {
		synchronized (Core.class) {
			Core.Participant p = visitor(visitorId);
			Core.Call t = p.transfer;
			if (t == null || t.state != Core.RINGING)
				throw new IllegalStateException(visitorId + " has no transfer ringing");
			Core.Call from = Core.calls.get(t.refId);
			t.state = accept ? Core.ACCEPTED : Core.ENDED;
			t.endReason = accept ? "" : "rejected";
			t.answerTime = accept ? Core.secs() : 0;
			Core.push(Core.event(Core.TRANSFER_FINISH, t));
			if (accept && from != null && from.state != Core.ENDED) {
				Core.end(from, "transferred");
				Core.push(Core.event(from.chat ? Core.CHAT_ENDED : Core.CALL_ENDED, from));
				Core.Call taken = Core.newCall(p, from.chat, from.direction);
				Core.accept(taken, t.name);
				taken.here = false;
			}
		}
	}

	/**
	 * The visitor's browser starts (on) sharing its screen during the accepted video call: a call of its own, type
	 * "screen", its refId the video call; the browser offers it (video only) to the device that has the call. Or stops
	 * it (off): the share ends, the video call goes on. Returns the share's id.
	 */
	public static String screenShare(String callId, boolean on) {
		synchronized (Core.class) {
			Core.Call c = call(callId), s = null;
			for (Core.Call x : Core.calls.values())
				if (x.screen && x.refId.equals(c.id) && x.state != Core.ENDED)
					s = x;
			if (c.state != Core.ACCEPTED || on == (s != null))
				throw new IllegalStateException(callId + (on ? " is not accepted, or shares already" : " shares nothing"));
			if (!on) {
				Core.end(s, "hangup");
				Core.push(Core.event(Core.SHARE_ENDED, s));
				return s.id;
			}
			s = new Core.Call(Core.next("call-"), c.peer, false, Core.INCOMING);
			s.screen = true;
			s.refId = c.id;
			String o = Core.offer(true);
			s.offer = o.substring(0, o.indexOf("m=audio")) + o.substring(o.indexOf("m=video")).replace("sendrecv", "sendonly");
			Core.accept(s, c.mine ? null : c.answeredBy);
			s.here = c.here;
			Core.calls.put(s.id, s);
			Core.push(Core.event(Core.SHARE_CONNECTED, s));
			if (s.here && Core.logged && Core.connected)
				Core.browserOffers(s);
			return s.id;
		}
	}

	/** Prospect mode: the joined agent asks the prospect for its contact details. */
	public static void askForInfo() {
		synchronized (Core.class) {
			if (!Core.prospect || Core.agents.isEmpty())
				throw new IllegalStateException("no agent joined");
			Core.push(Core.event(Core.ASK_INFO, Core.agents.values().iterator().next()));
		}
	}

	/** Prospect mode: the joined agent starts or stops recording the accepted call, as the account allows. */
	public static void record(String callId, boolean on) {
		synchronized (Core.class) {
			Core.Call c = call(callId);
			if (!Core.prospect || !Core.recordable(c, on))
				throw new IllegalStateException(callId + " can't be recorded " + on);
			c.recording = on;
			Core.push(Core.event(on ? Core.RECORDING_RECEIVED : Core.RECORDING_STOPPED, c));
		}
	}

	/** The agent or group named (a transfer target of the settings file) becomes available or not for transfers. */
	public static void endpointAvailable(String name, boolean available) {
		synchronized (Core.class) {
			for (Core.EndPoint e : Core.endpoints)
				if (e.name.equals(name)) {
					e.away = !available;
					Core.push(Core.event(Core.ENDPOINTS_UPDATED, (Core.Participant) null));
					return;
				}
			throw new IllegalArgumentException("no endpoint " + name);
		}
	}

	/**
	 * The channel fails; the app reconnects with requestReconnect (codes 4000, 4008, 4010) or logs in again (4004, 4401).
	 * When it is back, each video call accepted here gets CallReConnected.
	 */
	public static void dropConnection(int code) {
		synchronized (Core.class) {
			Core.connected = false;
			Core.Event e = Core.event(Core.CHANNEL_FAIL, (Core.Call) null);
			e.error = Core.err(Core.APPLICATION, code);
			e.desc = "Connection lost";
			Core.fire(e);
		}
	}

	/** "Ringing", "Accepted" or "Ended"; null for no such call. */
	public static String state(String callId) {
		Core.Call c;
		synchronized (Core.class) {
			c = Core.calls.get(Core.str(callId));
		}
		return c == null ? null : new String[] { "Ringing", "Accepted", "Ended" }[c.state];
	}

	/** The last SDP the app sent for the call (its answer, or its offer), or null. */
	public static String sdp(String callId) {
		synchronized (Core.class) {
			return call(callId).sdp;
		}
	}

	/** The ICE candidates the app sent for the call. */
	public static List<String> candidates(String callId) {
		synchronized (Core.class) {
			return new ArrayList<>(call(callId).candidates);
		}
	}

	/** The conversation with the participant, oldest first: "in: text" from it, "out: text" from us. */
	public static List<String> messages(String visitorId) {
		List<String> l = new ArrayList<>();
		synchronized (Core.class) {
			for (Core.Msg m : visitor(visitorId).messages)
				l.add((m.mine ? "out: " : "in: ") + m.text);
		}
		return l;
	}

	/** Whether the agent asked the visitor for personal details. */
	public static boolean askedForInfo(String visitorId) {
		synchronized (Core.class) {
			return visitor(visitorId).askedForInfo;
		}
	}

	/** The contact details the prospect last sent its agent (name, email, phone), or null. */
	public static List<String> sentInfo() {
		synchronized (Core.class) {
			return Core.sentInfo;
		}
	}

	/** Every request that reached the core, oldest first, e.g. "login agent@example.com", "event 0003-call Hold". */
	public static List<String> log() {
		synchronized (Core.log) {
			return new ArrayList<>(Core.log);
		}
	}

	/**
	 * Waits until every event queued so far has been delivered to the app and handled by its event worker (the
	 * requests they cause and their events included). Work the app posts to its main looper is not waited for.
	 */
	public static void idle() {
		Core.idle();
	}

	/** Forgets visitors, calls, wraps, the log and the session; accounts start over from the settings file. */
	public static void reset() {
		Core.idle();
		synchronized (Core.class) {
			Core.visitors.clear();
			Core.agents.clear();
			Core.calls.clear();
			Core.wraps.clear();
			Core.accounts.clear();
			Core.endpoints.clear();
			Core.sentInfo = null;
			Core.seed();
			Core.account = Core.guest = null;
			Core.logged = Core.connected = Core.prospect = false;
			Core.agent = true;
			Core.signIn = Core.SIGNED_OUT;
			Core.suspend = Core.RESUMED;
			Core.remember(null);
		}
		synchronized (Core.log) {
			Core.log.clear();
		}
	}
}
