/*
 * Drives the saved-DVR screens as a user would, through ConnectionList's options menu and its row
 * context menu. Each test saves DVRs with JobSupport.saveDvr, opens the list, and then opens the
 * add or edit form with JobSupport.next. It fills and saves the form and checks the toast and
 * whether the form finishes. It then brings the list back through its lifecycle and reads the
 * rows. JobSupport.freshApp runs before every test and JobSupport.closeAll after it. The list
 * fields are set only by openList, so every helper that reads them needs openList to have run
 * first.
 */
package com.samsung.smartviewer.light.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvero.bigbrother.common.DbAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Adding, editing and deleting a saved DVR, driven through the list's menus as a user does. */
@RunWith(RobolectricTestRunner.class)
public class SavedDvrJobsTest {
	/**
	 * Both stay null until openList runs; returnToList, row, rows and openAdd dereference them.
	 */
	private ActivityController<ConnectionList> listController;
	private ConnectionList list;

	@Before
	public void setUp() throws Exception {
		JobSupport.freshApp();
	}

	@org.junit.After
	public void tearDown() {
		JobSupport.closeAll();
	}

	private void openList() {
		// Robolectric's setup() takes the activity through create, start and resume and makes it
		// visible, so its views and menus exist.
		listController = Robolectric.buildActivity(ConnectionList.class).setup();
		list = listController.get();
	}

	/** Back from another screen: the list pauses, stops and resumes again. */
	private void returnToList() {
		// Replays the callbacks the list gets when a screen on top of it finishes, so its restart
		// and resume code runs before any row is read. Idling the main looper then runs anything
		// those callbacks posted.
		listController.pause().stop().restart().start().resume();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private String row(int i) {
		ListView listView = list.findViewById(R.id.connection_item_list);
		// Passing a null convertView builds a fresh row view. The cast assumes each row is a
		// single TextView.
		return ((TextView) listView.getAdapter().getView(i, null, listView)).getText().toString();
	}

	private int rows() {
		ListView listView = list.findViewById(R.id.connection_item_list);
		// A hidden list counts as zero rows even if its adapter still holds items. The delete test
		// relies on this, alongside the empty-state view.
		return listView.getAdapter() == null || listView.getVisibility() != android.view.View.VISIBLE ? 0
				: listView.getAdapter().getCount();
	}

	private static void fill(android.app.Activity a, String name, String url, String http, String rtsp) {
		((EditText) a.findViewById(R.id.dvr_server_name)).setText(name);
		((EditText) a.findViewById(R.id.url)).setText(url);
		((EditText) a.findViewById(R.id.http_port)).setText(http);
		((EditText) a.findViewById(R.id.rtsp_port)).setText(rtsp);
	}

	private AddConnection openAdd() {
		// Takes item 0 to be the add entry, so this depends on the order of the options menu.
		list.onOptionsItemSelected(shadowOf(list).getOptionsMenu().getItem(0));
		return JobSupport.next(list, AddConnection.class).setup().get();
	}

	@Test
	public void addSavesAValidDvrAndRejectsBadOnes() {
		JobSupport.saveDvr("Office", 80, 554, "admin", "admin");
		openList();
		AddConnection add = openAdd();
		// Each entry holds name, URL, HTTP port, RTSP port and the toast expected. A blank name is
		// refused, "Office" clashes with the DVR saved above, and 65536 is one past the largest
		// TCP port, 65535.
		String[][] bad = { { " ", "10.0.0.9", "80", "554", "Input DVR Server Name." },
				{ "Office", "10.0.0.9", "80", "554", "'Office' is already exist." },
				{ "Shop", "10.0.0.9", "65536", "554", "65536 is not available HTTP Port." } };
		// credentials typed and ticked for the refused saves, unticked for the one that is kept
		((EditText) add.findViewById(R.id.user_id)).setText("user");
		((EditText) add.findViewById(R.id.user_pw)).setText("secret");
		((android.widget.CheckBox) add.findViewById(R.id.save_id)).setChecked(true);
		((android.widget.CheckBox) add.findViewById(R.id.save_pw)).setChecked(true);
		for (String[] b : bad) {
			fill(add, b[0], b[1], b[2], b[3]);
			add.findViewById(R.id.save).performClick();
			assertEquals(b[4], ShadowToast.getTextOfLatestToast());
			// A refused save leaves the form open, so the same form is refilled for the next case.
			assertFalse(add.isFinishing());
		}
		// An RTSP port of 0 is accepted here.
		fill(add, "Shop", "10.0.0.9", "8080", "0");
		((android.widget.CheckBox) add.findViewById(R.id.save_id)).setChecked(false);
		((android.widget.CheckBox) add.findViewById(R.id.save_pw)).setChecked(false);
		add.findViewById(R.id.save).performClick();
		assertTrue(add.isFinishing());
		DbAdapter da = new DbAdapter(add).open();
		Cursor c = da.fetchConnectingInfo("Shop");
		// With both boxes unticked, the stored user ID and password are null even though the
		// fields still hold text.
		assertTrue(c.isNull(c.getColumnIndexOrThrow(DbAdapter.KEY_USER_ID)));
		assertTrue(c.isNull(c.getColumnIndexOrThrow(DbAdapter.KEY_USER_PW)));
		c.close();
		da.close();

		returnToList();
		assertEquals(2, rows());
		// Two rows means Office plus the new one, and Shop comes after Office.
		assertEquals("Shop", row(1));
	}

	@Test
	public void editSavesTheChangedFields() throws Exception {
		JobSupport.saveDvr("Office", 80, 554, "admin", "admin");
		openList();
		JobSupport.contextMenu(list, 0, R.id.m_edit);
		EditConnection edit = JobSupport.next(list, EditConnection.class).setup().get();
		// The edit form opens already filled with the chosen row's saved values.
		assertEquals("Office", ((EditText) edit.findViewById(R.id.dvr_server_name)).getText().toString());
		((EditText) edit.findViewById(R.id.dvr_server_name)).setText("Back office");
		edit.findViewById(R.id.save).performClick();
		assertTrue(edit.isFinishing());

		returnToList();
		// Still one row, so saving an edit replaces the entry rather than adding one.
		assertEquals(1, rows());
		assertEquals("Back office", row(0));
	}

	@Test
	public void deleteAsksFirstAndRemovesOnlyAfterOk() throws Exception {
		JobSupport.saveDvr("Office", 80, 554, "admin", "admin");
		openList();
		JobSupport.contextMenu(list, 0, R.id.m_delete);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		// The negative button dismisses the dialog and leaves the row in place.
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(1, rows());

		JobSupport.contextMenu(list, 0, R.id.m_delete);
		confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs any work the positive click posted to the main looper before the rows are counted.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(0, rows());
		// Once the last DVR is gone, the empty-state view is shown instead of the list.
		assertTrue(list.findViewById(R.id.connection_no_item).isShown());
	}
}
