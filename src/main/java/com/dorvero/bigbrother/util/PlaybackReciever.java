/*
 * Runs as a thread that reads an RTSP-over-TCP stream while ITX.Receiver_run holds, and only while
 * ITX.state is 3. Each '$'-prefixed interleaved packet carries an RTP header and one piece of a
 * video frame. Pieces are gathered until the RTP marker bit, then joined, filtered per channel by
 * checkAddQueue and offered to ITX.queue, with messages posted to the Handler. Any other leading
 * bytes are handed to ParseResponseMsg as an RTSP reply, and a 200 to TEARDOWN or PAUSE changes
 * ITX.state. The loop stops on TEARDOWN or on a lost connection.
 */
package com.dorvero.bigbrother.util;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dorvero.bigbrother.common.ITX;
import com.dorvero.bigbrother.header.ITXData;
import com.dorvero.bigbrother.header.RTPHeader;
import com.dorvero.bigbrother.header.RTSPHeader;
import com.dorvero.bigbrother.header.VFrameHeader;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

public class PlaybackReciever extends Thread {
	
	private int pFrameCnt;
	private VFrameHeader itxHeader;
	private RTPHeader rtpHeader;
	private InputStream inputStream;
	private ITXData item;
	private byte[] frame;
	
	private byte[] RTSP ;
	private byte[] RTP;
	private byte[] vFrame;
	private RTSPHeader rtspHeader;
	private Handler mHandler;
	private int queueState;
	
	private long st;
	private long et;
	
	private boolean isFirst;
	/**
	 * These arrays are sized from ITX.infoDVRChannel when the object is built. A frame whose
	 * channel id is not below that size throws in checkAddQueue and lands in the generic catch in
	 * run.
	 */
	private int[] channelNts = new int[ITX.infoDVRChannel];
	private int[] channelMyNts = new int[ITX.infoDVRChannel];
	private int[] checkIFrame = new int[ITX.infoDVRChannel];
	private int[] checkMultiIFrame = new int[4];
	
	public PlaybackReciever(InputStream inputStream, Handler mHandler) {
		this.inputStream = inputStream;
		queueState = 0;
		
		RTSP = new byte[4];
		RTP = new byte[12];
		vFrame = new byte[24];
		
		this.mHandler = mHandler;
		this.isFirst = true;
		accountInit();
	}
	
