/*
 * Builds the guest login request for this device: the inherited buildBase fills the common fields
 * for the action, the device ID and create-new flag are added, and getTransmitData wraps the
 * result.
 */
package com.pribevan.mars.net.marsagent.platformbind;

import com.pribevan.mars.core.common.utils.UjLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一鍵登入: the guest account of this device.
 */
public class LoginOneClickRequest extends HashedAccountIdRequest
{
    /**
     * Protected and not final, so a subclass constructor can replace the action before
     * buildRequestData reads it.
     */
    protected int action = ACTION_ONECLICK;

    public LoginOneClickRequest(int type)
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
            reObject = buildBase(action);
            reObject.put ("deviceId"  , params[0]);
            // getParam supplies "0" when the caller passes no second param.
            reObject.put ("createNew" , getParam(1, "0"));
        }
        catch (JSONException e)
        {
            // On a JSONException the fields set so far, or the empty object from above, are still
            // transmitted.
            UjLog.LogErr (getClass().getSimpleName(), e);
        }
        return getTransmitData(reObject);
    }
}
