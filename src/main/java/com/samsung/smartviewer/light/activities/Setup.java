/*
 * Shows the server's camera setup web page inside a WebView, signing in with the stored connection
 * credentials. Each resume starts a timer that re-checks setup authority every ten seconds; when
 * authority is refused, the timer stops and mHandler shows a blocking dialog. That dialog's Ok
 * button, the back key and the live-view button all leave for another screen of the app. They set
 * chkPause first so that onPause does not restart the package. Leaving any other way cancels the
 * timer, restarts the package and finishes the activity.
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
import android.view.View;
import android.view.WindowManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.dorvero.bigbrother.common.ConnectingInfo;
import com.dorvero.bigbrother.common.ITX;
import com.dorvero.bigbrother.controllers.ConnectController;

import java.util.Timer;
import java.util.TimerTask;

public class Setup extends Activity {

	ConnectController connCtrl;
	private static final int PERMISSION_DIALOG = -4;
	private static final int DISCONNECT_DIALOG = -5;
    Timer timer = new Timer();

	private WebView mWebView;

	private ImageView btnLiveView;
	private ImageView btnRefresh;

	ConnectingInfo conn;
	
	ActivityManager am;
	int chkPause;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.setup);
        Bundle b = getIntent().getExtras();
		conn = b.getParcelable("conn");
    }
	
    protected void onResume() {
    	super.onResume();

		// Fetched before checkUserAuthority because the timer task calls connCtrl.
		connCtrl = ConnectController.getInstance(this);

		// Check user authority
		checkUserAuthority();

        btnLiveView = (ImageView) findViewById(R.id.title_btn_liveview);
        btnRefresh = (ImageView) findViewById(R.id.title_btn_refresh);

		am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);

        // Reset on each resume; only in-app navigation sets it to 1, which stops onPause from
        // restarting the package.
        chkPause = 0;
		
        btnLiveView.setOnClickListener(clickListener);
        btnRefresh.setOnClickListener(clickListener);

        String strURL = "http://" + conn.getUrl() + ":" + conn.getHttpPort() +
        				"/html/setup_cam_cam.htm?no_frame";
		String strREALM = "SmartView";

        mWebView = (WebView) findViewById(R.id.setup_webview);
        mWebView.setWebViewClient(new SetupWebViewClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Stores the credentials for this URL and realm before loading the page;
        // SetupWebViewClient also supplies them when the server asks for them.
        mWebView.setHttpAuthUsernamePassword(strURL, strREALM, conn.getUserId(), conn.getUserPw());
        mWebView.loadUrl(strURL);
        mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.getSettings().setSupportZoom(true);
    }
	
	protected void onPause() {
		timer.cancel();
		// Leaving other than through in-app navigation restarts the package; the activity always
		// finishes, so it is rebuilt on return.
		if( chkPause==0 )
			am.restartPackage(getPackageName());
		finish();
		super.onPause();
	}

	private void checkUserAuthority() {
		TimerTask tTask = new TimerTask() {
			public void run() {
				// Runs on the timer thread; only AUTHENTICATION_ERR stops the timer and posts the
				// dialog, and other failure codes wait for the next check.
				int returnValue = connCtrl.checkConnection(conn, ConnectController.SETUP_AUTHORITY);
				if (returnValue != ConnectController.SUCCESS_TO_CONNECT) {
		    		switch (returnValue) {
		    		case ConnectController.AUTHENTICATION_ERR:
		    			timer.cancel();
		    			mHandler.sendMessage(Message.obtain(mHandler, PERMISSION_DIALOG));
		    			break;
		    		}		    		
		    	}
			}
		};
		
		// First check after half a second, then every ten seconds.
		timer.schedule(tTask, 500, 10000);    				
	}
    
	// handle (back) Hardware key event.
	public void onBackPressed() {
		chkPause = 1;
		Intent intent = new Intent();
		intent.setClass(getBaseContext(), LiveViewOverlay.class);
        intent.putExtra("conn", conn);
        startActivity(intent);
	}
	
	/**
	 * Live view leaves this screen after marking the pause as expected; refresh reloads the
	 * current page in place.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.title_btn_liveview:
			{
				chkPause = 1;
				Intent intent = new Intent();
				intent.setClass(getBaseContext(), LiveViewOverlay.class);
                intent.putExtra("conn", conn);
				startActivity(intent);
			}
				break;
			case R.id.title_btn_refresh:
				mWebView.reload();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Shows dialogs on the UI thread for requests posted from the timer task.
	 */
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
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg = null;
		switch (id) {
		case PERMISSION_DIALOG:
			dlg = displayAlertDialog(this, "No permission",
					"User authority setting has been changed by administrator.");
			break;
		case DISCONNECT_DIALOG:
			dlg = displayAlertDialog(this, "Connection lost",
					"Unable to connect to the server at this time.\nPlease try again in a little while.");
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
		// Not cancelable, so the only way out is the Ok button, which leaves this screen.
		builder.setCancelable(false);
		AlertDialog alert = builder.create();

		return alert;
	}
	
	private class SetupWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            if (isConnectionHost(host)) {
                handler.proceed(conn.getUserId(), conn.getUserPw());
            } else {
                super.onReceivedHttpAuthRequest(view, handler, host, realm);
            }
         }

        /**
         * Matches the host alone or host:port against the connection, ignoring case; a null host
         * on either side never matches.
         */
        private boolean isConnectionHost(String host) {
            String connHost = conn.getUrl();
            if (host == null || connHost == null)
                return false;
            return host.equalsIgnoreCase(connHost)
                    || host.equalsIgnoreCase(connHost + ":" + conn.getHttpPort());
        }
    }
}
