/*
 * Tests ConnectController's decisions without a real DVR. answering() subclasses the controller so
 * that getResponse returns a fixed map, and each rule is then fed that map: checkResponse maps
 * status and return codes, hasAuthority reads the login group and flags in ITX, and isSetDVRInfo
 * copies the info keys into ITX. The last test runs the base getResponse against a local HTTP
 * server. ITX fields are static, so each test sets the fields it reads.
 */
package com.dorvero.bigbrother.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorvero.bigbrother.common.ConnectingInfo;
import com.dorvero.bigbrother.common.ITX;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that login and the polling timers rest on. */
@RunWith(RobolectricTestRunner.class)
public class ConnectControllerRulesTest {
	private final ConnectingInfo conn = new ConnectingInfo(1, "dvr", "127.0.0.1", 80, 554, "admin", "pw");

	/**
	 * Pairs alternating keys and values; an odd count throws ArrayIndexOutOfBoundsException on the
	 * last key.
	 */
	private static Map<String, String> map(String... kv) {
		Map<String, String> m = new HashMap<String, String>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put(kv[i], kv[i + 1]);
		}
		return m;
	}

	/** The HTTP answer is given, so that only the controller's rules run. */
	private static ConnectController answering(final Map<String, String> answer) {
		return new ConnectController(RuntimeEnvironment.getApplication()) {
			@Override
			public synchronized Map<String, String> getResponse(String url, int httpPort, String path, String id, String pw) {
				return answer;
			}
		};
	}

	@Test
	public void checkResponseMapsStatusAndReturnCodes() {
		ConnectController c = answering(null);
		// A return_msg with no status code counts as a failed connection, and its text becomes the
		// message.
		assertEquals(ConnectController.FAIL_TO_CONNECT, c.checkResponse(map("return_msg", "Connection refused")));
		assertEquals("Connection refused", c.getResponseMsg());
		assertEquals(ConnectController.FAIL_TO_CONNECT, c.checkResponse(map("response_status_code", "401", "response_status", "Unauthorized")));
		assertEquals("Response Messages : 401 - Unauthorized", c.getResponseMsg());
		// Status 200 without a return_code also fails, and the message is cleared to null.
		assertEquals(ConnectController.FAIL_TO_CONNECT, c.checkResponse(map("response_status_code", "200")));
		assertNull(c.getResponseMsg());
		String[] codes = { "0x00000000", "0x00000001", "0x00000002", "0x00000003", "0x00000004" };
		for (int i = 0; i < codes.length; i++) {
			// Each eight-digit code maps to its index 0 to 4, while the short form 0x3 fails, so
			// only the exact written form matches.
			assertEquals(i, c.checkResponse(map("response_status_code", "200", "return_code", codes[i])));
		}
		assertEquals(ConnectController.FAIL_TO_CONNECT, c.checkResponse(map("response_status_code", "200", "return_code", "0x3")));
		assertNull(c.getResponseMsg());
	}

	/**
	 * Sets the group and both remote flags, clears every other flag, then grants PTZ alone: to the
	 * manager flag for MANAGER or 1, otherwise to the user flag.
	 */
	private static void group(String g, int remote, int flag) {
		ITX.loginGroup = g;
		ITX.remoteMan = ITX.remoteUsr = remote;
		ITX.archMan = ITX.ptzMan = ITX.searchMan = ITX.setupMan = 0;
		ITX.archUsr = ITX.ptzUsr = ITX.searchUsr = ITX.setupUsr = 0;
		if (g != null && (g.equals("MANAGER") || g.equals("1"))) {
			ITX.ptzMan = flag;
		} else {
			ITX.ptzUsr = flag;
		}
	}

	@Test
	public void hasAuthorityFollowsGroupRemoteGateAndFlag() {
		ConnectController c = answering(null);
		group(null, 1, 1);
		// With no group even remote authority is refused, though its flags are set.
		assertFalse(c.hasAuthority(ConnectController.REMOTE_AUTHORITY));
		for (String admin : new String[] { "ADMIN", "2" }) {
			group(admin, 0, 0);
			// ADMIN or 2 passes any authority, even an unknown number, with every flag at zero.
			assertTrue(c.hasAuthority(ConnectController.SETUP_AUTHORITY));
			assertTrue(c.hasAuthority(99));
		}
		for (String g : new String[] { "MANAGER", "1", "USER", "0" }) {
			group(g, 1, 1);
			assertTrue(g, c.hasAuthority(ConnectController.REMOTE_AUTHORITY));
			assertTrue(g, c.hasAuthority(ConnectController.PTZ_AUTHORITY));
			// Search stays refused because group() leaves its flags at zero; an unknown authority
			// number is refused for non-admins.
			assertFalse(g, c.hasAuthority(ConnectController.SEARCH_AUTHORITY));
			assertFalse(g, c.hasAuthority(99));
			group(g, 0, 1);
			// With remote access off, every other authority is blocked, PTZ included, even though
			// its flag is set.
			assertFalse(g, c.hasAuthority(ConnectController.REMOTE_AUTHORITY));
			assertFalse(g, c.hasAuthority(ConnectController.PTZ_AUTHORITY));
		}
		// a user's flag is the usr one: a manager's flag does not grant it
		group("USER", 1, 0);
		ITX.ptzMan = 1;
		assertFalse(c.hasAuthority(ConnectController.PTZ_AUTHORITY));
		group("GUEST", 1, 1);
		assertFalse(c.hasAuthority(ConnectController.REMOTE_AUTHORITY));
	}

	private static Map<String, String> info() {
		// A complete info answer for two channels; the missing-vendor case shows that every key
		// must be present.
		Map<String, String> m = map("response_status_code", "200", "INFO_MODEL", "svr-snf4", "INFO_VENDOR", "v",
				"INFO_DVRREADY", "1", "INFO_DVRSTATUS", "0", "INFO_DVRCHANNEL", "2", "INFO_DISCONNECTRESON", "0",
				"INFO_LANGUAGE", "EN", "INFO_TIMEZONE", "3", "INFO_DATEFORMAT", "2", "INFO_TIMEFORMAT", "0", "INFO_DST", "0",
				"INFO_CAMTYPE", "NTSC", "INFO_RTSPPORT", "8554", "INFO_CAMTITLE_ON", "1", "INFO_EVENTICON_ON", "1",
				"INFO_EXISTDISK", "1");
		// One indexed key per channel fills infoCovertCh and infoCamTitle, which are sized before
		// the call.
		for (int i = 0; i < 2; i++) {
			m.put("INFO_COVERTCH[" + i + "]", String.valueOf(i));
			m.put("INFO_CAMTITLE[" + i + "]", "Cam " + i);
		}
		return m;
	}

	@Test
	public void isSetDVRInfoNeedsEveryKeyAKnownModelAndSetsTheFormats() {
		ITX.infoCovertCh = new int[2];
		ITX.infoCamTitle = new String[2];
		// No format code produces this pattern, so the assertion below proves that the call
		// replaced it.
		ITX.sf = new java.text.SimpleDateFormat("yyyy");
		assertTrue(answering(info()).isSetDVRInfo(conn));
		assertEquals(2, ITX.modelType);
		assertEquals(8554, ITX.infoRTSPPort);
		assertEquals("Cam 1", ITX.infoCamTitle[1]);
		assertEquals(1, ITX.infoCovertCh[1]);
		// Date format 2 with time format 0 gives day-first order and a 24-hour clock.
		assertEquals("dd/MM/yyyy HH:mm:ss", ITX.sf.toPattern());

		Map<String, String> unknownCodes = info();
		unknownCodes.put("INFO_DATEFORMAT", "7");
		unknownCodes.put("INFO_TIMEFORMAT", "7");
		assertTrue(answering(unknownCodes).isSetDVRInfo(conn));
		// Unknown codes fall back to year-first order with a 12-hour clock and an AM/PM marker.
		assertEquals("yyyy/MM/dd hh:mm:ss a", ITX.sf.toPattern());

		Map<String, String> missing = info();
		missing.remove("INFO_VENDOR");
		missing.put("INFO_RTSPPORT", "9554");
		missing.put("INFO_TIMEFORMAT", "0");
		// A missing key fails the call, yet the RTSP port is still updated, while the formatter
		// keeps its last pattern.
		assertFalse(answering(missing).isSetDVRInfo(conn));
		assertEquals(9554, ITX.infoRTSPPort);
		assertEquals("the formatter is kept when a key is missing", "yyyy/MM/dd hh:mm:ss a", ITX.sf.toPattern());

		Map<String, String> unknownModel = info();
		unknownModel.put("INFO_MODEL", "XYZ-100");
		assertFalse(answering(unknownModel).isSetDVRInfo(conn));
		// An unrecognised model name fails and sets modelType to Integer.MIN_VALUE.
		assertEquals(Integer.MIN_VALUE, ITX.modelType);

		assertFalse(answering(map("response_status_code", "401")).isSetDVRInfo(conn));
	}

	@Test
	public void validateConnectingInfoNeedsNameUrlPortAndCredentials() {
		ConnectController c = answering(null);
		assertTrue(c.validateConnectingInfo(new ConnectingInfo(1, "d", "h", 0, -1, "id", "pw")));
		assertFalse(c.validateConnectingInfo(null));
		assertFalse(c.validateConnectingInfo(new ConnectingInfo(1, "", "h", 80, 554, "id", "pw")));
		assertFalse(c.validateConnectingInfo(new ConnectingInfo(1, "d", null, 80, 554, "id", "pw")));
		assertFalse(c.validateConnectingInfo(new ConnectingInfo(1, "d", "h", -1, 554, "id", "pw")));
		assertFalse(c.validateConnectingInfo(new ConnectingInfo(1, "d", "h", 80, 554, "", "pw")));
		assertFalse(c.validateConnectingInfo(new ConnectingInfo(1, "d", "h", 80, 554, "id", null)));
	}

	/** Every controller's request: credentials only when the DVR asks, and each key=value line of the answer. */
	@Test
	public void getResponseAnswersTheChallengeAndReadsEveryValueLine() throws Exception {
		List<String> auth = new ArrayList<>();
		HttpServer dvr = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		dvr.createContext("/", ex -> {
			auth.add(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")));
			// The first request has no Authorization header, so getFirst returns null and
			// String.valueOf records "null"; the server then answers 401 with a Basic challenge.
			if (auth.get(auth.size() - 1).equals("null")) {
				ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"SmartView\"");
				ex.sendResponseHeaders(401, -1);
			} else {
				byte[] body = "return_code=0x00000000\n\nlogin_group=USER\n".getBytes(StandardCharsets.UTF_8);
				ex.sendResponseHeaders(200, body.length);
				ex.getResponseBody().write(body);
			}
			ex.close();
		});
		dvr.start();
		try {
			Map<String, String> m = new BaseContoller().getResponse("127.0.0.1", dvr.getAddress().getPort(),
					"/cgi-bin/webra_fcgi.fcgi?api=get_live.live.status", "admin", "pw");
			assertEquals("null", auth.get(0));
			// The retry sends Basic credentials, the base64 of id:pw.
			assertEquals("Basic " + Base64.getEncoder().encodeToString("admin:pw".getBytes(StandardCharsets.UTF_8)), auth.get(1));
			assertEquals("0x00000000", m.get("return_code"));
			assertEquals("a blank line does not end the answer", "USER", m.get("login_group"));
		} finally {
			dvr.stop(0);
		}
	}
}
