/*
 * Exercises the RTSP code through the shared ITX state. parse_server_response reads a reply and
 * stores fields according to ITX.command, send_RTSP_request builds a request from ITX fields, and
 * PlaybackReciever reads a piped stream, joining packets into frames on ITX.queue and acting on
 * replies. Each test sets command, mode and state first, because the code branches on them and
 * they persist between tests.
 */
package com.dorvero.bigbrother.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dorvero.bigbrother.common.ITX;
import com.dorvero.bigbrother.header.ITXData;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The RTSP requests the app writes and the replies and frames it reads. */
@RunWith(RobolectricTestRunner.class)
public class RtspProtocolTest {

	private static InputStream in(String s) {
		// ISO-8859-1 maps each char to one byte, so the test text becomes exactly the bytes the
		// parser reads.
		return new ByteArrayInputStream(s.getBytes(StandardCharsets.ISO_8859_1));
	}

	@Test
	public void parseReadsSessionTimeZoneBodyAndDigestChallenge() throws Exception {
		ITX.command = "SETUP";
		// Under SETUP the Session header becomes ITX.RTSPid, and the status code is returned.
		assertEquals(200, ParseResponseMsg.parse_server_response(in("RTSP/1.0 200 OK\r\nCSeq: 3\r\nSession: 4711\r\n\r\n")));
		assertEquals("4711", ITX.RTSPid);

		ITX.command = "GET_PARAMETER";
		// Under GET_PARAMETER the time_zone and dst_onoff headers set infoTimeZone and infoDst.
		assertEquals(200, ParseResponseMsg.parse_server_response(in("RTSP/1.0 200 OK\r\ntime_zone: 5\r\ndst_onoff: 1\r\n\r\n")));
		assertEquals(5, ITX.infoTimeZone);
		assertEquals(1, ITX.infoDst);

		ITX.command = "DESCRIBE";
		InputStream describe = in("RTSP/1.0 200 OK\r\nCSeq: 4\r\nContent-Length: 5\r\n\r\nv=0\r\nNEXT");
		assertEquals(200, ParseResponseMsg.parse_server_response(describe));
		// Content-Length 5 covers "v=0\r\n", so the next byte left in the stream must be N.
		assertEquals("the body is consumed", 'N', describe.read());

		InputStream challenge = in("RTSP/1.0 401 Unauthorized\r\nCSeq: 5\r\n"
				+ "WWW-Authenticate: Digest realm=\"SmartView\", nonce=\"abc123\"\r\n\r\n");
		assertEquals(401, ParseResponseMsg.parse_server_response(challenge));
		assertEquals("SmartView", ITX.realm);
		assertEquals("abc123", ITX.nonce);

		// A first line that is not a status line returns 2999.
		assertEquals(2999, ParseResponseMsg.parse_server_response(in("garbage\r\n")));
	}

