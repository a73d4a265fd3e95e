/*
 * Takes a ConnectingInfo from the starting intent, checks the DVR connection on a background
 * thread, then opens LiveViewOverlay on success or shows a toast and finishes on failure. onResume
 * either starts the check at once, first asks for ID and password in a dialog, or gives up.
 * ConnectThread stores its result in resultChkConn and posts an empty message to handler, which
 * closes the progress dialog on the UI thread and passes the stored result to connect(conn, int).
 * The activity finishes itself in onPause, so a result that arrives after the screen is left is
 * dropped by the handler.
 */
package com.samsung.smartviewer.light.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.dorvero.bigbrother.common.ConnectingInfo;
import com.dorvero.bigbrother.common.ITX;
import com.dorvero.bigbrother.controllers.ConnectController;
import com.dorvero.bigbrother.util.ITXNative;

/** Activity that logs in to a DVR and opens the live view **/
public class Login extends Activity {
    /**
     * Copies of the fields of conn made by initVars; the dialog texts and each rebuilt
     * ConnectingInfo are built from these, not from conn.
     */
    private long rowId;
    private String dvrServerName, url, userId, userPw;
    private int httpPort, rtspPort;
    /**
     * The info the check runs against; the OK button replaces it with one holding the typed
     * credentials, and ConnectThread reads it off the UI thread.
     */
    ConnectingInfo conn;
    ConnectController connCtrl;
    private static final int CONNECTING_PROGRESS_DIALOG = 0;
    private static final int LOG_IN_DIALOG = 1;
    /**
     * Written by ConnectThread just before it posts to handler, then read by handler.
     */
    private int resultChkConn;
    
