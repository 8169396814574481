package com.pribevan.mars.platform;

import com.pribevan.mars.MarsDefines;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.platform.external.DmmAppStorePlatform;

import java.util.HashMap;
import java.util.Map;

/**
 * A central management point of supported platforms.
 */
public class PlatformMgr {

	/**
	 * A singleton instance of this manager
	 */
	private static PlatformMgr instance = null;
	
	/**
	 * Get the singleton instance.
	 * @return Returns the instance
	 */
	public static PlatformMgr Instance() {
		if (instance == null) {
			instance = new PlatformMgr();
		}
		return instance;
	}
	
	private Map<Integer, BasePlatform> platforms = new HashMap<Integer, BasePlatform>();
	
	/**
	 * Creates each platform on first request and caches it. An unknown ID logs once and caches
	 * null, so later calls return null silently.
	 */
	public BasePlatform Get(int platformID, Object[] ...params) 
	{
		if(platforms.containsKey(platformID) == false){
			BasePlatform platform = null;

			// USERJOYBYFACEBOOK, XIAOMI and PRIBEVAN get a fresh object; the rest share their class singleton. Either
			// way, the manager keeps the first one it receives.
			if(MarsDefines.Platform.FACEBOOK == platformID)
				platform = FacebookPlatform.Instance();
			else if(MarsDefines.Platform.USERJOYBYFACEBOOK == platformID)
				platform = new PribevanByFacebookPlatform();
			else if(MarsDefines.Platform.XIAOMI == platformID)
				platform = new XiaomiPlatform();
			else if(MarsDefines.Platform.PRIBEVAN == platformID)
				platform = new PribevanPlatform();
			else if(MarsDefines.Platform.MARS == platformID)
				platform = MarsPlatform.Instance();
			else if(MarsDefines.Platform.MOBILEMAIL == platformID)
				platform = MobileMailPlatform.Instance();
			else if(MarsDefines.Platform.GOOGLE == platformID) {
				platform = GooglePlatform.Instance();
			}
			else if(MarsDefines.Platform.APPLE == platformID){
				platform = ApplePlatform.Instance();
			}
			else if(MarsDefines.Platform.TWITTER == platformID) {
				platform = TwitterPlatform.Instance();
			}
			else if(MarsDefines.Platform.DmmAppStoreMobile == platformID){
				platform = DmmAppStorePlatform.Instance();
			}
			else{
				UjLog.LogInfo("PlatformMgr : Should not come here!");
			}	

			Set(platformID, platform);
		}
		
		return platforms.get(platformID);					
	}
	
	public void Set(int platformID, BasePlatform instance) {
		platforms.put(platformID, instance);
	}
	
	/*
	 * check platform is register,if invoke Get instance was Register,
	 * otherwise it wasn't register.
	 * @param int platformID。
	 * @return boolean
	 */
	public boolean isRegister(int platformID){
		// Calling Get creates and caches the platform as a side effect. It returns true only for
		// the IDs in Get's chain.
		return Get(platformID) != null;
	}
	
	public void BroadcastMsg(int platformID, String msg, String[] params)
	{
		// Unknown IDs drop the message.
		BasePlatform platform = Get(platformID);
		if(platform != null){
			platform.NotifyMessageProcess(msg, params);
		}
	}

	public void OnCreateUjOrder(int platformID, int eventSetting,String message, String[] params)
	{
		BasePlatform platform = Get(platformID);
		if(platform != null){
			platform.onPlatformEvent(eventSetting, message, params);
		}
	}
}
