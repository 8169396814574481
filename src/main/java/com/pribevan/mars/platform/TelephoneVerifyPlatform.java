/*
 * Connects a telephone binding and verification screen to the TelephoneVerify singleton and
 * reports outcomes through the static Callback. Server results arrive in DoMessageProcess as an
 * action code with string args and are routed by reflection to the MsgProcess handlers registered
 * in the constructor, which turn args[0] into bind, pass or verify-code events. Client calls
 * forward to TelephoneVerify, inspect the returned int to raise bind-state or timeout events, then
 * hand the int back. Every Callback call is guarded, so an unset Callback only produces an error
 * log.
 */
package com.pribevan.mars.platform;

import com.pribevan.mars.TelephoneVerify.TelephoneVerify;
import com.pribevan.mars.core.common.utils.UjLog;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class TelephoneVerifyPlatform {

    /* message process */
    // constant
    public static String TELEPHONE_VERIFY_PLATFORM_SEND_STATUS_MSG = "1";
    /**
     * Action codes are the strings "1" to "4", matched exactly against the action passed to
     * DoMessageProcess.
     */
    public static String TELEPHONE_VERIFY_PLATFORM_BIND_RESULT_MSG = "2";
    public static String TELEPHONE_VERIFY_PLATFORM_REQUEST_PASS_RESULT_MSG = "3";
    public static String TELEPHONE_VERIFY_PLATFORM_SEND_VERIFY_CODE_RESULT_MSG = "4";

    /**
     * STATUS_FAIL and STATUS_SUCCESS read the bind and pass results, while the verify-code result
     * uses the scale below where 0 means success, so the same number means opposite things in the
     * two kinds of message.
     */
    public static final int STATUS_FAIL = 0;
    public static final int STATUS_SUCCESS = 1;
    public static final int STATUS_REQUEST_VERIFY_CODE_SUCCESS = 0;
    public static final int STATUS_REQUEST_VERIFY_CODE_FAIL = 1;
    public static final int STATUS_TELEPHONE_NUMBER_REPEAT = 2;

    // process
    private Map<String, Method> methodMap = Collections.synchronizedMap(new HashMap<String, Method>());

    private static TelephoneVerifyPlatform instance;

    // interface
    public interface MessageProcess {
        void doEventBindSucceeded();
        void doEventBindFailed();
        void doEventRequestPassSucceeded();
        void doEventRequestPassFailed();
        void doEventVerifyCodeTimeout();
        void doEventVerifyCodeReady();
        void doEventTelephoneNumberRepeat();
        void doEventBindFailLock();
        void doEventHasBinded();
    }

    /**
     * Static and shared by every caller; set it before starting a bind or pass so results reach
     * the screen instead of only being logged.
     */
    public static TelephoneVerifyPlatform.MessageProcess Callback;

    // instance
    public static TelephoneVerifyPlatform Instance() {
        if (instance == null) {
            instance = new TelephoneVerifyPlatform();
        }

        return instance;
    }

    /**
     * Registers the four handlers by reflection; getMethod finds only public methods, so handlers
     * must stay public with a single String[] parameter. If one lookup fails, the registrations
     * after it are skipped.
     */
    public TelephoneVerifyPlatform() {
        try {
            methodMap.put(TELEPHONE_VERIFY_PLATFORM_SEND_STATUS_MSG, this.getClass().getMethod("MsgProcessSendTelephoneVerifyStatus", new Class[]{String[].class}));
            methodMap.put(TELEPHONE_VERIFY_PLATFORM_BIND_RESULT_MSG, this.getClass().getMethod("MsgProcessBindResult", new Class[]{String[].class}));
            methodMap.put(TELEPHONE_VERIFY_PLATFORM_REQUEST_PASS_RESULT_MSG, this.getClass().getMethod("MsgProcessRequestPassResult", new Class[]{String[].class}));
            methodMap.put(TELEPHONE_VERIFY_PLATFORM_SEND_VERIFY_CODE_RESULT_MSG, this.getClass().getMethod("MsgProcessSendVerifyCodeResult", new Class[]{String[].class}));
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the handler on the singleton with args as its single argument; an unknown action, a
     * non-numeric args[0] or a handler exception is caught and printed.
     */
    public void DoMessageProcess(String action, String[] args) {
        try {
            Object[] methodArgs = { args };

            // invoke method
            methodMap.get(action).invoke(Instance(), methodArgs);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void MsgProcessSendTelephoneVerifyStatus(String[] args)
    {
    }

    public void MsgProcessBindResult(String[] args)
    {
        // Only 1 counts as success; any other value, for example "0" or "2", is reported as a bind
        // failure. Integer.valueOf throws on non-numeric text, which DoMessageProcess catches.
        int result = Integer.valueOf(args[0]);
        if(result == STATUS_SUCCESS)
        {
            // bind success
            if (TelephoneVerifyPlatform.Callback == null) {
                UjLog.LogErr("[Interface not implement exception] Please implement an instance for TelephoneVerifyPlatform.Callback doEventBindSucceeded");
            } else {
                TelephoneVerifyPlatform.Callback.doEventBindSucceeded();
            }
        }
        else
        {
            // bind failed
            if (TelephoneVerifyPlatform.Callback == null) {
                UjLog.LogErr("[Interface not implement exception] Please implement an instance for TelephoneVerifyPlatform.Callback doEventBindFailed");
            } else {
                TelephoneVerifyPlatform.Callback.doEventBindFailed();
            }
        }
    }

    public void MsgProcessRequestPassResult(String[] args)
    {
        // Same rule as the bind result: 1 reports pass success and anything else pass failure.
        int result = Integer.valueOf(args[0]);
        if(result == STATUS_SUCCESS)
        {
            // request pass success
            if (TelephoneVerifyPlatform.Callback == null) {
                UjLog.LogErr("[Interface not implement exception] Please implement an instance for TelephoneVerifyPlatform.Callback doEventRequestPassSucceeded");
            } else {
                TelephoneVerifyPlatform.Callback.doEventRequestPassSucceeded();
            }
        }
        else
        {
            // request pass failed
            if (TelephoneVerifyPlatform.Callback == null) {
                UjLog.LogErr("[Interface not implement exception] Please implement an instance for TelephoneVerifyPlatform.Callback doEventRequestPassFailed");
            } else {
                TelephoneVerifyPlatform.Callback.doEventRequestPassFailed();
            }
        }
    }

    public void MsgProcessSendVerifyCodeResult(String[] args)
    {
        // 0 reports the code as ready and 2 a repeated telephone number; 1 (request failed) and
        // any other value raise no event.
        int result = Integer.valueOf(args[0]);
        if(result == STATUS_REQUEST_VERIFY_CODE_SUCCESS)
        {
            // verify code ready
            if (TelephoneVerifyPlatform.Callback == null) {
                UjLog.LogErr("[Interface not implement exception] Please implement an instance for TelephoneVerifyPlatform.Callback doEventVerifyCodeReady");
            } else {
                TelephoneVerifyPlatform.Callback.doEventVerifyCodeReady();
            }
        }
        else if(result == STATUS_TELEPHONE_NUMBER_REPEAT)
        {
            // telephone number repeat
            if (TelephoneVerifyPlatform.Callback == null) {
                UjLog.LogErr("[Interface not implement exception] Please implement an instance for TelephoneVerifyPlatform.Callback doEventTelephoneNumberRepeat");
            } else {
                TelephoneVerifyPlatform.Callback.doEventTelephoneNumberRepeat();
            }
        }
    }

    /**
     * <summary>
     * check is waiting status
     * </summary>
     */
    public boolean IsWaitingStatus()
    {
        // These query methods only forward to TelephoneVerify and cache nothing, so each call
        // reads its current value.
        return TelephoneVerify.Instance().IsWaitingStatus();
    }

    /**
     * <summary>
     * is request and waiting binding process
     * </summary>
     */
    public boolean IsWaitToVerify()
    {
        return TelephoneVerify.Instance().IsWaitToVerify();
    }

    /**
     * <summary>
     * check telephone is binded or not
     * </summary>
     */
    public boolean IsBind()
    {
        // Reads TelephoneVerify's bind status under a different name than this wrapper.
        return TelephoneVerify.Instance().GetBindStatus();
    }

    /**
     * <summary>
     * get bind fail time
     * </summary>
     */
    public long GetBindFailTime()
    {
        return TelephoneVerify.Instance().GetBindFailTime();
    }

    /**
     * <summary>
     * get verify code expiry time
     * </summary>
     */
    public long GetVerifyCodeExpiryTime()
    {
        return TelephoneVerify.Instance().GetVerifyCodeExpiryTime();
    }

    /**
     * <summary>
     * get pass time
     * </summary>
     */
    public long GetPassTime()
    {
        return TelephoneVerify.Instance().GetPassTime();
    }

    /**
     * <summary>
     * get bind fail count
     * </summary>
     */
    public int GetBindFailCount()
    {
        return TelephoneVerify.Instance().GetBindFailCount();
    }

    /**
     * <summary>
     * get bind code remaining count
     * </summary>
     */
    public int GetBindCodeRemainingCount()
    {
        return TelephoneVerify.Instance().GetBindCodeRemainingCount();
    }

    /**
     * <summary>
     * check is locked
     * </summary>
     */
    public boolean IsLocked()
    {
        return TelephoneVerify.Instance().IsLocked();
    }

    /**
     * <summary>
     * check daily lock
     * </summary>
     */
    public boolean GetDailyLock()
    {
        // The daily and forever locks read two separate flags, GetDailyLockStatus and
        // GetAccountVerifyLockStatus; IsLocked and GetLockStatus are also separate calls despite
        // their matching descriptions.
        return TelephoneVerify.Instance().GetDailyLockStatus();
    }

    /**
     * <summary>
     * check forever lock
     * </summary>
     */
    public boolean GetForeverLock()
    {
        return TelephoneVerify.Instance().GetAccountVerifyLockStatus();
    }

    /**
     * <summary>
     * check is locked
     * </summary>
     */
    public boolean GetLockStatus()
    {
        return TelephoneVerify.Instance().GetLockStatus();
    }

    public int GetBindFailHistory()
    {
        return TelephoneVerify.Instance().GetBindFailHistory();
    }

    /* message process end */

    /**
     * <summary>
     * C->S
     * </summary>
     */
    public void GetTelephoneVerifyStatus()
    {
        // Only issues the status request; no Callback event is raised here.
        TelephoneVerify.Instance().RequestTelephoneVerifyStatus();
    }

    /**
     * <summary>
     * C: start bind process
     * </summary>
     */
    public int StartTelephoneBind(String telephoneNumber) {
        // The result is returned unchanged whether or not Callback is set: 4 raises
        // doEventHasBinded, 5 doEventBindFailLock, and other values raise nothing, leaving them to
        // the caller.
        int result = TelephoneVerify.Instance().StartTelephoneBind(telephoneNumber);

        if (TelephoneVerifyPlatform.Callback == null) {
            UjLog.LogErr("[Interface not implement exception] Please implement an instance for TelephoneVerifyPlatform.Callback StartTelephoneBind");
        } else {

            switch (result) {
                case 4:
                    TelephoneVerifyPlatform.Callback.doEventHasBinded();
                    break;
                case 5:
                    TelephoneVerifyPlatform.Callback.doEventBindFailLock();
                    break;
            }
        }

        return result;
    }

    /**
     * <summary>
     * C: do bind with verify code
     * </summary>
     */
    public int DoTelephoneBind(String verifyCode) {
        // Only result 3 raises an event, the verify-code timeout; every result is still returned
        // to the caller.
        int result = TelephoneVerify.Instance().DoTelephoneBind(verifyCode);

        if(result == 3) {
            if (TelephoneVerifyPlatform.Callback == null) {
                UjLog.LogErr("[Interface not implement exception] Please implement an instance for TelephoneVerifyPlatform.Callback doEventVerifyCodeTimeout");
            } else {
                TelephoneVerifyPlatform.Callback.doEventVerifyCodeTimeout();
            }
        }

        return result;

    }

    /**
     * <summary>
     * C: request verify pass
     * </summary>
     */
    public int RequestTelephoneVerifyPass() {
        // Passes the result straight through without any Callback event.
        return TelephoneVerify.Instance().RequestTelephoneVerifyPass();
    }

    /**
     * <summary>
     * C: do verify pass with verify code
     * </summary>
     */
    public int DoTelephoneVerifyPass(String verifyCode) {
        // Same handling as DoTelephoneBind: 3 raises the timeout event and the result is returned
        // either way.
        int result = TelephoneVerify.Instance().DoTelephoneVerifyPass(verifyCode);

        if(result == 3) {
            if (TelephoneVerifyPlatform.Callback == null) {
                UjLog.LogErr("[Interface not implement exception] Please implement an instance for TelephoneVerifyPlatform.Callback doEventVerifyCodeTimeout");
            } else {
                TelephoneVerifyPlatform.Callback.doEventVerifyCodeTimeout();
            }
        }

        return result;
    }
}
