/*
 * Logs in with a stored account ID, player ID and password version, then runs follow-up work on
 * success. buildRequestData saves its four params in fields, and handleReply copies them into
 * LoginMgr only when the reply holds a token, login session and pass key. A successful reply also
 * records bound platforms, the new-account flag, agreement times and a DSS session key. It then
 * opens the new-account frame, runs the pending post-login action, or signals success to the
 * platform. runActionAfterLogin is public static, dispatches on LoginMgr's pending action and
 * resets it to ACTION_NONE afterwards; network errors and bad responses also clear that action.
 */
package com.pribevan.mars.net.marsagent.platformbind;

import com.pribevan.mars.DSS.DSSManager;
import com.pribevan.mars.MarsDefines;
import com.pribevan.mars.MarsSettings;
import com.pribevan.mars.agreement.AgreementManager;
import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.common.prefs.AccountPrefs;
import com.pribevan.mars.core.common.utils.UjAlertDialog;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.common.utils.UjTools;
import com.pribevan.mars.core.net.BatchReplyRequest;
import com.pribevan.mars.core.plugin.OperationBase;
import com.pribevan.mars.net.marsagent.request.PostLoginActionThread;
import com.pribevan.mars.platform.MarsPlatform;
import com.pribevan.mars.platform.PribevanPlatform;
import com.pribevan.mars.view.FrameManager;
import com.pribevan.mars.view.adapter.model.BindMenuItem;

import org.json.JSONException;
import org.json.JSONObject;

public class HashedAccountLogin extends BatchReplyRequest
{
	/**
	 * These four are filled by buildRequestData and read back by handleReply, so the same instance
	 * must build the request before its reply is processed.
	 */
	String deviceId;
	String accountId;
	String playerId;
	String passwordVersion;
	
	
	public HashedAccountLogin(int requestType){
		super(requestType);
		// 44 is sent as cmd. handleReply does not compare the reply code with 47.
		invalidReplyCode = 44;
		mainReplyCode = 47;
	}
	
	@Override
	public String buildRequestData(){
		
		deviceId = params[0];
		accountId = params[1];
		playerId = params[2];
		// params needs four entries. Request keys "0" and "1" carry the account ID and player ID.
		passwordVersion = params[3];
		
		JSONObject requestData = new JSONObject();
        try {
			requestData.put("cmd", invalidReplyCode);
			requestData.put("session", deviceId);
			requestData.put("0", accountId);
			requestData.put("1", playerId);
			requestData.put("pwd_version", passwordVersion);
			requestData.put("mars_version", MarsSettings.marsVersion);
		} catch (JSONException e) {
			UjLog.LogErr(getClass().getSimpleName(), e);
		}
        return getTransmitData(requestData);
	}
	
	@Override
	public void processResult() {
		handleReply();
	}

	// reply keys: 0 token, 1 login session, 2 pass key, 3 bound platform list, 4 account level, 5 DSS session key, 6 new account flag
	
	String accessToken = null;
	/**
	 * These are kept in fields so the success branch can pass them to the platform success
	 * message.
	 */
	String loginSession = null;
	String passKey = null;
	
	@Override
	public void onNetworkError(String url) {
		// Clearing the pending action here keeps a later successful login from running it.
		LoginMgr.Instance().SetActionAfterLogin(LoginMgr.ActionAfterLogin.ACTION_NONE);
	}
	
	@Override
	public void onBadResponse(String url, int responseCode) {
		LoginMgr.Instance().SetActionAfterLogin(LoginMgr.ActionAfterLogin.ACTION_NONE);
	}
	
