package com.pribevan.mars.net.marsagent.platformbind;

import com.pribevan.mars.core.common.utils.UjLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一鍵登入 V2: the guest account of this device, after the user-rule check.
 */
public class LoginOneClickV2Request extends HashedAccountIdRequest
{
    public LoginOneClickV2Request(int type)
    {
        super(type);
    }

    @Override
    public String buildRequestData()
    {
        // params: device ID, create-new flag ("0").
        JSONObject reObject = new JSONObject();
        try
        {
            reObject = buildBase(ACTION_ONECLICK_V2);
            reObject.put ("deviceId"  , params[0]);
            reObject.put ("createNew" , getParam(1, "0"));
        }
        catch (JSONException e)
        {
            UjLog.LogErr (getClass().getSimpleName(), e);
        }
        return getTransmitData(reObject);
    }
}
