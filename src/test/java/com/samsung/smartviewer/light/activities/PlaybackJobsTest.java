/*
 * Opens the live screen, presses one of its panel buttons and follows the screen that press
 * starts. The server is an eight-channel DvrStandIn unless a test swaps in sixteen. The log,
 * playback, timeline and setup screens are checked by the requests they send and by what they show
 * or draw. Requests are recorded in dvr.requests and read back newest first by lastRequest. play
 * holds a test until the playback surface exists and frames are posted. The authority tests revoke
 * a right on the server, then expect the No permission dialog and a return to the live screen.
 */
package com.samsung.smartviewer.light.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvero.bigbrother.common.ITX;
import com.dorvero.bigbrother.views.TimelineLayout;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import dvr.DvrStandIn;

/** From the live screen's panel: event log, playback, timeline search, setup page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowBitmapSurfaceView.class, ShadowViewToast.class, ShadowAuthWebView.class })
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaybackJobsTest {
	private DvrStandIn dvr;
	// Kept so a test can check the live screen's buttons after moving on to another screen.
	private LiveViewOverlay live;

	@Before
	public void setUp() throws Exception {
		JobSupport.freshApp();
		dvr = JobSupport.startDvr(8);
	}

	@After
	public void tearDown() throws Exception {
		JobSupport.closeAll();
		dvr.stop();
	}

	// Logs in, presses the button on the live screen, and builds the activity that the press
	// started.
	private <T extends Activity> ActivityController<T> fromLive(String user, int button, Class<T> screen) throws Exception {
		live = JobSupport.openLive(dvr, user).get();
		live.findViewById(button).performClick();
		return JobSupport.next(live, screen).setup();
	}

	private String lastRequest(String prefix) {
		// Reads under the list's lock because the server keeps recording requests while tests run.
		synchronized (dvr.requests) {
			// Newest first, so the latest request with the prefix wins; returns null if there is
			// none.
			for (int i = dvr.requests.size() - 1; i >= 0; i--) {
				if (dvr.requests.get(i).startsWith(prefix)) {
					return dvr.requests.get(i);
				}
			}
		}
		return null;
	}

	private void asked(String request) throws InterruptedException {
		JobSupport.waitFor(request, () -> dvr.requests.contains(request));
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static View row(ListView list, int i) {
		// Rows are built straight from the adapter rather than read from the list's children.
		return list.getAdapter().getView(i, null, list);
	}

	/** The playback screen, once its surface is there and frames are drawn. */
	private PlaybackOverlay play(ActivityController<PlaybackOverlay> c) throws InterruptedException {
		PlaybackOverlay p = c.get();
		ShadowBitmapSurfaceView surface = Shadow.extract(p.findViewById(R.id.itxsurfaceview));
		// The surface is created by hand. Frames count only once the progress bar is hidden and at
		// least one post has been made.
		surface.create();
		JobSupport.waitFor("playback frames", () -> !p.findViewById(R.id.progressbar).isShown() && surface.posts() > 0);
		return p;
	}

	@Test
	public void logSearchListsTheDvrsEventsAndSaysWhenThereAreNone() throws Exception {
		LogView log = fromLive("admin", R.id.live_view_logview, LogView.class).get();
		((CheckBox) log.findViewById(R.id.log_view_check_record)).setChecked(true);
		log.findViewById(R.id.title_btn_search).performClick();
		ListView list = log.findViewById(R.id.log_view_log_list);
		// EVENTLOG fields split on spaces: field 1 is a time in seconds, and field 3 is a count
		// that must equal the rows listed.
		String[] asked = lastRequest("EVENTLOG").split(" ");
		assertTrue(Integer.parseInt(asked[3]) > 0);
		assertEquals(Integer.parseInt(asked[3]), list.getAdapter().getCount());
		assertEquals("CONTINUOUS RECORDING ON : 1", text(row(list, 0), R.id.log_view_log_data));
		assertEquals("1", text(row(list, 0), R.id.log_view_log_ch));
		// the range is the DVR's day so far, shown in its time zone (GMT+00:00 here)
		java.text.SimpleDateFormat dvrDay = new java.text.SimpleDateFormat("yyyy/MM/dd");
		dvrDay.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
		// Field 1 times 1000 gives the date shown in the From field and on the first row.
		String day = dvrDay.format(new java.util.Date(Long.parseLong(asked[1]) * 1000));
		assertEquals(day, ((TextView) log.findViewById(R.id.log_view_date1)).getText().toString());
		assertEquals("00:00:00", ((TextView) log.findViewById(R.id.log_view_time1)).getText().toString());
		assertEquals(day + " 00:00:00", text(row(list, 0), R.id.log_view_log_datetime));

		((CheckBox) log.findViewById(R.id.log_view_check_record)).setChecked(false);
		log.findViewById(R.id.title_btn_search).performClick();
		assertEquals("There is not available log data.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, list.getAdapter().getCount());

		// the alarm filter, from yesterday: channel 1's sensor events
		Calendar yesterday = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		log.findViewById(R.id.log_view_date1).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		((CheckBox) log.findViewById(R.id.log_view_check_alarm)).setChecked(true);
		log.findViewById(R.id.title_btn_search).performClick();
		assertTrue(list.getAdapter().getCount() > 0);
		assertEquals("SENSOR ON : 1", text(row(list, 0), R.id.log_view_log_data));

		// A stopped server makes the search toast the connect failure.
		dvr.command("stop");
		log.findViewById(R.id.title_btn_search).performClick();
		assertEquals("Fail to connect DVR Server", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aLogEntryPlaysBackAtItsTimeAndBackKeepsTheSearch() throws Exception {
		dvr.command("zone none"); // a DVR that reports no time zone: times show in this device's
		LogView log = fromLive("admin", R.id.live_view_logview, LogView.class).get();
		((CheckBox) log.findViewById(R.id.log_view_check_record)).setChecked(true);
		log.findViewById(R.id.title_btn_search).performClick();
		ListView list = log.findViewById(R.id.log_view_log_list);
		// Clicking the first row starts playback at that entry's time, which here is EVENTLOG
		// field 1.
		shadowOf(list).performItemClick(0);
		long at = Long.parseLong(lastRequest("EVENTLOG").split(" ")[1]);

		ActivityController<PlaybackOverlay> c = JobSupport.next(log, PlaybackOverlay.class).setup();
		PlaybackOverlay playback = play(c);
		// Playback asks for channel 1, forward at speed 1, from that time with end time 0.
		asked("PLAY rtsp://127.0.0.1/playback?Pb_video_channel_mask=0x00000001&Pb_audio_channel_mask=0x00000000"
				+ "&Pb_start_time=" + at + "&Pb_end_time=0&Pb_direction=Forward&Pb_speed=1/");

		// away with the home key and back: playback starts again on the new surface
		ShadowBitmapSurfaceView surface = Shadow.extract(playback.findViewById(R.id.itxsurfaceview));
		// Pause, stop and a destroyed surface act as leaving with the home key.
		c.pause().stop();
		surface.destroy();
		// Requests so far; a PLAY found at or after this index proves a fresh request after
		// resume.
		int asks = dvr.requests.size();
		c.restart().resume();
		int posts = surface.posts();
		surface.create();
		JobSupport.waitFor("frames again", () -> dvr.requests.lastIndexOf(lastRequest("PLAY")) >= asks
				&& !playback.findViewById(R.id.progressbar).isShown() && surface.posts() > posts);

		// Back sends TEARDOWN and returns to a LogView that keeps the ticked box and the same
		// number of rows.
		playback.findViewById(R.id.title_btn_back).performClick();
		asked("TEARDOWN");
		LogView again = JobSupport.next(playback, LogView.class).setup().get();
		assertTrue(((CheckBox) again.findViewById(R.id.log_view_check_record)).isChecked());
		ListView relisted = again.findViewById(R.id.log_view_log_list);
		assertEquals(list.getAdapter().getCount(), relisted.getAdapter().getCount());
	}

	/** A touch left of the bars picks the day's start, which channel 1 always recorded. */
	private static void touchMidnight(SearchByTimeline search) {
		// mStatus[0] is channel 1's bar; its on-screen x is its own left plus the left of its
		// grandparent.
		View status = TimelineLayout.mStatus[0];
		int left = ((View) status.getParent().getParent()).getLeft() + status.getLeft();
		long t = SystemClock.uptimeMillis();
		// A single down event 5 pixels left of the bar and 5 below its top.
		search.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, left - 5, status.getTop() + 5, 0));
	}

	@Test
	public void timelineDrawsTheRecordedSlotsAndPlaysThePickedTime() throws Exception {
		dvr.command("zone none"); // no zone from the DVR: the day is this device's
		SearchByTimeline search = fromLive("admin", R.id.live_view_search, SearchByTimeline.class).get();
		// a slow DVR does not hold the screen while the bars are asked for
		Drawable empty = TimelineLayout.mStatus[0].getBackground();
		// The server is slowed by 1500, yet focus handling must return within a second.
		dvr.command("slow 1500");
		long focused = System.currentTimeMillis();
		search.onWindowFocusChanged(true);
		assertTrue("the screen waited for the DVR", System.currentTimeMillis() - focused < 1000);
		dvr.command("slow 0");
		JobSupport.waitFor("the bars", () -> TimelineLayout.mStatus[0].getBackground() != empty);
		// TIMELINE field 1 is the day's start in seconds and field 2 the slot length of 600 s, so
		// a day holds 144 slots.
		String[] asked = lastRequest("TIMELINE").split(" ");
		long start = Long.parseLong(asked[1]);
		assertEquals("600", asked[2]);
		for (int ch = 0; ch < 8; ch++) {
			Bitmap bar = ((BitmapDrawable) TimelineLayout.mStatus[ch].getBackground()).getBitmap();
			// Every fifth slot is checked on each of the eight bars.
			for (int slot = 0; slot < 144; slot += 5) {
				if (Math.abs(start + slot * 600L - System.currentTimeMillis() / 1000) < 120) {
					continue; // the slot that starts now may turn recorded while the test looks
				}
				// Maps a slot to a pixel column, rounding up. With a 288-pixel bar, slot 5 gives
				// (5*288+143)/144 = 10.
				int x = (slot * bar.getWidth() + 143) / 144;
				// Grey 0xff8a8d93 marks an unrecorded slot; any other colour counts as recorded.
				boolean grey = bar.getPixel(x, bar.getHeight() / 2) == 0xff8a8d93;
				assertEquals("channel " + ch + " slot " + slot, dvr.recorded(ch, start + slot * 600L), !grey);
			}
		}

		// Touching left of the bars sets 00:00:00, and playback must then start at the TIMELINE
		// start time.
		touchMidnight(search);
		assertEquals("00:00:00", ((TextView) search.findViewById(R.id.search_timeline_input_time)).getText().toString());
		search.findViewById(R.id.title_btn_play).performClick();
		PlaybackOverlay p = play(JobSupport.next(search, PlaybackOverlay.class).setup());
		assertTrue(lastRequest("PLAY"), lastRequest("PLAY").contains("&Pb_start_time=" + start + "&Pb_end_time=0&Pb_direction=Forward"));
		// an 8-channel DVR gets no 16-view button, live or in playback
		assertEquals(View.GONE, live.findViewById(R.id.live_view_16ch).getVisibility());
		assertEquals(View.GONE, p.findViewById(R.id.live_view_16ch).getVisibility());
	}

	@Test
	public void playbackControlsChangeDirectionSpeedAndChannels() throws Exception {
		dvr.stop();
		// Sixteen channels so that the 16-view button shows in playback.
		dvr = JobSupport.startDvr(16);
		ActivityController<SearchByTimeline> c = fromLive("admin", R.id.live_view_search, SearchByTimeline.class);
		SearchByTimeline search = c.get();
		search.onWindowFocusChanged(true);
		touchMidnight(search);
		search.findViewById(R.id.title_btn_play).performClick();
		PlaybackOverlay p = play(JobSupport.next(search, PlaybackOverlay.class).setup());
		p.openOptionsMenu();
		assertTrue(p.findViewById(R.id.playback_ctrl_box).isShown());

		// ITX.start_time is expected to rise by at least 2 while frames play forward.
		long first = ITX.start_time;
		JobSupport.waitFor("frames going forward", () -> ITX.start_time >= first + 2);
		// channel 3 recorded nothing from midnight: swiped there and back to channel 2, playback goes on at once
		for (float[] swipe : new float[][] { { 300, 50 }, { 300, 50 }, { 50, 300 } }) {
			int asks = dvr.requests.size();
			JobSupport.fling(p, swipe[0], swipe[1]);
			// Each swipe must bring a new PLAY, found at or after the request count taken just
			// before it.
			JobSupport.waitFor("a PLAY after the swipe", () -> dvr.requests.lastIndexOf(lastRequest("PLAY")) >= asks);
			Thread.sleep(1000); // a look at the channel's picture
		}
		assertTrue(lastRequest("PLAY"), lastRequest("PLAY").contains("Pb_video_channel_mask=0x00000002"));
		long swiped = ITX.start_time;
		JobSupport.waitFor("channel 2's frames", () -> ITX.start_time >= swiped + 2);
		// Backward sends PAUSE and then a PLAY with direction Backward at speed 1, after which
		// start_time must fall.
		p.findViewById(R.id.playback_play_backward).performClick();
		asked("PAUSE");
		JobSupport.waitFor("a backward play", () -> lastRequest("PLAY").endsWith("&Pb_direction=Backward&Pb_speed=1/"));
		JobSupport.waitFor("frames", () -> !p.findViewById(R.id.progressbar).isShown());
		long back = ITX.start_time;
		JobSupport.waitFor("frames going backward", () -> ITX.start_time <= back - 2);

		// Faster forward asks for speed 2 and shows the speed rate.
		p.findViewById(R.id.playback_faster_forward).performClick();
		JobSupport.waitFor("x2 forward", () -> lastRequest("PLAY").endsWith("&Pb_direction=Forward&Pb_speed=2/"));
		assertTrue(p.findViewById(R.id.speed_rate).isShown());
		JobSupport.waitFor("frames", () -> !p.findViewById(R.id.progressbar).isShown());

		assertTrue(p.findViewById(R.id.live_view_16ch).isShown());
		// The 16-view asks for mask 0x0000FFFF and hides the control box.
		p.findViewById(R.id.live_view_16ch).performClick();
		JobSupport.waitFor("16 channels", () -> lastRequest("PLAY").contains("Pb_video_channel_mask=0x0000FFFF"));
		assertTrue(!p.findViewById(R.id.playback_ctrl_box).isShown());

		// pause, then play forward again; pause, then Back
		ShadowBitmapSurfaceView surface = Shadow.extract(p.findViewById(R.id.itxsurfaceview));
		JobSupport.waitFor("frames", () -> !p.findViewById(R.id.progressbar).isShown());
		int plays = dvr.requests.size();
		// Pause sets ITX.state to 2. Play forward then needs a new PLAY at speed 1 and more than
		// two new posts.
		p.findViewById(R.id.playback_pause).performClick();
		assertEquals(2, ITX.state);
		int posts = surface.posts();
		p.findViewById(R.id.playback_play_forward).performClick();
		JobSupport.waitFor("a new forward play", () -> lastRequest("PLAY").endsWith("&Pb_direction=Forward&Pb_speed=1/")
				&& dvr.requests.lastIndexOf(lastRequest("PLAY")) >= plays);
		JobSupport.waitFor("new frames", () -> surface.posts() > posts + 2);
		JobSupport.waitFor("frames", () -> !p.findViewById(R.id.progressbar).isShown());
		p.findViewById(R.id.playback_pause).performClick();
		// Back, with playback paused, still sends TEARDOWN and finishes the screen.
		p.onBackPressed();
		asked("TEARDOWN");
		assertTrue(p.isFinishing());
	}

	@Test
	public void setupLoadsTheDvrsPageWithTheStoredCredentials() throws Exception {
		Setup setup = fromLive("admin", R.id.live_view_setup, Setup.class).get();
		WebView web = setup.findViewById(R.id.setup_webview);
		// The setup page on the server's HTTP port. The WebView's recorded auth must hold this
		// URL, realm SmartView and the stored admin credentials.
		String url = "http://127.0.0.1:" + dvr.httpPort() + "/html/setup_cam_cam.htm?no_frame";
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		assertArrayEquals(new String[] { url, "SmartView", "admin", "admin" }, ((ShadowAuthWebView) Shadow.extract(web)).auth);

		// Fetched directly with Basic auth for admin:admin, the page must name CAM 01. Without the
		// header, the server answers 401 with the SmartView challenge.
		HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
		page.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes()));
		try (InputStream in = page.getInputStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("CAM 01"));
		}
		HttpURLConnection refused = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(401, refused.getResponseCode());
		assertEquals("Basic realm=\"SmartView\"", refused.getHeaderField("WWW-Authenticate"));

		// Refresh reloads the WebView once, and Live view starts LiveViewOverlay.
		setup.findViewById(R.id.title_btn_refresh).performClick();
		assertEquals(1, shadowOf(web).getReloadInvocations());
		setup.findViewById(R.id.title_btn_liveview).performClick();
		assertEquals(LiveViewOverlay.class.getName(), shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void playbackPollingPausesAndShowsTheDialogWhenSearchAuthorityGoes() throws Exception {
		// A user starts playback from the timeline at midnight before search authority is revoked.
		ActivityController<SearchByTimeline> c = fromLive("user", R.id.live_view_search, SearchByTimeline.class);
		touchMidnight(c.get());
		c.get().findViewById(R.id.title_btn_play).performClick();
		ActivityController<PlaybackOverlay> pc = JobSupport.next(c.get(), PlaybackOverlay.class).setup();
		c.pause(); // the timeline's own poll stops as the playback screen comes up
		PlaybackOverlay p = play(pc);
		// Revoking search must pause playback, with ITX.state 2, and show the dialog; OK returns
		// to the live screen.
		dvr.command("grant USER search 0");
		JobSupport.waitForDialog("the authority dialog");
		assertEquals("No permission", JobSupport.dialogTitle());
		assertEquals("paused", 2, ITX.state);
		JobSupport.ok();
		assertEquals(LiveViewOverlay.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void logScreenPollingShowsTheDialogWhenSearchAuthorityGoes() throws Exception {
		LogView log = fromLive("user", R.id.live_view_logview, LogView.class).get();
		// The log screen polls too: revoking search brings the dialog, and OK returns to the live
		// screen.
		dvr.command("grant USER search 0");
		JobSupport.waitForDialog("the authority dialog");
		assertEquals("No permission", JobSupport.dialogTitle());
		JobSupport.ok();
		assertEquals(LiveViewOverlay.class.getName(), shadowOf(log).getNextStartedActivity().getComponent().getClassName());
	}
}
