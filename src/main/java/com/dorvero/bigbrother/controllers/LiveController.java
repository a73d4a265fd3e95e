/*
 * Builds query strings for the device's live API and hands them to getResponse. The PTZ constants
 * are sent unchanged as the cmd parameter.
 */
package com.dorvero.bigbrother.controllers;

import android.util.Log;

import java.util.Map;

public class LiveController extends BaseContoller {
	/**
	 * livePtz accepts any int for cmd; none of these values is checked.
	 */
	public static final int PTZ_CMD_STOP = 0;
	public static final int PTZ_CMD_PAN_LEFT = 1;
	public static final int PTZ_CMD_PAN_RIGHT = 2;
	public static final int PTZ_CMD_TILT_UP = 3;
	public static final int PTZ_CMD_TILT_DOWN = 4;
	public static final int PTZ_CMD_ZOOM_WIDE = 5;
	public static final int PTZ_CMD_ZOOM_TELE = 6;
	public static final int PTZ_CMD_FOCUS_FAR = 7;
	public static final int PTZ_CMD_FOCUS_NEAR = 8;
	public static final int PTZ_CMD_IRIS_OPEN = 9;
	public static final int PTZ_CMD_IRIS_CLOSE = 10;
	public static final int PTZ_CMD_SET_PRESET = 11;
	public static final int PTZ_CMD_GOTO_PRESET = 12;
	public static final int PTZ_CMD_SWING = 13;

	/**
	 * Ends with "api=", so each method appends an API name and then parameters that start with
	 * '&'.
	 */
	private String defaultPath = "/cgi-bin/webra_fcgi.fcgi?api=";

	public Map<String, String> liveStatus(String url, int httpPort, String id, String pw) {
		String path = defaultPath + "get_live.live.status";
		return getResponse(url, httpPort, path, id, pw);
	}

	public Map<String, String> livePtz(String url, int httpPort, String id, String pw, int channel,
			int cmd, int speed, int preset_no, int swing_from, int swing_to) {
		StringBuffer sbParam = new StringBuffer();
		sbParam.append("&channel=");
		sbParam.append(channel);
		sbParam.append("&cmd=");
		sbParam.append(cmd);
		// param1 packs speed, preset number and swing start, separated by commas. For example
		// speed 5, preset 0, swing 1 to 2 gives "&param1=5,0,1&param2=2".
		sbParam.append("&param1=");
		sbParam.append(speed);
		sbParam.append(",");
		sbParam.append(preset_no);
		sbParam.append(",");
		sbParam.append(swing_from);
		sbParam.append("&param2=");
		sbParam.append(swing_to);
		String path = defaultPath + "set_live.live.ptz" + sbParam.toString();
		Log.e("path", path);
		return getResponse(url, httpPort, path, id, pw);
	}

}
