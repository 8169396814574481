/*
 * Keeps one player's login identity and drives the login, bind and unbind requests sent to the
 * Mars agent. The account, player and device ids, the password version and the bind list are read
 * from SharedPrefs first. When CheckUseSysAccount allows it, they fall back to the "SYS_" copies
 * in SystemSetting; on Android M and later that check may first prompt for storage permission.
 * Login entry points pass through the user-rule check in RequestUserRuleStatusInner when asking
 * for user rules is enabled, and then run a quick login with stored ids, a one-click login, or a
 * platform's Login call. Before a platform call, requestMode is set to 0 (login), 1 (bind) or 2
 * (unbind); RequestDispatcherSns reads it when the platform hands back a uid, sends the matching
 * request and resets it to -1.
 */
package com.pribevan.mars.core;

import android.Manifest;
import android.os.Build;

import com.pribevan.mars.MarsDefines;
import com.pribevan.mars.MarsSettings;
import com.pribevan.mars.agreement.AgreementManager;
import com.pribevan.mars.core.common.PermissionManager;
import com.pribevan.mars.core.common.SharedPrefs;
import com.pribevan.mars.core.common.SystemSetting;
import com.pribevan.mars.core.common.prefs.AccountPrefs;
import com.pribevan.mars.core.common.utils.UjAlertDialog;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.common.utils.UjTools;
import com.pribevan.mars.core.common.utils.AdvertisingIdHelper;
import com.pribevan.mars.core.common.utils.TokenCodec;
import com.pribevan.mars.core.plugin.OperationBase;
import com.pribevan.mars.facebook.FacebookTokenStore;
import com.pribevan.mars.net.NetworkDefine;
import com.pribevan.mars.net.NetworkDefine.AgentType;
import com.pribevan.mars.net.NetworkManager;
import com.pribevan.mars.net.marsagent.MarsAgentResultHandler;
import com.pribevan.mars.net.marsagent.MarsNetworkAgent;
import com.pribevan.mars.platform.ApplePlatform;
import com.pribevan.mars.platform.FacebookPlatform;
import com.pribevan.mars.platform.GooglePlatform;
import com.pribevan.mars.platform.MarsPlatform;
import com.pribevan.mars.platform.PlatformMgr;
import com.pribevan.mars.platform.TelephoneVerifyPlatform;
import com.pribevan.mars.platform.TwitterPlatform;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most methods reach other members through Instance() rather than this, so their reads and writes
 * land on the singleton even when called on a separately constructed object.
 */
public class LoginMgr
{
	private static LoginMgr instance = null;
	/**
	 * Creates the instance on the first call. That first call therefore runs the constructor's
	 * side effects: it reads the gameid resource and writes "0" to the isNewAccount pref.
	 */
	public static LoginMgr Instance()
	{
		if (instance==null)
		{
			instance = new LoginMgr();
		}
		return instance;
	}

	public static boolean DoScreenshot = false;
	/**
	 * Both ClearMarsInfoForLogin and ClearInfoForLogin reset this to an empty string.
	 */
	public static String Nickname = "";
	public static boolean ShowSuccessFrame = false;

	private String gameId;
	private int requestMode = -1;	// 0:Login, 1:Bind, -1:None, 2:UnBind
	/**
	 * Holds the flag 0, 1 or 2 last given to BindBySNS; any other flag leaves the previous value.
	 * RequestDispatcherSns sends it as the loginType field of PROTOCOL_REQUEST_BINDPLATFORM.
	 */
	private int bindMode = -1;
	/**
	 * AccountID() and PlayerID() return these cached fields, which only SetAccountID and
	 * SetPlayerID update. GetAccountID and GetPlayerID read prefs and may fall back to SYS values,
	 * so the two pairs can differ.
	 */
	private String accountId = "";
	private String playerId = "";
	/**
	 * SetDeviceID updates this field, and so does every call to GetDeviceID.
	 */
	private String deviceId = "";
	/**
	 * Written by SetOnClickPassword. GetOneClickPassword does not read this field; it decodes the
	 * value kept in prefs.
	 */
	private String oneClickPassword = "";
	/**
	 * Keeps the id returned by the most recent tracked login, bind or unbind sendRequest. Other
	 * requests in this class are not recorded here.
	 */
	private int requestId = 0;
	/**
	 * When true, each GetDeviceID call on the UUID path replaces the stored id with a fresh UUID.
	 * Nothing in this class sets it to true.
	 */
	private boolean forceNewDeviceId = false;

	/**
	 * loginSession and passKey must both be non-empty for GetLoginState to return
	 * CurrentLoginState and for ModifyMarsPassword to send its request.
	 */
	private String loginSession = "";
	private String passKey = "";
	/**
	 * Null after the clear methods and ClearAccessToken, but an empty string after
	 * SendSessionToGameServer. Callers that test it need to handle both.
	 */
	private String accessToken = null;

	private ActionAfterLogin actionAfterLogin = ActionAfterLogin.ACTION_NONE;

	private boolean loginUi = false;
	/**
	 * Refreshed from prefs on each IsNewAccount call, so it only mirrors the stored flag.
	 */
	private String newAccountFlag = "0";
	/**
	 * Both clear methods reset this field and GetIsBindPlatform to null.
	 */
	public String GetIsBindResult = null;
	public String GetIsBindPlatform = null;
	/**
	 * Set by LoginByPlayerIDWithPassword. SetOnClickPassword consumes it and resets it to null
	 * when the reply carries no password.
	 */
	public String InputPassword = null;

	/**
	 * GetLoginState reports the chosen value only while a session and a pass key are both held;
	 * CheckLoginState turns each value into a toast or a relogin message.
	 */
	public enum LoginState
	{
		NOT_LOGIN,
		LOGIN_SUCCESS,
		DUPLICATE,
		DIRTY,
	}
	public LoginState CurrentLoginState = LoginState.NOT_LOGIN;

	public enum ActionAfterLogin
	{
		ACTION_NONE,
		ACTION_BINDFACEBOOK,
		ACTION_BINDGOOGLE,
		ACTION_UNBINDFACEBOOK,
		ACTION_UNBINDGOOGLE,
		ACTION_MODIFY_MOBILEMAIL_PASSWORD,
		ACTION_ASK_MODIFY_MOBILEMAIL_PASSWORD,
		ACTION_MODIFY_QUICKACCOUNT_PASSWORD,
		ACTION_OPEN_USER_CENTER_PANEL,
		ACTION_VERTIFY_MOBILE,
		ACTION_VERIFY_EMAIL,
		ACTION_BINDDMM,
		ACTION_UNBINDDMM,
		ACTION_OPEN_CUSTOM_SERVICE,
		ACTION_OPEN_NEWS,
		ACTION_OPEN_FAQ,
		ACTION_BINDAPPLE,
		ACTION_UNBINDAPPLE,
		ACTION_BINDTWITTER,
		ACTION_UNBINDTWITTER,
	}

	/**
	 * Writes "0" to the isNewAccount pref every time an instance is built, so a "1" left by an
	 * earlier run reads as false until it is set again.
	 */
	public LoginMgr()
	{
		gameId = UjTools.GetStringResource("gameid");
		SetIsNewAccount("0");
	}

	public ActionAfterLogin GetActionAfterLogin()
	{
		return actionAfterLogin;
	}

	public void SetActionAfterLogin(ActionAfterLogin action_)
	{
		actionAfterLogin = action_;
	}

	public String AccountID()
	{
		return accountId;
	}

	public String PlayerID()
	{
		return playerId;
	}

	public String DeviceID()
	{
		return deviceId;
	}

	public String GetGameID()
	{
		return gameId;
	}

	public String GetServiceURL()
	{
		return NetworkDefine.URL_MARS_SERVICE;
	}

