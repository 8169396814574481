/*
 * Static helpers that turn failed replies into user feedback. Both log the reply, close the
 * progress dialog and show a toast. handleErrorReply also forwards the reply code and status to
 * the game, while handleServiceNotice may change LoginMgr's login state. Neither holds any state
 * of its own.
 */
package com.pribevan.mars.net.marsagent;

import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.common.utils.UjTools;
import com.pribevan.mars.core.common.utils.WaitProgress;
import com.pribevan.mars.core.plugin.OperationBase;
import com.pribevan.mars.platform.MarsPlatform;

import org.json.JSONObject;

/**
 * Reports replies that failed: a main reply with a non-zero "status", and the service notice
 * (reply 56) that any batch may carry. The handlers out of the build (NetTaskHandlerBaseForMars
 * and handler/login) still call the first one ServiceReplyResolver.StatusResolve / ErrorResolve.
 */
public class MarsAgentResultHandler {
    // Reply-56 statuses that end the login; LoginMgr.CheckLoginState reports them as 17 / 19.
    public static final int SERVICE_DUPLICATE_LOGIN = 17;
    public static final int SERVICE_DIRTY_LOGIN = 19;

    /**
     * Toasts the status, closes the progress dialog and sends MarsPlatform "2" with the reply
     * code and the status.
     */
    public static void handleErrorReply(JSONObject reply) {
        // Missing fields fall back to "" and -1, so a reply without status or code still reaches
        // the game, for example as {"-1", ""}.
        String status = reply.optString(MarsNetworkAgent.JDKEY_STATUS, "");
        int replyCode = reply.optInt(MarsNetworkAgent.JDKEY_REPLY, -1);
        UjLog.LogErr("Reply " + replyCode + " failed, status = " + status);
        WaitProgress.Instance().DismissProgress();
        // The localized "FailErrorCode" text is joined with the raw status, for example "<text> :
        // 5".
        UjTools.SafeToast(UjTools.GetStringResource("FailErrorCode") + " : " + status);
        MarsMain.Instance().SendMessage(OperationBase.PLATFORM_MARS_AGENT, MarsPlatform.MARS_PLATFORM_MSG_ERROR, new String[]{ Integer.toString(replyCode), status });
    }

    /**
     * Reply 56: shows the server's "error" text (or the status) and marks a duplicate or dirty
     * login so the game is asked to log in again.
     */
    public static void handleServiceNotice(JSONObject reply) {
        String status = reply.optString(MarsNetworkAgent.JDKEY_STATUS, "");
        String error = reply.optString(MarsNetworkAgent.JDKEY_ERROR, "");
        UjLog.LogErr("Service notice, status = " + status + ", error = " + error);
        WaitProgress.Instance().DismissProgress();

        // Statuses are matched as strings against 17 and 19, and these two take precedence over
        // any error text. Unlike handleErrorReply, nothing is sent to the game here; only the
        // login state and the toast change.
        if (status.equals(Integer.toString(SERVICE_DUPLICATE_LOGIN))) {
            LoginMgr.Instance().CurrentLoginState = LoginMgr.LoginState.DUPLICATE;
            UjTools.SafeToast(UjTools.GetStringResource("IllegalSession"));
        } else if (status.equals(Integer.toString(SERVICE_DIRTY_LOGIN))) {
            LoginMgr.Instance().CurrentLoginState = LoginMgr.LoginState.DIRTY;
            UjTools.SafeToast(UjTools.GetStringResource("IllegalPasskey"));
        } else if (!error.equals("")) {
            UjTools.SafeToast(error);
        } else {
            UjTools.SafeToast(UjTools.GetStringResource("FailErrorCode") + " : " + status);
        }
    }
}
