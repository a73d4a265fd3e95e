/*
 * STAND-IN for the DVR (a networked video recorder, a device that can't be had here). It is not
 * the app's code: a small program that answers the app's HTTP API and RTSP requests as the app's
 * own code sends and reads them, computing every answer from the state it keeps (users and group
 * authority, channel titles, covert and video-loss flags, time zone and formats, a recording
 * schedule, an event log) and from the request. Its video is raw 24-bit BGR pictures (top row
 * first) that the decoder stand-in in stubs/decoder turns into BMPs.
 *
 * Start:  java stubs/dvr/DvrStandIn.java [--bind 127.0.0.1] [--http 8080] [--rtsp 8554]
 *             [--channels 4] [--user name:password:ADMIN|MANAGER|USER]...
 *             [--grant MANAGER|USER:flag=0|1,...]   (flags: remote, arch, ptz, search, setup)
 * Operator lines on standard input (tests call command() with the same text):
 *   grant USER ptz 0     change a group's authority flag
 *   title 2 Gate         rename a channel (0-based)
 *   stop / start         stop answering (close every socket) / answer again
 *   slow 1500            answer HTTP requests after 1500 ms (0: at once)
 *   zone none / zone set report no time zone in info.js / report it again
 */
package dvr;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DvrStandIn {
	static final String REALM = "SmartView";
	static final String[] PTZ_NAMES = { "STOP", "PAN LEFT", "PAN RIGHT", "TILT UP", "TILT DOWN", "ZOOM WIDE",
			"ZOOM TELE", "FOCUS FAR", "FOCUS NEAR", "IRIS OPEN", "IRIS CLOSE", "SET PRESET", "GOTO PRESET", "SWING" };
	static final String[] FLAGS = { "remote", "arch", "ptz", "search", "setup" };
	static final int WIDTH = 176, HEIGHT = 120, FPS = 5, PACKET = 16000;
	public static final int[] COLOURS = { 0xc62828, 0x2e7d32, 0x1565c0, 0xf9a825, 0x6a1b9a, 0x00838f, 0xef6c00, 0x4e342e,
			0xad1457, 0x558b2f, 0x283593, 0x00695c, 0x9e9d24, 0x37474f, 0xd84315, 0x4527a0 };

	final String bind;
	int httpPort, rtspPort;
	final int channels;
	/** name -> {password, group} */
	final Map<String, String[]> users = new LinkedHashMap<>();
	/** MANAGER / USER -> flag -> 0|1 */
	final Map<String, Map<String, Integer>> authority = new LinkedHashMap<>();
	final String[] titles;
	final int[] covert;
	final char[] vloss;
	int timeZone = 12, dateFormat = 0, timeFormat = 0, dst = 0;
	boolean zoneUnset;
	long sysdbCamTitle = 1, sysdbCovert = 1, sysdbTzone = 1;
	/** Events that happened here (log-ons); the schedule's own events are computed per query. */
	final List<long[]> happened = Collections.synchronizedList(new ArrayList<>());
	final List<String> happenedWho = Collections.synchronizedList(new ArrayList<>());
	/** What the app asked for: "PTZ ch cmd speed", "PLAY <uri>", ... in order. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
	/** How long an HTTP answer waits, in ms. */
	volatile int slow;

	private HttpServer http;
	private ServerSocket rtsp;
	private final List<Socket> clients = Collections.synchronizedList(new ArrayList<>());
	private volatile boolean answering;

	public DvrStandIn(String bind, int httpPort, int rtspPort, int channels) {
		this.bind = bind;
		this.httpPort = httpPort;
		this.rtspPort = rtspPort;
		this.channels = channels;
		titles = new String[channels];
		covert = new int[channels];
		vloss = new char[channels];
		for (int i = 0; i < channels; i++) {
			titles[i] = String.format("CAM %02d", i + 1);
			vloss[i] = '0';
		}
		authority.put("MANAGER", new LinkedHashMap<>());
		authority.put("USER", new LinkedHashMap<>());
		for (String f : FLAGS) {
			authority.get("MANAGER").put(f, 1);
			authority.get("USER").put(f, f.equals("remote") || f.equals("search") ? 1 : 0);
		}
	}

	public static void main(String[] args) throws Exception {
		String bind = "127.0.0.1";
		int httpPort = 8080, rtspPort = 8554, channels = 4;
		List<String> userArgs = new ArrayList<>(), grants = new ArrayList<>();
		for (int i = 0; i + 1 < args.length; i += 2) {
			switch (args[i]) {
			case "--bind": bind = args[i + 1]; break;
			case "--http": httpPort = Integer.parseInt(args[i + 1]); break;
			case "--rtsp": rtspPort = Integer.parseInt(args[i + 1]); break;
			case "--channels": channels = Integer.parseInt(args[i + 1]); break;
			case "--user": userArgs.add(args[i + 1]); break;
			case "--grant": grants.add(args[i + 1]); break;
			default: throw new IllegalArgumentException("unknown option " + args[i]);
			}
		}
		DvrStandIn dvr = new DvrStandIn(bind, httpPort, rtspPort, channels);
		if (userArgs.isEmpty()) {
			userArgs.add("admin:admin:ADMIN");
			userArgs.add("manager:manager:MANAGER");
			userArgs.add("user:user:USER");
		}
		for (String u : userArgs) {
			String[] p = u.split(":", 3);
			dvr.addUser(p[0], p[1], p[2]);
		}
		for (String g : grants) {
			String[] p = g.split(":", 2);
			for (String kv : p[1].split(",")) {
				String[] f = kv.split("=");
				dvr.command("grant " + p[0] + " " + f[0] + " " + f[1]);
			}
		}
		dvr.start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			System.out.println(dvr.command(line.trim()));
		}
	}

	public void addUser(String name, String password, String group) {
		users.put(name, new String[] { password, group.toUpperCase() });
	}

	/** An operator's line; returns what it did. */
	public synchronized String command(String line) throws IOException {
		String[] p = line.split("\\s+", 3);
		switch (p[0]) {
		case "grant":
			String[] f = p[2].split("\\s+");
			authority.get(p[1].toUpperCase()).put(f[0], Integer.parseInt(f[1]));
			happened(13, 22, "operator");
			return "authority " + authority;
		case "title":
			titles[Integer.parseInt(p[1])] = p[2];
			sysdbCamTitle++;
			happened(13, 0, "operator");
			return "titles " + String.join(", ", titles);
		case "stop":
			stop();
			return "stopped answering";
		case "start":
			start();
			return "answering";
		case "zone":
			zoneUnset = p[1].equals("none");
			sysdbTzone++;
			return "time zone " + (zoneUnset ? "not set" : "GMT_TIME[" + timeZone + "]");
		case "slow":
			slow = Integer.parseInt(p[1]);
			return "HTTP answers after " + slow + " ms";
		default:
			return "commands: grant GROUP FLAG 0|1, title N TEXT, stop, start, slow MS, zone none|set";
		}
	}

	/** An event of the log: "type.0.param2.who" now. */
	void happened(int type, int param2, String who) {
		synchronized (happened) {
			happened.add(new long[] { System.currentTimeMillis(), type, 0, param2 });
			happenedWho.add(who);
		}
	}

	public synchronized void start() throws IOException {
		http = HttpServer.create(new InetSocketAddress(bind, httpPort), 16);
		http.createContext("/", this::http);
		http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		http.start();
		httpPort = http.getAddress().getPort();
		rtsp = new ServerSocket();
		rtsp.setReuseAddress(true);
		rtsp.bind(new InetSocketAddress(bind, rtspPort));
		rtspPort = rtsp.getLocalPort();
		answering = true;
		final ServerSocket server = rtsp;
		Thread accept = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket s = server.accept();
					clients.add(s);
					new Thread(() -> new RtspSession(s).run(), "dvr-rtsp").start();
				} catch (IOException e) {
					return;
				}
			}
		}, "dvr-accept");
		accept.setDaemon(true);
		accept.start();
		happened(0, 0, "system");
		System.out.println("DVR stand-in: HTTP http://" + bind + ":" + httpPort + "/  RTSP rtsp://" + bind + ":"
				+ rtspPort + "/  channels " + channels + "  users " + users.keySet());
	}

	public synchronized void stop() throws IOException {
		answering = false;
		if (http != null) {
			http.stop(0);
		}
		if (rtsp != null) {
			rtsp.close();
		}
		synchronized (clients) {
			for (Socket s : clients) {
				s.close();
			}
			clients.clear();
		}
	}

	public int httpPort() {
		return httpPort;
	}

	public int rtspPort() {
		return rtspPort;
	}

	// ---------------------------------------------------------------- HTTP

	private String user(HttpExchange ex) {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.startsWith("Basic ")) {
			return null;
		}
		String[] np = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
		String[] u = users.get(np[0]);
		return u != null && np.length == 2 && u[0].equals(np[1]) ? np[0] : null;
	}

	private void http(HttpExchange ex) throws IOException {
		try {
			if (slow > 0) {
				try {
					Thread.sleep(slow);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			String path = ex.getRequestURI().getPath();
			String user = user(ex);
			System.out.println("HTTP " + (user == null ? "(no user)" : user) + " " + ex.getRequestURI());
			if (user == null) {
				ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"" + REALM + "\"");
				send(ex, 401, "text/plain", "Unauthorized\n");
			} else if (path.equals("/info/info.js")) {
				send(ex, 200, "application/javascript", infoJs());
			} else if (path.equals("/html/setup_cam_cam.htm")) {
				send(ex, 200, "text/html", setupPage());
			} else if (path.equals("/cgi-bin/webra_fcgi.fcgi")) {
				Map<String, String> q = query(ex.getRequestURI().getRawQuery(), "&");
				StringBuilder out = new StringBuilder();
				for (Map.Entry<String, String> e : api(user, q).entrySet()) {
					out.append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8")).append('\n');
				}
				send(ex, 200, "text/plain", out.toString());
			} else {
				send(ex, 404, "text/plain", "Not found\n");
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", e + "\n");
		}
	}

	private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", type);
		ex.sendResponseHeaders(code, b.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(b);
		}
	}

	static Map<String, String> query(String raw, String sep) {
		Map<String, String> q = new LinkedHashMap<>();
		if (raw == null) {
			return q;
		}
		for (String kv : raw.split(sep)) {
			int eq = kv.indexOf('=');
			if (eq > 0) {
				q.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return q;
	}

	String group(String user) {
		return users.get(user)[1];
	}

	/** The flag as the app's hasAuthority reads it: admins have everything. */
	synchronized boolean allowed(String user, String flag) {
		String g = group(user);
		return g.equals("ADMIN") || (authority.get(g).get("remote") == 1 && authority.get(g).get(flag) == 1);
	}

	private synchronized void putAuthority(Map<String, String> out, String user) {
		out.put("login_usr", user);
		out.put("login_group", group(user));
		for (String f : FLAGS) {
			out.put(f + "man", String.valueOf(authority.get("MANAGER").get(f)));
			out.put(f + "usr", String.valueOf(authority.get("USER").get(f)));
		}
	}

	Map<String, String> api(String user, Map<String, String> q) {
		Map<String, String> out = new LinkedHashMap<>();
		out.put("return_code", "0x00000000");
		String api = q.getOrDefault("api", "");
		try {
			switch (api) {
			case "get_live.live.status":
				putAuthority(out, user);
				out.put("act_vloss", new String(vloss));
				out.put("sysdb_cam_title", String.valueOf(sysdbCamTitle));
				out.put("sysdb_covert", String.valueOf(sysdbCovert));
				out.put("sysdb_tzone", String.valueOf(sysdbTzone));
				out.put("curr_gmttime", String.valueOf(System.currentTimeMillis() / 1000));
				break;
			case "get_setup.usr.usrauthority":
				putAuthority(out, user);
				break;
			case "set_live.live.ptz":
				int ch = Integer.parseInt(q.get("channel")), cmd = Integer.parseInt(q.get("cmd"));
				String[] p1 = q.get("param1").split(",");
				if (ch < 0 || ch >= channels || cmd < 0 || cmd > 13 || p1.length != 3) {
					throw new IllegalArgumentException("bad PTZ parameters");
				}
				if (!allowed(user, "ptz")) {
					out.put("return_code", "0x00000004");
					break;
				}
				String ptz = "PTZ " + ch + " " + cmd + " " + Integer.parseInt(p1[0]);
				requests.add(ptz);
				System.out.println(ptz + " " + PTZ_NAMES[cmd] + " (preset " + p1[1] + ", swing " + p1[2] + "-" + q.get("param2") + ")");
				break;
			case "search.timeline":
				if (!allowed(user, "search")) {
					out.put("return_code", "0x00000004");
					break;
				}
				long start = Long.parseLong(q.get("start_time"));
				int res = Integer.parseInt(q.get("resolution")), count = Integer.parseInt(q.get("count"));
				if (res <= 0 || count <= 0 || count > 100000) {
					throw new IllegalArgumentException("bad timeline parameters");
				}
				StringBuilder rt = new StringBuilder();
				for (int c = 0; c < channels; c++) {
					for (int i = 0; i < count; i++) {
						rt.append(recorded(c, start + (long) i * res) ? '1' : '0');
					}
				}
				out.put("RTRes", rt.toString());
				requests.add("TIMELINE " + start + " " + res + " " + count);
				break;
			case "search.eventlog":
				if (!allowed(user, "search")) {
					out.put("return_code", "0x00000004");
					break;
				}
				eventLog(out, q);
				break;
			default:
				out.put("return_code", "0x00000003");
			}
		} catch (RuntimeException e) {
			out.clear();
			out.put("return_code", "0x00000003");
		}
		return out;
	}

	synchronized String infoJs() {
		StringBuilder b = new StringBuilder();
		js(b, "INFO_MODEL", "SVR-UTM" + channels);
		js(b, "INFO_VENDOR", "Stand-in");
		js(b, "INFO_DVRREADY", 1);
		js(b, "INFO_DVRSTATUS", 0);
		js(b, "INFO_DVRCHANNEL", channels);
		js(b, "INFO_DISCONNECTRESON", 0);
		js(b, "INFO_LANGUAGE", "ENGLISH");
		js(b, "INFO_TIMEZONE", zoneUnset ? "" : timeZone);
		js(b, "INFO_DATEFORMAT", dateFormat);
		js(b, "INFO_TIMEFORMAT", timeFormat);
		js(b, "INFO_DST", dst);
		js(b, "INFO_CAMTYPE", "NTSC");
		js(b, "INFO_RTSPPORT", rtspPort);
		for (int i = 0; i < channels; i++) {
			js(b, "INFO_COVERTCH[" + i + "]", covert[i]);
			js(b, "INFO_CAMTITLE[" + i + "]", titles[i]);
		}
		js(b, "INFO_CAMTITLE_ON", 1);
		js(b, "INFO_EVENTICON_ON", 1);
		js(b, "INFO_EXISTDISK", 1);
		return b.toString();
	}

	private static void js(StringBuilder b, String key, Object value) {
		b.append(key).append("=\"").append(value).append("\";\n");
	}

	synchronized String setupPage() {
		StringBuilder b = new StringBuilder("<html><head><title>Camera setup</title></head><body><h1>Camera setup</h1><table>\n");
		for (int i = 0; i < channels; i++) {
			b.append("<tr><td>").append(i + 1).append("</td><td>").append(titles[i]).append("</td><td>")
					.append(covert[i] == 1 ? "covert" : "shown").append("</td></tr>\n");
		}
		return b.append("</table></body></html>\n").toString();
	}

	// ------------------------------------------------- schedule and events

	/** DVR local hour of an instant (seconds). */
	int localHour(long t) {
		return (int) Math.floorMod((t + (timeZone - 12) * 3600L) / 3600, 24L);
	}

	/** The recording schedule: channel c records every hour except those where (hour + c) % 3 == 2. */
	public boolean recorded(int c, long t) {
		return t <= System.currentTimeMillis() / 1000 && (localHour(t) + c) % 3 != 2;
	}

	boolean anyRecorded(long mask, long timeMs) {
		for (int c = 0; c < channels; c++) {
			if ((mask >> c & 1) == 1 && recorded(c, timeMs / 1000)) {
				return true;
			}
		}
		return false;
	}

	private void eventLog(Map<String, String> out, Map<String, String> q) {
		long from = Long.parseLong(q.get("start_time")), to = Long.parseLong(q.get("end_time"));
		if (to < from || to - from > 31L * 24 * 3600) {
			throw new IllegalArgumentException("bad range");
		}
		boolean alarm = "1".equals(q.get("alarmevent")), motion = "1".equals(q.get("motionevent")),
				record = "1".equals(q.get("recordevent")), setup = "1".equals(q.get("setupevent")),
				smart = "1".equals(q.get("smartevent")), system = "1".equals(q.get("systemevent")),
				vlossOn = "1".equals(q.get("vlossevent"));
		// time in ms -> "type.param1.param2.who"
		TreeMap<Long, String> found = new TreeMap<>();
		for (long h = from / 3600 * 3600; h <= to; h += 3600) {
			for (int c = 0; c < channels; c++) {
				boolean now = recorded(c, h), before = recorded(c, h - 1);
				if (record && now != before) {
					found.put(h * 1000 + c, (now ? "23." : "24.") + c + ".0.system");
				}
				if (motion && now && recorded(c, h + 17 * 60)) {
					found.put((h + 17 * 60) * 1000 + 250 + c, "15." + c + ".1.system");
				}
				if (alarm && now && c == 0 && recorded(c, h + 45 * 60)) {
					found.put((h + 45 * 60) * 1000 + 500, "14." + c + ".1.system");
				}
			}
		}
		synchronized (happened) {
			for (int i = 0; i < happened.size(); i++) {
				long[] e = happened.get(i);
				boolean kind = e[1] <= 11 ? system : e[1] <= 13 ? setup : e[1] == 17 ? vlossOn : e[1] >= 19 && e[1] <= 22 ? smart : false;
				if (kind && e[0] >= from * 1000 && e[0] <= to * 1000 + 999) {
					found.put(e[0], e[1] + "." + e[2] + "." + e[3] + "." + happenedWho.get(i));
				}
			}
		}
		found.keySet().removeIf(t -> t < from * 1000 || t > to * 1000 + 999);
		int n = 0;
		for (Map.Entry<Long, String> e : found.entrySet()) {
			if (n == 1000) {
				break;
			}
			out.put("date" + n, String.format("%d.%03d", e.getKey() / 1000, e.getKey() % 1000));
			out.put("log" + n, e.getValue());
			n++;
		}
		out.put("result_count", String.valueOf(n));
		requests.add("EVENTLOG " + from + " " + to + " " + n);
	}

	// ---------------------------------------------------------------- RTSP

	private class RtspSession implements Runnable {
		final Socket socket;
		OutputStream out;
		String nonce = Long.toHexString(Double.doubleToLongBits(Math.random()));
		String user, session;
		Thread streamer;
		volatile boolean streaming;
		boolean searchLogged;

		RtspSession(Socket socket) {
			this.socket = socket;
		}

		public void run() {
			try (Socket s = socket) {
				InputStream in = s.getInputStream();
				out = s.getOutputStream();
				List<String> lines;
				while ((lines = readRequest(in)) != null) {
					handle(lines);
				}
			} catch (IOException e) {
				// the app closed the connection, or stop() did
			} finally {
				stopStreaming();
				clients.remove(socket);
			}
		}

		private List<String> readRequest(InputStream in) throws IOException {
			List<String> lines = new ArrayList<>();
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			int b;
			while ((b = in.read()) != -1) {
				if (b == '\n') {
					String l = line.toString(StandardCharsets.UTF_8).trim();
					line.reset();
					if (l.isEmpty()) {
						if (!lines.isEmpty()) {
							return lines;
						}
					} else {
						lines.add(l);
					}
				} else {
					line.write(b);
				}
			}
			return null;
		}

		private void handle(List<String> lines) throws IOException {
			String[] req = lines.get(0).split(" ");
			String method = req[0], uri = req.length > 1 ? req[1] : "";
			Map<String, String> h = new LinkedHashMap<>();
			for (String l : lines.subList(1, lines.size())) {
				int c = l.indexOf(':');
				if (c > 0) {
					h.put(l.substring(0, c).trim(), l.substring(c + 1).trim());
				}
			}
			String cseq = h.getOrDefault("CSeq", "0");
			System.out.println("RTSP " + lines.get(0));
			switch (method) {
			case "OPTIONS":
				reply(200, "OK", cseq, "Public: OPTIONS,DESCRIBE,SETUP,PLAY,PAUSE,TEARDOWN,GET_PARAMETER\r\n", null);
				break;
			case "DESCRIBE":
				if (!digest(h.get("Authorization"), "DESCRIBE")) {
					reply(401, "Unauthorized", cseq, "WWW-Authenticate: Digest realm=\"" + REALM + "\", nonce=\"" + nonce + "\"\r\n", null);
					break;
				}
				String sdp = "v=0\r\no=- 0 0 IN IP4 " + bind + "\r\ns=DVR\r\nt=0 0\r\nm=video 0 RTP/AVP 96\r\na=control:track0\r\n";
				reply(200, "OK", cseq, "Content-Type: application/sdp\r\n", sdp);
				break;
			case "SETUP":
				if (user == null || (h.containsKey("Authorization") && !digest(h.get("Authorization"), "SETUP"))) {
					reply(401, "Unauthorized", cseq, "WWW-Authenticate: Digest realm=\"" + REALM + "\", nonce=\"" + nonce + "\"\r\n", null);
					break;
				}
				session = Long.toString(System.nanoTime() & 0xffffffL);
				reply(200, "OK", cseq, "Session: " + session + "\r\nTransport: RTP/AVP/TCP;unicast;interleaved=0-1\r\n", null);
				break;
			case "PLAY":
				if (session == null) {
					reply(454, "Session Not Found", cseq, "", null);
					break;
				}
				requests.add("PLAY " + uri);
				stopStreaming();
				reply(200, "OK", cseq, "Session: " + session + "\r\nRange: npt=0.000-\r\n", null);
				startStreaming(uri);
				break;
			case "PAUSE":
			case "TEARDOWN":
				requests.add(method);
				stopStreaming();
				reply(200, "OK", cseq, "Session: " + session + "\r\n", null);
				if (method.equals("TEARDOWN") && user != null) {
					happened(11, 0, user);
				}
				break;
			case "GET_PARAMETER":
				reply(200, "OK", cseq, "time_zone: " + timeZone + "\r\ndst_onoff: " + dst + "\r\n", null);
				break;
			default:
				reply(501, "Not Implemented", cseq, "", null);
			}
		}

		/** Checks an "Authorization: Digest ..." header against the users; remembers the user. */
		private boolean digest(String auth, String method) {
			if (auth == null || !auth.startsWith("Digest ")) {
				return false;
			}
			Map<String, String> f = new LinkedHashMap<>();
			for (String part : auth.substring(7).split(",")) {
				int eq = part.indexOf('=');
				if (eq > 0) {
					f.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim().replace("\"", ""));
				}
			}
			String[] u = users.get(f.get("username"));
			if (u == null || !nonce.equals(f.get("nonce")) || f.get("uri") == null) {
				return false;
			}
			String ha1 = md5(f.get("username") + ":" + REALM + ":" + u[0]);
			String ha2 = md5(method + ":" + f.get("uri"));
			if (!md5(ha1 + ":" + nonce + ":" + ha2).equals(f.get("response"))) {
				return false;
			}
			if (user == null) {
				happened(10, 0, f.get("username"));
			}
			user = f.get("username");
			return true;
		}

		private void reply(int code, String text, String cseq, String headers, String body) throws IOException {
			StringBuilder b = new StringBuilder("RTSP/1.0 " + code + " " + text + "\r\nCSeq: " + cseq + "\r\n" + headers);
			if (body != null) {
				b.append("Content-Length: ").append(body.getBytes(StandardCharsets.UTF_8).length).append("\r\n");
			}
			b.append("\r\n");
			if (body != null) {
				b.append(body);
			}
			synchronized (out) {
				out.write(b.toString().getBytes(StandardCharsets.UTF_8));
				out.flush();
			}
		}

		private void stopStreaming() {
			streaming = false;
			Thread t = streamer;
			if (t != null && t != Thread.currentThread()) {
				try {
					t.join();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			streamer = null;
		}

		/** Streams the channels of the PLAY's mask: live time, or playback from its start, direction and speed. */
		private void startStreaming(String uri) {
			int qm = uri.indexOf('?');
			Map<String, String> p = query(qm < 0 ? "" : uri.substring(qm + 1).replaceAll("/$", ""), "&");
			boolean live = uri.contains("/live");
			String maskText = p.getOrDefault(live ? "Live_video_channel_mask" : "Pb_video_channel_mask", "0x1");
			long mask = Long.parseLong(maskText.replace("0x", ""), 16);
			boolean forward = !"Backward".equals(p.get("Pb_direction"));
			int speed = Integer.parseInt(p.getOrDefault("Pb_speed", "1"));
			long startMs = live ? 0 : 1000 * Long.parseLong(p.getOrDefault(forward ? "Pb_start_time" : "Pb_end_time", "0"));
			boolean firstPlay = !live && !searchLogged;
			if (firstPlay) {
				searchLogged = true;
				happened(10, 1, user);
			}
			streaming = true;
			streamer = new Thread(() -> {
				long began = System.currentTimeMillis(), t = startMs;
				// The first playback PLAY after SETUP skips, hour by hour, over times that no channel of the mask
				// recorded. Later PLAYs (after a PAUSE) and the stream itself play on from their own time without
				// a jump: only the channels of the mask that recorded at that time send frames.
				for (int hours = 0; firstPlay && hours < 24 * 31 && !anyRecorded(mask, t); hours++) {
					t = (Math.floorDiv(t, 3600_000L) + (forward ? 1 : 0)) * 3600_000L - (forward ? 0 : 1000);
				}
				try {
					for (long n = 0; streaming; n++) {
						long wall = began + n * 1000 / FPS;
						if (live) {
							t = System.currentTimeMillis();
						}
						for (int c = 0; c < channels && streaming; c++) {
							if ((mask >> c & 1) == 1 && vloss[c] == '0' && (live || recorded(c, t / 1000))) {
								sendFrame(c, t);
							}
						}
						t += (forward ? 1 : -1) * 1000L * speed / FPS;
						long wait = wall + 1000 / FPS - System.currentTimeMillis();
						if (wait > 0) {
							Thread.sleep(wait);
						}
					}
				} catch (IOException | InterruptedException e) {
					streaming = false;
				}
			}, "dvr-stream");
			streamer.start();
		}

		/** One key frame, split into packets of at most PACKET bytes; the marker is on the last. */
		private void sendFrame(int channel, long timeMs) throws IOException {
			byte[] pixels = picture(channel, timeMs);
			byte[] header = new byte[24];
			header[0] = 1;
			header[1] = (byte) channel;
			header[2] = FPS;
			header[3] = 1;
			header[4] = (byte) (WIDTH >> 8);
			header[5] = (byte) WIDTH;
			header[6] = (byte) (HEIGHT >> 8);
			header[7] = (byte) HEIGHT;
			long sec = timeMs / 1000;
			for (int i = 0; i < 4; i++) {
				header[8 + i] = (byte) (sec >> (24 - 8 * i));
				header[16 + i] = (byte) (pixels.length >> (24 - 8 * i));
			}
			header[12] = (byte) (timeMs % 1000 / 5);
			ByteArrayOutputStream frame = new ByteArrayOutputStream();
			for (int off = 0, seq = 0; off < pixels.length; seq++) {
				int len = Math.min(PACKET, pixels.length - off);
				boolean first = off == 0, last = off + len == pixels.length;
				int total = 12 + (first ? 24 : 0) + len;
				frame.write(new byte[] { '$', 0, (byte) (total >> 8), (byte) total });
				byte[] rtp = new byte[12];
				rtp[0] = (byte) 0x80;
				rtp[1] = (byte) ((last ? 0x80 : 0) | 96);
				rtp[2] = (byte) (seq >> 8);
				rtp[3] = (byte) seq;
				frame.write(rtp);
				if (first) {
					frame.write(header);
				}
				frame.write(pixels, off, len);
				off += len;
			}
			synchronized (out) {
				if (streaming) {
					out.write(frame.toByteArray());
					out.flush();
				}
			}
		}
	}

	/** The channel's colour with a white bar whose place follows the time, BGR, top row first. */
	static byte[] picture(int channel, long timeMs) {
		int rgb = COLOURS[channel % COLOURS.length];
		int bar = (int) (Math.floorMod(timeMs / 200, (long) WIDTH));
		byte[] px = new byte[WIDTH * HEIGHT * 3];
		for (int y = 0; y < HEIGHT; y++) {
			for (int x = 0; x < WIDTH; x++) {
				int c = Math.abs(x - bar) < 4 ? 0xffffff : rgb;
				int i = (y * WIDTH + x) * 3;
				px[i] = (byte) c;
				px[i + 1] = (byte) (c >> 8);
				px[i + 2] = (byte) (c >> 16);
			}
		}
		return px;
	}

	static String md5(String s) {
		try {
			StringBuilder b = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
				b.append(String.format("%02x", x));
			}
			return b.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
