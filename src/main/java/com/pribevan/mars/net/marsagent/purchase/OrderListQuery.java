/*
 * Asks the server for the order list of a character on a server and forwards the returned order
 * count to a platform. buildRequestData sends the server ID, character ID and character name from
 * params, with action 5 and the current login session. processResult reads the reply directly and
 * passes orderListCount to the Google or the Pribevan platform, depending on
 * GoogleBillingManager's in-app support value.
 */
package com.pribevan.mars.net.marsagent.purchase;

import com.pribevan.mars.billing.GoogleBillingManager;
import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.net.BatchReplyRequest;
import com.pribevan.mars.platform.GooglePlatform;
import com.pribevan.mars.platform.PribevanPlatform;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderListQuery extends BatchReplyRequest {

	public OrderListQuery(int i) {
		super(i);
		// 67 is sent as cmd. processResult does not compare the reply code with 68.
		invalidReplyCode = 67;
		mainReplyCode = 68;
	}

	@Override
	public String buildRequestData() {

		String serverID = params[0];
		String characterID = params[1];
		String characterName = params[2];

	    JSONObject requestData = new JSONObject();
        try {
			requestData.put("cmd", invalidReplyCode);
			requestData.put("session", LoginMgr.Instance().GetLoginSession());
			requestData.put("action", 5);
			requestData.put("serverID", serverID);
			requestData.put("characterID", characterID);
			requestData.put("characterName", characterName);
		} catch (JSONException e) {
			UjLog.LogErr(getClass().getSimpleName(), e);
		}
        return getTransmitData(requestData);
	}

	@Override
	public void processResult() {
        try {
        	int status = Integer.parseInt(currentReply.getString("status"));
        	// A nonzero status returns without messaging either platform.
        	if(status != 0) {
        		return;
        	}

        	// Any value other than 1 reports through channel "2" on the Google platform; exactly 1
        	// reports through channel "3" on the Pribevan platform.
        	if(GoogleBillingManager.getInstance().getIsSupportInApp() != 1) {
        		// orderListCount travels as a string. If the key is missing, JSONException sends
        		// nothing.
        		MarsMain.Instance().SendMessage("2", GooglePlatform.GOOGLE_PLATFORM_SEND_UJ_ORDER_LIST, new String[]{
        			currentReply.getString("orderListCount")
        		});
        	} else {
        		MarsMain.Instance().SendMessage("3", PribevanPlatform.PRIBEVAN_PLATFORM_SEND_UJ_ORDER_LIST, new String[]{
        			currentReply.getString("orderListCount")
        		});
        	}
        } catch( JSONException e ) {
        	UjLog.LogErr(getClass().getSimpleName(), e);
        }
    }


	@Override
	public void onNetworkError(String exception) {
	}

	@Override
	public void onBadResponse(String replyData, int replyLen) {

	}

}