	public void handleReply() {
        try {
        	// Keys "0" to "2" are required. A missing key reads as null and takes the failure
        	// branch, and nothing is stored in LoginMgr.
        	accessToken = currentReply.optString("0", null);
        	loginSession = currentReply.optString("1", null);
        	passKey = currentReply.optString("2", null);

        	// check login success
        	if(accessToken == null || loginSession == null || passKey == null) {
        		// login failed
        		UjLog.LogInfo(" Login by Hashed Acount Fail");
        		LoginMgr.Instance().SetActionAfterLogin(LoginMgr.ActionAfterLogin.ACTION_NONE);
        	} else {
        		// login success
        		LoginMgr.Instance().SetAccessToken(accessToken);
        		LoginMgr.Instance().SetLoginSession(loginSession);
                LoginMgr.Instance().SetPassKey(passKey);
	            
                UjLog.LogInfo(" Login by Hashed Acount Success");
                
                JSONObject bindPlatformFlagList = null;
                // Key "3" holds a JSON object encoded as a string. When the key is absent, an
                // empty object is used so both list setters still get a value. A malformed string
                // throws JSONException after the token, session and pass key are already stored.
                if(!currentReply.has("3")) {
                	bindPlatformFlagList = new JSONObject();
                } else {
                	bindPlatformFlagList = new JSONObject(currentReply.getString("3"));
                }
                                
                LoginMgr.Instance().SetPlayerID(playerId);
                LoginMgr.Instance().SetAccountID(accountId);
                LoginMgr.Instance().SetDeviceID(deviceId);
                LoginMgr.Instance().SetPasswordVersion(passwordVersion);
                LoginMgr.Instance().SetBindPlatformList(bindPlatformFlagList);
                // The same parsed object is passed to both bind-list setters.
                LoginMgr.Instance().SetSysBindPlatformList(bindPlatformFlagList);

                // "-1" stands in for an absent key "6"; in that case the new-account flag in
                // LoginMgr is left unchanged.
                String isNewAccount = currentReply.optString("6", "-1");

                if(!isNewAccount.equals("-1"))
                {
                    LoginMgr.Instance().SetIsNewAccount(isNewAccount);
                }

                
                // Agreement update times from AgreementManager are stored in the prefs for this
                // player ID.
                AccountPrefs.getInstance(playerId).setPrivacyUpdateTime(AgreementManager.getInstance().getPrivacyUpdateTime());
                AccountPrefs.getInstance(playerId).setUserRuleUpdateTime(AgreementManager.getInstance().getUserRuleUpdateTime());

	            // The state is set before keys "4" and "5" are read, so a failure there leaves it
	            // at LOGIN_SUCCESS.
	            LoginMgr.Instance().CurrentLoginState = LoginMgr.LoginState.LOGIN_SUCCESS;

	            if(currentReply.has("4")) {
		            String accountLevel = currentReply.getString("4");
		            UjLog.LogInfo("Account Level : " + accountLevel);
	            }
	            if(currentReply.has("5")) {
		            DSSManager.Instance().SetSessionKey(currentReply.getString("5"));
		            UjLog.LogInfo("Dss SessionKey received");
	            }

	            // if login ui, close it, if entry the game, notify platform login success
	            if(LoginMgr.Instance().IsLoginUI()) {
		            // A new account opens frame 110 and sets the screenshot flag instead of
		            // running the pending action. That action is not cleared on this path.
		            if(LoginMgr.Instance().IsNewAccount()) {
			            FrameManager
			            .getInstance()
			            .openFrame(110);
						LoginMgr.DoScreenshot = true;
		            } else {
				        // run the action pending after login
				        if (LoginMgr.Instance().GetActionAfterLogin() != LoginMgr.ActionAfterLogin.ACTION_NONE) {
				        	// runActionAfterLogin resets the pending action when it finishes.
				        	runActionAfterLogin();
				        } else {
				        	// The success message carries the token, session and pass key in that
				        	// order. Frame message 0 follows it.
				        	MarsMain.Instance().SendMessage(OperationBase.PLATFORM_MARS_AGENT, MarsPlatform.MARS_PLATFORM_MSG_SUCCESS, new String[] {accessToken, loginSession, passKey});
					        UjTools.SafeToast(UjTools.GetStringResource("LoginSuccess"));
					        FrameManager
							.getInstance()
							.sendFrameMessage(0, null);
				        }
		            }
	            } else {
		            // Outside the login UI, the pending action is neither run nor cleared here.
		            MarsMain.Instance().SendMessage(OperationBase.PLATFORM_MARS_AGENT, MarsPlatform.MARS_PLATFORM_MSG_SUCCESS, new String[] {accessToken, loginSession, passKey});
	                UjTools.SafeToast(UjTools.GetStringResource("LoginSuccess"));
	            }
        	}
        } catch( JSONException e) {
			UjLog.LogErr(getClass().getSimpleName(), e);
        }
    }
	
