/*
 * Builds the player-ID login request: the inherited buildBase fills the common fields for
 * ACTION_PLAYERID, and the player ID from params[0] is added.
 */
package com.pribevan.mars.net.marsagent.platformbind;

import com.pribevan.mars.core.common.utils.UjLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 玩家ID登入: the account of a player ID.
 */
public class LoginPlayerIdRequest extends HashedAccountIdRequest
{
    public LoginPlayerIdRequest(int type)
    {
        super(type);
    }

    @Override
    public String buildRequestData()
    {
        JSONObject reObject = new JSONObject();
        try
        {
            // The action is fixed here rather than held in a field, so a subclass cannot change
            // it.
            reObject = buildBase(ACTION_PLAYERID);
            reObject.put ("playerId" , params[0]);
        }
        catch (JSONException e)
        {
            UjLog.LogErr (getClass().getSimpleName(), e);
        }
        return getTransmitData(reObject);
    }
}
