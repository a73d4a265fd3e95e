/*
 * Connects to a DVR over its HTTP API, checks what the logged-in account may do, and loads device
 * details into static fields of ITX that the rest of the app reads. checkConnection first calls
 * setLiveStatus. That method sends a live.status request, takes the user authority from it (or
 * from a separate setup.userauthority request), sizes the per-channel arrays from the act_vloss
 * string, and reloads info.js through isSetDVRInfo when any of three sysdb counters has changed.
 * checkResponse turns every raw response map into one of the result codes and also sets
 * responseMsg. hasAuthority only reads the authority fields written earlier, so its answer
 * reflects the last setLiveStatus, checkPermission or initUserAuthority call. setConnectingInfo
 * builds the connection parameters from a stored database row.
 */
package com.dorvero.bigbrother.controllers;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.dorvero.bigbrother.common.ConnectingInfo;
import com.dorvero.bigbrother.common.DbAdapter;
import com.dorvero.bigbrother.common.ITX;
import com.dorvero.bigbrother.common.Validator;

import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Result codes 0 to 4 match the device return_code values 0x00000000 to 0x00000004, as mapped in
 * checkResponse. FAIL_TO_CONNECT (5) is a local code covering every other failure.
 */
public class ConnectController extends BaseContoller {

	// response messages define
	/** 요청 성공 */
	public static final int SUCCESS_TO_CONNECT 	= 0;			// 0x00000000 (Success)
	/** 디바이스 리소스 full */
	public static final int DEVICE_RESOURCE_FULL 	= 1; 		// 0x00000001 (Device Resource full)
	/** 디바이스 내부 오류*/
	public static final int DEVICE_INTERNAL_ERR 	= 2;		// 0x00000002 (Device Internal error)
	/** 요청 변수 오류*/
	public static final int REQ_PARAMETER_ERR 	= 3;	// 0x00000003 (Request parameter error)
	/** 사용자 인증 오류*/
	public static final int AUTHENTICATION_ERR 	= 4;		// 0x00000004 (Authentication error)
	/** 에러 리턴 )서버 접속 실패*/
	public static final int FAIL_TO_CONNECT 	= 5;					// error return

	// user authority define
	public static final int REMOTE_AUTHORITY = 0;	// Remote
	/**
	 * These values, together with REMOTE_AUTHORITY, are the cases of the switch in hasAuthority.
	 * Any other int reaches its default branch and yields false.
	 */
	public static final int ARCHIVE_AUTHORITY = 1;	// Archive
	public static final int PTZ_AUTHORITY = 2;	// PTZ
	public static final int SEARCH_AUTHORITY = 3;	// Search
	public static final int SETUP_AUTHORITY = 4;	// Setup

	/** DB Handler(생성자로 생성) */
	DbAdapter da;
	
	/** Connection Controller(Singleton) */
	protected static ConnectController connectionController = null;
	
	/**
	 * Connection Controller를 가져오는 함수 (Singleton)
	 * @param ctx
	 * @return
	 */
	synchronized public static ConnectController getInstance(Context ctx) {
	    // The instance is created on the first call only. Later calls return the same object and
	    // ignore their ctx argument. The method is synchronized so that two threads arriving
	    // together cannot both construct one.
	    if (null == connectionController) {	
	    	connectionController = new ConnectController(ctx);
	    }
	    return connectionController;
	 }
	
	/**
	 * 생성자
	 * @param ctx
	 */
	public ConnectController(Context ctx) {
		// The adapter is only created here. setConnectingInfo opens and closes it around each
		// lookup.
		da = new DbAdapter(ctx);
	}
	
	/** DVR Server Name */
	private String dvrServerName;
	/** 접속할 DVR의 URL */
	private String url;
	/** HTTP Server Port */
	private int httpPort;
	/** RTSP Port */
	private int rtspPort;
	/** DVR Server Login ID */
	private String userId;
	/** DVR Server Login PW */
	private String userPw;
	/** Row Id of Connecting Info DB */
	private long rowId;
	/** DVR Response Message */
	private String responseMsg;
	
	/**
	 * DVR 접속 함수
	 * @param conn ConnectingInfo Class
	 * @param userAuthToCheck 체크할 권한 상수
	 * @return SUCCESS_TO_CONNECT, AUTHENTICATION_ERR, FAIL_TO_CONNECT 또는 setLiveStatus의 결과값
	 */
	synchronized public int checkConnection(ConnectingInfo conn, int userAuthToCheck) {
		Log.d(this.getClass().getSimpleName(), "checkConnection : " + conn.getDvrServerName());
		int returnValue = FAIL_TO_CONNECT;
	
		// setLiveStatus must run first because it writes the authority fields that hasAuthority
		// reads. Any result other than SUCCESS_TO_CONNECT, such as DEVICE_RESOURCE_FULL, is
		// returned unchanged. Example: live.status succeeds but the account is a user with archUsr
		// 0, so checking ARCHIVE_AUTHORITY gives AUTHENTICATION_ERR.
		returnValue = setLiveStatus(conn);
		if(returnValue==SUCCESS_TO_CONNECT) {
			if(hasAuthority(userAuthToCheck)) {
				Log.d(this.getClass().getSimpleName(), "isSetLiveStatus : true");
				// This fetches info.js again, even when setLiveStatus has just reloaded it. A
				// missing or unmatched info key turns an authorised connection into
				// FAIL_TO_CONNECT.
				if(isSetDVRInfo(conn)) {
					Log.d(this.getClass().getSimpleName(), "isSetDVRInfo : true");
					returnValue = SUCCESS_TO_CONNECT;
				}
				else {
					Log.d(this.getClass().getSimpleName(), "isSetDVRInfo : false");
					returnValue = FAIL_TO_CONNECT;
				}
			}
			else {
				Log.d(this.getClass().getSimpleName(), "isSetLiveStatus : false");
				returnValue = AUTHENTICATION_ERR;
			}
		}
		else {
			Log.d(this.getClass().getSimpleName(), "isSetLiveStatus : false");
		}
		return returnValue;
	}
	
