/*
 * Runs a full-screen live view that opens an RTSP connection to a recorder, walks it through
 * OPTIONS, DESCRIBE, SETUP and PLAY, and hands the stream to a receiver thread and a drawing view
 * thread. Playback state, the current channel and the number of channels on screen live in static
 * fields of ITX, which this activity shares with the receiver and the view. doPlay and doTearDown
 * move ITX.state between 1 (idle), 2 (set up) and 3 (playing). A timer polls the HTTP side for
 * user authority and reports through the main-thread handler, which also drives the progress bar
 * and error dialogs. Taps, swipes and buttons change the channel layout and call doPlay again, or
 * tear down and open another screen; onPause closes the socket and finishes the activity.
 */
package com.samsung.smartviewer.light.activities;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.dorvero.bigbrother.common.ConnectingInfo;
import com.dorvero.bigbrother.common.ITX;
import com.dorvero.bigbrother.controllers.ConnectController;
import com.dorvero.bigbrother.controllers.LiveController;
import com.dorvero.bigbrother.util.ITXNative;
import com.dorvero.bigbrother.util.PlaybackReciever;
import com.dorvero.bigbrother.util.ParseResponseMsg;
import com.dorvero.bigbrother.util.SendRequestMsg;
import com.dorvero.bigbrother.views.LiveView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as the gesture listener for its own GestureDetector. Of the listener methods below,
 * onFling is the only one that acts; the others return false or do nothing.
 */
