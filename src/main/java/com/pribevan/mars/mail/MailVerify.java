/*
 * Tracks mail-binding state in one lazily created instance. Request methods send protocol calls
 * through NetworkManager; replies come back through SendRequestVerifyCodeResult,
 * SendRequestBindResult and UpdateStatusData, which update the fields, call the optional static
 * Callback, show a toast and post messages to the mail-verify agent. Expiry fields hold absolute
 * epoch seconds, and the getters turn them into remaining seconds clamped at zero. Reading the
 * code's remaining time can itself change the fail counters.
 */
package com.pribevan.mars.mail;

import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.common.SharedPrefs;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.common.utils.UjTools;
import com.pribevan.mars.core.plugin.OperationBase;
import com.pribevan.mars.net.NetworkDefine;
import com.pribevan.mars.net.NetworkManager;
import com.pribevan.mars.net.marsagent.MarsNetworkAgent;
import com.pribevan.mars.platform.MailVerifyPlatform;
import com.pribevan.mars.view.FrameManager;

import org.json.JSONException;
import org.json.JSONObject;

public class MailVerify {

    /**
     * Every call site checks that Callback is not null first, so leaving it unset only skips these
     * notifications.
     */
    public interface MailVerifyCallback
    {
        void OnVerifyCodeSending();
        void OnVerifyCodeRepeated();
        void OnLockedOrExpired();
        void OnBindSucceeded();
        void OnBindFailed();
        void OnStatusChanged();
    }

    private boolean bindStatus = false;
    private int bindFailCount = 0;
    private int bindFailHistory = 0;
    /**
     * Absolute epoch second at which the bind-fail wait ends; set from a relative count by
     * SetBindFailTime.
     */
    private long bindFailExpiry = 0;
    /**
     * Absolute epoch second at which the current verify code stops being accepted.
     */
    private long verifyCodeExpiry = 0;
    /**
     * Set when a status request goes out and cleared when SendMailVerifyStatus reports.
     */
    private boolean waitingStatus = false;
    /**
     * True only after a successful verify-code send, and cleared once that code's time runs out.
     */
    private boolean waitToVerify = false;
    private String verifyPrefix;
    private String bindMail;
    private boolean dailyLock = false;
    private boolean accountVerifyLock = false;

    private static MailVerify instance = null;

    public static MailVerify Instance() {
        if(instance == null){
            // Created on the first call; later calls return the same object.
            instance = new MailVerify();
        }
        return instance;
    }

    /**
     * Static and optional.
     */
    public static MailVerifyCallback Callback;

    public boolean GetBindStatus()
    {
        return bindStatus;
    }

    public void SetBindStatus(boolean status)
    {
        // Only this flag is written to SharedPrefs; every other field lives only in memory.
        SharedPrefs.getInstance().setBoolean("MailVerifyStatus",status);
        bindStatus = status;
    }

    public int GetBindFailCount()
    {
        return bindFailCount;
    }

    public void SetBindFailCount(int count)
    {
        bindFailCount = count;
    }

    public int GetBindFailHistory()
    {
        return bindFailHistory;
    }

    public void SetBindFailHistory(int history)
    {
        bindFailHistory = history;
    }

    public long GetBindFailTime()
    {
        // For example, with an expiry of 1000 and a current second of 940 this returns 60; once
        // the expiry has passed it returns 0.
        long remainTime = bindFailExpiry - GetSystemSecond();
        return remainTime > 0 ?  remainTime : 0;
    }

    public void SetBindFailTime(int second)
    {
        bindFailExpiry = GetSystemSecond() + second;
    }

    /**
     * Besides returning the seconds left, an expired code that was still awaited counts as one
     * failed attempt if no bind has happened. Clearing waitToVerify afterwards means this counts
     * only once per code.
     */
    public long GetVerifyCodeExpiryTime()
    {
        long remainTime = verifyCodeExpiry - GetSystemSecond();

        if (remainTime <= 0)
        {
            if (waitToVerify)
            {
                if (!bindStatus)
                {
                    bindFailCount += 1;
                    bindFailHistory += 1;
                }
                SetIsWaitToVerify(false);
            }

            remainTime = 0;
        }
        return remainTime;
    }

    public void SetVerifyCodeExpiryTime(int second)
    {
        verifyCodeExpiry = GetSystemSecond() + second;
    }

    public boolean IsWaitingStatus()
    {
        return waitingStatus;
    }

    public boolean IsWaitToVerify()
    {
        return waitToVerify;
    }

    public void SetIsWaitToVerify(boolean isVerify)
    {
        waitToVerify = isVerify;
    }

    public String GetVerifyPrefix()
    {
        return verifyPrefix;
    }

    public void SetVerifyPrefix(String prefix)
    {
        verifyPrefix = prefix;
    }

    public String GetBindMail()
    {
        return bindMail;
    }

    public void SetBindMail(String mail)
    {
        bindMail = mail;
    }

