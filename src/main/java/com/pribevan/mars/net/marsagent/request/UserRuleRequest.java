/*
 * Fetches user-rule and privacy agreement info without a session, sending game id, company,
 * language, option and player id. On reply, it reads both document URLs and update times, passes
 * them to AgreementManager and saves a cache expiry time in shared preferences. On a network error
 * or bad response, it goes straight to proceedAfterRule. That method opens the user-center frame
 * or logs in by hashed account ID, depending on the manager's agreement action. Subclasses read
 * the fields filled here after calling super.processResult.
 */
package com.pribevan.mars.net.marsagent.request;

import com.pribevan.mars.MarsSettings;
import com.pribevan.mars.agreement.AgreementManager;
import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.common.SharedPrefs;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.common.utils.UjTools;
import com.pribevan.mars.core.net.BatchReplyRequest;
import com.pribevan.mars.view.FrameManager;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class UserRuleRequest extends BatchReplyRequest {

	/**
	 * These four fields hold empty strings and zero until processResult fills them from a reply.
	 */
	protected String userRuleUrl = "";
	protected String privacyUrl = "";
	protected Long userRuleTime = Long.valueOf("0");
	protected Long privacyTime = Long.valueOf("0");

	public UserRuleRequest(int type) {
		super(type);

		this.invalidReplyCode = 107;
		this.mainReplyCode = 108;
	}

	@Override
	public String buildRequestData() {
		JSONObject jobjtemp = new JSONObject();
		try {
			UjLog.LogDebug("GetTransmitData");
			jobjtemp.put("cmd", invalidReplyCode);
			// The session is sent empty, so this request does not depend on a login session.
			jobjtemp.put("session", "");
			jobjtemp.put("id", UjTools.GetStringResource("gameid"));
			jobjtemp.put("comp", UjTools.GetSDKCompany());
			jobjtemp.put("lang", UjTools.GetSDKLanguage());
			jobjtemp.put("option", UjTools.GetStringResource("AskUserRuleCheckOption"));
			jobjtemp.put("p", LoginMgr.Instance().GetPlayerID());
		} catch (JSONException e) {
			UjLog.LogErr(getClass().getSimpleName(), e);
		}

		return getTransmitData(jobjtemp);

	}

	@Override
	public void processResult() {

		UjLog.LogDebug("OnNetReply, args:" + Arrays.toString(params));

		// optString and optLong give "" and 0 for missing keys instead of throwing, so a partial
		// reply still stores values.
		userRuleUrl = currentReply.optString("uURL");
		privacyUrl = currentReply.optString("pURL");

		userRuleTime = currentReply.optLong("time");
		privacyTime = currentReply.optLong("ptime");

		AgreementManager.getInstance().setAgreementData(userRuleTime.longValue(), privacyTime.longValue(), userRuleUrl, privacyUrl);

		// The expiry is in seconds: 5,000,000 ms becomes 5,000 s, and with userRuleCacheSeconds of
		// 3600 the stored value is 8,600.
		Long exptime = System.currentTimeMillis() / 1000L + MarsSettings.userRuleCacheSeconds;
		SharedPrefs.getInstance().setLong("Mars_UserRule_UpdateTime", exptime);

	}

	@Override
	public void onNetworkError(String url) {
		// A failed request skips storing agreement data but still continues the flow through
		// proceedAfterRule.
		proceedAfterRule();
	}

	@Override
	public void onBadResponse(String url, int responseCode) {
		UjLog.LogDebug("OnResponseCodeError - ");
		proceedAfterRule();
	}

	protected void proceedAfterRule() {

		// Only ACTION_AGREEMENT_OPEN_USER_CENTER_PANEL opens frame 111. Every other action logs in
		// by hashed account ID, passing whether the account is new.
		switch (AgreementManager.getInstance().getAgreementAction()) {

		case ACTION_AGREEMENT_OPEN_USER_CENTER_PANEL:

			FrameManager.getInstance().openFrame(111);
			break;

		default:
			LoginMgr.Instance().LoginByHashAccountId(LoginMgr.Instance().IsNewAccount());
			break;
		}
	}

}
