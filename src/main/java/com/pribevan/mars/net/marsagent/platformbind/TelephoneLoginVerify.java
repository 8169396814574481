/*
 * Requests the SMS verify message for a telephone login and records the server's limits.
 * buildRequestData sends cmd 109 with action 2 and puts the captcha answer in verifyCode.
 * handleLoginVerifyResponse posts a send-message result of "0" or "1" to the telephone login
 * agent. On success it first stores an absolute code expiry, the message count and a reset failed
 * count in TelephoneLoginPlatform.
 */
package com.pribevan.mars.net.marsagent.platformbind;

import com.pribevan.mars.TelephoneVerify.TelephoneVerify;
import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.net.BatchReplyRequest;
import com.pribevan.mars.core.plugin.OperationBase;
import com.pribevan.mars.platform.TelephoneLoginPlatform;

import org.json.JSONException;
import org.json.JSONObject;

public class TelephoneLoginVerify extends BatchReplyRequest
{
    /**
     * Shares codes 109 and 110 with TelephoneLoginConfirm; only the action value sent differs.
     */
    public TelephoneLoginVerify(int type)
    {
        super(type);
        invalidReplyCode = 109;
        mainReplyCode = 110;
    }

    @Override
    public String buildRequestData()
    {
        // params must hold at least three entries in this order: session, captcha answer (sent as
        // verifyCode), telephone number.
        String session = params[0];
        String answer = params[1];
        String telephoneNumber = params[2];

        JSONObject reObject = new JSONObject();
        try
        {
            reObject.put ("cmd"             , invalidReplyCode);
            reObject.put ("session"         , session);
            reObject.put ("action"          , 2);
            reObject.put ("verifyCode"      , answer);
            reObject.put ("telephoneNumber" , telephoneNumber);
        }
        catch (JSONException e)
        {
            UjLog.LogErr (getClass().getSimpleName(), e);
        }
        return getTransmitData(reObject);
    }

    @Override
    public void onBadResponse(String url, int responseCode)
    {
    }

    @Override
    public void onNetworkError(String url)
    {
    }

    @Override
    public void processResult()
    {
        handleLoginVerifyResponse ();
    }

    /**
     * 處理電話登入傳送驗證簡訊的回覆
     */
    public void handleLoginVerifyResponse()
    {
        try
        {
            int status = Integer.parseInt(currentReply.getString("status"));
            if (status != 0)
            {
                // Status 4 also sets the message count to 20 before the failure result is posted.
                // Other non-zero codes only post "0".
                if (status == 4)
                {
                    TelephoneLoginPlatform.Instance().SetMessageCount (20);
                }
                MarsMain.Instance().SendMessage(OperationBase.PLATFORM_TELEPHONE_LOGIN_AGENT, 
                    TelephoneLoginPlatform.TELEPHONE_LOGIN_PLATFORM_SEND_MESSAGE_RESULT
                    , new String[]{"0"});
                return;
            }
            // The reply's expiry is added to the current system second to give an absolute time.
            // For example, system second 1000 plus "300" stores 1300.
            long expiry = TelephoneVerify.Instance().GetSystemSecond() 
                + Long.parseLong(currentReply.getString("expiry"));
            int messageCount = Integer.parseInt(currentReply.getString("messageCount"));
            TelephoneLoginPlatform.Instance().SetVerifyCodeExpiry(expiry);
            TelephoneLoginPlatform.Instance().SetMessageCount(messageCount);
            // A successful send resets the failed verify-message count to zero before success is
            // posted.
            TelephoneLoginPlatform.Instance().SetVerifyMessageFailedCount(0);
            MarsMain.Instance().SendMessage(OperationBase.PLATFORM_TELEPHONE_LOGIN_AGENT, 
                TelephoneLoginPlatform.TELEPHONE_LOGIN_PLATFORM_SEND_MESSAGE_RESULT
                , new String[]{"1"});
        }
        catch (JSONException e)
        {
            UjLog.LogErr (getClass().getSimpleName(), e);
        }
    }
}
