/*
 * Checks how LogItem turns a four-part dotted event code into display text, a channel and a date
 * string in a given zone. Most cases go through item(), which fixes the first argument at 1, the
 * time at 0 and the zone at GMT, and then compare the text from getLogData().
 */
package com.dorvero.bigbrother.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.TimeZone;

import org.junit.Test;

/** The event log's codes "type.param1.param2.who" and their display text, time and channel. */
public class LogMapperTest {

	private static LogItem item(String code) {
		return new LogItem(1, 0L, TimeZone.getTimeZone("GMT"), code);
	}

	private static String text(String code) {
		return item(code).getLogData();
	}

	@Test
	public void systemAndSetupCodes() {
		assertEquals("SYSTEM STARTED", text("0.0.0.system"));
		assertEquals("SYSTEM DATE&TIME CHANGED : admin", text("4.0.0.admin"));
		assertEquals("REMOTE LOG ON : LIVE DISPLAY : admin", text("10.0.0.admin"));
		assertEquals("LOCAL LOG OFF : SEARCH : user", text("9.0.1.user"));
		// An unknown third part leaves its label null, and string concatenation prints it as
		// "null" instead of failing.
		assertEquals("LOCAL LOG ON : nulladmin", text("8.0.9.admin"));
		assertEquals("RECORD SETUP CHANGED : ALARM RECORD SCHEDULE : admin", text("12.0.17.admin"));
		assertEquals("SYSTEM SETUP CHANGED : CAMERA TITLE : admin", text("13.0.0.admin"));
		assertNull(item("13.0.0.admin").getCh());
	}

	@Test
	public void channelCodesAreOneBased() {
		assertEquals("SENSOR ON : 3", text("14.2.1.u"));
		assertEquals("3", item("14.2.1.u").getCh());
		assertEquals("MOTION DETECTION OFF : 4", text("15.3.0.u"));
		// A channel part that is not a number gives a null channel, printed as "null"; numeric
		// parts are shown one higher.
		assertEquals("MOTION DETECTION ON : null", text("15.x.1.u"));
		assertEquals("VIDEO LOSS : 1", text("17.0.1.u"));
		assertEquals("MOTION RECORDING ON : 5", text("23.4.2.u"));
		assertEquals("CONTINUOUS RECORDING OFF : 1", text("24.0.0.u"));
		assertEquals("nullON : 2", text("23.1.9.u"));
	}

	@Test
	public void storageCodesAndUnknownOnes() {
		assertEquals("S.M.A.R.T. WARNING : INTERNAL STORAGE", text("19.0.0.u"));
		assertEquals("DISK FULL : EXTERNAL STORAGE", text("21.0.1.u"));
		assertEquals("OVERWRITE START : 7 STORAGE", text("22.0.7.u"));
		// Type 16 and a code with only three parts both give null text.
		assertNull(text("16.0.0.u"));
		assertNull(text("8.0.1"));
		assertEquals("REMOTE LOG ON : SEARCH : admin.x", text("10.0.1.admin.x"));
	}

	@Test
	public void timeIsShownInTheDvrsZone() {
		assertEquals("1970/01/01 00:00:00", item("0.0.0.s").getDateTime());
		// 1700000000000 ms is 2023/11/14 22:13:20 GMT, so the GMT+09:00 zone shows it nine hours
		// later, on the next day.
		assertEquals("2023/11/15 07:13:20",
				new LogItem(1, 1700000000000L, TimeZone.getTimeZone("GMT+09:00"), "0.0.0.s").getDateTime());
	}
}
