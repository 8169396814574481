/*
 * Connects mail-address binding to the host: request methods call MailVerify, and results arrive
 * either as return codes or as message codes dispatched by reflection to handlers. Both paths turn
 * outcomes into calls on the static Callback, which must be set before events occur or they are
 * logged and dropped. The status getters and SetIsWaitToVerify pass straight through to
 * MailVerify.
 */
package com.pribevan.mars.platform;

import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.mail.MailVerify;
import com.pribevan.mars.view.FrameManager;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MailVerifyPlatform {

	/**
	 * Host-side listener; its methods take no arguments, so only the kind of outcome reaches the
	 * host.
	 */
	public interface MessageProcess {
		public void doEventVerifyCodeReady();

		public void doEventBindFailed();

		public void doEventBindSucceeded();

		public void doEventHasBinded();

		public void doEventMailAddressRepeat();

		public void doEventVerifyCodeTimeout();

		public void doEventBindFailLock();// 綁定請求功能鎖定
	};

	public static int STATUS_FAIL = 0;
	public static int STATUS_SUCCESS = 1;
	public static final int STATUS_REQUEST_VERIFY_CODE_SUCCESS = 0;
	public static final int STATUS_REQUEST_VERIFY_CODE_FAIL = 1;
	public static final int STATUS_MAIL_REPEAT = 2;
	public static final int STATUS_REQUEST_BOUND = 3;
	public static final int STATUS_REQUEST_LOCK = 4;
	public static final int STATUS_REQUEST_ENTITY_CREATE_FAIL = 5;
	public static final int STATUS_REQUEST_VERIFY_FAIL = 6;

	public static String _tmpMailAddress = "";
	public static String _tmpVerifyPrefix = "";
	public static long _tmpTime = 0;
	public static String MAIL_VERIFY_PLATFORM_SEND_STATUS_MSG = "1";
	public static String MAIL_VERIFY_PLATFORM_BIND_RESULT_MSG = "2";
	public static String MAIL_VERIFY_PLATFORM_SEND_VERIFY_CODE_RESULT_MSG = "3";

	public static MessageProcess Callback;
	private static MailVerifyPlatform instance = null;

	public static MailVerifyPlatform Instance() {
		if (instance == null) {
			instance = new MailVerifyPlatform();
		}
		return instance;
	}

	/**
	 * Filled once by the constructor with three public handlers keyed by message code; renaming a
	 * handler or changing its String[] parameter breaks the lookup.
	 */
	private Map<String, Method> callbackMethods = Collections.synchronizedMap(new HashMap<String, Method>());

	public MailVerifyPlatform() {
		try {
			callbackMethods.put(MAIL_VERIFY_PLATFORM_SEND_STATUS_MSG,
					getClass().getMethod("MsgProcessSendMailVerifyStatus", String[].class));
			callbackMethods.put(MAIL_VERIFY_PLATFORM_BIND_RESULT_MSG,
					getClass().getMethod("MsgProcessBindResult", String[].class));
			callbackMethods.put(MAIL_VERIFY_PLATFORM_SEND_VERIFY_CODE_RESULT_MSG,
					getClass().getMethod("MsgProcessSendVerifyCodeResult", String[].class));
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
	}

	public void DoMessageProcess(String msg, String[] params) {
		try {
			// An unmapped msg yields a null method; that exception and any thrown inside a
			// handler, such as a non-numeric params[0], are caught and printed here.
			Object args[] = new Object[] { params };
			callbackMethods.get(msg).invoke(Instance(), args);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void MsgProcessSendMailVerifyStatus(String[] params) {
	}

	public void MsgProcessBindResult(String[] params) {

		// params[0] must hold an integer string; STATUS_SUCCESS (1) reports bind success and any
		// other value, such as 0, reports failure.
		int result = Integer.valueOf(params[0]);
		if (result == STATUS_SUCCESS)
		{
			if (Callback == null) {
				UjLog.LogErr(
						"[Interface not implement exception] Please implement an instance for MailVerifyPlatform.Callback doEventBindSucceeded");
				return;
			} else {
				Callback.doEventBindSucceeded();
			}
		} 
		else
		{
			if (Callback == null) {
				UjLog.LogErr(
						"[Interface not implement exception] Please implement an instance for MailVerifyPlatform.Callback doEventBindFailed");
				return;
			} else {
				Callback.doEventBindFailed();
			}
		}
	}

	public void MsgProcessSendVerifyCodeResult(String[] params) {

		// Only STATUS_REQUEST_VERIFY_CODE_SUCCESS (0) and STATUS_MAIL_REPEAT (2) reach the
		// callback; other results, for example 4, return without any event.
		int result = Integer.valueOf(params[0]);
		if (result == STATUS_REQUEST_VERIFY_CODE_SUCCESS) {
			if (Callback == null) {
				UjLog.LogErr(
						"[Interface not implement exception] Please implement an instance for MailVerifyPlatform.Callback doEventVerifyCodeReady");
				return;
			} else {
				Callback.doEventVerifyCodeReady();
			}
		} else if (result == STATUS_MAIL_REPEAT) {
			if (Callback == null) {
				UjLog.LogErr(
						"[Interface not implement exception] Please implement an instance for MailVerifyPlatform.Callback doEventTelephoneNumberRepeat");
				return;
			} else {
				Callback.doEventMailAddressRepeat();
			}
		}

	}

	public boolean IsBind() {		
		return MailVerify.Instance().GetBindStatus();
	}

	public boolean IsWaitToVerify() {
		return MailVerify.Instance().IsWaitToVerify();
	}

	public void SetIsWaitToVerify(boolean value) {
		MailVerify.Instance().SetIsWaitToVerify(value);
	}

	public boolean IsLock() {
		return MailVerify.Instance().IsLocked();
	}

	/**
	 * Returns MailVerify's request code unchanged after raising events: 4 calls doEventHasBinded,
	 * 5 closes frame 127 if it is on screen and then calls doEventBindFailLock, and other codes
	 * raise nothing.
	 */
	public int GetVerifyCodeWithServer(String mail) {
		int code = MailVerify.Instance().RequestVerifyCode(mail);
		if (code == 4) {
			if (Callback == null) {
				UjLog.LogErr(
						"[Interface not implement exception] Please implement an instance for EmailVerifyPlatform.Callback doEventHasBinded");
				return code;
			} else {
				Callback.doEventHasBinded();
			}
		} else if (code == 5) {
			// close the current frame if frame 127 is showing
			FrameManager frameManager = FrameManager.getInstance();
			// The frame is closed before the Callback check, so it closes even when no Callback is
			// set.
			if(frameManager.isShowing() && frameManager.getCurrentFrameId() == 127)
			{
				frameManager.closeCurrentFrame();
			}

			if (Callback == null) {
				UjLog.LogErr(
						"[Interface not implement exception] Please implement an instance for EmailVerifyPlatform.Callback doEventBindFailLock");
				return code;
			} else {
				Callback.doEventBindFailLock();
			}
		}
		return code;
	}

	public void GetMailVerifyStatus() {
		MailVerify.Instance().RequestMailVerifyStatus();
	}

	public boolean GetDailyLock() {
		return MailVerify.Instance().GetDailyLockStatus();
	}

	public boolean GetForeverLock() {
		return MailVerify.Instance().GetAccountVerifyLockStatus();
	}

	public boolean GetLockStatus()
	{
		return MailVerify.Instance().GetLockStatus();
	}

	public long GetVerifyCodeExpiryTime() {
		return MailVerify.Instance().GetVerifyCodeExpiryTime();
	}

	public int GetBindCodeRemainingCount() {
		return MailVerify.Instance().GetBindCodeRemainingCount();
	}

	/**
	 * Passes the code to MailVerify and returns its result; only result 3 raises
	 * doEventVerifyCodeTimeout, so the caller must read other outcomes from the returned value.
	 */
	public int DoEmailBinding(String mailVerifyCode) {
		int code = MailVerify.Instance().DoVerify(mailVerifyCode);
		if (code == 3) {
			if (Callback == null) {
				UjLog.LogErr(
						"[Interface not implement exception] Please implement an instance for EmailVerifyPlatform.Callback doEventVerifyCodeTimeout");
				return code;
			} else {
				Callback.doEventVerifyCodeTimeout();
			}
		}
		return code;
	}

}
