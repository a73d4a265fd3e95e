/*
 * Edits one stored DVR connection chosen by the long _id extra and writes the changes back through
 * DbAdapter. Each onResume reads the extra, looks the views up, fills the form from the stored row
 * with init and installs the button listeners. Save copies the form the same way as adding does,
 * then validates and updates row mRowId before finishing with RESULT_OK; Cancel finishes with
 * RESULT_CANCELED. exDvrServerName, set by init, lets the row keep its own name in the duplicate
 * check.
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

public class EditConnection extends Activity {
	
	DbAdapter da = new DbAdapter(this);
	
	private long mRowId;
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
	private String exDvrServerName;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
	    super.onCreate(savedInstanceState);
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    
	    setContentView(R.layout.edit_connection);
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		// Requires the _id extra as put by ConnectionList; without any extras, getExtras returns
		// null and this line throws.
		mRowId = getIntent().getExtras().getLong("_id");
		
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
	    
	    da.open();
	    // Since this runs on every resume, returning to the screen reloads the stored values into
	    // the form.
	    init(da); // da 객체로 텍스트 창 초기화
	    da.close();
	    
	    btnSave.setOnClickListener(new View.OnClickListener(){
	    	public void onClick(View v) {
	    		
	    		dvrServerName = mDvrServerName.getText().toString();
	    		url = mUrl.getText().toString();
	    		if (mHttpPort.getText().toString().equals(""))
	    			httpPort = Integer.MIN_VALUE;
	    		else
	    			httpPort = Validator.stringToInt(mHttpPort.getText().toString());
	    		if (mRtspPort.getText().toString().equals(""))
	    			rtspPort = Integer.MIN_VALUE;
	    		else
	    			rtspPort = Validator.stringToInt(mRtspPort.getText().toString());
	    		// Reset on each click, so unticking a checkbox and saving writes null for that
	    		// credential.
	    		userId = null;
	    		userPw = null;
	    		if(mSaveId.isChecked())
	    			userId = mUserId.getText().toString();
	    		if(mSavePw.isChecked())
	    			userPw = mUserPw.getText().toString();

				/* DB값 처리 */
				if (isValidated(dvrServerName, url, httpPort, rtspPort, userId, userPw)) {
					da.open();
					da.updateConnectingInfo(mRowId, dvrServerName, url, httpPort, rtspPort, userId, userPw);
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
	 * Copies the stored row into the fields and the form. Blank text values are not written, and a
	 * port of 0 or less empties its field. For a stored http_port of 0 the field shows empty, and
	 * saving it unchanged turns it into Integer.MIN_VALUE and fails with 'Input HTTP Port.'
	 */
	private void init(DbAdapter da){
		Cursor c = da.fetchConnectingInfo(mRowId);
		
		/* DB 내용을 form으로 내려주는 부분 */
		if (c != null && c.getCount() > 0){
			dvrServerName = c.getString(c.getColumnIndexOrThrow("dvr_server_name"));
			// Keeps the name as loaded, so isValidated can tell a kept name from a new one.
			exDvrServerName = dvrServerName;
			url = c.getString(c.getColumnIndexOrThrow("url"));
			httpPort = c.getInt(c.getColumnIndexOrThrow("http_port"));
			rtspPort = c.getInt(c.getColumnIndexOrThrow("rtsp_port"));
			userId = c.getString(c.getColumnIndexOrThrow("user_id"));
			userPw = c.getString(c.getColumnIndexOrThrow("user_pw"));
			
			if (!Validator.isBlankOrNull(dvrServerName))
				mDvrServerName.setText(dvrServerName);
			if (!Validator.isBlankOrNull(url))
				mUrl.setText(url);
			if (httpPort > 0)
				mHttpPort.setText(String.valueOf(httpPort));
			else
				mHttpPort.setText(null);
			if (rtspPort > 0)
				mRtspPort.setText(String.valueOf(rtspPort));
			else
				mRtspPort.setText(null);
			// Ticks a checkbox only for a stored non-blank value and never unticks it here, so an
			// empty credential leaves the checkbox as it was.
			if (!Validator.isBlankOrNull(userId)){
				mUserId.setText(userId);
				mSaveId.setChecked(true);
			}
			if (!Validator.isBlankOrNull(userPw)){
				mUserPw.setText(userPw);
				mSavePw.setChecked(true);
			}
		}
		
		c.close();
	}
	
	/**
	 * Uses the same order of checks as when adding, except for the duplicate-name check.
	 */
	private boolean isValidated(String dvrServerName, String url, int httpPort, int rtspPort, String userId, String userPw){
		
		boolean ret = true;
		Cursor mCursor;
		
		da.open();
		mCursor = da.fetchConnectingInfo(dvrServerName);
		da.close();

		/* server name check */
		if (Validator.isBlankOrNull(dvrServerName)) {
			Toast.makeText(this, "Input DVR Server Name.", Toast.LENGTH_SHORT)
					.show();
			ret = false;
		}
		
		/* name different, name double check */
		else if (!dvrServerName.equals(exDvrServerName)
				&& mCursor.getCount() != 0) {
			Toast.makeText(this, "'" + dvrServerName + "' is already exist.",
					Toast.LENGTH_SHORT).show();
			ret = false;
		}
		
		/* url check */
		else if (Validator.isBlankOrNull(url)) {
			Toast.makeText(this, "Input URL address.", Toast.LENGTH_SHORT)
					.show();
			ret = false;
		}

		/* http port check*/
		else if (httpPort < 0) {
			Toast.makeText(this, "Input HTTP Port.", Toast.LENGTH_SHORT).show();
			ret = false;
		} else if (httpPort > 65535) {
			Toast.makeText(this, httpPort + " is not available HTTP Port.",
					Toast.LENGTH_SHORT).show();
			ret = false;
		}
		
		/* rtsp port check */
		else if (rtspPort < 0) {
			Toast.makeText(this, "Input RTSP Port.", Toast.LENGTH_SHORT).show();
			ret = false;
		} else if (rtspPort > 65535) {
			Toast.makeText(this, rtspPort + " is not available RTSP Port.",
					Toast.LENGTH_SHORT).show();
			ret = false;
		}
		
		/* id password check */
		else if (!Validator.isBlankOrNull(userId)
				&& Validator.isBlankOrNull(userPw)) {
			// TODO: 사용자 ID는 존재하고 패스워드는 없을때의 처리 루틴 생각...
		}
		
		mCursor.close();
		return ret;
	}
	
}
