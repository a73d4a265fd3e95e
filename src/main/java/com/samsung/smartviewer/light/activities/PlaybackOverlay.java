/*
 * Plays recorded video from a DVR over RTSP and lets the user change direction, speed, channel and
 * grid layout with buttons and gestures. onResume reads the connection and start channel from the
 * intent. It then opens the socket in initRTSP, schedules a recurring permission check and calls
 * doPlay, which sends OPTIONS, DESCRIBE, SETUP and PLAY in order and then starts the receiver.
 * Playback state, channel, speed and direction live in static ITX fields shared with the receiver
 * and view threads; ITX.state moves from 1 to 2 after SETUP and to 3 once PLAY succeeds. The
 * receiver and the timer task report back through handler messages that drive the spinner, toasts
 * and dialogs, and every in-app exit sets chkPause to 1 before leaving.
 */
package com.samsung.smartviewer.light.activities;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.dorvero.bigbrother.common.ConnectingInfo;
import com.dorvero.bigbrother.common.ITX;
import com.dorvero.bigbrother.controllers.ConnectController;
import com.dorvero.bigbrother.util.ParseResponseMsg;
import com.dorvero.bigbrother.util.PlaybackReciever;
import com.dorvero.bigbrother.util.SendRequestMsg;
import com.dorvero.bigbrother.views.PlaybackView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity owns the RTSP socket and is also the gesture listener: onTouchEvent passes each
 * touch to gestureScanner, which calls onFling here and the methods of doubleTapListener.
 */
public class PlaybackOverlay extends Activity implements GestureDetector.OnGestureListener {
    
     private static final String         TAG               = "PlaybackOverlay.class";
     private PlaybackView                itxView;
    private ProgressBar                 progressbar;
    /**
     * The negative ids keep these clear of the positive codes 1 to 3, because the same numbers
     * serve both as handler message codes and as dialog ids.
     */
    public static final int             RTSP_DISCONNECT_DIALOG = -6;
    public static final int             DISCONNECT_DIALOG = -5;
    public static final int             PERMISSION_DIALOG = -4;
    //if back is "1" ==> Events -> Playback
    //else Eventlog -> playback
    int                                 back;
    
    /**
     * Connection details parcelled in by the caller; they supply the address, the RTSP port and
     * the credentials, and every activity started from here receives them back.
     */
    ConnectingInfo                      conn;
    ConnectController                   connCtrl;
    
    private PlaybackView.ITXDvrPlaybackViewThread       itxThread;
    private PlaybackReciever            receiver;
    
    /**
     * Opened in initRTSP on each resume and closed in onPause. Requests go out through the writer,
     * while replies are parsed from RTPInputStream, the same stream the receiver is given.
     */
    private Socket                      RTSPSocket;
    private BufferedWriter              RTSPBufferedWriter;
    private BufferedReader              RTSPBufferedReader;
    private InputStream                 RTPInputStream;
    
    private String                      ipAddress;
    private int                         rtspPort;
    private String                      dialogTitle;
    
    /**
     * Selected time from the calling screen; it is only passed back unchanged when returning
     * there.
     */
    long                                selTime;
    private Bundle                      instanceState;
    
    ActivityManager am;
    /**
     * Becomes true when dialog 3 is first created, which is what the handler's fatal path checks
     * before stopping and showing it.
     */
    private boolean                     isShowDialog;
    
    //status 
    int                                 chkPause;
    /**
     * Channel to start on, from the intent; initRTSP copies it into ITX.current_view_channel.
     */
    int                                 chId;
    /**
     * Step count for the fast buttons, from 0 to 6. ITX.speed is set to 2 raised to this step, so
     * steps 1 to 6 give x2 up to x64, while 0 means normal speed.
     */
    int                                 speed;
    
    /**
     * Fling limits in pixels, with velocity in pixels per second. A fling counts only if it drifts
     * at most 250 px vertically and travels over 60 px horizontally at more than 200 px/s.
     */
    private GestureDetector             gestureScanner;
    private static final int            SWIPE_MIN_DISTANCE = 60;
    private static final int            SWIPE_MAX_OFF_PATH = 250;
    private static final int            SWIPE_THRESHOLD_VELOCITY = 200;
    
    View ctrlFasterForward;
    View ctrlPlayForward;
    View ctrlPause;
    View ctrlPlayBackward;
    View ctrlFasterBackward;
    
    View btnBack;
    View btnLiveview;
    View title;
    
    View playbackController;
    View titleBarController;
    View channelController;
    View btn1ch;
    View btn4ch;
    View btn16ch;
    View ctrlBox;
    
    View infoStatus;
    View infoSpeed;
    View playbackStatusInfo;
    