    /**
     * Created while the activity is constructed on the UI thread, so the message from
     * ConnectThread is handled there.
     */
    final Handler handler = new Handler() {
        @Override public void handleMessage(Message msg) {
            // A screen left during the check (onPause finishes it) has no dialog and goes nowhere.
            if (isFinishing()) {
                return;
            }
            // Removing the dialog as well as dismissing it makes the next showDialog build a new
            // one, with the current server name and URL in its message.
            dismissDialog(CONNECTING_PROGRESS_DIALOG);
            removeDialog(CONNECTING_PROGRESS_DIALOG);
            // Back to UI thread
            connect(conn, resultChkConn);
        }
    };

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        // The caller must put a ConnectingInfo under "conn"; initVars reads from it straight away.
        conn = getIntent().getExtras().getParcelable("conn");
        connCtrl = ConnectController.getInstance(this);
        initVars(conn);
    }

    @Override protected void onResume() {
        super.onResume();
        // Valid info starts the check; otherwise an empty or missing ID or password opens the
        // credential dialog, and anything else ends with a toast.
        if(connCtrl.validateConnectingInfo(conn)) {
            // Try to connect 
            connect(conn);
        } else if(conn != null && conn.getUserId() == null || conn.getUserId().equals("") ||
                conn.getUserPw() == null || conn.getUserPw().equals("")) {
            // The dialog is filled with whatever ID and password conn already held.
            showDialog(LOG_IN_DIALOG);
        } else {
            Toast.makeText(this, "Fail to Connect.\nCheck the connecting infomation.",
                    Toast.LENGTH_SHORT).show();            
            finish();
        }
    }
    
    @Override protected void onPause() {
        super.onPause();
        // Finishing on pause keeps this screen off the back stack: starting LiveViewOverlay pauses
        // it, so Back from the live view does not return here.
        finish();
    }
    
    private void initVars(ConnectingInfo conn) {
        rowId = conn.getRowId();
        dvrServerName = conn.getDvrServerName();
        url = conn.getUrl();
        httpPort =  conn.getHttpPort();
        rtspPort =  conn.getRtspPort();
        userId = conn.getUserId();
        userPw = conn.getUserPw();
    }

    /**
     * Shows the progress dialog, then starts the check; the thread reads the conn field, so it
     * must be set before this call, as the OK button does.
     */
    private void connect(final ConnectingInfo conn) {
        showDialog(CONNECTING_PROGRESS_DIALOG);// runs on UI thread

        // Start lengthy operation in a background thread
        new ConnectThread(handler).start();
    }

    private void connect(ConnectingInfo conn, int nResult) {
    	Log.d("Try connect", "connect()");
        // Success opens the live view; each failure shows a toast and finishes. Any other value
        // does nothing, leaving the activity open with the progress dialog already closed.
        switch (nResult) {
            case ConnectController.SUCCESS_TO_CONNECT:
            	// A port of zero or less is replaced by the one the DVR reports in info.js
            	// (INFO_RTSPPORT). Only this local conn is rebuilt and passed on; the conn field
            	// keeps the old port.
            	if(conn.getRtspPort() <= 0) {
                    rtspPort = ITX.infoRTSPPort;
                    conn = new ConnectingInfo(rowId,
                            dvrServerName,
                            url,
                            httpPort,
                            rtspPort,
                            userId,
                            userPw);            		
            	}

            	// One decoder handle per DVR channel, stored by channel index; with infoDVRChannel
            	// 4, slots 0 to 3 are filled before the live view starts.
            	for(int i = 0; i < ITX.infoDVRChannel; i++) {
                    ITX.itxDecodeIndex[i] = ITXNative.itxDecodeInit();
            	}
            	
                Intent intent = new Intent();
                intent.setClass(getBaseContext(), LiveViewOverlay.class);
                // Carries conn, which may be the copy rebuilt above with the reported RTSP port.
                intent.putExtra("conn", conn);
                startActivity(intent);
                Log.d("SUCCESS_TO_CONNECT", "call LiveViewOverlay. rtspPort : " + rtspPort);
                break;
            case ConnectController.DEVICE_RESOURCE_FULL:
                // Device Resource Full 
                Toast.makeText(this, "Fail to Connect.\nDevice Resource Full.",
                        Toast.LENGTH_SHORT).show();                
                finish();
                break;
            case ConnectController.DEVICE_INTERNAL_ERR:
                // Device Internal Error
            	Toast.makeText(this, "Fail to Connect.\nDevice Internal Error.",
                        Toast.LENGTH_SHORT).show();                
                finish();
                break;
            case ConnectController.REQ_PARAMETER_ERR:
                // HTTP API Request Parameter Error
            	Toast.makeText(this, "Fail to Connect.\nHTTP API Request Parameter Error.",
                        Toast.LENGTH_SHORT).show();                
                finish();
                break;
            case ConnectController.AUTHENTICATION_ERR:
                // HTTP API Request Authentication Error
            	Toast.makeText(this, "Fail to Connect.\nHTTP API Request Authentication Error.",
                        Toast.LENGTH_SHORT).show();                
                finish();
                break;
            case ConnectController.FAIL_TO_CONNECT:
                // Other Errors
            	if(connCtrl.getResponseMsg() != null) {
                    Toast.makeText(this, "Fail to Connect.\n" + connCtrl.getResponseMsg(),
                            Toast.LENGTH_SHORT).show();                    
            	} else {
                    Toast.makeText(this, "Fail to Connect.\nCheck the connecting infomation.",
                    Toast.LENGTH_SHORT).show();            		
            	}
                finish();
                break;                
        }
    }

    /**
     * Each dialog is built once per id and reused until removeDialog, so its message shows the
     * fields as they were when it was first built.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        final EditText inputId;
        final EditText inputPw;
        switch(id) {
            case CONNECTING_PROGRESS_DIALOG:
                final ProgressDialog connectingProgressDialog = new ProgressDialog(Login.this);
                connectingProgressDialog.getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                        WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                connectingProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                connectingProgressDialog.setMessage("Connecting to " + dvrServerName +
                        ".\n(http://" + url + ":" + httpPort + ")\nPlease wait...");
                // Back cannot close the spinner while the check runs; only handler dismisses it.
                connectingProgressDialog.setCancelable(false);
                dialog = connectingProgressDialog;
                break;
            case LOG_IN_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                View dialogView = inflater.inflate(R.layout.login_dialog, null);
                inputId = (EditText) dialogView.findViewById(R.id.input_id);
                inputPw = (EditText) dialogView.findViewById(R.id.input_password);
                inputId.setText(userId);
                inputPw.setText(userPw);

                // OK saves the typed values into the fields and conn, then starts the check;
                // Cancel finishes the activity.
                dialog = new AlertDialog.Builder(Login.this)
                        .setIcon(R.drawable.alert_dialog_icon)
                        .setTitle("Input ID & Password")
                        .setView(dialogView)
                        .setMessage("Connect to " + dvrServerName + "\n(http://" + url + ":" + httpPort + ")")
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                /* Connect with the entered ID and password */
                                userId = inputId.getText().toString();
                                userPw = inputPw.getText().toString();
                                // The port fields are kept, and only the credentials come from the
                                // inputs.
                                conn = new ConnectingInfo(rowId, dvrServerName, url, httpPort, rtspPort, userId, userPw);
                                connect(conn);
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            	finish();
                            }
                        })
                        .setOnKeyListener(new DialogInterface.OnKeyListener() {
                            // Back finishes the activity, but returning false still lets the
                            // dialog handle the key as usual.
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                if(keyCode == KeyEvent.KEYCODE_BACK) {
                                    finish();
                                }
                                return false;
                            }
                        })
                        .create();
                break;
            default:
                dialog = null;
        }
        return dialog;
    }
    
    /**
     * Runs the blocking connection check off the UI thread; the message it sends carries no data,
     * since handler reads resultChkConn instead.
     */
    private class ConnectThread extends Thread {
        Handler mHandler;
        
        ConnectThread(Handler h) {
            mHandler = h; 
        }
        
        public void run() {
            resultChkConn = connCtrl.checkConnection(conn, ConnectController.REMOTE_AUTHORITY);
            
            // The result is stored before the message is sent, so the handler always sees the
            // value from this check.
            Message msg = mHandler.obtainMessage();
            mHandler.sendMessage(msg);
        }
    }
}
