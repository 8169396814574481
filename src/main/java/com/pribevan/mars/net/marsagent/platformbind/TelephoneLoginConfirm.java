/*
 * Confirms a telephone login with the SMS verify code and, on success, stores the returned account
 * identity and starts the login. buildRequestData sends cmd 109 with action 3 and takes the
 * session from params rather than from LoginMgr. processResult passes the reply to
 * handleBindVerifyResponse. That method posts a verify result of "0" or "1" to the telephone login
 * agent and, on success, fills LoginMgr before calling LoginByHashAccountId. TelephoneLoginVerify
 * uses the same codes with action 2.
 */
package com.pribevan.mars.net.marsagent.platformbind;

import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.net.BatchReplyRequest;
import com.pribevan.mars.core.plugin.OperationBase;
import com.pribevan.mars.net.NetworkDefine;
import com.pribevan.mars.platform.TelephoneLoginPlatform;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 電話登入確認
 */
public class TelephoneLoginConfirm extends BatchReplyRequest
{
    /**
     * 構造子
     *
     * @param type
     *            Network 的型態
     */
    public TelephoneLoginConfirm(int type)
    {
        super(type);
        invalidReplyCode = 109;
        mainReplyCode = 110;
    }

    @Override
    public String buildRequestData()
    {
        // params needs three entries in this order: session, verify code, telephone number. Fewer
        // entries throw ArrayIndexOutOfBoundsException before any JSON is built.
        String session = params[0];
        String verifyCode = params[1];
        String telephoneNumber = params[2];

        JSONObject reObject = new JSONObject();
        try
        {
            reObject.put ("cmd"             , invalidReplyCode);
            reObject.put ("session"         , session);
            reObject.put ("action"          , 3);
            reObject.put ("verifyCode"      , verifyCode);
            reObject.put ("telephoneNumber" , telephoneNumber);
            // regID is always the fixed string "NOREGID".
            reObject.put ("regID"           , "NOREGID");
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
        handleBindVerifyResponse ();
    }

    /**
     * 處理電話認證確定回覆
     */
    public void handleBindVerifyResponse()
    {
        try
        {
            // Any non-zero status posts "0" and returns without touching LoginMgr.
            int status = Integer.parseInt(currentReply.getString("status"));
            if (status != 0)
            {
                MarsMain.Instance().SendMessage(OperationBase.PLATFORM_TELEPHONE_LOGIN_AGENT, 
                    TelephoneLoginPlatform.TELEPHONE_LOGIN_PLATFORM_VERIFY_MESSAGE_RESULT
                    , new String[]{"0"});
                return;
            }
            // Keys "0" to "3" are required. A missing one throws at that point, so the setters
            // that already ran stay applied and no result is posted.
            JSONObject data = currentReply.getJSONObject("data");
            LoginMgr.Instance().SetAccountID (data.getString("0"));
            LoginMgr.Instance().SetPlayerID  (data.getString("1"));
            LoginMgr.Instance().SetIsNewAccount (data.getString("2"));
            LoginMgr.Instance().SetOnClickPassword (data.getString("3"));
            // Records NetworkDefine.URL_MARS_SERVICE as the service URL this login used.
            LoginMgr.Instance().SetLoginedMarsUrl (NetworkDefine.URL_MARS_SERVICE);
            // The Sys copies get the same account and player IDs as the current values.
            LoginMgr.Instance().SetSysAccount(data.getString("0"));
            LoginMgr.Instance().SetSysPlayerID(data.getString("1"));

            // Password version "4" is optional. A missing or null value leaves both the current
            // and Sys versions unchanged.
            if (!data.isNull("4"))
            {
                LoginMgr.Instance().SetPasswordVersion(data.getString("4"));
                LoginMgr.Instance().SetSysPasswordVersion(data.getString("4"));
            }

            // This runs after SetIsNewAccount above, so the flag is read after key "2" of this
            // reply has been stored.
            if (LoginMgr.Instance().IsNewAccount())
            {
                LoginMgr.ShowSuccessFrame = true;
            }
            
            // The "1" result is posted before LoginByHashAccountId is called. That call is passed
            // the same new-account flag.
            MarsMain.Instance().SendMessage(OperationBase.PLATFORM_TELEPHONE_LOGIN_AGENT, 
                TelephoneLoginPlatform.TELEPHONE_LOGIN_PLATFORM_VERIFY_MESSAGE_RESULT
                , new String[]{"1"});
            
            LoginMgr.Instance().LoginByHashAccountId (LoginMgr.Instance().IsNewAccount());
        }
        catch (JSONException e)
        {
            UjLog.LogErr (getClass().getSimpleName(), e);
        }
    }
}
