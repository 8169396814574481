/*
 * Records microphone audio to an AAC/MPEG-4 file in the app's external files directory, with an
 * optional time limit, and afterwards either uploads it through DSSManager or notifies the
 * platform agent. CheckPermissionAndRecordStart saves the limit and switches to the UI thread.
 * GetRecordAudioPermission then runs the permission dialogs and calls RecordStart_SyncLock. A
 * recording ends through RecordStop_SyncLock or RecordCancel_SyncLock, or through TickTask once
 * the limit passes. The lock guards the recording flag, the MediaRecorder and the tick counters,
 * which caller threads and the timer thread share. Volume helpers work on STREAM_MUSIC.
 */
package com.pribevan.mars.recordofvoice;

import android.Manifest;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;

import com.pribevan.mars.DSS.DSSManager;
import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.common.PermissionManager;
import com.pribevan.mars.core.common.utils.UjAlertDialog;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.common.utils.UjTools;
import com.pribevan.mars.core.plugin.OperationBase;
import com.pribevan.mars.platform.MarsPlatform;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class VoiceRecorder 
{
	/**
	 * The tick task first runs 33 ms after construction and then every 100 ms, which gives 10
	 * ticks per second; the maxTicks formula relies on this.
	 */
	public static final long TICK_TIMER_DELAY    = 33;
	public static final long TICK_TIMER_PERIOD   = 100;
	
	private static VoiceRecorder instance;
	/**
	 * The constructor starts a timer, so each new VoiceRecorder adds another daemon timer thread.
	 */
	public static VoiceRecorder Instance() 
	{
		if (instance == null) 
		{
			instance = new VoiceRecorder();
		}
		return instance;
	}
	
	/**
	 * Mode values also begin each file name.
	 */
	public static final int PERSONAL_VOICE_MODE = 1;//屬於特定一個人的語音（例如語音留言），以ID+辨識名稱做檔名
	public static final int MESSAGE_VOICE_MODE = 2;//屬於個別留言，依ID專屬區域為檔名
	/**
	 * Set at each start, so UploadTemporaryVoice and DeleteAudioData act on the latest recording
	 * until the next one starts.
	 */
	public String currentVoicePath = "";//完整的語音檔路徑位置
	private String voiceDir = "";//檔案路徑
	private String voiceFileName = "";//檔名
	private MediaRecorder recorder = null;
	private boolean recording = false;//是否錄音中
	/**
	 * -1 means no limit is being counted, and TickTask does nothing.
	 */
	private int maxTicks = 0;//錄音計時上限 (tick)
	/**
	 * Starting at -1 against maxTicks 0, the first tick raises it to 0; each later tick calls
	 * finishRecording, which returns at once while nothing is recording.
	 */
	private int elapsedTicks = -1;//已經過的 tick 數
	private boolean storageMounted = false;//SD 是否可用	
	/**
	 * Kept here because the permission callbacks start recording later, on the UI thread.
	 */
	private int maxDurationSec = 0;
	
	//-------------------------------------------------------
	//留言相關功能
	private int recordMode = MESSAGE_VOICE_MODE;//錄音模式
	private boolean autoUpload = true;//錄音完成後是否自動上傳
	private String personalKey = "";//錄音留言功能用
	private String personalSubKey = "";//錄音留言功能用
	private int personalIndex = 0;//錄音留言功能用
	//-------------------------------------------------------
	
	// Timer和 lock都是錄音到達時間上限時自動停止用
	private final Object lock = new Object();
	/**
	 * All three permissions are checked and requested together.
	 */
	private static String[] requiredPermissions = new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
	
	
	/*============================================================================================
	
										以下為MARS初始化用
	
	==============================================================================================*/
	
	public VoiceRecorder()
	{
		// determine if sdcard is mounted
		String state = Environment.getExternalStorageState();
		// Putting the constant first means a null state is handled by equals.
		if (android.os.Environment.MEDIA_MOUNTED.equals(state))
		{
			UjLog.LogInfo("External storage get.");
			storageMounted = true;
		}
		startTimer();
	}
	
	//-----------------------------------------------------------------
	// startTimer 內部呼叫 
	// initialize the tick timer : startTimer
	// 為了錄音到達時間上限時，自動停止而設計的Timer
	//-----------------------------------------------------------------
	private void startTimer()
	{		
		// A daemon Timer does not keep the process alive; it is held only in a local and is never
		// cancelled.
		Timer tickTimer = new Timer(true);		
		tickTimer.schedule(new TickTask(), TICK_TIMER_DELAY, TICK_TIMER_PERIOD);
	}
	
	//-----------------------------------------------------------------
	// Instance setRecordMode
	// 錄音模式
	// mode = PERSONAL_VOICE_MODE or MESSAGE_VOICE_MODE
	//-----------------------------------------------------------------
	public void SetRecordMode(int mode)
	{
		// Settings are ignored during a recording so the file name and upload choice match the
		// recording in progress; these setters do not take the lock.
		if(recording)
		{
			return;
		}		
		recordMode = mode;
	}
	
	//-----------------------------------------------------------------
	// Instance setAutoUpload
	// 上傳相關設定
	//-----------------------------------------------------------------
	public void SetAutoUpload(boolean toUpload)
	{
		if(recording)
		{
			return;
		}	
		autoUpload = toUpload;
	}
	
	//-----------------------------------------------------------------
	// Instance setPersonalVoiceInfo
	// Set output file name prefix
	// 個人語音檔案名稱設定
	//-----------------------------------------------------------------
	public void SetPersonalVoiceInfo(String key, String subKey, int index)
	{
		if(recording)
		{
			return;
		}
		this.personalKey = key;
		this.personalSubKey = subKey;
		this.personalIndex = index;
	}
	
	//-----------------------------------------------------------------
	// checkPermission 
	// Unity 要求 Android 進行錄音(加權限)，從這裡呼叫下去
	//-----------------------------------------------------------------
	public void CheckPermissionAndRecordStart(int maxSec)
	{
		maxDurationSec = maxSec;
        MarsMain.Instance().GetActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run() 
            {
                GetRecordAudioPermission();
            }
        });
	}
	//-----------------------------------------------------------------
	// Instance recordStart 內部呼叫
	//-----------------------------------------------------------------
	public void RecordStart_SyncLock()
	{
		// 0 means no time limit.
		RecordStart_SyncLock(0);
	}
	//-----------------------------------------------------------------
	// Instance recordStart
	//-----------------------------------------------------------------
	public void RecordStart_SyncLock(int maxSec)
	{
        UjTools.SafeToast( UjTools.GetStringResource( "VoiceRecord" ) );
        
		synchronized (lock) 
		{
			if (recording)
			{
				return;
			}
			UjTools.SafeToast( UjTools.GetStringResource( "VoiceRecord" ) );
			//設定錄音檔案路徑
			Context context = MarsMain.Instance().GetContext();
			// An app-specific directory on external storage.
			voiceDir = context.getExternalFilesDir(null).toString();
			
			//設定錄音檔案檔名
			switch(recordMode)
			{
				case MESSAGE_VOICE_MODE:
					// For example, player "42" at time 1000 gives "2_42_1000.m4a".
					voiceFileName = recordMode + "_" + LoginMgr.Instance().GetPlayerID() + "_" + System.currentTimeMillis() + ".m4a";					
				break;
				case PERSONAL_VOICE_MODE:
					String tempName = LoginMgr.Instance().GetPlayerID() ;
					if(!personalKey.equals("") && !personalSubKey.equals(""))
					{
						// Key and subKey are appended only when both are non-empty; index 3,
						// player "42", key "a", subKey "b" and time 1000 give
						// "1_3_42_a_b_1000.m4a".
						tempName = tempName + "_" + personalKey + "_" + personalSubKey;
					}					
					voiceFileName = recordMode + "_" + personalIndex + "_" + tempName + "_" + System.currentTimeMillis() + ".m4a";
				break;
				default:
					// An unknown mode returns with recording still false and no recorder created.
					return;
			}
			currentVoicePath = voiceDir + "/" + voiceFileName;

			UjLog.LogInfo("Voice samplerate : " + UjTools.GetIntResource("samplerate"));
			UjLog.LogInfo("Voice bitrate : " + UjTools.GetIntResource("bitrate"));
			
			//開始錄音
			if (recorder == null) 
			{
				recording = true;
				recorder = new MediaRecorder();
				recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				recorder.setOutputFormat( MediaRecorder.OutputFormat.MPEG_4 );
				recorder.setAudioEncoder( MediaRecorder.AudioEncoder.AAC );
				recorder.setAudioEncodingBitRate(UjTools.GetIntResource("bitrate"));
				recorder.setAudioSamplingRate(UjTools.GetIntResource("samplerate"));
				//限制錄音時間
				if(maxSec>0)
				{
					//處理讀秒機制
					maxTicks = maxSec*10 + 15;
					elapsedTicks = 0;					
					//system限制
					recorder.setMaxDuration( maxSec*1000 );//單位:毫秒
				}
				else
				{
					// -1 makes TickTask skip counting, so only a stop or cancel call ends this
					// recording.
					maxTicks = -1;
					elapsedTicks = 0;
				}
				
				// MediaRecorder requires the output file to be set after the output format and
				// before prepare.
				recorder.setOutputFile(currentVoicePath);
				try {
					recorder.prepare();
					recorder.start();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	//-----------------------------------------------------------------
	// finishRecording 內部呼叫
	// TickTask 內部呼叫
	//-----------------------------------------------------------------
	private void finishRecording(boolean isSave)
	{
		// The caller must hold the lock; every caller shown takes it first.
		if (recording == false)
			return;
		// Counters are reset before stop, so the timer stops counting even if stop fails.
		maxTicks = -1;
		elapsedTicks = 0;
		recording = false;
        try 
        {
            recorder.stop();
        } catch (RuntimeException e) 
        {
            // On this path the file is neither uploaded nor deleted, and no completion message is
            // sent.
            UjTools.SafeToast( UjTools.GetStringResource( "VoiceCancel" ) );
            UjLog.LogWarn("RecordStop_SyncLock : Note that a RuntimeException is intentionally thrown to the application, if no valid audio/video data has been received when stop() is called. This happens if stop() is called immediately after start(). The failure lets the application take action accordingly to clean up the output file (delete the output file, for instance), since the output file is not properly constructed when this happens.");
            recorder.release();
            recorder = null;
            return;
        }
        recorder.release(); 
        recorder = null;   
		
        if(isSave)
        {
        	// Without auto-upload, the game is told the recording is complete and can later call
        	// UploadTemporaryVoice or GiveUpTemporaryVoice.
        	if(autoUpload)
        	{
        		DSSManager.Instance().UploadFile( voiceDir , voiceFileName );
        	}
        	else
        	{
        		MarsMain.Instance().SendMessage( OperationBase.PLATFORM_MARS_AGENT, MarsPlatform.MARS_PLATFORM_MSG_VOICE_RECORD_COMPLETE, null ); //通知錄音完成
        	}
        }
        else
        {
        	UjTools.SafeToast( UjTools.GetStringResource( "VoiceCancel" ) );//取消訊息
        	// A cancel removes the file at currentVoicePath.
        	DeleteAudioData();
        }
	}

	//-----------------------------------------------------------------
	// Instance RecordStop_SyncLock 內部呼叫
	//-----------------------------------------------------------------
	public void RecordStop_SyncLock()
	{
		synchronized (lock) 
		{
			finishRecording(true);
		}
	}
	
	public void RecordCancel_SyncLock()
	{
		synchronized (lock) 
		{
			finishRecording(false);
		}
	}
	
    //-----------------------------------------------------------------
    // class TickTask : TimerTask 內部呼叫
    // 錄音計時器人
    //-----------------------------------------------------------------
    private class TickTask extends TimerTask 
    {
        @Override
        public void run() 
        {
        	synchronized (lock) 
            {
	        	if(maxTicks==-1)
	        		return;
	            if(elapsedTicks<maxTicks)
	            {
					elapsedTicks++;					
	            } 
	            else if(elapsedTicks==maxTicks)
	            {
	            	// finishRecording sets maxTicks to -1, so auto-stop fires at most once per
	            	// recording.
	            	finishRecording(true);	            	
				}
			}
		}
	};
	
	//上傳到雲端
	public void UploadTemporaryVoice()
	{
		// Uploads only if the last recording's file still exists, using the directory and name set
		// at its start.
		File file = new File( currentVoicePath );			
		if( file.exists() )
		{
			DSSManager.Instance().UploadFile(voiceDir, voiceFileName);
		}
	}
	
	//拋棄暫時語音檔
	public void GiveUpTemporaryVoice()
	{
		DeleteAudioData();
	}
	
    /*============================================================================================
	
										以下為動態權限用
	
	==============================================================================================*/
    
    /**透過PermissionManager取得錄音權限。 
    */
    public void GetRecordAudioPermission()
    {
    	//android 6.0才需要
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    	{	
			// On Android 6.0 and later, permissions are requested at runtime. OnConfirm starts
			// recording, OnCancel covers a refusal in the prompt, and OnDenied covers an earlier
			// refusal (per its comment) by offering the settings page.
			PermissionManager.PermissionRequestCallbacks callbacks = new PermissionManager.PermissionRequestCallbacks()
	    	{
				@Override
				public void OnDenied(String[] deniedPermissions) 
				{
					//詢問前拒絕
	    			UjLog.LogInfo("GetRecordAudioPermission OnDenied");		    			
	    			//提示要導向設定頁面
	    			UjAlertDialog.Event openSettingEvent = new UjAlertDialog.Event()
		    		{
						@Override
						public void OnConfirm() 
						{								
							// Returning from settings does not restart recording;
							// CheckPermissionAndRecordStart has to be called again.
							PermissionManager.Instance().OpenPermissionSetting();		
						}
						@Override
						public void OnCancel() 
						{
							//提示點確定才能離開當前頁面
			    			UjAlertDialog.Event cancelEvent = new UjAlertDialog.Event()
			        		{
								@Override
								public void OnConfirm() 
								{								
					    	    	// The deny message is sent only after the user confirms this
					    	    	// ConfirmOnly dialog.
					    	    	MarsMain.Instance().SendMessage( OperationBase.PLATFORM_MARS_AGENT, MarsPlatform.MARS_PLATFORM_MSG_VOICE_PERMISSION_DENY, new String[0] ); 		    	    	
								}
								@Override
								public void OnCancel() 
								{
								}
			        		};
			        		UjAlertDialog.Instance().Create(UjTools.GetStringResource("VoiceNeedPermission"), cancelEvent, UjAlertDialog.Type.ConfirmOnly);
						}
		    		};
	    			UjAlertDialog.Instance().Create( UjTools.GetStringResource( "VoicePermissionGet" ) , openSettingEvent );
				}
				@Override
				public void OnConfirm(String[] allowedPermissions) 
				{
					//允許
					UjLog.LogInfo("GetRecordAudioPermission OnConfirm");
					RecordStart_SyncLock(maxDurationSec);
				}
				@Override
				public void OnCancel(String[] cancelPermissions) 
				{
					//詢問時拒絕
					UjLog.LogInfo("GetRecordAudioPermission OnCancel");
	    			
    				//提示點確定才能離開當前頁面
	    			UjAlertDialog.Event cancelEvent = new UjAlertDialog.Event()
	        		{
						@Override
						public void OnConfirm() 
						{								
			    	    	MarsMain.Instance().SendMessage( OperationBase.PLATFORM_MARS_AGENT, MarsPlatform.MARS_PLATFORM_MSG_USER_CANCEL_VOICE_PERMISSION, new String[0] ); 		    	    	
						}
						@Override
						public void OnCancel() 
						{
						}
	        		};
	        		UjAlertDialog.Instance().Create(UjTools.GetStringResource("VoiceNeedPermission"), cancelEvent, UjAlertDialog.Type.ConfirmOnly);
				}
	    	};
	    	
	    	// If any of the three permissions is missing, an explanation dialog is shown first;
	    	// the request starts only when the user confirms it.
	    	if ( !PermissionManager.Instance().CheckPermissions( requiredPermissions ) )
	    	{
	    		//若當前沒有權限
	    		UjAlertDialog.Event requestEvent = new UjAlertDialog.Event()
	    		{
					@Override
					public void OnConfirm() 
					{								
						PermissionManager.Instance().RequestPermissions(requiredPermissions, callbacks, true);	
					}
					@Override
					public void OnCancel() 
					{
						//提示點確定才能離開當前頁面
		    			UjAlertDialog.Event cancelEvent = new UjAlertDialog.Event()
		        		{
							@Override
							public void OnConfirm() 
							{								
				    	    	MarsMain.Instance().SendMessage( OperationBase.PLATFORM_MARS_AGENT, MarsPlatform.MARS_PLATFORM_MSG_USER_CANCEL_VOICE_PERMISSION, new String[0] ); 		    	    	
							}
							@Override
							public void OnCancel() 
							{
							}
		        		};
		        		UjAlertDialog.Instance().Create(UjTools.GetStringResource("VoiceNeedPermission"), cancelEvent, UjAlertDialog.Type.ConfirmOnly);
					}
	    		};
	    		UjAlertDialog.Instance().Create( UjTools.GetStringResource( "VoicePermissionSetting" ) , requestEvent );
	    	}
	    	else
	    	{
	    		//直接進入錄音狀態
	    		RecordStart_SyncLock(maxDurationSec);
	    	}
    	}
		else//Android 6以下
    	{
    		// Below Android 6.0, manifest permissions are granted at install, so recording starts
    		// directly.
    		RecordStart_SyncLock(maxDurationSec);
    	}
    }
    
    /*============================================================================================
	
									以下為音量控制相關功能
	
	==============================================================================================*/
	//顯示系統音量調整介面
	public void AdjustVolumeShowUI()
	{
		// Sets the current level again with FLAG_SHOW_UI, which shows the system volume slider
		// without changing the level.
		AudioManager am = (AudioManager) MarsMain.Instance().GetContext().getSystemService(Context.AUDIO_SERVICE);		
		int currentVolume = am.getStreamVolume( AudioManager.STREAM_MUSIC );
		UjLog.LogInfo("AdjustVolumeShowUI, Volume : "+am.getStreamVolume(AudioManager.STREAM_MUSIC));
		if(currentVolume<0)
		{
			currentVolume = 0;
		}
		am.setStreamVolume( AudioManager.STREAM_MUSIC , currentVolume, AudioManager.FLAG_SHOW_UI );		
	}
	
	//取得最大音量
	public int GetMAXVolume()
	{
		AudioManager am = (AudioManager) MarsMain.Instance().GetContext().getSystemService(Context.AUDIO_SERVICE);		
		int volume = am.getStreamMaxVolume( AudioManager.STREAM_MUSIC );
		UjLog.LogInfo("GetMAXVolume = "+volume);
		return volume;
	}
	
	//取得現在音量
	public int GetVolume()
	{
		AudioManager am = (AudioManager) MarsMain.Instance().GetContext().getSystemService(Context.AUDIO_SERVICE);		
		int volume = am.getStreamVolume( AudioManager.STREAM_MUSIC );
		UjLog.LogInfo("GetVolume = "+volume);
		return volume;
	}
	
	public void SetVolume(int volume)
	{
		if(volume < 0)
		{
			volume = 0;
		}
		// The value is clamped to 0..the stream's maximum on the device (GetMAXVolume).
		if(volume > GetMAXVolume())
		{
			// For example, with a maximum of 15, a request for 20 sets 15.
			volume = GetMAXVolume();
		}
		AudioManager am = (AudioManager) MarsMain.Instance().GetContext().getSystemService(Context.AUDIO_SERVICE);		
		// FLAG_PLAY_SOUND plays the system feedback sound at the new level.
		am.setStreamVolume( AudioManager.STREAM_MUSIC , volume, AudioManager.FLAG_PLAY_SOUND);
	}
	
	/*Function to delete audio data*/
	public void DeleteAudioData()
	{
		File audioFile = new File( currentVoicePath );
		// The boolean result of delete is ignored, so a missing file goes unreported.
		audioFile.delete();
	}
}
