/*
 * Routes pass-through messages to receivers set from outside. The constructor maps id "101" to the
 * OneStore handler and "102" to the DMM handler. DoMessageProcess takes the first parameter as a
 * tag and the rest as arguments, then invokes the mapped handler on the singleton by reflection.
 * Each handler forwards to its static PassMessage receiver, or drops the message if none is set.
 * isRegister and isBind report per-platform status.
 */
package com.pribevan.mars.platform;

import com.pribevan.mars.DMM.UJDMMInterface;
import com.pribevan.mars.MarsDefines;
import com.pribevan.mars.core.LoginMgr;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ExtendedPlatform {
	private static ExtendedPlatform instance;
	// message id -> handler method, invoked by reflection
	private Map<String, Method> messageMethods = Collections.synchronizedMap(new HashMap<>());
	
	public static ExtendedPlatform Instance()
	{
		if( instance == null )
			instance = new ExtendedPlatform();
		return instance;
	}
	
	public ExtendedPlatform()
	{
		try {
			// Both handlers must be public with the signature (String, String[]) for these lookups
			// to succeed.
			messageMethods.put("101", this.getClass().getMethod("MsgPassToOneStore", String.class, (new String[0]).getClass()));
			messageMethods.put("102", this.getClass().getMethod("MsgPassToDMM", String.class, (new String[0]).getClass()));
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
	}
	
	public void DoMessageProcess(String methodName, String[] params)
	{
		// Read outside the try block, so an empty params array throws to the caller.
		String tag = params[0];
		try {
			// Example: {"t","x","y"} gives tag "t" and args {"x","y"}; a single element gives tag
			// plus an empty array.
			if (params.length>=2) {
				String[] args = new String[params.length-1];
				Object[] functionParams = new Object[]{ tag, args };
				for(int i = 1 ; i < params.length ; ++i) {
					args[i-1] = params[i];
				}
				// An unknown methodName gives a null Method; the NullPointerException is caught
				// below.
				messageMethods.get(methodName).invoke(Instance(), functionParams);
			} else {
				Object[] functionParams = new Object[]{ tag, new String[0] };
				messageMethods.get(methodName).invoke(Instance(), functionParams);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	static public interface PassMessage {
		public abstract void DoPass(String tag, String[] params);
	}
	
	static public ExtendedPlatform.PassMessage DMMPassMessage;
	public void MsgPassToOneStore(String tag, String[] params)
	{
		// With no receiver set, the message is dropped silently.
		if (OneStorePassMessage != null) {
			OneStorePassMessage.DoPass(tag, params);
		}
	}
	
	static public ExtendedPlatform.PassMessage OneStorePassMessage;
	public void MsgPassToDMM(String tag, String[] params)
	{
		if (DMMPassMessage != null) {
			DMMPassMessage.DoPass(tag, params);
		}
	}
	
	public boolean isRegister(int platformId)
	{
		// Only DMM and ONE_STORE can report true. For ONE_STORE, being registered means a receiver
		// has been assigned.
		if( platformId == MarsDefines.Platform.DMM )
		{
			// DMM status comes from the UJDMMInterface flag, not from a receiver.
			return UJDMMInterface.Instance().GetUseDMM();
		}
		else if( platformId == MarsDefines.Platform.ONE_STORE )
		{
			return (OneStorePassMessage != null);
		}
		return false;
	}
	
	public boolean isBind(int platformId)
	{
		return LoginMgr.Instance().IsBindPlatform(platformId);
	}
}