	@Override
	public void run() {
		Log.e(getClass().getSimpleName(), "Start Playback Reciever...");
		pFrameCnt = 0;
		st= System.currentTimeMillis();
		queueState = 0;
		
		int totalSize = 0;
		ArrayList<byte[]> totalFrame = new ArrayList<byte[]>();
		
		while(ITX.Receiver_run){
			try{
				if(ITX.state == 3){
						
					// The 4-byte interleaved prefix gives the delimiter, channel id and payload
					// length that the reads below depend on.
					RTSP = readBytes(4);
						
					rtspHeader = RTSPHeader.getRTSPHeader(RTSP);
						
					if(rtspHeader.getDelimiter() == '$'){	
						RTP = readBytes(12);
							
						rtpHeader = RTPHeader.getRTPHeader(RTP);
						
						boolean procFlag = false;
						if(rtpHeader.isMarker()){
							
							// Only the first piece of a frame carries the 24-byte frame header, so
							// its data is the payload length less 36, while later pieces lose only
							// the 12 RTP bytes. With a payload length of 1436, a first piece
							// yields 1400 data bytes and a later one 1424.
							if(totalSize == 0){
								vFrame = readBytes(24);
								
								itxHeader = VFrameHeader.getITXHeader(vFrame);
									
								frame = readBytes(rtspHeader.getPayloadLen() - (12 + 24));
									
								totalSize += frame.length;
								totalFrame.add(frame);
								
								procFlag = true;
								
							}else{
								frame = readBytes(rtspHeader.getPayloadLen() - 12);
							
								totalSize += frame.length;
								totalFrame.add(frame);
								
								procFlag = true;
							}

						}else{
							if(totalSize == 0){
								vFrame = readBytes(24);
								itxHeader = VFrameHeader.getITXHeader(vFrame);
								
								frame = readBytes(rtspHeader.getPayloadLen() - (12 + 24));
								
								totalSize += frame.length;
								totalFrame.add(frame);
								
							}
							else{
								frame = readBytes(rtspHeader.getPayloadLen() - 12);
								
								totalSize += frame.length;
								totalFrame.add(frame);
							}
						}
						
						// Complete frames on other interleaved channels, or arriving outside PLAY,
						// are discarded when the buffers are cleared below. Message 1 is posted
						// for every complete channel-0 frame during PLAY, whether or not
						// checkAddQueue accepted it.
						if(rtspHeader.getChannelId() == 0 && ITX.command.equals("PLAY") && procFlag){
							

							byte[] realFrame = makeTotalFrame(totalFrame, totalSize);
							
							if(checkAddQueue()){
								item = new ITXData();
								item.setHeader(itxHeader);
								item.setPayload(realFrame);
								item.setRtpHeader(rtpHeader);
								
								ITX.queue.offer(item);
								
								// wait while the queue is full
								while(ITX.queue.size() == 60){
								}
							}
							
							sendMessage(1, 0, null);
						}
						
						if(procFlag){
							totalSize = 0;
							totalFrame.clear();
						}
					}else{						
						// When a reply begins "RTSP/1.0", readBytes(4) has already consumed
						// "RTSP", so the parser sees "/1.0 200 OK" and still finds the code
						// because it skips the first token. Any partial frame is dropped
						// afterwards, whatever the reply.
						if(ParseResponseMsg.parse_server_response(inputStream) == 200){
							if(ITX.command.equals("TEARDOWN")){
								ITX.state = 1;
								ITX.Receiver_run =false;
								ITX.queue.clear();
								accountInit();
								
							}else if(ITX.command.equals("PAUSE")){
								ITX.queue.clear();
								accountInit();
								
								ITX.state = 2;
							}else{
								ITX.queue.clear();
								accountInit();
								sendMessage(2, 0, null);
							}
					
						}
						totalFrame.clear();
						totalSize =0;
					}
				}
			}catch(SocketTimeoutException te) {
				// A timeout posts message 3 with arg1 set to 1 and keeps the loop running.
				te.printStackTrace();
				ITX.queue.clear();
				totalFrame.clear();
				totalSize =0;
				sendMessage(3, 1, "Time out Exception");
			} catch (Exception e) {
				e.printStackTrace();
				ITX.queue.clear();
				totalFrame.clear();
				totalSize =0;
				// a stray reply around a PAUSE is skipped; a closed or dropped connection is lost
				if(ITX.command.equals("PAUSE") && !(e instanceof IOException)) {
					continue;
				}
				sendMessage(3, 0, "RTSP Connection lost");
				break;
			}
		}
		
		Log.e(getClass().getSimpleName(), "End Playback Reciever...");
	}
	
	/**
	 * Resets the counters that checkAddQueue uses, so that after a reply the next type 1 or 5
	 * frame on each channel restarts the count.
	 */
	private void accountInit() {
		for(int i=0;i<ITX.infoDVRChannel;i++){
			channelNts[i] = 0;
			channelMyNts[i] =0;
			checkIFrame[i] = 0;
			isFirst = true;
		}
	}
	
	private void sendMessage(int state, int err, String msg) {
		Message m = mHandler.obtainMessage();
		m.what = state;
		m.arg1 = err;
		m.obj = msg != null ? msg : "";
		mHandler.sendMessage(m);
	}
	
	/**
	 * Loops until exactly getSize bytes are read, because one read on a socket stream can return
	 * fewer, and end of stream throws EOFException. A negative size, such as a payload length
	 * under 36 on a first piece, throws on allocation.
	 */
	private byte[] readBytes(int getSize)throws Exception {
		byte[] retByte = new byte[getSize];
		int nLen = 0;
		int total_nLen = 0;

		do {
			byte buffer[] = new byte[getSize];
			nLen = inputStream.read(buffer, 0, getSize - total_nLen);
			if (nLen == -1) {
				throw new EOFException();
			}
			System.arraycopy(buffer, 0, retByte, total_nLen, nLen);
			total_nLen += nLen;
		} while (total_nLen < getSize);
		
		return retByte;
	}
	