	/**
	 * Get RTSP Port
	 * @return rtspPort
	 */
	public int getRtspPort() {
		// This is the port read from the database row by setConnectingInfo, not INFO_RTSPPORT from
		// the device. It stays 0 until a row has been loaded.
		return rtspPort;
	}
	
	/**
	 * getResponseMessage
	 * @return responseMsg
	 */
	public String getResponseMsg() {
		// Holds the text set by the most recent checkResponse call, whichever caller made it. The
		// instance is shared, so a later request overwrites the message of an earlier one.
		return responseMsg;
	}
	
	/**
	 * Response status code 에 따른 Return Msg를 만듬
	 * 1. Response Status : 200 의 경우 ==> return code에 따른 결과값
	 * 2. Respose Status : 그 외 코드값의 경우 ==> Fail to connect : FAIL_TO_CONNECT
	 * @param map Response Message from DVR
	 * @return SUCCESS_TO_CONNECT, DEVICE_RESOURCE_FULL, DEVICE_INTERNAL_ERR, REQ_PARAMETER_ERR, AUTHENTICATION_ERR, FAIL_TO_CONNECT
	 */
	public int checkResponse(Map<String, String> map) {
		// The decision has three levels: a status code must be present, it must be exactly "200",
		// and return_code must equal one of five exact strings. Example: status "200" with
		// return_code "0x00000002" gives DEVICE_INTERNAL_ERR and "Device internal error.". Status
		// "404" gives FAIL_TO_CONNECT whatever the return code.
		int returnValue = FAIL_TO_CONNECT;
		String responseStatusCode = map.get("response_status_code");
		String responseStatus = map.get("response_status");
		String returnCode = map.get("return_code");
		String returnMsg = map.get("return_msg");				// not null when fail to connection
		
		// A map without response_status_code counts as a failed request. Its return_msg, possibly
		// null, becomes the message.
		if (responseStatusCode == null) {
			responseMsg = returnMsg;
			returnValue = FAIL_TO_CONNECT;
		}
		else {
			// Any other status, for example "401" with status text "Unauthorized", produces the
			// message "Response Messages : 401 - Unauthorized".
			if (responseStatusCode.equals("200")) {
				if (returnCode == null) {
					responseMsg = null;
					returnValue = FAIL_TO_CONNECT;
				}
				else {
					// The codes are compared as exact strings. A differently padded or cased value
					// such as "0x0" reaches the final else, giving a null message and
					// FAIL_TO_CONNECT.
					if (returnCode.equals("0x00000000")) {
						responseMsg = "HTTP API Request success.";
						returnValue = SUCCESS_TO_CONNECT;
					}
					else if (returnCode.equals("0x00000001")) {
						responseMsg = "Device Resource full.";
						returnValue = DEVICE_RESOURCE_FULL;
					}
					else if (returnCode.equals("0x00000002")) {
						responseMsg = "Device internal error.";
						returnValue = DEVICE_INTERNAL_ERR;
					}
					else if (returnCode.equals("0x00000003")) {
						responseMsg = "HTTP API Request Parameter error";
						returnValue = REQ_PARAMETER_ERR;
					}
					else if (returnCode.equals("0x00000004")) {
						responseMsg = "HTTP API Request Authetincation error.";
						returnValue = AUTHENTICATION_ERR;
					}
					else {
						responseMsg = null;
						returnValue = FAIL_TO_CONNECT;
					}
				}
			}
			else {
				responseMsg = "Response Messages : " + responseStatusCode + " - " + responseStatus;
				returnValue = FAIL_TO_CONNECT;
			}
		}
		return returnValue;
	}
	
