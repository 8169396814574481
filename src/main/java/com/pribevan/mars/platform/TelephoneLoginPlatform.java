/*
 * Connects a telephone login screen to the TelephoneLogin and TelephoneVerify singletons and turns
 * their results into Callback events. Client requests call TelephoneLogin directly and pass its
 * int result to dispatchResult, while server messages arrive as an action code plus string args in
 * DoMessageProcess, which invokes one of the MsgProcess handlers registered in the constructor.
 * The static Callback must be set before results arrive, and the accessors keep no state here but
 * forward to TelephoneLogin.
 */
package com.pribevan.mars.platform;

import com.pribevan.mars.TelephoneLogin.TelephoneLogin;
import com.pribevan.mars.TelephoneVerify.TelephoneVerify;
import com.pribevan.mars.core.common.utils.UjLog;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class TelephoneLoginPlatform {

    /* message process */
    // constant
    public static String TELEPHONE_LOGIN_PLATFORM_CHECK_IS_ROBOT = "1";
    public static String TELEPHONE_LOGIN_PLATFORM_SEND_MESSAGE_RESULT = "2";
    public static String TELEPHONE_LOGIN_PLATFORM_VERIFY_MESSAGE_RESULT = "3";

    // process
    private Map<String, Method> methodMap = Collections.synchronizedMap(new HashMap<String, Method>());

    private static TelephoneLoginPlatform instance;

    // interface
    public interface MessageProcess {
        public void doTLEventCheckIsRobot();
        public void doTLEventSendMessageFailed();
        public void doTLEventVerifyCodeReady();
        public void doTLEventVerifyMessageFailed();
        public void doTLEventDailyMessageLimit();
        public void doTLEventVerifyCodeTimeout();
        public void doTLEventTelephoneNumberFormatIncorrect();
        public void doTLEventVerifyRobotCodeNotMatch();
    }

    public static MessageProcess Callback;

    // instance
    public static TelephoneLoginPlatform Instance() {
        if (instance == null) {
            instance = new TelephoneLoginPlatform();
        }

        return instance;
    }

    /**
     * Registers the three server-message handlers by reflection; getMethod only finds public
     * methods, so each handler must stay public with a single String[] parameter, and a failed
     * lookup skips the registrations after it.
     */
    public TelephoneLoginPlatform() {
        try {
            methodMap.put(TELEPHONE_LOGIN_PLATFORM_CHECK_IS_ROBOT,
                    this.getClass().getMethod("MsgProcessCheckIsRobot", new Class[]{String[].class}));
            methodMap.put(TELEPHONE_LOGIN_PLATFORM_SEND_MESSAGE_RESULT,
                    this.getClass().getMethod("MsgProcessSendMessageResult", new Class[]{String[].class}));
            methodMap.put(TELEPHONE_LOGIN_PLATFORM_VERIFY_MESSAGE_RESULT,
                    this.getClass().getMethod("MsgProcessVerifyMessageResult", new Class[]{String[].class}));
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the handler on the singleton rather than on this instance, passing args as one
     * argument; an unknown action, a non-numeric args[0] or a handler exception is caught and
     * printed.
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

    /**
     * <summary>
     * S->C
     * </summary>
     */
    public void MsgProcessCheckIsRobot(String[] args) {
        // The MsgProcess handlers call Callback without a null check, so Callback must be set
        // before these server messages arrive.
        this.Callback.doTLEventCheckIsRobot();
    }

    /**
     * <summary>
     * S->C
     * args:
     * 0.result
     * 0: send message failed
     * otherwise: verify code ready
     * </summary>
     */
    public void MsgProcessSendMessageResult(String[] args) {
        // args[0] must parse as an integer. With "0", a stored message count of 20 or more reports
        // the daily limit and a lower count a send failure: count 20 gives
        // doTLEventDailyMessageLimit, count 19 doTLEventSendMessageFailed. Any nonzero value, such
        // as "1", reports the code as ready.
        if (Integer.parseInt(args[0]) == 0) {
            if (this.GetMessageCount() >= 20) {
                this.Callback.doTLEventDailyMessageLimit();
            } else {
                this.Callback.doTLEventSendMessageFailed();
            }
        } else {
            this.Callback.doTLEventVerifyCodeReady();
        }
    }

    /**
     * <summary>
     * S->C
     * args:
     * 0.result
     * 0: verify message failed (this.Callback.doTLEventVerifyMessageFailed())
     * </summary>
     */
    public void MsgProcessVerifyMessageResult(String[] args) {
        // Only a zero result raises an event; any other value is ignored.
        if (Integer.parseInt(args[0]) == 0) {
            this.Callback.doTLEventVerifyMessageFailed();
        }
    }

    /* message process end */

    public void SetIAmNotARobot(String value)
    {
        // This and the accessors below forward to the TelephoneLogin singleton, so reads and
        // writes act on whatever TelephoneLogin keeps.
        TelephoneLogin.Instance().SetIAmNotARobot(value);
    }

    public String GetIAmNotARobot()
    {
        return TelephoneLogin.Instance().GetIAmNotARobot();
    }

    public void SetMessageCount(int value)
    {
        TelephoneLogin.Instance().SetMessageCount(value);
    }

    public int GetMessageCount()
    {
        return TelephoneLogin.Instance().GetMessageCount();
    }

    public void SetVerifyCodeExpiry(long expiry)
    {
        TelephoneLogin.Instance().SetVerifyCodeExpiry(expiry);
    }

    public long GetVerifyCodeExpiry()
    {
        return TelephoneLogin.Instance().GetVerifyCodeExpiry();
    }

    public String GetVerifyCodeExpiryCountDownString()
    {
        return TelephoneLogin.Instance().GetVerifyCodeExpiryCountDownString();
    }

    public void SetVerifyMessageFailedCount(int failedCount)
    {
        TelephoneLogin.Instance().SetVerifyMessageFailedCount(failedCount);
    }

    public int GetVerifyMessageFailedCount()
    {
        return TelephoneLogin.Instance().GetVerifyMessageFailedCount();
    }

    public void StartTelephoneLogin()
    {
        int result = TelephoneLogin.Instance().StartTelephoneLogin();
        // The start result goes through the same code-to-event mapping as the send and verify
        // requests.
        this.dispatchResult(result);
    }

    /* request send verify message */

    /**
     * <summary>
     * C->S
     * </summary>
     */
    public void RequestSendMessage(String answer, String telephoneNumber)
    {
        // The number is first rewritten by TelephoneVerify into its fixed format, so
        // TelephoneLogin only ever receives that form.
        String newTelNumber = TelephoneVerify.Instance().TelephoneNumberFixedFormat(telephoneNumber);
        int result = TelephoneLogin.Instance().RequestSendMessage(answer, newTelNumber);
        this.dispatchResult(result);
    }

    /* verify verify message */

    /**
     * <summary>
     * C->S
     * </summary>
     */
    public void VerifyMessage(String verifyCode)
    {
        int result = TelephoneLogin.Instance().VerifyMessage(verifyCode);

        this.dispatchResult(result);
    }

    /**
     * Maps a result code to an event: 1 robot answer mismatch, 2 bad number format, 3 code
     * timeout, 4 daily limit. Any other value, such as 0, raises nothing, and with no Callback set
     * the result is only logged.
     */
    private void dispatchResult(int result) {
        if (Callback == null) {
            UjLog.LogErr("[Interface not implement exception] Please implement an instance for TelephoneLoginPlatform.Callback, result " + result);
            return;
        }
        switch (result) {
            case 2:
                this.Callback.doTLEventTelephoneNumberFormatIncorrect();
                break;
            case 3:
                this.Callback.doTLEventVerifyCodeTimeout();
                break;
            case 4:
                this.Callback.doTLEventDailyMessageLimit();
                break;
            case 1:
                this.Callback.doTLEventVerifyRobotCodeNotMatch();
                break;
        }
    }

}
