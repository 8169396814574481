/*
 * Logs in with a mobile mail account and password and, on success, hands the game and mail
 * accounts to LoginMgr's SNS dispatcher. buildRequestData keeps the mail account in a field, and
 * handleReply stores it in LoginMgr once the server reports success. Unlike the forgot-password
 * request, handleReply does not check the reply code before reading status.
 */
package com.pribevan.mars.net.marsagent.platformbind;

import com.pribevan.mars.MarsDefines;
import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.net.BatchReplyRequest;
import com.pribevan.mars.net.marsagent.MarsAgentResultHandler;
import com.pribevan.mars.net.marsagent.MobileMailNotifier;
import com.pribevan.mars.net.marsagent.MobileMailResultCode;
import com.pribevan.mars.platform.MobileMailPlatform;
import com.pribevan.mars.view.FrameManager;

import org.json.JSONException;
import org.json.JSONObject;

public class MobileMailLogin extends BatchReplyRequest{
	
	/**
	 * Set by buildRequestData. If a reply is processed on an instance that never built its
	 * request, the value stored in LoginMgr is "".
	 */
	private String mailAccount = "";
	private String mailPassword = "";
	String code= "";
	String gameAccount = "";
	
	public MobileMailLogin(int type) {
		super(type);
	    invalidReplyCode = 82;
	    mainReplyCode = 821;
	}

	@Override
	public String buildRequestData(){
	    // params: device ID (sent as the session), mail account, password.
	    String  deviceId  = params[0];
        mailAccount = params[1];
        mailPassword = params[2];
        
        // Only the account is logged, not the password.
        UjLog.LogInfo("MailAccount : " + mailAccount );
	        
	    JSONObject json = new JSONObject();
	    try {
	        json.put("cmd", invalidReplyCode);
	        json.put("session", deviceId);
	        json.put("mobilemailaccount", mailAccount);
	        json.put("mobilemailpassword", mailPassword);
	    } catch (JSONException e) {
	        e.printStackTrace();
	    }
	
	    return getTransmitData(json);
	}
	
	@Override
	public void processResult() {
     handleReply();
	}
     
	public void handleReply(){
	 
         try {
             // A non-numeric status throws NumberFormatException, which is not caught here. A
             // nonzero status goes only to the shared error handler.
             int status = Integer.parseInt(currentReply.getString("status"));
             
             if( status != 0)
             {
            	 MarsAgentResultHandler.handleErrorReply(currentReply);
         		return;
             }
             
             code = currentReply.getString("code");
             
             UjLog.LogInfo("API Reply Code : " + code );
             
             // The notifier receives every code, success or not.
             MobileMailNotifier.sendResult(MobileMailPlatform.LOGIN, code);
             
             if(code.equals(MobileMailResultCode.SUCCESS))
             {
                 // gameaccount is read only on success. If it is missing, JSONException skips
                 // storing the mail account and the dispatch.
                 gameAccount = currentReply.getString("gameaccount");
                 UjLog.LogInfo("\u767b\u5165\u6210\u529f UJ_id : " + gameAccount );
                 
                 
                 LoginMgr.Instance().SetMobileMailAccount(mailAccount);
                 // The normal and the sys account setters both get the same mail account.
                 LoginMgr.Instance().SetSysMobileMailAccount(mailAccount);
                 
                 if(LoginMgr.Instance().IsLoginUI()) {
			            FrameManager
						.getInstance()
						.sendFrameMessage(0, null);
	            }
                 // Called with MOBILEMAIL and both accounts joined by a comma: game account "1001" and
                 // mail account "user" give "1001,user". This runs whether or not a login UI frame
                 // was shown.
                 LoginMgr.Instance().RequestDispatcherSns(MarsDefines.Platform.MOBILEMAIL, gameAccount + "," + mailAccount);
             }
             

         } catch (JSONException e) {
             e.printStackTrace();
         }
     }

	@Override
	public void onNetworkError(String url) {
	}

	@Override
	public void onBadResponse(String url, int responseCode) {

	}
}
