/*
 * Bridges Facebook login, sharing, events and profile data. The singleton maps message ids "1",
 * "2" and "3" to success, cancel and error handlers by reflection, and each handler forwards its
 * extras to the static Callback. DoLogin and most static helpers delegate to FacebookManager;
 * sharing first requires a connection and the installed Facebook app. SetFacebookRequestDate
 * parses request JSON into requestDataList for later reads. Profile getters read SharedPrefs but
 * prefer non-empty SystemSetting values when MarsSettings.useSystemData is on.
 */
package com.pribevan.mars.platform;

import android.os.Bundle;

import com.facebook.AccessToken;
import com.pribevan.mars.MarsDefines;
import com.pribevan.mars.MarsSettings;
import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.common.AppInstallUtils;
import com.pribevan.mars.core.common.SharedPrefs;
import com.pribevan.mars.core.common.SystemSetting;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.facebook.FacebookConfig;
import com.pribevan.mars.facebook.FacebookManager;
import com.pribevan.mars.facebook.FacebookRequestData;
import com.pribevan.mars.facebook.FacebookTokenStore;
import com.pribevan.mars.facebook.GraphApi.FacebookFriendList;
import com.pribevan.mars.net.NetworkManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookPlatform extends BasePlatform {
	public static String LOGIN_API = "Login";
	public static String SHAREPHOTO_API = "SharePhoto";
	public static String SHARER_API = "Sharer";
	public static String FRIENDLIST_API = "FriendList";
	public static String SEND_REQUEST_DATA_API = "Send_Request_Data";
	public static String DELETE_REQUEST_API = "Delete_Request";
	public static String SEND_GAME_REQUEST_API = "Send_Game_Request";
	public static String REQUEST_PERMISSION_API = "Request_Pemissions";
	
	/**
	 * Message ids that DoMessageProcess receives as methodName; they are the keys of
	 * facebookMethods.
	 */
	public static String FACEBOOK_PLATFORM_CALLBACK_ONSUCCESS_MSG = "1";
	public static String FACEBOOK_PLATFORM_CALLBACK_ONCANCEL_MSG = "2";
	public static String FACEBOOK_PLATFORM_CALLBACK_ONERROR_MSG = "3";

	private static FacebookPlatform instance;
	/**
	 * Rebuilt on each SetFacebookRequestDate call; GetFacebookRequestDataList returns this same
	 * list object, so holders see later rebuilds.
	 */
	private ArrayList<FacebookRequestData> requestDataList = new ArrayList<FacebookRequestData>();
	// message id -> handler method, invoked by reflection
	private Map<String, Method> facebookMethods = Collections.synchronizedMap(new HashMap<>());

	public FacebookPlatform() {
		super(MarsDefines.Platform.FACEBOOK);
		try {
			// Each handler must be public with one String[] parameter; a failed lookup leaves that
			// id unmapped.
			facebookMethods.put(FACEBOOK_PLATFORM_CALLBACK_ONSUCCESS_MSG, this.getClass().getMethod("MsgProcessOnSuccess", (new String[0]).getClass()));
			facebookMethods.put(FACEBOOK_PLATFORM_CALLBACK_ONCANCEL_MSG, this.getClass().getMethod("MsgProcessOnCancel", (new String[0]).getClass()));
			facebookMethods.put(FACEBOOK_PLATFORM_CALLBACK_ONERROR_MSG, this.getClass().getMethod("MsgProcessOnError", (new String[0]).getClass()));
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
	}
	
	public static FacebookPlatform Instance() {
		if( instance == null )
			instance = new FacebookPlatform();
		return instance;
	}

	@Override
	protected boolean DoInitialize(Object[] args) {
		UjLog.LogInfo("FacebookPlatform : do init");
		return true;
	}

	@Override
	protected boolean DoLogin(Object[] args) {
		// Offline means no request is sent and Login returns false.
		if (!NetworkManager.getInstance().isConnected())
			return false;
		UjLog.LogInfo("FacebookPlatform : do login");
		// The cast requires the caller to pass an actual String[].
		String[] params = (String[]) args;
		FacebookManager.getInstance().requestLogin(params, MarsDefines.Platform.FACEBOOK);
		return true;
	}

	public void DoMessageProcess(String methodName, String[] params) {
		try {
			Object[] args = new Object[] { params };
			// Wrapping keeps the String[] as one argument to invoke; an unknown id leads to a
			// caught exception.
			facebookMethods.get(methodName).invoke(Instance(), args);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//////////////////////////////////////////////////////////////////
	// FacebookPlatform Define
	//////////////////////////////////////////////////////////////////

	static public interface MessageProcess {
		public abstract void doFacebookCallbackOnSuccess(String[] extrasList);
		public abstract void doFacebookCallbackOnCancel(String[] extrasList);
		public abstract void doFacebookCallbackOnError(String[] extrasList);
	};
	
	//////////////////////////////////////////////////////////////////
	// FacebookPlatform Message Callback
	//////////////////////////////////////////////////////////////////

	static public MessageProcess Callback;

	public void MsgProcessOnSuccess(String[] extrasList) {
		// Without a registered Callback the event is only logged.
		if( Callback == null )
			UjLog.LogErr("[Interface not implement exception] Please implement an instance for FacebookPlatform.Callback doFacebookCallbackOnSuccess");
		else
			Callback.doFacebookCallbackOnSuccess(extrasList);
	}

	public void MsgProcessOnCancel(String[] extrasList) {
		if( Callback == null )
			UjLog.LogErr("[Interface not implement exception] Please implement an instance for FacebookPlatform.Callback doFacebookCallbackOnCancel");
		else
			Callback.doFacebookCallbackOnCancel(extrasList);
	}

	public void MsgProcessOnError(String[] extrasList) {
		if( Callback == null )
			UjLog.LogErr("[Interface not implement exception] Please implement an instance for FacebookPlatform.Callback doFacebookCallbackOnError");
		else
			Callback.doFacebookCallbackOnError(extrasList);
	}
	
	//////////////////////////////////////////////////////////////////
	// FacebookPlatform Functions
	//////////////////////////////////////////////////////////////////

	public static void LogOut() {
		FacebookManager.getInstance().logOut();
	}
	
	/**
	 * Kept for callers, but each deprecated overload only logs an error.
	 */
	public static void Sharer(String url) {
		UjLog.LogErr("Facebook deprecated this API, please use FacebookPlatform.ShareLink(url) instead");
	}
	
	public static void Sharer(String url, boolean useSystemDialog) {
		UjLog.LogErr("Facebook deprecated this API, please use FacebookPlatform.ShareLink(url) instead");
	}

	public static void ShareLink(String contentUrl)
	{
		if (!NetworkManager.getInstance().isConnected())
			return;

		// If the Facebook app is missing, its store page opens and the share is not attempted.
		if (!AppInstallUtils.isAppInstalled(PlatformProxyActivity.FACEBOOK))
		{
			AppInstallUtils.openStorePage(PlatformProxyActivity.FACEBOOK);
			return;
		}
		
		FacebookManager.getInstance().shareLink(contentUrl);
	}

	public static void SharePhoto(byte[] imageData) {
		if (!NetworkManager.getInstance().isConnected())
			return;
		
		// Same app check as ShareLink: a missing app opens the store page and skips the share.
		if (!AppInstallUtils.isAppInstalled(PlatformProxyActivity.FACEBOOK))
		{
			AppInstallUtils.openStorePage(PlatformProxyActivity.FACEBOOK);
			return;
		}
		
		FacebookManager.getInstance().sharePhoto(imageData);
	}
	
	public static void RequestFriendList() {
		FacebookManager.getInstance().requestFriendList();
	}
	
	public static Object[] GetFriendList() {
		return FacebookFriendList.GetFriendList().toArray();
	}
	
	public static String GetFriendName(String friendID) {
		return FacebookFriendList.GetFriendName(friendID);
	}
	
	public static void PostMessage(String name, String link, String caption, String description, String picture, String message) {
		UjLog.LogErr("Facebook deprecated this API, please use FacebookPlatform.ShareLink(url) instead");
	}
	
	public static void PostPhoto(String message, byte[] imageData, String albumId) {
		UjLog.LogErr("Facebook deprecated this API, please use FacebookPlatform.SharePhoto(imageData) instead");
	}
	
	public static void SetGameFacebookAppId(String appId)
	{
		// Stored in a static field of FacebookConfig for later use by the Facebook code.
		FacebookConfig.appId = appId;
	}
	
	public static String GetGameFBUserID()
	{
		// The token is read under the "FB_Game_token" key; with no saved token the result is an
		// empty string.
		AccessToken savedToken = FacebookTokenStore.getInstance().loadToken("FB_Game_token", "");
		if (savedToken == null)
			return "";
		
		return savedToken.getUserId();
	}

	public static String GetBindFacebookUID()
	{
		String uid = "";

		try
		{
			// getString throws if "_FB_" is absent; the catch then returns "". A value of "{}" or
			// "" falls back to the system bind list when the system account is in use, and
			// optString there yields "" if the key is missing.
			uid = LoginMgr.Instance().GetBindPlatformList().getString("_FB_");
			if ((uid.equals(new JSONObject().toString()) || uid.equals(""))
					&& LoginMgr.Instance().CheckUseSysAccount())
				uid = LoginMgr.Instance().GetSysBindPlatformList().optString("_FB_");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return uid;
	}
	
	public static boolean IsBindFacebook()
	{
		// Only checks that the key exists, not its value.
		return LoginMgr.Instance().GetBindPlatformList().has("_FB_");
	}
	
	public static boolean IsBindSysFacebook()
	{
		return LoginMgr.Instance().GetSysBindPlatformList().has("_FB_");
	}
	
	public static void InitAppEventLogger()
	{
		FacebookManager.getInstance().initEventLogger();
	}
	
	public static void LogEvent(String eventName, String value, String jsonData)
	{
		Bundle params = null;
		// An empty jsonData leaves params null, and null is what FacebookManager receives.
		if(!jsonData.equals(""))
		{
			params = new Bundle();
			try {
				JSONObject jsonObject = new JSONObject(jsonData);
				Iterator<String> keys = jsonObject.keys();
				while(keys.hasNext())
				{
					String key = keys.next();
					Object fieldValue = jsonObject.get(key);
					// Only Integer values stay numeric. Example: {"level":3,"score":1.5} stores
					// level as int 3 and score as the string "1.5".
					if(fieldValue instanceof Integer)
						params.putInt(key, (int)fieldValue);
					else
						params.putString(key, fieldValue.toString());
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// Malformed JSON logs the stack trace and skips the event entirely.
				return;
			}
		}
		
		if(!value.equals(""))
		{
			// A non-empty value must parse as a number, for example "9.99" logs a value event with
			// sum 9.99; a non-numeric value throws NumberFormatException to the caller.
			double valueToSum = Double.valueOf(value);
			FacebookManager.getInstance().logValueEvent(eventName, valueToSum, params);
		}
		else
			FacebookManager.getInstance().logEventWithParams(eventName, params);
	}
	
	/**
	 * These deprecated methods do nothing.
	 */
	@Deprecated
	public static void SendGameRequest(String actionType, String objectId, boolean useSystemDialog) {
	}
	
	@Deprecated
	public static void GetGameRequestList() {
	}
	
	@Deprecated
	public static void DeleteGameRequest(String requestId)
	{
	}
	
	public void SetFacebookRequestDate(String dataJson)
	{
		// Cleared first, so a parse error partway through keeps only the entries parsed before it
		// in this call.
		requestDataList.clear();
		try
		{
			JSONObject json = new JSONObject(dataJson);
			// A missing "data" array throws; the error is logged and the list stays empty.
			JSONArray requestData = json.getJSONArray("data");
			for (int i = 0; i < requestData.length(); i++)
			{
				JSONObject request = requestData.getJSONObject(i);
				// Requests without a "from" object are skipped, not added as partial entries.
				if (!request.has("from"))
					continue;

				FacebookRequestData data = new FacebookRequestData();
				data.requestId = request.getString("id");
				// A missing "to", "from", "id", "name" or "created_time" throws, ends the loop and
				// keeps earlier entries.
				JSONObject to = request.getJSONObject("to");
				data.toId = to.getString("id");
				data.toName = to.getString("name");
				JSONObject from = request.getJSONObject("from");
				data.fromId = from.getString("id");
				data.fromName = from.getString("name");
				data.createdTime = request.getString("created_time");

				requestDataList.add(data);
			}
		} catch (JSONException e)
		{
			UjLog.LogErr(this.getClass().getSimpleName(), e);
		}
	}
	
	public ArrayList<FacebookRequestData> GetFacebookRequestDataList()
	{
		return requestDataList;
	}
	
	public static void SetFacebookDisplayName(String displayName)
	{
		// The local value; GetFacebookDisplayName returns it unless a non-empty system value
		// overrides it.
		SharedPrefs.getInstance().setString("Facebook_Display_Name", displayName);
	}
	
	public static String GetFacebookDisplayName()
	{
		String name = SharedPrefs.getInstance().getString("Facebook_Display_Name", "");
		// When system data is in use, a non-empty system value overrides the locally stored one.
		// The photo URI and UID getters follow the same rule.
		if(MarsSettings.useSystemData && !GetSysFacebookDisplayName().equals(""))
			name = GetSysFacebookDisplayName();
		return name;
	}

	public static void SetFacebookPhotoUri(String photoUri)
	{
		SharedPrefs.getInstance().setString("Facebook_Photo_Uri", photoUri);
	}
	
	public static String GetFacebookPhotoUri()
	{
		String photoUri = SharedPrefs.getInstance().getString("Facebook_Photo_Uri", "");
		if(MarsSettings.useSystemData && !GetSysFacebookPhotoUri().equals(""))
			photoUri = GetSysFacebookPhotoUri();
		return photoUri;
	}

	public static void SetFacebookUID(String facebookId)
	{
		SharedPrefs.getInstance().setString("Facebook_UID", facebookId);
	}
	
	public static String GetFacebookUID()
	{
		String uid = SharedPrefs.getInstance().getString("Facebook_UID", "");
		if(MarsSettings.useSystemData && !GetSysFacebookUID().equals(""))
			uid = GetSysFacebookUID();
		return uid;
	}
	
	public static void SetSysFacebookDisplayName(String displayName)
	{
		// The system-side value, which the plain getters prefer when MarsSettings.useSystemData is
		// on and this value is non-empty.
		SystemSetting.getInstance().setValue("SYS_Facebook_Display_Name", displayName);
	}
	
	public static String GetSysFacebookDisplayName()
	{
		return SystemSetting.getInstance().getValue("SYS_Facebook_Display_Name");
	}

	public static void SetSysFacebookPhotoUri(String photoUri)
	{
		SystemSetting.getInstance().setValue("SYS_Facebook_Photo_Uri", photoUri);
	}
	
	public static String GetSysFacebookPhotoUri()
	{
		return SystemSetting.getInstance().getValue("SYS_Facebook_Photo_Uri");
	}

	public static void SetSysFacebookUID(String facebookId)
	{
		SystemSetting.getInstance().setValue("SYS_Facebook_UID", facebookId);
	}
	
	public static String GetSysFacebookUID()
	{
		return SystemSetting.getInstance().getValue("SYS_Facebook_UID");
	}
}
