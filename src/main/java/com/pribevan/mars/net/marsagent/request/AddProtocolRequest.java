/*
 * Builds a request carrying a caller-chosen command number, the current login session and all
 * parameters joined into one string. On reply, it forwards the reply JSON text to the agent
 * platform as an add-protocol message. The constructor also sets the inherited handleAllReplies
 * flag.
 */
package com.pribevan.mars.net.marsagent.request;

import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.net.BatchReplyRequest;
import com.pribevan.mars.core.plugin.OperationBase;
import com.pribevan.mars.platform.MarsPlatform;

import org.json.JSONException;
import org.json.JSONObject;

public class AddProtocolRequest extends BatchReplyRequest {

	/**
	 * Sent as the "cmd" field. It comes from the caller, unlike the sibling requests, which send
	 * invalidReplyCode.
	 */
	private int cmd;

	public AddProtocolRequest(int type, int cmd) {
		super(type);
		this.cmd = cmd;
		this.handleAllReplies = true;
	}

	@Override
	public String buildRequestData() {
		// Each parameter is followed by a comma, so params {"a","b"} gives "a,b," with a trailing
		// comma, and an empty params array gives "".
		String data = "";
		for (String s : params) {
			data += s;
			data += ",";
		}
		JSONObject jobjtemp = new JSONObject();
		try {
			jobjtemp.put("cmd", cmd);
			jobjtemp.put("session", LoginMgr.Instance().GetLoginSession());
			jobjtemp.put("data", data);
		} catch (JSONException e) {
			// A JSONException is only logged, and the partly filled object is still sent.
			UjLog.LogErr(getClass().getSimpleName(), e);
		}

		return getTransmitData(jobjtemp);

	}

	@Override
	public void processResult() {
		notifyAddProtocol();
	}

	@Override
	public void onNetworkError(String url) {

	}

	@Override
	public void onBadResponse(String url, int responseCode) {

	}

	public void notifyAddProtocol() {
		// The whole reply object is turned into text and passed as the single message argument.
		MarsMain.Instance().SendMessage(OperationBase.PLATFORM_MARS_AGENT, MarsPlatform.MARS_PLATFORM_MSG_ADD_PROTOCOL, new String[] { currentReply.toString() });
	}
}