	public boolean IsNewAccount()
	{
		// Only the exact string "1" counts as new. The empty string that ClearOldMarsInfo writes
		// therefore reads as false.
		newAccountFlag = SharedPrefs.getInstance().getString("isNewAccount", "");
		return newAccountFlag.equals("1");
	}

	public void SetIsNewAccount(String value)
	{
		SharedPrefs.getInstance().setString("isNewAccount", value);
	}

	public boolean HasInfoForLogin()
	{
		// True when both stored ids are non-empty. Otherwise it falls back to CheckUseSysAccount,
		// which runs only in that case and may start the storage permission prompt as a side
		// effect.
		return (!SharedPrefs.getInstance().getString("Mars_AccountId", "").equals("") && !SharedPrefs.getInstance().getString("Mars_PlayerId", "").equals("")) || CheckUseSysAccount();
	}
	public void SetIsUJLoginUI(boolean loginUI_)
	{
		loginUi = loginUI_;
	}

	public boolean IsLoginUI()
	{
		return loginUi;
	}

	/**
	 * Turns the "-1" pref values and the literal "null" SystemSetting values into empty strings,
	 * so the equals("") tests elsewhere in this class treat them as missing.
	 */
	public void DefaultDataConverter()
	{
		if(SharedPrefs.getInstance().getString("Mars_AccountId", "").equals("-1"))
		{
			SharedPrefs.getInstance().setString("Mars_AccountId", "");
		}
		if(SharedPrefs.getInstance().getString("Mars_DeviceId", "").equals("-1"))
		{
			SharedPrefs.getInstance().setString("Mars_DeviceId", "");
		}
		if(SharedPrefs.getInstance().getString("Mars_PlayerId", "").equals("-1"))
		{
			SharedPrefs.getInstance().setString("Mars_PlayerId", "");
		}

		if (SystemSetting.getInstance().getValue("SYS_ACC").equals("null"))
		{
			SystemSetting.getInstance().setValue("SYS_ACC", "");
		}
		if (SystemSetting.getInstance().getValue("SYS_DID").equals("null"))
		{
			SystemSetting.getInstance().setValue("SYS_DID", "");
		}
		if (SystemSetting.getInstance().getValue("SYS_PID").equals("null"))
		{
			SystemSetting.getInstance().setValue("SYS_PID", "");
		}
	}

	/**
	 * Blanks the listed prefs keys by writing empty values. It does not touch the SYS_ settings or
	 * any in-memory field of this object.
	 */
	public void ClearOldMarsInfo()
	{
		SharedPrefs.getInstance().setString("Mars_AccountId", "");
		SharedPrefs.getInstance().setString("Mars_PlayerId", "");
		SharedPrefs.getInstance().setString("Mars_DeviceId", "");
		SharedPrefs.getInstance().setString("MobileMail_Account", "");
		SharedPrefs.getInstance().setString("Mars_Password", "");
		SharedPrefs.getInstance().setString("isNewAccount", "");
		SharedPrefs.getInstance().setString("Flags", "");
		SharedPrefs.getInstance().setString("Logined_Mars_Url", "");
		SharedPrefs.getInstance().setString("Facebook_UID", "");
		SharedPrefs.getInstance().setString("LocalNotificationHistory", "");
		SharedPrefs.getInstance().setString("AllHostInfo", "");
		SharedPrefs.getInstance().setBoolean("TelephoneVerifyStoreBindStatus", false);
	}

	/**
	 * The AccountPrefs instance is looked up with the player id while that id is still stored.
	 * After ClearOldMarsInfo empties Mars_PlayerId, the lookup would use a different id.
	 */
	public void ClearMarsInfoForLogin()
	{
		AccountPrefs.getInstance(Instance().GetPlayerID()).clearMarsPrefs();
		ClearOldMarsInfo();
		SharedPrefs.getInstance().clearMarsPrefs();
		FacebookPlatform.LogOut();
		GooglePlatform.Instance();
		GooglePlatform.SignOut();
		FacebookTokenStore.getInstance().removeAllTokens();

		Nickname = "";
		GetIsBindResult = null;
		GetIsBindPlatform = null;

		UjTools.SafeToast(UjTools.GetStringResource("ClearLoginInfo"));
		loginSession = "";
		passKey = "";
		accessToken = null;

		// Cookies are removed along with the prefs, so web views start without the old session.
		UjTools.RemoveAllCookie();

		// With SYS_ACC and SYS_PID blanked, HasSysSettingsLoginInfo returns false.
		// CheckUseSysAccount can then no longer restore the cleared account through the fallback.
		SystemSetting.getInstance().setValue("SYS_ACC", "");
		SystemSetting.getInstance().setValue("SYS_DID", "");
		SystemSetting.getInstance().setValue("SYS_PID", "");
		SystemSetting.getInstance().setValue("SYS_MailAcount", "");
		SystemSetting.getInstance().setValue("SYS_Mars_Password_Version", "");
		SystemSetting.getInstance().setValue("SYS_BindPlatformList", "");
		SystemSetting.getInstance().setValue("SYS_Facebook_Display_Name", "");
		SystemSetting.getInstance().setValue("SYS_Facebook_Photo_Uri", "");
		SystemSetting.getInstance().setValue("SYS_Facebook_UID", "");
		SystemSetting.getInstance().setValue("SYS_Google_Display_Name", "");
		SystemSetting.getInstance().setValue("SYS_Google_Photo_Uri", "");
		SystemSetting.getInstance().setValue("SYS_Google_Email", "");
		SystemSetting.getInstance().setValue("SYS_Google_Type", "");
		SystemSetting.getInstance().setValue("SYS_Google_Uid", "");
		SystemSetting.getInstance().setValue("SYS_Twitter_Uid", "");
		SystemSetting.getInstance().setValue("SYS_Twitter_Display_Name", "");
		SystemSetting.getInstance().setValue("SYS_Twitter_Photo_Url", "");
		SystemSetting.getInstance().setValue("SYS_Twitter_Access_Token", "");
		SystemSetting.getInstance().setValue("SYS_Twitter_Access_Token_Secret", "");
		CurrentLoginState = LoginState.NOT_LOGIN;

		// The game side is notified last, after every store and field has been reset.
		MarsMain.Instance().SendMessage(OperationBase.PLATFORM_MARS_AGENT, MarsPlatform.MARS_PLATFORM_MSG_CLEAR_USERINFO, null);
	}

	/**
	 * Wipes every pref through clearAllPrefs rather than clearMarsPrefs, but blanks only four SYS
	 * keys. It also leaves CurrentLoginState and cookies alone and sends no message. Because
	 * session and pass key are emptied, GetLoginState still returns NOT_LOGIN afterwards.
	 */
	public void ClearInfoForLogin()
	{
		// As in ClearMarsInfoForLogin, AccountPrefs is resolved with the current player id before
		// the shared prefs holding that id are cleared.
		AccountPrefs.getInstance(Instance().GetPlayerID()).clearAllPrefs();
		SharedPrefs.getInstance().clearAllPrefs();
		FacebookPlatform.LogOut();
		FacebookTokenStore.getInstance().clearPreferences();

		Nickname = "";
		GetIsBindResult = null;
		GetIsBindPlatform = null;

		UjTools.SafeToast(UjTools.GetStringResource("ClearLoginInfo"));
		loginSession = "";
		passKey = "";
		accessToken = null;

		SystemSetting.getInstance().setValue("SYS_ACC", "");
		SystemSetting.getInstance().setValue("SYS_DID", "");
		SystemSetting.getInstance().setValue("SYS_PID", "");
		SystemSetting.getInstance().setValue("SYS_MailAcount", "");
	}

