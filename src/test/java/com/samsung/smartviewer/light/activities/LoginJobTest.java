package com.samsung.smartviewer.light.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.dorvero.bigbrother.common.ConnectingInfo;
import com.dorvero.bigbrother.common.ITX;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import dvr.DvrStandIn;

/** J5: context menu Connect -> Login against the DVR stand-in -> the live screen, and the failures. */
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
		dvr.stop();
	}

	@Test
	public void connectLogsInAndOpensTheLiveScreenOnTheDvrsRtspPort() throws Exception {
		JobSupport.saveDvr("Stand-in", dvr.httpPort(), 0, "admin", "admin");
		ConnectionList list = Robolectric.setupActivity(ConnectionList.class);
		JobSupport.contextMenu(list, 0, R.id.m_connect);
		Login login = JobSupport.next(list, Login.class).setup().get();

		JobSupport.waitFor("the live screen to start", () -> shadowOf(login).peekNextStartedActivity() != null);
		Intent live = shadowOf(login).getNextStartedActivity();
		assertEquals(LiveViewOverlay.class.getName(), live.getComponent().getClassName());
		ConnectingInfo conn = live.getExtras().getParcelable("conn");
		assertEquals(dvr.rtspPort(), conn.getRtspPort());
		assertEquals("ADMIN", ITX.loginGroup);
		assertEquals(4, ITX.infoDVRChannel);
		assertEquals("CAM 02", ITX.infoCamTitle[1]);
	}
}
