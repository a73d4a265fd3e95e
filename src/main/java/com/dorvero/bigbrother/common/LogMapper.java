/*
 * Translates a numeric event type and its parameters into a readable log line and, for per-channel
 * events, a one-based channel number. All work happens in the constructor, which branches on the
 * type string and builds text from small lookup helpers keyed by param2. The getters return the
 * two results, which stay null when the type is null or not listed.
 */
package com.dorvero.bigbrother.common;

public class LogMapper {

	/**
	 * ch is set only by types 14, 15, 17, 23 and 24; every other branch leaves it null.
	 */
	private String ch = null, logData = null;
	
	public LogMapper(String strType, String strParam1, String strParam2, String strWho) {
		if (strType == null){
			logData = null;
		} else {
			if (strType.equals("0")) {
				logData = "SYSTEM STARTED";
			} else if (strType.equals("1")) {
				logData = "SYSTEM SHUTDOWN";
			} else if (strType.equals("2")) {
				logData = "ABNORMAL SHUTDOWN DETECTED";
			} else if (strType.equals("3")) {
				logData = "SYSTEM RECOVERED";
			} else if (strType.equals("4")) {
				// Types 4 to 7 append the who field directly after the label, so type 6 with who
				// "admin" gives "FORMAT DISKS : admin".
				logData = "SYSTEM DATE&TIME CHANGED : " + strWho;
			} else if (strType.equals("5")) {
				logData = "FIRMWARE UPGRADE START : " + strWho;
			} else if (strType.equals("6")) {
				logData = "FORMAT DISKS : " + strWho;
			} else if (strType.equals("7")) {
				logData = "CHECK DISK : " + strWho;
			} else if (strType.equals("8")) {
				// Types 8 to 11 insert the area label from getLogOnOffLog before the who field, so
				// "8.0.0.admin" gives "LOCAL LOG ON : LIVE DISPLAY : admin". If param2 has no
				// match, the helper returns null and string concatenation inserts the text "null".
				logData = "LOCAL LOG ON : " + getLogOnOffLog(strParam2) + strWho;
			} else if (strType.equals("9")) {
				logData = "LOCAL LOG OFF : " + getLogOnOffLog(strParam2) + strWho;
			} else if (strType.equals("10")) {
				logData = "REMOTE LOG ON : " + getLogOnOffLog(strParam2) + strWho;
			} else if (strType.equals("11")) {
				logData = "REMOTE LOG OFF : " + getLogOnOffLog(strParam2) + strWho;
			} else if (strType.equals("12")) {
				// Setup-change entries take their whole prefix from a helper. Type 13 with param2
				// 20 and who "admin" gives "SYSTEM SETUP CHANGED : AUDIO : admin".
				logData = getRecordSetupChangeLog(strParam2) + strWho;
			} else if (strType.equals("13")) {
				logData = getSystemSetupChangeLog(strParam2) + strWho;
			} else if (strType.equals("14")) {
				// Param2 values 1 and 0 become ON and OFF; any other value is shown as the raw
				// code.
				if (strParam2.equals("1")) {
					strParam2 = "ON";
				} else if (strParam2.equals("0")) {
					strParam2 = "OFF";
				}
				// Param1 is a zero-based channel index shown one-based, so "14.2.1.x" yields ch
				// "3" and "SENSOR ON : 3".
				ch = Integer.toString(Integer.valueOf(strParam1) + 1);
				logData = "SENSOR " + strParam2 + " : " + ch;
			} else if (strType.equals("15")) {
				if (strParam2.equals("1")) {
					strParam2 = "ON";
				} else if (strParam2.equals("0")) {
					strParam2 = "OFF";
				}
				// The channel is set only when param1 is all digits; otherwise ch stays null and
				// the message ends in "null".
				if (isNumeric(strParam1)) ch = Integer.toString(Integer.valueOf(strParam1) + 1) ;
				logData = "MOTION DETECTION " + strParam2 + " : " + ch;
			} else if (strType.equals("17")) {
				// Here 0 maps to IN and 1 to LOSS, the reverse of the ON/OFF branches, so
				// "17.0.1.x" gives "VIDEO LOSS : 1".
				if (strParam2.equals("0")) {
					strParam2 = "IN";
				} else if (strParam2.equals("1")) {
					strParam2 = "LOSS";
				}
				if (isNumeric(strParam1)) ch = Integer.toString(Integer.valueOf(strParam1) + 1) ;
				logData = "VIDEO " + strParam2 + " : " + ch;
			} else if (strType.equals("19")) {
				if (strParam2.equals("0")) {
					strParam2 = "INTERNAL";
				} else if (strParam2.equals("1")) {
					strParam2 = "EXTERNAL";
				}
				// Storage events 19 to 22 ignore param1 and the who field, and param2 names the
				// drive, so "21.0.1.x" gives "DISK FULL : EXTERNAL STORAGE".
				logData = "S.M.A.R.T. WARNING : " + strParam2 + " STORAGE";
			} else if (strType.equals("20")) {
				if (strParam2.equals("0")) {
					strParam2 = "INTERNAL";
				} else if (strParam2.equals("1")) {
					strParam2 = "EXTERNAL";
				}
				logData = "HDD OVER TEMPERATURE : " + strParam2 + " STORAGE";
			} else if (strType.equals("21")) {
				if (strParam2.equals("0")) {
					strParam2 = "INTERNAL";
				} else if (strParam2.equals("1")) {
					strParam2 = "EXTERNAL";
				}
				logData = "DISK FULL : " + strParam2 + " STORAGE";
			} else if (strType.equals("22")) {
				if (strParam2.equals("0")) {
					strParam2 = "INTERNAL";
				} else if (strParam2.equals("1")) {
					strParam2 = "EXTERNAL";
				}
				logData = "OVERWRITE START : " + strParam2 + " STORAGE";
			} else if (strType.equals("23")) {
				if (isNumeric(strParam1)) ch = Integer.toString(Integer.valueOf(strParam1) + 1) ;
				// The recording label from getRecordLog already ends in a space, so "23.3.2.x"
				// gives ch "4" and "MOTION RECORDING ON : 4".
				logData = getRecordLog(strParam2) + "ON : " + ch;
			} else if (strType.equals("24")) {
				if (isNumeric(strParam1)) ch = Integer.toString(Integer.valueOf(strParam1) + 1) ;
				logData = getRecordLog(strParam2) + "OFF : " + ch;
			} else {
				// Any type not listed above, including 16 and 18, produces no message.
				logData = null;
			}
		}
	}

