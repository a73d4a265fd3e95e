/*
 * Builds search API paths for timeline and event-log queries, appending each argument as a query
 * parameter in a fixed order, and returns the map parsed by getResponse.
 */
package com.dorvero.bigbrother.controllers;

import java.util.Map;

public class SearchController extends BaseContoller {

	/**
	 * The endpoint name ("timeline" or "eventlog") is appended right after this "search." prefix.
	 */
	private String defaultPath = "/cgi-bin/webra_fcgi.fcgi?api=search.";

	public Map<String, String> searchTimeLine(String url, int httpPort, String id, String pw,
			long start_time, int resolution, int count, int split_channel) {

		// start_time 1000, resolution 60, count 24 and split_channel 0 give
		// "...search.timeline&start_time=1000&resolution=60&count=24&split_channel=0". Numbers are
		// appended as decimal text with no range check.
		StringBuffer sbParam = new StringBuffer();
		sbParam.append("&start_time=");
		sbParam.append(start_time);
		sbParam.append("&resolution=");
		sbParam.append(resolution);
		sbParam.append("&count=");
		sbParam.append(count);
		sbParam.append("&split_channel=");
		sbParam.append(split_channel);

		String path = defaultPath + "timeline" + sbParam.toString();
		return getResponse(url, httpPort, path, id, pw);
	}

	public Map<String, String> searchEventLog(String url, int httpPort, String id, String pw,
			int alarmevent, int motionevent, int recordevent, int setupevent, int smartevent,
			int systemevent, int vlossevent, long start_time, int start_time_msec, long end_time,
			int end_time_msec, int logsort) {

		// Each event type gets its own flag parameter. Start and end are each sent as a long plus
		// a separate msec int.
		StringBuffer sbParam = new StringBuffer();
		sbParam.append("&alarmevent=");
		sbParam.append(alarmevent);
		sbParam.append("&motionevent=");
		sbParam.append(motionevent);
		sbParam.append("&recordevent=");
		sbParam.append(recordevent);
		sbParam.append("&setupevent=");
		sbParam.append(setupevent);
		sbParam.append("&smartevent=");
		sbParam.append(smartevent);
		sbParam.append("&systemevent=");
		sbParam.append(systemevent);
		sbParam.append("&vlossevent=");
		sbParam.append(vlossevent);
		sbParam.append("&start_time=");
		sbParam.append(start_time);
		sbParam.append("&start_time_msec=");
		sbParam.append(start_time_msec);
		sbParam.append("&end_time=");
		sbParam.append(end_time);
		sbParam.append("&end_time_msec=");
		sbParam.append(end_time_msec);
		sbParam.append("&logsort=");
		sbParam.append(logsort);

		String path = defaultPath + "eventlog" + sbParam.toString();
		return getResponse(url, httpPort, path, id, pw);
	}
}
