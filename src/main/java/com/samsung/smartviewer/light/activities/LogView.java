/*
 * Queries a device's event log for a chosen set of event types and a start/end date-time range,
 * then lists the results. A tapped entry opens playback at that entry's time. The range lives in
 * cal1 and cal2, which the picker dialogs edit and the text views show. logItemList backs the list
 * adapter and is refilled in place by getLogData, which also snapshots the query into
 * instanceState so playback can hand it back for a rerun. onResume wires the views, starts a
 * periodic permission check on a Timer thread that reports failures through mHandler, and either
 * restores the previous query or defaults to today from midnight to now.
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
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.dorvero.bigbrother.common.ConnectingInfo;
import com.dorvero.bigbrother.common.ITX;
import com.dorvero.bigbrother.common.LogItem;
import com.dorvero.bigbrother.controllers.ConnectController;
import com.dorvero.bigbrother.controllers.SearchController;
import com.dorvero.bigbrother.views.LogListAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class LogView extends Activity {

	// Dialog variable
	public static final int DATE1_DIALOG_ID = 0;
	public static final int DATE2_DIALOG_ID = 1;
	public static final int TIME1_DIALOG_ID = 2;
	public static final int TIME2_DIALOG_ID = 3;
	
    /**
     * Negative ids keep these two alert dialogs apart from the picker ids 0 to 3, because the same
     * numbers serve both as Message.what values and as showDialog ids in onCreateDialog.
     */
    private static final int PERMISSION_DIALOG = -4;
	private static final int DISCONNECT_DIALOG = -5;
	
	/**
	 * Comes from the "conn" intent extra; it supplies the search URL, port and credentials and is
	 * forwarded to every activity this screen launches.
	 */
	ConnectingInfo conn;
	private ImageView btnLiveView;		// Top side Menu
	private ImageView btnSearch;		// Top side Menu

	/**
	 * 0 means the activity is being left by a route that did not set it, so onPause restarts the
	 * package; every in-app navigation sets it to 1 first.
	 */
	int chkPause;
	
	ActivityManager am;
	ConnectController connCtrl;
	/**
	 * Shared by the permission-check task and onPause; whichever cancels it first stops all
	 * further checks.
	 */
	Timer timer = new Timer();
	
	private ListView mLogList;				// Log List View
	private LogListAdapter logAdapter;		// Log List Adapter
	/**
	 * Cleared and refilled in place rather than replaced, so the adapter built in onResume keeps
	 * the same list; notifyDataSetChanged must follow each change.
	 */
	private ArrayList<LogItem> logItemList = new ArrayList<LogItem>();		// Log Item List
	
	private CheckBox mAlarm;
	private CheckBox mMotion;
	private CheckBox mRecord;
	private CheckBox mEtc;
	
	private TextView mDateDisplay1;
	private TextView mDateDisplay2;
	private TextView mTimeDisplay1;
	private TextView mTimeDisplay2;
	/**
	 * Start (cal1) and end (cal2) of the search range; getLogData sends their instants as whole
	 * epoch seconds.
	 */
	private Calendar cal1 = new GregorianCalendar();
	private Calendar cal2 = new GregorianCalendar();
	
	/**
	 * Snapshot of the last query; it arrives as an intent extra when returning from playback, is
	 * rebuilt on each search and is passed on to playback.
	 */
	private Bundle instanceState;

	// Shows the permission / disconnect dialogs on the UI thread
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DISCONNECT_DIALOG:
				showDialog(DISCONNECT_DIALOG);
				break;
			case PERMISSION_DIALOG:
				showDialog(PERMISSION_DIALOG);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Screen Keep on
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.log_view);

		// Callers must supply extras with "conn"; "instanceState" is absent on a first visit, and
		// that null makes onResume choose the default range.
		Bundle b = getIntent().getExtras();
		conn = (ConnectingInfo) b.getParcelable("conn");
		instanceState = b.getBundle("instanceState");
		
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();

		connCtrl = ConnectController.getInstance(this);
		
		// Check authority status periodically...
		checkUserAuthority();
		
		btnLiveView = (ImageView) findViewById(R.id.title_btn_liveview);
		btnSearch = (ImageView) findViewById(R.id.title_btn_search);
		
        btnLiveView.setOnClickListener(clickListener);		// Top side Menu
        btnSearch.setOnClickListener(clickListener);		// Top side Menu
        
		//// Dialog
		mDateDisplay1 = (TextView) findViewById(R.id.log_view_date1);
		mDateDisplay2 = (TextView) findViewById(R.id.log_view_date2);
		mTimeDisplay1 = (TextView) findViewById(R.id.log_view_time1);
		mTimeDisplay2 = (TextView) findViewById(R.id.log_view_time2);
		
		mDateDisplay1.setOnClickListener(clickListener);
		mDateDisplay2.setOnClickListener(clickListener);
		mTimeDisplay1.setOnClickListener(clickListener);
		mTimeDisplay2.setOnClickListener(clickListener);
		
		mAlarm = (CheckBox) findViewById(R.id.log_view_check_alarm);
		mMotion = (CheckBox) findViewById(R.id.log_view_check_motion);
		mRecord = (CheckBox) findViewById(R.id.log_view_check_record);
		mEtc = (CheckBox) findViewById(R.id.log_view_check_etc);
		
		mLogList = (ListView) findViewById(R.id.log_view_log_list);
		logAdapter = new LogListAdapter(this, R.layout.log_view_log_list, logItemList);
        mLogList.setAdapter(logAdapter);
        mLogList.setOnItemClickListener(itemClickListener);
            
        chkPause = 0;
		am = (ActivityManager) getSystemService(Activity.ACTIVITY_SERVICE);
		
		// Called before the default range below is derived from ITX.curr_gmttime.
		connCtrl.isSetCurrGMTTime(conn);
		
		TimeZone tz;
		// Integer.MIN_VALUE marks that no zone index is set, so the device's default zone is used;
		// any other value indexes the zone names in ITX.GMT_TIME.
		if (ITX.infoTimeZone != Integer.MIN_VALUE) {
			tz = TimeZone.getTimeZone(ITX.GMT_TIME[ITX.infoTimeZone]);
		} else {
			tz = TimeZone.getDefault();
		}

		// setTimeInMillis comes before setTimeZone here, so the saved instant is kept and only the
		// displayed fields are recomputed in the zone. The search is rerun so the list matches the
		// query the user had before playback.
		if (instanceState != null) {
			mAlarm.setChecked(instanceState.getBoolean("mAlarmIsChecked"));
			mMotion.setChecked(instanceState.getBoolean("mMotionIsChecked"));
			mRecord.setChecked(instanceState.getBoolean("mContinuousIsChecked"));
			mEtc.setChecked(instanceState.getBoolean("mEtcIsChecked"));
			cal1.setTimeInMillis(instanceState.getLong("startTimeInMills"));
			cal1.setTimeZone(tz);
			cal2.setTimeInMillis(instanceState.getLong("endTimeInMills"));
			cal2.setTimeZone(tz);

			getLogData();
		} else {
			mAlarm.setChecked(false);
			mMotion.setChecked(false);
			mRecord.setChecked(false);
			mEtc.setChecked(false);
	
			// The zone is set before the time, so zeroing the hour, minute and second gives
			// midnight in that zone. For example, 14:35:20 there gives a start of 00:00:00 the
			// same day and an end of 14:35:20. Milliseconds are left as they were, but
			// getUnixTimestamp drops them.
			cal1.setTimeZone(tz);
			cal1.setTimeInMillis(ITX.curr_gmttime * 1000L);
			cal1.set(Calendar.HOUR_OF_DAY, 0);
			cal1.set(Calendar.MINUTE, 0);
			cal1.set(Calendar.SECOND, 0);

			cal2.setTimeZone(tz);
			cal2.setTimeInMillis(ITX.curr_gmttime * 1000L);
		}
		
		initDateTimeDisplay();
		
	} // End of onResume()
	
	
	// Execute when the activity enters the *Paused* state
	@Override
	protected void onPause() {
		// The activity always finishes on pause, so each return to this screen builds a new
		// instance that reads its intent extras again.
		this.timer.cancel();
		
		if(chkPause == 0)	// Restart the app
			this.am.restartPackage(getPackageName());
		this.finish();
		
		super.onPause();
	}
	
	@Override
	public void onBackPressed() {
		// Does not call super; it goes to live view instead, and sets the flag so onPause skips
		// the restart.
		chkPause = 1;
		Intent intent = new Intent();
		intent.setClass(getBaseContext(), LiveViewOverlay.class);
		intent.putExtra("conn", conn);
		startActivity(intent);
	}
	
	/**
	 * Calendar.MONTH is zero-based, hence the +1. For example, 5 March 2021 at 9:07 shows as
	 * "2021/03/05" and "09:07:00".
	 */
	private void initDateTimeDisplay() {
		mDateDisplay1.setText( new StringBuilder().append(cal1.get(Calendar.YEAR))
				.append("/").append(pad(cal1.get(Calendar.MONTH)+1))
				.append("/").append(pad(cal1.get(Calendar.DAY_OF_MONTH))));
		
		mDateDisplay2.setText( new StringBuilder().append(cal2.get(Calendar.YEAR))
				.append("/").append(pad(cal2.get(Calendar.MONTH)+1))
				.append("/").append(pad(cal2.get(Calendar.DAY_OF_MONTH))));
		
        mTimeDisplay1.setText(new StringBuilder()
        		.append(pad(cal1.get(Calendar.HOUR_OF_DAY))).append(":")
        		.append(pad(cal1.get(Calendar.MINUTE))).append(":")
        		.append(pad(cal1.get(Calendar.SECOND))));
        
        mTimeDisplay2.setText(new StringBuilder()
        		.append(pad(cal2.get(Calendar.HOUR_OF_DAY))).append(":")
        		.append(pad(cal2.get(Calendar.MINUTE))).append(":")
        		.append(pad(cal2.get(Calendar.SECOND))));
	}
	
	// Check user authority status periodically...
	private void checkUserAuthority() {
	    TimerTask tTask = new TimerTask() {
	        public void run() {
	        	// Runs on the Timer thread every tick; only a non-success result acts.
	        	int returnValue = connCtrl.checkConnection(conn, ConnectController.SEARCH_AUTHORITY);
        		if(returnValue != ConnectController.SUCCESS_TO_CONNECT) {
        			// An authentication error leads to the permission dialog. Any other failure is
        			// treated as a lost connection.
        			if(returnValue == ConnectController.AUTHENTICATION_ERR) {	// auth error...
        		        // Cancelling before posting stops later ticks, so a failure raises exactly
        		        // one dialog.
        		        timer.cancel();
        		        mHandler.sendMessage(Message.obtain(mHandler, PERMISSION_DIALOG));
        			} else {				// etc error...
        		        timer.cancel();
        		        mHandler.sendMessage(Message.obtain(mHandler, DISCONNECT_DIALOG));
        			}
        		}
	        }
	    };
	    // First check after 0.5 sec. and following check 10 sec. interval
		timer.schedule(tTask, 500, 10000);
	}
	
	// Get All Log Data
	private synchronized void getLogData() {
		btnSearch.setEnabled(false);
	
		// Built before the request, so playback receives the exact query that produced the list
		// being shown.
		instanceState = new Bundle();
		instanceState.putBoolean("mAlarmIsChecked", mAlarm.isChecked());
		instanceState.putBoolean("mMotionIsChecked", mMotion.isChecked());
		instanceState.putBoolean("mContinuousIsChecked", mRecord.isChecked());
		instanceState.putBoolean("mEtcIsChecked", mEtc.isChecked());
		instanceState.putLong("startTimeInMills", cal1.getTimeInMillis());
		instanceState.putLong("endTimeInMills", cal2.getTimeInMillis());

		SearchController searchCtrl = new SearchController();

		String url = conn.getUrl();
		int port = conn.getHttpPort();
		String id = conn.getUserId();
		String pw = conn.getUserPw();
		// Each flag is 1 only when its box is checked. The "etc" box turns on four event types
		// together, and with no box checked all seven flags are sent as 0.
		int alarmevent=0, motionevent=0, recordevent=0, setupevent=0, smartevent=0, systemevent=0, vlossevent=0;
		if (mAlarm.isChecked()) {
			alarmevent=1;
		}
		if (mMotion.isChecked()) {
			motionevent=1;
		}
		if (mRecord.isChecked()) {
			recordevent=1;
		}
		if (mEtc.isChecked()) {
			setupevent=1;
			smartevent=1;
			systemevent=1;
			vlossevent=1;
		}
		
		// Whole seconds are sent with zero millisecond parts, so any milliseconds in the calendars
		// are dropped.
		long start_time = getUnixTimestamp(cal1);
		int start_time_msec = 0;
		long end_time = getUnixTimestamp(cal2);
		int end_time_msec = 0;
		int logsort = 1;
		
		Map<String, String> map = searchCtrl.searchEventLog(url, port, id, pw,
				alarmevent, motionevent, recordevent, setupevent, smartevent, systemevent, vlossevent,
				start_time, start_time_msec, end_time, end_time_msec, logsort);
		
		// The controller turns the response map into a status code, and each code below has its
		// own message.
		int returnValue = connCtrl.checkResponse(map);	// Error code check
		if (returnValue == ConnectController.SUCCESS_TO_CONNECT) {
			// Entries are keyed "date0"/"log0" through "date{n-1}"/"log{n-1}", where n is
			// result_count.
			int nResCnt = Integer.valueOf(map.get("result_count"));		// Result count
						
			if (nResCnt == 0) {			// No log data
				logItemList.clear();
				runOnUiThread( this.updateLogDisplay );
				Toast.makeText(this, "There is not available log data.", Toast.LENGTH_SHORT).show();
			
			} else {					// Exist log data
				logItemList.clear();
				
				for ( int i = 0; i < nResCnt; i++ ) {
					// Get each log data
					long milliseconds = (long)(Double.parseDouble(map.get("date"+i)) * 1000);
					String logData = map.get("log"+i);
					
					// Items are numbered from 1, and the display zone follows the same rule as in
					// onResume.
					LogItem logItem = new LogItem(i+1, milliseconds, ITX.infoTimeZone != Integer.MIN_VALUE
							? TimeZone.getTimeZone(ITX.GMT_TIME[ITX.infoTimeZone]) : TimeZone.getDefault(), logData);
	
					// Add one log data to list
					logItemList.add(logItem);
					
					// On the UI thread runOnUiThread runs the refresh at once, so the adapter is
					// notified after each item is added.
					runOnUiThread( this.updateLogDisplay );
				}
			}
			
		} else if (returnValue == ConnectController.DEVICE_RESOURCE_FULL) {
			// Each failure branch logs the raw return_code, shows a toast and empties the list so
			// results from an earlier search are not left on screen.
			Log.d(getClass().getSimpleName(), "Search Eventlog : " + map.get("return_code"));
    		Toast.makeText(this, "Device Resource Full", Toast.LENGTH_SHORT).show();
			logItemList.clear();
			runOnUiThread( this.updateLogDisplay );
			
		} else if (returnValue == ConnectController.DEVICE_INTERNAL_ERR) {
			Log.d(getClass().getSimpleName(), "Search Eventlog : " + map.get("return_code"));
    		Toast.makeText(this, "Device Internal Error", Toast.LENGTH_SHORT).show();
			logItemList.clear();
			runOnUiThread( this.updateLogDisplay );
			
		} else if (returnValue == ConnectController.REQ_PARAMETER_ERR) {
			Log.d(getClass().getSimpleName(), "Search Eventlog : " + map.get("return_code"));
    		Toast.makeText(this, "HTTP API Request Parameter Error", Toast.LENGTH_SHORT).show();
			logItemList.clear();
			runOnUiThread( this.updateLogDisplay );
			
		} else if (returnValue == ConnectController.AUTHENTICATION_ERR) {
			Log.d(getClass().getSimpleName(), "Search Eventlog : " + map.get("return_code"));
    		Toast.makeText(this, "HTTP API Request Authentication Error", Toast.LENGTH_SHORT).show();
			logItemList.clear();
			runOnUiThread( this.updateLogDisplay );
			
		} else if (returnValue == ConnectController.FAIL_TO_CONNECT) {
			Log.d(getClass().getSimpleName(), "Search Eventlog : " + map.get("return_code"));
    		Toast.makeText(this, "Fail to connect DVR Server", Toast.LENGTH_SHORT).show();
			logItemList.clear();
			runOnUiThread( this.updateLogDisplay );
			
		} else {
			Log.d(getClass().getSimpleName(), "Search Eventlog : " + map.get("return_code"));
    		Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show();
			logItemList.clear();
			runOnUiThread( this.updateLogDisplay );
		}
		
		btnSearch.setEnabled(true);
		
	}

	
	// Convert Calendar to UnixTimpstamp
	private long getUnixTimestamp(Calendar cal) {
		long nUnixTimestamp = 0;
		
		if (cal != null) {
			nUnixTimestamp = cal.getTimeInMillis() / 1000;
		}
		
		return nUnixTimestamp;
	}
	
	// Log item click listener
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		// Only entries whose getCh() is non-null lead to playback, and that string must parse as a
		// decimal channel number.
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			// Move to Playback
			long milliseconds = logItemList.get(position).getMilliseconds();
			String strCh = logItemList.get(position).getCh();
			
			if (strCh != null) {
				
				Calendar cal = new GregorianCalendar();
				cal.setTimeInMillis(milliseconds);
				// Changing the zone does not move the instant, so ITX.start_time and "selTime"
				// describe the same moment. "back" 2 and the query snapshot go with it so playback
				// can return to this screen and rerun the search.
				cal.setTimeZone( TimeZone.getTimeZone("GMT") );
				ITX.start_time = getUnixTimestamp(cal);
				
				chkPause = 1;
				Intent intent = new Intent();
				intent.setClass(getBaseContext(), PlaybackOverlay.class);
				intent.putExtra("conn", conn);
				intent.putExtra("selTime", cal.getTimeInMillis());
				intent.putExtra("chId", Integer.parseInt(strCh));
				intent.putExtra("back", 2);
				intent.putExtra("instanceState", instanceState);
				startActivity(intent);              
			}

		}
	};
	
	// Update log display
	private Runnable updateLogDisplay = new Runnable() {
		// Tells the adapter that logItemList changed so the ListView redraws.
		public void run() {
			logAdapter.notifyDataSetChanged();
		}
	};
	
	
	/**
	 * One listener serves both title buttons and the four range fields, dispatching on the view
	 * id.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			switch(v.getId()) {
			
			 case R.id.title_btn_liveview:	// Top side Menu
				 
				chkPause = 1;
				Intent intent = new Intent();
				intent.setClass(getBaseContext(), LiveViewOverlay.class);
				intent.putExtra("conn", conn);
				startActivity(intent);
				
				break;
				
			case R.id.title_btn_search:		// Top side Menu
				// The search runs synchronously in the click handler.
				getLogData();
				break;
				
			case R.id.log_view_date1:
				// Activity.showDialog calls onCreateDialog only the first time an id is shown;
				// later shows reuse the dialog built then.
				showDialog(DATE1_DIALOG_ID);
				break;
				
			case R.id.log_view_time1:
				showDialog(TIME1_DIALOG_ID);
				break;
				
			case R.id.log_view_date2:
				showDialog(DATE2_DIALOG_ID);
				break;
				
			case R.id.log_view_time2:
				showDialog(TIME2_DIALOG_ID);
				break;
			}
			
		}
	};
	
	private DatePickerDialog.OnDateSetListener mDateSetListener1 =
        new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, 
                                  int monthOfYear, int dayOfMonth) {
            	// Only the date fields change; the time of day already in cal1 is kept.
            	cal1.set(Calendar.YEAR, year);
            	cal1.set(Calendar.MONTH, monthOfYear);
            	cal1.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            	
                updateDisplay(mDateDisplay1);
            }
        };
        
    private DatePickerDialog.OnDateSetListener mDateSetListener2 =
        new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, 
                                  int monthOfYear, int dayOfMonth) {
            	cal2.set(Calendar.YEAR, year);
            	cal2.set(Calendar.MONTH, monthOfYear);
            	cal2.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                
                updateDisplay(mDateDisplay2);
            }
        };
        
    private TimePickerDialog.OnTimeSetListener mTimeSetListener1 =
        new TimePickerDialog.OnTimeSetListener() {
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            	// Seconds are zeroed because the picker offers only hours and minutes, so the
            	// display always ends in ":00".
            	cal1.set(Calendar.HOUR_OF_DAY, hourOfDay);
            	cal1.set(Calendar.MINUTE, minute);
            	cal1.set(Calendar.SECOND, 0);
                
                updateDisplay(mTimeDisplay1);
            }
        };
        
    private TimePickerDialog.OnTimeSetListener mTimeSetListener2 =
        new TimePickerDialog.OnTimeSetListener() {
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            	cal2.set(Calendar.HOUR_OF_DAY, hourOfDay);
            	cal2.set(Calendar.MINUTE, minute);
            	cal2.set(Calendar.SECOND, 0);
                
                updateDisplay(mTimeDisplay2);
            }
        };
	
	/**
	 * Refreshes only the field whose id matches v; a view with any other id changes nothing.
	 */
	private void updateDisplay(View v) {
		switch(v.getId()) {
		case R.id.log_view_date1:
			mDateDisplay1.setText( new StringBuilder().append(cal1.get(Calendar.YEAR))
					.append("/").append(pad(cal1.get(Calendar.MONTH)+1))
					.append("/").append(pad(cal1.get(Calendar.DAY_OF_MONTH))));
			break;
			
		case R.id.log_view_time1:
			mTimeDisplay1.setText(new StringBuilder()
					.append(pad(cal1.get(Calendar.HOUR_OF_DAY))).append(":")
					.append(pad(cal1.get(Calendar.MINUTE))).append(":")
					.append(pad(cal1.get(Calendar.SECOND))));
			break;
			
		case R.id.log_view_date2:
			mDateDisplay2.setText( new StringBuilder().append(cal2.get(Calendar.YEAR))
					.append("/").append(pad(cal2.get(Calendar.MONTH)+1))
					.append("/").append(pad(cal2.get(Calendar.DAY_OF_MONTH))));
			break;
			
		case R.id.log_view_time2:
			mTimeDisplay2.setText(new StringBuilder()
					.append(pad(cal2.get(Calendar.HOUR_OF_DAY))).append(":")
					.append(pad(cal2.get(Calendar.MINUTE))).append(":")
					.append(pad(cal2.get(Calendar.SECOND))));
			break;
		}
	}
	
	private String pad(int c) {
		// Pads single digits to two places: 7 gives "07", while 12 and a four-digit year pass
		// through unchanged.
		return (c>=10) ? String.valueOf(c) : "0"+String.valueOf(c);
	}
    
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch(id) {
		case DATE1_DIALOG_ID:
			dialog = new DatePickerDialog(this, mDateSetListener1, cal1.get(Calendar.YEAR), cal1.get(Calendar.MONTH), cal1.get(Calendar.DAY_OF_MONTH));
			break;
		case TIME1_DIALOG_ID:
			dialog = new TimePickerDialog(this, mTimeSetListener1, cal1.get(Calendar.HOUR_OF_DAY), cal1.get(Calendar.MINUTE), false);
			break;
		case DATE2_DIALOG_ID:
			dialog = new DatePickerDialog(this, mDateSetListener2, cal2.get(Calendar.YEAR), cal2.get(Calendar.MONTH), cal2.get(Calendar.DAY_OF_MONTH));
			break;
		case TIME2_DIALOG_ID:
			dialog = new TimePickerDialog(this, mTimeSetListener2, cal2.get(Calendar.HOUR_OF_DAY), cal2.get(Calendar.MINUTE), false);
			break;
			
		case PERMISSION_DIALOG:	
			dialog = displayAlertDialog(this, 
	    			"No permission" , 
	    			"User authority setting has been changed by administrator." );
	    	break;
	    	
		case DISCONNECT_DIALOG:
			dialog = displayAlertDialog(this, 
	    			"Connection lost", 
	    			"Unable to connect to the server at this time.\nPlease try again in a little while." );
	    	break;
		}
		
		return dialog;
	}
	
	// Display Alert Dialog
    public Dialog displayAlertDialog(Context context, String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);  
		builder.setIcon(R.drawable.alert_dialog_icon);  
		builder.setTitle(title);  
		builder.setMessage(message);  
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {  
			@Override  
			public void onClick(DialogInterface dialog, int whichButton){
				chkPause = 1;
				Intent intent = new Intent();
				if (ITX.loginGroup == null)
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
    } // End of displayAlertDialog()
	
}