	public String getCh() {
	    return ch;
	}
	
	public String getLogData() {
	    return logData;
	}
	
	/**
	 * True only for a non-empty string made entirely of characters that Character.isDigit accepts,
	 * so signs, spaces and decimal points fail. The channel branches use it before calling
	 * Integer.valueOf.
	 */
	private boolean isNumeric(String str){
	    if (str == null || str.equals(""))
	    	return false;
	    int n = str.length();
	    for (int i=0; i<n; i++){
	        if (!Character.isDigit(str.charAt(i))) return false;
	    }
	    return true;
	}

	/**
	 * Maps area codes 0 to 4 to labels ending in ": " so that the who field can follow. Null or
	 * any other code returns null.
	 */
	private String getLogOnOffLog(String strParam2) {
		String str = null;
		if (strParam2 == null){
			str = null;
		} else if (strParam2.equals("0")) {
			str = "LIVE DISPLAY : ";
		} else if (strParam2.equals("1")) {
			str = "SEARCH : ";
		} else if (strParam2.equals("2")) {
			str = "ARCHIVING : ";
		} else if (strParam2.equals("3")) {
			str = "SYSTEM SETUP : ";
		} else if (strParam2.equals("4")) {
			str = "RECORD SETUP : ";
		} 
		return str;
	}
	
	/**
	 * Only record-setup codes 0, 7 and 16 to 19 have labels; any other code, and null, returns
	 * null.
	 */
	private String getRecordSetupChangeLog(String strParam2) {
		String str = null;
		
		if (strParam2 == null){
			str = null;
		} else if (strParam2.equals("0")) {
			str = "RECORD SETUP CHANGED : RECORD MODE : ";
		} else if (strParam2.equals("7")) {
			str = "RECORD SETUP CHANGED : PANIC RECORD PARAMETER : ";
		} else if (strParam2.equals("16")) {
			str = "RECORD SETUP CHANGED : ALARM RECORD PARAMETER : ";
		} else if (strParam2.equals("17")) {
			str = "RECORD SETUP CHANGED : ALARM RECORD SCHEDULE : ";
		} else if (strParam2.equals("18")) {
			str = "RECORD SETUP CHANGED : CONTINUOUS/MOTION RECORD PARAMETER : ";
		} else if (strParam2.equals("19")) {
			str = "RECORD SETUP CHANGED : CONTINUOUS/MOTION RECORD SCHEDULE : ";
		} 
		
		return str;
	}
	
