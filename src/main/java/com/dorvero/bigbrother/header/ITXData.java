package com.dorvero.bigbrother.header;

/** One received video frame: its frame header, the joined payload and the last packet's RTP header. */
public class ITXData {
	private VFrameHeader header;
	private byte[] payload;
	private RTPHeader rtpHeader;

	public VFrameHeader getHeader() {
		return header;
	}

	public void setHeader(VFrameHeader header) {
		this.header = header;
	}

	public byte[] getPayload() {
		return payload;
	}

	public void setPayload(byte[] payload) {
		this.payload = payload;
	}

	public void setRtpHeader(RTPHeader rtpHeader) {
		this.rtpHeader = rtpHeader;
	}
}
