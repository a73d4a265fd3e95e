package com.dorvero.bigbrother.header;

/** The 4-byte interleaved header: '$', channel byte, 2-byte big-endian length of what follows. */
public class RTSPHeader {
	private char delimiter;
	private int channelId;
	private int payloadLen;

	public static RTSPHeader getRTSPHeader(byte[] b) {
		RTSPHeader h = new RTSPHeader();
		h.delimiter = (char) (b[0] & 0xff);
		h.channelId = b[1] & 0xff;
		h.payloadLen = ((b[2] & 0xff) << 8) | (b[3] & 0xff);
		return h;
	}

	public char getDelimiter() {
		return delimiter;
	}

	public int getChannelId() {
		return channelId;
	}

	public int getPayloadLen() {
		return payloadLen;
	}
}
