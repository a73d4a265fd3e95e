package com.dorvero.bigbrother.header;

/** The 12-byte RTP header; bit 7 of byte 1 marks a frame's last packet. */
public class RTPHeader {
	private boolean marker;

	public static RTPHeader getRTPHeader(byte[] b) {
		RTPHeader h = new RTPHeader();
		h.marker = (b[1] & 0x80) != 0;
		return h;
	}

	public boolean isMarker() {
		return marker;
	}
}