    public boolean GetDailyLockStatus()
    {
        return  dailyLock;
    }

    public void SetDailyLockStatus(int status)
    {
        // Only 1 locks; any other value unlocks.
        dailyLock = status == 1;
    }

    public boolean GetAccountVerifyLockStatus()
    {
        return  accountVerifyLock;
    }

    public void SetAccountVerifyLockStatus(int status)
    {
        accountVerifyLock = status == 1;
    }

    public boolean GetLockStatus()
    {
        return GetDailyLockStatus() || GetAccountVerifyLockStatus();
    }

    public int GetBindCodeRemainingCount()
    {
        // With a cap of 5, a fail count of 3 gives 2 and a fail count of 7 gives 0.
        return MailVerifyLimits.MaxBindFailCount - bindFailCount < 0 ?
                0 : MailVerifyLimits.MaxBindFailCount - bindFailCount;
    }

    public boolean IsLocked()
    {
        // Compares the running history, not the per-round count, against its own cap.
        return bindFailHistory >= MailVerifyLimits.MaxBindFailHistory;
    }

    public int RequestVerifyCode(String email)
    {
        if (!UjTools.IsEmailAddress(email))
        {
            UjLog.LogErr(UjTools.GetStringResource("MailFormatError"));
            UjTools.SafeToast(UjTools.GetStringResource("MailFormatError"));
            // Returns 2 for a bad address without sending. 0 means only that the request was sent.
            return 2;
        }

        NetworkManager.getInstance().sendRequest(NetworkDefine.AgentType.MarsAgent, MarsNetworkAgent.PROTOCOL_REQUEST_SEND_MAIL_BIND,new String[]{email});
        return 0;
    }

    /**
     * Returns 3 without sending once the code has expired; the check can raise the fail counters,
     * as described for GetVerifyCodeExpiryTime.
     */
    public int DoVerify(String verifyCode)
    {
        if (GetVerifyCodeExpiryTime() <= 0)
        {
            UjTools.SafeToast(UjTools.GetStringResource("email_verify_code_time_expired"));
            return 3;
        }

        NetworkManager.getInstance().sendRequest(NetworkDefine.AgentType.MarsAgent, MarsNetworkAgent.PROTOCOL_REQUEST_DO_MAIL_BIND, new String[]{verifyCode});
        return 0;
    }

    public void RequestMailVerifyStatus()
    {
        // Stays true until a reply reaches SendMailVerifyStatus.
        waitingStatus = true;
        NetworkManager.getInstance().sendRequest(NetworkDefine.AgentType.MarsAgent, MarsNetworkAgent.PROTOCOL_REQUEST_MAIL_VERIFY_STATUS, new String[0]);
    }

    public void SendRequestBindResult(int resultCode)
    {
        // Callback, platform message and toast come first for every code; only 0 is treated as a
        // success.
        SendVerifyResult(resultCode == 0);

        switch (resultCode)
        {
            case 0:
                SetBindStatus(true);
                // Moves the expiry to now. The following SendMailVerifyStatus then reads 0 seconds
                // left and clears waitToVerify, but because bindStatus is already true no failure
                // is counted.
                SetVerifyCodeExpiryTime(0);
                SendMailVerifyStatus();
                return;
            case MailVerifyPlatform.STATUS_REQUEST_ENTITY_CREATE_FAIL:
                UjLog.LogErr("ENTITY CREATE FAIL !");
                return;
            // Codes not listed here leave the state as it is after the earlier result report.
            case MailVerifyPlatform.STATUS_REQUEST_VERIFY_FAIL:
                UjLog.LogErr("VERIFY FAIL !");
                return;
        }
    }

    public long GetSystemSecond()
    {
        return System.currentTimeMillis() / 1000;
    }

