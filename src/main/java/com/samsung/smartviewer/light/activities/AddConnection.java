/*
 * Collects a new DVR connection entry from a form, checks it and stores it through DbAdapter, then
 * finishes with RESULT_OK; Cancel finishes with RESULT_CANCELED. onResume looks the views up and
 * installs the button listeners. The save listener copies the form into fields, turns blank ports
 * into Integer.MIN_VALUE and passes everything to isValidated before inserting. The ID and
 * password are stored only when their checkboxes are ticked, otherwise null.
 */
package com.samsung.smartviewer.light.activities;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.dorvero.bigbrother.common.DbAdapter;
import com.dorvero.bigbrother.common.Validator;

public class AddConnection extends Activity {
	
	/**
	 * Each use opens the adapter and closes it straight after, so no database connection stays
	 * open between clicks.
	 */
	private DbAdapter da = new DbAdapter(this);
	
	private EditText mDvrServerName;
	private EditText mUrl;
	private EditText mHttpPort;
	private EditText mRtspPort;
	private EditText mUserId;
	private EditText mUserPw;
	private CheckBox mSaveId;
	private CheckBox mSavePw;
	
	private String dvrServerName;
	private String url;
	private int httpPort;
	private int rtspPort;
	private String userId;
	private String userPw;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setContentView(R.layout.add_connection);
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		
		mDvrServerName = (EditText) findViewById(R.id.dvr_server_name);
		mUrl = (EditText) findViewById(R.id.url);
		mHttpPort = (EditText) findViewById(R.id.http_port);
		mRtspPort = (EditText) findViewById(R.id.rtsp_port);
		mUserId = (EditText) findViewById(R.id.user_id);
		mUserPw = (EditText) findViewById(R.id.user_pw);
		mSaveId = (CheckBox) findViewById(R.id.save_id);
		mSavePw = (CheckBox) findViewById(R.id.save_pw);
		Button btnSave = (Button) findViewById(R.id.save);
		Button btnCancel = (Button) findViewById(R.id.cancel);
		
		btnSave.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				
				dvrServerName = mDvrServerName.getText().toString();
				url = mUrl.getText().toString();
				// An empty field, or one too long for an int, becomes Integer.MIN_VALUE so the
				// "< 0" check in isValidated reports it as missing.
				if (mHttpPort.getText().toString().equals(""))
					httpPort = Integer.MIN_VALUE;
				else
					httpPort = Validator.stringToInt(mHttpPort.getText().toString());
				if (mRtspPort.getText().toString().equals(""))
					rtspPort = Integer.MIN_VALUE;
				else
					rtspPort = Validator.stringToInt(mRtspPort.getText().toString());
				// Reset to null on each click, so an unticked checkbox stores no credential even
				// if an earlier click set one.
				userId = null;
				userPw = null;
				if(mSaveId.isChecked())
					userId = mUserId.getText().toString();
				if(mSavePw.isChecked())
					userPw = mUserPw.getText().toString();
				
				/* DB 접속 후 등록 처리 */
				if(isValidated(dvrServerName,url, httpPort, rtspPort, userId, userPw)){
					// Runs only after isValidated has passed, so the name is non-blank and not yet
					// stored, and both ports lie in 0 to 65535.
					da.open();
					da.addConnectingInfo(dvrServerName, url, httpPort, rtspPort, userId, userPw);
					da.close();

					setResult(RESULT_OK);
					finish();
				}
			}
		});
		
		btnCancel.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}
	
	/**
	 * Looks the name up first, then shows a toast for only the first failing check: blank name,
	 * existing name, blank URL, then each port below 0 or above 65535. For HTTP 80 and RTSP 70000
	 * the HTTP checks pass and the toast reads '70000 is not available RTSP Port.' A port of 0
	 * passes.
	 */
	private boolean isValidated(String dvrServerName, String url, int httpPort, int rtspPort, String userId, String userPw){
		
		boolean ret = true;
		Cursor mCursor;
		
		da.open();
		mCursor = da.fetchConnectingInfo(dvrServerName);
		da.close();
		
		if(Validator.isBlankOrNull(dvrServerName)){
			Toast.makeText(this, "Input DVR Server Name.", Toast.LENGTH_SHORT).show();
			ret = false;
		}else if(mCursor.getCount() != 0){
			Toast.makeText(this, "'" + dvrServerName + "' is already exist.", Toast.LENGTH_SHORT).show();
			ret = false;
		}else if(Validator.isBlankOrNull(url)){
			Toast.makeText(this, "Input URL address.", Toast.LENGTH_SHORT).show();
			ret = false;
		}else if(httpPort < 0){
			Toast.makeText(this, "Input HTTP Port.", Toast.LENGTH_SHORT).show();
			ret = false;
		}else if(httpPort > 65535){
			Toast.makeText(this, httpPort + " is not available HTTP Port.", Toast.LENGTH_SHORT).show();
			ret = false;
		}else if(rtspPort < 0){
			Toast.makeText(this, "Input RTSP Port.", Toast.LENGTH_SHORT).show();
			ret = false;
		}else if(rtspPort > 65535){
			Toast.makeText(this, rtspPort + " is not available RTSP Port.", Toast.LENGTH_SHORT).show();
			ret = false;
		}else if(!Validator.isBlankOrNull(userId) && Validator.isBlankOrNull(userPw)){
			// TODO: 사용자 ID는 존재하고 패스워드는 없을때의 처리 루틴 생각... 
		}
		
		// The cursor is closed on every path, whichever check failed.
		mCursor.close();
		return ret;
	}
}
