/*
 * Gives SurfaceView an in-memory surface that tests can draw on and read back. After layout the
 * test calls create(), which makes a bitmap at the view's size and fires surfaceCreated and then
 * surfaceChanged on every registered callback. The app draws through lockCanvas and
 * unlockCanvasAndPost; each post snapshots the bitmap and counts up, and the test reads these
 * through pixel() and posts(). destroy() fires surfaceDestroyed but keeps the bitmap.
 */
package com.samsung.smartviewer.light.activities;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowView;

/**
 * Plays the host's part for SurfaceView, which Robolectric leaves without a surface: create()
 * hands the app's callbacks surfaceCreated, and lockCanvas gives a canvas over a bitmap that the
 * test reads.
 */
@Implements(SurfaceView.class)
public class ShadowBitmapSurfaceView extends ShadowView {
	@RealObject
	private SurfaceView real;
	private final BitmapHolder holder = new BitmapHolder();

	@Implementation
	protected SurfaceHolder getHolder() {
		return holder;
	}

	/** The surface appears at the view's laid-out size. */
	public void create() {
		// The size comes from the laid-out view, so the view must be laid out before create() is
		// called.
		holder.bitmap = Bitmap.createBitmap(real.getWidth(), real.getHeight(), Bitmap.Config.ARGB_8888);
		// Iterates over a copy, so a callback that adds or removes itself while being called does
		// not break the loop.
		for (SurfaceHolder.Callback c : new ArrayList<>(holder.callbacks)) {
			c.surfaceCreated(holder);
			c.surfaceChanged(holder, 0, real.getWidth(), real.getHeight());
		}
	}

	public void destroy() {
		for (SurfaceHolder.Callback c : new ArrayList<>(holder.callbacks)) {
			c.surfaceDestroyed(holder);
		}
	}

	/** The pixel last posted at (x, y). */
	public int pixel(int x, int y) {
		synchronized (holder) {
			// Returns 0 until the first post. The lock matches unlockCanvasAndPost, which may run
			// on the app's drawing thread.
			return holder.posted == null ? 0 : holder.posted.getPixel(x, y);
		}
	}

	public int posts() {
		return holder.posts;
	}

	static class BitmapHolder implements SurfaceHolder {
		final List<Callback> callbacks = new ArrayList<>();
		volatile Bitmap bitmap;
		Bitmap posted;
		volatile int posts;

		@Override
		public void addCallback(Callback callback) {
			callbacks.add(callback);
		}

		@Override
		public void removeCallback(Callback callback) {
			callbacks.remove(callback);
		}

		@Override
		public Canvas lockCanvas() {
			return lockCanvas(null);
		}

		@Override
		public Canvas lockCanvas(Rect dirty) {
			// Returns null before create(), so drawing code sees no canvas until then.
			return bitmap == null ? null : new Canvas(bitmap);
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			synchronized (this) {
				// A copy is taken so that later drawing into the live bitmap does not change what
				// the test reads.
				posted = bitmap.copy(Bitmap.Config.ARGB_8888, false);
				posts++;
			}
		}

		@Override
		public boolean isCreating() {
			return false;
		}

		@Override
		public void setType(int type) {
		}

		@Override
		public void setFixedSize(int width, int height) {
		}

		@Override
		public void setSizeFromLayout() {
		}

		@Override
		public void setFormat(int format) {
		}

		@Override
		public void setKeepScreenOn(boolean screenOn) {
		}

		@Override
		public Rect getSurfaceFrame() {
			return bitmap == null ? new Rect() : new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		}

		@Override
		public Surface getSurface() {
			return null;
		}
	}
}
