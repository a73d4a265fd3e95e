/*
 * Parses the 24-byte frame header at the start of a frame's first packet into typed fields, which
 * callers read back through the getters; the receiver pairs it with the joined payload. Only bytes
 * 0 to 12 are read here.
 */
package com.dorvero.bigbrother.header;

/**
 * The 24-byte big-endian frame header: 0 frame type, 1 channel, 2 frame rate, 3 resolution, 4-5
 * width, 6-7 height, 8-11 timestamp (s), 12 sub-second (5 ms units), 16-19 payload length.
 */
public class VFrameHeader {
	private byte frameType;
	private int channelId;
	private int frameRate;
	private byte resolution;
	private int width;
	private int height;
	private long timeStamp;
	private byte subSec;

	public static VFrameHeader getITXHeader(byte[] b) {
		VFrameHeader h = new VFrameHeader();
		h.frameType = b[0];
		h.channelId = b[1] & 0xff;
		h.frameRate = b[2] & 0xff;
		h.resolution = b[3];
		h.width = ((b[4] & 0xff) << 8) | (b[5] & 0xff);
		h.height = ((b[6] & 0xff) << 8) | (b[7] & 0xff);
		// Byte 8 is widened with a long mask, so it shifts into bits 24-31 without turning the
		// value negative; bytes 00 00 00 09 give 9.
		h.timeStamp = ((b[8] & 0xffL) << 24) | ((b[9] & 0xff) << 16) | ((b[10] & 0xff) << 8) | (b[11] & 0xff);
		h.subSec = b[12];
		return h;
	}

	public byte getFrameType() {
		return frameType;
	}

	public int getChannelId() {
		return channelId;
	}

	public int getFrameRate() {
		return frameRate;
	}

	public byte getResolution() {
		return resolution;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public byte getSubSec() {
		return subSec;
	}
}