	/**
	 * 조건체크 후 Info Parameter 설정
	 * info.js에서 가져와야 할 Information 파라매터를 각각 설정하되 예외 처리
	 * @param conn 접속 정보
	 * @return 모든 Info 파라매터가 설정되면 true
	 */
	public boolean isSetDVRInfo(ConnectingInfo conn) {
		// The result starts true and each missing or unrecognised key clears it, but checking
		// continues. ITX fields for the keys that are present are therefore updated even when
		// false is returned.
		boolean returnValue = true;
		Log.d(this.getClass().getSimpleName(), "===== setDVRInfo =====");
		
		Log.d(this.getClass().getSimpleName(), "isInitConnection : setDVRInfo from info.js");
		String path = "/info/info.js";
		Map<String, String> map = getResponse(conn.getUrl(), conn.getHttpPort(), path, conn.getUserId(), conn.getUserPw());
		
		// A missing status code becomes "" so that the equals check below cannot throw, and it
		// lands in the failure branch.
		String responseStatusCode = (map.get("response_status_code") == null)?"":map.get("response_status_code");
		if (responseStatusCode.equals("200")) {
			returnValue = true;

			if (map.get("INFO_MODEL") != null) {
				Log.d(this.getClass().getSimpleName(), "ITX.infoModel : " + map.get("INFO_MODEL"));
				ITX.infoModel = map.get("INFO_MODEL");

				// The model is upper-cased and searched for a substring, in this order: ANF, ATM,
				// OTM/SNF, UTM. Example: "xx-snf-1" becomes "XX-SNF-1" and gives type 2. A model
				// containing both ANF and UTM gives 0 because ANF is tested first.
				if (Pattern.matches(".*ANF.*", map.get("INFO_MODEL").toUpperCase())) {
					ITX.modelType = 0;
				}
				else if (Pattern.matches(".*ATM.*", map.get("INFO_MODEL").toUpperCase())) {
					ITX.modelType = 0;
				}
				else if (Pattern.matches(".*OTM.*", map.get("INFO_MODEL").toUpperCase())
						|| Pattern.matches(".*SNF.*", map.get("INFO_MODEL").toUpperCase())) {
					ITX.modelType = 2;
				}
				else if (Pattern.matches(".*UTM.*", map.get("INFO_MODEL").toUpperCase())) {
					ITX.modelType = 1;
				}
				else {
					// An unrecognised model leaves infoModel set but marks the type with
					// Integer.MIN_VALUE and fails the whole load.
					ITX.modelType = Integer.MIN_VALUE;
					Log.d(this.getClass().getSimpleName(), "map.get(\"INFO_MODEL\") == " + map.get("INFO_MODEL"));
					returnValue = false;
				}
			}
			else {
				Log.d(this.getClass().getSimpleName(), "map.get(\"INFO_MODEL\") == null");
				returnValue = false;
			}

			if (map.get("INFO_VENDOR") != null) {
				Log.d(this.getClass().getSimpleName(), "ITX.infoVendor : " + map.get("INFO_VENDOR"));
				ITX.infoVendor = map.get("INFO_VENDOR");
			}
			else {
				Log.d(this.getClass().getSimpleName(), "map.get(\"INFO_VENDOR\") == null");
				returnValue = false;
			}

			if (map.get("INFO_DVRREADY") != null) {
				Log.d(this.getClass().getSimpleName(), "ITX.infoDVRReady : " + map.get("INFO_DVRREADY"));
				ITX.infoDVRReady = Validator.stringToInt(map.get("INFO_DVRREADY"));
			}
			else {
				Log.d(this.getClass().getSimpleName(), "map.get(\"INFO_DVRREADY\") == null");
				returnValue = false;
			}

			if (map.get("INFO_DVRSTATUS") != null) {
				Log.d(this.getClass().getSimpleName(), "ITX.infoDVRStatus : " + map.get("INFO_DVRSTATUS"));
				ITX.infoDVRStatus = Validator.stringToInt(map.get("INFO_DVRSTATUS"));
			}
			else {
				Log.d(this.getClass().getSimpleName(), "map.get(\"INFO_DVRSTATUS\") == null");
				returnValue = false;
			}

			if (map.get("INFO_DVRCHANNEL") != null) {
				Log.d(this.getClass().getSimpleName(), "ITX.infoDVRChannel : " + map.get("INFO_DVRCHANNEL"));
				ITX.infoDVRChannel = Validator.stringToInt(map.get("INFO_DVRCHANNEL"));
			}
			else {
				Log.d(this.getClass().getSimpleName(), "map.get(\"INFO_DVRCHANNEL\") == null");
				returnValue = false;
			}

			if (map.get("INFO_DISCONNECTRESON") != null) {
				Log.d(this.getClass().getSimpleName(), "ITX.infoDisconnectReson : " + map.get("INFO_DISCONNECTRESON"));
				ITX.infoDisconnectReson = Validator.stringToInt(map.get("INFO_DISCONNECTRESON"));
			}
			else {
				Log.d(this.getClass().getSimpleName(), "map.get(\"INFO_DISCONNECTRESON\") == null");
				returnValue = false;
			}

			if (map.get("INFO_LANGUAGE") != null) {
				Log.d(this.getClass().getSimpleName(), "ITX.infoLanguage : " + map.get("INFO_LANGUAGE"));
				ITX.infoLanguage = map.get("INFO_LANGUAGE");
			}
			else {
				Log.d(this.getClass().getSimpleName(), "map.get(\"INFO_LANGUAGE\") == null");
				returnValue = false;
			}
			
			if (map.get("INFO_TIMEZONE") != null) {
				Log.d(this.getClass().getSimpleName(), "ITX.infoTimeZone : " + map.get("INFO_TIMEZONE"));
				ITX.infoTimeZone = Validator.stringToInt(map.get("INFO_TIMEZONE"));
			}
			else {
				Log.d(this.getClass().getSimpleName(), "map.get(\"INFO_TIMEZONE\") == null");
				returnValue = false;
			}

			// The pattern is built in two steps, the date part here and the time part below. It is
			// used only if every check up to that point passed.
			StringBuffer dateFormat = new StringBuffer();
			if (map.get("INFO_DATEFORMAT") != null) {
				Log.d(this.getClass().getSimpleName(), "ITX.infoDateFormat : " + map.get("INFO_DATEFORMAT"));
				ITX.infoDateFormat = Validator.stringToInt(map.get("INFO_DATEFORMAT"));
				
				// Example: date code 2 and time code 0 give "dd/MM/yyyy HH:mm:ss". An unknown date
				// code falls back to year-first, and an unknown time code falls back to the
				// 12-hour form with an AM/PM marker.
				switch(ITX.infoDateFormat) {
				case 0 :
					dateFormat.append("yyyy/MM/dd");
					break;
					
				case 1 :
					dateFormat.append("MM/dd/yyyy");
					break;
					
				case 2 :
					dateFormat.append("dd/MM/yyyy");
					break;
					
				default:
					dateFormat.append("yyyy/MM/dd");
					break;
				}
			}
			else {
				Log.d(this.getClass().getSimpleName(), "map.get(\"INFO_DATEFORMAT\") == null");
				returnValue = false;
			}
			
			if (map.get("INFO_TIMEFORMAT") != null) {
				Log.d(this.getClass().getSimpleName(), "ITX.infoTimeFormat : " + map.get("INFO_TIMEFORMAT"));
				ITX.infoTimeFormat = Validator.stringToInt(map.get("INFO_TIMEFORMAT"));
				
				switch(ITX.infoTimeFormat) {
				case 0 :
					dateFormat.append(" HH:mm:ss");
					break;
					
				case 1 :
					dateFormat.append(" hh:mm:ss a");
					break;
					
				default:
					dateFormat.append(" hh:mm:ss a");
					break;
				}
			}
			else {
				Log.d(this.getClass().getSimpleName(), "map.get(\"INFO_TIMEFORMAT\") == null");
				returnValue = false;
			}
			
			// ITX.sf is replaced only when all checks above have passed. Keys checked after this
			// point (DST, camera type, RTSP port, channels, flags) can still make the method
			// return false without undoing the new formatter.
			if (returnValue)
				ITX.sf = new SimpleDateFormat(dateFormat.toString());
			
			if (map.get("INFO_DST") != null) {
				Log.d(this.getClass().getSimpleName(), "ITX.infoDst : " + map.get("INFO_DST"));
				ITX.infoDst = Validator.stringToInt(map.get("INFO_DST"));
			}
			else {
				Log.d(this.getClass().getSimpleName(), "map.get(\"INFO_DST\") == null");
				returnValue = false;
			}

			if (map.get("INFO_CAMTYPE") != null) {
				Log.d(this.getClass().getSimpleName(), "ITX.infoCamType : " + map.get("INFO_CAMTYPE"));
				ITX.infoCamType = map.get("INFO_CAMTYPE");
			}
			else {
				Log.d(this.getClass().getSimpleName(), "map.get(\"INFO_CAMTYPE\") == null");
				returnValue = false;
			}

			if (map.get("INFO_RTSPPORT") != null) {
				Log.d(this.getClass().getSimpleName(), "ITX.infoRTSPPort : " + map.get("INFO_RTSPPORT"));
				ITX.infoRTSPPort = Validator.stringToInt(map.get("INFO_RTSPPORT"));
			}
			else {
				Log.d(this.getClass().getSimpleName(), "map.get(\"INFO_RTSPPORT\") == null");
				returnValue = false;
			}
			
			// The loop is bounded by the smallest of the reported channel count and the two array
			// lengths, so it never indexes past arrays sized elsewhere. Example: INFO_DVRCHANNEL
			// 16 with arrays of length 8 reads only channels 0 to 7. A null array makes the count
			// 0 and skips the loop.
			int channelCount = Math.min(ITX.infoDVRChannel,
					Math.min(ITX.infoCovertCh == null ? 0 : ITX.infoCovertCh.length,
							ITX.infoCamTitle == null ? 0 : ITX.infoCamTitle.length));
			for (int i = 0; i < channelCount; i++) {
				// Per-channel keys carry the index in brackets, for example "INFO_COVERTCH[3]" and
				// "INFO_CAMTITLE[3]".
				if (map.get("INFO_COVERTCH" + "[" + i + "]") != null) {
					Log.d(this.getClass().getSimpleName(), "ITX.infoCovertCh[" + i + "] : " + map.get("INFO_COVERTCH" + "[" + i + "]"));
					ITX.infoCovertCh[i] = Validator.stringToInt(map.get("INFO_COVERTCH" + "[" + i + "]"));
				}
				else {
					Log.d(this.getClass().getSimpleName(), "map.get(\"INFO_COVERTCH\") == null");
					returnValue = false;
				}
	
				if (map.get("INFO_CAMTITLE" + "[" + i + "]") != null) {
					Log.d(this.getClass().getSimpleName(), "ITX.infoCamTitle[" + i + "] : " + map.get("INFO_CAMTITLE" + "[" + i + "]"));
					ITX.infoCamTitle[i] = map.get("INFO_CAMTITLE" + "[" + i + "]");
				}
				else {
					Log.d(this.getClass().getSimpleName(), "map.get(\"INFO_CAMTITLE\") == null");
					returnValue = false;
				}
			}
			if (map.get("INFO_CAMTITLE_ON") != null) {
				Log.d(this.getClass().getSimpleName(), "ITX.infoCamTitleOn : " + map.get("INFO_CAMTITLE_ON"));
				ITX.infoCamTitleOn = Validator.stringToInt(map.get("INFO_CAMTITLE_ON"));
			}
			else {
				Log.d(this.getClass().getSimpleName(), "map.get(\"INFO_CAMTITLE_ON\") == null");
				returnValue = false;
			}

			if (map.get("INFO_EVENTICON_ON") != null) {
				Log.d(this.getClass().getSimpleName(), "ITX.infoEventIconOn : " + map.get("INFO_EVENTICON_ON"));
				ITX.infoEventIconOn = Validator.stringToInt(map.get("INFO_EVENTICON_ON"));
			}
			else {
				Log.d(this.getClass().getSimpleName(), "map.get(\"INFO_EVENTICON_ON\") == null");
				returnValue = false;
			}

			if (map.get("INFO_EXISTDISK") != null) {
				Log.d(this.getClass().getSimpleName(), "ITX.infoExistDisk : " + map.get("INFO_EXISTDISK"));
				ITX.infoExistDisk = Validator.stringToInt(map.get("INFO_EXISTDISK"));
			}
			else {
				Log.d(this.getClass().getSimpleName(), "map.get(\"INFO_EXISTDISK\") == null");
				returnValue = false;
			}
		}
		else {
			// Any status other than "200", including a missing one normalised to "", skips every
			// field and returns false.
			Log.e(this.getClass().getSimpleName(), "Fail to connect info.js : " + responseStatusCode);
			returnValue = false;
		}

		return returnValue;
	}
	
