/*
 * Turns one device log record (sequence number, epoch milliseconds and a dot-separated code) into
 * display strings. The time is formatted in the given zone, and LogMapper supplies the channel and
 * message.
 */
package com.dorvero.bigbrother.common;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class LogItem {

	private int no;
	private long milliseconds;
	private String ch, dateTime, logData;
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

	public LogItem(int no, long milliseconds, TimeZone timeZone, String logCode) {
		this.no = no;
		this.milliseconds = milliseconds;
		
		Calendar cal = Calendar.getInstance(timeZone);
		cal.setTimeInMillis(milliseconds);
		// Without this the formatter would use the device default zone rather than the requested
		// one.
		sdf.setTimeZone(cal.getTimeZone());
		this.dateTime = sdf.format(cal.getTime());
		
		String[] tokens = null;
		String strType = null;
		String strParam1 = null;
		String strParam2 = null;
		String strWho = null;
		
		// log code format: type.param1.param2.who
		if (logCode != null) {
			// With a limit of 4, "14.2.1.admin" gives type 14, param1 2, param2 1, who admin, and
			// extra dots stay in the who token. Fewer than four tokens leaves all four null, so ch
			// and logData come back null.
			tokens = logCode.split("\\.", 4);
			if (tokens.length == 4) {
				strType = tokens[0];
				strParam1 = tokens[1];
				strParam2 = tokens[2];
				strWho = tokens[3];
			}
		}
		LogMapper logMapper = new LogMapper(strType, strParam1, strParam2, strWho);
		ch = logMapper.getCh();
		logData = logMapper.getLogData();
	}

	public int getNo() {
		return no;
	}
	
	public long getMilliseconds() {
		return milliseconds;
	}

	public String getCh() {
		return ch;
	}
	
	public String getDateTime() {
		return dateTime;
	}
	
	public String getLogData() {
		return logData;
	}
}
