/*
 * Sends an error report with the login session, made from the first four params: log text, stack
 * trace, numeric type and save-log flag. The reply is not used.
 */
package com.pribevan.mars.net.marsagent.request;

import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.net.BatchReplyRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorLogRequest extends BatchReplyRequest {

	public ErrorLogRequest(int type) {
		super(type);
		// The same value is sent as the "cmd" field in buildRequestData.
		this.invalidReplyCode = 30;
	}

	@Override
	public String buildRequestData() {
		// params must hold at least four entries in this order, and params[2] must be integer text
		// for Integer.valueOf to succeed.
		String log = params[0];
		String stackTrace = params[1];
		String type = params[2];
		String isSaveLog = params[3];
		JSONObject jobjtemp = new JSONObject();
		try {
			jobjtemp.put("cmd", invalidReplyCode);
			jobjtemp.put("session", LoginMgr.Instance().GetLoginSession());
			jobjtemp.put("l2s_type", Integer.valueOf(type));
			jobjtemp.put("l2s_log", log);
			jobjtemp.put("l2s_stackTrace", stackTrace);
			jobjtemp.put("l2s_saveLog", isSaveLog);
		} catch (JSONException e) {
			UjLog.LogErr(getClass().getSimpleName(), e);
		}

		return getTransmitData(jobjtemp);

	}

	/**
	 * Nothing is done with the reply.
	 */
	@Override
	public void processResult() {
	}

	@Override
	public void onNetworkError(String url) {

	}

	@Override
	public void onBadResponse(String url, int responseCode) {

	}
}