	/**
	 * 조건체크 후 User Authority 설정
	 * User Authority는 setup.userauthority 로 가져온다.
	 * @param conn 접속 정보
	 * @return checkResponse의 결과값
	 */
	public int checkPermission(ConnectingInfo conn) {
		Log.d(this.getClass().getSimpleName(), "===== checkPermission =====");
		Log.d(this.getClass().getSimpleName(), "check : User Authority");

		int returnValue = FAIL_TO_CONNECT;
		
		// A new SetupController is created for each check. The result code comes from
		// checkResponse, which also updates responseMsg.
		SetupController setupCtrl = new SetupController();
		Map<String, String> map = setupCtrl.setupUserAuthority(conn.getUrl(), conn.getHttpPort(), conn.getUserId(), conn.getUserPw());
		returnValue = checkResponse(map);
			
		if(returnValue==SUCCESS_TO_CONNECT) {
			setUserAuthority(map);
		}else {
			// After a failed check the authority is cleared, so hasAuthority denies every feature
			// until a later successful check.
			initUserAuthority();
			Log.d(this.getClass().getSimpleName(), "fail to set permission values by setup.userauthority");
		}
			
		return returnValue;
	}
	
	/**
	 * (live.status 로 가져온 Response XMl에) 조건체크 후 Live Status 설정
	 * @param conn 접속 정보
	 * @return SUCCESS_TO_CONNECT, FAIL_TO_CONNECT 또는 checkResponse의 오류값
	 */
	public int setLiveStatus(ConnectingInfo conn) {
		Log.d(this.getClass().getSimpleName(), "===== setLiveStatus =====");
		LiveController liveCtrl = new LiveController();
		Map<String, String> map = liveCtrl.liveStatus(conn.getUrl(), conn.getHttpPort(), conn.getUserId(), conn.getUserPw());
		// If this is not SUCCESS_TO_CONNECT, the code is returned as is at the end, after the
		// authority has been cleared.
		int returnValue = checkResponse(map);
			
		if(returnValue==SUCCESS_TO_CONNECT) {
			// 하나라도 문제가 있으면 최종 결과는 FAIL_TO_CONNECT
			boolean isConnected = true;
			Log.d(this.getClass().getSimpleName(), "setLiveStatus : SUCCESS_TO_CONNECT");
			
			// The live response is used for authority only when all eleven keys are present;
			// login_usr is not required. Otherwise a second request goes through checkPermission,
			// and its failure marks the connection failed while the remaining steps still run.
			if ((map.get("login_group") != null) && (map.get("archman") != null) && (map.get("archusr") != null) 
					&& (map.get("ptzman") != null) && (map.get("ptzusr") != null) && (map.get("remoteman") != null) 
					&& (map.get("remoteusr") != null) && (map.get("setupman") != null) && (map.get("setupusr") != null) 
					&& (map.get("searchman") != null) && (map.get("searchusr") != null)) {
				setUserAuthority(map);
			}
			else if (checkPermission(conn) != SUCCESS_TO_CONNECT) {
				isConnected = false;
			}
			
			if (map.get("act_vloss") != null) {
				//Actual Video Loss
				ITX.infoDVRChannel = map.get("act_vloss").length();
				// Each array is reallocated only when its length differs from the channel count.
				// Same-length arrays keep the titles and covert values from the previous info.js
				// load, while new arrays start with null titles and zero covert values.
				if(ITX.actVloss == null) {
					ITX.actVloss = new String[ITX.infoDVRChannel];
				}
				else {
					if(ITX.actVloss.length != ITX.infoDVRChannel) {
						ITX.actVloss = new String[ITX.infoDVRChannel];
					}
				}
				
				if(ITX.infoCamTitle==null) {
					ITX.infoCamTitle = new String [ITX.infoDVRChannel];
				}
				else {
					if(ITX.infoCamTitle.length != ITX.infoDVRChannel) {
						ITX.infoCamTitle = new String[ITX.infoDVRChannel]; 
					}
				}
				
				if(ITX.infoCovertCh==null) {
					ITX.infoCovertCh = new int[ITX.infoDVRChannel];
				}
				else {
					if(ITX.infoCovertCh.length != ITX.infoDVRChannel) {
						ITX.infoCovertCh = new int[ITX.infoDVRChannel];
					}
				}
				
				for (int i = 0; i < ITX.infoDVRChannel; i++) {
					// The log is written before the assignment, so it shows the old value next to
					// the new one.
					Log.d(this.getClass().getSimpleName(), "ITX.actVloss : " + ITX.actVloss[i] + " --> " + Character.toString(map.get("act_vloss").charAt(i)));
					ITX.actVloss[i] = Character.toString(map.get("act_vloss").charAt(i));
				}
			}
			else {
				Log.d(this.getClass().getSimpleName(), "map.get(\"act_vloss\") == null");
				isConnected = false;
			}
			
			// The three sysdb values are compared with the ones stored after the last successful
			// reload. Any difference triggers an info.js reload below.
			boolean needUpdateDVRInfo = false;
			
			if (map.get("sysdb_cam_title") == null) {
				Log.d(this.getClass().getSimpleName(), "map.get(\"sysdb_cam_title\") == null");
				isConnected = false;
			}
			else {
				// Long.parseLong throws NumberFormatException on a non-numeric value. Nothing here
				// catches it, so it propagates out of setLiveStatus and checkConnection.
				if (ITX.sysdbCamTitle != Long.parseLong(map.get("sysdb_cam_title"))) {
					Log.d(this.getClass().getSimpleName(), "ITX.sysdbCamTitle : " + ITX.sysdbCamTitle + " --> " + Long.parseLong(map.get("sysdb_cam_title")));
					needUpdateDVRInfo = true;
				}
				else {
					Log.d(this.getClass().getSimpleName(), "ITX.sysdbCamTitle : Not changed.");
				}
			}

			if (map.get("sysdb_covert") == null) {
				Log.d(this.getClass().getSimpleName(), "map.get(\"sysdb_covert\") == null");
				isConnected = false;
			}
			else {
				if (ITX.sysdbCovert != Long.parseLong(map.get("sysdb_covert"))) {
					Log.d(this.getClass().getSimpleName(), "ITX.sysdbCovert : " + ITX.sysdbCovert + " --> " + Long.parseLong(map.get("sysdb_covert")));
					needUpdateDVRInfo = true;
				}
				else {
					Log.d(this.getClass().getSimpleName(), "ITX.sysdbCovert : Not changed.");
				}
			}

			if (map.get("sysdb_tzone") == null) {
				Log.d(this.getClass().getSimpleName(), "map.get(\"sysdb_tzone\") == null");
				isConnected = false;
			}
			else {
				if (ITX.sysdbTzone != Long.parseLong(map.get("sysdb_tzone"))) {
					Log.d(this.getClass().getSimpleName(), "ITX.sysdbTzone : " + ITX.sysdbTzone + " --> " + Long.parseLong(map.get("sysdb_tzone")));
					needUpdateDVRInfo = true;
				}
				else {
					Log.d(this.getClass().getSimpleName(), "ITX.sysdbTzone : Not changed.");
				}
			}
			
			if (map.get("curr_gmttime") == null) {
				Log.d(this.getClass().getSimpleName(), "map.get(\"archman\") == null");
				isConnected = false;
			}
			else {
				Log.d(this.getClass().getSimpleName(), "ITX.curr_gmttime : " + ITX.curr_gmttime + " --> " + Long.parseLong(map.get("curr_gmttime")));
				// The device time is stored whatever the outcome of the other checks.
				ITX.curr_gmttime = Long.parseLong(map.get("curr_gmttime"));
			}

			// The counters are stored only after the reload succeeds. A failed reload keeps the
			// old values, so the next call sees the difference again and retries.
			if (needUpdateDVRInfo) {
				Log.d(this.getClass().getSimpleName(), "Try to Update DVR Info.");
				if (isSetDVRInfo(conn)) {
					Log.d(this.getClass().getSimpleName(), "ITX.sysdbCamTitle : " + ITX.sysdbCamTitle + " --> " + Long.parseLong(map.get("sysdb_cam_title")));
					ITX.sysdbCamTitle = Long.parseLong(map.get("sysdb_cam_title"));
					Log.d(this.getClass().getSimpleName(), "ITX.sysdbCovert : " + ITX.sysdbCovert + " --> " + Long.parseLong(map.get("sysdb_covert")));
					ITX.sysdbCovert = Long.parseLong(map.get("sysdb_covert"));
					Log.d(this.getClass().getSimpleName(), "ITX.sysdbTzone : " + ITX.sysdbTzone + " --> " + Long.parseLong(map.get("sysdb_tzone")));
					ITX.sysdbTzone = Long.parseLong(map.get("sysdb_tzone"));
					Log.d(this.getClass().getSimpleName(), "Updated DVR Info.");
				}
				else {
					Log.d(this.getClass().getSimpleName(), "Fail to Update DVR Info.");
					isConnected = false;
				}
			}
			else {
				Log.d(this.getClass().getSimpleName(), "No need to update DVR Info.");
			}
			
			// Any partial problem reduces the result to FAIL_TO_CONNECT, even though some ITX
			// fields may already have been updated above.
			returnValue = isConnected ? SUCCESS_TO_CONNECT : FAIL_TO_CONNECT;
		}else {
			Log.e(this.getClass().getSimpleName(), "Fail to connect live.status : " + map.get("response_status_code"));
			Log.e(this.getClass().getSimpleName(), "Fail to connect live.status : " + map.get("return_code"));
			initUserAuthority();
		}
															
		return returnValue;
	}
	
