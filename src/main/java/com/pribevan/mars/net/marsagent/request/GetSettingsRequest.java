/*
 * Requests settings for a session given by the caller and the SDK language. When the request data
 * is built, it sets MarsSettings.settingsState to 1. On reply, it only posts a settings-complete
 * message with no arguments to the agent platform; the reply content is not read here.
 */
package com.pribevan.mars.net.marsagent.request;

import com.pribevan.mars.MarsSettings;
import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.common.utils.UjTools;
import com.pribevan.mars.core.net.BatchReplyRequest;
import com.pribevan.mars.core.plugin.OperationBase;
import com.pribevan.mars.platform.MarsPlatform;

import org.json.JSONException;
import org.json.JSONObject;

public class GetSettingsRequest extends BatchReplyRequest {

	public GetSettingsRequest(int type) {
		super(type);
		// 11 is also sent as "cmd", while 12 is kept as mainReplyCode.
		this.invalidReplyCode = 11;
		this.mainReplyCode = 12;
	}

	@Override
	public String buildRequestData() {
		// Set before the JSON is built, so the state is 1 even if building the object fails.
		MarsSettings.settingsState = 1;
		// The session comes from params[0], not from LoginMgr as in the sibling requests.
		String session = params[0];
		JSONObject jobjtemp = new JSONObject();
		try {
			jobjtemp.put("cmd", invalidReplyCode);
			jobjtemp.put("session", session);
			jobjtemp.put("language_code", UjTools.GetSDKLanguage());
		} catch (JSONException e) {
			UjLog.LogErr(getClass().getSimpleName(), e);
		}

		return getTransmitData(jobjtemp);

	}

	@Override
	public void processResult() {
		MarsMain.Instance().SendMessage(OperationBase.PLATFORM_MARS_AGENT, MarsPlatform.MARS_PLATFORM_MSG_GET_SETTINGS_COMPLETE, new String[] {});
	}

	@Override
	public void onNetworkError(String url) {

	}

	@Override
	public void onBadResponse(String url, int responseCode) {

	}
}
