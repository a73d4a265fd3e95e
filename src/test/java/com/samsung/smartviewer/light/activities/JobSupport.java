package com.samsung.smartviewer.light.activities;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.dorvero.bigbrother.common.DbAdapter;
import com.dorvero.bigbrother.common.ITX;
import com.dorvero.bigbrother.controllers.ConnectController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

import dvr.DvrStandIn;

/** Test helpers: the DVR stand-in on free loopback ports, a fresh app state, waiting on conditions. */
final class JobSupport {
	private JobSupport() {
	}

	static DvrStandIn startDvr(int channels) throws Exception {
		DvrStandIn dvr = new DvrStandIn("127.0.0.1", 0, 0, channels);
		dvr.addUser("admin", "admin", "ADMIN");
		dvr.addUser("user", "user", "USER");
		dvr.start();
		return dvr;
	}

	/** A process starts with no controller and idle player state; Robolectric keeps statics between tests. */
	static void freshApp() throws Exception {
		Field f = ConnectController.class.getDeclaredField("connectionController");
		f.setAccessible(true);
		f.set(null, null);
		ITX.state = 1;
		ITX.command = "";
		ITX.Receiver_run = false;
		ITX.View_run = false;
		ITX.PlaybackView_run = false;
		ITX.endLiveViewThread = true;
		ITX.queue.clear();
		ITX.sysdbCamTitle = ITX.sysdbCovert = ITX.sysdbTzone = 0;
		ITX.loginGroup = null;
	}

	static long saveDvr(String name, int httpPort, int rtspPort, String id, String pw) {
		DbAdapter da = new DbAdapter(RuntimeEnvironment.getApplication());
		da.open();
		long row = da.addConnectingInfo(name, "127.0.0.1", httpPort, rtspPort, id, pw);
		da.close();
		return row;
	}

	/** A horizontal swipe across the screen, as the screens' gesture detectors see it. */
	static void fling(Activity screen, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		float y = 200;
		screen.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
		screen.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
		screen.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, y, 0));
	}

	/** Runs the main looper until the condition holds; fails after 30 s. */
	static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 30_000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > deadline) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	/** From the list through Login into the live screen, until its first frame is drawn. */
	static ActivityController<LiveViewOverlay> openLive(DvrStandIn dvr, String user) throws Exception {
		saveDvr("Stand-in", dvr.httpPort(), 0, user, user);
		ConnectionList list = Robolectric.setupActivity(ConnectionList.class);
		contextMenu(list, 0, R.id.m_connect);
		Login login = next(list, Login.class).setup().get();
		waitFor("login", () -> shadowOf(login).peekNextStartedActivity() != null);
		ActivityController<LiveViewOverlay> controller = next(login, LiveViewOverlay.class).setup();
		LiveViewOverlay live = controller.get();
		ShadowBitmapSurfaceView surface = Shadow.extract(live.findViewById(R.id.itxsurfaceview));
		surface.create();
		waitFor("the first frame", () -> !live.findViewById(R.id.progressbar).isShown() && surface.posts() > 0);
		return controller;
	}

	/** Runs the main looper until a dialog shows. */
	static void waitForDialog(String what) throws InterruptedException {
		waitFor(what, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
	}

	static String dialogTitle() {
		return String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
	}

	/** Presses the showing dialog's OK button. */
	static void ok() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Long-presses the list's row and picks the context menu item, as a user does. */
	static void contextMenu(ConnectionList list, int row, int itemId) {
		ListView listView = list.findViewById(R.id.connection_item_list);
		View child = listView.getChildAt(row);
		listView.showContextMenuForChild(child);
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId) {
				shadowOf(items).performItemClick(i);
				return;
			}
		}
		fail("no context menu item " + itemId);
	}

	/** Starts the activity that the given one started last, as Android would. */
	static <T extends Activity> ActivityController<T> next(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !intent.getComponent().getClassName().equals(cls.getName())) {
			fail("expected " + cls.getSimpleName() + " to start, got " + intent);
		}
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
		opened.add(controller);
		return controller;
	}

	private static final List<ActivityController<?>> opened = new ArrayList<>();

	/**
	 * Pauses every screen a test opened, as leaving the app does, so that no polling timer of one
	 * test changes the shared state of the next. Idle first, so no screen waits for a stream, and
	 * the stream threads stop.
	 */
	static void closeAll() {
		ITX.state = 1;
		ITX.Receiver_run = false;
		ITX.View_run = false;
		ITX.PlaybackView_run = false;
		for (ActivityController<?> c : opened) {
			try {
				c.pause().stop().destroy();
			} catch (RuntimeException e) {
				// a screen that never got as far as resuming
			}
		}
		opened.clear();
	}
}
