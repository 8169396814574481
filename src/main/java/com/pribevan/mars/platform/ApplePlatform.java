/*
 * Bridges Sign in with Apple on Android: the lazily created singleton maps message id "1" to
 * MsgProcessSIWAResult through reflection, and DoMessageProcess looks up an incoming id and
 * invokes that handler on the singleton. The handler reads a numeric result code from the first
 * extra and forwards the whole extras array to the static Callback. Login, inherited from
 * BasePlatform, runs DoInitialize once and then DoLogin, which opens a web login frame at a URL
 * read from string resources. The static helpers hand binding work to LoginMgr, and two of them
 * return fixed values on this platform.
 */
package com.pribevan.mars.platform;

import com.pribevan.mars.MarsDefines;
import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.common.utils.UjTools;
import com.pribevan.mars.net.NetworkManager;
import com.pribevan.mars.view.FrameManager;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ApplePlatform extends BasePlatform {
	/**
	 * Message id that DoMessageProcess receives as methodName; the constructor uses it as the key
	 * for the result handler.
	 */
	public static String APPLE_PLATFORM_MSG_SIWA_RESULT = "1";
	/**
	 * Result codes compared against the first extra in MsgProcessSIWAResult.
	 */
	public static final int AppleAuthorizationResult_Succeeded = 0;
	public static final int AppleAuthorizationResult_password_Succeeded = 1;
	public static final int AppleAuthorizationResult_Failed = 2;
	public static final int AppleAuthorizationResult_Canceled = 3;
	/**
	 * Created by the first Instance call; DoMessageProcess always invokes handlers on this
	 * instance.
	 */
	private static ApplePlatform instance;
	// message id -> handler method, invoked by reflection
	private Map<String, Method> messageMethods = Collections.synchronizedMap(new HashMap<>());

	public ApplePlatform() {
		super(MarsDefines.Platform.APPLE);
		try {
			// getMethod finds only public methods, and this lookup needs one parameter of type
			// String[]; if it fails, the map has no entry and later messages with this id end in a
			// caught NullPointerException.
			messageMethods.put(APPLE_PLATFORM_MSG_SIWA_RESULT, this.getClass().getMethod("MsgProcessSIWAResult", (new String[0]).getClass()));
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
	}
	
	public static ApplePlatform Instance()
	{
		if( instance == null )
			instance = new ApplePlatform();
		return instance;
	}

	@Override
	protected boolean DoInitialize(Object[] args) {
		UjLog.LogInfo("ApplePlatform : do init");
		return true;
	}

	@Override
	protected boolean DoLogin(Object[] args) {
		// When offline nothing is opened, and Login returns this false to its caller.
		if (!NetworkManager.getInstance().isConnected())
			return false;
		UjLog.LogInfo("ApplePlatform : do login");
		// The cast succeeds only if the caller passed an actual String[]; a plain Object[] throws
		// ClassCastException.
		String[] params = (String[]) args;
		String apiUrl = UjTools.GetStringResource("SIWAWebURL");
		// An empty resource means no login URL is configured, so the login fails before any frame
		// opens.
		if (apiUrl.isEmpty())
		{
			UjLog.LogErr("[ApplePlatform.DoLogin] miss SIWA Web URL setting.");
			return false;
		}
		
		// open the SIWA web login frame
		FrameManager.getInstance().openFrameWithData(125, new Object[]{apiUrl});
		return true;
	}
	
	public void DoMessageProcess(String methodName, String[] params) {
		try {
			Object[] args = new Object[] { params };
			// The String[] is wrapped in an Object[] so invoke passes it as the single argument
			// instead of spreading it as varargs; an unknown id gives a null Method, and the
			// resulting exception is caught below.
			messageMethods.get(methodName).invoke(Instance(), args);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//////////////////////////////////////////////////////////////////
	// ApplePlatform Define
	//////////////////////////////////////////////////////////////////

	static public interface MessageProcess {
		public abstract void doAppleEventSIWASucceeded(String[] extrasList);
		public abstract void doAppleEventpasswordSucceeded(String[] extrasList);
		public abstract void doAppleEventSIWAFailed(String[] extrasList);
		public abstract void doEventUserCanceled(String[] extrasList);
	};
	
	//////////////////////////////////////////////////////////////////
	// ApplePlatform Message Callback
	//////////////////////////////////////////////////////////////////

	static public ApplePlatform.MessageProcess Callback;

	public void MsgProcessSIWAResult(String[] extrasList)
	{
		// A missing or non-numeric first extra throws here; invoke wraps that as an
		// InvocationTargetException, which DoMessageProcess catches. Example: extras {"2", ...}
		// selects Failed and hands the full array, code included, to doAppleEventSIWAFailed.
		int resultCode = Integer.parseInt(extrasList[0]);
		switch(resultCode)
		{
			case AppleAuthorizationResult_Succeeded:
				if( Callback == null )
					UjLog.LogErr("[Interface not implement exception] Please implement an instance for ApplePlatform.Callback doAppleEventpasswordSucceeded");
				else
					Callback.doAppleEventSIWASucceeded(extrasList);
				break;
			// Code 1 is matched but forwards nothing, and codes outside 0 to 3 fall through with
			// no effect.
			case AppleAuthorizationResult_password_Succeeded:
				break;
			case AppleAuthorizationResult_Failed:
				if( Callback == null )
					UjLog.LogErr("[Interface not implement exception] Please implement an instance for ApplePlatform.Callback doAppleEventSIWAFailed");
				else
					Callback.doAppleEventSIWAFailed(extrasList);
				break;
			case AppleAuthorizationResult_Canceled:
				if( Callback == null )
					UjLog.LogErr("[Interface not implement exception] Please implement an instance for ApplePlatform.Callback doEventUserCanceled");
				else
					Callback.doEventUserCanceled(extrasList);
				break;
		}
	}
	
	//////////////////////////////////////////////////////////////////
	// ApplePlatform Function
	//////////////////////////////////////////////////////////////////

	public static boolean IsSupportSIWA()
	{
		// Always false on this platform.
		UjLog.LogWarn("[ApplePlatform] Android not support this function");
		return false;
	}

	public static void LoginByApple()
	{
		LoginMgr.Instance().LoginByApple();
	}

	public static void BindByApple()
	{
		LoginMgr.Instance().BindByApple();
	}

	public static void UnBindApple()
	{
		LoginMgr.Instance().UnBindApple();
	}

	public static boolean IsBindApple()
	{
		// True when the bind list has the "_APPLE_" key, whatever its value.
		return LoginMgr.Instance().GetBindPlatformList().has("_APPLE_");
	}

	public static String GetAppleUserID()
	{
		UjLog.LogWarn("[ApplePlatform] Android not support this function");
		// Always empty on this platform.
		return "";
	}
	
	public static String GetAppleAccountDisplayName()
	{
		// The name comes from an app string resource, not from the Apple account.
		return UjTools.GetStringResource("text_apple_user");
	}
}
