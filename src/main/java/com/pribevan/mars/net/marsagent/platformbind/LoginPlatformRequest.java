/*
 * Builds the platform login request: the inherited buildBase fills the common fields for the
 * action, then the device ID, the numeric platform ID and the platform user ID are added before
 * getTransmitData wraps the object.
 */
package com.pribevan.mars.net.marsagent.platformbind;

import com.pribevan.mars.core.common.utils.UjLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 平台登入: the account bound to a platform user.
 */
public class LoginPlatformRequest extends HashedAccountIdRequest
{
    protected int action = ACTION_PLATFORM;

    public LoginPlatformRequest(int type)
    {
        super(type);
    }

    @Override
    public String buildRequestData()
    {
        // params: device ID, platform ID, platform user ID (for platform 13 "playerId,password").
        JSONObject reObject = new JSONObject();
        try
        {
            reObject = buildBase(action);
            reObject.put ("deviceId" , params[0]);
            // params[1] arrives as text and is sent as a JSON number, e.g. "13" becomes 13.
            reObject.put ("platform" , Integer.parseInt(params[1]));
            reObject.put ("uid"      , params[2]);
        }
        catch (JSONException e)
        {
            UjLog.LogErr (getClass().getSimpleName(), e);
        }
        return getTransmitData(reObject);
    }
}