	/**
	 * Returns the request id when the agreement data is refreshed from the network, and 0 on every
	 * other path.
	 */
	public int RequestUserRuleStatusInner(int mode_, boolean isLinkUj_, Object[] obj_)
	{
		try
		{
			// The mode, arguments and link flag are handed to AgreementManager before any branch
			// runs, including the network branch.
			AgreementManager.getInstance().setAction(mode_, obj_, isLinkUj_);
			Long date = System.currentTimeMillis() / 1000;

			Long user_rule_update_time = SharedPrefs.getInstance().getLong("Mars_UserRule_UpdateTime", 0L);
			// The stored time is compared in seconds. Once the current time has passed it, request
			// PROTOCOL_ASK_USER_RULE_INNER refreshes the agreement data and its id is returned.
			// Otherwise the cached privacy and user-rule times decide whether the readme panel must
			// be shown before logging in.
			if (date > user_rule_update_time)
			{
				UjLog.LogDebug("RequestUserRuleStatus - " + mode_);
				return NetworkManager.getInstance().sendRequest(AgentType.MarsAgent, MarsNetworkAgent.PROTOCOL_ASK_USER_RULE_INNER, null);
			}
			else
			{
				// A missing per-player time reads as 0. Any positive agreement time is larger than
				// 0, so a player who has never confirmed is asked.
				long privacy_update_time = AccountPrefs.getInstance(Instance().GetPlayerID()).getPrivacyUpdateTime(0L);
				long user_rule_change_update_time = AccountPrefs.getInstance(Instance().GetPlayerID()).getUserRuleUpdateTime(0L);

				boolean needOpenPrivacy = false;
				boolean needOpenUserRule = false;

				// The comparison is strict. For example, a stored privacy time of 100 against an
				// agreement time of 200 reopens the privacy page, but 200 against 200 does not.
				if(UjTools.IsAskPrivacyEnabled() && (privacy_update_time < AgreementManager.getInstance().getPrivacyUpdateTime()))
				{
					needOpenPrivacy = true;
				}
				if(UjTools.IsAskUserRuleEnabled() && (user_rule_change_update_time < AgreementManager.getInstance().getUserRuleUpdateTime()))
				{
					needOpenUserRule = true;
				}

				if(needOpenPrivacy || needOpenUserRule)
				{
					UjLog.LogDebug("_innerOpenUserCenterPanel, need reconfirm agreement.");
					MarsPlatform.OpenReadmePanel(needOpenUserRule, needOpenPrivacy, AgreementManager.getInstance().getUserRuleURL(), AgreementManager.getInstance().getPrivacyURL());
				}
				else
				{
					// IsNewAccount is passed through, so a stored "1" survives the quick login
					// instead of being reset to "0".
					if(HasInfoForLogin())
					{
						Instance().LoginByHashAccountId(IsNewAccount());
					}
					else
					{
						// ONECLICK selects the one-click path. Every other mode is treated as a
						// platform type for the SNS path.
						if(mode_ == MarsDefines.Platform.ONECLICK)
						{
							Instance().InnerLoginByOneClick();
						}
						else
						{
							Instance().InnerLoginBySNS(mode_, isLinkUj_, obj_);
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			UjLog.LogErr(getClass().getSimpleName(), ex);
		}
		// This returns 0 for every path except PROTOCOL_ASK_USER_RULE_INNER, including when an
		// exception was logged.
		return 0;
	}

	/**
	 * At the exact second equal to the stored time, this method sends a request, while
	 * RequestUserRuleStatusInner (which tests date > stored) still takes its cached branch.
	 */
	public void RequestUserRuleStatusOuter()
	{
		Long date = System.currentTimeMillis()/1000;
		Long user_rule_update_time = SharedPrefs.getInstance().getLong("Mars_UserRule_UpdateTime", Long.valueOf("0"));

		// While the stored time is still in the future, the cached agreement JSON is replied
		// without a network call. At or after it, PROTOCOL_ASK_USER_RULE_OUTER is sent.
		if( (date < user_rule_update_time))
		{
			// The reply carries the cached agreement JSON as its only array element.
			MarsMain.Instance().SendMessage(OperationBase.PLATFORM_MARS_AGENT,MarsPlatform.MARS_PLATFORM_MSG_REPLY_USER_RULE_INFO,
					new String[]{ AgreementManager.getInstance().getAgreementJson()} );
		}
		else
		{
			try
			{
				// A failure is only logged, and the caller gets no reply message from this path.
				NetworkManager.getInstance().sendRequest(AgentType.MarsAgent, MarsNetworkAgent.PROTOCOL_ASK_USER_RULE_OUTER, null);
			}
			catch (Exception ex)
			{
				UjLog.LogErr(getClass().getSimpleName(), ex);
			}
		}
	}

	public void LoginByHashAccountId()
	{
		// Passes false, so the new-account flag in prefs is reset to "0" before the request.
		LoginByHashAccountId(false);
	}
	public void LoginByHashAccountId(boolean isNewAccount_)
	{
		// Without stored or system login info, this method sends nothing and returns silently.
		if(HasInfoForLogin())
		{
			if (!isNewAccount_)
			{
				Instance().SetIsNewAccount("0");
			}

			UjLog.LogInfo("LoginByHashAccountId");
			// The request fields are device id, account id, player id and password version. Each
			// of the last three may come from the SYS fallback, and GetDeviceID may create and
			// store a new UUID first.
			requestId = NetworkManager.getInstance().sendRequest(AgentType.MarsAgent,
					MarsNetworkAgent.PROTOCOL_LOGIN_QUICKLOGIN,
					new String[]{ GetDeviceID(), GetAccountID(), GetPlayerID(), GetPasswordVersion()}
			);
			// When storage is not scoped and no system copy exists yet, the ids used for this
			// login are copied into SystemSetting. Later runs can then fall back to them through
			// CheckUseSysAccount.
			if(!UjTools.IsUseScopedStorage() && !HasSysSettingsLoginInfo())
			{
				SetSysAccount(GetAccountID());
				SetSysPlayerID(GetPlayerID());
				SetSysPasswordVersion(GetPasswordVersion());
			}
		}
	}

	/**
	 * Uses the first one-click protocol and never goes through the user-rule check. With stored
	 * info, it does a quick login that resets the new-account flag.
	 */
	public void LoginByOneClick()
	{
		try
		{
			if(HasInfoForLogin())
			{
				LoginByHashAccountId();
			}
			else
			{
				UjLog.LogInfo("LoginByOnClick");
				// The fields are the device id followed by the literal "0".
				requestId = NetworkManager.getInstance().sendRequest(
						AgentType.MarsAgent,
						MarsNetworkAgent.PROTOCOL_LOGIN_ONECLICK,
						new String[]{ GetDeviceID(), "0" }
				);
			}
		}
		catch (Exception ex)
		{
			UjLog.LogErr(getClass().getSimpleName(), ex);
		}
	}

	public void LoginByOneClickV2()
	{
		LoginByOneClickV2(0);
	}
	public void LoginByOneClickV2(int position_)
	{
		try
		{
			if(!UjTools.IsAskUserRuleEnabled())
			{
				InnerLoginByOneClick();
			}
			else
			{
				if (HasInfoForLogin())
				{
					// Without stored info, PROTOCOL_LOGIN_ONECLICK_V2 is sent directly, and the
					// user-rule check is skipped.
					RequestUserRuleStatusInner(MarsDefines.Platform.ONECLICK,false, null);
				}
				else
				{
					UjLog.LogInfo("InnerLoginByOneClick");
					requestId = NetworkManager.getInstance().sendRequest(
							AgentType.MarsAgent,
							MarsNetworkAgent.PROTOCOL_LOGIN_ONECLICK_V2,
							new String[]{ GetDeviceID(), "0"}
					);
				}
			}
		}
		catch (Exception ex)
		{
			UjLog.LogErr(getClass().getSimpleName(), ex);
		}
	}

	/**
	 * Differs from LoginByOneClick in two ways: it keeps the stored new-account flag, and it uses
	 * PROTOCOL_LOGIN_ONECLICK_V2. RequestUserRuleStatusInner calls it once the agreements need no
	 * reconfirmation.
	 */
	public void InnerLoginByOneClick()
	{
		try
		{
			if(HasInfoForLogin())
			{
				Instance().LoginByHashAccountId(Instance().IsNewAccount());
			}
			else
			{
				UjLog.LogInfo("InnerLoginByOneClick");

				requestId = NetworkManager.getInstance().sendRequest(AgentType.MarsAgent,
						MarsNetworkAgent.PROTOCOL_LOGIN_ONECLICK_V2,
						new String[]{ GetDeviceID(), "0"}
				);
			}
		}
		catch (Exception ex)
		{
			UjLog.LogErr(getClass().getSimpleName(), ex);
		}
	}
	public int GetRequestMode()
	{
		return requestMode;
	}

	public void SetRequestMode(int mode_)
	{
		requestMode = mode_;
	}

	public int GetBindMode()
	{
		return bindMode;
	}

	public void SetBindMode(int mode_)
	{
		bindMode = mode_;
	}

	public boolean LoginBySNS(int platform_, boolean isLinkUj_)
	{
		// Passes null arguments to the platform.
		return Instance().LoginBySNS(platform_, isLinkUj_, null);
	}

	/**
	 * requestMode is set to 0 before any branch, so a uid that the platform later hands to
	 * RequestDispatcherSns is sent as a login. The method returns true on every path.
	 */
	public boolean LoginBySNS(int platform_, boolean isLinkUj_, Object[] objArr_)
	{
		UjLog.LogInfo("LoginBySns " + platform_ + " ," + isLinkUj_);
		requestMode = 0;

		if (!UjTools.IsAskUserRuleEnabled())
		{
			InnerLoginBySNS(platform_, isLinkUj_, objArr_);
		}
		else
		{
			// The user-rule check runs only for a quick login with stored ids. When linking, or
			// when nothing is stored, the platform's Login is called directly.
			if(HasInfoForLogin() && !isLinkUj_)
			{
				RequestUserRuleStatusInner(platform_, false, objArr_);
			}
			else
			{
				PlatformMgr.Instance().Get(platform_).Login(objArr_);
			}
		}
		return true;
	}

	/**
	 * A quick login here uses the no-argument LoginByHashAccountId, so the new-account flag is
	 * reset to "0", unlike in InnerLoginByOneClick.
	 */
	public void InnerLoginBySNS(int platform_, boolean isLinkUj_, Object[] objArr_)
	{
		if(HasInfoForLogin() && !isLinkUj_)
		{
			LoginByHashAccountId();
		}
		else
		{
			PlatformMgr.Instance().Get(platform_).Login(objArr_);
		}
	}

	/**
	 * Called with the agent id and uid that a platform returns. For example, after BindBySNS sets
	 * mode 1 and bindMode 0, this sends PROTOCOL_REQUEST_BINDPLATFORM with loginType "0", then
	 * sets the mode back to -1.
	 */
	public void RequestDispatcherSns(int agentId_, String uid_)
	{
		if(GetRequestMode() == 0)
		{
			UjLog.LogInfo("[Sns] Request Login");
			Instance().RequestHashedAccountIdBySnsV2(agentId_, uid_);
		}
		else if(GetRequestMode() == 1)
		{
			UjLog.LogInfo("[Sns] Request Bind");
			Instance().RequestBindPlatform(agentId_, GetBindMode(), uid_);
		}
		else if(GetRequestMode() == 2)
		{
			UjLog.LogInfo("[Sns] Request UnBind");
			Instance().RequestUnBindPlatform(agentId_, uid_);
		}
		// The reset runs even when the mode is -1 or unknown. A second uid that arrives without a
		// new Login, Bind or UnBind call therefore sends nothing.
		SetRequestMode(-1);
	}

	public void RequestBindPlatform(int agentId, int loginType, String uid)
	{
		// The fields are device id, agent id, bind mode and uid, in that order.
		requestId = NetworkManager.getInstance().sendRequest(AgentType.MarsAgent,
				MarsNetworkAgent.PROTOCOL_REQUEST_BINDPLATFORM,
				new String[]{GetDeviceID(), Integer.toString(agentId), Integer.toString(loginType), uid}
		);
	}

	/**
	 * Sets the same request and bind mode as the three-argument overload, which it then calls with
	 * null arguments.
	 */
	public boolean BindBySNS(int platform_, int flag_)
	{
		UjLog.LogInfo("BindBySns " + platform_ + " ," + flag_);
		requestMode = 1;
		switch(flag_)
		{
			case 0:
				LoginMgr.this.bindMode = 0;
				break;
			case 1:
				LoginMgr.this.bindMode = 1;
				break;
			case 2:
				LoginMgr.this.bindMode = 2;
				break;
			default:
				UjLog.LogInfo("Bind Never be here!");
				break;
		}

		return BindBySNS(platform_, flag_, null);
	}

	/**
	 * Unlike LoginBySNS, binding skips the user-rule check. It returns whatever the platform's
	 * Login returns.
	 */
	public boolean BindBySNS(int platform_, int flag_, String[] args_)
	{
		UjLog.LogInfo("BindBySns " + platform_ + " ," + flag_);
		requestMode = 1;
		switch(flag_)
		{
			case 0:
				LoginMgr.this.bindMode = 0;
				break;
			case 1:
				LoginMgr.this.bindMode = 1;
				break;
			case 2:
				LoginMgr.this.bindMode = 2;
				break;
			default:
				UjLog.LogInfo("Bind Never be here!");
				break;
		}

		return PlatformMgr.Instance().Get(platform_).Login(args_);
	}

	/**
	 * Uses PROTOCOL_LOGIN_PLATFORM, whereas RequestDispatcherSns uses the V2 protocol. Only
	 * LoginByUsername calls this method.
	 */
	public void RequestHashedAccountIdBySns(int agentId, String uid)
	{
		UjLog.LogInfo("RequestHashedAccountIdBySns");
		requestId = NetworkManager.getInstance().sendRequest(AgentType.MarsAgent,
				MarsNetworkAgent.PROTOCOL_LOGIN_PLATFORM,
				new String[]{GetDeviceID(), Integer.toString(agentId), uid}
		);
	}

	public void RequestHashedAccountIdBySnsV2(int agentId, String uid)
	{
		UjLog.LogInfo("RequestHashedAccountIdBySnsV2");
		requestId = NetworkManager.getInstance().sendRequest(AgentType.MarsAgent,
				MarsNetworkAgent.PROTOCOL_LOGIN_PLATFORMV2,
				new String[]{GetDeviceID(), Integer.toString(agentId), uid}
		);
	}

	/**
	 * This request is not recorded in requestId and sends no device id.
	 */
	public void RequestHashedAccountIdByPlayerId(String playerId)
	{
		NetworkManager.getInstance().sendRequest(AgentType.MarsAgent, MarsNetworkAgent.PROTOCOL_LOGIN_PLAYERID, new String[]{ playerId });
	}

	public void LoginByUsername()
	{
		// Sends agent id 0 with the stored player id as the uid.
		Instance().RequestHashedAccountIdBySns(0, GetPlayerID());
	}

	/**
	 * Each format check shows a toast and returns before any state changes. The password is kept
	 * in InputPassword so that SetOnClickPassword can store it when the server reply has none.
	 */
	public void LoginByPlayerIDWithPassword(final String playerId_, final String password)
	{
		if(!UjTools.CheckPlayerIdFormat(playerId_))
		{
			UjTools.SafeToast(UjTools.GetStringResource("MailAPI_WrongAccountFormat"));
			return;
		}

		if( !UjTools.CheckPasswordFormat(password))
		{
			UjTools.SafeToast(UjTools.GetStringResource("PasswordFormatError"));
			return;
		}
		InputPassword = password;
		// isLinkUj is true, so the stored ids cannot turn this into a quick login.
		Instance().LoginBySNS(MarsDefines.Platform.MARS, true, new String[]{playerId_, password});
	}

	public String GetMobileMailAccount()
	{
		// An empty stored address is replaced by SYS_MailAcount only when CheckUseSysAccount
		// allows it.
		String mail = SharedPrefs.getInstance().getString("MobileMail_Account", "");
		if(mail.equals("") && CheckUseSysAccount())
		{
			mail = GetSysMobileMailAccount();
		}
		return mail;
	}

	public void SetMobileMailAccount(String value)
	{
		SharedPrefs.getInstance().setString("MobileMail_Account", value);
	}

	public String GetSysMobileMailAccount()
	{
		return SystemSetting.getInstance().getValue("SYS_MailAcount");
	}

	public void SetSysMobileMailAccount(String value)
	{
		SystemSetting.getInstance().setValue("SYS_MailAcount", value);
	}

	/**
	 * Both the field and the pref are written. GetAccountID reads the pref, while AccountID()
	 * reads the field.
	 */
	public void SetAccountID(String accountID)
	{
		accountId = accountID;
		SharedPrefs.getInstance().setString("Mars_AccountId", accountID);
	}

	public void SetPlayerID(String playerID)
	{
		playerId = playerID;
		SharedPrefs.getInstance().setString("Mars_PlayerId", playerID);
	}

	public String GetAccountID()
	{
		// Falls back to SYS_ACC only when the pref is empty and the system account may be used.
		// That check may start the permission prompt.
		String aid = SharedPrefs.getInstance().getString("Mars_AccountId", "");
		if(aid.equals("") && CheckUseSysAccount())
		{
			aid = GetSysAccount();
		}
		return aid;
	}

	public String GetPlayerID()
	{
		String pid = SharedPrefs.getInstance().getString("Mars_PlayerId", "");
		if(pid.equals("") && CheckUseSysAccount())
		{
			pid = GetSysPlayerID();
		}
		return pid;
	}

	public void SetDeviceID(String deviceID)
	{
		deviceId = deviceID;
		SharedPrefs.getInstance().setString("Mars_DeviceId", deviceID);
	}

	public String GetDeviceID()
	{
		// When advertisingIdAsDeviceId is set and ad tracking is allowed, the advertising ID
		// overwrites any stored UUID. Otherwise a UUID is created once and kept in prefs.
		if (true == MarsSettings.advertisingIdAsDeviceId && true == AdvertisingIdHelper.getInstance().isAdTrackingAllowed())
		{
			deviceId = AdvertisingIdHelper.getInstance().getAdvertisingId();

			// The default here is the advertising id itself. When Mars_DeviceId is absent, the
			// values compare equal and nothing is written; the pref is overwritten only when it
			// holds a different id.
			String did = SharedPrefs.getInstance().getString("Mars_DeviceId", deviceId);
			if(did.equals(deviceId) == false)
			{
				SharedPrefs.getInstance().setString("Mars_DeviceId", deviceId);
			}
		}
		else
		{
			String did = SharedPrefs.getInstance().getString("Mars_DeviceId", "");

			if (did.equals("") || forceNewDeviceId==true)
			{
				UUID uuid = UUID.randomUUID();
				UjLog.LogInfo("Create DeviceID by uuid");
				SharedPrefs.getInstance().setString("Mars_DeviceId", uuid.toString());
			}
			// Reading the pref back keeps the field equal to whatever is now stored, whether it is
			// new or old.
			deviceId = SharedPrefs.getInstance().getString("Mars_DeviceId", "");
			UjLog.LogInfo("DeviceID : " + deviceId);
		}
		return deviceId;
	}

	/**
	 * There are three cases. An empty reply with no InputPassword stores "". An empty reply after
	 * LoginByPlayerIDWithPassword("p", "abc") stores "abc" encoded and nulls InputPassword. A
	 * non-empty reply stores that password encoded and leaves InputPassword as it is. The player
	 * id is the encoding key, so it must already be set.
	 */
	public void SetOnClickPassword(String password)
	{
		if( (InputPassword == null) && (password==null || password.trim().length()==0) )
		{
			oneClickPassword = "";
			SharedPrefs.getInstance().setString("Mars_Password", oneClickPassword);
		}
		else if ( (InputPassword != null) && (password==null || password.trim().length()==0) )
		{
			oneClickPassword = InputPassword;
			InputPassword = null;
			SharedPrefs.getInstance().setString("Mars_Password",TokenCodec.encode(oneClickPassword, GetPlayerID()));
		}
		else
		{
			oneClickPassword = password;
			SharedPrefs.getInstance().setString("Mars_Password",TokenCodec.encode(oneClickPassword, GetPlayerID()));
		}
	}

	public String GetOneClickPassword()
	{
		// Without a player id there is no decoding key, so "" is returned.
		if (GetPlayerID()==null || GetPlayerID().equals("") )
		{
			return "";
		}
		// An empty stored value is returned as is; any other value is decoded with the current
		// player id.
		return SharedPrefs.getInstance().getString("Mars_Password","").equals("") ? SharedPrefs.getInstance().getString("Mars_Password",""): TokenCodec.decode(SharedPrefs.getInstance().getString("Mars_Password",""), GetPlayerID());
	}

	public String GetLoginSession()
	{
		return loginSession;
	}

	public void SetLoginSession(String session)
	{
		loginSession = session;
	}

	public JSONArray GetPassKey_JsonArray()
	{
		// Wraps the pass key in a one-element JSON array.
		JSONArray param = new JSONArray();
		param.put(GetPassKey());
		return param;
	}

	public String GetPassKey()
	{
		return passKey;
	}

	public void SetPassKey(String key)
	{
		passKey = key;
	}

	public String GetAccessToken()
	{
		return accessToken;
	}

	public void SetAccessToken(String accessToken_)
	{
		accessToken = accessToken_;
	}

	public static void SendSessionToGameServer()
	{
		//Call GameAgent api
		NetworkManager.getInstance().sendRequest(AgentType.GameAgent, 1, new String[]{Instance().GetAccessToken()});
		Instance().SetAccessToken("");
	}
	public void ClearAccessToken()
	{
		accessToken = null;
	}

	// for MobileMail
	public void LoginByMobileMailAccount(String account, String password)
	{
		// Uses the link flag, so stored ids never turn this into a quick login.
		LoginBySNS(MarsDefines.Platform.MOBILEMAIL, true, new Object[]{account, password});
	}

	public void BindByMobileMailAccount(String account, String password)
	{
		// Sends flag 0, so bindMode becomes 0.
		BindBySNS(MarsDefines.Platform.MOBILEMAIL, 0, new String[]{account, password});
	}

	public void CreateMobileMailAccount(String account, String password)
	{
		// Direct requests like this one, and the two below, are not recorded in requestId.
		NetworkManager.getInstance().sendRequest(AgentType.MarsAgent,
				MarsNetworkAgent.PROTOCOL_REQUEST_MOBILEMAILACCOUNT,
				new String[]{Instance().GetDeviceID(), account, password}
		);
	}

	public void ModifyMobileMailAccountPassword(String account, String oldPassword, String newPassword)
	{
		NetworkManager.getInstance().sendRequest(AgentType.MarsAgent,
				MarsNetworkAgent.PROTOCOL_MODIFY_MOBILEMAILACCOUNT_PASSWORD,
				new String[]{Instance().GetDeviceID(), account, oldPassword, newPassword}
		);
	}

	public void ForgotMobileMailAccountPassword(String account)
	{
		NetworkManager.getInstance().sendRequest(AgentType.MarsAgent,
				MarsNetworkAgent.PROTOCOL_FORGOT_MOBILEMAILACCOUNT,
				new String[]{Instance().GetDeviceID(), account}
		);
	}

	public void ModifyMarsPassword(String old_password_, String new_password_)
	{
		// Requires both a session and a pass key; otherwise it only shows a toast.
		if(GetLoginSession() != null && !GetLoginSession().equals("") && GetPassKey() != null && !GetPassKey().equals(""))
		{
			NetworkManager.getInstance().sendRequest(AgentType.MarsAgent,
					MarsNetworkAgent.PROTOCOL_MODIFY_PLAYERID_PASSWORD,
					new String[]{old_password_, new_password_}
			);
		}
		else
		{
			UjTools.SafeToast(UjTools.GetStringResource("PleaseLoginFirst"));
		}
	}

	public void LoginByFacebook()
	{
		Instance().LoginByFacebook(false);
	}

	public void LoginByFacebook(boolean isLinkUj_)
	{
		// Defaults to the "public_profile" permission.
		Instance().LoginByFacebook( new String[]{ "public_profile" }, isLinkUj_);
	}

	public void LoginByFacebook(String[] publishPermissions)
	{
		Instance().LoginByFacebook(publishPermissions, false);
	}

	public void LoginByFacebook(String[] publishPermissions, boolean isLinkUj_)
	{
		Instance().LoginBySNS(MarsDefines.Platform.FACEBOOK, isLinkUj_, publishPermissions);
	}

	public void LoginByPribevanFacebook()
	{
		Instance().LoginByPribevanFacebook(false);
	}

	public void LoginByPribevanFacebook(boolean isLinkUj_)
	{
		Instance().LoginByPribevanFacebook( new String[]{ "public_profile" }, isLinkUj_);
	}

	public void LoginByPribevanFacebook(String[] publishPermissions)
	{
		Instance().LoginByPribevanFacebook(publishPermissions, false);
	}

	public void LoginByPribevanFacebook(String[] publishPermissions, boolean isLinkUj_)
	{
		// In maintenance mode USERJOYBYFACEBOOK is used instead of FACEBOOK. BindByPribevanFacebook
		// makes the same switch.
		if(MarsSettings.maintenanceMode)
		{
			Instance().LoginBySNS(MarsDefines.Platform.USERJOYBYFACEBOOK, isLinkUj_, publishPermissions);
		}
		else
		{
			Instance().LoginBySNS(MarsDefines.Platform.FACEBOOK, isLinkUj_, publishPermissions);
		}

	}

	public void BindByFacebook()
	{
		Instance().BindByFacebook(false);
	}

	public void BindByFacebook(boolean isLinkUj_)
	{
		Instance().BindByFacebook(new String[]{"public_profile"}, isLinkUj_);
	}

	public void BindByFacebook(String[] publishPermissions, boolean isLinkUJ_)
	{
		Instance().BindBySNS(MarsDefines.Platform.FACEBOOK, 0, publishPermissions);
	}

	public void BindByPribevanFacebook()
	{
		Instance().BindByPribevanFacebook(false);
	}

	public void BindByPribevanFacebook(boolean isLinkUj_)
	{
		Instance().BindByPribevanFacebook(new String[]{"public_profile"}, isLinkUj_);
	}

	public void BindByPribevanFacebook(String[] publishPermissions, boolean isLinkUJ_)
	{
		if(MarsSettings.maintenanceMode)
		{
			Instance().BindBySNS(MarsDefines.Platform.USERJOYBYFACEBOOK, 0, publishPermissions);
		}
		else
		{
			Instance().BindBySNS(MarsDefines.Platform.FACEBOOK, 0, publishPermissions);
		}
	}

	public void SetNickname(String playerID, String nickname)
	{
		// The request body holds only the nickname.
		NetworkManager.getInstance().sendRequest(AgentType.MarsAgent,
				MarsNetworkAgent.PROTOCOL_NICKNAME_SET,
				new String[]{ nickname });
	}

	public void GetNickname(String playerID)
	{
		NetworkManager.getInstance().sendRequest(AgentType.GameAgent,
				5,
				new String[]{ playerID });
	}

	public void GetIsBind(String playerID)
	{
		NetworkManager.getInstance().sendRequest(AgentType.GameAgent,
				6,
				new String[]{ playerID });
	}

	public void SetServiceURL(String url)
	{
		// The URL is set before PROTOCOL_REQUEST_SETTINGS so that the request goes to the new host.
		NetworkDefine.URL_MARS_SERVICE = url;
		// The static URL in NetworkDefine is replaced for the whole process before the agent is
		// pointed at it.
		NetworkManager.getInstance().setAgentUrl(AgentType.MarsAgent, NetworkDefine.URL_MARS_SERVICE);

		NetworkManager.getInstance().sendRequest(AgentType.MarsAgent,
				MarsNetworkAgent.PROTOCOL_REQUEST_SETTINGS,
				new String[]{ Instance().GetDeviceID() }
		);
	}

	public void SetDSSDownloadURL(String url)
	{
		NetworkDefine.URL_DSS_DOWNLOAD = url;
		NetworkManager.getInstance().setAgentUrl(AgentType.VoiceDownloadAgent, NetworkDefine.URL_DSS_DOWNLOAD);
	}

	public String GetDSSDownloadURL()
	{
		return NetworkDefine.URL_DSS_DOWNLOAD;
	}

	public void SetDSSUploadURL(String url)
	{
		NetworkDefine.URL_VOICE_UPLOAD_API = url;
		NetworkManager.getInstance().setAgentUrl(AgentType.VoiceUploadAgent, NetworkDefine.URL_VOICE_UPLOAD_API);
	}

	public void SetImagePersonalUploadURL(String url)
	{
		NetworkDefine.URL_IMAGE_PERSONAL_UPLOAD_API = url;
		NetworkManager.getInstance().setAgentUrl(AgentType.ImagePersonalUploadAgent, NetworkDefine.URL_IMAGE_PERSONAL_UPLOAD_API);
	}

	public void SetImageMessageUploadURL(String url)
	{
		NetworkDefine.URL_IMAGE_MESSAGE_UPLOAD_API = url;
		NetworkManager.getInstance().setAgentUrl(AgentType.ImageMessageUploadAgent, NetworkDefine.URL_IMAGE_MESSAGE_UPLOAD_API);
	}

	public int GetSwitchFlags()
	{
		// Falls back to MarsSettings.defaultFlags when no value is stored.
		return SharedPrefs.getInstance().getInt("Flags", MarsSettings.defaultFlags);
	}

	public void SetSwitchFlags(int flags)
	{
		SharedPrefs.getInstance().setInt("Flags", flags);
	}

	public void RequestSetNickname()
	{
		RequestSetNickname(true);
	}

	/**
	 * Acts as clear or set of the nickname bit: XOR is applied only when the bit is in the
	 * opposite state. With a bit of 4 and flags 5, needSend true stores 1, so
	 * CheckRequestSetNickname then sees the bit clear and sends.
	 */
	public void RequestSetNickname(boolean needSend)
	{
		int flags = GetSwitchFlags();
		if(needSend)
		{
			if( (flags & MarsSettings.nicknameFlag) == MarsSettings.nicknameFlag )
			{
				SetSwitchFlags(flags ^ MarsSettings.nicknameFlag);
			}
		}
		else
		{
			if( (flags & MarsSettings.nicknameFlag) != MarsSettings.nicknameFlag )
			{
				SetSwitchFlags(flags ^ MarsSettings.nicknameFlag);
			}
		}
	}

	public void CheckRequestSetNickname(String uid, String nickname)
	{
		int flags = GetSwitchFlags();

		// A clear bit means the nickname still needs sending. This method does not set the bit
		// itself.
		if( (flags & MarsSettings.nicknameFlag) != MarsSettings.nicknameFlag )
		{
			UjLog.LogInfo("Nickname Need To Send");
			SetNickname(uid, nickname);
		}
	}

	public void SetLoginedMarsUrl(String url)
	{
		SharedPrefs.getInstance().setString("Logined_Mars_Url", url);
	}

	public boolean CheckMatchLoginedMarsUrl(String url)
	{
		// This is an exact string match, and both clear paths store "". After a clear, only an
		// empty URL matches.
		return url.equals(SharedPrefs.getInstance().getString("Logined_Mars_Url", ""));
	}

	public void SetSysAccount(String account)
	{
		SystemSetting.getInstance().setValue("SYS_ACC", account);
	}

	public void SetSysPlayerID(String playerId)
	{
		SystemSetting.getInstance().setValue("SYS_PID", playerId);
	}

	public void SetSysDeviceID(String deviceId)
	{
		SystemSetting.getInstance().setValue("SYS_DID", deviceId);
	}

	public String GetSysAccount()
	{
		return SystemSetting.getInstance().getValue("SYS_ACC");
	}

	public String GetSysPlayerID()
	{
		return SystemSetting.getInstance().getValue("SYS_PID");
	}

	public String GetSySDeviceID()
	{
		return SystemSetting.getInstance().getValue("SYS_DID");
	}

	/**
	 * Scoped storage disables the system fallback entirely. Otherwise both SYS_ACC and SYS_PID
	 * must be non-empty.
	 */
	public boolean HasSysSettingsLoginInfo()
	{
		if(UjTools.IsUseScopedStorage())
		{
			return false;
		}
		return (!GetSysAccount().equals("") && !GetSysPlayerID().equals(""));
	}

	/**
	 * Returns true only when system data is enabled, the SYS ids exist, and the stored player id
	 * is empty or equal to SYS_PID. A different stored player therefore never receives the system
	 * account.
	 */
	public boolean CheckUseSysAccount()
	{
		if (!MarsSettings.useSystemData)
		{
			return false;
		}
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			if (!HasSysSettingsLoginInfo())
			{
				return false;
			}
			// The advertising id is synced each time the check gets this far, before the result is
			// returned.
			AdvertisingIdHelper.getInstance().syncAdvertisingId();

			return (SharedPrefs.getInstance().getString("Mars_PlayerId", "").equals("") || SharedPrefs.getInstance().getString("Mars_PlayerId", "").equals(GetSysPlayerID()));
		}
		else
		{
			// Every callback resets the request status to PERMISSION_NONE. After a confirm or
			// cancel, the check is run again, but its result is discarded; the caller that
			// triggered the prompt has already received false.
			PermissionManager.PermissionRequestCallbacks callback = new PermissionManager.PermissionRequestCallbacks()
			{
				@Override
				public void OnDenied(String[] permission)
				{
					PermissionManager.PERMISSION_REQUEST_STATUS = PermissionManager.PERMISSION_NONE;
					UjAlertDialog.Event alertDialogEvent = new UjAlertDialog.Event()
					{
						public void OnConfirm()
						{
							PermissionManager.Instance().OpenPermissionSetting();
						}
						public void OnCancel()
						{

						}
					};
					UjAlertDialog.Instance().Create(UjTools.GetStringResource("gotopermissionsetting"), alertDialogEvent);
				}

				@Override
				public void OnConfirm(String[] permission)
				{
					UjLog.LogInfo("permission request OnConfirm");
					PermissionManager.PERMISSION_REQUEST_STATUS = PermissionManager.PERMISSION_NONE;
					LoginMgr.this.CheckUseSysAccount();
				}

				@Override
				public void OnCancel(String[] permission)
				{
					UjLog.LogInfo("permission request OnCancel");
					PermissionManager.PERMISSION_REQUEST_STATUS = PermissionManager.PERMISSION_NONE;
					LoginMgr.this.CheckUseSysAccount();
				}
			};

			final String[] storagePermissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
			if (!PermissionManager.Instance().CheckPermissions(storagePermissions))
			{
				// PERMISSION_PROCESSING: a storage permission request is already pending
				if (!UjAlertDialog.Instance().IsShowing() && PermissionManager.PERMISSION_REQUEST_STATUS != PermissionManager.PERMISSION_PROCESSING)
				{
					// The prompt is built on the UI thread, while this method returns false at
					// once without waiting for the user.
					MarsMain.Instance().GetActivity().runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							UjAlertDialog.Event alertDialogEvent = new UjAlertDialog.Event()
							{
								public void OnConfirm()
								{
									PermissionManager.Instance().RequestPermissions(storagePermissions, callback, true);
								}

								public void OnCancel()
								{
									PermissionManager.PERMISSION_REQUEST_STATUS = PermissionManager.PERMISSION_NONE;
								}
							};

							// The conditions are tested again inside the runnable, because another
							// posted prompt may have opened a dialog before this one runs.
							if (!UjAlertDialog.Instance().IsShowing() && PermissionManager.PERMISSION_REQUEST_STATUS != PermissionManager.PERMISSION_PROCESSING)
							{
								UjAlertDialog.Instance().Create(UjTools.GetStringResource("needpermission"), alertDialogEvent);
								// PERMISSION_PROCESSING blocks further prompts until a callback or
								// the cancel button sets it back to PERMISSION_NONE.
								PermissionManager.PERMISSION_REQUEST_STATUS = PermissionManager.PERMISSION_PROCESSING;
							}
						}
					});
				}
				return false;
			}
			else
			{
				if (!HasSysSettingsLoginInfo())
				{
					return false;
				}
				AdvertisingIdHelper.getInstance().syncAdvertisingId();

				return (SharedPrefs.getInstance().getString("Mars_PlayerId", "").equals("") || SharedPrefs.getInstance().getString("Mars_PlayerId", "").equals(GetSysPlayerID()));
			}
		}
	}

