/*
 * Asks the server for a new session key using the current login session. When the reply's status
 * parses to 0, it stores the reply's sessionKey through DSSManager. Any other status leaves the
 * stored key unchanged.
 */
package com.pribevan.mars.net.marsagent.request;

import com.pribevan.mars.DSS.DSSManager;
import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.net.BatchReplyRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionKeyRequest extends BatchReplyRequest {

	public SessionKeyRequest(int type) {
		super(type);
		this.invalidReplyCode = 94;
		this.mainReplyCode = 95;
	}

	@Override
	public String buildRequestData() {
		JSONObject jobjtemp = new JSONObject();
		try {
			jobjtemp.put("cmd", invalidReplyCode);
			jobjtemp.put("session", LoginMgr.Instance().GetLoginSession());
		} catch (JSONException e) {
			UjLog.LogErr(getClass().getSimpleName(), e);
		}

		return getTransmitData(jobjtemp);

	}

	@Override
	public void processResult() {
		try {
			// The status is read as a string and then parsed. A missing status or sessionKey field
			// throws JSONException, which is logged and leaves the key unchanged.
			int status = Integer.parseInt(currentReply.getString("status"));
			if (status != 0) {
				return;
			}

			// 更新本地端SESSIONKEY
			String newSessionKey = currentReply.getString("sessionKey");
			DSSManager.Instance().SetSessionKey(newSessionKey);

		} catch (JSONException e) {
			UjLog.LogErr(getClass().getSimpleName(), e);
		}
	}

	@Override
	public void onNetworkError(String url) {

	}

	@Override
	public void onBadResponse(String url, int responseCode) {

	}

}
