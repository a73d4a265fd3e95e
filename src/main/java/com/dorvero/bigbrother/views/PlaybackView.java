package com.dorvero.bigbrother.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dorvero.bigbrother.common.ITX;
import com.dorvero.bigbrother.header.ITXData;
import com.dorvero.bigbrother.util.ByteUtils;
import com.dorvero.bigbrother.util.ITXNative;
import com.samsung.smartviewer.light.activities.R;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Surface that paces recorded frames by their timestamps and draws them with a date overlay.
 */
public class PlaybackView extends SurfaceView implements SurfaceHolder.Callback {
	private ITXDvrPlaybackViewThread thread;
	
	public PlaybackView(Context context, AttributeSet attrs) {
		super(context, attrs);
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		thread = new ITXDvrPlaybackViewThread(context, holder);
	}
	
	public ITXDvrPlaybackViewThread getThread(){
		return this.thread;
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		ITX.newWidth = getWidth();
		ITX.newHeight = getHeight();
		// A Thread starts only once, so a surface created again on the same view gets a new one.
		if (thread.getState() != Thread.State.NEW) {
			thread = new ITXDvrPlaybackViewThread(getContext(), holder);
		}
		thread.start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The run flag is cleared only if the thread is alive; the join retries on interrupt until
		// the thread ends.
		if(thread.isAlive()){
			boolean retry = true;
			ITX.PlaybackView_run = false;
			while (retry) {
				try {
					thread.join();
					retry = false;
				} catch (InterruptedException e) {
				}
			}
		}
	}
	
	public class ITXDvrPlaybackViewThread extends Thread {
		private String TAG = "ITXDvrVireThread.class";
		private ITXData item;
		private byte frameType;
		private byte[] payload;
		private byte[] rgbData;
		private int width;
		private int height;
		private Matrix matrix;
		private Bitmap bm[];
		private int chId;
		private int chIdArr[];
		private byte[] chResolution;
		private SurfaceHolder mSurfaceHolder;
		private Context mContext;
		private Bitmap noSignal;
		private int displayCnt = 1; // 1일 경우 기본 화면, 값이 커질수록(2, 4) 분할됨
		private long queueBeforeTimeStamp;
		private long queueCurrentTimeStamp;
		private int queueBeforeSubsec;
		private int queueCurrentSubsec;
		private long sysBeforeTime;
		private boolean isSyncFirst;
		private String[] timeStamp;

		public ITXDvrPlaybackViewThread(Context context, SurfaceHolder holder) {
			mSurfaceHolder = holder;
			mContext = context; // Context 변수 저장시켜놓기
			bm = new Bitmap[ITX.infoDVRChannel]; // 디코딩되는 이미지가 저장되는 공간
			chIdArr = new int[ITX.infoDVRChannel]; // 채널 번호(ch index + 1) 저장
			chResolution = new byte[ITX.infoDVRChannel];
			timeStamp = new String[ITX.infoDVRChannel];
			isSyncFirst = true;
			
			noSignal = BitmapFactory.decodeResource(getResources(), R.drawable.black_screen_no_received_data);
			clearBm();
		}
		
