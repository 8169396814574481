/*
 * Sends the nickname from params[0] with the login session. On a reply with status 0, it stores
 * that nickname in LoginMgr.Nickname, logs success and calls RequestSetNickname(false). The
 * nickname is kept in a field between building and the reply, so buildRequestData must run before
 * handleSetNicknameReply.
 */
package com.pribevan.mars.net.marsagent.request;

import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.common.utils.UjTools;
import com.pribevan.mars.core.net.BatchReplyRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class SetNicknameRequest extends BatchReplyRequest {

	/**
	 * Stays null until buildRequestData runs.
	 */
	String nickname = null;

	public SetNicknameRequest(int type) {
		super(type);
		this.invalidReplyCode = 101;
		this.mainReplyCode = 102;
	}

	@Override
	public String buildRequestData() {
		nickname = params[0];
		JSONObject jobjtemp = new JSONObject();
		try {
			jobjtemp.put("cmd", invalidReplyCode);
			jobjtemp.put("session", LoginMgr.Instance().GetLoginSession());
			jobjtemp.put("nickname", nickname);
		} catch (JSONException e) {
			UjLog.LogErr(getClass().getSimpleName(), e);
		}

		return getTransmitData(jobjtemp);

	}

	@Override
	public void processResult() {
		handleSetNicknameReply();
	}

	@Override
	public void onNetworkError(String url) {

	}

	@Override
	public void onBadResponse(String url, int responseCode) {

	}

	public void handleSetNicknameReply() {
		try {
			// Any non-zero status only logs the failure text, and LoginMgr.Nickname keeps its
			// earlier value.
			int status = Integer.parseInt(currentReply.getString("status"));// 设定暱称，0代表成功
			if (status != 0) {
				UjLog.LogErr(UjTools.GetStringResource("SettingNicknameFail"));
			} else// status == 0
			{
				LoginMgr.Nickname = nickname;
				UjLog.LogInfo(UjTools.GetStringResource("SettingNicknameFinish"));
				// Called only on success, after Nickname has been updated.
				LoginMgr.Instance().RequestSetNickname(false);
			}
		} catch (JSONException e) {
			UjLog.LogErr(getClass().getSimpleName(), e);
		}
	}

}
