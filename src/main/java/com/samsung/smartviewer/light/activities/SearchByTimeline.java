/*
 * Lets the user pick a date and time on a per-channel recording timeline, then opens playback at
 * that moment. onCreate sets the date and time fields from the passed time or the server clock.
 * Once the window gains focus, it measures the status strips, fetches a day of slot data on a
 * worker thread and paints one bar per channel. Taps, drags and the picker dialogs all update the
 * same date and time fields, which the play button turns into a start timestamp. A timer re-checks
 * search authority and routes failures through mHandler to a blocking dialog.
 */
package com.samsung.smartviewer.light.activities;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dorvero.bigbrother.common.ConnectingInfo;
import com.dorvero.bigbrother.common.ITX;
import com.dorvero.bigbrother.controllers.ConnectController;
import com.dorvero.bigbrother.controllers.SearchController;
import com.dorvero.bigbrother.views.Timeline;
import com.dorvero.bigbrother.views.TimelineLayout;

import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class SearchByTimeline extends Activity {

	ConnectController connCtrl;
	public static final int DATE_DIALOG_ID = 0;
	public static final int TIME_DIALOG_ID = 1;
	private static final int PERMISSION_DIALOG = -4;
	private static final int DISCONNECT_DIALOG = -5;
	private static final int FAIL_GET_TIMELINE_DIALOG = -6;

	private TextView mDateDisplay;
	private TextView mTimeDisplay;
	private int nYear;
	private int nMonthOfYear;
	private int nDayOfMonth;
	private int nHourOfDay;
	private int nMinute;
	private int nSecond;
	private TimeZone timeZone;
	/**
	 * nResolution seconds per slot times nCount slots is 600 × 144 = 86400 seconds, so one request
	 * covers exactly one day per channel.
	 */
	private static int nResolution = 600; // 10min
	private static int nCount = 144;
	/**
	 * Holds nCount characters per channel, one after another, or null when the request failed; the
	 * worker thread in onWindowFocusChanged writes it and fillTimeLine reads it.
	 */
	private String strTimelineData;
	private ImageView mTimeMargin;

	private int nTLLayoutLeft;
	private int nTLLayoutRight;
	private int nTLLayoutTop;
	private int nTLLayoutBottom;
	private int nTLLayoutWidth;
	private int nTLLayoutHeight;
	private int nTLStatusLeft;
	private int nTLStatusRight;
	private int nTLStatusTop;
	private int nTLStatusBottom;
	private int nTLStatusWidth;
	private int nTLStatusHeight;

	/**
	 * Bounds of the status strip in touch coordinates; onTouchEvent clamps x between the min and
	 * max X values before turning it into a time.
	 */
	private int nTLScopeMinX;
	private int nTLScopeMinY;
	private int nTLScopeMaxX;
	private int nTLScopeMaxY;

	private View mTimelineBar;
	private View mTimelineLayout;

	Timer timer = new Timer();

	private ImageView btnLiveview;
	private ImageView btnPlay;

	private ConnectingInfo conn;
	
	ActivityManager am;
	/**
	 * Stays 0 unless the user moves to another screen of the app; each in-app navigation sets it
	 * to 1 first so that onPause skips restartPackage.
	 */
	int chkPause;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.search_by_timeline);
		Bundle b = getIntent().getExtras();
		conn = b.getParcelable("conn");

		connCtrl = ConnectController.getInstance(this);
		// A failure is only logged; the activity still opens using whatever ITX.curr_gmttime
		// already holds.
		if (!connCtrl.isSetCurrGMTTime(conn)) {
			Log.e(getClass().getName(), "Fail to get the current time of DVR Server.");
		}

		// getLong yields 0 when the extra is absent, so a missing or zero selTime falls back to
		// the server's current time, converted from seconds to milliseconds.
		long timeMill = b.getLong("selTime");
		if (timeMill == 0)
			timeMill = ITX.curr_gmttime * 1000L;

        Log.i(getClass().getSimpleName(), "time stamp for unit time : "+timeMill);
		initDateTime(timeMill);
		
	}

	protected void onResume() {
		super.onResume();

		// Check user authority
		checkUserAuthority();

		btnLiveview = (ImageView) findViewById(R.id.title_btn_liveview);
		btnPlay = (ImageView) findViewById(R.id.title_btn_play);
		btnLiveview.setOnClickListener(clickListener);
		btnPlay.setOnClickListener(clickListener);
			
		mDateDisplay = (TextView) findViewById(R.id.search_timeline_input_date);
		mTimeDisplay = (TextView) findViewById(R.id.search_timeline_input_time);

		mDateDisplay.setOnClickListener(clickListener);
		mTimeDisplay.setOnClickListener(clickListener);

		// Show the current date
		chkPause = 0;
		am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		// updateDisplay writes into mDateDisplay and mTimeDisplay, so it must run after they are
		// looked up above.
		updateDisplay();
		mTimeMargin = (ImageView) findViewById(R.id.timeline_margin);
		mTimelineBar = findViewById(R.id.timeline_bar);
		mTimelineLayout = findViewById(R.id.timeline_layout);
	}

	protected void onPause() {
		// Leaving for any reason other than in-app navigation restarts the package, and the
		// activity always finishes, so returning here means creating it again.
		timer.cancel();
		if( chkPause==0 )
			am.restartPackage(getPackageName());
		finish();
		super.onPause();
	}

	public void onBackPressed() {
		chkPause = 1;
		Intent intent = new Intent();
		intent.setClass(getBaseContext(), LiveViewOverlay.class);
		intent.putExtra("conn", conn);
		startActivity(intent);
	}
	
	/**
	 * called when the layout is first created.
	 */
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		if (hasFocus == true) {
			// get current Timeline position.
			View vwStatus = TimelineLayout.mStatus[0];
			// The strip's grandparent holds the row, so its left edge plus the strip's own left
			// edge gives the strip's x in the timeline, which is where minute 0 is drawn.
			View vwParent = (View) vwStatus.getParent().getParent();
			nTLLayoutLeft = vwParent.getLeft();
			nTLLayoutHeight = vwParent.getHeight();
			nTLStatusLeft = vwStatus.getLeft();
			nTLStatusWidth = vwStatus.getWidth();
			nTLStatusHeight = vwStatus.getHeight();

			nTLScopeMinX = nTLLayoutLeft + nTLStatusLeft;
			nTLScopeMaxX = nTLScopeMinX + nTLStatusWidth;
			nTLScopeMinY = nTLStatusTop;
			nTLScopeMaxY = nTLLayoutHeight;
			mTimeMargin.setMinimumWidth(nTLScopeMinX);
			// The request blocks, so it runs off the UI thread; the bars are drawn on its answer.
			new Thread() {
				public void run() {
					strTimelineData = getTimelineData();
					runOnUiThread(new Runnable() {
						public void run() {
							// One grid drawable is shared as the foreground of every channel row,
							// while each row gets its own background bitmap built from its slice
							// of the data.
							Drawable weekBG = new Timeline(nTLStatusWidth, nTLStatusHeight);
							for( int i=0; i<ITX.infoDVRChannel; i++ ) {
								TimelineLayout.mStatus[i].setImageDrawable(weekBG);	// to show the grid line
								TimelineLayout.mStatus[i].setMinimumHeight(nTLStatusHeight);

								Drawable bg = new BitmapDrawable(fillTimeLine(i));
								TimelineLayout.mStatus[i].setBackgroundDrawable(bg);
							}
						}
					});
				}
			}.start();
		}
		// Places the bar at the current time; e.g. a strip starting at x 100 and 720 wide at 06:30
		// gives 100 + 720 × 390 / 1440 = 295, multiplying before dividing to keep integer
		// precision.
		int nNow = nTLScopeMinX + nTLStatusWidth * (nHourOfDay * 60 + nMinute)
				/ 1440;
		initTimelineBar(nNow);
	}

	/**
	 * Builds one channel's bar: a resource strip stretched to the strip width and 11 pixels high,
	 * with rows 2 to 8 of each column painted from that column's slot, then stretched to the strip
	 * height.
	 */
	private Bitmap fillTimeLine(int channel) {
		Bitmap res_0 = BitmapFactory.decodeResource(getResources(),
				R.drawable.search_timeline_status_0);
		Bitmap tmpRes = Bitmap.createScaledBitmap(res_0, nTLStatusWidth, 11,
				false);
		if (strTimelineData != null) {
			// Channel n owns characters n × 144 up to (n + 1) × 144; getTimelineData has already
			// checked the total length, so the slice is always in range.
			String strRes = strTimelineData.substring(nCount*channel, (channel+1)*nCount);
			for (int i = 0; i < nTLStatusWidth; i++) {
				// Maps pixel column to slot; with a 288-pixel strip, column 10 reads slot 144 × 10
				// / 288 = 5, so each slot spans two columns.
				int tmp = nCount * i / nTLStatusWidth;
				// A '0' slot gets one flat colour, and every other character gets a column that
				// changes colour from row to row.
				if (strRes.charAt(tmp) == '0') {
					tmpRes.setPixel(i, 2, 0xff8a8d93);
					tmpRes.setPixel(i, 3, 0xff8a8d93);
					tmpRes.setPixel(i, 4, 0xff8a8d93);
					tmpRes.setPixel(i, 5, 0xff8a8d93);
					tmpRes.setPixel(i, 6, 0xff8a8d93);
					tmpRes.setPixel(i, 7, 0xff8a8d93);
					tmpRes.setPixel(i, 8, 0xff8a8d93);
				} else {
					tmpRes.setPixel(i, 2, 0xff70e2ff);
					tmpRes.setPixel(i, 3, 0xff6cdffc);
					tmpRes.setPixel(i, 4, 0xff5ad2f1);
					tmpRes.setPixel(i, 5, 0xff43c2e2);
					tmpRes.setPixel(i, 6, 0xff2aafd1);
					tmpRes.setPixel(i, 7, 0xff139fc2);
					tmpRes.setPixel(i, 8, 0xff0293b8);
				}
			}

		}

		return Bitmap.createScaledBitmap(tmpRes, nTLStatusWidth,
				nTLStatusHeight, false);

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg = null;
		switch (id) {
		case DATE_DIALOG_ID:
			dlg = new DatePickerDialog(this, mDateSetListener, nYear, nMonthOfYear, nDayOfMonth);
			break;
		case TIME_DIALOG_ID:
			dlg = new TimePickerDialog(this, mTimeSetListener, nHourOfDay, nMinute, false);
			break;
		case PERMISSION_DIALOG:
			dlg = displayAlertDialog(this, "No permission",
					"User authority setting has been changed by administrator.");
			break;
		case DISCONNECT_DIALOG:
			dlg = displayAlertDialog(this, "Connection lost",
					"Unable to connect to the server at this time.\nPlease try again in a little while.");
			break;
		case FAIL_GET_TIMELINE_DIALOG:
			dlg = displayAlertDialog(this, "Fail get time line",
					"Failed to retrieve data..\nPlease try again in a little while.");
			break;
		}
		return dlg;
	}

	public Dialog displayAlertDialog(Context context, String title, String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(R.drawable.alert_dialog_icon);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						chkPause = 1;
						Intent intent = new Intent();
						if( ITX.loginGroup==null )
							intent.setClass(getBaseContext(), ConnectionList.class);
						else {
							intent.setClass(getBaseContext(), LiveViewOverlay.class);
							intent.putExtra("conn", conn);
						}

						startActivity(intent);
						finish();
					}
				});
		builder.setCancelable(false);
		AlertDialog alert = builder.create();

		return alert;
	}
	
	/**
	 * Managed dialogs are built once and then reused, so the pickers are reset here to the current
	 * fields each time they are shown.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case DATE_DIALOG_ID:
			((DatePickerDialog) dialog).updateDate(nYear, nMonthOfYear,nDayOfMonth);
			break;
		case TIME_DIALOG_ID:
			((TimePickerDialog) dialog).updateTime(nHourOfDay, nMinute);
			break;
		}
	}

	/**
	 * Set the date and time fields from the given timestamp in the DVR time zone.
	 */
	private void initDateTime(long timeMills) {

		// Uses the server's time zone from ITX.GMT_TIME when ITX.infoTimeZone has been set, and
		// otherwise the device default; the fields then hold the server's wall-clock time.
		TimeZone tz = ITX.infoTimeZone != Integer.MIN_VALUE
				? TimeZone.getTimeZone(ITX.GMT_TIME[ITX.infoTimeZone]) : TimeZone.getDefault();
        Calendar cal = Calendar.getInstance(tz);
        cal.setTimeInMillis(timeMills); 
        nYear = cal.get(Calendar.YEAR);
		nMonthOfYear = cal.get(Calendar.MONTH);
		nDayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
		nHourOfDay = cal.get(Calendar.HOUR_OF_DAY);
		nMinute = cal.get(Calendar.MINUTE);
		nSecond = cal.get(Calendar.SECOND);
		timeZone = cal.getTimeZone();
	}


	private long getUnixTimestamp(int y, int m, int d, int hh, int mm, int ss, TimeZone timeZone) {

		Calendar cal = Calendar.getInstance(timeZone); 
		cal.set(y, m, d, hh, mm, ss);
		// Calendar.set leaves the milliseconds of the current instant in place, and dividing by
		// 1000 drops them, so the result is whole seconds.
		long nUnixTimestamp = cal.getTimeInMillis()/1000;
        Log.i(getClass().getSimpleName(), "unix time : "+nUnixTimestamp);
		return nUnixTimestamp;
	}

	/**
	 * This function is to get time line data.
	 * 
	 * @return time line data.
	 */
	private String getTimelineData() {
		SearchController searchCtrl = new SearchController();
		
		// Requests start at midnight of the selected day in the server zone, so slot 0 is 00:00 to
		// 00:10.
		long nStartTime = getUnixTimestamp(nYear, nMonthOfYear, nDayOfMonth, 0, 0, 0,timeZone);
		Map<String, String> map = searchCtrl.searchTimeLine(conn.getUrl(), conn.getHttpPort(), conn.getUserId(),
															conn.getUserPw(), nStartTime, nResolution, nCount, 1);
		String strRet = null;
		// The data is accepted only on return code 0x00000000 with exactly one nCount-long slice
		// per channel; anything else yields null, and fillTimeLine then draws bars with no slot
		// colours.
		if( (map.get("return_code")!=null) && (map.get("RTRes")!=null) && (map.get("return_code").equals("0x00000000")) &&
			(map.get("RTRes").length()==ITX.infoDVRChannel*nCount) )
			strRet = map.get("RTRes");
		return strRet;
	}

	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.search_timeline_input_date:
				showDialog(DATE_DIALOG_ID);
				break;
			case R.id.search_timeline_input_time:
				showDialog(TIME_DIALOG_ID);
				break;
			case R.id.title_btn_liveview:
			{
				chkPause = 1;
				Intent intent = new Intent();
				intent.setClass(getBaseContext(), LiveViewOverlay.class);
				intent.putExtra("conn", conn);
				startActivity(intent);
			}
				break;
			case R.id.title_btn_play:
			{
				chkPause = 1;
				// The chosen moment goes to playback twice: in seconds through ITX.start_time and
				// in milliseconds through the selTime extra.
				long selTimeMill = getUnixTimestamp(nYear, nMonthOfYear, nDayOfMonth, nHourOfDay, nMinute, nSecond, timeZone);
				ITX.start_time = selTimeMill;
				
				Intent intent = new Intent();
				intent.setClass(getBaseContext(), PlaybackOverlay.class);
				intent.putExtra("conn", conn);				
				intent.putExtra("selTime", selTimeMill*1000);
				intent.putExtra("chId", 1);
				intent.putExtra("back", 1);
				
				startActivity(intent);
			}
				break;				
			default:
				break;
			}
		}
	};

	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			nYear = year;
			nMonthOfYear = monthOfYear;
			nDayOfMonth = dayOfMonth;

			updateDisplay();
		}
	};

	/**
	 * The picker has no seconds, so picking a time resets seconds to 0.
	 */
	private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int hour, int minute) {
			nHourOfDay = hour;
			nMinute = minute;
			nSecond = 0;

			updateDisplay();
		}
	};

	/**
	 * Update time to the date, time display of edit control.
	 */
	private void updateDisplay() {
		mDateDisplay.setText(new StringBuilder().append(nYear).append(".")
				.append(pad(nMonthOfYear + 1)).append(".")
				.append(pad(nDayOfMonth)));
		mTimeDisplay.setText(new StringBuilder().append(pad(nHourOfDay))
				.append(":").append(pad(nMinute)).append(":")
				.append(pad(nSecond)));
	}

	/**
	 * Insert '0' char to not enough number. Example, 1->01
	 */
	private String pad(int c) {
		return (c >= 10) ? String.valueOf(c) : "0" + String.valueOf(c);
	}

	/**
	 * A negative right padding lets the bar's left edge sit 8 pixels left of x.
	 */
	private void initTimelineBar(int x) {
		mTimelineBar.setPadding(x - 8, 0, -8, 0);
	}

	/**
	 * Forwards touches on the timeline layout to onTouchEvent and returns false so the view still
	 * handles the event itself.
	 */
	View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if( v==mTimelineLayout )
				onTouchEvent(event);
			return false;
		}
	};

	/**
	 * This function is to handle touch event on time line.
	 */
	public boolean onTouchEvent(MotionEvent e) {
		float x = e.getX();
		float y = e.getY();
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (x < nTLScopeMinX)
				x = nTLScopeMinX;
			else if (x > nTLScopeMaxX)
				x = nTLScopeMaxX;

			mTimelineBar.setPadding((int) x - 8, 0, -8, 0);
			mTimelineBar.invalidate();

			// Example: with a strip from x 100, 720 wide, a touch at 900 is clamped to 820, giving
			// 720 × 1440 / 720 = 1440, capped to 1439, which is 23:59.
			int nTotalMinute = Math.min((int) ((x - nTLScopeMinX) * 1440 / nTLStatusWidth), 1439); // the bar's end is 23:59
			nHourOfDay = nTotalMinute / 60;
			nMinute = nTotalMinute % 60;
			nSecond = 0;
			updateDisplay();
			break;

		case MotionEvent.ACTION_MOVE:
			if (x < nTLScopeMinX)
				x = nTLScopeMinX;
			else if (x > nTLScopeMaxX)
				x = nTLScopeMaxX;

			mTimelineBar.setPadding((int) x - 8, 0, -8, 0);
			mTimelineBar.invalidate();

			// Uses the same mapping as ACTION_DOWN, so dragging keeps the bar and the displayed
			// time in step.
			nTotalMinute = Math.min((int) ((x - nTLScopeMinX) * 1440 / nTLStatusWidth), 1439); // the bar's end is 23:59
			nHourOfDay = nTotalMinute / 60;
			nMinute = nTotalMinute % 60;
			nSecond = 0;
			updateDisplay();
			break;

		case MotionEvent.ACTION_UP:
			break;
		}

		return true;
	}

	private void checkUserAuthority() {
		TimerTask tTask = new TimerTask() {
			public void run() {
				// Runs on the timer thread; only AUTHENTICATION_ERR acts, other failure codes are
				// ignored, and the next run checks again.
				int returnValue = connCtrl.checkConnection(conn, ConnectController.SEARCH_AUTHORITY);
				if (returnValue != ConnectController.SUCCESS_TO_CONNECT) {
		    		switch (returnValue) {
		    		case ConnectController.AUTHENTICATION_ERR:
		    			timer.cancel();
		    			// The dialog must be shown on the UI thread, so the request goes through
		    			// mHandler instead of calling showDialog here.
		    			mHandler.sendMessage(Message.obtain(mHandler, PERMISSION_DIALOG));
		    			break;
		    		}		    		
		    	}
			}
		};
		
		// First check after half a second, then every ten seconds until the timer is cancelled.
		timer.schedule(tTask, 500, 10000);    				
	}
	
	public Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DISCONNECT_DIALOG:
				showDialog(DISCONNECT_DIALOG);
				break;
			case PERMISSION_DIALOG:
				showDialog(PERMISSION_DIALOG);
				break;
			}
		}
	};
}