public class LiveViewOverlay extends Activity implements
		GestureDetector.OnGestureListener {

	// UI components
	View liveViewController;
	/**
	 * Bound only in the full layout. The 1ch, 4ch and 16ch handlers toggle it so that PTZ is
	 * offered only in single-channel view.
	 */
	View btnPtz;
	View btn1ch;
	View btn4ch;
	View btn16ch;
	View mDisconnect;
	View mLogview;
	View mSearch;
	View mSetup;
	/**
	 * The PTZ panel takes the place of liveViewController while isPtzMode is true. It is looked up
	 * only in the full layout.
	 */
	View liveViewPtzController;
	View btnBack;
	View title;
	View btnCapture;
	View ctrlUp;
	View ctrlLeft;
	View ctrlRight;
	View ctrlDown;
	View ctrlCenter;
	View zoomIn;
	View zoomOut;

	/**
	 * Title for dialog 3, set just before each showDialog(3). It is read when that dialog is
	 * built.
	 */
	private String dialogTitle;

	// variables for RTSP
	private Socket RTSPSocket;
	/**
	 * The raw socket stream. doPlay and doTearDown parse RTSP replies from it directly, and the
	 * receiver thread reads from it once playback starts.
	 */
	private InputStream RTPInputStream;
	private BufferedWriter RTSPBufferedWriter;
	private BufferedReader RTSPBufferedReader;
	/**
	 * Both come from conn in onResume and must be set before initRTSP opens the socket.
	 */
	private String ipAddress;
	private int rtspPort;
	/**
	 * Set to false in initRTSP. While it is true, doTearDown sends no TEARDOWN and only resets the
	 * shared state.
	 */
	private boolean isException;
	/**
	 * Becomes true once dialog 3 has been built, so a later fatal message 3 does not ask for it
	 * again.
	 */
	private boolean isShowDialog;
	private boolean isFirst;

	/**
	 * The surface that draws decoded frames. initRTSP takes its thread to clear the bitmap, and
	 * doPlay starts drawing through doThread.
	 */
	private LiveView itxView;
	private LiveView.ITXDvrViewThread itxThread;
	/**
	 * Built over RTPInputStream with the handler. It is started as a thread in doPlay, and
	 * doTearDown polls isAlive on it.
	 */
	private PlaybackReciever receiver;

	// progress bar
	private ProgressBar progressbar;

	/**
	 * Used only in onPause, to call restartPackage on this app's package.
	 */
	private ActivityManager am;
	/**
	 * Each path that starts another screen sets this to 1 first. That stops onPause from
	 * restarting the package on the way out.
	 */
	int chkPause; // whether restart or not LiveViewOverlay Activity

	// GestureDetector
	private static final int SWIPE_MIN_DISTANCE = 60;
	/**
	 * A fling is rejected if its vertical travel is over 250 px. To switch channels it needs more
	 * than 60 px of horizontal travel and more than 200 px/s of horizontal speed.
	 */
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	/**
	 * Created in onResume with this activity as listener. It receives every touch the activity
	 * itself gets.
	 */
	private GestureDetector gestureScanner;

	ConnectingInfo conn;
	ConnectController connCtrl;
	/**
	 * The negative values keep these codes apart from the plain handler codes 1 to 3. NO_PTZ_AUTH
	 * and PERMISSION_DIALOG serve as both message codes and dialog ids.
	 */
	public static final int NO_PTZ_AUTH = -3;
	public static final int PERMISSION_DIALOG = -4;
	public static final int DISCONNECT_DIALOG = -5;
	public static final int RTSP_DISCONNECT_DIALOG = -6;
	/**
	 * One toast reused for every missing-permission tap, so its visibility can be checked before
	 * showing it again.
	 */
	private Toast tNoPermission;

	// Handler
	public Handler handler = new Handler() {
		// Runs on the main thread. Other threads, such as the authority timer, post here so that
		// views and dialogs are only touched on the UI thread.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case PERMISSION_DIALOG:
				showDialog(PERMISSION_DIALOG);
				break;
			// The dialog appears only while the control panel is visible. Otherwise PTZ mode is
			// dropped silently, and the PTZ panel will not appear next time the panel is toggled.
			case NO_PTZ_AUTH:
				if (showControlPanel == true)
					showDialog(NO_PTZ_AUTH);
				else
					isPtzMode = false;
				break;
			// Code 1 hides the spinner and sets ITX.checkDisplayNosignal. Code 2 reverses both.
			case 1:
				progressbar.setVisibility(View.GONE);
				ITX.checkDisplayNosignal = true;
				break;
			case 2:
				progressbar.setVisibility(View.VISIBLE);
				ITX.checkDisplayNosignal = false;
				break;
			// A message 3 with arg1 of 0 or 1 is fatal: polling stops, both threads are told to
			// stop, state returns to idle, decoders are freed and dialog 3 opens. Any other arg1,
			// such as the 2 sent by the authority check, only toasts msg.obj.
			case 3:
				if (progressbar.isShown())
					progressbar.setVisibility(View.GONE);
				if (msg.arg1 == 0 || msg.arg1 == 1) {
					// A cancelled Timer accepts no new tasks, so authority polling stays off for
					// the rest of this instance.
					timer.cancel();
					ITX.Receiver_run = false;
					ITX.PlaybackView_run = false;
					dialogTitle = (String) msg.obj;
					ITX.state = 1;

					// release the decoders of all channels
					delItxDecodeIndex();
					if (isShowDialog == false)
						showDialog(3);
				} else
					Toast.makeText(LiveViewOverlay.this, (String) msg.obj,
							Toast.LENGTH_LONG).show();
				break;
			}
		}
	};

	// Control panel state
	private boolean showControlPanel = false;
	/**
	 * Read on the timer thread by the authority check and written on the UI thread by the PTZ
	 * buttons and dialogs.
	 */
	private boolean isPtzMode = false;
	LiveController liveCtrl = new LiveController();

	/**
	 * One timer per instance. It is cancelled in onPause, on a fatal message 3 and on an
	 * authentication error.
	 */
	Timer timer = new Timer();

	/**
	 * Only sets up the window here. Layout, connection and playback are all built in onResume.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * The order matters. conn and connCtrl must exist before the timer starts. The layout must be
	 * set before views are looked up. itxView and the address must be ready before initRTSP, and
	 * initRTSP must run before doPlay.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		tNoPermission = Toast.makeText(LiveViewOverlay.this, "No permission",
				Toast.LENGTH_SHORT);
		// The same ConnectingInfo is passed on under the key conn to the screens started from
		// here.
		conn = (ConnectingInfo) getIntent().getExtras().getParcelable("conn");
		connCtrl = ConnectController.getInstance(this);
		// Comes after conn and connCtrl are assigned, because the timer task reads both from its
		// first run, 500 ms later.
		checkUserAuthority();

		String version = getString(R.string.version);
		// The version resource picks between the full and lite layouts; initControlItems makes the
		// same choice again.
		if (version.equals("full"))
			setContentView(R.layout.live_view_overlay_surface);
		else if (version.equals("lite"))
			setContentView(R.layout.live_view_lite_overlay_surface);

		// Must follow setContentView, since every control is found with findViewById.
		initControlItems();

		gestureScanner = new GestureDetector(this);
		// The double-tap listener also receives confirmed single taps, which toggle the control
		// panel.
		gestureScanner.setOnDoubleTapListener(doubleTapListener);
		ipAddress = conn.getUrl();
		rtspPort = conn.getRtspPort();

		// Must be set before initRTSP, which asks this view for its drawing thread.
		itxView = (LiveView) findViewById(R.id.itxsurfaceview);
		progressbar = (ProgressBar) findViewById(R.id.progressbar);
		am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		chkPause = 0; // restart activity
		isShowDialog = false;
		// initRTSP resets ITX to idle, channel 1, single view. doPlay therefore always runs the
		// full handshake after a resume.
		initRTSP();
		doPlay();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	/**
	 * Stops polling first. It sends TEARDOWN only while playing, closes the reader, writer and
	 * socket, restarts the package if no in-app navigation set chkPause, and then finishes.
	 */
	@Override
	protected void onPause() {
		timer.cancel();
		// In state 2, after SETUP only, no TEARDOWN is sent here before the socket is closed.
		if (ITX.state == 3)
			doTearDown();
		try {
			if (RTSPBufferedReader != null)
				RTSPBufferedReader.close();
			if (RTSPBufferedWriter != null)
				RTSPBufferedWriter.close();
			if (RTSPSocket != null)
				RTSPSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (chkPause == 0) // when restart LiveViewOverlay activity
			am.restartPackage(getPackageName());

		// Finishing on every pause means this screen is never left paused in the back stack;
		// returning to it creates a new instance.
		finish();
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	/**
	 * Back is ignored while the spinner shows, and super is never called. Back tears the stream
	 * down and opens ConnectionList, and onPause then closes the socket and finishes this screen.
	 */
	@Override
	public void onBackPressed() {
		if (progressbar.isShown() == false) {
			chkPause = 1;
			doTearDown();
			Intent intent = new Intent();
			intent.setClass(getBaseContext(), ConnectionList.class);
			intent.putExtra("conn", conn);
			startActivity(intent);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent me) {
		// The detector's result decides whether the touch counts as consumed.
		return gestureScanner.onTouchEvent(me);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	/**
	 * Pages through channels by the current view count and wraps at the ends. With 16 channels in
	 * 4-view, a right-to-left fling from 13 gives 17, which is over 16, so it wraps to 1. A
	 * left-to-right fling from 1 gives -3, which is 0 or below, so it becomes 16 - 4 + 1 = 13.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		boolean ret = true;
		if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
			return false;

		// right to left swipe
		if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
				&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
			ITX.current_view_channel += ITX.current_view_cnt;
			if (ITX.current_view_channel > ITX.infoDVRChannel)
				ITX.current_view_channel = 1;
			doPlay();
		} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
				&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
			ITX.current_view_channel -= ITX.current_view_cnt;
			if (ITX.current_view_channel <= 0)
				ITX.current_view_channel = ITX.infoDVRChannel
						- ITX.current_view_cnt + 1;
			doPlay();
		}

		// Any fling within the vertical limit counts as handled, even one too short or slow to
		// switch channels.
		return ret;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {

		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/**
	 * Schedules the authority check on the timer thread: first after 500 ms, then every 7000 ms.
	 * The task never touches views directly; it reports only through the handler.
	 */
	private void checkUserAuthority() {
		TimerTask tTask = new TimerTask() {
			@Override
			public void run() {
				// Runs on the timer thread. Success rechecks PTZ authority only in PTZ mode. An
				// authentication error means permissions changed, so polling stops. Anything else
				// is posted as a non-fatal message 3.
				int returnValue = connCtrl.checkConnection(conn, ConnectController.REMOTE_AUTHORITY);
				// checkConnection runs here, on the timer thread, off the main thread.
				if (returnValue == ConnectController.SUCCESS_TO_CONNECT) {
					if (isPtzMode)
						if (!connCtrl.hasAuthority(ConnectController.PTZ_AUTHORITY))
							handler.sendMessage(Message
									.obtain(handler, NO_PTZ_AUTH));
				} else if (returnValue == ConnectController.AUTHENTICATION_ERR) {
					timer.cancel();
					handler.sendMessage(Message
							.obtain(handler, PERMISSION_DIALOG));
				} else {
					Message msg = handler.obtainMessage();
					msg.what = 3;
					// An arg1 of 2 lies outside the 0 and 1 the handler treats as fatal, so
					// playback continues and only a toast appears.
					msg.arg1 = 2;
					msg.obj = "HTTP Connection lost";
					handler.sendMessage(msg);
				}
			}
		};
		// Fixed-delay scheduling: a slow check pushes later checks back instead of letting them
		// bunch up.
		timer.schedule(tTask, 500, 7000);
	}

	/**
	 * Opens the TCP connection and wraps its streams. It creates the receiver but does not start
	 * it, and clears leftover frames. Then, whether or not the connection succeeded, it resets the
	 * shared ITX playback state.
	 */
	public void initRTSP() {
		try {
			RTSPSocket = new Socket(ipAddress, rtspPort);
			// The 15 s limit applies to every blocking read on this socket, including reply
			// parsing in doPlay and doTearDown.
			RTSPSocket.setSoTimeout(15000); // Timeout to 15s
			RTPInputStream = RTSPSocket.getInputStream();
			RTSPBufferedReader = new BufferedReader(new InputStreamReader(
					RTPInputStream));
			RTSPBufferedWriter = new BufferedWriter(new OutputStreamWriter(
					RTSPSocket.getOutputStream()));

			// Created here so it exists before doPlay. doPlay builds one only if this is still
			// null.
			receiver = new PlaybackReciever(RTPInputStream, handler);

			itxThread = itxView.getThread();
			// ITX.queue is static, so frames from an earlier session would stay in it without this
			// clear.
			itxThread.clearBm();
			ITX.queue.clear();

		} catch (Exception e) {
			e.printStackTrace();
			// Any failure here ends in dialog 3, whose Ok button returns to ConnectionList.
			dialogTitle = "Disconnection DVR";
			showDialog(3);
		}

		ITX.state = 1; /* init player state */
		ITX.RTSPSeqNb = 0;

		// Every new connection starts at channel 1 in single view.
		ITX.current_view_channel = 1;
		ITX.current_view_cnt = 1;
		// Drops any capture request left from the capture button in an earlier session.
		ITX.chkSave = false;

		isException = false;
		isFirst = true;
	}

	/**
	 * Binds controls for the layout version. The full layout has channel, menu, PTZ and title
	 * controls; the lite layout has only 1ch, 4ch and disconnect. Fields not bound in lite stay
	 * null, which is why several handlers check the version before touching btnPtz or
	 * liveViewPtzController.
	 */
	private void initControlItems() {
		String version = getString(R.string.version);
		if (version.equals("full")) {
			liveViewController = findViewById(R.id.live_view_controller);

			btnPtz = findViewById(R.id.live_view_ptz);
			btnPtz.setOnClickListener(itemClickListener);

			btn1ch = findViewById(R.id.live_view_1ch);
			btn1ch.setOnClickListener(itemClickListener);

			btn4ch = findViewById(R.id.live_view_4ch);
			btn4ch.setOnClickListener(itemClickListener);
			btn16ch = findViewById(R.id.live_view_16ch);
			btn16ch.setOnClickListener(itemClickListener);
			// DVRs with fewer than four (sixteen) channels get no 4-view (16-view) button in the full layout.
			if (ITX.infoDVRChannel < 4) {
				btn4ch.setVisibility(View.GONE);
			}
			if (ITX.infoDVRChannel < 16) {
				btn16ch.setVisibility(View.GONE);
			}

			mDisconnect = findViewById(R.id.live_view_disconnect);
			mDisconnect.setOnClickListener(itemClickListener);

			mLogview = findViewById(R.id.live_view_logview);
			mLogview.setOnClickListener(itemClickListener);

			mSearch = findViewById(R.id.live_view_search);
			mSearch.setOnClickListener(itemClickListener);

			mSetup = findViewById(R.id.live_view_setup);
			mSetup.setOnClickListener(itemClickListener);

			liveViewPtzController = findViewById(R.id.live_view_ptz_controller);
			btnBack = findViewById(R.id.title_btn_back);
			btnBack.setOnClickListener(itemClickListener);

			title = findViewById(R.id.title);

			btnCapture = findViewById(R.id.title_btn_capture);
			btnCapture.setOnClickListener(itemClickListener);

			ctrlUp = findViewById(R.id.controller_up);
			ctrlUp.setOnClickListener(itemClickListener);

			ctrlLeft = findViewById(R.id.controller_left);
			ctrlLeft.setOnClickListener(itemClickListener);

			ctrlCenter = findViewById(R.id.controller_center);

			ctrlRight = findViewById(R.id.controller_right);
			ctrlRight.setOnClickListener(itemClickListener);

			ctrlDown = findViewById(R.id.controller_down);
			ctrlDown.setOnClickListener(itemClickListener);

			zoomIn = findViewById(R.id.zoom_in);
			zoomIn.setOnClickListener(itemClickListener);

			zoomOut = findViewById(R.id.zoom_out);
			zoomOut.setOnClickListener(itemClickListener);
		} else if (version.equals("lite")) {
			liveViewController = findViewById(R.id.live_view_lite_controller);

			btn1ch = findViewById(R.id.live_view_1ch);
			btn1ch.setOnClickListener(itemClickListener);

			btn4ch = findViewById(R.id.live_view_4ch);
			btn4ch.setOnClickListener(itemClickListener);

			mDisconnect = findViewById(R.id.live_view_disconnect);
			mDisconnect.setOnClickListener(itemClickListener);
		}
	}

	/**
	 * Every click is ignored while the spinner is visible, that is, during the handshake or before
	 * video arrives.
	 */
	View.OnClickListener itemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (progressbar.isShown() == false) {
				switch (v.getId()) {
				case R.id.controller_up:
					// The PTZ channel is zero-based; the commands are LiveController's codes.
					liveCtrl.livePtz(conn.getUrl(), conn.getHttpPort(),
							conn.getUserId(), conn.getUserPw(),
							ITX.current_view_channel - 1,
							LiveController.PTZ_CMD_TILT_UP, 1, 0, 0, 0);
					break;
				case R.id.controller_right:
					liveCtrl.livePtz(conn.getUrl(), conn.getHttpPort(),
							conn.getUserId(), conn.getUserPw(),
							ITX.current_view_channel - 1,
							LiveController.PTZ_CMD_PAN_RIGHT, 1, 0, 0, 0);
					break;
				case R.id.controller_down:
					liveCtrl.livePtz(conn.getUrl(), conn.getHttpPort(),
							conn.getUserId(), conn.getUserPw(),
							ITX.current_view_channel - 1,
							LiveController.PTZ_CMD_TILT_DOWN, 1, 0, 0, 0);
					break;
				case R.id.controller_left:
					liveCtrl.livePtz(conn.getUrl(), conn.getHttpPort(),
							conn.getUserId(), conn.getUserPw(),
							ITX.current_view_channel - 1,
							LiveController.PTZ_CMD_PAN_LEFT, 1, 0, 0, 0);
					break;
				case R.id.zoom_in:
					liveCtrl.livePtz(conn.getUrl(), conn.getHttpPort(),
							conn.getUserId(), conn.getUserPw(),
							ITX.current_view_channel - 1,
							LiveController.PTZ_CMD_ZOOM_TELE, 1, 0, 0, 0);
					break;
				case R.id.zoom_out:
					liveCtrl.livePtz(conn.getUrl(), conn.getHttpPort(),
							conn.getUserId(), conn.getUserPw(),
							ITX.current_view_channel - 1,
							LiveController.PTZ_CMD_ZOOM_WIDE,
							1, 0, 0, 0);
					break;
				// Rounds the channel down to the first of its group of four: channel 7 gives ((7 -
				// 1) / 4) * 4 + 1 = 5. ITX.maxFrame becomes 15 here, 3 for 4-view and 0 for
				// 16-view.
				case R.id.live_view_1ch:
					if (getString(R.string.version).equals("full"))
						btnPtz.setVisibility(View.VISIBLE);

					ITX.current_view_cnt = 1;
					ITX.current_view_channel = ((ITX.current_view_channel - 1) / 4)
							* 4 + 1;
					ITX.maxFrame = 15;
					doPlay();
					break;
				// Uses the same rounding, so a quad page starts at 1, 5, 9 or 13; channel 10 gives
				// page 9, showing 9 to 12.
				case R.id.live_view_4ch:
					if (getString(R.string.version).equals("full"))
						btnPtz.setVisibility(View.GONE);

					ITX.current_view_cnt = 4;
					ITX.current_view_channel = ((ITX.current_view_channel - 1) / 4)
							* 4 + 1;
					ITX.maxFrame = 3;
					doPlay();
					break;
				// Always shows page 1. btnPtz needs no version check here, because the 16ch button
				// exists only in the full layout.
				case R.id.live_view_16ch:
					btnPtz.setVisibility(View.GONE);
					ITX.current_view_cnt = 16;
					ITX.current_view_channel = 1;
					ITX.maxFrame = 0;
					doPlay();
					break;
				// Tears down and then blocks the UI thread, checking ITX.endLiveViewThread every
				// 10 ms until it is true. Decoders are freed only after that, and then
				// ConnectionList opens.
				case R.id.live_view_disconnect:
					chkPause = 1;
					doTearDown();
					while (true) {
						if (ITX.endLiveViewThread == true) {
							break;
						} else {
							try {
								Thread.sleep(10);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
					delItxDecodeIndex();
					Intent intent = new Intent();
					intent.setClass(LiveViewOverlay.this.getBaseContext(),
							ConnectionList.class);
					intent.putExtra("conn", conn);
					startActivity(intent);
					break;
				case R.id.live_view_ptz:
					// The toast is shown only if it is not already showing, so repeated taps do
					// not stack it.
					if (connCtrl.hasAuthority(ConnectController.PTZ_AUTHORITY)) {
						// In PTZ mode the timer also checks PTZ authority on each poll that
						// succeeds.
						isPtzMode = true;
						liveViewController.setVisibility(View.GONE);
						liveViewPtzController.setVisibility(View.VISIBLE);
						liveViewPtzController.setSelected(true);
					} else {
						if (!tNoPermission.getView().isShown())
							tNoPermission.show();
					}
					break;
				// Log view requires search authority, as search does. The stream is torn down
				// before leaving, so onPause later finds state 1 and sends nothing.
				case R.id.live_view_logview:
					if (connCtrl.hasAuthority(ConnectController.SEARCH_AUTHORITY)) {
						chkPause = 1;
						doTearDown();
						intent = new Intent();
						intent.setClass(LiveViewOverlay.this.getBaseContext(),
								LogView.class);
						intent.putExtra("conn", conn);
						startActivity(intent);
					} else {
						if (!tNoPermission.getView().isShown())
							tNoPermission.show();
					}
					break;
				case R.id.live_view_search:
					if (connCtrl.hasAuthority(ConnectController.SEARCH_AUTHORITY)) {
						chkPause = 1;
						doTearDown();
						intent = new Intent();
						intent.setClass(LiveViewOverlay.this.getBaseContext(),
								SearchByTimeline.class);
						intent.putExtra("conn", conn);
						startActivity(intent);
					} else {
						if (!tNoPermission.getView().isShown())
							tNoPermission.show();
					}
					break;
				case R.id.live_view_setup:
					// Setup requires its own authority, checked on each tap, not cached.
					if (connCtrl.hasAuthority(ConnectController.SETUP_AUTHORITY)) {
						chkPause = 1;
						doTearDown();
						intent = new Intent();
						intent.setClass(LiveViewOverlay.this.getBaseContext(),
								Setup.class);
						intent.putExtra("conn", conn);
						startActivity(intent);
					} else {
						if (!tNoPermission.getView().isShown())
							tNoPermission.show();
					}
					break;
				// Leaves PTZ mode and brings back the normal panel.
				case R.id.title_btn_back:
					isPtzMode = false;
					liveViewController.setVisibility(View.VISIBLE);
					liveViewPtzController.setVisibility(View.GONE);
					break;
				case R.id.title_btn_capture:
					// Only raises the shared flag; initRTSP lowers it again on the next resume.
					ITX.chkSave = true;
					break;
				default:
					break;
				}
			}
		}
	};

	/**
	 * Shows the spinner, which message 1 hides later. In state 1 it runs the full handshake, one
	 * step at a time, and on success starts the receiver and view threads in state 3. In state 3
	 * it only resends PLAY and does not read the reply. Any non-200 reply ends in dialog 3 and a
	 * return, leaving state at 1 or 2.
	 */
	public void doPlay() {
		progressbar.setVisibility(View.VISIBLE);
		ITX.play_mode = 1;

		// Both are reset on each call, so authentication is tried again only after a 401 in this
		// call.
		ITX.isRtspAuth = false;
		ITX.RTSPSeqNb = 10;

		if (ITX.state == 1) {
			/****************** SEND OPTIONS request to decoder ***************/
			ITX.command = "OPTIONS";
			// SendRequestMsg gets no command argument; it builds the request from ITX.command, so
			// that field must be set before each send.
			SendRequestMsg.send_RTSP_request(RTSPBufferedWriter, ipAddress);

			int status = ParseResponseMsg.parse_server_response(RTPInputStream);
			if (status != HttpURLConnection.HTTP_OK) {
				dialogTitle = "Invalid Server Response";
				if (status == 506) // 506:Exceeded client maximum connection
					dialogTitle = "Exceeded client maxinum connection";
				showDialog(3);
				return;
			}
			ITX.state = 1;

			/******************* SEND DESCRIBE request to decoder ***************/
			ITX.command = "DESCRIBE";
			SendRequestMsg.send_RTSP_request(RTSPBufferedWriter, ipAddress);

			status = ParseResponseMsg.parse_server_response(RTPInputStream);
			// A 401 is retried once, with trimmed credentials and isRtspAuth raised. A second
			// failure falls through to the status check below.
			if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
				ITX.isRtspAuth = true;
				ITX.userName = conn.getUserId().trim();
				ITX.userPass = conn.getUserPw().trim();
				SendRequestMsg.send_RTSP_request(RTSPBufferedWriter, ipAddress);

				status = ParseResponseMsg.parse_server_response(RTPInputStream);
			}
			if (status != HttpURLConnection.HTTP_OK) {
				dialogTitle = "Invalid Server Response";
				if (status == 506) // 506:Exceeded client maximum connection
					dialogTitle = "Exceeded client maxinum connection";
				showDialog(3);
				return;
			}

			ITX.state = 1;
			/****************** SEND SETUP request to decoder *******************/
			ITX.command = "SETUP";
			SendRequestMsg.send_RTSP_request(RTSPBufferedWriter, ipAddress);

			status = ParseResponseMsg.parse_server_response(RTPInputStream);
			// The same single retry as DESCRIBE. isRtspAuth is already true here if DESCRIBE
			// needed it.
			if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
				ITX.isRtspAuth = true;
				ITX.userName = conn.getUserId().trim();
				ITX.userPass = conn.getUserPw().trim();
				SendRequestMsg.send_RTSP_request(RTSPBufferedWriter, ipAddress);

				status = ParseResponseMsg.parse_server_response(RTPInputStream);
			}
			if (status != HttpURLConnection.HTTP_OK) {
				dialogTitle = "Invalid Server Response";
				if (status == 506) // 506:Exceeded client maximum connection
					dialogTitle = "Exceeded client maxinum connection";
				showDialog(3);
				return;
			}

			ITX.state = 2;
			// start a thread if the setup is ok
			if (ITX.state == 2) {
				/***************************SEND PLAY request**************************/
				ITX.command = "PLAY";
				SendRequestMsg.send_RTSP_request(RTSPBufferedWriter, ipAddress);

				status = ParseResponseMsg.parse_server_response(RTPInputStream);

				if (status != HttpURLConnection.HTTP_OK) {
					dialogTitle = "Invalid Server Response";
					if (status == 506) // 506:Exceeded client maximum connection
						dialogTitle = "Exceeded client maxinum connection";
					showDialog(3);
					return;
				}

				// The receiver is rebuilt only if it is null. Both run flags are raised before the
				// threads start; doTearDown, the handler and the dialogs lower them.
				ITX.state = 3;
				if (receiver == null) {
					receiver = new PlaybackReciever(RTPInputStream, handler);
				}
				ITX.View_run = true;
				ITX.Receiver_run = true;
				receiver.start(); /* start Receiver thread */
				itxView.doThread(); /* start View thread */
			}
		}

		else if (ITX.state == 3) {
			/***************************SEND PLAY request**************************/
			ITX.command = "PLAY";
			// Channel changes during playback come here, so they cost one PLAY and no new SETUP.
			SendRequestMsg.send_RTSP_request(RTSPBufferedWriter, ipAddress);
		}

	}

	/**
	 * Whatever the state or outcome, it ends with ITX idle and both run flags lowered. Callers may
	 * therefore start another screen right after it.
	 */
	public void doTearDown() {
		/* send TEARDOWN request */

		if (isException == false) {
			// While playing, the TEARDOWN reply goes to the receiver, and this loop waits until
			// other code sets state back to 1, the receiver has ended, or the socket's 15 s read
			// timeout has passed. After SETUP only, the reply is read here. Either way, the method
			// ends idle with both run flags cleared.
			if (ITX.state == 3) {
				ITX.command = "TEARDOWN";
				SendRequestMsg.send_RTSP_request(RTSPBufferedWriter, ipAddress);
				// The wait gives up after 15000 ms, the same as the socket's read timeout.
				long giveUp = System.currentTimeMillis() + 15000;
				while (true) {
					if (ITX.state == 1 || !receiver.isAlive() || System.currentTimeMillis() > giveUp)
						break;
				}
			}

			else if (ITX.state == 2) {
				ITX.command = "TEARDOWN";
				SendRequestMsg.send_RTSP_request(RTSPBufferedWriter, ipAddress);

				// The SETUP-only reply is read here, because the receiver starts only after PLAY.
				int status = ParseResponseMsg
						.parse_server_response(RTPInputStream);

				// A failed reply still ends in state 1, because of the reset below.
				if (status != HttpURLConnection.HTTP_OK) {
					dialogTitle = "Invalid Server Response";
					showDialog(3);
				} else
					ITX.state = 1;

			}
		}
		ITX.state = 1;
		ITX.Receiver_run = false;
		ITX.View_run = false;
	}

	/**
	 * The Menu key toggles the panel the same way a single tap does. Returning false keeps any
	 * options menu from appearing.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		if (progressbar.isShown() == false) {
			showControlPanel = !showControlPanel;

			if (showControlPanel == true) {
				// Shows whichever panel the current mode uses.
				if (isPtzMode)
					liveViewPtzController.setVisibility(View.VISIBLE);
				else
					liveViewController.setVisibility(View.VISIBLE);
			} else {
				liveViewController.setVisibility(View.GONE);
				if (getString(R.string.version).equals("full"))
					liveViewPtzController.setVisibility(View.GONE);
			}
		}

		return false;
	}

	/**
	 * Builds each dialog when it is first requested through showDialog. Dialogs from
	 * displayAlertDialog and dialog 3 leave for ConnectionList. NO_PTZ_AUTH keeps the stream and
	 * only returns to the normal panel.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case PERMISSION_DIALOG:
			dialog = displayAlertDialog(LiveViewOverlay.this, "No permission",
					"User authority setting has been changed by administrator.");
			break;
		case NO_PTZ_AUTH:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.alert_dialog_icon);
			builder.setTitle("No permission");
			builder.setMessage("User authority setting has been changed by administrator.");
			builder.setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							isPtzMode = false;
							liveViewPtzController.setVisibility(View.GONE);
							liveViewController.setVisibility(View.VISIBLE);
						}
					});
			// Not cancelable, so Ok is the only way out and PTZ mode is always cleared.
			builder.setCancelable(false);
			AlertDialog alert = builder.create();
			dialog = alert;
			break;
		case DISCONNECT_DIALOG:
			dialog = displayAlertDialog(LiveViewOverlay.this,
					"HTTP Connection lost",
					"Unable to connect to the server at this time.\n"
							+ "Please try again in a little while."
			);
			break;
		case RTSP_DISCONNECT_DIALOG:
			dialog = displayAlertDialog(LiveViewOverlay.this,
					"RTSP Connection lost",
					"Unable to connect to the server at this time.\n"
							+ "Please try again in a little while."
			);
			break;
		case 3:
			// Marks the dialog as built, so the handler's fatal path does not request it again.
			isShowDialog = true;
			dialog = new AlertDialog.Builder(LiveViewOverlay.this)
					.setIcon(R.drawable.alert_dialog_icon)
					.setTitle(dialogTitle)
					.setMessage(
							"Unable to connect to the server at this time.\n"
									+ "Please try again in a little while."
					)
					.setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Unlike displayAlertDialog, this passes conn on to
									// ConnectionList.
									chkPause = 1;
									Intent intent = new Intent();
									intent.setClass(getBaseContext(),
											ConnectionList.class);
									intent.putExtra("conn", conn);
									startActivity(intent);
									finish();
								}
							}).create();
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	/**
	 * Builds a non-cancelable alert whose Ok button stops both threads, resets state to idle,
	 * frees decoders and opens ConnectionList without a conn extra.
	 */
	public Dialog displayAlertDialog(Context context, String Title,
			String Message) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(R.drawable.alert_dialog_icon);
		builder.setTitle(Title);
		builder.setMessage(Message);

		builder.setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						chkPause = 1;
						ITX.Receiver_run = false;
						ITX.View_run = false;
						ITX.state = 1;

						delItxDecodeIndex();

						Intent intent = new Intent();
						intent.setClass(LiveViewOverlay.this.getBaseContext(),
								ConnectionList.class);
						startActivity(intent);
						finish();
					}
				});
		builder.setCancelable(false);
		AlertDialog alert = builder.create();
		return alert;
	}

	/**
	 * A confirmed single tap toggles the control panel. A double tap in 4-view or 16-view opens
	 * the tapped tile in single view.
	 */
	GestureDetector.OnDoubleTapListener doubleTapListener = new GestureDetector.OnDoubleTapListener() {
		public boolean onSingleTapConfirmed(MotionEvent e) {
			if (progressbar.isShown() == false) {
				showControlPanel = !showControlPanel;

				if (showControlPanel == true) {
					if (isPtzMode)
						liveViewPtzController.setVisibility(View.VISIBLE);
					else
						liveViewController.setVisibility(View.VISIBLE);
				} else {
					liveViewController.setVisibility(View.GONE);
					if (getString(R.string.version).equals("full"))
						liveViewPtzController.setVisibility(View.GONE);
				}
			}
			return false;
		}

		public boolean onDoubleTapEvent(MotionEvent e) {
			return false;
		}

		public boolean onDoubleTap(MotionEvent e) {
			int width = itxView.getWidth();
			int height = itxView.getHeight();
			// A fixed 25 px is taken off the tap height before mapping it to a row.
			int statusBarHeight = 25;
			float x = e.getX();
			float y = e.getY() - statusBarHeight;
			int channel = 0;

			ITX.maxFrame = 15;

			// In 4-view on an 800x480 view, a tap at (600, 325) gives y = 300, column (int)(1.5) =
			// 1 and row (int)(1.25) = 1, so the index is 1 + 2 = 3; from page 5 that is channel 8.
			// In single view no case matches, and only maxFrame changes.
			switch (ITX.current_view_cnt) {
			case 4:
				// coordinate to channel
				channel = (int) (x / width * 2);
				channel += (int) (y / height * 2) * 2;

				// switch to single-channel view
				if (getString(R.string.version).equals("full"))
					btnPtz.setVisibility(View.VISIBLE);
				// The tile index is an offset from the first channel of the current page.
				ITX.current_view_channel += channel;
				ITX.current_view_cnt = 1;
				doPlay();
				break;
			case 16:
				// coordinate to channel
				channel = (int) (x / width * 4);
				channel += (int) (y / height * 4) * 4;

				// switch to single-channel view
				if (getString(R.string.version).equals("full"))
					btnPtz.setVisibility(View.VISIBLE);
				ITX.current_view_channel += channel;
				ITX.current_view_cnt = 1;
				doPlay();
				break;
			}

			return true;
		}
	};

	// delete decoder index of every channel
	private void delItxDecodeIndex() {
		// Frees one native decoder per channel, from index 0 to infoDVRChannel - 1. Called on
		// fatal message 3, on disconnect and from the alert Ok buttons.
		for (int i = 0; i < ITX.infoDVRChannel; i++)
			ITXNative.itxDecodeDelete(ITX.itxDecodeIndex[i]);
	}
}
