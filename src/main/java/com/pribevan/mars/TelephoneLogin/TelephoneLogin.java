/*
 * Runs a phone-number login in three requests: a robot check, a request to text a code to a
 * normalized number, and code verification with login. One lazily created instance holds the
 * state. This state is the expected robot answer, the number that RequestSendMessage accepted and
 * VerifyMessage reuses, the code expiry and a failure count, and callers supply it through the
 * setters. The TelephoneVerify singleton supplies number formatting, the clock and the countdown
 * text. Each request method returns 0 after sending, or a nonzero code when a local check fails
 * and nothing is sent.
 */
package com.pribevan.mars.TelephoneLogin;

import com.pribevan.mars.TelephoneVerify.TelephoneVerify;
import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.net.NetworkDefine;
import com.pribevan.mars.net.NetworkManager;
import com.pribevan.mars.net.marsagent.MarsNetworkAgent;

public class TelephoneLogin {
    private static TelephoneLogin instance;
    private String iAmNotARobot = "";
    private int messageCount = 0;
    /**
     * It is compared with TelephoneVerify.GetSystemSecond, so it holds an absolute epoch second,
     * not a duration. While it is still 0, VerifyMessage returns 3.
     */
    private long verifyCodeExpiry = 0; // 驗證碼到期時間 (單位 秒)
    private int verifyMessageFailedCount = 0;
    private String phoneNumber = "";

    public static TelephoneLogin Instance() {
        if (null == instance)
            instance = new TelephoneLogin();
        return instance;
    }

    public void SetIAmNotARobot(String iAmNotARobot) {
        this.iAmNotARobot = iAmNotARobot;
    }

    public String GetIAmNotARobot() {
        return this.iAmNotARobot;
    }

    public void SetMessageCount(int count) {
        messageCount = count;
    }

    public int GetMessageCount() {
        return this.messageCount;
    }

    // 驗證碼到期時間 (單位 秒)
    public void SetVerifyCodeExpiry(long expiry) {
        verifyCodeExpiry = expiry;
    }

    // 驗證碼到期時間 (單位 秒)
    public long GetVerifyCodeExpiry() {
        return this.verifyCodeExpiry;
    }

    public String GetVerifyCodeExpiryCountDownString() {
        long currentTime = TelephoneVerify.Instance().GetSystemSecond();
        // At or past expiry the remaining time would be zero or negative, so a fixed string is
        // returned. For example, expiry 1000 gives "00:00" at second 1075 and "01:15" at second
        // 925.
        if (currentTime >= verifyCodeExpiry) {
            return "00:00";
        }
        return TelephoneVerify.Instance().ConvertRemainTimeToString(verifyCodeExpiry - currentTime);
    }

    // 如果這個值達到5的話，就會 return 4 的值 (驗證失敗次數達到上限)
    public void SetVerifyMessageFailedCount(int count) {
        verifyMessageFailedCount = count;
    }

    // 如果 >= 5 時，就會 return 4 的值 (驗證失敗次數達到上限)
    public int GetVerifyMessageFailedCount() {
        return this.verifyMessageFailedCount;
    }

    public int StartTelephoneLogin() {
        NetworkManager.getInstance().sendRequest(NetworkDefine.AgentType.MarsAgent, MarsNetworkAgent.PROTOCOL_TL_CHECK_IS_ROBOT, new String[] { LoginMgr.Instance().GetDeviceID() });
        return 0;
    }

    public int RequestSendMessage(String answer, String phoneNumber) {

        // 驗證題目不能空白
        if (answer.equals("")) {
            return 1;
        }

        // 驗證題目答案不正確
        if (!this.iAmNotARobot.equals(answer)) {
            return 1;
        }

        // 驗證手機號碼規則
        String newPhoneNumber = TelephoneVerify.Instance().TelephoneNumberFixedFormat(phoneNumber);
        if (TelephoneVerify.Instance().PhoneNumberFormatIsError(newPhoneNumber)) {
            return 2;
        }
        // The normalized number, not the raw input, is stored and sent, so VerifyMessage later
        // uses the same number the code went to.
        this.phoneNumber = newPhoneNumber;

        NetworkManager.getInstance().sendRequest(NetworkDefine.AgentType.MarsAgent, MarsNetworkAgent.PROTOCOL_TL_VERIFY_AND_SEND_MESSAGE, new String[] { LoginMgr.Instance().GetDeviceID(), answer, newPhoneNumber });
        return 0;
    }

    public int VerifyMessage(String verifyCode) {

        // 驗證碼過期
        long currentTime = TelephoneVerify.Instance().GetSystemSecond();
        // Expiry is checked before the failure limit, so an expired code returns 3 even after five
        // failures.
        if (currentTime >= verifyCodeExpiry) {
            return 3;
        }

        // 驗證失敗次數達到上限
        if (verifyMessageFailedCount >= 5) {
            return 4;
        }

        NetworkManager.getInstance().sendRequest(NetworkDefine.AgentType.MarsAgent, MarsNetworkAgent.PROTOCOL_TL_VERIFY_MESSAGE_AND_LOGIN, new String[] { LoginMgr.Instance().GetDeviceID(), verifyCode, phoneNumber });
        return 0;
    }
}
