/*
 * Asks the server for a not-a-robot code for the telephone login, using the session the caller
 * passes in params[0]. On status 0, the code from the reply field iAmNotARobot is stored in
 * TelephoneLoginPlatform first and then sent on the telephone login channel, so the stored value
 * is already set when the message goes out. Any other status goes to the shared error handler and
 * stores nothing.
 */
package com.pribevan.mars.net.marsagent.platformbind;

import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.net.BatchReplyRequest;
import com.pribevan.mars.core.plugin.OperationBase;
import com.pribevan.mars.net.marsagent.MarsAgentResultHandler;
import com.pribevan.mars.platform.TelephoneLoginPlatform;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 電話登入機器人檢查 (cmd 109 action 1 -> 110): the server gives the code the player must type
 * back; TelephoneLogin.RequestSendMessage compares the answer with it.
 */
public class TlCheckIsRobotRequest extends BatchReplyRequest
{
    public TlCheckIsRobotRequest(int type)
    {
        super(type);
        invalidReplyCode = 109;
        mainReplyCode = 110;
    }

    @Override
    public String buildRequestData()
    {
        JSONObject reObject = new JSONObject();
        try
        {
            reObject.put ("cmd"     , invalidReplyCode);
            // The session comes from the caller's params rather than from LoginMgr.
            reObject.put ("session" , params[0]);
            // Action 1 is the only action this class sends for cmd 109.
            reObject.put ("action"  , 1);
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
        try
        {
            int status = Integer.parseInt(currentReply.getString("status"));
            if (status != 0)
            {
                MarsAgentResultHandler.handleErrorReply(currentReply);
                return;
            }
            // getString throws when the field is missing, so no message is sent and the stored
            // code stays as it was.
            String code = currentReply.getString("iAmNotARobot");
            TelephoneLoginPlatform.Instance().SetIAmNotARobot(code);
            MarsMain.Instance().SendMessage(OperationBase.PLATFORM_TELEPHONE_LOGIN_AGENT,
                    TelephoneLoginPlatform.TELEPHONE_LOGIN_PLATFORM_CHECK_IS_ROBOT,
                    new String[]{ code });
        }
        catch (JSONException e)
        {
            UjLog.LogErr (getClass().getSimpleName(), e);
        }
    }
}