	private static String md5(String s) throws Exception {
		// Lower-case hex MD5, padded to 32 digits because BigInteger drops leading zeros.
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))));
	}

	private static String send(String command) {
		ITX.command = command;
		StringWriter out = new StringWriter();
		SendRequestMsg.send_RTSP_request(new BufferedWriter(out), "10.1.2.3");
		return out.toString();
	}

	@Test
	public void describeCarriesTheDigestResponse() throws Exception {
		ITX.play_mode = 1;
		ITX.isRtspAuth = true;
		ITX.userName = "admin";
		ITX.userPass = "pw";
		ITX.realm = "SmartView";
		ITX.nonce = "n0";
		// Digest response: MD5 of HA1:nonce:HA2, where HA1 hashes user:realm:password and HA2
		// hashes method:uri.
		String expected = md5(md5("admin:SmartView:pw") + ":n0:" + md5("DESCRIBE:rtsp://10.1.2.3/live"));
		String request = send("DESCRIBE");
		assertTrue(request, request.startsWith("DESCRIBE rtsp://10.1.2.3/live RTSP/1.0\r\n"));
		assertTrue(request, request.contains("uri=\"rtsp://10.1.2.3/live\", response=\"" + expected + "\""));
		ITX.isRtspAuth = false;
		assertFalse(send("DESCRIBE").contains("Authorization"));
	}

	/**
	 * Sets the first shown channel and the count, sends PLAY and cuts out the ten characters after
	 * channel_mask=.
	 */
	private static String mask(int channel, int count) {
		ITX.current_view_channel = channel;
		ITX.current_view_cnt = count;
		String play = send("PLAY");
		int at = play.indexOf("channel_mask=") + "channel_mask=".length();
		return play.substring(at, at + 10);
	}

	@Test
	public void playAsksForTheShownChannelsAndThePlaybackPosition() {
		ITX.play_mode = 1;
		assertEquals("0x00000001", mask(1, 1));
		// Four channels from channel 5 set bits 4 to 7, giving 0x000000F0; from channel 9 they set
		// bits 8 to 11.
		assertEquals("0x000000F0", mask(5, 4));
		assertEquals("0x00000F00", mask(9, 4));
		assertEquals("0x0000FFFF", mask(1, 16));

		ITX.play_mode = 2;
		ITX.start_time = 1700000000L;
		ITX.speed = 8;
		ITX.direction = true;
		// In playback, forward puts start_time in Pb_start_time with an end of 0; backward swaps
		// the two, so the time becomes the end.
		assertTrue(send("PLAY").contains("&Pb_start_time=1700000000&Pb_end_time=0&Pb_direction=Forward&Pb_speed=8/ RTSP/1.0"));
		ITX.direction = false;
		assertTrue(send("PLAY").contains("&Pb_start_time=0&Pb_end_time=1700000000&Pb_direction=Backward&Pb_speed=8/ RTSP/1.0"));
	}

	/** One packet: '$', channel 0, length; RTP header with the marker; the frame header on the first. */
	private static byte[] packet(boolean first, boolean last, byte[] header, byte[] data) {
		ByteArrayOutputStream p = new ByteArrayOutputStream();
		// The interleaved length counts everything after the four-byte header: 12 RTP bytes, 24
		// header bytes on the first packet only, then the data, so 12+24+12=48 for the first
		// packet here.
		int len = 12 + (first ? 24 : 0) + data.length;
		p.write('$');
		p.write(0);
		p.write(len >> 8);
		p.write(len);
		byte[] rtp = new byte[12];
		// Only the last packet sets the marker bit, which tells the receiver that the frame is
		// complete.
		rtp[1] = (byte) (last ? 0x80 : 0);
		p.write(rtp, 0, 12);
		if (first) {
			p.write(header, 0, 24);
		}
		p.write(data, 0, data.length);
		return p.toByteArray();
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10_000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(10);
		}
	}

	@Test
	public void receiverJoinsSplitFramesAndActsOnPauseAndTeardownReplies() throws Exception {
		ITX.infoDVRChannel = 4;
		ITX.current_view_cnt = 1;
		ITX.queue.clear();
		PipedOutputStream dvr = new PipedOutputStream();
		PlaybackReciever receiver = new PlaybackReciever(new PipedInputStream(dvr, 1 << 16), new Handler(Looper.getMainLooper()));
		ITX.state = 3;
		ITX.command = "PLAY";
		ITX.Receiver_run = true;
		receiver.start();

		// These bytes give channel 2, width 4, height 2 and timestamp 9, which are read back after
		// the join.
		byte[] header = new byte[24];
		header[0] = 1;
		header[1] = 2;
		header[5] = 4;
		header[7] = 2;
		header[11] = 9;
		byte[] a = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 }, b = { 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24 };
		dvr.write(packet(true, false, header, a));
		dvr.write(packet(false, true, header, b));
		ITXData frame = ITX.queue.poll(10, TimeUnit.SECONDS);
		// The two 12-byte data parts become one 24-byte payload; the frame header is taken from
		// the first packet only.
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24 },
				frame.getPayload());
		assertEquals(2, frame.getHeader().getChannelId());
		assertEquals(4, frame.getHeader().getWidth());
		assertEquals(9, frame.getHeader().getTimeStamp());

		ITX.command = "PAUSE";
		dvr.write("RTSP/1.0 200 OK\r\nCSeq: 6\r\nSession: 1\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
		// A 200 reply to PAUSE moves the state to 2 while the receiver keeps running.
		await(() -> ITX.state == 2);
		assertTrue(ITX.Receiver_run);

		ITX.command = "TEARDOWN";
		ITX.state = 3;
		dvr.write("RTSP/1.0 200 OK\r\nCSeq: 7\r\nSession: 1\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
		// A 200 reply to TEARDOWN resets the state to 1 and ends the receiver thread.
		await(() -> ITX.state == 1);
		receiver.join(10_000);
		assertFalse(ITX.Receiver_run);
		assertFalse(receiver.isAlive());
	}

	/** A DVR that hangs up: a cut reply is a failed one, and a stream lost around a PAUSE ends the receiver. */
	@Test
	public void aDvrThatHangsUpEndsTheReplyAndTheStream() throws Exception {
		ITX.command = "PLAY";
		for (String cut : new String[] { "RTSP/1.0 200 OK", "RTSP/1.0 200 OK\r\nCSeq: 8" }) {
			// Each cut reply is parsed on another thread with a 10 s limit, so a parser stuck
			// waiting for more lines fails the test instead of hanging it.
			assertEquals(cut, 2999, (int) CompletableFuture.supplyAsync(() -> ParseResponseMsg.parse_server_response(in(cut)))
					.get(10, TimeUnit.SECONDS));
		}

		ITX.infoDVRChannel = 4;
		PipedOutputStream dvr = new PipedOutputStream();
		String[] shown = new String[1];
		PlaybackReciever receiver = new PlaybackReciever(new PipedInputStream(dvr), new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message m) {
				shown[0] = m.what + " " + m.arg1 + " " + m.obj;
			}
		});
		ITX.state = 3;
		ITX.command = "PAUSE";
		ITX.Receiver_run = true;
		receiver.start();
		// Closing the pipe ends the stream while a PAUSE is outstanding.
		dvr.close();
		receiver.join(10_000);
		assertFalse(receiver.isAlive());
		shadowOf(Looper.getMainLooper()).idle();
		// The handler receives what 3, arg1 0 and the text "RTSP Connection lost".
		assertEquals("3 0 RTSP Connection lost", shown[0]);
	}
}