	/**
	 * A null loginGroup is enough for hasAuthority to return false for every feature. The
	 * per-feature flags are zeroed as well, and loginUser is left unchanged.
	 */
	private void initUserAuthority() {
		ITX.loginGroup = null;
		ITX.archMan = 0;
		ITX.archUsr = 0;
		ITX.ptzMan = 0;
		ITX.ptzUsr = 0;
		ITX.remoteMan = 0;
		ITX.remoteUsr = 0;
		ITX.setupMan = 0;
		ITX.setupUsr = 0;
		ITX.searchMan = 0;
		ITX.searchUsr = 0;
	}

	/**
	 * Each key that is absent keeps the previous ITX value, except remoteusr and remoteman, which
	 * default to 1. From setLiveStatus all of these keys except login_usr are present, but a
	 * setup.userauthority response may lack some.
	 */
	private void setUserAuthority(Map<String, String> map) {
		if (map.get("login_usr") != null) {
			Log.d(this.getClass().getSimpleName(), "ITX.loginUser : " + map.get("login_usr"));
			ITX.loginUser = map.get("login_usr");
		}
		else {
			Log.d(this.getClass().getSimpleName(), "map.get(\"login_group\") == null");
		}
		
		if (map.get("login_group") != null) {
			Log.d(this.getClass().getSimpleName(), "ITX.loginGroup : " + map.get("login_group"));
			ITX.loginGroup = map.get("login_group");
		}
		else {
			Log.d(this.getClass().getSimpleName(), "map.get(\"login_group\") == null");
		}

		if (map.get("archusr") != null) {
			Log.d(this.getClass().getSimpleName(), "ITX.archUsr : " + map.get("archusr"));
			ITX.archUsr = Validator.stringToInt(map.get("archusr"));
		}
		else {
			Log.d(this.getClass().getSimpleName(), "map.get(\"archusr\") == null");
		}
		if (map.get("archman") != null) {
			Log.d(this.getClass().getSimpleName(), "ITX.archMan : " + map.get("archman"));
			ITX.archMan = Validator.stringToInt(map.get("archman"));
		}
		else {
			Log.d(this.getClass().getSimpleName(), "map.get(\"archman\") == null");
		}

		if (map.get("ptzusr") != null) {
			Log.d(this.getClass().getSimpleName(), "ITX.ptzUsr : " + map.get("ptzusr"));
			ITX.ptzUsr = Validator.stringToInt(map.get("ptzusr"));
		}
		else {
			Log.d(this.getClass().getSimpleName(), "map.get(\"ptzusr\") == null");
		}
		if (map.get("ptzman") != null) {
			Log.d(this.getClass().getSimpleName(), "ITX.ptzMan : " + map.get("ptzman"));
			ITX.ptzMan = Validator.stringToInt(map.get("ptzman"));
		}
		else {
			Log.d(this.getClass().getSimpleName(), "map.get(\"ptzman\") == null");
		}

		if (map.get("remoteusr") != null) {
			Log.d(this.getClass().getSimpleName(), "ITX.remoteUsr : " + map.get("remoteusr"));
			ITX.remoteUsr = Validator.stringToInt(map.get("remoteusr"));
		}
		else {
			// Defaulting to 1 keeps the remote gate in hasAuthority open when the device does not
			// send this flag.
			ITX.remoteUsr = 1;
			Log.d(this.getClass().getSimpleName(), "map.get(\"remoteusr\") == null");
		}
		if (map.get("remoteman") != null) {
			Log.d(this.getClass().getSimpleName(), "ITX.remoteMan : " + map.get("remoteman"));
			ITX.remoteMan = Validator.stringToInt(map.get("remoteman"));
		}
		else {
			ITX.remoteMan = 1;
			Log.d(this.getClass().getSimpleName(), "map.get(\"remoteman\") == null");
		}

		if (map.get("setupusr") != null) {
			Log.d(this.getClass().getSimpleName(), "ITX.setupUsr : " + map.get("setupusr"));
			ITX.setupUsr = Validator.stringToInt(map.get("setupusr"));
		}
		else {
			Log.d(this.getClass().getSimpleName(), "map.get(\"setupusr\") == null");
		}
		if (map.get("setupman") != null) {
			Log.d(this.getClass().getSimpleName(), "ITX.setupMan : " + map.get("setupman"));
			ITX.setupMan = Validator.stringToInt(map.get("setupman"));
		}
		else {
			Log.d(this.getClass().getSimpleName(), "map.get(\"setupman\") == null");
		}

		if (map.get("searchusr") != null) {
			Log.d(this.getClass().getSimpleName(), "ITX.searchUsr : " + map.get("searchusr"));
			ITX.searchUsr = Validator.stringToInt(map.get("searchusr"));
		}
		else {
			Log.d(this.getClass().getSimpleName(), "map.get(\"searchusr\") == null");
		}
		if (map.get("searchman") != null) {
			Log.d(this.getClass().getSimpleName(), "ITX.searchMan : " + map.get("searchman"));
			ITX.searchMan = Validator.stringToInt(map.get("searchman"));
		}
		else {
			Log.d(this.getClass().getSimpleName(), "map.get(\"searchman\") == null");
		}
	}

