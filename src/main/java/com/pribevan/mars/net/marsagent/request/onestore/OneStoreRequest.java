/*
 * Base of the order requests. Each subclass passes an action number and a list of field names, and
 * buildRequestData writes cmd 67, the login session, the action, one field per name and the
 * platform number. processResult only checks the status: non-zero goes to the shared error handler
 * and status 0 is just logged, so no result is passed on from here.
 */
package com.pribevan.mars.net.marsagent.request.onestore;

import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.net.BatchReplyRequest;
import com.pribevan.mars.net.marsagent.MarsAgentResultHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The OneStore orders: cmd 67 -> 68 like the Google ones (ids 10-13), with platform 6. The
 * params go out positionally under the field names the subclass gives.
 */
public abstract class OneStoreRequest extends BatchReplyRequest {
    public static final int PLATFORM_ONESTORE = 6;

    private final int action;
    /**
     * Stored as given; position i names the field that carries params[i].
     */
    private final String[] fieldNames;

    public OneStoreRequest(int type, int action, String... fieldNames) {
        super(type);
        invalidReplyCode = 67;
        mainReplyCode = 68;
        this.action = action;
        this.fieldNames = fieldNames;
    }

    @Override
    public void onNetworkError(String url) {
    }

    @Override
    public void onBadResponse(String url, int responseCode) {
    }

    @Override
    public String buildRequestData() {
        JSONObject data = new JSONObject();
        try {
            data.put("cmd", invalidReplyCode);
            data.put("session", LoginMgr.Instance().GetLoginSession());
            data.put("action", action);
            for (int i = 0; i < fieldNames.length; i++) {
                // Missing params are sent as "", and params beyond the names are ignored; e.g.
                // names {serverID, characterID, characterName} with params {"s1"} send serverID
                // "s1" and the other two as "".
                data.put(fieldNames[i], getParam(i, ""));
            }
            // Written after the named fields, so a subclass field named "platform" would be
            // replaced by 6.
            data.put("platform", PLATFORM_ONESTORE);
        }
        catch (JSONException ex) {
            UjLog.LogErr(this.getClass().getSimpleName(), ex);
        }
        return getTransmitData(data);
    }

    @Override
    public void processResult() {
        try {
            int status = Integer.parseInt(currentReply.getString("status"));
            if (status != 0) {
                MarsAgentResultHandler.handleErrorReply(currentReply);
                return;
            }
            UjLog.LogInfo(getClass().getSimpleName() + " done, action " + action);
        }
        catch (JSONException ex) {
            UjLog.LogErr(this.getClass().getSimpleName(), ex);
        }
    }
}
