/*
 * STAND-IN for the native frame decoder (a JNI library that can't be had here). It is not the
 * app's code: it hands out decoder handles and turns the raw frames of the DVR stand-in
 * (24-bit BGR pixels, top row first) into a BMP file image with a positive height, which
 * BitmapFactory decodes and the views flip upright.
 */
package com.dorvero.bigbrother.util;

import java.util.HashSet;
import java.util.Set;

public class ITXNative {
	private static final Set<Integer> handles = new HashSet<Integer>();
	private static int nextHandle = 1;

	public static synchronized int itxDecodeInit() {
		handles.add(nextHandle);
		return nextHandle++;
	}

	public static synchronized void itxDecodeDelete(int handle) {
		handles.remove(handle);
	}

	/** Returns the input itself when it can't be decoded, which the views take as "nothing to draw". */
	public static byte[] itxDecode(byte[] payload, int width, int height, byte frameType, int handle,
			int first, int modelType) {
		synchronized (ITXNative.class) {
			if (!handles.contains(handle)) {
				return payload;
			}
		}
		int stride = (width * 3 + 3) & ~3;
		if (width <= 0 || height <= 0 || payload.length < width * height * 3) {
			return payload;
		}
		int size = 54 + stride * height;
		byte[] bmp = new byte[size];
		bmp[0] = 'B';
		bmp[1] = 'M';
		putInt(bmp, 2, size);
		putInt(bmp, 10, 54);
		putInt(bmp, 14, 40);
		putInt(bmp, 18, width);
		putInt(bmp, 22, height);
		bmp[26] = 1;
		bmp[28] = 24;
		putInt(bmp, 34, stride * height);
		// A positive height means rows are stored bottom-up; the frame's top row goes first, so
		// the picture comes out upside down, as the native decoder's did.
		for (int row = 0; row < height; row++) {
			System.arraycopy(payload, row * width * 3, bmp, 54 + row * stride, width * 3);
		}
		return bmp;
	}

	private static void putInt(byte[] b, int at, int v) {
		b[at] = (byte) v;
		b[at + 1] = (byte) (v >> 8);
		b[at + 2] = (byte) (v >> 16);
		b[at + 3] = (byte) (v >> 24);
	}
}
