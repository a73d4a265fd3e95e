/*
 * Reads one RTSP reply from the stream and returns its status code, or 2999 if reading or parsing
 * throws. Only a 200 or 401 reply has its header lines read, up to the blank line. The session id,
 * time zone and DST flag are copied into shared ITX fields, and for a 401 to DESCRIBE so are the
 * digest realm and nonce. A DESCRIBE reply also has a body of the advertised length read.
 */
package com.dorvero.bigbrother.util;

import android.util.Log;

import com.dorvero.bigbrother.common.ITX;
import com.dorvero.bigbrother.common.Validator;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;

public class ParseResponseMsg {

	public static int parse_server_response(InputStream RTPInputStream) {
		byte byte_buff;
		int reply_code = 2999;
		String tmp="";
		int describe_len = 0;
		try {
			// The status line is collected byte by byte up to the carriage return, and the byte
			// after it is taken as the line feed and appended too.
			byte_buff = (byte) read(RTPInputStream);
			while (true) {
				if (byte_buff != '\r') {
					tmp += (char)byte_buff;
					byte_buff = (byte) read(RTPInputStream);
				} else {
					tmp += (char) (byte) RTPInputStream.read();
					break;
				}
			}
			StringTokenizer tokens = new StringTokenizer(tmp);
			tokens.nextToken();
			// The first token is skipped and the second is the code, so "RTSP/1.0 401
			// Unauthorized" gives 401. A line with fewer than two tokens, or a non-numeric code,
			// throws and ends in 2999.
			reply_code = Integer.parseInt(tokens.nextToken());
			if(reply_code==200|| reply_code==401){
				   tmp =  "";
					while (true) {
						byte_buff = (byte) read(RTPInputStream);
						// A line that starts with a carriage return is the blank line ending the
						// headers. For DESCRIBE, exactly describe_len body bytes follow, and none
						// if no Length header was seen.
						if (byte_buff == '\r') {
							 RTPInputStream.read();
								if (ITX.command.equals("DESCRIBE")) {
									for (int i = 0; i < describe_len; i++) {
										tmp += (char)RTPInputStream.read();
									}
							    }
							break;
						}
						tmp += (char)byte_buff;
						while (true) {
							 byte_buff = (byte) read(RTPInputStream);
							 if (byte_buff != '\r') {
								 tmp += (char)byte_buff;
							 } else {
								 
								 byte_buff = (byte) RTPInputStream.read();
								 tmp +=(char)byte_buff;
								 // Only the first two whitespace-separated tokens are used, and
								 // fields match by substring, so "Content-Length:" sets
								 // describe_len. A header line holding a single token throws.
								 tokens = new StringTokenizer(tmp);
								 String field = tokens.nextToken();
								 String value = tokens.nextToken();
								 
								 if (field.indexOf("Session") != -1) {
										ITX.RTSPid = value;
						          }
								 if (field.indexOf("dst_onoff") != -1) {
									 ITX.infoDst = Validator.stringToInt(value);
						          }
								 if (field.indexOf("time_zone") != -1) {
									 ITX.infoTimeZone = Validator.stringToInt(value);
						          }
								 if (field.indexOf("Length") != -1) {
									 describe_len = Integer.parseInt(value);
						          }
								 if (reply_code == 401
											&& ITX.command.equals("DESCRIBE")) {
										// without realm or nonce the line is kept and the next header is appended to it
										int pos = tmp.indexOf("Digest realm=\"");
										if (pos == -1) {
											break;
										}
										int nextpos = tmp.indexOf("\"","Digest realm=\"".length()+pos);
										pos =  pos +"Digest realm=\"".length();
										String realm=tmp.substring(pos,nextpos);
										int pos1 = tmp.indexOf("nonce=\"");
										if (pos1 == -1) {
											break;
										}
										int nextpos1 = tmp.indexOf("\"","nonce=\"".length()+pos1);
										pos1 =  pos1 +"nonce=\"".length();
										String nonce=tmp.substring(pos1,nextpos1);
										ITX.realm=realm;
										ITX.nonce=nonce;
									}
								 tmp = "";
								 break;
							 }
							 
						}
							
					}	
			}
				
			
		} catch (Exception e) {
			e.printStackTrace();
			reply_code = 2999;
		}
		Log.e("RESPONSE", ITX.command+"  "+reply_code+" error message : "+tmp);
		return reply_code;
	}

	/** One byte of the reply; a stream that ends before the reply does is a failed reply. */
	private static int read(InputStream in) throws IOException {
		int b = in.read();
		if (b == -1) {
			throw new EOFException();
		}
		return b;
	}
}
