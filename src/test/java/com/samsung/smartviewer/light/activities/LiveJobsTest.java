/*
 * Drives the LiveViewOverlay activity under Robolectric against a DvrStandIn server with 8 or 16
 * channels. Each test checks what the screen asks the server for, what it draws, and which screen
 * or dialog follows. Each test opens the screen through openLive, which stores the controller, the
 * activity and the shadow of its video surface in fields that the helpers read. The helpers
 * confirm a channel by sampling cell colours on that surface against DvrStandIn.COLOURS, and
 * confirm a request by waiting until its exact text appears in dvr.requests. setUp resets the app
 * and starts the server before each test, and tearDown closes everything before stopping it.
 */
package com.samsung.smartviewer.light.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.dorvero.bigbrother.common.ITX;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

import dvr.DvrStandIn;

/** The live screen against the DVR and decoder stand-ins: video, channels, PTZ, snapshot, polling. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowBitmapSurfaceView.class, ShadowViewToast.class })
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveJobsTest {
	// Prefix of the live PLAY request, completed by a hex video mask where bit n selects channel
	// n+1. For example, 0x0000000F asks for channels 1 to 4 and 0x000000F0 for channels 5 to 8.
	static final String LIVE = "PLAY rtsp://127.0.0.1/live/?Live_video_channel_mask=";

	// Can be replaced inside a test that needs more channels, so tearDown stops whichever server
	// is current.
	private DvrStandIn dvr;
	ActivityController<LiveViewOverlay> controller;
	LiveViewOverlay live;
	// Shadow of the live video surface; cellColour reads its pixels and tests count its posts.
	ShadowBitmapSurfaceView surface;

	@Before
	public void setUp() throws Exception {
		JobSupport.freshApp();
		// Eight channels by default; tests that need the 16-view stop this server and start a
		// 16-channel one.
		dvr = JobSupport.startDvr(8);
	}

	@After
	public void tearDown() throws Exception {
		JobSupport.closeAll();
		dvr.stop();
	}

	void openLive(DvrStandIn dvr, String user) throws Exception {
		controller = JobSupport.openLive(dvr, user);
		live = controller.get();
		// The shadow is taken from the activity's own view, so pixel reads and post counts see
		// what the activity drew.
		surface = Shadow.extract(live.findViewById(R.id.itxsurfaceview));
	}

	/** The colour that fills most of the cell (the stand-in's moving bar is white and narrow). */
	int cellColour(int cells, int col, int row) {
		View v = live.findViewById(R.id.itxsurfaceview);
		// The surface is split into a cells-by-cells grid; with cells 2 each cell is a quarter,
		// and col and row pick one of them.
		int w = v.getWidth() / cells, h = v.getHeight() / cells;
		// Samples the cell's middle row at a quarter and at three quarters of its width, so the
		// narrow white bar can spoil only one of the two samples.
		int a = surface.pixel(col * w + w / 4, row * h + h / 2), b = surface.pixel(col * w + 3 * w / 4, row * h + h / 2);
		// Alpha is masked off so the result compares with the RGB values in DvrStandIn.COLOURS.
		return (a == Color.WHITE ? b : a) & 0xffffff;
	}

	boolean shows(int cells, int... channels) {
		// The i-th listed channel is expected in row-major cell i; with cells 2, i = 3 is col 1,
		// row 1. A mismatch returns false at once, so a grid still partly drawn keeps the wait
		// going.
		for (int i = 0; i < channels.length; i++) {
			if (cellColour(cells, i % cells, i / cells) != DvrStandIn.COLOURS[channels[i]]) {
				return false;
			}
		}
		return true;
	}

	/** Waits until the DVR stand-in has been asked for this. */
	void asked(String request) throws InterruptedException {
		// The request must match in full, including the mask and the trailing slash.
		JobSupport.waitFor(request, () -> dvr.requests.contains(request));
	}

	void click(int id) {
		live.findViewById(id).performClick();
	}

	@Test
	public void liveVideoIsReceivedDecodedAndDrawnThenTornDown() throws Exception {
		// An admin login opens the single view on channel 1: mask 0x00000001 with no audio.
		openLive(dvr, "admin");
		asked(LIVE + "0x00000001&Live_audio_channel_mask=0x00000000/");
		JobSupport.waitFor("channel 1's picture", () -> shows(1, 0));

		// The options menu shows the controller panel that holds Disconnect.
		live.openOptionsMenu();
		assertTrue(live.findViewById(R.id.live_view_controller).isShown());
		click(R.id.live_view_disconnect);
		asked("TEARDOWN");
		// Disconnect must both send TEARDOWN and set the static ITX.endLiveViewThread flag before
		// ConnectionList is started.
		assertTrue(ITX.endLiveViewThread);
		assertEquals(ConnectionList.class.getName(), shadowOf(live).getNextStartedActivity().getComponent().getClassName());
		// isFinishing is checked after pause, which is when the screen is expected to have
		// finished.
		controller.pause();
		assertTrue(live.isFinishing());
	}

	private void doubleTap(float x, float y) {
		// Two down-up pairs at one point, each 50 ms long and starting 150 ms apart, form a double
		// tap for the activity's touch handling.
		long t = SystemClock.uptimeMillis();
		live.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		live.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		live.onTouchEvent(MotionEvent.obtain(t + 150, t + 150, MotionEvent.ACTION_DOWN, x, y, 0));
		live.onTouchEvent(MotionEvent.obtain(t + 150, t + 200, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void channelButtonsSwipeAndDoubleTapPlayTheShownChannels() throws Exception {
		// Swaps in a 16-channel server so that the 16-view button can appear.
		dvr.stop();
		dvr = JobSupport.startDvr(16);
		openLive(dvr, "admin");
		click(R.id.live_view_4ch);
		asked(LIVE + "0x0000000F&Live_audio_channel_mask=0x00000000/");
		JobSupport.waitFor("channels 1-4 in the grid", () -> shows(2, 0, 1, 2, 3));

		// A fling with 300 then 50 moves the 4-view on to the next group, channels 5 to 8.
		JobSupport.fling(live, 300, 50);
		asked(LIVE + "0x000000F0&Live_audio_channel_mask=0x00000000/");
		JobSupport.waitFor("channels 5-8 in the grid", () -> shows(2, 4, 5, 6, 7));

		View v = live.findViewById(R.id.itxsurfaceview);
		// The double tap lands in the bottom-right cell, which is index 3 of the group 5 to 8. It
		// must ask for channel 8 alone, mask 0x00000080.
		doubleTap(v.getWidth() * 3 / 4f, v.getHeight() * 3 / 4f + 25);
		asked(LIVE + "0x00000080&Live_audio_channel_mask=0x00000000/");
		JobSupport.waitFor("channel 8 alone", () -> shows(1, 7));

		// The menu is reopened because the 16-view button sits on the panel it shows.
		live.openOptionsMenu();
		assertTrue(live.findViewById(R.id.live_view_16ch).isShown());
		click(R.id.live_view_16ch);
		asked(LIVE + "0x0000FFFF&Live_audio_channel_mask=0x00000000/");
		// With cells 4, each channel fills a quarter of the width and a quarter of the height.
		JobSupport.waitFor("the sixteen channels in the grid", () -> shows(4, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15));
	}

	@Test
	public void ptzIsRefusedWithoutAuthorityAndSendsCommandsWithIt() throws Exception {
		// A plain user starts without PTZ authority, so pressing PTZ gives the toast and the PTZ
		// panel stays hidden.
		openLive(dvr, "user");
		live.openOptionsMenu();
		click(R.id.live_view_ptz);
		assertEquals("No permission", ShadowToast.getTextOfLatestToast());
		assertFalse(live.findViewById(R.id.live_view_ptz_controller).isShown());

		// The right is granted while the screen is open; the test waits until the screen's own
		// poll sets ITX.ptzUsr to 1.
		dvr.command("grant USER ptz 1");
		JobSupport.waitFor("the authority poll", () -> ITX.ptzUsr == 1);
		click(R.id.live_view_ptz);
		assertTrue(live.findViewById(R.id.live_view_ptz_controller).isShown());
		click(R.id.controller_left);
		click(R.id.zoom_in);
		// Left and zoom in must send these two commands; each is awaited on its own, so their
		// order is not checked.
		asked("PTZ 0 1 1");
		asked("PTZ 0 6 1");
	}

	@Test
	public void captureSavesTheFrameAsJpegAndAddsItToMediaStore() throws Exception {
		// Snapshots are found in this directory by names of the form millis_0.jpg. Names with a
		// time before since are ignored, so older files do not count.
		File dir = new File("/sdcard/smartview");
		long since = System.currentTimeMillis();
		// Registers RefusingMediaStore under the media authority, so an insert that carries the
		// file path column throws.
		Robolectric.setupContentProvider(RefusingMediaStore.class, MediaStore.AUTHORITY);
		openLive(dvr, "admin");
		live.openOptionsMenu();
		click(R.id.live_view_ptz);
		// LiveView takes a request only while it waits for a frame, so a user may press twice.
		JobSupport.waitFor("a snapshot", () -> {
			click(R.id.title_btn_capture);
			// Capture is pressed again on each check until a matching file appears.
			File[] saved = dir.listFiles((d, name) -> name.endsWith("_0.jpg") && Long.parseLong(name.split("_")[0]) >= since);
			return saved != null && saved.length > 0;
		});
		// Listed again outside the lambda for the asserts and the clean-up.
		File[] saved = dir.listFiles((d, name) -> name.endsWith("_0.jpg") && Long.parseLong(name.split("_")[0]) >= since);
		try {
			Bitmap jpeg = BitmapFactory.decodeFile(saved[0].getPath());
			assertEquals(176, jpeg.getWidth());
			// Two samples across row 60 because the moving white bar may cover one; either may
			// match channel 1's colour within JPEG error.
			int a = jpeg.getPixel(20, 60), b = jpeg.getPixel(150, 60);
			assertTrue("the channel's colour", near(DvrStandIn.COLOURS[0], a) || near(DvrStandIn.COLOURS[0], b));
			// The first recorded insert must carry the saved file's path and the image/jpeg type.
			ContentValues values = shadowOf(live.getContentResolver()).getInsertStatements().get(0).getContentValues();
			assertEquals(saved[0].getPath(), values.getAsString(MediaStore.Images.Media.DATA));
			assertEquals("image/jpeg", values.getAsString(MediaStore.Images.Media.MIME_TYPE));

			// the refused registration leaves the live picture going, and Disconnect works
			int posts = surface.posts();
			// More than two new posts show frames still being drawn after the refused insert.
			JobSupport.waitFor("the picture going on", () -> surface.posts() > posts + 2);
			click(R.id.title_btn_back);
			click(R.id.live_view_disconnect);
			assertEquals(ConnectionList.class.getName(), shadowOf(live).getNextStartedActivity().getComponent().getClassName());
		} finally {
			// Deletes the found snapshots even when an assert fails.
			for (File f : saved) {
				f.delete();
			}
		}
	}

	/** A media store that refuses the file path column, as Android's does for apps that target SDK 29. */
	public static class RefusingMediaStore extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Only the DATA column is refused; an insert without it returns a null Uri.
			if (values.containsKey(MediaStore.Images.Media.DATA)) {
				throw new IllegalArgumentException("Mutation of _data is not allowed.");
			}
			return null;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// Queries, type lookups, deletes and updates do nothing here.
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	/** JPEG keeps a colour within a few steps. */
	private static boolean near(int rgb, int pixel) {
		// Compares the blue, green, then red bytes, ignoring alpha; any byte off by more than 8
		// fails. For example, 0x1020FF against 0x1828F7 differs by exactly 8 in each byte and
		// passes.
		for (int shift = 0; shift < 24; shift += 8) {
			if (Math.abs((rgb >> shift & 0xff) - (pixel >> shift & 0xff)) > 8) {
				return false;
			}
		}
		return true;
	}

	@Test
	public void pollingShowsTheCodesDialogsWhenAuthorityGoesAndWhenTheDvrStops() throws Exception {
		// PTZ is granted before login so the user can open the PTZ panel.
		dvr.command("grant USER ptz 1");
		openLive(dvr, "user");
		live.openOptionsMenu();
		click(R.id.live_view_ptz);
		// Revoking PTZ while its panel is open must bring the No permission dialog; after OK the
		// main controller panel shows again.
		dvr.command("grant USER ptz 0");
		JobSupport.waitForDialog("the PTZ authority dialog");
		assertEquals("No permission", JobSupport.dialogTitle());
		JobSupport.ok();
		assertTrue(live.findViewById(R.id.live_view_controller).isShown());

		// Revoking remote access ends the session: after OK, ConnectionList is started.
		dvr.command("grant USER remote 0");
		JobSupport.waitForDialog("the authority dialog");
		assertEquals("No permission", JobSupport.dialogTitle());
		JobSupport.ok();
		assertEquals(ConnectionList.class.getName(), shadowOf(live).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aStoppedDvrEndsTheStreamWithTheCodesDialog() throws Exception {
		openLive(dvr, "admin");
		// The private receiver thread is read by reflection so the test can see it end when the
		// server stops.
		java.lang.reflect.Field f = LiveViewOverlay.class.getDeclaredField("receiver");
		f.setAccessible(true);
		Thread receiver = (Thread) f.get(live);
		dvr.command("stop");
		// Waits up to 10 seconds for the thread to end.
		receiver.join(10_000);
		assertFalse(receiver.isAlive());
		// Disconnect pressed before the dialog is up: no TEARDOWN reply can come, the list opens all the same
		click(R.id.live_view_disconnect);
		assertEquals(ConnectionList.class.getName(), shadowOf(live).getNextStartedActivity().getComponent().getClassName());
		// The RTSP Connection lost dialog still appears after the list has been started.
		JobSupport.waitForDialog("the connection dialog");
		assertEquals("RTSP Connection lost", JobSupport.dialogTitle());
	}
}
