/*
 * Logs under one tag, filtered by MarsFlags.logLevel against the android.util.Log priority
 * constants; the overloads funnel into one method per level. Errors flagged with sendAgent are
 * also sent once through the network manager as a log request, skipping duplicates and anything
 * after the first 30 distinct messages.
 */
package com.pribevan.mars.core.common.utils;

import android.util.Log;

import com.pribevan.mars.core.MarsFlags;
import com.pribevan.mars.net.NetworkDefine;
import com.pribevan.mars.net.NetworkManager;
import com.pribevan.mars.net.marsagent.MarsNetworkAgent;

import java.util.LinkedList;
import java.util.List;

public class UjLog
{
	public static final String TAG = "MARS";

	/**
	 * Entries are never removed, so at most 30 distinct messages are ever sent while the class
	 * stays loaded.
	 */
	private static List<String> recentErrors = new LinkedList<String>();

	public static void LogErr(String message)
	{
		LogErr(message, false);
	}

	public static void LogErr(String message, boolean sendAgent)
	{
		LogErr(message, null, sendAgent);
	}

	public static void LogErr(String message, Throwable t)
	{
		LogErr(message, t, false);
	}

	public static void LogErr(String message, Throwable t, boolean sendAgent)
	{
		if(MarsFlags.logLevel <= Log.ERROR)
		{
			if (t != null)
				Log.e(TAG, message, t);
			else
				Log.e(TAG, message);

			// Remote sending happens only when the error level passes the filter, because these
			// checks sit inside it.
			if (sendAgent == false) return;
			if (recentErrors.size() >= 30) return;

			for (String log : recentErrors)
				if (log.equals(message)) return;

			String errorCode = "0";
			sendToAgent(errorCode, message, "");
			recentErrors.add(message);
		}
	}

	public static void LogWarn(String message)
	{
		LogWarn(message, null);
	}

	public static void LogWarn(String message, Throwable t)
	{
		if(MarsFlags.logLevel <= Log.WARN)
		{
			if (t != null)
				Log.w(TAG, message, t);
			else
				Log.w(TAG, message);
		}
	}

	public static void LogInfo(String message)
	{
		LogInfo(message, null);
	}

	public static void LogInfo(String message, Throwable t)
	{
		if(MarsFlags.logLevel <= Log.INFO)
		{
			if (t != null)
				Log.i(TAG, message, t);
			else
				Log.i(TAG, message);
		}
	}

	public static void LogDebug(String message)
	{
		if(MarsFlags.logLevel <= Log.DEBUG)
		{
			Log.d(TAG, message);
		}
	}

	private static void sendToAgent(String errorCode, String errorMsg, String userId)
	{
		// LogErr always passes error code "0" and an empty user id; the last element is always
		// sent as "1".
		NetworkManager.getInstance().sendRequest(NetworkDefine.AgentType.MarsAgent, MarsNetworkAgent.PROTOCOL_SEND_LOGTOSERVER, new String[] {errorMsg, userId, errorCode, "1"});
	}
}