	/**
	 * Codes 5, 6, 8, 11, 12, 14, 23, 30 and 31 have no entry and return null, as does null input.
	 * Each label ends in ": " so the caller can append the who field.
	 */
	private String getSystemSetupChangeLog(String strParam2) {

		String str = null;
		
		if (strParam2 == null){
			str = null;
		} else if (strParam2.equals("0")) {
			str = "SYSTEM SETUP CHANGED : CAMERA TITLE : ";
		} else if (strParam2.equals("1")) {
			str = "SYSTEM SETUP CHANGED : CAMERA COLOR  : ";
		} else if (strParam2.equals("2")) {
			str = "SYSTEM SETUP CHANGED : CAMERA PTZ : ";
		} else if (strParam2.equals("3")) {
			str = "SYSTEM SETUP CHANGED : CAMERA OSD : ";
		} else if (strParam2.equals("4")) {
			str = "SYSTEM SETUP CHANGED : SENSOR EVENT : ";
		} else if (strParam2.equals("7")) {
			str = "SYSTEM SETUP CHANGED : STORAGE EVENT : ";
		} else if (strParam2.equals("9")) {
			str = "SYSTEM SETUP CHANGED : EVENT ACTION ALRAM OUT : ";
		} else if (strParam2.equals("10")) {
			str = "SYSTEM SETUP CHANGED : EVENT ACTION E-MAIL NOTIFICATION : ";
		} else if (strParam2.equals("13")) {
			str = "SYSTEM SETUP CHANGED : EVENT ACTION BUZZER : ";
		} else if (strParam2.equals("15")) {
			str = "SYSTEM SETUP CHANGED : DISLAY MAIN DISPLAY : ";
		} else if (strParam2.equals("16")) {
			str = "SYSTEM SETUP CHANGED : DISPLAY SPOT1# : ";
		} else if (strParam2.equals("17")) {
			str = "SYSTEM SETUP CHANGED : DISPLAY SPOT2# : ";
		} else if (strParam2.equals("18")) {
			str = "SYSTEM SETUP CHANGED : DISPLAY SPOT3# : ";
		} else if (strParam2.equals("19")) {
			str = "SYSTEM SETUP CHANGED : DISPLAY SPOT4# : ";
		} else if (strParam2.equals("20")) {
			str = "SYSTEM SETUP CHANGED : AUDIO : ";
		} else if (strParam2.equals("21")) {
			str = "SYSTEM SETUP CHANGED : USER ID : ";
		} else if (strParam2.equals("22")) {
			str = "SYSTEM SETUP CHANGED : USER GROUP : ";
		} else if (strParam2.equals("24")) {
			str = "SYSTEM SETUP CHANGED : NETWORK EMAIL : ";
		} else if (strParam2.equals("25")) {
			str = "SYSTEM SETUP CHANGED : SYSTEM GERNERAL INFOMAION : ";
		} else if (strParam2.equals("26")) {
			str = "SYSTEM SETUP CHANGED : SYSTEM DATE&TIME : ";
		} else if (strParam2.equals("27")) {
			str = "SYSTEM SETUP CHANGED : STORAGE OPRATION : ";
		} else if (strParam2.equals("28")) {
			str = "SYSTEM SETUP CHANGED : CAMERA COVERT : ";
		} else if (strParam2.equals("29")) {
			str = "SYSTEM SETUP CHANGED : CAMERA MOTION SENSOR : ";
		} else if (strParam2.equals("32")) {
			str = "SYSTEM SETUP CHANGED : CAMERA AUDIO MAPPING : ";
		} else if (strParam2.equals("33")) {
			str = "SYSTEM SETUP CHANGED : DISPLAY OSD : ";
		} else if (strParam2.equals("34")) {
			str = "SYSTEM SETUP CHANGED : DISPLAY MONITOR : ";
		} else if (strParam2.equals("35")) {
			str = "SYSTEM SETUP CHANGED : AUDIO BUZZER : ";
		} else if (strParam2.equals("36")) {
			str = "SYSTEM SETUP CHANGED : CONTROL DEVICE : ";
		} else if (strParam2.equals("37")) {
			str = "SYSTEM SETUP CHANGED : AUTO LOGOUT : ";
		} else if (strParam2.equals("38")) {
			str = "SYSTEM SETUP CHANGED : NETWORK IP : ";
		} else if (strParam2.equals("39")) {
			str = "SYSTEM SETUP CHANGED : NETWORK DDNS : ";
		}
		
		return str;
	}
	
	/**
	 * Covers recording kinds 0 to 4. Each label ends with a space so the caller can append "ON : "
	 * or "OFF : " directly, and other codes return null.
	 */
	private String getRecordLog(String strParam2) {
		String str = null;
		if (strParam2 == null) {
			str = null;
		} else if (strParam2.equals("0")) {
			str = "CONTINUOUS RECORDING ";
		} else if (strParam2.equals("1")) {
			str = "ALARM RECORDING ";
		} else if (strParam2.equals("2")) {
			str = "MOTION RECORDING ";
		} else if (strParam2.equals("3")) {
			str = "U.EVT. RECORDING ";
		} else if (strParam2.equals("4")) {
			str = "PANIC RECORDING ";
		}
		
		return str;
	}
}
