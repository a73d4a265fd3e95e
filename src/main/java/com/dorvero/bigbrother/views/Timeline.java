package com.dorvero.bigbrother.views;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

/**
 * Drawable that draws a row of vertical tick lines, alternating long and short, in
 * semi-transparent black.
 */
public class Timeline extends Drawable {

	
	
	private static final int X = 0;
	private static final int Y = 1;
	
	float[] mPts;
	private int nPoint = 24;
	private int nCount;
	private int nHeight;
	
	public Timeline(int n){
		nCount = n;
	}
	
	public Timeline(int n, int h){
		nCount = n;
		nHeight = h;
	}
	
	@Override
	public int getOpacity() {
		return 0;
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}

	@Override
	public void draw(Canvas canvas) {
        graduate();
        
        Paint linePaint = new Paint();
        linePaint.setARGB(127, 0, 0, 0);
        linePaint.setStrokeWidth(1.0f);
        canvas.drawLines(mPts, linePaint);
	}

	/**
	 * Rebuilt on every draw. Builds 48 lines for drawLines, 4 floats each (x0, y0, x1, y1), all
	 * starting at nMargin. Even ticks are nHour long and odd ticks nHalf long. For nHeight 100 that
	 * gives margin 20, nHour 60 and nHalf 30.
	 */
	private void graduate(){
		
		int nMaxPoint = nPoint * 2;
		mPts = new float[(nMaxPoint + 1) * 4];
		int nMargin = nHeight * 2 / 10;
		int nHour = (nHeight - (nMargin * 2));
		int nHalf= nHeight * 3 / 10;

		for (int i = 0; i < nMaxPoint; i ++){
			
			// Integer division happens before the float store, so nCount 480 gives x = 10 * i.
			mPts[(i * 4) + X] = ((nCount * i) / (nPoint * 2));
			mPts[(i * 4) + Y] = nMargin;

			mPts[(i * 4) + X + 2] = ((nCount * i) / (nPoint * 2));
			if (i % 2 == 0)
				mPts[(i * 4) + Y + 2] = mPts[(i * 4) + Y] + nHour;
			else
				mPts[(i * 4) + Y + 2] = mPts[(i * 4) + Y] + nHalf;
		}
	}
}
