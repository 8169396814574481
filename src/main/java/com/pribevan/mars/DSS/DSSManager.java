/*
 * Manages voice clips stored on a remote service and played locally. Upload, download and
 * session-key requests go out through NetworkManager. A persisted list of download keys records
 * which clips are cached in the app's external "DSS" folder. Playback uses one VoicePlayer per
 * key. DownloadAndPlayFile plays from the cache when the key is listed and its file exists, and
 * otherwise asks for a download; WriteDownloadKeyToKeyMap is the only way a key enters the list.
 * The list is saved as a JSON array in SettingsPrefs whenever it changes and is trimmed from the
 * oldest end once it reaches 100 entries. CheckPermissionAndPlay stores the key and runs the
 * storage-permission flow on the UI thread before playing.
 */
package com.pribevan.mars.DSS;

import android.Manifest;
import android.os.Build;

import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.common.PermissionManager;
import com.pribevan.mars.core.common.prefs.SettingsPrefs;
import com.pribevan.mars.core.common.utils.UjAlertDialog;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.common.utils.UjTools;
import com.pribevan.mars.core.plugin.OperationBase;
import com.pribevan.mars.net.NetworkDefine;
import com.pribevan.mars.net.NetworkManager;
import com.pribevan.mars.net.dssagent.VoiceDownloadAgent;
import com.pribevan.mars.net.dssagent.VoiceUploadAgent;
import com.pribevan.mars.net.marsagent.MarsNetworkAgent;
import com.pribevan.mars.platform.MarsPlatform;
import com.pribevan.mars.recordofvoice.VoiceRecorder;
import com.pribevan.mars.recordofvoice.VoicePlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class DSSManager {
	private static DSSManager instance;
	
	/**
	 * Upload error codes 1 through 13; nothing in this class reads them.
	 */
	public static final int UPLOAD_ERROR_GET_DATA_MGR_FAIL = 1;
	public static final int UPLOAD_ERROR_GET_DSS_PROPERTY_FAIL = 2;
	public static final int UPLOAD_ERROR_SESSION_KEY_NOT_MATCH = 3;
	public static final int UPLOAD_ERROR_UPLOAD_DENY = 4;
	public static final int UPLOAD_ERROR_CREATE_ENTITY_FAIL = 5;
	public static final int UPLOAD_ERROR_GET_ENTITY_FAIL = 6;
	public static final int UPLOAD_ERROR_MISS_DSS_SESSION = 7;
	public static final int UPLOAD_ERROR_MISS_PLAYER_ID = 8;
	public static final int UPLOAD_ERROR_MOVE_FILE_FAIL = 9;	
	public static final int UPLOAD_ERROR_FILE_SIZE_LIMIT = 10;	
	public static final int UPLOAD_ERROR_COMBINE_DOWNLOAD_KEY_FAIL = 11;	
	public static final int UPLOAD_ERROR_NEED_HOST_PERMISSION = 12;	
	public static final int UPLOAD_ERROR_PERSONAL_VOICE_OUT_OF_LIMIT = 13;
	public static final String FolderName = "DSS";
	/**
	 * Threshold for removeOverdueFiles: at 100 keys it drops the first 10, leaving 90.
	 */
	public static final int MaxDownloadKeyMapSize = 100;
	public static final int RemoveOverdueFileCount = 10;
	/**
	 * Gets the package name appended in the constructor; the list itself is stored under the fixed
	 * prefs key "DSSDownloadKeyMap".
	 */
	private String downloadKeyMapName = "DownloadKeyMap";
	private String sessionKey ="";
	/**
	 * Keys in insertion order, oldest at index 0, which is where trimming removes from.
	 */
	private ArrayList<String> downloadKeyList = new ArrayList<String>();
	public String currentDownloadKey = "";
	/**
	 * 1024*300 = 307200 bytes; no method in this class checks against it.
	 */
	public static final int MaxImageSize = 1024*300;//300 kb
	/**
	 * Upper bound for CheckUploadVoicePersonalKey, so valid keys are 1 through 5.
	 */
	public static final int MaxPersonalVoiceCount = 5;
	/**
	 * When false, DownloadAndPlayFile stops and releases every existing player first, so only one
	 * clip plays at a time.
	 */
	private boolean multiVoicePlayerEnabled = false;
	
	/**
	 * Private copies of caller data; SetBuffer and SetOriginBuffer replace them only for non-null
	 * input of at most 1 MiB.
	 */
	private byte[] buffer;
	private byte[] originBuffer;
	/**
	 * Key that GetStoragePermission plays once the permission flow allows it;
	 * CheckPermissionAndPlay sets it.
	 */
	private String pendingDownloadKey;
	
	private static String[] storagePermissions = new String[] {
		Manifest.permission.READ_EXTERNAL_STORAGE,
		Manifest.permission.WRITE_EXTERNAL_STORAGE
	};
	
	/**
	 * The player most recently created or reused; the same object is also held in voicePlayers.
	 */
	private VoicePlayer voicePlayer;
	/**
	 * One player per download key, or per file name for the temporary recording. An entry whose
	 * MediaPlayer is null counts as dead and is replaced on the next play.
	 */
	private Map<String, VoicePlayer> voicePlayers = new HashMap<String, VoicePlayer>();
	private boolean permissionDenied = false;
	
	/**
	 * Creates the instance on first call, without synchronization. The constructor reads the
	 * activity's package name, so MarsMain must already hold an activity.
	 */
	public static DSSManager Instance() {
		if (instance == null){
			instance = new DSSManager();
		}
		
		return instance;
	}
	
	public DSSManager(){
		downloadKeyMapName += MarsMain.Instance().GetActivity().getPackageName();
		
		String downloadKeyMapJsonString = SettingsPrefs.getInstance().getString("DSSDownloadKeyMap", "");
		// A missing or empty value means no cached keys, and an empty array is written back.
		if(downloadKeyMapJsonString == null || downloadKeyMapJsonString.isEmpty() )
		{
			downloadKeyList.clear();
			saveDownloadKeyList();
		}
		else
		{
			downloadKeyList.clear();
			try
			{
				JSONArray downloadKeyJsonArray = new JSONArray(downloadKeyMapJsonString);
				for(int i =0; i< downloadKeyJsonArray.length(); i++)
				{
					downloadKeyList.add(downloadKeyJsonArray.getString(i));		
					UjLog.LogInfo("Check Data List => " + downloadKeyJsonArray.getString(i));
				}
			}
			catch(JSONException ex)
			{
				// A corrupt stored value drops the whole list rather than keeping the keys parsed
				// before the error.
				downloadKeyList.clear();
				UjLog.LogErr(getClass().getSimpleName(), ex);
			}
		}
		
		voicePlayers.clear();
		
		// Trims at startup in case the stored list had already reached the limit.
		removeOverdueFiles();
	}
	
	public String GetSessionKey()
	{
		return sessionKey;
	}
	
	public void SetSessionKey(String value)
	{
		sessionKey = value;
	}
	
	public void RequestUploadSessionKey()
	{
		// Sends the request with no arguments; this class stores a session key only through
		// SetSessionKey.
		NetworkManager.getInstance().sendRequest(NetworkDefine.AgentType.MarsAgent, MarsNetworkAgent.PROTOCOL_REQUEST_UPLOAD_SESSION_KEY, new String[0]);
	}
	
	public void UploadFile(String directory, String fileName)
	{
		NetworkManager.getInstance().sendRequest(NetworkDefine.AgentType.VoiceUploadAgent, VoiceUploadAgent.PROTOCOL_UPLOAD_VOICE, new String[]{directory, fileName});
	}
	
	public void DownloadFile(String downloadKey)
	{
		NetworkManager.getInstance().sendRequest(NetworkDefine.AgentType.VoiceDownloadAgent, VoiceDownloadAgent.PROTOCOL_DOWNLOAD_VOICE, new String[]{downloadKey});
	}
	
	
	public void DownloadAndPlayFile(String downloadKey)
	{
		// Stops or prunes existing players first, depending on multiVoicePlayerEnabled.
		checkPlayersAlive();

		if(downloadKeyList.contains(downloadKey))
		{		
			File localPath = MarsMain.Instance().GetContext().getExternalFilesDir(FolderName);
			// The cache file name is the text after the last slash: key "a/b/c.amr" maps to
			// "c.amr" in the DSS folder, so keys that end the same way share one file.
			String[] pathParts = downloadKey.split("/");
			String mediaFileName = pathParts[pathParts.length-1];
			
			File file = new File(localPath, mediaFileName);
			
			if(file.exists())
			{
				UjLog.LogInfo("Play from local folder");
				
				// A new player is made when none is stored for the key or its MediaPlayer is gone.
				if(!voicePlayers.containsKey(downloadKey) || 
					voicePlayers.get(downloadKey) == null || 
					voicePlayers.get(downloadKey).getMediaPlayer() == null )
				{
					voicePlayer = new VoicePlayer();
					voicePlayers.put(downloadKey, voicePlayer);
					
					UjLog.LogInfo("Play by new VoicePlayer");
					
					voicePlayer.play(file.getPath(), downloadKey);
				}
				else
				{
					voicePlayer = voicePlayers.get(downloadKey);
					
					UjLog.LogInfo("Play by exist VoicePlayer");
					
					// Rewinds a clip that is still playing so that start() replays it from the
					// beginning.
					if(voicePlayer.getMediaPlayer().isPlaying())
						voicePlayer.getMediaPlayer().seekTo(0);
					
					voicePlayer.getMediaPlayer().start();
				}
				
				// Trimming runs only after playing from the cache, not after adding keys.
				removeOverdueFiles();
				
			}
			else{
				// A listed key whose file has vanished is removed and saved before downloading
				// again, so it is not listed twice if it is written again after the download.
				downloadKeyList.remove(downloadKey);
				saveDownloadKeyList();
				DownloadFile(downloadKey);
			}
		}
		else
		{
			DownloadFile(downloadKey);
		}
	}
	
	public void PlayTemporaryVoice()
	{
		// Plays the recorder's current file, keyed by file name rather than by download key, and
		// does not call checkPlayersAlive first.
		File file = new File(VoiceRecorder.Instance().currentVoicePath);
		
		if(file.exists())
		{
			// The key is the last path segment, the same derivation used in StopTemporaryVoice and
			// IsPlayingTemporaryVoice so that all three find the same entry.
			String[] pathParts = VoiceRecorder.Instance().currentVoicePath.split("/");
			String mediaFileName = pathParts[pathParts.length-1];
			
			if(!voicePlayers.containsKey(mediaFileName) || 
				voicePlayers.get(mediaFileName) == null || 
				voicePlayers.get(mediaFileName).getMediaPlayer() == null )
			{
				voicePlayer = new VoicePlayer();
				voicePlayers.put(mediaFileName, voicePlayer);
				
				UjLog.LogInfo("Play by new VoicePlayer");
				
				voicePlayer.play(file.getPath(), mediaFileName);
			}
			else
			{
				voicePlayer = voicePlayers.get(mediaFileName);
				
				UjLog.LogInfo("Play by exist VoicePlayer");
				
				if(voicePlayer.getMediaPlayer().isPlaying())
					voicePlayer.getMediaPlayer().seekTo(0);
				
				voicePlayer.getMediaPlayer().start();
			}
		}
	}
	
	
	
	public void StopTemporaryVoice()
	{
		File file = new File(VoiceRecorder.Instance().currentVoicePath);
		
		if(file.exists())
		{
			try
			{
				String[] pathParts = VoiceRecorder.Instance().currentVoicePath.split("/");
				String mediaFileName = pathParts[pathParts.length-1];
				
				// Stopping a clip that is playing sends VOICE_PLAY_COMPLETE with the file name.
				// The player is released and removed whether or not it was playing.
				if(voicePlayers.containsKey(mediaFileName) )
				{
					if( voicePlayers.get(mediaFileName).getMediaPlayer() != null)
					{
						if( voicePlayers.get(mediaFileName).getMediaPlayer().isPlaying())
						{
							voicePlayers.get(mediaFileName).getMediaPlayer().stop();
							
							MarsMain.Instance().SendMessage(OperationBase.PLATFORM_MARS_AGENT, MarsPlatform.MARS_PLATFORM_MSG_VOICE_PLAY_COMPLETE,
									new String[]{mediaFileName});
						}
					
						voicePlayers.get(mediaFileName).getMediaPlayer().release();
					}
					
					voicePlayers.remove(mediaFileName);
				}
			}
			catch(Exception e)
			{
				UjLog.LogErr("[DSSManager] StopPlayingFile:" + e.getMessage());
			}
		}
	}
	
	public boolean IsPlayingTemporaryVoice()
	{
		File file = new File(VoiceRecorder.Instance().currentVoicePath);
		
		if(file.exists())
		{
			String[] pathParts = VoiceRecorder.Instance().currentVoicePath.split("/");
			String mediaFileName = pathParts[pathParts.length-1];
			
			if(voicePlayers.containsKey(mediaFileName) && 
				voicePlayers.get(mediaFileName).getMediaPlayer() != null )
			{
				return voicePlayers.get(mediaFileName).getMediaPlayer().isPlaying();
			}
		}
		
		return false;
	}
	
	public void WriteDownloadKeyToKeyMap(String key)
	{
		// Appends without a duplicate check and without trimming.
		downloadKeyList.add( key );
		
		saveDownloadKeyList();
	}
	
	private void removeOverdueFiles()
	{
		// Deletes cached files for the oldest keys once the list holds 100 or more. Example: 105
		// keys gives loopCount 10 and leaves 95.
		if( downloadKeyList.size() >= MaxDownloadKeyMapSize)
		{
			int loopCount = Math.min(RemoveOverdueFileCount, downloadKeyList.size());
			
			for(int i=0;i<loopCount;i++)
			{
				String downloadKey = downloadKeyList.get(0);
				
				File localPath = MarsMain.Instance().GetContext().getExternalFilesDir(FolderName);
				String[] pathParts = downloadKey.split("/");
				String mediaFileName = pathParts[pathParts.length-1];
				
				File file = new File(localPath, mediaFileName);
				
				if(file.exists())
				{
					// The key is removed whether or not delete() succeeds, and also when the file
					// is already gone.
					file.delete();
					
					downloadKeyList.remove(0);
				}
				else
				{
					downloadKeyList.remove(0);	
				}
			}
			
			saveDownloadKeyList();
		}
	}
	
	private void saveDownloadKeyList()
	{
		// Each save replaces the whole stored array with the current list.
		JSONArray downloadKeyJsonArray = new JSONArray(downloadKeyList);	
		SettingsPrefs.getInstance().setString("DSSDownloadKeyMap", downloadKeyJsonArray.toString());
	}
	
	/**
	 * Overwrites the destination with the source's bytes, copied in 1 KB chunks.
	 */
	public void CopyFile(File sourceFile , File destinationFile)
	{
		// The streams are closed on every path, a failed copy too.
		try (InputStream fis = new FileInputStream(sourceFile );
			OutputStream output = new FileOutputStream(destinationFile))
		{
			// transfer bytes from the input file to the output file
			byte[] buffer = new byte[1024];
			int length;
			while ((length = fis.read(buffer)) > 0) {
				output.write(buffer, 0, length);
			}
		}
		catch(Throwable t)
		{
			// rethrow I/O errors without declaring them
			throw sneakyThrow(t);
		}
	}
	
	/**
	 * Shows dialogs, so it runs on the UI thread via CheckPermissionAndPlay. Below API 23, or with
	 * permission already granted, it plays pendingDownloadKey directly. Otherwise an explanation
	 * dialog comes first: confirm starts the system request, cancel shows a confirm-only notice
	 * that sends USER_CANCEL_VOICE_PERMISSION.
	 */
	public void GetStoragePermission(){

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			final PermissionManager.PermissionRequestCallbacks callbacks = new PermissionManager.PermissionRequestCallbacks() {
				
				// On denial, confirming opens the app's permission settings and cancelling sends
				// VOICE_PERMISSION_DENY; playback is not attempted.
				@Override
				public void OnDenied(String[] permissions) {
					

					UjAlertDialog.Event alertEvent = new UjAlertDialog.Event()
					{
						@Override
						public void OnConfirm()
						{
							PermissionManager.Instance().OpenPermissionSetting();
						}
						
						@Override
						public void OnCancel()
						{
							MarsMain.Instance().SendMessage(OperationBase.PLATFORM_MARS_AGENT, MarsPlatform.MARS_PLATFORM_MSG_VOICE_PERMISSION_DENY,
									new String[]{});
						}
					};
					
					UjAlertDialog.Instance().Create( 
							UjTools.GetStringResource("VoicePlayPermissionGet"), alertEvent);
					
				}
				
				@Override
				public void OnConfirm(String[] permissions) {
					
					UjLog.LogInfo("permission request OnConfirm");
					
					
					// Plays the key saved by CheckPermissionAndPlay once access is granted.
					DownloadAndPlayFile(pendingDownloadKey);
				}
				
				@Override
				public void OnCancel(String[] permissions) {
					
					UjLog.LogInfo("permission request OnCancel");
					
					permissionDenied = false;
					
					UjAlertDialog.Event alertEvent = new UjAlertDialog.Event()
					{
						@Override
						public void OnConfirm()
						{
							MarsMain.Instance().SendMessage(OperationBase.PLATFORM_MARS_AGENT, MarsPlatform.MARS_PLATFORM_MSG_USER_CANCEL_VOICE_PERMISSION,
									new String[]{});
						}
						
						@Override
						public void OnCancel()
						{
							
						}
					};
					
					UjAlertDialog.Instance().Create( 
							UjTools.GetStringResource("VoicePlayNeedPermission"), alertEvent, UjAlertDialog.Type.ConfirmOnly);
				}
			};
			
			
			if( !PermissionManager.Instance().CheckPermissions(storagePermissions))
			{
				UjAlertDialog.Event eventCallbacks = new UjAlertDialog.Event(){

					@Override
					public void OnCancel() {
											
						UjAlertDialog.Event alertEvent = new UjAlertDialog.Event()
						{
							@Override
							public void OnConfirm()
							{
								MarsMain.Instance().SendMessage(OperationBase.PLATFORM_MARS_AGENT, MarsPlatform.MARS_PLATFORM_MSG_USER_CANCEL_VOICE_PERMISSION,
										new String[]{});
								
							}
							
							@Override
							public void OnCancel()
							{
								
							}
						};
						
						UjAlertDialog.Instance().Create( 
								UjTools.GetStringResource("VoicePlayNeedPermission"), alertEvent, UjAlertDialog.Type.ConfirmOnly);
						
					}

					@Override
					public void OnConfirm() {
						
						PermissionManager.Instance().RequestPermissions(storagePermissions, callbacks, true);
					}

				};
				
				UjAlertDialog.Instance().Create( 
						UjTools.GetStringResource("VoicePlayPermissionSetting"), eventCallbacks);
			}
			else
			{	
				DownloadAndPlayFile(pendingDownloadKey);
			}
		}
		else
		{
			DownloadAndPlayFile(pendingDownloadKey);
		}
	}
	
	public void CheckPermissionAndPlay(String downloadKey)
	{
		// Set before the post so that the UI-thread run sees it; a second call before that run
		// replaces the key.
		pendingDownloadKey = downloadKey;
		MarsMain.Instance().GetActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				
				GetStoragePermission();
			}
		});
		
	}
	
	public void SetBuffer(byte[] data)
	{
		// Accepts up to 1024*1024 = 1048576 bytes; null or a larger array is ignored and the
		// previous buffer stays.
		if(data != null && data.length <= 1024*1024){
			
			buffer = new byte[data.length];
			System.arraycopy(data, 0, buffer, 0, data.length);
		}
	}
	
	public byte[] GetBuffer()
	{
		return buffer;
	}
	
	public void SetOriginBuffer(byte[] data)
	{
		if(data != null && data.length <= 1024*1024)
		{
			originBuffer = new byte[data.length];
			System.arraycopy(data, 0, originBuffer, 0, data.length);
		}
	}
	
	public byte[] GetOriginBuffer()
	{
		return originBuffer;
	}
	
	private void checkPlayersAlive()
	{
		try
		{			
			// Iterates over a copy of the keys because StopPlayingFile and remove() change the
			// map. In single-player mode every player is stopped and released; in multi-player
			// mode only entries with a null MediaPlayer are removed.
			ArrayList<String> keyList = new ArrayList<String>(voicePlayers.keySet());
			
			for(String key : keyList)
			{
				if(multiVoicePlayerEnabled == false)
				{
					StopPlayingFile(key);
				}
				else
				{
					if(voicePlayers.containsKey(key))
					{
						if(voicePlayers.get(key).getMediaPlayer() == null)
							voicePlayers.remove(key);
					}
				}
			}
		}
		catch(Exception e)
		{
			UjLog.LogErr("[DSSManager] CheckProcessorAlive:" + e.getMessage());
		}
	}
	
	public void StopPlayingFile(String key)
	{
		try
		{
			// Sends VOICE_PLAY_COMPLETE only if the clip was actually playing; exceptions are
			// logged rather than thrown.
			if(voicePlayers.containsKey(key) )
			{
				if( voicePlayers.get(key).getMediaPlayer() != null)
				{
					if( voicePlayers.get(key).getMediaPlayer().isPlaying())
					{
						voicePlayers.get(key).getMediaPlayer().stop();
						
						MarsMain.Instance().SendMessage(OperationBase.PLATFORM_MARS_AGENT, MarsPlatform.MARS_PLATFORM_MSG_VOICE_PLAY_COMPLETE,
								new String[]{key});
					}
				
					voicePlayers.get(key).getMediaPlayer().release();
				}
				
				voicePlayers.remove(key);
			}
		}
		catch(Exception e)
		{
			UjLog.LogErr("[DSSManager] StopPlayingFile:" + e.getMessage());
		}
		
	}
	
	public void StopAllPlayingFiles()
	{
		try
		{
			UjLog.LogInfo("[DSSManager] StopPlayingFile list:" + voicePlayers.keySet());
			
			// A copy of the keys is used because entries are removed inside the loop. Only a
			// playing player is stopped and released; every listed key is then removed.
			ArrayList<String> keyList = new ArrayList<String>(voicePlayers.keySet());
			
			for(String key : keyList)
			{
				if(voicePlayers.containsKey(key) )
				{
					if( voicePlayers.get(key).getMediaPlayer() != null)
					{
						if(voicePlayers.get(key) != null &&  voicePlayers.get(key).getMediaPlayer().isPlaying())
						{
							voicePlayers.get(key).getMediaPlayer().stop();
							voicePlayers.get(key).getMediaPlayer().release();					
							
							MarsMain.Instance().SendMessage(OperationBase.PLATFORM_MARS_AGENT, MarsPlatform.MARS_PLATFORM_MSG_VOICE_PLAY_COMPLETE,
									new String[]{key});
						}
					}
					
					voicePlayers.remove(key);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
	}
	
	public boolean IsPlayingFile(String key)
	{
		// Returns false for unknown keys and for players with no MediaPlayer.
		if(voicePlayers.containsKey(key) && voicePlayers.get(key).getMediaPlayer() != null)
		{
			return voicePlayers.get(key).getMediaPlayer().isPlaying();
		}
		
		return false;
	}
	
	public void SetEnableMultiVoicePlayer(boolean isEnable)
	{
		multiVoicePlayerEnabled = isEnable;
	}
	
	public boolean CheckUploadVoicePersonalKey(int key)
	{
		// True only for 1 through MaxPersonalVoiceCount, so 0, negative values and 6 return false.
		if(key > 0 && key <= MaxPersonalVoiceCount)
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * The cast to the inferred type T lets a checked exception escape a method that does not
	 * declare it. It always throws, so the RuntimeException return type only lets callers write
	 * "throw sneakyThrow(t)".
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
