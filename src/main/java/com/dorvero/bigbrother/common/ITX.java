package com.dorvero.bigbrother.common;

import com.dorvero.bigbrother.header.ITXData;

import java.text.SimpleDateFormat;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The app's shared state: the DVR's info and authority, the RTSP session and the player's flags,
 * read and written by the screens, the controllers and the receiver and view threads.
 */
public class ITX {
	/** Time-zone ids indexed by INFO_TIMEZONE: GMT-12:00 at 0 up to GMT+13:00 at 25. */
	public static final String[] GMT_TIME = new String[26];
	static {
		for (int i = 0; i < GMT_TIME.length; i++) {
			int offset = i - 12;
			GMT_TIME[i] = String.format("GMT%s%02d:00", offset < 0 ? "-" : "+", Math.abs(offset));
		}
	}

	// player state: 1 idle, 2 after SETUP, 3 playing
	public static volatile int state = 1;
	public static volatile String command = "";
	public static volatile boolean Receiver_run;
	public static volatile boolean View_run;
	public static volatile boolean PlaybackView_run;
	public static volatile boolean endLiveViewThread = true;
	public static volatile boolean chkSave;
	public static volatile boolean checkDisplayNosignal;
	public static volatile boolean isFirst = true;

	public static LinkedBlockingQueue<ITXData> queue = new LinkedBlockingQueue<ITXData>();
	public static int[] itxDecodeIndex = new int[16];

	// RTSP session
	public static int RTSPSeqNb;
	public static String RTSPid = "";
	public static boolean isRtspAuth;
	public static String userName;
	public static String userPass;
	public static String realm = "";
	public static String nonce = "";
	// 1 live, 2 playback
	public static int play_mode = 1;

	// view and playback
	public static volatile int current_view_channel = 1;
	public static volatile int current_view_cnt = 1;
	public static int maxFrame = 15;
	public static volatile boolean direction = true;
	public static volatile int speed = 1;
	public static volatile long start_time;
	public static int newWidth;
	public static int newHeight;

	// user authority
	public static String loginUser;
	public static String loginGroup;
	public static int archMan, archUsr, ptzMan, ptzUsr, remoteMan, remoteUsr;
	public static int setupMan, setupUsr, searchMan, searchUsr;

	// live.status
	public static String[] actVloss;
	public static long sysdbCamTitle, sysdbCovert, sysdbTzone;
	public static long curr_gmttime;

	// info.js
	public static String infoModel;
	public static int modelType;
	public static String infoVendor;
	public static int infoDVRReady;
	public static int infoDVRStatus;
	public static int infoDVRChannel = 16;
	public static int infoDisconnectReson;
	public static String infoLanguage;
	public static int infoTimeZone = 12;
	public static int infoDateFormat;
	public static int infoTimeFormat;
	public static SimpleDateFormat sf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	public static int infoDst;
	public static String infoCamType;
	public static int infoRTSPPort;
	public static int[] infoCovertCh;
	public static String[] infoCamTitle;
	public static int infoCamTitleOn;
	public static int infoEventIconOn;
	public static int infoExistDisk;
}
