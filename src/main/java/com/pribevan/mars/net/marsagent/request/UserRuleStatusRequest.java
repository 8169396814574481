/*
 * After the base handler stores the server's user-rule and privacy times, compares them with times
 * saved for the player in AccountPrefs. If either is newer and its prompt is enabled, opens the
 * readme panel and posts a need-update message; otherwise it continues through proceedAfterRule.
 * Without login info the saved times stay 0, so any positive server time counts as newer.
 */
package com.pribevan.mars.net.marsagent.request;

import com.pribevan.mars.agreement.AgreementManager;
import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.common.prefs.AccountPrefs;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.common.utils.UjTools;
import com.pribevan.mars.core.plugin.OperationBase;
import com.pribevan.mars.platform.MarsPlatform;

public class UserRuleStatusRequest extends UserRuleRequest {

	public UserRuleStatusRequest(int type) {
		super(type);
	}

	@Override
	public void processResult() {
		super.processResult();

		boolean needAskUserRuleBase = false;
		boolean needAskPrivacyBase = false;

		Long oldUserRuleTime = Long.valueOf("0");
		Long oldPrivacyTime = Long.valueOf("0");

		// With no login info there is no player ID to look up, so both old times keep their 0
		// default.
		if (LoginMgr.Instance().HasInfoForLogin()) {

			UjLog.LogDebug("AskUserRuleStatusBase , platform : " + AgreementManager.getInstance().getActionCode());
			String openId = LoginMgr.Instance().GetPlayerID();
			oldUserRuleTime = AccountPrefs.getInstance(openId).getUserRuleUpdateTime(Long.valueOf("0"));
			oldPrivacyTime = AccountPrefs.getInstance(openId).getPrivacyUpdateTime(Long.valueOf("0"));

		}

		// Both Longs are unboxed for the comparison: a server time of 200 against a stored 150
		// marks the rule for asking, while an equal 150 does not.
		needAskUserRuleBase = UjTools.IsAskUserRuleEnabled() && userRuleTime > oldUserRuleTime;

		needAskPrivacyBase = UjTools.IsAskPrivacyEnabled() && privacyTime > oldPrivacyTime;

		// Either flag alone opens the panel, which receives both flags and both URLs.
		if (needAskUserRuleBase || needAskPrivacyBase) {

			MarsPlatform.OpenReadmePanel(needAskUserRuleBase, needAskPrivacyBase, userRuleUrl, privacyUrl);

			UjLog.LogInfo("UserRule has been update, OpenReadme.");

			try {
				// Any exception here only prints a stack trace, after the panel has already been
				// opened.
				MarsMain.Instance().SendMessage(OperationBase.PLATFORM_MARS_AGENT, MarsPlatform.MARS_PLATFORM_MSG_USER_RULE_NEED_UPDATE, new String[] { String.valueOf(userRuleTime), String.valueOf(privacyTime), userRuleUrl, privacyUrl });
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// Neither document needs asking, so the flow continues as it does after a failed
			// request.
			proceedAfterRule();
		}

	}
}