	public boolean IsBindPlatform(int platformType)
	{
		// Each platform answers from its own state. DMM is judged by a "_DMM_" key in the bind
		// list, and any type without a case returns false.
		switch(platformType)
		{
			case MarsDefines.Platform.FACEBOOK:
				return FacebookPlatform.IsBindFacebook();
			case MarsDefines.Platform.GOOGLE:
				return GooglePlatform.IsBindGoogle();

			case MarsDefines.Platform.TWITTER:
				return TwitterPlatform.IsBindTwitter();

			case MarsDefines.Platform.TELEPHONEVERIFY:
				return TelephoneVerifyPlatform.Instance().IsBind();

			case MarsDefines.Platform.DMM:
				return Instance().GetBindPlatformList().has("_DMM_");

			case MarsDefines.Platform.APPLE:
				return ApplePlatform.IsBindApple();
		}
		return false;
	}

	public int GetLastLoginPlatformType()
	{
		// This returns the lowest-numbered bound type below MAX_PLATFORM_NUM, not the most recent
		// one. It returns ONECLICK when nothing is bound. Only the types IsBindPlatform knows can match.
		for(int i=1;i<MarsDefines.Platform.MAX_PLATFORM_NUM;i++)
		{
			if(Instance().IsBindPlatform(i))
			{
				return i;
			}
		}
		return MarsDefines.Platform.ONECLICK;
	}