    public void SendRequestVerifyCodeResult(int resultCode)
    {
        // Any code other than success clears waiting, so a stale code stops counting toward
        // failures.
        SetIsWaitToVerify(resultCode == MailVerifyPlatform.STATUS_REQUEST_VERIFY_CODE_SUCCESS);

        String prompt = "";

        switch (resultCode)
        {
            case MailVerifyPlatform.STATUS_REQUEST_VERIFY_CODE_SUCCESS:
                if (null != Callback)
                    Callback.OnVerifyCodeSending();
                prompt = "email_verify_code_is_sending";
                break;
            case MailVerifyPlatform.STATUS_MAIL_REPEAT:
                if (null != Callback)
                    Callback.OnVerifyCodeRepeated();
                prompt = "email_verify_number_repeat_prompt";
                break;
            case MailVerifyPlatform.STATUS_REQUEST_BOUND:
                prompt = "email_verify_success";
                break;
            case MailVerifyPlatform.STATUS_REQUEST_LOCK:
                // An account lock takes priority over a daily lock when both flags are set.
                if (GetAccountVerifyLockStatus())
                    prompt = "email_verify_locked";
                else if (GetDailyLockStatus())
                    prompt = "email_verify_day_locked";

                // close the shown frame when it is frame 127
                if (FrameManager.getInstance().isShowing() && FrameManager.getInstance().getCurrentFrameId() == 127)
                {
                    FrameManager.getInstance().closeCurrentFrame();
                }
                if (null != Callback)
                    Callback.OnLockedOrExpired();
                break;
            // Unknown codes post the message and show a toast with the raw code, then return so
            // the shared send below does not run a second time.
            default:
                if (null != Callback)
                    Callback.OnLockedOrExpired();
                SendPlatformMessage(MailVerifyPlatform.MAIL_VERIFY_PLATFORM_SEND_VERIFY_CODE_RESULT_MSG, new String[]{"" + resultCode});
                UjTools.SafeToast(UjTools.GetStringResource("email_verify_send_message_failed_prompt") + " error code:" + String.valueOf(resultCode));
                return;
        }

        // Reached by the three named cases, each of which set its own prompt key.
        SendPlatformMessage(MailVerifyPlatform.MAIL_VERIFY_PLATFORM_SEND_VERIFY_CODE_RESULT_MSG, new String[]{"" + resultCode});
        UjTools.SafeToast(UjTools.GetStringResource(prompt));
    }

    public void SendVerifyResult(boolean success)
    {
        if (success)
        {
            if(null != Callback)
            {
                Callback.OnBindSucceeded();
            }
        }
        else
        {
            if(null != Callback)
                Callback.OnBindFailed();
        }

        // The agent receives "1" or "0", not the boolean.
        String isSuc = success ? "1" : "0";
        SendPlatformMessage(MailVerifyPlatform.MAIL_VERIFY_PLATFORM_BIND_RESULT_MSG, new String[]{isSuc});

        String prompt = success ? "email_verify_success" : "email_verify_check_failed_prompt";
        UjTools.SafeToast(UjTools.GetStringResource(prompt));

    }

    public void SendMailVerifyStatus()
    {
        // Cleared before the values are read, so a status request counts as answered even if no
        // callback is set.
        waitingStatus = false;

        String verifyState = bindStatus ? "1" : "0";
        String dailyLockState = GetDailyLockStatus() ? "1" : "0";
        String accountLockState = GetAccountVerifyLockStatus() ? "1" : "0";
        String remain = String.valueOf(GetBindFailTime());
        String history = String.valueOf(GetBindFailHistory());
        // Read before the fail count on purpose: this call may raise bindFailCount, and the value
        // sent then includes that increment.
        String remainTime = String.valueOf(GetVerifyCodeExpiryTime());
        String fail = String.valueOf(bindFailCount);

        if(null != Callback)
            Callback.OnStatusChanged();

        // The argument order is fixed: bind flag, bind-fail seconds left, code seconds left, fail
        // count, history, daily lock, account lock.
        SendPlatformMessage(MailVerifyPlatform.MAIL_VERIFY_PLATFORM_SEND_STATUS_MSG, new String[]{verifyState, remain, remainTime, fail, history, dailyLockState, accountLockState});
    }

    public void UpdateStatusData(JSONObject statData)
    {
        try
        {
            // Each field arrives as a string and is parsed to an int; a missing key throws
            // JSONException, which stops the update before any setter runs.
            int verifyState = Integer.parseInt(statData.getString("bind"));
            int failCount = Integer.parseInt(statData.getString("bindFailCount"));
            int remain = Integer.parseInt(statData.getString("bindFailTime"));
            int history = Integer.parseInt(statData.getString("bindFailHistory"));
            int remainTime = Integer.parseInt(statData.getString("verifyCodeExpiryTime"));
            int dailyLockState = Integer.parseInt(statData.getString("dailyLock"));
            int accountLockState = Integer.parseInt(statData.getString("lockForever"));

            if (verifyState == 1)
            {
                SetBindStatus(true);
                // The bound address is read only when bind is 1, so an unbound reply leaves the
                // previous address in place.
                SetBindMail(statData.getString("bindMail"));
            }
            else
            {
                SetBindStatus(false);
            }

            SetBindFailCount(failCount);
            // The server values are relative seconds, and these setters turn them into absolute
            // expiries based on the local clock.
            SetBindFailTime(remain);
            SetVerifyCodeExpiryTime(remainTime);
            SetBindFailHistory(history);
            SetDailyLockStatus(dailyLockState);
            SetAccountVerifyLockStatus(accountLockState);

            SendMailVerifyStatus();
        }
        catch (JSONException e) {
            UjLog.LogErr(this.getClass().getSimpleName(),e);
        }
    }

    protected void SendPlatformMessage(String msg ,String[] args)
    {
        // Every platform message from this class goes to the mail-verify agent.
        MarsMain.Instance().SendMessage(OperationBase.PLATFORM_MAIL_VERIFY_AGENT, msg,args);
    }

}
