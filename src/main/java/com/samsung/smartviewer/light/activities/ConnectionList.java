/*
 * Shows the stored DVR connections and is the starting point for adding, editing, deleting and
 * connecting to them. getConnectionList loads all rows through DbAdapter into a ListView, or shows
 * a notice when there are none; it runs on each resume and after a delete. The options menu opens
 * AddConnection. The long-press menu records the row id in selectedId, which the connect, edit and
 * delete actions then use. chkPause is set by those actions, onBackPressed and onResume, and
 * decides whether onPause restarts the app's package.
 */
package com.samsung.smartviewer.light.activities;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvero.bigbrother.common.ConnectingInfo;
import com.dorvero.bigbrother.common.DbAdapter;
import com.dorvero.bigbrother.common.ITX;
import com.dorvero.bigbrother.controllers.ConnectController;

public class ConnectionList extends Activity {
	
	private static final int ERROR_DIALOG = 3;
	private static final int DELETE_DIALOG = 2;
	private static final int ACTIVITY_EDIT = 1;
	
	/**
	 * Cursor from the latest load; onPause closes it and the options menu reads its row count.
	 */
	private Cursor c;
	private long selectedId;
	private DbAdapter da = new DbAdapter(this);
	/**
	 * One Intent is reused for Login and EditConnection: setClass changes the target, while extras
	 * put earlier stay on it.
	 */
	private Intent intent = new Intent();
	ActivityManager am;
	private ConnectController connCtrl;
	private ConnectingInfo conn;
	/**
	 * While 0, pausing restarts the package. Code sets it to 1 before opening another screen of
	 * this app so that pause leaves the process alone, and onBackPressed and each resume set it
	 * back to 0.
	 */
	int chkPause;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		setContentView(R.layout.connection_list);
		chkPause = 0;
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		
		ListView listView = (ListView) findViewById(R.id.connection_item_list);
		connCtrl = ConnectController.getInstance(this); // connection controller setting
		am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		
		registerForContextMenu(listView); 
		getConnectionList();
		chkPause = 0;
	}
	
	/* activity pause시 process destroy해 주는 부분 수행 */
	@Override
	protected void onPause(){
		Log.e("chkpause","   " + chkPause);
		c.close();
		if(chkPause == 0){
			// Reached when the screen is left without one of the in-app launches that set chkPause
			// to 1, such as by Back or Home, and asks ActivityManager to restart this app's own
			// package.
			am.restartPackage(getPackageName());
		}
		super.onPause();
	}
	
	/* 하단 back키 eventlistener */
	@Override
	public void onBackPressed(){
		chkPause = 0;
		super.onBackPressed();
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
	}
	
	private void getConnectionList(){
		
		da.open();
		c = da.fetchAllConnectionInfo();
		TextView textView = (TextView) findViewById(R.id.connection_no_item);
		ListView listView = (ListView) findViewById(R.id.connection_item_list);
		
		/* DB 에서 읽어온 정보가 없으면 아직 등록한 디바이스가 없음을 사용자에게 알려줌. */
		if (c == null || c.getCount() == 0){
			
			listView.setVisibility(View.GONE);
			textView.setVisibility(View.VISIBLE);
		}else{
			textView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			
			// Hands the cursor to the activity so it is deactivated and requeried along with the
			// activity's lifecycle.
			startManagingCursor(c);
			
			String[] from = new String[]{"dvr_server_name"};
			int[] to = new int[]{R.id.item};
			
			// SimpleCursorAdapter needs an _id column in the cursor; those ids are what the
			// context menu later reports as the row id.
			ListAdapter la = new SimpleCursorAdapter(this, R.layout.connection_item, c, from, to);
			((ListView)findViewById(R.id.connection_item_list)).setAdapter(la);
		}
		da.close();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		super.onCreateOptionsMenu(menu);
		
		// The item carries its own Intent, but onOptionsItemSelected launches it itself and
		// returns true, so the 32-entry limit is checked first.
		menu.add("Add Connection")
			.setIcon(R.drawable.add)
			.setIntent(new Intent(this, AddConnection.class));
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		super.onOptionsItemSelected(item);
		// With 31 rows the add screen opens; with 32 only a toast appears, so at most 32
		// connections can be added from here.
		if(c.getCount() < 32){
			chkPause = 1;
			startActivity(item.getIntent());
		}else{
			Toast.makeText(this, "DVR\uc740 32\uac1c\uae4c\uc9c0 \ub4f1\ub85d \uac00\ub2a5\ud569\ub2c8\ub2e4.", Toast.LENGTH_SHORT).show();
		}
		return true;
	}
	 
	/* Context menu for a connection item */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuinfo) {
		super.onCreateContextMenu(menu, v, menuinfo);
		
		ListView listView = (ListView) findViewById(R.id.connection_item_list);
		
		 // Builds a fresh row view for the long-pressed position only to read its server name for
		 // the menu title.
		 TextView tView = (TextView) listView.getAdapter().getView((
			(AdapterView.AdapterContextMenuInfo) menuinfo).position, null, null)
			.findViewById(R.id.item);

		getMenuInflater().inflate(R.menu.connection_list_ctx, menu);
		menu.setHeaderIcon(R.drawable.network_server_database);
		menu.setHeaderTitle(tView.getText());
		selectedId = ((AdapterView.AdapterContextMenuInfo)menuinfo).id;
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item){
		super.onContextItemSelected(item);
		
		switch(item.getItemId()){
		
		/* connect 선택시 Login 화면으로 이동. */
		case R.id.m_connect:
			// A null result means the stored entry cannot be used, and a toast is shown instead of
			// opening Login.
			conn = connCtrl.setConnectingInfo(selectedId);
			
			if(conn != null) {
				chkPause = 1;
				ITX.isFirst=true;
				intent.setClass(getBaseContext(), Login.class);
				intent.putExtra("conn", conn);
				startActivity(intent);
			}else{
				Toast.makeText(this, 
						"Fail to Connect.\nSelected item is unavailable.\nCheck the connecting infomation.", Toast.LENGTH_SHORT).show();			 
			}
			break;
		case R.id.m_edit:
			chkPause = 1;
			intent.setClass(getBaseContext(), EditConnection.class);
			intent.putExtra("_id", selectedId);
			startActivityForResult(intent, ACTIVITY_EDIT);
			break;
		case R.id.m_delete:
			showDialog(DELETE_DIALOG);
			break;
		}
		
		return true;
	}
	
	/**
	 * showDialog builds this dialog once and then reuses it; the Ok listener reads selectedId at
	 * click time, so it deletes whichever row was chosen last.
	 */
	@Override
	protected Dialog onCreateDialog(int id){
		Dialog dialog;
		
		switch(id){
		case DELETE_DIALOG:
			dialog = new AlertDialog.Builder(this)
				.setIcon(R.drawable.alert_dialog_icon)
				.setTitle("Delete connection?")	
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {					
						da.open();
						da.deleteConnectingInfo(selectedId);
						da.close();
						// Reloads the list so the deleted row disappears and c points to the new
						// cursor.
						getConnectionList();
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				})
				.create();
			break;
		default:
			dialog = null;
		}
		
		return dialog;
	}
}