	public String getPlatformDisplayName(int platformType)
	{
		// Types without a case, TELEPHONEVERIFY among them, get the text_guest string.
		switch(platformType)
		{
			case MarsDefines.Platform.FACEBOOK:
				return FacebookPlatform.GetFacebookDisplayName();
			case MarsDefines.Platform.GOOGLE:
				return GooglePlatform.GetGoogleAccountDisplayName();
			case MarsDefines.Platform.TWITTER:
				return TwitterPlatform.GetTwitterAccountDisplayName();

			case MarsDefines.Platform.DMM:
				return UjTools.GetStringResource("text_dmm_user");
			case MarsDefines.Platform.APPLE:
				return ApplePlatform.GetAppleAccountDisplayName();
		}

		return UjTools.GetStringResource("text_guest");
	}

	public boolean IsBindAnyPlatform()
	{
		// Both "{}" and "" count as unbound. Each GetBindPlatformList call may run
		// CheckUseSysAccount.
		return !GetBindPlatformList().toString().equals(new JSONObject().toString()) && !GetBindPlatformList().toString().equals("");
	}

	public void SetBindPlatformList(JSONObject json)
	{
		SharedPrefs.getInstance().setJson("BindPlatformList", json);
	}

	public String GetBindPlatformListString()
	{
		JSONObject json = SharedPrefs.getInstance().getJson("BindPlatformList", new JSONObject());
		// Makes the same choice as GetBindPlatformList, but as a string: the stored list unless it
		// is empty and the system account may be used.
		if(!(json.toString().equals("") || json.toString().equals(new JSONObject().toString())) || !CheckUseSysAccount())
		{
			return json.toString();
		}
		return GetSysBindPlatformList().toString();
	}

