/*
 * Runs the connect path against a four-channel DvrStandIn server: ConnectionList's context menu,
 * then Login, then the start of LiveViewOverlay. Each test stores one DVR entry with
 * JobSupport.saveDvr, picks Connect on row 0 and builds the Login activity that the list started.
 * Success is read from the next started intent and from the static ITX fields filled during login.
 * Failure is read from the latest toast and from no activity being started.
 */
package com.samsung.smartviewer.light.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.dorvero.bigbrother.common.ConnectingInfo;
import com.dorvero.bigbrother.common.ITX;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import dvr.DvrStandIn;

/** Context menu Connect -> Login against the DVR stand-in -> the live screen, and the failures. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobTest {
	private DvrStandIn dvr;

	@Before
	public void setUp() throws Exception {
		JobSupport.freshApp();
		dvr = JobSupport.startDvr(4);
	}

	@After
	public void tearDown() throws Exception {
		JobSupport.closeAll();
		dvr.stop();
	}

	@Test
	public void connectLogsInAndOpensTheLiveScreenOnTheDvrsRtspPort() throws Exception {
		// The stored RTSP port is 0, yet the intent must carry the server's real RTSP port, so
		// Login has to take it from the DVR.
		JobSupport.saveDvr("Stand-in", dvr.httpPort(), 0, "admin", "admin");
		ConnectionList list = Robolectric.setupActivity(ConnectionList.class);
		JobSupport.contextMenu(list, 0, R.id.m_connect);
		Login login = JobSupport.next(list, Login.class).setup().get();

		// The check finishes asynchronously, so the test waits until an activity has been started.
		JobSupport.waitFor("the live screen to start", () -> shadowOf(login).peekNextStartedActivity() != null);
		Intent live = shadowOf(login).getNextStartedActivity();
		assertEquals(LiveViewOverlay.class.getName(), live.getComponent().getClassName());
		ConnectingInfo conn = live.getExtras().getParcelable("conn");
		assertEquals(dvr.rtspPort(), conn.getRtspPort());
		// Login leaves the group in capitals, the channel count and the camera titles in ITX;
		// index 1 is the second camera.
		assertEquals("ADMIN", ITX.loginGroup);
		assertEquals(4, ITX.infoDVRChannel);
		assertEquals("CAM 02", ITX.infoCamTitle[1]);
	}

	/**
	 * Picks Connect on the first stored entry and builds the Login screen it starts.
	 */
	private Login connect() {
		ConnectionList list = Robolectric.setupActivity(ConnectionList.class);
		JobSupport.contextMenu(list, 0, R.id.m_connect);
		return JobSupport.next(list, Login.class).setup().get();
	}

	@Test
	public void withoutAStoredPasswordTheDialogAsksForIt() throws Exception {
		// With a null password, Login asks for it in a dialog prefilled with the stored user.
		JobSupport.saveDvr("Stand-in", dvr.httpPort(), dvr.rtspPort(), "user", null);
		Login login = connect();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("user", ((EditText) dialog.findViewById(R.id.input_id)).getText().toString());
		((EditText) dialog.findViewById(R.id.input_password)).setText("user");
		// The positive button submits the entered password and the login goes on.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		JobSupport.waitFor("the live screen to start", () -> shadowOf(login).peekNextStartedActivity() != null);
		assertEquals(LiveViewOverlay.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertEquals("USER", ITX.loginGroup);
	}

	@Test
	public void aWrongPasswordOrAStoppedDvrEndsInTheCodesToast() throws Exception {
		// A wrong password ends with the 401 reply in the toast and no next screen.
		JobSupport.saveDvr("Stand-in", dvr.httpPort(), 0, "admin", "wrong");
		Login login = connect();
		JobSupport.waitFor("login to finish", login::isFinishing);
		assertEquals("Fail to Connect.\nResponse Messages : 401 - Unauthorized", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(login).getNextStartedActivity());

		// With the server stopped, the same intent run again after freshApp must fail with a
		// connection-refused message.
		dvr.command("stop");
		JobSupport.freshApp();
		Login again = Robolectric.buildActivity(Login.class, login.getIntent()).setup().get();
		JobSupport.waitFor("login to finish", again::isFinishing);
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("refused"));
	}

	@Test
	public void leavingWhileTheCheckRunsOpensNothing() throws Exception {
		JobSupport.saveDvr("Stand-in", dvr.httpPort(), 0, "admin", "admin");
		// Slows the server so the check is still running when the screen is left.
		dvr.command("slow 300");
		ConnectionList list = Robolectric.setupActivity(ConnectionList.class);
		JobSupport.contextMenu(list, 0, R.id.m_connect);
		ActivityController<Login> c = JobSupport.next(list, Login.class).setup();
		Login login = c.get();
		c.pause().stop().destroy(); // the home key while "Connecting..." shows; onPause finishes the screen
		long deadline = System.currentTimeMillis() + 30_000;
		// Waits, for up to 30 seconds, until the check has posted message 0 to login.handler.
		while (!login.handler.hasMessages(0)) {
			assertTrue("timed out waiting for the check", System.currentTimeMillis() < deadline);
			Thread.sleep(20);
		}
		// Running the main looper delivers that message; nothing may be started from the destroyed
		// screen.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(login).getNextStartedActivity());
	}
}
