/*
 * Sends a password change for the logged-in player and acts on the reply. buildRequestData must
 * run before processResult, because it keeps the new password in a field that processResult hands
 * to LoginMgr only when the status is 0. STATUS_PASSWORD_NOT_MATCH first sends the
 * password-modified message with the player ID and the status, then the shared error handling. Any
 * other non-zero status gets only the shared error handling.
 */
package com.pribevan.mars.net.marsagent.platformbind;

import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.net.BatchReplyRequest;
import com.pribevan.mars.core.plugin.OperationBase;
import com.pribevan.mars.net.marsagent.MarsAgentResultHandler;
import com.pribevan.mars.net.marsagent.MarsNetworkAgent;
import com.pribevan.mars.platform.MarsPlatform;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改玩家ID密碼 (cmd 71 -> 72). Sent with the login session; the new password is params[1].
 */
public class ModifyPlayerIdPasswordRequest extends BatchReplyRequest
{
    /**
     * Kept from buildRequestData so the success path can store it; it is still empty if
     * processResult runs before any build.
     */
    private String newPassword = "";

    public ModifyPlayerIdPasswordRequest(int type)
    {
        super(type);
        invalidReplyCode = 71;
        mainReplyCode = 72;
    }

    @Override
    public String buildRequestData()
    {
        // params: the current password (or the new one again, from ChangePasswordFrame), the new
        // password.
        newPassword = params[1];
        JSONObject reObject = new JSONObject();
        try
        {
            // invalidReplyCode doubles as the outgoing cmd, so the constructor is the only place
            // the number is set.
            reObject.put ("cmd"     , invalidReplyCode);
            reObject.put ("session" , LoginMgr.Instance().GetLoginSession());
            reObject.put (MarsNetworkAgent.JDKEY_UJPASSWORD    , params[0]);
            reObject.put (MarsNetworkAgent.JDKEY_NEWPASSWORD   , newPassword);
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
            // The status is read as a string and then parsed; a missing field ends in the
            // JSONException branch.
            int status = Integer.parseInt(currentReply.getString("status"));
            if (status == MarsNetworkAgent.STATUS_PASSWORD_NOT_MATCH)
            {
                MarsMain.Instance().SendMessage(OperationBase.PLATFORM_MARS_AGENT, MarsPlatform.MARS_PLATFORM_MSG_PASSWORD_HAD_BEEN_MODIFIED,
                        new String[]{ LoginMgr.Instance().GetPlayerID(), Integer.toString(status) });
                MarsAgentResultHandler.handleErrorReply(currentReply);
                return;
            }
            if (status != 0)
            {
                MarsAgentResultHandler.handleErrorReply(currentReply);
                return;
            }
            // Reached only with status 0; the stored password changes before the success message
            // is sent.
            LoginMgr.Instance().SetOnClickPassword(newPassword);
            MarsMain.Instance().SendMessage(OperationBase.PLATFORM_MARS_AGENT, MarsPlatform.MARS_PLATFORM_MSG_MODIFY_SUCCESS,
                    new String[]{ LoginMgr.Instance().GetPlayerID() });
        }
        catch (JSONException e)
        {
            UjLog.LogErr (getClass().getSimpleName(), e);
        }
    }
}
