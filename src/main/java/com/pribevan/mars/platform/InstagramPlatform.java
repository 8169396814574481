/*
 * Handles Instagram photo sharing: SharePhoto launches PlatformProxyActivity with the image path,
 * and results come back as message codes. DoMessageProcess looks each code up in a reflection
 * table filled by the constructor and calls a handler, which forwards to the static Callback.
 * While Callback is unset, each handler logs an error and drops the event.
 */
package com.pribevan.mars.platform;

import android.content.Intent;
import android.os.Bundle;

import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.common.utils.UjLog;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class InstagramPlatform {
	/**
	 * Implemented by the host and stored in Callback; each method receives the params array given
	 * to DoMessageProcess unchanged.
	 */
	public interface MessageProcess {
		public void doInstagramCallbackOnSuccess(String[] params);
		public void doInstagramCallbackOnCancel(String[] params);
		public void doInstagramCallbackOnError(String[] params);
	};

	public static String INSTAGRAM_PLATFORM_CALLBACK_ONSUCCESS_MSG = "1";
	public static String INSTAGRAM_PLATFORM_CALLBACK_ONCANCEL_MSG = "2";
	public static String INSTAGRAM_PLATFORM_CALLBACK_ONERROR_MSG = "3";

	public static MessageProcess Callback;
	private static InstagramPlatform instance = null;
	public static InstagramPlatform Instance() {
		if (instance == null) {
			instance = new InstagramPlatform();
		}
		return instance;
	}
	/**
	 * Maps message code to handler method; getMethod finds only public methods, so handlers must
	 * stay public and take exactly String[], and one failed lookup ends the try block so later
	 * codes stay unmapped.
	 */
	private Map<String, Method> callbackMethods = Collections.synchronizedMap(new HashMap<String, Method>());

	public InstagramPlatform()
	{
		try {
			callbackMethods.put(INSTAGRAM_PLATFORM_CALLBACK_ONSUCCESS_MSG, getClass().getMethod("MsgProcessOnSuccess", String[].class));
			callbackMethods.put(INSTAGRAM_PLATFORM_CALLBACK_ONCANCEL_MSG, getClass().getMethod("MsgProcessOnCancel", String[].class));
			callbackMethods.put(INSTAGRAM_PLATFORM_CALLBACK_ONERROR_MSG, getClass().getMethod("MsgProcessOnError", String[].class));
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
	}

	public void DoMessageProcess(String msg, String[] params)
	{
		try {
			// Wrapping params in an Object[] passes the array as one argument instead of spreading
			// it as varargs; an unknown msg makes get return null, and that exception, like any
			// thrown by a handler, is caught and printed.
			Object args[] = new Object[]{params};
			callbackMethods.get(msg).invoke(Instance(), args);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void MsgProcessOnSuccess(String[] params)
	{
		if(Callback == null) {
			UjLog.LogErr("[Interface not implement exception] Please implement an instance for InstagramPlatform.Callback doInstagramCallbackOnSuccess");
			return;
		}else {
			Callback.doInstagramCallbackOnSuccess(params);
		}
	}

	public void MsgProcessOnCancel(String[] params)
	{
		if(Callback == null) {
			UjLog.LogErr("[Interface not implement exception] Please implement an instance for InstagramPlatform.Callback doInstagramCallbackOnCancel");
			return;
		}else {
			Callback.doInstagramCallbackOnCancel(params);
		}
	}

	public void MsgProcessOnError(String[] params)
	{
		if(Callback == null) {
			UjLog.LogErr("[Interface not implement exception] Please implement an instance for InstagramPlatform.Callback doInstagramCallbackOnError");
			return;
		}else {
			Callback.doInstagramCallbackOnError(params);
		}
	}

	public static String SharePhoto_API = "SharePhoto";

	public static void SharePhoto(final String imgPath)
	{
		// Both building the intent and startActivity run through runOnUiThread, so SharePhoto can
		// be called from any thread.
		MarsMain.Instance().GetActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(MarsMain.Instance().GetContext(), PlatformProxyActivity.class);
				Bundle data = new Bundle();
				data.putString("appPackage", PlatformProxyActivity.INSTAGRAM);
				data.putString("imgPath", imgPath);
				data.putInt("protocol", InstagramPlatform.INSTAGRAM_SHAREPHOTO);
				intent.putExtras(data);
				MarsMain.Instance().GetActivity().startActivity(intent);
			}
		});
	}

	public static final int INSTAGRAM_SHAREPHOTO = 1;
}
