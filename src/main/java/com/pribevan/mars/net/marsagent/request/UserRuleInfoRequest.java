/*
 * Runs the base user-rule reply handling, which stores agreement data in AgreementManager. It then
 * sends that manager's agreement JSON to the agent platform as a user-rule-info reply. The super
 * call comes first, so the JSON is read after this reply's data has been stored.
 */
package com.pribevan.mars.net.marsagent.request;

import com.pribevan.mars.agreement.AgreementManager;
import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.plugin.OperationBase;
import com.pribevan.mars.platform.MarsPlatform;

public class UserRuleInfoRequest extends UserRuleRequest {

	public UserRuleInfoRequest(int type) {
		super(type);
	}

	@Override
	public void processResult() {
		super.processResult();

		MarsMain.Instance().SendMessage(OperationBase.PLATFORM_MARS_AGENT, MarsPlatform.MARS_PLATFORM_MSG_REPLY_USER_RULE_INFO, new String[] { AgreementManager.getInstance().getAgreementJson() });
	}
}
