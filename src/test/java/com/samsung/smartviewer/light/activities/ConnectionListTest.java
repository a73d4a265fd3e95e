/*
 * Starts the ConnectionList screen under Robolectric and checks it against the app database. With
 * no rows the empty text shows and the list is hidden; after one saved DVR the list shows one row
 * with the saved name.
 */
package com.samsung.smartviewer.light.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvero.bigbrother.common.DbAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The saved DVRs are listed from the app's database; an empty one shows the empty text. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionListTest {

	@Test
	public void emptyDatabaseShowsTheEmptyText() {
		ConnectionList list = Robolectric.setupActivity(ConnectionList.class);
		assertEquals(View.VISIBLE, list.findViewById(R.id.connection_no_item).getVisibility());
		assertEquals(View.GONE, list.findViewById(R.id.connection_item_list).getVisibility());
	}

	@Test
	public void savedDvrIsListed() {
		DbAdapter da = new DbAdapter(RuntimeEnvironment.getApplication());
		da.open();
		// The row is written and the adapter closed before the screen starts, so the screen finds
		// the row when it loads.
		da.addConnectingInfo("Shop front", "127.0.0.1", 8080, 554, "admin", "secret");
		da.close();

		ConnectionList list = Robolectric.setupActivity(ConnectionList.class);
		ListView listView = list.findViewById(R.id.connection_item_list);
		assertEquals(View.VISIBLE, listView.getVisibility());
		assertEquals(View.GONE, list.findViewById(R.id.connection_no_item).getVisibility());
		assertEquals(1, listView.getAdapter().getCount());
		// getView with a null convert view builds a new row, which is itself a TextView holding
		// the saved name.
		TextView row = (TextView) listView.getAdapter().getView(0, null, listView);
		assertEquals("Shop front", row.getText().toString());
	}
}
