/*
 * Shared base of the host-info requests. The constructor sets invalidReplyCode 125 and
 * mainReplyCode 1251, and buildBase starts every body with that cmd, the login session and the
 * subclass's action number, so subclasses only add their own fields.
 */
package com.pribevan.mars.net.marsagent.request.hostinfo;

import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.net.BatchReplyRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Host info of the real-time voice (cmd 125 -> 1251); the action picks request, commit or delete.
 */
public abstract class HostInfoRequestBase extends BatchReplyRequest {
    public HostInfoRequestBase(int type) {
        super(type);
        this.invalidReplyCode = 125;
        this.mainReplyCode = 1251;
    }

    protected JSONObject buildBase(int action) throws JSONException {
        JSONObject jobjtemp = new JSONObject();
        jobjtemp.put("cmd", invalidReplyCode);
        // Read at build time, so the session current when the body is built is the one sent.
        jobjtemp.put("session", LoginMgr.Instance().GetLoginSession());
        jobjtemp.put("action", action);
        return jobjtemp;
    }

    @Override
    public void onNetworkError(String url) {
    }

    @Override
    public void onBadResponse(String url, int responseCode) {
    }
}
