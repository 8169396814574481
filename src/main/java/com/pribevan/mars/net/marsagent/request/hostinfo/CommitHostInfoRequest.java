/*
 * Sends a host and its measured speed with action 2, then reports the outcome to HostInfoManager.
 * Host and speed are kept from buildRequestData so processResult can pass them along with the
 * success flag.
 */
package com.pribevan.mars.net.marsagent.request.hostinfo;

import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.hostinfo.HostInfoManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores the measured speed of a host (action 2).
 */
public class CommitHostInfoRequest extends HostInfoRequestBase {
	private String host = "";
	private String speed = "";

	public CommitHostInfoRequest(int type) {
		super(type);
	}

	@Override
	public String buildRequestData() {
		host = params[0];
		speed = params[1];
		JSONObject jobjtemp = new JSONObject();
		try {
			jobjtemp = buildBase(2);
			jobjtemp.put("host", host);
			jobjtemp.put("speed", speed);
		} catch (JSONException e) {
			UjLog.LogErr(getClass().getSimpleName(), e);
		}
		return getTransmitData(jobjtemp);
	}

	@Override
	public void processResult() {
		try {
			int status = Integer.parseInt(currentReply.getString("status"));
			// Non-zero statuses never reach the error handler; the manager only receives false.
			HostInfoManager.instance().onCommitReply(host, speed, status == 0);
		} catch (JSONException e) {
			UjLog.LogErr(getClass().getSimpleName(), e);
		}
	}
}
