/*
 * Builds the RTSP request for the command in ITX.command, writes it to the connection and returns
 * 0, or 2999 if building or writing throws. Each request takes the next ITX.RTSPSeqNb as its CSeq
 * and targets the live or playback path chosen by ITX.play_mode. DESCRIBE and SETUP add a digest
 * Authorization header when ITX.isRtspAuth is set, using the realm and nonce that ParseResponseMsg
 * stored from a 401. PLAY, PAUSE, TEARDOWN and GET_PARAMETER carry the session id it stored. The
 * PLAY URI encodes the viewed channels and, for playback, the time, direction and speed.
 */
package com.dorvero.bigbrother.util;

import android.util.Log;

import com.dorvero.bigbrother.common.ITX;

import java.io.BufferedWriter;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SendRequestMsg {

	/**
	 * Feeds the strings to MD5 separated by ':' and returns the digest as lowercase hex.
	 * BigInteger drops leading zero digits, so a digest whose first byte is 0x0A prints 31
	 * characters and one '0' is put back to make 32.
	 */
	public static String MD5_Hash(String s[]) {
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

	    for ( int i = 0; i < s.length; i++ )
	    {
	        if ( i > 0 )
	        {
	            md.update( ":".getBytes(), 0, 1 );
	        }
	        md.update( s[i].getBytes() );
	    }

	    BigInteger DigestBigInt = new BigInteger( 1, md.digest() );
	    String hash = DigestBigInt.toString( 16 );

	    while ( hash.length() < 32 )
	    {
	        hash = "0" + hash;
	    }

	    return hash;
	}
	
	public static int send_RTSP_request(BufferedWriter RTSPBufferedWriter,String hostIp) { 
		int ret=0;
		StringBuffer sb = new StringBuffer();

		// The sequence number is incremented before the request is built, so it is used up even if
		// writing then fails. A command that matches no branch writes an empty string and still
		// returns 0.
		ITX.RTSPSeqNb++;
		int play_mode = ITX.play_mode;
		try {
		String mode;
		if(play_mode == 1) mode ="live";
		else mode ="playback";
		if(ITX.command.equals("OPTIONS")){

			sb.append(ITX.command+" rtsp://" + hostIp + "/" +mode+ " RTSP/1.0" +"\r\n");
			sb.append("CSeq: " + ITX.RTSPSeqNb + "\r\n");
			sb.append("User-Agent: ITX Security \r\n");
			sb.append("\r\n");
		
		}else if(ITX.command.equals("DESCRIBE")){
			sb.append(ITX.command+" rtsp://" + hostIp + "/"+mode+ " RTSP/1.0" +"\r\n");
			sb.append("CSeq: " + ITX.RTSPSeqNb + "\r\n");
			sb.append("Accept: application/sdp\r\n");
			
			if(ITX.isRtspAuth){
				 	// response = MD5(MD5(user:realm:password):nonce:MD5(DESCRIBE:uri)), with the
				 	// uri hashed exactly as it is sent in the header.
				 	String h1[] = new String[3];
		            h1[0] = ITX.userName;
		            h1[1] = ITX.realm;
		            h1[2] = ITX.userPass;
		            String h2[] = new String[2];
		            h2[0] = "DESCRIBE";
		            h2[1] = "rtsp://" +hostIp  + "/"+mode;
		            String tmp1 = MD5_Hash(h1);
		            String tmp2 = MD5_Hash(h2);
		            String h3[] = new String[3];
		            h3[0] = tmp1;
		            h3[1] = ITX.nonce;
		            h3[2] = tmp2;
		            String response = MD5_Hash(h3);
		            sb.append("Authorization: Digest username=\"" + ITX.userName
		                    +"\", ");
		            sb.append("realm=\"" + ITX.realm
		                    +"\", ");
		            sb.append("nonce=\"" + ITX.nonce
		                    +"\", ");
		            sb.append("uri=\"" + "rtsp://" + hostIp  + "/"+mode+"\", ");
		            sb.append("response=\"" + response
		                    +"\" ");
		            sb.append("\r\n");		
			}
			
			sb.append("User-Agent: ITX Security \r\n");
			sb.append("\r\n");
	
		}
		else if(ITX.command.equals("SETUP")){
			sb.append(ITX.command+" rtsp://" + hostIp + "/"+mode+"/"+"track0"+ " RTSP/1.0" +"\r\n");
			sb.append("CSeq: " + ITX.RTSPSeqNb + "\r\n");
			// interleaved=0-1 asks for RTP on channels 0 and 1 of this TCP connection, which
			// PlaybackReciever reads as '$' packets, queuing video from channel 0.
			sb.append("Transport: RTP/AVP/TCP;unicast;interleaved=0-1;mode=play"+"\r\n");
			
			if(ITX.isRtspAuth){
				 	String h1[] = new String[3];
		            h1[0] = ITX.userName;
		            h1[1] = ITX.realm;
		            h1[2] = ITX.userPass;
		            String h2[] = new String[2];
		            h2[0] = "SETUP";
		            h2[1] = "rtsp://" +  hostIp + "/"+mode;
		            String tmp1 = MD5_Hash(h1);
		            String tmp2 = MD5_Hash(h2);
		            String h3[] = new String[3];
		            h3[0] = tmp1;
		            h3[1] = ITX.nonce;
		            h3[2] = tmp2;
		            String response = MD5_Hash(h3);
		            sb.append("Authorization: Digest username=\"" + ITX.userName
		                    +"\", ");
		            sb.append("realm=\"" + ITX.realm
		                    +"\", ");
		            sb.append("nonce=\"" + ITX.nonce
		                    +"\", ");
		            sb.append("uri=\"" + "rtsp://" + hostIp + "/"+mode+"\", ");
		            sb.append("response="
		                    + "\"" + response
		                    +"\" ");
		            sb.append("\r\n");
			}

			sb.append("User-Agent: ITX Security \r\n");
			sb.append("\r\n");

		}else if(ITX.command.equals("PLAY")){

			if(ITX.play_mode ==1){
				sb.append(ITX.command+" rtsp://" + hostIp + "/"+mode+"/"+"?Live_video_channel_mask="+setChannelMask()+"&Live_audio_channel_mask=0x00000000/"+ " RTSP/1.0" +"\r\n");
			}else{
				String[] param = new String[4];
				setPlaybackParam(param);
				Log.e("PLAYBACK", param[0]+"  "+param[1]+"  "+param[2]+"  "+param[3]);
				sb.append(ITX.command+" rtsp://" + hostIp + "/"+mode
						+"?Pb_video_channel_mask="+setChannelMask()+"&Pb_audio_channel_mask=0x00000000"
						+"&Pb_start_time="+param[0]+ "&Pb_end_time="+param[1]
						+"&Pb_direction="+param[2]+"&Pb_speed="+param[3]+"/"+ " RTSP/1.0" +"\r\n");
			}
			sb.append("CSeq: " + ITX.RTSPSeqNb + "\r\n");
			sb.append("Session:" + ITX.RTSPid + "\r\n");
			sb.append("Range: npt=0"+".000-\r\n");
			sb.append("User-Agent: ITX Security \r\n");
			sb.append("\r\n");

		}else if(ITX.command.equals("TEARDOWN") || ITX.command.equals("PAUSE")){

			sb.append(ITX.command+" rtsp://" + hostIp + "/"+mode+"/"+ " RTSP/1.0" +"\r\n");
			sb.append("CSeq: " + ITX.RTSPSeqNb + "\r\n");
			sb.append("Session: " + ITX.RTSPid + "\r\n");
			sb.append("User-Agent: ITX Security \r\n");
			sb.append("\r\n");
		
		}else if(ITX.command.equals("GET_PARAMETER")){
			sb.append(ITX.command+" rtsp://" + hostIp + "/"+mode+ " RTSP/1.0" +"\r\n");
			sb.append("CSeq: " + ITX.RTSPSeqNb + "\r\n");
			// The empty time_zone and dst_onoff headers name the values wanted, and
			// ParseResponseMsg stores the reply's values in ITX.infoTimeZone and ITX.infoDst.
			sb.append("time_zone: " +"\r\n");
			sb.append("dst_onoff: " +"\r\n");
			sb.append("Session: " + ITX.RTSPid + "\r\n");
			sb.append("\r\n");
		}
		Log.e("SEND", sb.toString());
		RTSPBufferedWriter.write(sb.toString());
		RTSPBufferedWriter.flush();

		} catch (Exception e) {
			ret = 2999;
			e.getStackTrace();
		}

		return ret;
	}
	
	/**
	 * Sets one bit per viewed channel, starting at ITX.current_view_channel and covering
	 * ITX.current_view_cnt channels, with channels 1 to 16 counted as indices 0 to 15. The byte
	 * for indices 8 to 15 comes first, bit k standing for index 8+k, followed by the byte for
	 * indices 0 to 7, bit k standing for index k. Viewing 4 channels from channel 1 selects
	 * indices 0 to 3, so the second byte is 0x0F and the first is 0. Channels past 16 cannot be
	 * marked.
	 */
	private static String setChannelMask() {
		String channel_mask = "0x0000";
		
		int maskByte = 0;
		for(int i=7;i>=0;i--) {
			if((15-i) >= (ITX.current_view_channel-1) && (15-i) <= (ITX.current_view_channel+ITX.current_view_cnt-2))
				maskByte += Math.pow(2, 7-i);
		}
		channel_mask += ByteUtils.toHexString((byte)maskByte);
		
		maskByte = 0;
		for(int i=15;i>=8;i--) {
			if((15-i) >= (ITX.current_view_channel-1) && (15-i) <= (ITX.current_view_channel+ITX.current_view_cnt-2))
				maskByte += Math.pow(2, 15-i);
		}
		channel_mask += ByteUtils.toHexString((byte)maskByte);
		
		return channel_mask;
	}
	
	/**
	 * Fills start, end, direction and speed. Forward playback starts at ITX.start_time with end 0,
	 * while backward playback puts ITX.start_time in the end slot and 0 as the start. The array
	 * needs at least four slots.
	 */
	private static void setPlaybackParam(String[] params) {
		if(ITX.direction){
			params[0] =Long.toString(ITX.start_time);
			params[1] ="0";
			params[2] ="Forward";
		}else{                                   
			params[1] =Long.toString(ITX.start_time);
			params[0] ="0";
			params[2] ="Backward";
		}
		params[3] =Integer.toString(ITX.speed);
		
	}
}
