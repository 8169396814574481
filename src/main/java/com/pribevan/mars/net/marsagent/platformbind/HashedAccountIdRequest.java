/*
 * Base for the hashed-account-id requests. buildBase starts the request JSON with the action code
 * for a given kind of login. The shared processResult copies the account, player, new-account
 * flag, password and password version from the reply's "data" object into LoginMgr, then starts a
 * login with them. A non-zero status goes to MarsAgentResultHandler, and network and HTTP failures
 * do nothing.
 */
package com.pribevan.mars.net.marsagent.platformbind;

import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.net.BatchReplyRequest;
import com.pribevan.mars.net.NetworkDefine;
import com.pribevan.mars.net.marsagent.MarsAgentResultHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 取得雜湊帳號 (cmd 41 -> 42). The one-click, player-id and platform logins ask the server for the
 * account ids, then log in with them (request 1) like TelephoneLoginConfirm does.
 */
public abstract class HashedAccountIdRequest extends BatchReplyRequest
{
    public static final int ACTION_ONECLICK = 1;
    public static final int ACTION_ONECLICK_V2 = 2;
    public static final int ACTION_PLAYERID = 3;
    public static final int ACTION_PLATFORM = 4;
    public static final int ACTION_PLATFORM_V2 = 5;

    public HashedAccountIdRequest(int type)
    {
        super(type);
        invalidReplyCode = 41;
        mainReplyCode = 42;
    }

    /**
     * The request JSON with cmd, session (the device id) and action; subclasses add their fields.
     */
    protected JSONObject buildBase(int action) throws JSONException
    {
        JSONObject reObject = new JSONObject();
        reObject.put ("cmd"     , invalidReplyCode);
        // Unlike BindPlatformRequest, which sends the login session, the session slot here holds
        // the device id.
        reObject.put ("session" , LoginMgr.Instance().GetDeviceID());
        reObject.put ("action"  , action);
        return reObject;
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
            // data: "0" account ID, "1" player ID, "2" new-account flag, "3" password,
            // "4" password version.
            JSONObject data = currentReply.getJSONObject("data");
            LoginMgr.Instance().SetAccountID (data.getString("0"));
            LoginMgr.Instance().SetPlayerID  (data.getString("1"));
            LoginMgr.Instance().SetIsNewAccount (data.getString("2"));
            LoginMgr.Instance().SetOnClickPassword (data.getString("3"));
            // Always records the service URL constant; it is not taken from the reply.
            LoginMgr.Instance().SetLoginedMarsUrl (NetworkDefine.URL_MARS_SERVICE);
            LoginMgr.Instance().SetSysAccount(data.getString("0"));
            LoginMgr.Instance().SetSysPlayerID(data.getString("1"));
            LoginMgr.Instance().SetPasswordVersion(data.getString("4"));
            LoginMgr.Instance().SetSysPasswordVersion(data.getString("4"));

            if (LoginMgr.Instance().IsNewAccount())
            {
                // Only a new account sets ShowSuccessFrame; an existing account leaves its earlier
                // value as it was.
                LoginMgr.ShowSuccessFrame = true;
            }
            // The new-account flag is read back from LoginMgr after SetIsNewAccount stored it,
            // then passed to the login.
            LoginMgr.Instance().LoginByHashAccountId (LoginMgr.Instance().IsNewAccount());
        }
        catch (JSONException e)
        {
            UjLog.LogErr (getClass().getSimpleName(), e);
        }
    }
}
