/*
 * Shows live DVR video on a SurfaceView: an inner thread takes frames from the shared ITX.queue,
 * decodes each through ITXNative, keeps the latest bitmap per channel and redraws the whole screen
 * as a grid of channel tiles. State is shared through static ITX fields: the surface size written
 * in surfaceCreated, the run flag cleared in surfaceDestroyed, and the view mode, first channel,
 * login group and save flag set elsewhere. doThread must be called to start drawing, and
 * surfaceDestroyed blocks until the thread has left its loop.
 */
package com.dorvero.bigbrother.views;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dorvero.bigbrother.common.ITX;
import com.dorvero.bigbrother.header.ITXData;
import com.dorvero.bigbrother.util.ByteUtils;
import com.dorvero.bigbrother.util.ITXNative;
import com.samsung.smartviewer.light.activities.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.concurrent.TimeUnit;

public class LiveView extends SurfaceView implements SurfaceHolder.Callback {
	private SurfaceHolder holder;
	private ITXDvrViewThread thread;
	@SuppressWarnings("unused")
	private Context context;
	
	/**
	 * The drawing thread is built here, before any surface exists, but it is not started until
	 * doThread is called.
	 */
	public LiveView(Context context, AttributeSet attrs) {
		super(context, attrs);
                this.holder = getHolder();
		this.context = context;
		thread = new ITXDvrViewThread(context, holder);
		holder.addCallback(this);
	}	
	
	public ITXDvrViewThread getThread(){
		return thread;
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Stored statically so that doDraw can read the size on every frame to split the canvas
		// into tiles.
		ITX.newWidth = getWidth();
		ITX.newHeight = getHeight();
	}

	/**
	 * A Thread can be started only once, so a second call on the same LiveView throws
	 * IllegalThreadStateException.
	 */
	public void doThread(){
		thread.start();
	}
	
	public void doBmClear(){
		thread.clearBm();
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		boolean retry = true;
		// Clearing the flag makes run() leave its loop, and while ITX.state is 3 the 500 ms poll
		// bounds how long that takes; join is retried after each interrupt, so this callback
		// returns only after the thread has ended.
		ITX.View_run = false;
		while (retry) {
			try {
				thread.join();
				retry = false;
			} catch (InterruptedException e) {
			}
		}
	}
	
	/**
	 * Holds one decoded bitmap per channel, indexed by channel id from 0 to ITX.infoDVRChannel -
	 * 1, plus the fields of the frame being handled, which run() fills before calling doDraw.
	 */
	public class ITXDvrViewThread extends Thread {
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
	private byte chResolution[];
	private SurfaceHolder mSurfaceHolder;
	private Context mContext;
	private Bitmap noSignal;
		
	private int displayCnt = 1; // 1일 경우 기본 화면, 값이 커질수록(2, 4) 분할됨
	private int queueBeforeSubsec;
	private int queueCurrentSubsec;
	private long queueBeforeTimeStamp;
	private long queueCurrentTimeStamp;
	private long sysBeforeTime;
	private int syncTime;
	private boolean isSyncFirst;

	private SimpleDateFormat sf;
	private String[] timeStamp;
	
	public ITXDvrViewThread(Context context, SurfaceHolder holder) {
		mSurfaceHolder = holder;
		mContext = context; // Context 변수 저장시켜놓기
		bm = new Bitmap[ITX.infoDVRChannel]; // 디코딩되는 이미지가 저장되는 공간
		chIdArr = new int[ITX.infoDVRChannel]; // 채널 번호(ch index + 1) 저장
		chResolution = new byte[ITX.infoDVRChannel];
		isSyncFirst = true;//싱크 처음위한 boolean
		
		// Drawn in place of any tile whose channel has no bitmap, when ITX.checkDisplayNosignal is
		// set.
		noSignal = BitmapFactory.decodeResource(getResources(), R.drawable.black_screen_no_signal);
		clearBm();
	}
		