	/**
	 * ITX Controller 외부에서 현재 접속자의 상태를 체크하는 함수
	 * 각 Activity 함수에서 각 Activity가 호출 될 때마다 해당 Activity의 사용 권한이 있는지 Check 하는데 사용한다.
	 * Login Group(admin, manager, user)과 사용자권한 여부에 따라서 권한이 다르게 설정 되어 있다.
	 * Admin은 모든 기능 Enable, Manager 및 User는 아래 권한별로 차별화를 둔다.
	 * 
	 * @param userAuthToCheck 각 권한별 상수(REMOTE_AUTHORITY, ARCHIVE_AUTHORITY, PTZ_AUTHORITY, SEARCH_AUTHORITY, SETUP_AUTHORITY)
	 * @return false(no auth), true(have auth)
	 */
	public boolean hasAuthority(int userAuthToCheck) {
		// ADMIN or "2" passes every check. MANAGER/"1" and USER/"0" must first have their remote
		// flag equal to 1, then the flag for the requested feature. Example: group "1", remoteMan
		// 1, ptzMan 0 gives false for PTZ_AUTHORITY. The group comparison is case-sensitive, so
		// "admin" falls through to false.
		boolean returnValue = false;
		
		if (ITX.loginGroup == null)
			returnValue = false;
		else {
			// login(admin) : OK
			if (ITX.loginGroup.equals("ADMIN") || ITX.loginGroup.equals("2"))
				returnValue = true;
			
			// login(manager)
			else if ((ITX.loginGroup.equals("MANAGER") || ITX.loginGroup.equals("1")) && ITX.remoteMan == 1) {
				// This is reached only when remoteMan is 1, which is why REMOTE_AUTHORITY is
				// granted without a further check. A manager with remoteMan 0 fails the USER test
				// below and ends in the final else.
				switch (userAuthToCheck) {
				case REMOTE_AUTHORITY:
					returnValue = true;
					break;
				case ARCHIVE_AUTHORITY:
					if (ITX.archMan == 1)
						returnValue = true;
					else
						returnValue = false;
					break;
				case PTZ_AUTHORITY:
					if (ITX.ptzMan == 1)
						returnValue = true;
					else
						returnValue = false;
					break;
				case SEARCH_AUTHORITY:
					if (ITX.searchMan == 1)
						returnValue = true;
					else
						returnValue = false;
					break;
				case SETUP_AUTHORITY:
					if (ITX.setupMan == 1)
						returnValue = true;
					else
						returnValue = false;
					break;
				default:
					returnValue = false;
				}
			}
			
			// login(user)
			else if ((ITX.loginGroup.equals("USER") || ITX.loginGroup.equals("0")) && ITX.remoteUsr == 1) {
				switch (userAuthToCheck) {
				case REMOTE_AUTHORITY:
					returnValue = true;
					break;
				case ARCHIVE_AUTHORITY:
					if (ITX.archUsr == 1)
						returnValue = true;
					else
						returnValue = false;
					break;
				case PTZ_AUTHORITY:
					if (ITX.ptzUsr == 1)
						returnValue = true;
					else
						returnValue = false;
					break;
				case SEARCH_AUTHORITY:
					if (ITX.searchUsr == 1)
						returnValue = true;
					else
						returnValue = false;
					break;
				case SETUP_AUTHORITY:
					if (ITX.setupUsr == 1)
						returnValue = true;
					else
						returnValue = false;
					break;
				default:
					returnValue = false;
				}
			}
			else {
				returnValue = false;
			}
		}

		return returnValue;
	}

