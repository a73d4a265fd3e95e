/*
 * Each method reads one setup section from the device by appending its section key to the
 * "get_setup." API prefix and returning the map parsed by getResponse. None of them takes query
 * parameters.
 */
package com.dorvero.bigbrother.controllers;

import java.util.Map;

public class SetupController extends BaseContoller {
	/**
	 * Paths take the form prefix plus "group.item"; for example setupNetwork requests
	 * "...api=get_setup.network.ipsetup".
	 */
	private String defaultPath = "/cgi-bin/webra_fcgi.fcgi?api=get_setup.";

	public Map<String, String> setupCamera(String url, int httpPort, String id, String pw) {
		String path = defaultPath + "camera.camera";
		return getResponse(url, httpPort, path, id, pw);
	}

	public Map<String, String> setupSystem(String url, int httpPort, String id, String pw) {
		String path = defaultPath + "system.manage";
		return getResponse(url, httpPort, path, id, pw);
	}

	public Map<String, String> setupDateTime(String url, int httpPort, String id, String pw) {
		String path = defaultPath + "system.datetime";
		return getResponse(url, httpPort, path, id, pw);
	}

	public Map<String, String> setupNetwork(String url, int httpPort, String id, String pw) {
		String path = defaultPath + "network.ipsetup";
		return getResponse(url, httpPort, path, id, pw);
	}

	public Map<String, String> setupAlarmInput(String url, int httpPort, String id, String pw) {
		String path = defaultPath + "event.alarm_input";
		return getResponse(url, httpPort, path, id, pw);
	}

	public Map<String, String> setupUserAuthority(String url, int httpPort, String id, String pw) {
		String path = defaultPath + "usr.usrauthority";
		return getResponse(url, httpPort, path, id, pw);
	}

}
