/*
 * Sends a bind request built from params and LoginMgr's login session. On a zero status it stores
 * the returned bind-flag list in LoginMgr. If the reply names another account, the account, player
 * and password-version values are replaced and a new login starts; otherwise a shown login UI is
 * refreshed. Either way the game then gets a bind-success message with the player and platform
 * ids. Non-zero statuses go to MarsAgentResultHandler, and network or HTTP failures do nothing.
 */
package com.pribevan.mars.net.marsagent.platformbind;

import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.net.BatchReplyRequest;
import com.pribevan.mars.core.plugin.OperationBase;
import com.pribevan.mars.net.marsagent.MarsAgentResultHandler;
import com.pribevan.mars.platform.MarsPlatform;
import com.pribevan.mars.view.FrameManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 綁定平台 (cmd 36 -> 37). bindMode 0 binds, 1 switches to the account the platform user is
 * already bound to, 2 moves the platform user to the current account.
 */
public class BindPlatformRequest extends BatchReplyRequest
{
    public BindPlatformRequest(int type)
    {
        super(type);
        // invalidReplyCode is also sent as the cmd value in buildRequestData.
        invalidReplyCode = 36;
        mainReplyCode = 37;
    }

    @Override
    public String buildRequestData()
    {
        // params: device ID, platform ID, bind mode, platform user ID.
        JSONObject reObject = new JSONObject();
        try
        {
            reObject.put ("cmd"      , invalidReplyCode);
            reObject.put ("session"  , LoginMgr.Instance().GetLoginSession());
            reObject.put ("deviceId" , params[0]);
            // params[1] and params[2] must be decimal integers; otherwise parseInt throws
            // NumberFormatException, which the JSONException catch does not cover.
            reObject.put ("platform" , Integer.parseInt(params[1]));
            reObject.put ("bindMode" , Integer.parseInt(params[2]));
            reObject.put ("uid"      , params[3]);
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
            // Reply keys: "0" account id, "1" player id, "2" platform id, and "3" the bind-flag
            // list as a JSON string, which is parsed here into an object.
            String accountId = currentReply.getString("0");
            String playerId = currentReply.getString("1");
            int platformId = currentReply.getInt("2");
            JSONObject bindPlatformFlagList = new JSONObject(currentReply.getString("3"));

            // Mode 1 answers with the other account: switch to it and log in again.
            if (!LoginMgr.Instance().GetAccountID().equals(accountId))
            {
                LoginMgr.Instance().SetAccountID(accountId);
                LoginMgr.Instance().SetPlayerID(playerId);
                LoginMgr.Instance().SetSysAccount(accountId);
                LoginMgr.Instance().SetSysPlayerID(playerId);
                // Key "4", the password version, is read only on this path, so the reply needs it
                // only when the account changes.
                LoginMgr.Instance().SetPasswordVersion(currentReply.getString("4"));
                LoginMgr.Instance().SetSysPasswordVersion(currentReply.getString("4"));
                LoginMgr.Instance().SetBindPlatformList(bindPlatformFlagList);
                LoginMgr.Instance().SetSysBindPlatformList(bindPlatformFlagList);
                // Passes false, where HashedAccountIdRequest passes its new-account flag.
                LoginMgr.Instance().LoginByHashAccountId(false);
            }
            else
            {
                LoginMgr.Instance().SetBindPlatformList(bindPlatformFlagList);
                LoginMgr.Instance().SetSysBindPlatformList(bindPlatformFlagList);
                // Only the flag lists change, and frame message 1 is sent only while the login UI
                // is shown.
                if (LoginMgr.Instance().IsLoginUI())
                {
                    FrameManager.getInstance().sendFrameMessage(1, null);
                }
            }
            // Sent on both paths, using the reply's player id, which after a switch is the other
            // account's player.
            MarsMain.Instance().SendMessage(OperationBase.PLATFORM_MARS_AGENT, MarsPlatform.MARS_PLATFORM_MSG_BIND_SUCCESS,
                    new String[]{ playerId, Integer.toString(platformId) });
        }
        catch (JSONException e)
        {
            UjLog.LogErr (getClass().getSimpleName(), e);
        }
    }
}