	/**
	 * Every case starts UI, bind or web work. Only ACTION_ASK_MODIFY_MOBILEMAIL_PASSWORD continues
	 * into the next case, so it both shows its dialog and opens frame 111.
	 */
	public static void runActionAfterLogin(){
    	switch(LoginMgr.Instance().GetActionAfterLogin()){
    		case ACTION_BINDFACEBOOK :
    		
    			// Maintenance mode routes Facebook binding through the Pribevan variant.
    			if(MarsSettings.maintenanceMode){
    				LoginMgr.Instance().BindByPribevanFacebook();	
    			}else {
    				LoginMgr.Instance().BindByFacebook();
    			}
        		break;
    		
    		case ACTION_UNBINDFACEBOOK :
    			LoginMgr.Instance().UnBindFacebook();
    			break;
    			
    		case ACTION_BINDGOOGLE :
    			LoginMgr.Instance().BindByGooglePlay();
        		break;
    		
    		case ACTION_UNBINDGOOGLE :
    			LoginMgr.Instance().UnBindGooglePlay();
    			break;	
        		
    		case ACTION_MODIFY_MOBILEMAIL_PASSWORD:
				FrameManager
				.getInstance()
				.openFrame(105);
        		break;

    		case ACTION_MODIFY_QUICKACCOUNT_PASSWORD:
                // The one-click password from LoginMgr is the only data handed to frame 119.
                FrameManager
                        .getInstance()
                        .openFrameWithData(119, new Object[] { LoginMgr
                                .Instance().GetOneClickPassword() });
                break;

    		case ACTION_ASK_MODIFY_MOBILEMAIL_PASSWORD:

    			 // The toast appears at once, while the success message is sent only if the dialog
    			 // below is cancelled.
    			 UjTools.SafeToast(UjTools.GetStringResource("LoginSuccess"));
    			 
                // Both this dialog and frame 111 are opened. Cancelling the dialog sends the
                // success message and closes the frames (frame message 0).
                UjAlertDialog.Event confirmEvent = new UjAlertDialog.Event() {
                    @Override
                    public void OnConfirm() {
						FrameManager
						.getInstance()
						.openFrame(105);
                    };

                    @Override
                    public void OnCancel() {
		                MarsMain.Instance().SendMessage(OperationBase.PLATFORM_MARS_AGENT, MarsPlatform.MARS_PLATFORM_MSG_SUCCESS, new String[] {LoginMgr.Instance().GetAccessToken(), LoginMgr.Instance().GetLoginSession(), LoginMgr.Instance().GetPassKey()});		                
	                    FrameManager
	                    .getInstance()
	                    .sendFrameMessage(0, null);
                    };
                };

                // This Create call passes no dialog type, unlike the ConfirmOnly calls elsewhere.
                UjAlertDialog.Instance().Create(
						UjTools.GetStringResource("mailkmodifiypasswordnow"), confirmEvent);

                // falls through to ACTION_OPEN_USER_CENTER_PANEL
        		
    		case ACTION_OPEN_USER_CENTER_PANEL :
                FrameManager.getInstance().showFrameOnUi(111, false, true, false, null);
        		break;
        		
    		case ACTION_VERTIFY_MOBILE :
    			// The action and a 100L argument go to a new PostLoginActionThread, which starts
    			// immediately. The email case works the same way.
    			new PostLoginActionThread(LoginMgr.ActionAfterLogin.ACTION_VERTIFY_MOBILE, 100L).start();
    			break;
    		
    		case ACTION_VERIFY_EMAIL :
    			new PostLoginActionThread(LoginMgr.ActionAfterLogin.ACTION_VERIFY_EMAIL, 100L).start();
    			break;
    		case ACTION_OPEN_CUSTOM_SERVICE :
    			// The web page opens with the display name of the last login platform and page
    			// argument "5".
    			PribevanPlatform.StartUJWeb(LoginMgr.Instance().getPlatformDisplayName(LoginMgr.Instance().GetLastLoginPlatformType()), "", "5", "");
    			
        		break;
        		
    		case ACTION_OPEN_NEWS :
    			// A configured news URL takes precedence. An empty newsUrl falls back to
    			// StartUJWeb with argument "2", and the FAQ case below falls back with "8" the
    			// same way.
    			if (!MarsSettings.newsUrl.equals("")) {
    				MarsPlatform.OpenURL(MarsSettings.newsUrl, true, new BindMenuItem(MarsDefines.UserMenu.UJ_PLATFORM_NEWS).getTitle());
                } else {
                	PribevanPlatform.StartUJWeb(LoginMgr.Instance().getPlatformDisplayName(LoginMgr.Instance().GetLastLoginPlatformType()), "","2", "");
                }        		
        		
    			
    			break;
    		
    		case ACTION_OPEN_FAQ :
    			if (!MarsSettings.faqUrl.equals("")) {
    				MarsPlatform.OpenURL(MarsSettings.faqUrl, true, new BindMenuItem(MarsDefines.UserMenu.FAQ_SERVICE).getTitle());
                } else {
                    PribevanPlatform.StartUJWeb(LoginMgr.Instance().getPlatformDisplayName(LoginMgr.Instance().GetLastLoginPlatformType()), "","8", "");    				
                }        		
    			break;
    			
    		case ACTION_BINDDMM :
    			
    			// DMM binding passes 0 and an empty string array.
    			LoginMgr.Instance().BindBySNS(MarsDefines.Platform.DMM, 0, new String[0]);
    			
        		break;
    		case ACTION_UNBINDDMM :
    			// Unbinding DMM passes null as the second argument.
    			LoginMgr.Instance().UnBindSNS(MarsDefines.Platform.DMM, null);
        		break;

    		case ACTION_BINDAPPLE :
    			
    			LoginMgr.Instance().BindByApple();
    			
        		break;
    		case ACTION_UNBINDAPPLE :
    			LoginMgr.Instance().UnBindApple();
        		break;

    		case ACTION_BINDTWITTER :
    			LoginMgr.Instance().BindByTwitter();
        		break;
    		case ACTION_UNBINDTWITTER :
    			LoginMgr.Instance().UnBindTwitter();
    			break;
        	
    		case ACTION_NONE:
        		
        		break;
        		
        	
    	
    	}
    	// This runs after every case, including those whose dialogs or threads act later. Those
    	// later callbacks therefore see ACTION_NONE in LoginMgr.
    	LoginMgr.Instance().SetActionAfterLogin(LoginMgr.ActionAfterLogin.ACTION_NONE);
    }
}
