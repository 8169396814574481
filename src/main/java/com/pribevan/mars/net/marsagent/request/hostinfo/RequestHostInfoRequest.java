/*
 * Requests host info with action 1 for the host in params[0], or for an empty host when no param
 * is given. On status 0, the reply's hostInfo object goes to HostInfoManager together with the
 * host string that was asked for. Other statuses go to the shared error handler.
 */
package com.pribevan.mars.net.marsagent.request.hostinfo;

import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.hostinfo.HostInfoManager;
import com.pribevan.mars.net.marsagent.MarsAgentResultHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks for the info of one host, or of all hosts when the host is "" (action 1).
 */
public class RequestHostInfoRequest extends HostInfoRequestBase {
	private String host = "";

	public RequestHostInfoRequest(int type) {
		super(type);
	}

	@Override
	public String buildRequestData() {
		// Kept in a field because processResult needs the requested host and the reply is matched
		// to it only through this instance.
		host = getParam(0, "");
		JSONObject jobjtemp = new JSONObject();
		try {
			jobjtemp = buildBase(1);
			jobjtemp.put("host", host);
		} catch (JSONException e) {
			UjLog.LogErr(getClass().getSimpleName(), e);
		}
		return getTransmitData(jobjtemp);
	}

	@Override
	public void processResult() {
		try {
			int status = Integer.parseInt(currentReply.getString("status"));
			if (status != 0) {
				MarsAgentResultHandler.handleErrorReply(currentReply);
				return;
			}
			// A reply without hostInfo throws JSONException and only reaches the log.
			HostInfoManager.instance().onHostInfoReply(host, currentReply.getJSONObject("hostInfo"));
		} catch (JSONException e) {
			UjLog.LogErr(getClass().getSimpleName(), e);
		}
	}
}