    /**
     * Built when the activity is instantiated, so handleMessage runs on the UI thread. The
     * receiver and the timer task post here instead of touching views from their own threads.
     */
    public Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg){

            switch (msg.what) {
                // RTSP_DISCONNECT_DIALOG cancels the authority timer, but DISCONNECT_DIALOG does not.
                // Both stop the receiver and view loops and reset state to 1 before showing their
                // dialog.
                case RTSP_DISCONNECT_DIALOG:
                    progressbar.setVisibility(View.GONE);
                    ITX.Receiver_run = false;
                    ITX.PlaybackView_run = false;
                    ITX.state = 1;
                    
                    timer.cancel();
                    PlaybackOverlay.this.showDialog(RTSP_DISCONNECT_DIALOG);
                    break;
                case DISCONNECT_DIALOG:
                    progressbar.setVisibility(View.GONE);
                    ITX.Receiver_run = false;
                    ITX.PlaybackView_run = false;
                    ITX.state = 1;
                    PlaybackOverlay.this.showDialog(DISCONNECT_DIALOG);
                    break;
                case PERMISSION_DIALOG:
                    doPause();
                    PlaybackOverlay.this.showDialog(PERMISSION_DIALOG);
                    break;
                // Code 1 hides the spinner and sets the no-signal flag that doPause clears.
                case 1:
                    progressbar.setVisibility(View.GONE);
                    ITX.checkDisplayNosignal = true;
                    break;
                // Code 2 shows the spinner again.
                case 2:
                    progressbar.setVisibility(View.VISIBLE);
                    break;
                // Code 3 carries text in obj and a severity in arg1. A value of 0 stops playback
                // and shows dialog 3 titled with that text, 1 shows a toast and pauses, and any
                // other value only shows a toast.
                case 3:
                    if(progressbar.isShown()){
                        progressbar.setVisibility(View.GONE);
                    }
                    if(msg.arg1 == 0){
                        timer.cancel();
                        // Once dialog 3 has been created, later fatal messages neither stop the
                        // loops again nor reshow it; the timer is cancelled in either case.
                        if(!isShowDialog){
                            ITX.Receiver_run = false;
                            ITX.PlaybackView_run = false;
                            
                            dialogTitle = (String) msg.obj;
                            ITX.state = 1;
                            PlaybackOverlay.this.showDialog(3);   
                        }
                    }else if(msg.arg1 == 1){
                        Toast.makeText(PlaybackOverlay.this, (String)msg.obj, Toast.LENGTH_SHORT).show();
                        doPause();
                        progressbar.setVisibility(View.GONE);
                    }else{
                        Toast.makeText(PlaybackOverlay.this, (String)msg.obj, Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    };
    
    private boolean showControlPanel = false;
    /**
     * Replaced with a new Timer in onResume. checkUserAuthority schedules on it, and the handler,
     * the task itself and onPause cancel it.
     */
    Timer timer = new Timer();
    
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
        setContentView( R.layout.playback_overlay_surface );
    }
    
    @Override
    protected void onResume() {
        super.onResume();

        // Everything is re-read from the launching intent on each resume, because onPause closes
        // the socket and a resumed activity has to start a new session.
        Bundle b = getIntent().getExtras();
        conn = (ConnectingInfo)b.getParcelable( "conn" );
        connCtrl = ConnectController.getInstance( this );
        
        itxView  = (PlaybackView) findViewById( R.id.itxsurfaceview );
        progressbar = (ProgressBar) findViewById( R.id.progressbar );
        progressbar.setVisibility( View.VISIBLE );
        
        initControlItems();
        
        // GestureDetector(this) makes this activity the receiver of flings, and the double-tap
        // listener adds single- and double-tap handling on top.
        gestureScanner = new GestureDetector( this );
        gestureScanner.setOnDoubleTapListener(doubleTapListener);
        
        instanceState = b.getBundle( "instanceState" );
        selTime = b.getLong("selTime");
        ipAddress = conn.getUrl();
        rtspPort = conn.getRtspPort();
        chId = b.getInt("chId");    
        back = b.getInt("back");
        
        // Every resume starts at normal speed with no failure dialog marked as shown.
        speed = 0;
        isShowDialog = false;

        itxView.setFocusable(false );
        
        // Stays 0 until an in-app exit sets it to 1; onPause reads it.
        chkPause = 0;
        am = (ActivityManager)this.getSystemService( Context.ACTIVITY_SERVICE );
        // Order matters here. initRTSP opens the socket and resets ITX.state to 1 before doPlay
        // runs, and doPlay only performs the full handshake from state 1.
        initRTSP();
        // a cancelled Timer cannot be reused, so start a fresh one on every resume
        timer = new Timer();
        checkUserAuthority();
        doPlay();
    }
    
    @Override
    protected void onPause() {
        // Stops the permission polling, ends a playing session with TEARDOWN, and then closes the
        // reader, the writer and the socket; an IOException while closing is only printed.
        timer.cancel();
        if(ITX.state == 3){
            doTearDown();
        }
        try {
            if ( RTSPBufferedReader!= null )RTSPBufferedReader.close();
            if ( RTSPBufferedWriter != null ) RTSPBufferedWriter.close();
            if ( RTSPSocket != null ) RTSPSocket.close();
            
        } catch ( IOException e ) {
            e.printStackTrace();
        }

        // chkPause is still 0 only when something other than this activity's own buttons or
        // dialogs pauses it; in that case the whole package is restarted through ActivityManager.
        if(chkPause == 0){
            am.restartPackage( getPackageName() );
        }

        super.onPause();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    private void checkUserAuthority(){
        TimerTask tTask = new TimerTask() {
            public void run(){
                // Runs on the Timer's thread, so it only posts messages and leaves every view
                // change to the handler.
                int returnValue = connCtrl.checkConnection(conn, ConnectController.SEARCH_AUTHORITY);
                if(returnValue != ConnectController.SUCCESS_TO_CONNECT){
                    if(returnValue == ConnectController.AUTHENTICATION_ERR){
                        timer.cancel();
                        PlaybackOverlay.this.handler.sendMessage(Message.obtain(handler, PERMISSION_DIALOG));
                    }else{
                        Message msg = handler.obtainMessage();
                        msg.what = 3;
                        msg.obj = "HTTP Connection lost";
                        msg.arg1 = 2;
                        PlaybackOverlay.this.handler.sendMessage(msg);
                    }
                }
            }
        };
        // The first permission check runs after 500 ms and then every 10 000 ms on the timer
        // thread. An authentication error cancels the timer and posts PERMISSION_DIALOG, whose
        // handler pauses on the UI thread. Any other failure posts a toast-only message (arg1 2).
        timer.schedule(tTask , 500, 10000);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Every touch on the activity goes to the gesture detector, and its result becomes the
        // return value.
        return gestureScanner.onTouchEvent(e);
    }
    
    /**
     * A horizontal fling moves to the next or previous block of ITX.current_view_cnt channels,
     * wrapping around ITX.infoDVRChannel. Example with 16 channels in 4-view: a left fling from
     * channel 13 gives 17, which is past 16, so it wraps to 1. A right fling from 1 gives -3, so
     * it wraps to 16 - 4 + 1 = 13.
     */
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        try {
            // A vertical drift over 250 px rejects the fling before anything else happens.
            if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
                return false;
            progressbar.setVisibility( View.VISIBLE );
            if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                //show next channel
                ITX.current_view_channel += ITX.current_view_cnt;
                if(ITX.current_view_channel > ITX.infoDVRChannel){
                    ITX.current_view_channel = 1;
                }
                // Pausing first leaves a playing session in state 2, so doPlay only re-sends PLAY
                // on the open session with the channel fields already changed; no new SETUP is
                // made.
                doPause();
                doPlay();
            } else if(e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                //show previous channel
                ITX.current_view_channel -= ITX.current_view_cnt;
                if(ITX.current_view_channel <= 0 ){
                    ITX.current_view_channel = (ITX.infoDVRChannel - ITX.current_view_cnt) + 1;
                }
                doPause();              
                doPlay();       
            }
        } catch (Exception e) {
            // nothing
        }
        // Any exception from the block above is swallowed, and true is returned whether or not the
        // channel changed.
        return true;
    }
    
    /**
     * Returning false from onDown, onScroll and onSingleTapUp leaves those gestures unhandled;
     * only flings and the double-tap listener act.
     */
    public boolean onDown(MotionEvent e) {
        return false;
    }

    public void onLongPress(MotionEvent e) {
        
    }

    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY) {
        return false;
    }

    public void onShowPress(MotionEvent e) {
        
    }

    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }
    
    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        super.onCreateOptionsMenu( menu );
        showControlPanel = !showControlPanel;

        if(!progressbar.isShown()){
            if (ITX.current_view_cnt !=1){
            }else{
                if(showControlPanel){
                    playbackController.setVisibility(View.VISIBLE);
                }else{
                    playbackController.setVisibility(View.GONE);
                }
            }
        }
        
        return false;
    }
    
    @Override
    public void onBackPressed(){
        // Back does nothing while the spinner is visible. Otherwise it tears down and returns to
        // the calling screen with selTime, conn and instanceState, the way the title-bar back
        // button does.
        if(!progressbar.isShown()){
            chkPause = 1;
            doTearDown();
            Intent intent = new Intent();
                if(back == 1){
                    //Event to Playback
                    intent.setClass( getBaseContext(), SearchByTimeline.class );
                }else{
                    //from Eventlog to Playback
                    intent.setClass( getBaseContext(), LogView.class );
                }
                intent.putExtra( "selTime", selTime );
                intent.putExtra( "conn", conn );
                intent.putExtra( "instanceState",instanceState );
                startActivity( intent );
                finish();
        }
    }
    
    /**
     * Opens the RTSP TCP connection with a 7 s read timeout and resets the shared playback state
     * for a new session. A failed connect only shows dialog 3; the method still goes on to build
     * the receiver with whatever stream it obtained.
     */
    public void initRTSP(){
        try {
            //for socket
            RTSPSocket = new Socket(ipAddress, rtspPort);
            
            RTSPSocket.setSoTimeout(7000);
            
            //Set input and output stream filters
            RTPInputStream = RTSPSocket.getInputStream();
            RTSPBufferedReader = new BufferedReader( new InputStreamReader(RTPInputStream) );
            RTSPBufferedWriter = new BufferedWriter( new OutputStreamWriter(RTSPSocket.getOutputStream()) );
            
        } catch (Exception e) {
            e.printStackTrace();
            dialogTitle = "Can not connection Socket....!";
            PlaybackOverlay.this.showDialog(3);
        }
        
        // The receiver gets the same input stream that doPlay parses replies from, plus the
        // handler for reporting back. It is started only when PLAY returns 200.
        receiver = new PlaybackReciever(RTPInputStream, handler);
        
        itxThread = itxView.getThread();
        
        // State 1 makes doPlay run the full handshake. The sequence number restarts at 0, playback
        // is forward at x1, and the view shows the single requested channel.
        ITX.state = 1;
        ITX.RTSPSeqNb = 0;
        ITX.direction = true;
        ITX.speed = 1;
        ITX.current_view_channel = chId;
        ITX.current_view_cnt = 1;
        ITX.checkDisplayNosignal = true;
    }
    
    /**
     * Looks up the controls and wires each button to itemClickListener. The 1-, 4- and 16-channel
     * buttons, the transport buttons and the status views must all exist before any click or
     * gesture reads them.
     */
    private void initControlItems(){
        playbackController = findViewById(R.id.playback_controller);
        titleBarController = findViewById(R.id.title_bar);

        btnBack = findViewById( R.id.title_btn_back );
        btnBack.setOnClickListener( itemClickListener );

        title = findViewById( R.id.title );
        btnLiveview = findViewById( R.id.title_btn_liveview );
        btnLiveview.setOnClickListener( itemClickListener );
        
        channelController = findViewById(R.id.channel_controller);
        
        btn1ch = findViewById( R.id.live_view_1ch );
        btn1ch.setOnClickListener( itemClickListener );
        btn4ch = findViewById( R.id.live_view_4ch );
        btn4ch.setOnClickListener( itemClickListener );
        btn16ch = findViewById( R.id.live_view_16ch );
        btn16ch.setOnClickListener( itemClickListener );
        // The 4-channel (16-channel) button is hidden when the recorder reports fewer than 4 (16) channels.
        if(ITX.infoDVRChannel < 4){
            btn4ch.setVisibility(View.GONE);
        }
        if(ITX.infoDVRChannel < 16){
            btn16ch.setVisibility(View.GONE);
        }
        
        ctrlBox = findViewById( R.id.playback_ctrl_box );
                
        ctrlFasterBackward = findViewById(R.id.playback_faster_backward);
        ctrlFasterBackward.setOnClickListener( itemClickListener );
        ctrlPlayBackward = findViewById(R.id.playback_play_backward);
        ctrlPlayBackward.setOnClickListener( itemClickListener );
        ctrlPause = findViewById(R.id.playback_pause);
        ctrlPause.setOnClickListener( itemClickListener );
        ctrlPlayForward = findViewById(R.id.playback_play_forward);
        ctrlPlayForward.setOnClickListener( itemClickListener );
        ctrlFasterForward = findViewById(R.id.playback_faster_forward);
        ctrlFasterForward.setOnClickListener( itemClickListener );
        
        playbackStatusInfo = findViewById(R.id.playback_stauts_info);
        infoStatus = findViewById( R.id.playback_status);
        infoSpeed = findViewById( R.id.speed_rate);
        
    }

    /**
     * Dispatches control clicks by view id. Every click is ignored while the spinner is visible,
     * so no new command starts while doPlay or doPause has it showing.
     */
    View.OnClickListener itemClickListener = new View.OnClickListener() {
        public void onClick( View v ) {

            if ( !progressbar.isShown() ) {
                Intent intent = new Intent();
                
                switch ( v.getId() ) {
                    case R.id.title_btn_back:
                        // chkPause is set before teardown so that onPause, which follows finish,
                        // skips the package restart. Because doTearDown leaves ITX.state at 1,
                        // onPause also does not send TEARDOWN a second time.
                        chkPause = 1;
                        doTearDown();
                        
                            if(back == 1){
                                //Event to Playback
                                intent.setClass( getBaseContext(), SearchByTimeline.class );
                            }else{
                                //from Eventlog to Playback
                                intent.setClass( getBaseContext(), LogView.class );
                            }
                            intent.putExtra( "selTime", selTime );
                            intent.putExtra( "conn", conn );
                            intent.putExtra( "instanceState",instanceState );
                            startActivity( intent );
                            finish();
                        break;
                        
                    case R.id.title_btn_liveview:
                        chkPause = 1;
                        doTearDown();
                        intent.setClass( getBaseContext(), LiveViewOverlay.class );
                        intent.putExtra( "conn", conn );
                        startActivity( intent );
                        finish();
                        break;
                        
                    // The 1-view and 4-view buttons snap the channel to the start of its block of
                    // four with (c - 1) / 4 * 4 + 1. For example, channel 7 gives 6 / 4 = 1, and
                    // then 1 * 4 + 1 = 5.
                    case R.id.live_view_1ch:
                        ctrlBox.setVisibility( View.VISIBLE );
                        ITX.current_view_cnt = 1;
                        ITX.current_view_channel = (((ITX.current_view_channel - 1)/4) * 4) + 1;
                        ITX.maxFrame = 15;
                        doPause();
                        doPlay();
                        break;
                        
                    case R.id.live_view_4ch:
                        ctrlBox.setVisibility( View.GONE );
                        playbackStatusInfo.setVisibility(View.GONE);
                        ITX.current_view_cnt = 4;
                        ITX.current_view_channel = (((ITX.current_view_channel - 1)/4) * 4) + 1;
                        ITX.maxFrame = 15;
                        doPause();
                        doPlay();
                        break;
                    
                    // 16-view always starts at channel 1 and also hides the channel bar; a
                    // double-tap on a tile shows it again.
                    case R.id.live_view_16ch:
                        channelController.setVisibility( View.GONE );
                        ctrlBox.setVisibility( View.GONE );
                        playbackStatusInfo.setVisibility(View.GONE);
                        ITX.current_view_cnt = 16;
                        ITX.current_view_channel = 1;
                        ITX.maxFrame = 15;
                        doPause();
                        doPlay();
                        break;

                    case R.id.itxsurfaceview:
                        // Only single-channel view toggles the playback panel here; in the grid
                        // views this case does nothing.
                        if ( ITX.current_view_cnt != 1 ) {
                        } else {

                            showControlPanel = !showControlPanel;
                            if ( showControlPanel) {
                                playbackController.setVisibility( View.VISIBLE );
                            } else {
                                playbackController.setVisibility( View.GONE );
                            }
                        }
                        break;

                    // Each press raises the step by one, wrapping from 6 back to 1, and plays at 2
                    // raised to the step. A playing session is paused first so that state 2 is
                    // reached and PLAY can be re-sent. Turning from forward resets the step to 1,
                    // so the first backward fast press gives x2. Example: steps 5 and 6 give x32
                    // and x64, and the next press wraps to x2.
                    case R.id.playback_faster_backward:
                        speed++;
                        if(speed > 6){ 
                            speed = 1;
                        }
                        if(ITX.state == 3){
                            doPause();
                        }
                        if(ITX.state == 2){
                            if(ITX.direction){
                                speed = 1;
                                ITX.direction = false;
                            }
                            ITX.speed = (int)Math.pow (2, speed);
                            doPlay();
                        }
                        break;

                    // Normal backward play resets the step to 0 and ITX.speed to 1, and sends PLAY
                    // only once the session is in state 2.
                    case R.id.playback_play_backward:
                        speed = 0;
                        
                        if(ITX.state == 3){
                            doPause();
                        }
                        if(ITX.state == 2){
                            if(ITX.direction){
                                ITX.direction = false;
                            }
                            ITX.speed = 1;
                            doPlay();
                        }
                        break;

                    // Pause sets the pause icon directly and hides the badge, because
                    // setInfoStatus is called only from doPlay; the next play starts at x1.
                    case R.id.playback_pause:
                        doPause();
                        progressbar.setVisibility(View.GONE);
                        infoStatus.setBackgroundResource(R.drawable.playback_speed_pause);
                        infoSpeed.setVisibility(View.INVISIBLE);
                        speed = 0;
                        ITX.speed = 1;
                        break;

                    case R.id.playback_play_forward:
                        speed = 0;
                        
                        if(ITX.state == 3){
                            doPause();
                        }
                        if(ITX.state == 2){
                            if(!ITX.direction){
                                ITX.direction = true;
                            }
                            ITX.speed = 1;
                            doPlay();
                        }
                        break;

                    // This mirrors faster backward: turning from backward resets the step to 1, so
                    // the first press gives x2.
                    case R.id.playback_faster_forward:
                        speed++;
                        if(speed > 6){ 
                            speed = 1;
                        }
                        if(ITX.state == 3){
                            doPause();
                        }
                        
                        if(ITX.state == 2){
                            if(!ITX.direction){
                                speed = 1;
                                ITX.direction = true;
                            }
                            ITX.speed = (int)Math.pow (2, speed);
                            doPlay();
                        }
                        break;       
                }
            }
        }
    };
    
    GestureDetector.OnDoubleTapListener doubleTapListener = new GestureDetector.OnDoubleTapListener() {
        
        // A confirmed single tap toggles the playback panel whenever the spinner is hidden,
        // whatever the view count; the menu key, by contrast, acts only in single view.
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if ( !progressbar.isShown() ) {
                //Single tap
                showControlPanel = !showControlPanel;
                if ( showControlPanel) {
                    playbackController.setVisibility( View.VISIBLE);
                } else {
                    playbackController.setVisibility( View.GONE );
                }
            }
            return false;
        }
    
        public boolean onDoubleTapEvent(MotionEvent e) {
            return false;
        }
    
        // Maps the tap to a tile of the grid and switches to that channel in single view. Column
        // and row are x and y scaled to 2 tiles (or 4) and truncated, and the tile index is column
        // + row * tiles-per-row, added to the block's first channel. In single view nothing
        // changes, but true is still returned.
        public boolean onDoubleTap(MotionEvent e) {
            
            int width = itxView.getWidth();
            int height = itxView.getHeight();
            int statusBarHeight = 25;
            float x;
            float y;
            
            x = e.getX();
            y = e.getY() - statusBarHeight;
            
            switch ( ITX.current_view_cnt ) {
                case 4:
                    channelController.setVisibility( View.VISIBLE );
                    ctrlBox.setVisibility( View.VISIBLE );
                    playbackStatusInfo.setVisibility(View.VISIBLE);
                    doPause();
                    // Example on an 800 x 480 surface tapped at x 600, y 125: y becomes 100, the
                    // column is (int)1.5 = 1 and the row is (int)0.41 = 0, so tile 1 is the
                    // block's first channel plus 1.
                    int selectedCh = (int)((x / width) * 2) + (int)((y / height) * 2) * 2;
                    ITX.current_view_channel = ITX.current_view_channel + selectedCh;
                    ITX.current_view_cnt = 1;
                    doPlay();
                    break;
                case 16:
                    channelController.setVisibility( View.VISIBLE );
                    ctrlBox.setVisibility( View.VISIBLE );
                    playbackStatusInfo.setVisibility(View.VISIBLE);
                    // Example on an 800 x 480 surface tapped at x 500, y 385: y becomes 360, the
                    // column is (int)2.5 = 2 and the row is (int)3.0 = 3, so tile 2 + 3 * 4 = 14;
                    // since 16-view starts at channel 1, that gives channel 15.
                    selectedCh = (int)((x / width) * 4) + (int)((y / height) * 4) * 4;
                    ITX.current_view_channel = ITX.current_view_channel + selectedCh;
                    ITX.current_view_cnt = 1;
                    doPause();
                    doPlay();
                    break;
            }
            return true;
        }
    };
    
    /**
     * Synchronized with doPause, so the two never overlap on this activity. It runs from UI
     * callbacks, and each reply it parses can wait up to the socket's 7 s timeout.
     */
    public synchronized void doPlay(){
        int returnValue;
        progressbar.setVisibility( View.VISIBLE );
        ITX.play_mode = 2;
        ITX.isRtspAuth = false;
        ITX.RTSPSeqNb = 10;
        
        // From state 1 the full handshake runs in order. Each step goes on only after a 200 reply;
        // any other code stops the chain with dialog 3, and 506 gets its own title.
        if(ITX.state == 1){ 
            ITX.command = "OPTIONS";
            SendRequestMsg.send_RTSP_request(RTSPBufferedWriter, ipAddress);
            returnValue = ParseResponseMsg.parse_server_response(RTPInputStream);
            
            if(returnValue != 200){
                dialogTitle = "Invalid Server Response";
                if(returnValue == 506){
                    dialogTitle = "Exceeded client maxinum connection";
                }
                PlaybackOverlay.this.showDialog(3);
                
                
            }else{
                ITX.state = 1;
                ITX.command = "DESCRIBE";
                SendRequestMsg.send_RTSP_request(RTSPBufferedWriter, ipAddress);
                returnValue = ParseResponseMsg.parse_server_response(RTPInputStream);
        
                
                // On 401 the same request is sent once more, with isRtspAuth set and the trimmed
                // user id and password from conn. If that retry fails, the chain still ends in the
                // error dialog below.
                if(returnValue == 401){
                    ITX.isRtspAuth = true;
                    ITX.userName = conn.getUserId().trim(); 
                    ITX.userPass = conn.getUserPw().trim();
                    SendRequestMsg.send_RTSP_request(RTSPBufferedWriter, ipAddress);
                    returnValue = ParseResponseMsg.parse_server_response(RTPInputStream);
                }
                
                if(returnValue != 200){
                    dialogTitle = "Invalid Server Response";
                    if(returnValue == 506){
                        dialogTitle = "Exceeded client maxinum connection";
                    }
                    PlaybackOverlay.this.showDialog(3);
                    
                    
                }else{      
                    ITX.state = 1;
                    ITX.command = "SETUP";
                    SendRequestMsg.send_RTSP_request(RTSPBufferedWriter, ipAddress);
                    returnValue = ParseResponseMsg.parse_server_response(RTPInputStream);
                    
                    if(returnValue == 401){
                        ITX.isRtspAuth = true;
                        ITX.userName = conn.getUserId().trim();
                        ITX.userPass = conn.getUserPw().trim();
                        SendRequestMsg.send_RTSP_request(RTSPBufferedWriter, ipAddress);
                        returnValue = ParseResponseMsg.parse_server_response(RTPInputStream);
                    }
                    
                    if(returnValue != 200){
                        dialogTitle = "Invalid Server Response";
                        if(returnValue == 506){
                            dialogTitle = "Exceeded client maxinum connection";
                        }
                        PlaybackOverlay.this.showDialog(3);
                        
                    }else{
                        // State 2 means SETUP succeeded. Only a 200 reply to PLAY moves the state
                        // to 3, sets both run flags and starts the receiver.
                        ITX.state = 2;
    
                        if(ITX.state == 2){ 
                        ITX.command = "PLAY";
                        SendRequestMsg.send_RTSP_request(RTSPBufferedWriter, ipAddress);
                        returnValue = ParseResponseMsg.parse_server_response(RTPInputStream);
                   
                        if(returnValue != 200){
                            dialogTitle = "Invalid Server Response";
                            if(returnValue == 506){
                                dialogTitle = "Exceeded client maxinum connection";
                            }
                            PlaybackOverlay.this.showDialog(3);
                        }else{
                            ITX.state = 3;
                            Log.d(TAG, "New RTSP state : PLAYING");
                            
                            ITX.PlaybackView_run = true;
                            ITX.Receiver_run = true;
                            receiver.start();
                    }
                }   // end of state READY;
                }
              }
            }

        }else if(ITX.state == 3 || ITX.state == 2){
            //resume....!
            ITX.command = "PLAY";
            // Resuming from state 2 or 3 sends PLAY and marks the state 3 without reading any
            // reply here.
            ITX.state = 3;
            SendRequestMsg.send_RTSP_request(RTSPBufferedWriter, ipAddress);
        }
        // Refreshes the direction and speed icons after every call, whether or not a request
        // succeeded.
        setInfoStatus();
    }
    
    /**
     * Ends the RTSP session from whatever state it is in. It always finishes at state 1 with both
     * run flags cleared, even if the server refused or did not answer.
     */
    public void doTearDown(){
        Log.d( this.getClass().getSimpleName(), ITX.state + "" );
        int returnValue;
        progressbar.setVisibility( View.VISIBLE );
        
        if(ITX.state == 3){
            ITX.command = "TEARDOWN";
            SendRequestMsg.send_RTSP_request(RTSPBufferedWriter, ipAddress);
            
            // Spins until ITX.state is set back to 1. Once playback has started, this class no
            // longer reads the RTSP stream itself, so another thread has to record the TEARDOWN
            // result. It stops waiting once the receiver has ended or after the socket's 7 s read
            // timeout without a reply.
            long giveUp = System.currentTimeMillis() + 7000;
            while(ITX.state != 1 && receiver.isAlive() && System.currentTimeMillis() < giveUp){
                // nothing
            }
        }else if(ITX.state == 2){
            ITX.command = "TEARDOWN";
            SendRequestMsg.send_RTSP_request(RTSPBufferedWriter, ipAddress);
            
            returnValue = ParseResponseMsg.parse_server_response(RTPInputStream);
            // In state 2 the reply is parsed here. A non-200 reply shows dialog 3, but the state
            // is still forced to 1 below.
            if(returnValue != 200){ 
                dialogTitle = "Invalid Server Response";
                PlaybackOverlay.this.showDialog(3);
                
            }else{
                ITX.state = 1;
            }
        }
        ITX.state = 1;
        ITX.Receiver_run = false;
        ITX.PlaybackView_run = false;
    }
    
    /**
     * Acts only in state 3 (playing); a repeat call while paused returns at once.
     */
    public synchronized void doPause(){
        if(ITX.state == 3){
            progressbar.setVisibility( View.VISIBLE );
            ITX.command = "PAUSE";
            SendRequestMsg.send_RTSP_request(RTSPBufferedWriter, ipAddress);
            
            // Spins without sleeping until ITX.state becomes 2, or until the receiver ends on a lost
            // connection. Nothing in this method reads the server's reply, so the method returns
            // only once that value is changed somewhere other than this thread.
            while(ITX.state != 2 && receiver.isAlive()){
                // nothing
            }
            // The no-signal flag is cleared after the pause lands, and handler message 1 sets it
            // again.
            ITX.checkDisplayNosignal = false;
        }
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case PERMISSION_DIALOG:
                dialog = displayAlertDialog(PlaybackOverlay.this,"No permission","User authority setting has been changed by administrator.");
                break;
            case RTSP_DISCONNECT_DIALOG:
                dialog = displayAlertDialog(PlaybackOverlay.this,"RTSP Connection lost","Unable to connect to the server at this time.\nPlease try again in a little while.");
                break;
            case DISCONNECT_DIALOG:
                dialog = displayAlertDialog(PlaybackOverlay.this,"HTTP Connection lost","Unable to connect to the server at this time.\nPlease try again in a little while.");
                break;

            case 3:
                // Marked as shown as it is built, which makes the handler's arg1 0 path skip
                // stopping and showing it again.
                isShowDialog = true;
                dialog = new AlertDialog.Builder(PlaybackOverlay.this)
                                .setIcon(R.drawable.alert_dialog_icon)
                                .setTitle(dialogTitle)
                                .setMessage("Unable to connect to the server at this time.\nPlease try again in a little while.")
                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // OK returns to the connection list with conn. chkPause is
                                        // set first so that onPause skips the package restart.
                                        chkPause = 1;
                                        Intent intent = new Intent();
                                        intent.setClass(getBaseContext(), ConnectionList.class);
                                        intent.putExtra("conn", conn);
                                        startActivity(intent);
                                        finish(); 
                                    }
                                })
                           .create();
                break;
            // Id 4 has only a title and no message. Its OK button also stops the receiver and view
            // loops and resets the state before returning to the connection list.
            case 4:
                dialog = new AlertDialog.Builder(PlaybackOverlay.this)
                .setIcon(R.drawable.alert_dialog_icon)
                .setTitle(dialogTitle)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ITX.Receiver_run = false;
                        ITX.PlaybackView_run = false;
                        ITX.state = 1;
                        chkPause = 1;
                        
                        Intent intent = new Intent();
                        intent.setClass(getBaseContext(), ConnectionList.class);
                        intent.putExtra("conn", conn);
                        startActivity(intent);
                        finish(); 
                    }
                })
                .create();
                break;
             default:
                dialog = null;
        }
        return dialog;
    }
    
    /**
     * Builds the non-cancelable alert used for the permission and disconnect ids. OK is its only
     * way out, and it sets chkPause so that onPause skips the package restart.
     */
    public Dialog displayAlertDialog (Context context, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder( context );
        builder.setIcon( R.drawable.alert_dialog_icon );
        builder.setTitle( title );
        builder.setMessage( message );
        builder.setPositiveButton( "Ok", new DialogInterface.OnClickListener() {
            public void onClick( DialogInterface dialog, int whichButton ) {
                chkPause = 1;
                Intent intent = new Intent();
                // A null ITX.loginGroup sends the user to the connection list; otherwise the alert
                // goes to live view with conn.
                if(ITX.loginGroup == null){
                    intent.setClass( getBaseContext(), ConnectionList.class );
                }else{
                    intent.setClass( getBaseContext(), LiveViewOverlay.class );
                    intent.putExtra( "conn", conn );
                }
                startActivity( intent );
                finish();
            }
        } );
        builder.setCancelable(false);
        AlertDialog alert = builder.create();
        return alert;
    }
    
    
    /**
     * Sends PAUSE and reports whether the server replied 200. It calls reset on the raw stream
     * first, and an IOException from that is only printed while the request still goes out.
     */
    private boolean chkConnection() {
        boolean chkConnection;
        int returnValue;
        ITX.command = "PAUSE";
        try {
            RTPInputStream.reset();
        } catch ( IOException e ) {
            e.printStackTrace();
        }
        SendRequestMsg.send_RTSP_request(RTSPBufferedWriter, ipAddress);
        returnValue = ParseResponseMsg.parse_server_response(RTPInputStream);
        if(returnValue == 200){
            chkConnection = true;
        }else{ 
            chkConnection = false;
        }
        Log.e( this.getClass().getSimpleName(), "chkConnection result : " + chkConnection );
        return chkConnection;
    }
    
    /**
     * Picks the direction icon from ITX.direction, plain at x1 and fast otherwise, and then the
     * multiplier badge.
     */
    private void setInfoStatus(){
        if(ITX.direction){
            if(ITX.speed == 1){
                infoStatus.setBackgroundResource(R.drawable.playback_play_forward);
            }else{
                infoStatus.setBackgroundResource(R.drawable.playback_speed_faster_forward);
            }
        }else{
            if(ITX.speed == 1){
                infoStatus.setBackgroundResource(R.drawable.playback_play_backward);
            }else{
                infoStatus.setBackgroundResource(R.drawable.playback_speed_faster_backward);
            }
        }
        
        // The badge is hidden at x1 and shown for powers of two from 2 to 64; any other speed
        // leaves the badge unchanged.
        switch(ITX.speed){
            case 1:
                infoSpeed.setVisibility(View.INVISIBLE);
                break;
            case 2:
                infoSpeed.setVisibility(View.VISIBLE);
                infoSpeed.setBackgroundResource(R.drawable.playback_speed_x2);
                break;
            case 4:
                infoSpeed.setVisibility(View.VISIBLE);
                infoSpeed.setBackgroundResource(R.drawable.playback_speed_x4);
                
                break;
            case 8:
                infoSpeed.setVisibility(View.VISIBLE);
                infoSpeed.setBackgroundResource(R.drawable.playback_speed_x8);
                break;
            case 16:
                infoSpeed.setVisibility(View.VISIBLE);
                infoSpeed.setBackgroundResource(R.drawable.playback_speed_x16);
                break; 
            case 32:
                infoSpeed.setVisibility(View.VISIBLE);
                infoSpeed.setBackgroundResource(R.drawable.playback_speed_x32);
                break;
            case 64:
                infoSpeed.setVisibility(View.VISIBLE);
                infoSpeed.setBackgroundResource(R.drawable.playback_speed_x64);
                break;
        }
    }
}