	/**
	 * CurrGMTTime을 가져와서 설정하기 위한 함수
	 * 
	 * @return curr_gmttime 이 설정되면 true
	 */
	public boolean isSetCurrGMTTime(ConnectingInfo conn) {
		// Sends its own live.status request and updates only curr_gmttime, leaving authority and
		// channel data untouched. It returns false for any non-success response or a missing time,
		// and a non-numeric time throws NumberFormatException.
		boolean returnValue = false;
		
		LiveController liveCtrl = new LiveController();
		Map<String, String> map = liveCtrl.liveStatus(conn.getUrl(), conn.getHttpPort(), conn.getUserId(), conn.getUserPw());
		int connectionCheckVal = checkResponse(map);
			
		if(connectionCheckVal==SUCCESS_TO_CONNECT)	{
			if (map.get("curr_gmttime") != null) {
				returnValue = true;
				Log.d(this.getClass().getSimpleName(), "ITX.curr_gmttime : " + ITX.curr_gmttime);
				ITX.curr_gmttime = Long.parseLong(map.get("curr_gmttime"));
			}
			else {
				returnValue = false;
			}
			
		}
			
		return returnValue;
	}
	
	public ConnectingInfo setConnectingInfo(long selectedRowId) {
		ConnectingInfo conn = null;

		// The adapter is opened for this single query and closed again before returning.
		da.open();
		Cursor c = da.fetchConnectingInfo(selectedRowId);
		// A null or empty cursor returns null and leaves the instance fields from any earlier row
		// unchanged. A found row overwrites them, which is what getRtspPort reads afterwards.
		if (c != null && c.getCount() > 0) {
			dvrServerName = c.getString(c.getColumnIndexOrThrow("dvr_server_name"));
			url = c.getString(c.getColumnIndexOrThrow("url"));
			httpPort = c.getInt(c.getColumnIndexOrThrow("http_port"));
			rtspPort = c.getInt(c.getColumnIndexOrThrow("rtsp_port"));
			userId = c.getString(c.getColumnIndexOrThrow("user_id"));
			userPw = c.getString(c.getColumnIndexOrThrow("user_pw"));

			conn = new ConnectingInfo(selectedRowId, dvrServerName, url, httpPort, rtspPort, userId, userPw);
		}
		da.close();
		if (c != null) {
			c.close();
		}
		return conn;
	}
	
	/**
	 * Rejects a null object and any null or empty name, URL, user ID or password. The HTTP port
	 * only has to be non-negative, so 0 passes, and the RTSP port is not checked.
	 */
	public boolean validateConnectingInfo(ConnectingInfo conn) {
		if (conn == null) {
			return false;
		}
		else {
			if (conn.getDvrServerName() == null || conn.getDvrServerName().equals("")) return false;
			if (conn.getUrl() == null || conn.getUrl().equals("")) return false;
			if (conn.getHttpPort() < 0) return false;
			if (conn.getUserId() == null || conn.getUserId().equals("")) return false;
			if (conn.getUserPw() == null || conn.getUserPw().equals("")) return false;
		}
		
		return true;
	}
	
}