	/**
	 * Frame types 1 and 5 are always queued, and the first one on a channel since accountInit
	 * stores its getFrameRate value as that channel's counter limit. Type 0 frames are refused
	 * before that, and also when 4 or 16 channels are viewed or ITX.modelType is 2. Otherwise a
	 * per-channel count of type 0 frames, running 0 to the limit and back to 0, selects by
	 * resolution byte which ones pass. Other types are refused and leave the counters unchanged.
	 */
	private boolean checkAddQueue() {
		boolean ret = false;
		if (itxHeader.getFrameType() == 0 || itxHeader.getFrameType() == 1
				|| itxHeader.getFrameType() == 5) {
			if (itxHeader.getFrameType() == 1
					|| itxHeader.getFrameType() == 5) {

				ret = true;
				if (checkIFrame[itxHeader.getChannelId()] == 0) {
					channelMyNts[itxHeader.getChannelId()] = itxHeader
							.getFrameRate();
					checkIFrame[itxHeader.getChannelId()]++;

					channelNts[itxHeader.getChannelId()] = 0;
				}

			} else {
				if (checkIFrame[itxHeader.getChannelId()] == 0
						|| ITX.current_view_cnt == 4
						|| ITX.current_view_cnt == 16
						|| ITX.modelType == 2) {
					ret = false;
				} else {
					int resolution = ByteUtils.unsignedByte(itxHeader
							.getResolution());

					switch (resolution) {
					case 0x04:
					case 0x14:
					case 0x84:
					case 0x94:

						// With a limit of 30 the counter takes the 31 values 0 to 30, and only
						// positions 6, 12 and 24 pass, which is three type 0 frames per cycle.
						if (channelMyNts[itxHeader.getChannelId()] > 16) {
							if (channelNts[itxHeader.getChannelId()] == 6
									|| channelNts[itxHeader.getChannelId()] == 12
									|| channelNts[itxHeader.getChannelId()] == 24)
								ret = true;
							else
								ret = false;
						} else if (channelMyNts[itxHeader.getChannelId()] > 8) {
							if (channelNts[itxHeader.getChannelId()] == 2)
								ret = true;
							else
								ret = false;
						} else if (channelMyNts[itxHeader.getChannelId()] > 4) {
							if (channelNts[itxHeader.getChannelId()] == 0) {
								ret = true;
							} else {
								ret = false;
							}
						} else {
							ret = true;
						}
						break;
					case 0x01:
					case 0x11:
						if (channelMyNts[itxHeader.getChannelId()] >= 16) {
							if (channelNts[itxHeader.getChannelId()] % 2 == 0
									&& channelNts[itxHeader
											.getChannelId()] != 14
									&& channelNts[itxHeader
											.getChannelId()] != 8)
								ret = true;
							else
								ret = false;
							break;
						}
						ret = true;
						break;

					case 0x02:
					case 0x12:
						if (channelMyNts[itxHeader.getChannelId()] >= 16) {
							if (channelNts[itxHeader.getChannelId()] % 4 == 0
									&& channelNts[itxHeader
											.getChannelId()] != 12)
								ret = true;
							else
								ret = false;
							break;
						} else if (channelMyNts[itxHeader.getChannelId()] >= 8) {
							if (channelNts[itxHeader.getChannelId()] % 2 == 0) {
								ret = true;
								break;
							} else {
								ret = false;
								break;
							}
						}
						ret = true;
						break;

					default:
						ret = false;
						break;

					}
				}
				channelNts[itxHeader.getChannelId()]++;

				if (channelNts[itxHeader.getChannelId()] > channelMyNts[itxHeader
						.getChannelId()])
					channelNts[itxHeader.getChannelId()] = 0;
			}
		}

		return ret;
	}
	
	/**
	 * Accepts only type 1 while isFirst is set. Afterwards it accepts every frame when
	 * ITX.direction is true, and only type 1 otherwise.
	 */
	private boolean checkOTM() {
		boolean ret;
		
		if (isFirst) {
			if (itxHeader.getFrameType() == 0x01) {
				ret = true;
			} else {
				ret = false;
			}
		} else {
			if (ITX.direction) {
				ret = true;
			} else {
				if (itxHeader.getFrameType() == 0x01)
					ret = true;
				else
					ret = false;
			}
		}
		
		return ret;
	}
	
	private boolean checkANF() {
		boolean ret;
		
		if(isFirst) {
			if (itxHeader.getFrameType() == 0x01) {
				ret = true;
			} else {
				ret = false;
			}
		} else {
			ret = true;
		}
		
		return ret;
	}

	/**
	 * totalFrameSize must equal the summed lengths of the pieces, which run keeps in totalSize.
	 * The pieces are copied in arrival order.
	 */
	private byte[] makeTotalFrame(ArrayList<byte[]> frameList, int totalFrameSize) {
		byte[] retFrame = new byte[totalFrameSize];
		int totalPosition = 0;
		
		for(byte[] rawData : frameList) {
			int frameSize = rawData.length;
			System.arraycopy(rawData, 0, retFrame, totalPosition, frameSize);
			totalPosition += frameSize;
		}
		
		return retFrame;
	}
}
