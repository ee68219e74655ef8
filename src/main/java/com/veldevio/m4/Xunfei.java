/*
 * Bridges a microphone board on a serial port to iFlytek speech services and reports to an
 * AIUIListener. AIUIWork starts a polling thread that reads wake-up lines from the port and, on a
 * pass with no wake-up, carries out the one request parked in handMsg by WakeUp, StartASR,
 * StartYuyi, StartYufa or ResetAiui. That thread only writes to the port and posts EVT_* messages
 * to mHandler, which switches between cloud understanding fed by the recorder and VAD thread and
 * cloud grammar recognition, and forwards results. curStat, useGram and dtLast are shared by both
 * threads, and SetContext must run before AIUIWork because it creates the context, understander
 * and record queue.
 */
package com.veldevio.m4;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.util.Log;

import com.iflytek.cloud.GrammarListener;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.Setting;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SpeechUnderstander;
import com.iflytek.cloud.SpeechUnderstanderListener;
import com.iflytek.cloud.SpeechUtility;
import com.iflytek.cloud.UnderstanderResult;
import com.iflytek.inputmethod.asr.vad.VadEngine;
import com.iflytek.util.IflyRecorder;
import com.iflytek.util.IflyRecorderListener;
import com.veldevio.tool.SerialPort;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Xunfei extends AiuiObj {
	/**
	 * Both are Android system properties; startAiui holds "1" while a poll loop should run, and
	 * since it lives outside this object, clearing it stops a loop started by any instance.
	 */
	private  static String TAG = "xunfei5Mai";
	public static final String prop_startaiui	= "persist.service.ist.startAiui";
	public static final String prop_aiuidev 	= "persist.service.ist.aiuidev";
	
	/**
	 * EVT_* values are msg.what codes handled by mHandler; EVT_WAKEUP_HOST and EVT_WAKEUP_YUFAYUYI
	 * are wake-ups raised by host requests rather than by the board.
	 */
	public static final int EVT_RESULT_RAW  	= 0;
	public static final int EVT_RESULT      	= 1;
	public static final int EVT_ERROR       	= 2;
	public static final int EVT_STATUS      	= 3;
	public static final int EVT_WAKEUP      	= 4;
	public static final int EVT_WAKEUP_HOST 	= 41;
	public static final int EVT_WAKEUP_YUFAYUYI	= 42;
	public static final int EVT_SLEEP       	= 5;
	public static final int EVT_VAD           	= 6;
	public static final int EVT_SPFOUND     	= 7;
	public static final int EVT_EXIT        	= 8;
	public static final int EVT_WIFI        	= 9;
    public static final int EVT_CRASH           = 10;
	public static final int EVT_CMD_YUYI		= 90;
	public static final int EVT_CMD_YUFA		= 91;

	public static final int STAT_IDLE  	    	= 1;
	public static final int STAT_READY     		= 2;
	public static final int STAT_WORK      		= 3;
	public static final int STAT_WIFI      		= 4;
	/**
	 * Indexed by the STAT_* values, so STAT_IDLE (1) maps to "idle" and STAT_WIFI (4) to "wifi".
	 */
	public static final String[] STAT_INFO      = {"null", "idle", "ready", "work", "wifi", "heart"};

	/**
	 * SND_* values are requests parked in handMsg; onMsgLoop acts only on SND_HOST_WAKEUP,
	 * SND_AIUI_RESET, SND_CMD_YUYI and SND_CMD_YUFA, and any other value is dropped once taken.
	 */
	public static final int SND_NULL			= 0;
	public static final int SND_HAND_MSG		= 1;
	public static final int SND_SET_WIFI		= 2;
	public static final int SND_SET_AIUI		= 3;
	public static final int SND_HOST_MSG		= 5;
	public static final int SND_HOST_WAKEUP		= 51;
	public static final int SND_HOST_QUERY_STAT	= 52;
	public static final int SND_SET_BEAM0		= 6;
	public static final int SND_AIUI_STAT		= 7;
	public static final int SND_AIUI_RESET		= 8;
	public static final int SND_CMD_YUYI		= 90;
	public static final int SND_CMD_YUFA		= 91;

	private boolean isRun = false;
	private boolean isReset = false;
	/**
	 * Default serial device, replaced in AIUIWork by its argument or by the aiuidev property.
	 */
	private String DEVICE = "/dev/ttyS4";
	private AIUIListener lsn;
	private int _lockflag;
	private int _so_appid;
	private int all_bytes_recv = 0;
	/**
	 * Written by the request methods and emptied by the poll thread; the atomic swap keeps a
	 * request from being lost between reading the slot and clearing it.
	 */
	private final AtomicInteger handMsg = new AtomicInteger(SND_NULL);
	private Context context;
	private  static String appId = "YOUR_APP_ID";
	

	//语音识别参数
	private SpeechUnderstander mSpeechUnderstander;
    private SpeechRecognizer mAsr;
    private String mGramId;
    /**
     * 0 selects cloud understanding, 1 grammar recognition; onMsgLoop sets it before posting
     * EVT_WAKEUP_YUFAYUYI, and the handler reads it on every wake-up and sleep.
     */
    private int useGram;

    //语音合成参数
    private SpeechSynthesizer mTts;
    
    private static int ASR_CLOUD = 0;
    private static int ASR_LOCAL_GRAM = 1;
    private int asrType = ASR_CLOUD;

    private int seq = 0;
    private String Bos = "5000";
    private String Eos = "1600";

    private boolean SaveWav = false;
    private boolean isPhone = false;
    DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
    /**
     * Time of the last wake-up or result; the poll loop resets the board once this is more than 90
     * s old while curStat is 1.
     */
    private Date dtLast;
    // 0：未唤醒，1：已唤醒
    int curStat;
    public Xunfei() {
		super();
		try {
			// dtLast needs a value before any time comparison; every wake-up and result replaces
			// it.
			dtLast = df.parse("2016-02-21 09:00:00");
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
    public  void SetUseAiuiYuyi(boolean flag)//使用讯飞的语义分析
    {
    	
    }
    public void   CheckStat()
    {

    }
    public void  SetBos(String val) {
    	this.Bos = val;
    }

    public void  SetEos(String val) {
    	this.Eos = val;
    }

    public void  SetSaveWav(boolean val) {
    	this.SaveWav = val;
    }
    public void   Beam(int mic)
    {

    }
    public  String GetWifiSid()
	{
		return "";
	}
	public String GetWifiPwd()
	{
		return "";
	}
    public void   SetContext(Context _this)
    {
    	
    	// vadInit runs first because it creates the record queue that vadStopRecord clears on
    	// every EVT_SLEEP; the understander is created only in cloud mode and reports through
    	// mSpeechUdrInitListener.
    	this.vadInit();

    	this.context = _this;
    	if(this.isCloud())
        {
            useGram = 0;
            mSpeechUnderstander = SpeechUnderstander.createUnderstander(context, mSpeechUdrInitListener);
        }

    }

    /**
     * Registers the app id with SpeechUtility, which has to happen before SetContext creates a
     * speech engine.
     */
    public static void InitApp(Context context)
    {
    	Log.d(TAG, "call InitApp");
		SpeechUtility.createUtility(context, "appid=" + appId);
		Setting.setShowLog(false);
    }
    public void  SetAppid(String val)
	{
		
	}
	public void  SetAppKey(String val)
	{

	}

    public String GetDevice()
    {
    	return DEVICE;
    }

    public  void HeartBeat()
    {

    }
    public void   UseWifi(String sid , String pwd)
    {

    }
    public void   InitAiuiInfo()
    {

    }
    public void WakeUp()
	{
		handMsg.set(SND_HOST_WAKEUP);
	}
	
	/**
	 * type is added to SND_CMD_YUYI: 0 gives 90 (understanding), 1 gives 91 (grammar, using
	 * whatever gramFile was set last); any other value falls to onMsgLoop's default case and is
	 * dropped.
	 */
	public void StartASR(int type)
	{
		handMsg.set(SND_CMD_YUYI + type);
	}
	
	private String gramFile;
	/**
	 * gramFile is read only when the handler gets EVT_WAKEUP_YUFAYUYI in grammar mode, so a later
	 * call before that replaces both the request and the file.
	 */
	public void StartYufa(String YufaFile)
	{
		handMsg.set(SND_CMD_YUFA);
		gramFile = YufaFile;
	}
	
	public void StartYuyi()
	{
		handMsg.set(SND_CMD_YUYI);
	}
	
    
    public void   QueryWifiStat()
    {

    }
    public void   SetWifiInfo(String ssid,String pwd)
    {

    }
 
    public  void ResetAiui()
    {
    	handMsg.set(SND_AIUI_RESET);
    }

    public  void SetScene(String id)
    {

    }
    /**
     * Opens the port only for this write: sends BEAM 0 and closes, returning -1 without writing if
     * the port does not open.
     */
    public int OpenAudio()
    {
    	int open_ret = open();
    	if(open_ret!=0)
    	{
    		Log.d(TAG, "Audio串口打开失败！");
    		return -1;
    	}
    	byte[] buf = "BEAM 0\r\n".getBytes();
		SerialPort.Write(buf,buf.length);
		Log.d(TAG, "手动唤醒0号麦克");
		close();

		return 0;
    }
    /**
     * Same open-write-close pattern with RESET; sndAiuiReset also posts EVT_SLEEP, so the host
     * side stops listening as well.
     */
    public int CloseAudio()
    {
    	int open_ret = open();
    	if(open_ret!=0)
    	{
    		Log.d(TAG, "Audio串口打开失败！");
    		return -1;
    	}
    	sndAiuiReset();	
		close();

		return 0;
    }
    /**
     * Only clears the run property; the poll thread sees it on its next pass, sends RESET, closes
     * the port and posts EVT_EXIT.
     */
    public void AIUIStop() 
    {
    	Log.d(TAG, "call AIUIStop");
    	
    	setAiuiWork(false);
    }
    /**
     * Stores the listener and port-lock arguments, picks the device and returns at once; the loop
     * runs on a new thread.
     */
    public void AIUIWork(AIUIListener listener, final int lockflag, final int so_appid, final String device)
    {
    	Log.d(TAG, "call AIUIWork");

    	this.lsn = listener;
    	this._lockflag = lockflag;
    	this._so_appid = so_appid;

    	// A path longer than 5 characters wins, e.g. "/dev/ttyS1"; otherwise the aiuidev property
    	// is tried, and if that is also short or empty DEVICE keeps its previous value.
    	if (device.length() > 5) {
    		DEVICE = device;
    	}else {
    		String dev = getAiuiDev();
			if (dev.length() > 5) {
				DEVICE = dev;
			}
    	}
    	
    	Thread aiui = new Thread() {
    		public void run() {
    			// A set run property means an earlier loop may still be running; clearing it and
    			// waiting 2 s gives that loop time to see the flag, reset and close before this
    			// one opens the port.
    			if (aiuiIsWorking()) {
    				setAiuiWork(false);
				
    				try {
						Thread.sleep(2000);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
    			}
				
    			setAiuiWork(true);
				int open_ret = open();
				// On open failure the run flag is cleared and EVT_EXIT carries the device in
				// msg.obj and the open result in arg1.
				if ((!isPhone)&&(open_ret != 0)) {
		    		Log.d(TAG, "AIUI串口打开失败！");
		    		setAiuiWork(false);
		    		
		    		Message msg = mHandler.obtainMessage();
					msg.what = EVT_EXIT;
					msg.obj =  "打开串口【" + DEVICE + "】失败!";
					msg.arg1 = open_ret;
					msg.sendToTarget();
		    		
		    		return ;
				}
				
				InitAiuiInfo();
				
				int counter = 0;
				
				// Parks a host wake-up, so the first empty pass writes BEAM 0 and starts listening
				// without waiting for the board.
				WakeUp();
				while (isPhone || aiuiIsWorking()) {    				
					// onMsgLoop returns an empty string on every path, so each pass sleeps 200 ms
					// and HeartBeat runs every 20 passes, about every 4 s plus read time.
					String ret = onMsgLoop();
	    			if (ret.length() == 0 ) { //没有接收到新消息,等待200ms
	    				try {
	    					Thread.sleep(200);
	    					counter++;
	    					if (counter == 20) {
	    						counter = 0;
	    						HeartBeat();
	    					}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
	    			}else
	    			{
	    				counter = 0;
	    			}

	    			// While awake, a gap above 90 s sends RESET; e.g. a wake-up with no result for
	    			// 91 s triggers it, and RESET repeats each pass until the handler clears
	    			// curStat. Gaps of 360000 s or more are skipped.
	    			if (curStat==1)
	    			{
	    				Date dtNow = new Date(); 
	    				long diff = ((dtNow.getTime() - dtLast.getTime()) / 1000);
	    				if ((diff>90)&&(diff<360000))
	    				{
							sndAiuiReset();
						}
	    			}
	    		}
				// Leaving the loop resets the board and closes the port before reporting a normal
				// exit.
				sndAiuiReset();
				
				close();
				Message msg = mHandler.obtainMessage();
				msg.what = EVT_EXIT;
				msg.obj = "正常退出";
				msg.sendToTarget();
    		}
    	};
    	
    	aiui.start();
    	
    }
    
    /**
     * A persist. property, so the run flag survives a reboot as well as this object.
     */
    private boolean aiuiIsWorking() {
    	return "1".equals(SystemProperties.get(prop_startaiui));
    }
    
    private void setAiuiWork(boolean isWork) {
    	SystemProperties.set(prop_startaiui, isWork ? "1" : "0");
    }
    
    private String getAiuiDev() {
    	return SystemProperties.get(prop_aiuidev);
    }
    
    private int open()
    {
    	// With AIUI_TYPE "xiaohs" no port is opened and 0 is returned as success.
    	if ( AIUI_TYPE.equals("xiaohs") )
    		return 0;
    	
    	int ret = SerialPort.Open2(DEVICE, 115200, 8, 1, _lockflag, _so_appid);
    	Log.d(TAG, "串口打开结果="+ret);

    	all_bytes_recv = 0;
    	
    	return ret;
    }
    private void close()
    {
    	Log.d(TAG, "串口关闭!");
    	SerialPort.Close();
    }
    /**
     * Looks for a wake-up only within one read of at most 64 bytes; the text after "angle:" is cut
     * to three characters and trimmed, e.g. "WAKE UP angle:45\r\n" gives "45". msgType[0] is set
     * only on a match; other data returns null and is discarded.
     */
    private byte[] recvMsg(byte[] msgType,byte[] msgId)
    {
    	byte[] buf = new byte[64];

    	int ret = SerialPort.Read(buf, buf.length);
		if(ret>0)
		{
			// The whole buffer is decoded, but bytes past ret stay zero because the buffer is new
			// on each call.
			String retStr = new String(buf);
			Log.d(TAG, "5mai.msg="+retStr);
			int idx = retStr.indexOf("WAKE UP");
			if (idx >= 0)
			{
				idx = retStr.indexOf("angle:");
				if (idx >0) 
				{
					String angle = retStr.substring(idx+6, idx+6+3).trim();
					Log.d(TAG, "WAKE UP.angle="+angle);
					msgType[0] = EVT_WAKEUP;
					return angle.getBytes();
				}
			}
		}
		return null;
    }
    private String onMsgLoop()
    {
    	byte[] type = new byte[1];
    	byte[] Id   = new byte[1];
    	
    	byte[] msg = null;
    	if ( !isPhone )
    	      msg = recvMsg(type, Id);
    	if (msg == null) //没有接收到新消息
    	{
    		// handMsg is a single slot. A request made while another is still pending replaces it,
    		// and requests are dispatched only on a pass where the serial port delivered nothing.
    		// The slot is emptied as the request is taken, so one made during dispatch stays.
    		int snd = handMsg.getAndSet(SND_NULL);
    		if (snd!=SND_NULL) //有未处理的消息
    		{
    			switch (snd) {
				case SND_HOST_WAKEUP:
					{
						sndHostWakeUp();
					}
					break;
				case SND_AIUI_RESET:
					sndAiuiReset();
					break;
				case SND_CMD_YUYI: {
					// useGram is set here on the poll thread before the message is posted, so the
					// handler sees the mode chosen with this request.
					useGram = 0;
					sndHostYufaYuyi();
					break;
				}
				case SND_CMD_YUFA: {
					useGram = 1;
					sndHostYufaYuyi();
					break;
				}
				default:
					break;
				}
    		}
    		
    		return "";
    	}
    	
    	switch(type[0]&0xFF) {
    		case EVT_WAKEUP:
    			onWakeUp(new String(msg));
    			break;
    	
    		default:
    			Log.d(TAG, "不认识的消息.type="+type[0]);
    	}
    	
    	return ""; 
    }    
    /**
     * If the board is asleep, BEAM 0 wakes it and curStat and dtLast are set here, before posting,
     * so the idle check and sndHostWakeUp already see it awake; either way the handler then starts
     * the chosen mode.
     */
    private void sndHostYufaYuyi()
    {
    	if ( curStat == 0 ) {
			byte[] buf = "BEAM 0\r\n".getBytes();
			SerialPort.Write(buf,buf.length);
			curStat = 1;
			dtLast = new Date(); 
		}
    	Message msg = mHandler.obtainMessage();
    	msg.what = EVT_WAKEUP_YUFAYUYI;
		msg.arg1 = 0;
		msg.arg2 = 0;
		msg.sendToTarget();
    }
    /**
     * Does nothing when already awake; otherwise sends BEAM 0 and leaves setting curStat to the
     * handler on EVT_WAKEUP_HOST.
     */
    private void sndHostWakeUp()
    {
    	if ( curStat == 1 )
    		return ;
    	
		byte[] buf = "BEAM 0\r\n".getBytes();
		SerialPort.Write(buf,buf.length);
		
		Message msg = mHandler.obtainMessage();
		msg.what = EVT_WAKEUP_HOST;
		msg.arg1 = 0;
		msg.arg2 = 0;
		msg.sendToTarget();

	}
    private void sndAiuiReset()
    {
    	byte[] buf = "RESET\r\n".getBytes();
		SerialPort.Write(buf,buf.length);
		
		Message msg = mHandler.obtainMessage();
		// EVT_SLEEP makes the handler clear curStat and stop the recorder, the understander and, in
		// grammar mode, the recognizer, so every RESET also ends listening on the host side.
		msg.what = EVT_SLEEP;
		msg.arg1 = 0;
		msg.arg2 = 0;
		msg.sendToTarget();
    }
    
    private void onWakeUp(String val)
	{
		// An angle that is not a number counts as negative, so the wake-up is ignored.
		int angle = -1;
		try {
			angle = Integer.parseInt(val);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		if (angle >= 0) {
			Message msg = mHandler.obtainMessage();
			msg.what = EVT_WAKEUP;
			msg.arg1 = angle;
			msg.arg2 = 0;
			msg.sendToTarget();
		}
	}

	/**
	 * Built with the no-argument Handler constructor, so it runs on the Looper of the thread that
	 * constructs this object, and every engine call and listener callback made here happens on
	 * that thread.
	 */
	private final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case EVT_RESULT_RAW:
				lsn.onResultRaw((String) msg.obj);
				break;
			case EVT_RESULT:
				lsn.onResult((JSONObject) msg.obj);
				break;
			case EVT_ERROR:
				lsn.onError((String) msg.obj);
				break;
			case EVT_STATUS:
				lsn.onStat((String) msg.obj);
				break;
			// Board wake-up: arg1 is the angle parsed by onWakeUp. Cloud mode starts the recorder
			// and then a session; grammar mode listens with the grammar id from the last
			// successful build.
			case EVT_WAKEUP:
				curStat = 1;
				lsn.onWakeup(msg.arg1, msg.arg2);
				dtLast = new Date();
				if ( useGram==0 ) {
					vadStartRecord();
					Start();
				}else
					start_gram();
				break;
			case EVT_WAKEUP_HOST: {
				curStat = 1;
				dtLast = new Date();
				if ( useGram==0 ) {
					vadStartRecord();
					Start();
				}else
					start_gram();
				break;
			}
			// Understanding starts the recorder beside Start(), as the wake-ups do, after Start() has
			// created the understander that grammar mode released.
			// The grammar path does not start listening here. start_gram runs from onBuildFinish
			// once the grammar id is known.
			case EVT_WAKEUP_YUFAYUYI:{
				if (useGram==0) {
					Start();
					vadStartRecord();
				} else
				{
					buildGram(gramFile);
				}
				break;
			}
			case EVT_SLEEP:
				curStat = 0;
				// The recorder and the understander stop in grammar mode too, where a grammar that
				// failed to build leaves them running.
				vadStopRecord();
				Cancel();
				if ( useGram!=0 )
					cancel_gram();
				lsn.onSleep();
				break;
			case EVT_VAD:
				switch(msg.arg1)
				{
				case 0: lsn.onSpeekBegin(); break;
				case 1: lsn.onSpeek(msg.arg2); break;
				case 2: lsn.onSpeekEnd(); break;
				}
				break;
			case EVT_SPFOUND:
				break;
			// Both engines are released after the listener is told, so a later wake-up creates
			// them again through Start or start_gram.
			case EVT_EXIT:{
				lsn.onExit((String) msg.obj, msg.arg1);
				if ( mSpeechUnderstander != null ) {
					mSpeechUnderstander.cancel();
					mSpeechUnderstander.destroy();
					mSpeechUnderstander = null;
				}
				if ( mAsr != null) {
					mAsr.cancel();
			    	mAsr.destroy();
			    	mAsr = null;
			    }
				break;
			}
			case EVT_WIFI:
				lsn.onWifiStat(msg.arg1==1, (String) msg.obj);
				break;
		    case EVT_CRASH:
		    	lsn.onCrash((String) msg.obj);
		    	break;
			default:
				Log.d(TAG, "mHandler收到无效消息id=" + msg.what);
				break;
			}
		}
	};

    private boolean isCloud()
    {
        if (this.asrType == ASR_CLOUD) {
            return true;
        }
        return false;
    }
    
    private InitListener mSpeechUdrInitListener = new InitListener() {
      public void onInit(int code) {
          Log.d(TAG, "speechUnderstanderListener init() code = " + code);
          if (code != 0) {
              
          	Log.d(TAG,"onInit:code="+code);
          	lsn.onError("asr初始化失败");
          }else
          {
        	  lsn.onStat("asr_inist_succ");
          }
        }
    };
    
    private String wavefile;
    private String wavfileFull;
	/**
	 * Only cloud mode does anything; it returns the SDK code of startUnderstanding, or 0
	 * otherwise.
	 */
	private int Start() {
        Log.d(TAG, "Start()");

        int ret = 0;
        if (this.isCloud()) {
            if (mSpeechUnderstander == null) {
            	mSpeechUnderstander = SpeechUnderstander.createUnderstander(context, mSpeechUdrInitListener);
            }
            
            if (mSpeechUnderstander.isUnderstanding()) {
            	mSpeechUnderstander.stopUnderstanding();
            }
            // A recognizer left by grammar mode is stopped and released before understanding
            // starts.
            if (mAsr != null) {
    			if (mAsr.isListening()) {
					mAsr.stopListening();
				}
    			mAsr.destroy();
    			mAsr = null;
    		}
            setParam();
            // isRunning must be true before the session starts so vadRunner writes audio into it;
            // chunks queued while it was false are written first.
            setIsRunning(true);
            ret = mSpeechUnderstander.startUnderstanding(mSpeechUnderstanderListener);
            Log.d(TAG, "开始语音识别 " + ret);

            return ret;
        } 

        return 0;
    }

    /**
     * Clearing isRunning first makes vadRunner stop writing on its next check, so little audio
     * reaches the cancelled session.
     */
    private void Cancel()
    {
    	setIsRunning(false);
        if ( mSpeechUnderstander != null ) {
        	mSpeechUnderstander.cancel();
        }
    }


    /**
     * Applied per session: Bos and Eos come from SetBos and SetEos, and audio_source -1 pairs with
     * the writeAudio calls in vadRunner.
     */
    private void setParam() {
        if ( mSpeechUnderstander == null ) {
            return;
        }

    	mSpeechUnderstander.setParameter("language", "zh_cn");
    	mSpeechUnderstander.setParameter("accent", "mandarin");
    	
    	//vad_bos设置语音前端点,超时时间，即用户多长时间不说话则当做超时处理，单位ms
        mSpeechUnderstander.setParameter("vad_bos", Bos);
        //vad_eos设置语音后端点,后端点静音检测时间，即用户停止说话多长时间内即认为不再输入， 自动停止录音。
        mSpeechUnderstander.setParameter("vad_eos", Eos);
        mSpeechUnderstander.setParameter("asr_ptt", "1");
        	//1：返回结果包含标点符号
        	//0：返回结果不包含标点符号
        mSpeechUnderstander.setParameter("timeout", "5000");
        	//连续“timeout”ms不会尾点检测中断，就会话超时出错。
        mSpeechUnderstander.setParameter("speech_timeout", "10000");
        	//用户从开始说话起，到语义结果回来的时间，如果超时，就会话超时出错。
        mSpeechUnderstander.setParameter("audio_source", "-1");


        // Each saved session gets a name like r<MMddHHmmss>_3.wav, seq rising by one per session;
        // SaveWaveFile renames it once a result arrives.
        if (this.SaveWav) {
	        Date dt = new Date();
	        SimpleDateFormat fmt = new SimpleDateFormat("MMddHHmmss");
	        wavefile = "r"+fmt.format(dt)+"_"+seq+".wav";
	        seq++;
	        
	        wavfileFull = "/sdcard/msc/record/" + wavefile;
	        mSpeechUnderstander.setParameter("audio_format", "wav");
	        mSpeechUnderstander.setParameter("asr_audio_path", wavfileFull);
        }
    }    

    private void rename(String oldFile, String newFile){
        File file = new File(oldFile);
        if (file.exists()) {
            file.renameTo(new File(newFile));
        }
    }    

    /**
     * Renames the recording to <yyyyMMddHHmmss>_<old name>.<text>.wav, where text is the first 20
     * characters of "text", "NULL" if it is empty, or "gram" if the JSON has no text field; errors
     * are swallowed.
     */
    private void SaveWaveFile(JSONObject json) {
        try {
			String asrRet  = "x";
    		if (json.has("text")) {
				asrRet = json.getString("text");
			}else asrRet = "gram";
            String tmp = "";
    		if (asrRet.length()>20) {
				tmp = asrRet.substring(0, 20);
			}else if (asrRet.length()==0) {
				tmp = "NULL";
			}else
				tmp = asrRet;
    		
            Date dt = new Date();
            SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss");
            
            String newfile = "/sdcard/msc/record/"+fmt.format(dt)+"_"+wavefile+"."+tmp+".wav";
            rename(wavfileFull, newfile);
            Log.d(TAG, "保存识别录音成功!  "+newfile);
        }catch(Exception ex){
        
        }
    }
	private SpeechUnderstanderListener mSpeechUnderstanderListener = new SpeechUnderstanderListener() {

		@Override
		public void onResult(UnderstanderResult result) {
                // Feeding stops, then Start opens a new session before the listener is told, so
                // understanding continues without a new wake-up; refreshing dtLast holds off the
                // 90 s reset. A result that is not JSON skips both the restart and the listener.
                setIsRunning(false);

                final String text = result.getResultString();
                SerialPort.Log("语义识别结果："+text);


                dtLast = new Date();
		        try {
					JSONObject json = new JSONObject(text);
	                if (SaveWav) SaveWaveFile(json);
					Start();
					if (json.has("text")) {
		                lsn.onResultRaw(json.getString("text"));
		            }	
					lsn.onResult(json);
				} catch (JSONException e) {
					e.printStackTrace();
				}
		}

		@Override
		public void onVolumeChanged(int volume, byte[] data) 
		{
			lsn.onSpeek(volume);
		}

		@Override
		public void onEndOfSpeech() 
		{
			Log.d(TAG, "检测到说话结束");
			lsn.onSpeekEnd();
			
		}

		@Override
		public void onBeginOfSpeech() 
		{
			Log.d(TAG, "检测到说话");
			lsn.onSpeekBegin();
		}

		@Override
		public void onError(SpeechError error) {
			lsn.onError(error.toString());
			SerialPort.Log("语义识别错误信息="+error.toString()+"  录音文件："+wavfileFull);
			// Errors also restart a session, so listening goes on until the idle check or a RESET
			// ends it.
			Start();
		}

		@Override
		public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
			
		}
	};


    /**
     * Builds an ABNF grammar from the file's UTF-8 text; the outcome arrives in grammarListener,
     * and an unreadable file yields empty text.
     */
    private int buildGram(String f)
    {
    	SerialPort.Log("编译语法："+f);
		String text = this.readFile(f);
		if (mAsr == null) {
			mAsr = SpeechRecognizer.createRecognizer(context, null);
		}
		return mAsr.buildGrammar("abnf", text, grammarListener);
    }
    /**
     * Marks awake and switches to grammar recognition: stops a running recognizer, ends
     * understanding and its recorder, then listens with the current mGramId.
     */
    private int start_gram()
    {
    	curStat = 1;
    	
    	if (mAsr == null) {
			mAsr = SpeechRecognizer.createRecognizer(context, null);
		}
    	
    	if (mAsr.isListening()) {
			mAsr.stopListening();
		}
    	// The recorder that feeds the understander stops before the understander is released.
    	if (mSpeechUnderstander != null) {
    		vadStopRecord();
    		if (mSpeechUnderstander.isUnderstanding()) {
				mSpeechUnderstander.stopUnderstanding();
			}
    		
    		mSpeechUnderstander.destroy();
    		mSpeechUnderstander = null;
		}
    	
    	
    	
    	// A null params value clears earlier parameters, so each start applies only the ones set
    	// below.
    	mAsr.setParameter("params", null);
        //设置识别引擎
    	mAsr.setParameter("result_type", "json");
        mAsr.setParameter("engine_type", "cloud");
        
        //语法id，在使用语法识别的时候，需要传入对应的语法id 
        mAsr.setParameter("cloud_grammar", mGramId);

        //设置识别语言
        mAsr.setParameter("language", "zh_cn");
        mAsr.setParameter("accent", "mandarin");
        //vad_bos设置语音前端点,超时时间，即用户多长时间不说话则当做超时错误处理
        mAsr.setParameter("vad_bos", Bos);
        //vad_eos设置语音后端点,后端点静音检测时间，即用户停止说话多长时间内即认为不再输入， 自动停止录音。
        mAsr.setParameter("vad_eos", Eos);
        mAsr.setParameter("asr_ptt", "1");
        mAsr.setParameter("timeout", "5000");
        mAsr.setParameter("speech_timeout", "10000");
        
        if (this.SaveWav) {
	        Date dt = new Date();
	        SimpleDateFormat fmt = new SimpleDateFormat("MMddHHmmss");
	        wavefile = "r"+fmt.format(dt)+"_"+seq+".wav";
	        seq++;
	        wavfileFull = "/sdcard/msc/record/" + wavefile;
	        mAsr.setParameter("audio_format", "wav");
	        mAsr.setParameter("asr_audio_path", wavfileFull);
        }
        
        Log.d(TAG, "开始语法识别");
        return mAsr.startListening(mRecognizerListener);
    }
    /**
     * Marks asleep and cancels recognition; the recognizer object is kept for the next start_gram.
     */
    private void cancel_gram()
    {
    	curStat = 0;
   	 	if (mAsr != null) {
   	 		mAsr.cancel();
   	 	}
    }
    private  GrammarListener grammarListener = new GrammarListener() {
    	@Override
        public void onBuildFinish(String grammarId, SpeechError error) {
               // Only a successful build stores the id and starts listening; a failure is logged
               // and nothing else changes.
               if(error == null){
                   mGramId = grammarId;
                   SerialPort.Log("语法构建成功："+grammarId);
                   start_gram();
               } else{
               	SerialPort.Log("语法构建失败,错误码："+error.getErrorCode());
               }
        }
    };

    private  RecognizerListener mRecognizerListener = new RecognizerListener() {
        @Override
        public void onVolumeChanged(int volume, byte[] data) {
        	lsn.onSpeek(volume);
        }
        
        @Override
        public void onResult(final RecognizerResult result, boolean isLast) {
			// isLast is not checked, so every result restarts listening and is passed on; the raw
			// text is the top word picked by getGramResult.
			final String text = result.getResultString();
			SerialPort.Log("isLast="+isLast+"语法识别结果："+text);

			dtLast = new Date();
		    try 
		    {
				JSONObject json = new JSONObject(result.getResultString());
				
		       if (SaveWav) SaveWaveFile(json);
		            
		       start_gram();
		              
		       lsn.onResultRaw(getGramResult(json));
		              
		       lsn.onResult(json);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }

        @Override
        public void onEndOfSpeech() {
        	Log.d(TAG,"检测到说话结束");
        	lsn.onSpeekEnd();
        }

        @Override
        public void onBeginOfSpeech() {
        	Log.d(TAG,"检测到说话");
        	lsn.onSpeekBegin();
        }

        @Override
        public void onError(SpeechError error) {
        	// Errors restart listening too, keeping grammar mode active until a RESET or sleep.
        	lsn.onError(error.toString());
        	SerialPort.Log("语法识别错误信息="+error.toString()+"  录音文件："+wavfileFull);
        	start_gram();
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle msg) {
        	
        }
    };
    /**
     * Reads available() bytes in a single read and decodes them as UTF-8; any exception leaves an
     * empty string.
     */
    private  String readFile(String file) 
    {
        int len = 0;
        byte text[] = null;
        String result = "";
    	try (InputStream in = new FileInputStream(file)) {
        	len = in.available();
        	
	        text = new byte[len];
	        in.read(text,0,len);
	        result = new String(text,"utf-8");
    	} catch (Exception e) {
            e.printStackTrace();
        }
    	
    	return result;
    }
    /**
     * Returns the first candidate of the first slot, e.g. {"ws":[{"cw":[{"w":"on"}]}]} gives "on";
     * a missing or empty level gives "".
     */
    private  String getGramResult(JSONObject json)
    {
        try {        	  
            if(!json.has("ws"))
            	return "";
      	        
            JSONArray wsAry = json.getJSONArray("ws");
            if (wsAry.length()<=0)
            	return "";
            JSONObject wsItem = wsAry.getJSONObject(0);
        	  
            if(!wsItem.has("cw"))
            	return "";
      	        
            JSONArray cwAry = wsItem.getJSONArray("cw");
            if (cwAry.length()<=0)
            	return "";
            JSONObject cwItem = cwAry.getJSONObject(0);
        	
            if(!cwItem.has("w"))
        	    return "";
            
            return cwItem.getString("w");
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    private VadEngine vadengine = null;
    /**
     * Guarded by the synchronized accessors; true lets vadRunner write queued audio to the
     * understander.
     */
    private boolean isRunning = true;
    /**
     * Volatile because vadStopRecord sets it on the handler thread while vadRunner reads it in its
     * loop.
     */
    private volatile boolean isUserEnd = false;
    private Thread vadThread = null;
    private ConcurrentLinkedQueue<byte[]> mRecordQueue = null;
    /**
     * Resets the shared VAD engine, creates the queue filled by vadRecordListener and prepares the
     * recorder; both record methods depend on it.
     */
    private void vadInit() {
    	vadengine = VadEngine.getInstance();
		vadengine.reset();
		
		mRecordQueue = new ConcurrentLinkedQueue<byte[]>();		
		IflyRecorder.getInstance().initRecoder(16000, 2, 2, 1);
    }
    /**
     * A feeder thread starts unless one still runs. It ends once vadStopRecord sets isUserEnd.
     */
    private void vadStartRecord() {
    	SerialPort.Log("开始录音");
    	isUserEnd = false;
    	IflyRecorder.getInstance().startRecoder(vadRecordListener);
    	if (vadThread == null || !vadThread.isAlive()) {
    		vadThread = new Thread(vadRunner);
    		vadThread.start();
    	}
    }
    private void vadStopRecord() {
    	SerialPort.Log("结束录音");
    	// isUserEnd is set first so vadRunner leaves its loop, which the join below waits for.
    	isUserEnd = true;
    	IflyRecorder.getInstance().stopRecorder();
    	// Waiting for the feeder thread keeps it from writing into an understander released next.
    	// Audio left in the queue belongs to this period and is dropped.
    	try {
    		if (vadThread != null)
    			vadThread.join();
    	} catch (InterruptedException e) {
    		e.printStackTrace();
    	}
    	mRecordQueue.clear();
    }
    
	private IflyRecorderListener vadRecordListener = new IflyRecorderListener() {

		@Override
		public void OnReceiveBytes(byte[] data, int length) {
			if (length > 0) {
				// Only the first length bytes are copied, into a new array per call, so each
				// queued chunk is independent of the recorder's buffer.
				byte[] temp = new byte[length];
				System.arraycopy(data, 0, temp, 0, length);
				if (data == null || data.length == 0) {
					return;
				}
				mRecordQueue.add(temp);
			}
		}
	};
	/**
	 * Last VAD result written by vadRunner; a negative value marks the end of speech.
	 */
	int volume;

	protected synchronized boolean getIsRunning() {
		return isRunning;
	}
	
	protected synchronized void setIsRunning(boolean running)
	{
		isRunning = running;
	}
	
	// 将录音数据经过VAD检测后写入语义理解，检测到说话结束时停止语义理解
	private Runnable vadRunner = new Runnable()
	{
		@Override
		public void run() {
			Log.d(TAG, "vadRunner start" );
			// Runs until isUserEnd; while isRunning is false it idles in 5 ms steps and leaves
			// queued audio for the next session.
			while (!isUserEnd) {
				if ( getIsRunning() ) {
					
					byte[] data = mRecordQueue.poll();
					if (data == null) {
						try {
							Thread.sleep(5);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
		    			continue;
					}
					// vadengine is a shared instance, so checks and resets lock on it.
					synchronized (vadengine) {
						volume = vadengine.vadCheck(data, data.length);
					}
					// A negative check ends the session: the VAD resets for the next utterance,
					// understanding stops so its result comes back, and feeding pauses until Start
					// sets isRunning again from onResult or onError.
					if ( volume < 0) {
						Log.d(TAG, "vad checked!! "+"检测到说话结束，停止语义理解！mRecordQueue.Size="+mRecordQueue.size());
						synchronized (vadengine) {
							vadengine.reset();
						}
						if (mSpeechUnderstander.isUnderstanding()) {
							mSpeechUnderstander.stopUnderstanding();
						}
						setIsRunning(false);
						continue;
					}
					
					mSpeechUnderstander.writeAudio(data, 0, data.length);

					// The 10 ms pause between chunks paces writes to the understander.
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}				
					
				}else
				{
					try {
						Thread.sleep(5);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			
			Log.d(TAG, "vadRunner stop" );
		}
	};
}