		@Override 
		public void run() {
			Log.e(getClass().getSimpleName(), "Start PlayView...");
			boolean callDoDraw = false;
			while(ITX.PlaybackView_run){
				if(ITX.state == 3){
					try {
						item = ITX.queue.poll(500, TimeUnit.MILLISECONDS);
					} catch (InterruptedException ie) {
						item = null;
					}
					// Out-of-range channel ids are dropped before they are used as indexes.
					if(item != null && !isChannelInRange(item.getHeader().getChannelId())){
						item = null;
					}
								
					if(item != null){
						if(item.getHeader().getFrameType() == (byte)0x01 || item.getHeader().getFrameType() == (byte)0x00 || item.getHeader().getFrameType() == (byte)0x05){
							frameType = item.getHeader().getFrameType();
							payload = item.getPayload();
							width = item.getHeader().getWidth(); // 헤더의 width
							height = item.getHeader().getHeight(); // 헤더의 height
							chId = item.getHeader().getChannelId(); // 헤더의 채널아이디 값
							bm[chId] = null;
							if(frameType == (byte)0x05) {
								frameType = 0x01;
							}
							// ITX.isFirst is shared across channels and with LiveView's thread.
							if(ITX.isFirst){
								rgbData = ITXNative.itxDecode(payload, width, height, frameType, ITX.itxDecodeIndex[chId], 1, ITX.modelType); // 디코딩
								ITX.isFirst = false;
							} else {
								rgbData = ITXNative.itxDecode(payload, width, height, frameType, ITX.itxDecodeIndex[chId], 0, ITX.modelType); // 디코딩
							}
							try {
								// Waits to pace frames, including frames that will not be drawn.
								// An interrupt only cuts the wait short.
								Thread.sleep(getSyncTime());
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							if(rgbData.length != payload.length && item.getHeader().getFrameType() != (byte)0x05){
								chIdArr[chId] = chId + 1;
								chResolution[chId] = item.getHeader().getResolution();
								long time_stamp = item.getHeader().getTimeStamp() * 1000L;
								// The DVR's zone, or this device's while the DVR reports none.
								Calendar cal = Calendar.getInstance(ITX.infoTimeZone != Integer.MIN_VALUE
										? TimeZone.getTimeZone(ITX.GMT_TIME[ITX.infoTimeZone]) : TimeZone.getDefault());
								cal.setTimeInMillis(time_stamp); // ms
		        				// ITX.sf is shared; its time zone stays set to this zone after the
		        				// call.
		        				ITX.sf.setTimeZone(cal.getTimeZone());
								timeStamp[chId] = ITX.sf.format(cal.getTime());
		        				// Keeps the raw seconds of the last drawn frame.
		        				ITX.start_time = item.getHeader().getTimeStamp();
								callDoDraw = true;
							} else {
								callDoDraw = false;
							}
						}
					} else {
						// Unlike the live view, a timeout or dropped channel still repaints the
						// grid from the stored bitmaps; with item null, nothing new is decoded.
						callDoDraw = true;
					}
					if(callDoDraw){
						Canvas cc = null;
						try {
							cc = mSurfaceHolder.lockCanvas(null);
							synchronized (mSurfaceHolder) { // 동기화
								doDraw(cc);
							}
						} finally {
							if (cc != null) {
								mSurfaceHolder.unlockCanvasAndPost(cc);
							}
						}
					}
				}
			}
			Log.e(getClass().getSimpleName(), "End PlayView...");
		}

		
		private void doDraw(Canvas canvas) {
			Paint p_chId = new Paint();
			Paint p_time = new Paint();
			
			if(ITX.current_view_cnt == 4) {
				p_chId.setTextSize(12);
				p_time.setTextSize(12);
			} else {
				p_chId.setTextSize(20);
				p_time.setTextSize(20);
			}
			p_time.setColor(Color.WHITE);
			canvas.drawColor(Color.BLACK); // 화면 클리어
			// 권한 없는 커버트 채널은 새로 그리지 않는다
			if(ITX.loginGroup==null){
				item = null;
			} else if (!ITX.loginGroup.toUpperCase().equals("ADMIN") && !ITX.loginGroup.toUpperCase().equals("2") && ITX.infoCovertCh[chId] == 1){
				item = null;
			}
			if(item != null) {
				Bitmap bm1 =  BitmapFactory.decodeByteArray(rgbData, 0, rgbData.length);
				matrix = new Matrix();
				matrix.setScale(1, -1);
				bm[chId] = Bitmap.createBitmap(bm1, 0, 0, bm1.getWidth(), bm1.getHeight(), matrix, true); // 들어온 채널 ID를 비트맵에 저장하고
			}
			
			
			switch(ITX.current_view_cnt) {
				case 4:
					displayCnt = 2;
					break;
				case 16:
					displayCnt = 4;
					break;
				default:
					displayCnt = 1;
			}
			
			int dis = ITX.current_view_channel-1; // 비트맵을 찾기 위한 인덱스 값을 저장할 변수 초기화. 1로 사용되었기 때문에 배열로 사용하기 위함
			int disx = ITX.newWidth/displayCnt; // 새로운 화면의 버퍼를 나눔
			int disy = ITX.newHeight/displayCnt; // 새로운 화면의 버퍼를 나눔
			for(int i = 0; i < displayCnt; i++) {
				int disy1 = disy*i;
				for(int j = 0; j < displayCnt; j++) {
					int disx1 = disx*j;
					if(bm[dis] != null) { // 비트맵의 그 채널ID의 사각형에 데이터가 있으면
						int w = bm[dis].getWidth(); // 원본의 너비
						int h = bm[dis].getHeight(); // 원본의 높이
						// Read unsigned so that code 134 matches.
						int resolution = ByteUtils.unsignedByte(chResolution[dis]);
						switch (resolution) {
						case 4:
						case 20:
						case 134:					
							// 이 해상도 코드에서는 높이의 절반만 사용
							h = h/2;
							break ;
						}
						Rect src = new Rect(0, 0, w, h); // 원본의 0,0 부터 원본의 너비 높이 만큼잘라 그린다.
						Rect dst = new Rect(disx1,  disy1, (ITX.newWidth/displayCnt)+disx1, (ITX.newHeight/displayCnt)+disy1); // 0,0 부터분할된 화면 크기만큼의 화면에 그린다.
						canvas.drawBitmap(bm[dis], src, dst, null); // 뷰어 화면에 그리는 함수

						p_chId.setColor(Color.BLACK);
						canvas.drawText(ITX.infoCamTitle[dis], disx1+4, disy1+21, p_chId);
						p_chId.setColor(Color.WHITE);
						canvas.drawText(ITX.infoCamTitle[dis], disx1+3, disy1+20, p_chId);

						// Single view always shows the date; grids show it only in cells where dis
						// % 4 == 2. Starting from channel 1, that is the bottom-left cell of
						// 4-view and the third column of every row in 16-view.
						if(ITX.current_view_cnt == 1){
							// Time Stamp Draw
							p_time.setColor(Color.BLACK);
							// Drawn 20 px above the cell bottom, with a shadow 1 px right and
							// down.
							canvas.drawText("DATE : "+timeStamp[dis], disx1+1, (ITX.newHeight/displayCnt)+disy1-19, p_time);
							p_time.setColor(Color.WHITE);
							canvas.drawText("DATE : "+timeStamp[dis], disx1, (ITX.newHeight/displayCnt)+disy1-20, p_time);
						}else if(dis % 4 == 2){
							// Time Stamp Draw
							p_time.setColor(Color.BLACK);
							canvas.drawText("DATE : "+timeStamp[dis], disx1+1, (ITX.newHeight/displayCnt)+disy1-19, p_time);
							p_time.setColor(Color.WHITE);
							canvas.drawText("DATE : "+timeStamp[dis], disx1, (ITX.newHeight/displayCnt)+disy1-20, p_time);
						}
					} else {
						if(ITX.checkDisplayNosignal){
							int w = noSignal.getWidth(); // 원본의 너비
							int h = noSignal.getHeight(); // 원본의 높이
							Rect src = new Rect(0, 0, w, h); // 원본의 0,0 부터 원본의 너비 높이 만큼잘라 그린다.
							Rect dst = new Rect(disx1, disy1, (ITX.newWidth/displayCnt)+disx1, (ITX.newHeight/displayCnt)+disy1); // 0,0 부터분할된 화면 크기만큼의 화면에 그린다.
							canvas.drawBitmap(noSignal, src, dst, null); // 뷰어 화면에 그리는 함수
							
							p_chId.setColor(Color.BLACK);
							canvas.drawText(ITX.infoCamTitle[dis], disx1+4, disy1+21, p_chId);
							p_chId.setColor(Color.WHITE);
							canvas.drawText(ITX.infoCamTitle[dis], disx1+3, disy1+20, p_chId);
						}
					}
					canvas.save();
					dis++; // 다음 칸에는 다음 채널을 그린다
				}
			}
		}
		
		/**
		 * Example: the previous frame is at 10 s with subsec 20 (100 ms) and the current one at 10
		 * s with subsec 60 (300 ms), so they are 200 ms apart. If 50 ms have passed since
		 * sysBeforeTime, the wait is 150 + 40 = 190 ms.
		 */
		private long getSyncTime() {
			/* SYNC Logic
			 * 이전 프레임과 현재 프레임의 타임스탬프(서브초 포함) 차이에서
			 * 그동안 실제로 흐른 시스템 시간을 빼 대기 시간을 구한다.
			 * 대기가 필요하면 40ms를 더하고, 필요 없으면 0을 반환하고 기준 시스템 시간을 갱신한다.
			 */
			long sysCurrentTime = System.currentTimeMillis();
			// Converts header seconds to ms; the 1000L keeps the product in long.
			queueCurrentTimeStamp = item.getHeader().getTimeStamp() * 1000L;
			// Subsec is read unsigned in 5 ms steps, so 200 gives 1000 ms.
			queueCurrentSubsec = ByteUtils.unsignedByte(item.getHeader().getSubSec())*5;
			long syncTime;

			// The first frame after construction never waits, and sysBeforeTime is set below.
			if(isSyncFirst){
				syncTime = 0L;
				isSyncFirst = false;
			} else {
				long sysTime = sysCurrentTime - sysBeforeTime;
				syncTime = (queueCurrentTimeStamp+queueCurrentSubsec) - (queueBeforeTimeStamp+queueBeforeSubsec) - sysTime;
			}
			queueBeforeTimeStamp = queueCurrentTimeStamp;
			queueBeforeSubsec = queueCurrentSubsec;
			// sysBeforeTime moves only on frames that need no wait, so after a wait the next
			// elapsed time is measured from that older point. A timestamp that goes backwards also
			// gives 0.
			if(syncTime <= 0L) {
				syncTime = 0L;
				sysBeforeTime = sysCurrentTime;
			} else {
				syncTime += 40L;
			}
			return syncTime;
		}

		private boolean isChannelInRange(int channelId){
			return channelId >= 0 && channelId < bm.length;
		}

		public void clearBm(){
			for(int i=0;i<ITX.infoDVRChannel;i++){
				bm[i] = null;
			}
		}
	}
}