	@Override 
	public void run() {
		Log.e(getClass().getSimpleName(), "Start Live View...");
		boolean callDoDraw = false;
		ITX.endLiveViewThread = false;
		
		while(ITX.View_run){
			// Cleared at the start of each pass, so a snapshot is taken only if ITX.chkSave is set
			// after this point and before doDraw checks it.
			ITX.chkSave = false;
			if(ITX.state == 3){
				try {
					item = ITX.queue.poll(500, TimeUnit.MILLISECONDS);
					Log.i(getClass().getSimpleName(), "GET Queue size : " + ITX.queue.size());
				} catch (InterruptedException ie) {
					item = null;
				}
				// Ids outside the bitmap array are dropped, because chId indexes bm, chResolution
				// and ITX.itxDecodeIndex below.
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
						// The old bitmap is dropped before decoding, so if this frame is rejected
						// at the length check below, the channel's tile shows no-signal until a
						// later frame for it is accepted.
						bm[chId] = null;
						// Type 0x05 is decoded as 0x01, but the check below reads the header's
						// type again, so a 0x05 frame never triggers a redraw.
						if(frameType == (byte)0x05) {
							frameType = 0x01;
						}
						// ITX.isFirst is shared by all channels: only the first frame decoded
						// after it is set passes 1 as the sixth argument, and later frames pass 0.
						if(ITX.isFirst){
							rgbData = ITXNative.itxDecode(payload, width, height, frameType, ITX.itxDecodeIndex[chId], 1, ITX.modelType); // 디코딩
							ITX.isFirst = false;
						} else {
							rgbData = ITXNative.itxDecode(payload, width, height, frameType, ITX.itxDecodeIndex[chId], 0, ITX.modelType); // 디코딩
						}

						// A decoder result as long as the input is treated as not decoded; any
						// other length records the channel number and resolution code and triggers
						// a redraw.
						if(rgbData.length != payload.length && item.getHeader().getFrameType() != (byte)0x05){
							chIdArr[chId] = chId + 1;
							chResolution[chId] = item.getHeader().getResolution();
							callDoDraw = true;
						} else {
							callDoDraw = false;
						}
					}
				} else {
					callDoDraw = false;
				}
				if(callDoDraw){
					Canvas cc = null;
					try {
						// lockCanvas can return null, for example once the surface is gone, so
						// doDraw is skipped then, and unlockCanvasAndPost is called only for a
						// canvas that was locked.
						cc = mSurfaceHolder.lockCanvas(null);
						synchronized (mSurfaceHolder) { // 동기화
							if(cc != null){
								doDraw(cc);
							}
						}
					} finally {
						if (cc != null) {
							mSurfaceHolder.unlockCanvasAndPost(cc);
						}
					}
				}
			}
		}
		ITX.endLiveViewThread = true;
		Log.e(getClass().getSimpleName(), "End Live View...");
	}

	private void doDraw(Canvas canvas) {
		Paint p_chId = new Paint();
		if(ITX.current_view_cnt == 4) {
			p_chId.setTextSize(12);
		} else {
			p_chId.setTextSize(20);
		}
		canvas.drawColor(Color.BLACK); // 화면 클리어
		
		// 권한 없는 커버트 채널이나 영상 손실 채널은 그리지 않는다
		if(ITX.loginGroup==null){
			// With no login group every frame is withheld; otherwise covert channels (infoCovertCh
			// 1) are hidden unless the group is ADMIN or "2" in any letter case, and channels
			// whose actVloss entry is "1" are hidden for everyone, so their tile falls back to
			// no-signal.
			item = null;
			bm[chId] = null;
		} else if ((!ITX.loginGroup.toUpperCase().equals("ADMIN") && !ITX.loginGroup.toUpperCase().equals("2") && ITX.infoCovertCh[chId] == 1) || ITX.actVloss[chId].equals("1")) {
			item = null;
			bm[chId] = null;
		}
		
		if(item != null) {
			// The decoder output is read as a compressed image, then flipped vertically by the -1
			// y scale before it becomes the channel's stored bitmap.
			Bitmap bm1 =  BitmapFactory.decodeByteArray(rgbData, 0, rgbData.length);
			matrix = new Matrix();
			matrix.setScale(1, -1);
			bm[chId] = Bitmap.createBitmap(bm1, 0, 0, bm1.getWidth(), bm1.getHeight(), matrix, true);
			// 들어온 채널 ID를 비트맵에 저장하고
			
			if(ITX.chkSave == true) {
				// run() is called directly, so the JPEG is written on this drawing thread before
				// the canvas is posted.
				imageSave.run();
			}
		}
		
		// Maps the view mode to tiles per side: 4 gives a 2 by 2 grid, 16 gives a 4 by 4 grid and
		// any other value gives a single tile.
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
		
		// Tiles are filled row by row with consecutive channels starting at current_view_channel;
		// for an 800 by 600 view in mode 4 with channel 5, the tiles are 400 by 300, indexes 4 and
		// 5 fill the top row and 6 and 7 the bottom row, and the last tile spans x 400 to 800 and
		// y 300 to 600.
		int dis = ITX.current_view_channel-1; // 비트맵을 찾기 위한 인덱스 값을 저장할 변수 초기화. 1로 사용되었기 때문에 배열로 사용하기 위함
		int disx = ITX.newWidth/displayCnt; // 새로운 화면의 버퍼를 나눔
		int disy = ITX.newHeight/displayCnt; // 새로운 화면의 버퍼를 나눔
		
		for(int i = 0 ; i < displayCnt ; i++){
			int disy1 = disy*i;
			for(int j = 0 ; j < displayCnt ; j++){
				int disx1 = disx*j;
				if(bm[dis] != null) { // 비트맵의 그 채널ID의 사각형에 데이터가 있으면
					int w = bm[dis].getWidth(); // 원본의 너비
					int h = bm[dis].getHeight(); // 원본의 높이
					// Read as unsigned so that a code such as 134 matches its case; for codes 4,
					// 20 and 134 only the top half of the bitmap is scaled into the tile.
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
					
					// The title is drawn in black one pixel right and down, then in white on top,
					// which gives it a shadow that stays readable on any image.
					p_chId.setColor(Color.BLACK);
					canvas.drawText(ITX.infoCamTitle[dis], disx1+4, disy1+21, p_chId);
					p_chId.setColor(Color.WHITE);
					canvas.drawText(ITX.infoCamTitle[dis], disx1+3, disy1+20, p_chId);
				  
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
	 * Writes the current channel's bitmap as a JPEG at quality 100 named from the current time in
	 * milliseconds and chId, such as <millis>_3.jpg for channel 3, under /sdcard/smartview, then
	 * registers the file with MediaStore.
	 */
	final Runnable imageSave = new Runnable() { @Override public void run() {
		OutputStream outputStream = null;
		String DIR = "/sdcard/smartview";
		String filename = Long.toString(System.currentTimeMillis())+"_"+ Integer.toString(chId)+".jpg";
		String filePath = DIR+"/"+filename;
		
		try {
			File dir = new File(DIR);
			// mkdirs also creates missing parent folders; its result is not checked, so a failure
			// shows up as FileNotFoundException when the stream is opened.
			if(!dir.exists())
				dir.mkdirs();
			
			File file = new File(DIR, filename);
			outputStream = new FileOutputStream(file);
			bm[chId].compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
			ContentValues values = new ContentValues(7);
			values.put(MediaStore.Images.Media.TITLE, "ITXDvrImages");
			values.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
			values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
			values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
			values.put(MediaStore.Images.Media.ORIENTATION, 0);
			values.put(MediaStore.Images.Media.DATA, filePath);
  			mContext.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			
		} catch (FileNotFoundException | IllegalArgumentException e) {
			// 저장 실패는 무시 (a MediaStore that refuses the registration too; the JPEG stays)
		} finally {
			// Cleared whether or not the save worked, so one request produces at most one file.
			ITX.chkSave = false;
			try {
				if(outputStream != null)
					outputStream.close();
			} catch (IOException e) {
			}
		}
	}};
	
	/**
	 * Valid ids run from 0 to ITX.infoDVRChannel - 1, the size bm was created with.
	 */
	private boolean isChannelInRange(int channelId){
		return channelId >= 0 && channelId < bm.length;
	}
	
	/**
	 * Called from the constructor and through doBmClear; afterwards each tile shows no-signal, or
	 * stays black, until its channel sends a new accepted frame.
	 */
	public void clearBm(){
		for(int i=0;i<ITX.infoDVRChannel;i++){
			bm[i] = null;
		}
	}
	}
}