	public JSONObject GetBindPlatformList()
	{
		JSONObject json = SharedPrefs.getInstance().getJson("BindPlatformList", new JSONObject());
		if( (json.toString().equals("") || json.toString().equals(new JSONObject().toString())) && CheckUseSysAccount() )
		{
			return GetSysBindPlatformList();
		}
		return json;
	}

	public void SetSysBindPlatformList(JSONObject json)
	{
		SystemSetting.getInstance().setValue("SYS_BindPlatformList", json.toString());
	}

	public JSONObject GetSysBindPlatformList()
	{
		try
		{
			if (SystemSetting.getInstance().getValue("SYS_BindPlatformList") != null)
			{
				// The clear methods store "" here, which is not valid JSON. It raises
				// JSONException and ends in an empty object.
				return new JSONObject(SystemSetting.getInstance().getValue("SYS_BindPlatformList"));
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return new JSONObject();
	}

	public void SetPasswordVersion(String version)
	{
		SharedPrefs.getInstance().setString("Mars_Password_Version", version);
	}

	public String GetPasswordVersion()
	{
		// The SYS version is used only when the pref is unset or "1" and the SYS value is
		// non-empty. For example, an unset pref with SYS "3" returns "3".
		String version = SharedPrefs.getInstance().getString("Mars_Password_Version", "1");
		if(version.equals("1") && CheckUseSysAccount())
		{
			if(!GetSysPasswordVersion().equals(""))
			{
				version = GetSysPasswordVersion();
			}
		}
		return version;
	}

	public void SetSysPasswordVersion(String pversion)
	{
		SystemSetting.getInstance().setValue("SYS_Mars_Password_Version", pversion);
	}

	public String GetSysPasswordVersion()
	{
		return SystemSetting.getInstance().getValue("SYS_Mars_Password_Version");
	}

	// For Google play
	public void LoginByGooglePlay()
	{
		// Linking is set, so no quick login is taken from stored ids.
		Instance().LoginBySNS(MarsDefines.Platform.GOOGLE, true);
	}
	public void BindByGooglePlay()
	{
		Instance().BindBySNS(MarsDefines.Platform.GOOGLE, 0);
	}
	public void UnBindMobileMailAccount(String mail, String password)
	{
		UnBindSNS(MarsDefines.Platform.MOBILEMAIL, new String[]{mail,password});
	}
	public void UnBindGooglePlay()
	{
		Instance().UnBindSNS(MarsDefines.Platform.GOOGLE, null);
	}

	public void LoginByApple()
	{
		Instance().LoginBySNS(MarsDefines.Platform.APPLE, true);
	}
	public void BindByApple()
	{
		Instance().BindBySNS(MarsDefines.Platform.APPLE, 0);
	}
	public void UnBindApple()
	{
		Instance().UnBindSNS(MarsDefines.Platform.APPLE, null);
	}

	public void UnBindFacebook()
	{
		Instance().UnBindFacebook(new String[]{"public_profile"});
	}
	public void UnBindFacebook(String[] permissions)
	{
		Instance().UnBindSNS(MarsDefines.Platform.FACEBOOK, permissions);
	}

	// For Twitter API
	public void LoginByTwitter()
	{
		Instance().LoginBySNS(MarsDefines.Platform.TWITTER, true);
	}
	public void BindByTwitter()
	{
		Instance().BindBySNS(MarsDefines.Platform.TWITTER, 0);
	}
	public void UnBindTwitter()
	{
		Instance().UnBindSNS(MarsDefines.Platform.TWITTER, null);
	}

	public boolean UnBindSNS(int platform_, Object[] objArr_)
	{
		// Mode 2 makes RequestDispatcherSns send the uid from the platform login as
		// PROTOCOL_REQUEST_UNBINDPLATFORM.
		requestMode = 2;
		return PlatformMgr.Instance().Get(platform_).Login(objArr_);
	}

	public void RequestUnBindPlatform(int platform, String uid)
	{
		// The fields are the platform type and the uid; no device id is sent.
		requestId = NetworkManager.getInstance().sendRequest(AgentType.MarsAgent,
				MarsNetworkAgent.PROTOCOL_REQUEST_UNBINDPLATFORM,
				new String[]{Integer.toString(platform), uid}
		);
	}

	public LoginState GetLoginState()
	{
		// CurrentLoginState is returned only while both a session and a pass key are held. In
		// every other case the state is NOT_LOGIN, whatever CurrentLoginState holds.
		if(LoginMgr.Instance().GetLoginSession() != null && !LoginMgr.Instance().GetLoginSession().equals("")
				&& LoginMgr.Instance().GetPassKey() != null && !LoginMgr.Instance().GetPassKey().equals(""))
		{
			return CurrentLoginState;
		}
		return LoginState.NOT_LOGIN;
	}

	public boolean CheckLoginState()
	{
		// LOGIN_SUCCESS falls through to the default case and is the only state that returns true.
		switch (Instance().GetLoginState())
		{
			case NOT_LOGIN:
				UjTools.SafeToast(UjTools.GetStringResource("PleaseLoginFirst"));
				return false;
			// DUPLICATE and DIRTY both ask the game to log in again, with SERVICE_DUPLICATE_LOGIN and
			// SERVICE_DIRTY_LOGIN respectively.
			case DUPLICATE:
				UjTools.SafeToast(UjTools.GetStringResource("IllegalSession"));
				MarsMain.Instance().SendMessage(OperationBase.PLATFORM_MARS_AGENT, MarsPlatform.MARS_PLATFORM_MSG_NEED_RELOGIN, new String[] {Integer.toString(MarsAgentResultHandler.SERVICE_DUPLICATE_LOGIN)});
				return false;
			case DIRTY:
				MarsMain.Instance().SendMessage(OperationBase.PLATFORM_MARS_AGENT, MarsPlatform.MARS_PLATFORM_MSG_NEED_RELOGIN, new String[] {Integer.toString(MarsAgentResultHandler.SERVICE_DIRTY_LOGIN)});
				UjTools.SafeToast(UjTools.GetStringResource("IllegalPasskey"));
				return false;
			default:
				return true;
		}
	}
}
