/*
 * Base for login platforms: Login runs initializePlatform at most once and then the subclass
 * DoLogin. NotifyMessageProcess splits a raw parameter array into a numeric error code and the
 * remaining extras for the onPlatformMessage hook. sendAgentRequest packs request fields together
 * with this platform's id into a network request.
 */
package com.pribevan.mars.platform;

import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.net.NetworkDefine;
import com.pribevan.mars.net.NetworkManager;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;

public abstract class BasePlatform {
	
	protected Map<String, Method> handlerMethods;
	protected int platformId = 0;
	/**
	 * Set before DoInitialize runs, so a failed DoInitialize still counts as done, and later Login
	 * calls go straight to DoLogin.
	 */
	private boolean initialized = false;
	
	public BasePlatform() {
	}
	
	public BasePlatform(int id) {
		platformId = id;
	}

	protected abstract boolean DoInitialize(Object[] args);
	protected abstract boolean DoLogin(Object[] args);
	protected void onPlatformEvent(int errorCode, String eventName, String[] extras){}
	protected void onPlatformMessage(String messageName, int errorCode, String[] extras){}
	
	protected boolean initializePlatform(Object[] args) {
		// A second call logs a warning and returns false without initializing again.
		if(initialized) {
			UjLog.LogWarn("Platform Initialize : Should not come here!");
			return false;
		}
		
		initialized = true;
		return DoInitialize(args);
	}
	
	public boolean Login(Object[] args){
		if(!initialized) {
			if(!initializePlatform(args)) {
				return false;
			}
		}
		
		return DoLogin(args);
	}

	public void NotifyMessageProcess(String methodName, String[] params) {
		try {
			// An empty array is ignored. Example: {"0","a","b"} gives errorCode 0 and extras
			// {"a","b"}; a non-numeric first element throws NumberFormatException, which is caught
			// below.
			if (params.length == 0)
				return;
			int errorCode = Integer.valueOf(params[0]);
			String[] extras = Arrays.copyOfRange(params, 1, params.length);
			onPlatformMessage(methodName, errorCode, extras);
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}
	
	protected int sendAgentRequest(String api, int status, String result, String data, String processId, String queueId, JSONObject eventData){
		// The field order in this array is fixed, and status and platformId are sent as strings;
		// eventData must be non-null because toString is called on it.
		return NetworkManager.getInstance().sendRequest(NetworkDefine.AgentType.MarsAgent, 105, new String[] {api, result, data, processId, queueId, String.valueOf(status), String.valueOf(platformId), eventData.toString()});
	}
}
