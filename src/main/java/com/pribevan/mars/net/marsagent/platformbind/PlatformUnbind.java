/*
 * Sends a request to unbind a third-party platform from the logged-in account and applies the
 * server's reply. buildRequestData packs the session and a platform/user pair under cmd 38.
 * processResult hands the reply to handleUnbindResponse. On status 0 that method clears the cached
 * profile of the unbound platform through unbindPlatform, replaces both the current and Sys
 * bind-platform lists in LoginMgr, and posts an unbind-success message through MarsMain.
 */
package com.pribevan.mars.net.marsagent.platformbind;

import com.pribevan.mars.MarsDefines;
import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.common.utils.UjTools;
import com.pribevan.mars.core.net.BatchReplyRequest;
import com.pribevan.mars.facebook.FacebookTokenStore;
import com.pribevan.mars.net.marsagent.MarsAgentResultHandler;
import com.pribevan.mars.platform.FacebookPlatform;
import com.pribevan.mars.platform.GooglePlatform;
import com.pribevan.mars.platform.MarsPlatform;
import com.pribevan.mars.platform.TwitterPlatform;
import com.pribevan.mars.view.FrameManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解除綁定平台回覆
 */
public class PlatformUnbind extends BatchReplyRequest {
	/**
	 * 建構子
	 * 
	 * @param type
	 *            Network 的型態
	 */
	public PlatformUnbind(int type) {
		super(type);
		// invalidReplyCode is also sent as the "cmd" value in buildRequestData, so changing it
		// changes the command the server receives.
		invalidReplyCode = 38;
		mainReplyCode = 39;
	}

	@Override
	public String buildRequestData() {
		// params[0] is the platform ID and params[1] the platform user ID, sent joined by a comma,
		// e.g. "3,123". The session comes from LoginMgr, not params.
		String platformID = params[0];
		String userID = params[1];
		JSONObject reObject = new JSONObject();
		try {
			reObject.put("cmd", invalidReplyCode);
			reObject.put("session", LoginMgr.Instance().GetLoginSession());
			reObject.put("data", platformID + "," + userID);
		} catch (JSONException e) {
			UjLog.LogErr(getClass().getSimpleName(), e);
		}
		return getTransmitData(reObject);
	}

	/**
	 * Left empty, so an HTTP error or network failure shows no toast, changes no state and posts
	 * no message from this class.
	 */
	@Override
	public void onBadResponse(String url, int responseCode) {
	}

	@Override
	public void onNetworkError(String url) {
	}

	@Override
	public void processResult() {
		handleUnbindResponse();
	}

	/**
	 * 解除綁定回覆
	 */
	public void handleUnbindResponse() {
		try {
			// The status arrives as a string and is parsed. Any non-zero value goes to the shared
			// error handler, and nothing local is cleared.
			int status = Integer.parseInt(currentReply.getString("status"));
			if (status != 0) {
				MarsAgentResultHandler.handleErrorReply(currentReply);
				return;
			}

			// A mismatch between reply keys "0" or "1" and the logged-in IDs is only logged; the
			// unbind is still applied.
			if (!LoginMgr.Instance().GetAccountID().equals(currentReply.getString("0"))) {
				UjLog.LogErr("AccountId not match");
			}
			if (!LoginMgr.Instance().GetPlayerID().equals(currentReply.getString("1"))) {
				UjLog.LogErr("PlayerId not match");
			}

			// The toast is shown before keys "2", "3" and "5" are read. If one of them is missing,
			// the success toast has already appeared, but the JSONException skips the state
			// updates and the message.
			UjTools.SafeToast(UjTools.GetStringResource("UnBindSuccess"));

			int unBindPlatformID = currentReply.getInt("2");
			unbindPlatform(unBindPlatformID);
			int bNeedRestart = currentReply.getInt("3");
			JSONObject bindPlatformFlagList = null;
			// isNull is true for a missing key or a JSON null, and either case yields an empty
			// list, so no "5" clears every bind flag. Otherwise "5" must hold a string that parses
			// as a JSON object.
			if (currentReply.isNull("5")) {
				bindPlatformFlagList = new JSONObject();
			} else {
				bindPlatformFlagList = new JSONObject(currentReply.getString("5"));
			}

			// The same object goes to both setters, so the current and Sys bind lists are
			// identical after an unbind.
			LoginMgr.Instance().SetBindPlatformList(bindPlatformFlagList);
			LoginMgr.Instance().SetSysBindPlatformList(bindPlatformFlagList);
			// The payload is the current player ID and the unbound platform ID as text; for
			// example, platform 3 is sent as "3".
			MarsMain.Instance().SendMessage(
					"1", MarsPlatform.MARS_PLATFORM_MSG_UNBIND_SUCCESS,
					new String[] { LoginMgr.Instance().GetPlayerID(), unBindPlatformID + "" });

			// Frame message 1 is sent only while the login UI is showing.
			if (LoginMgr.Instance().IsLoginUI()) {
				FrameManager.getInstance().sendFrameMessage(1, null);
			}
			// The restart flag from key "3" is read only for this log line and changes nothing
			// else.
			UjLog.LogInfo("Platform " + unBindPlatformID + " Is Bind, need restart? " + bNeedRestart);
		} catch (JSONException e) {
			UjLog.LogErr(getClass().getSimpleName(), e);
		}
	}

	// ******************************************************************************
	private void unbindPlatform(int platformID) {
		// Only Facebook, Google and Twitter clear anything: the current and Sys values, to "".
		// Any other ID leaves cached data untouched.
		switch (platformID) {
		// Facebook is the only branch that also removes stored tokens and calls LogOut. The Google
		// and Twitter branches only clear cached fields.
		case MarsDefines.Platform.FACEBOOK: {
			FacebookPlatform.SetFacebookDisplayName("");
			FacebookPlatform.SetSysFacebookDisplayName("");
			FacebookPlatform.SetFacebookUID("");
			FacebookPlatform.SetSysFacebookUID("");
			FacebookPlatform.SetFacebookPhotoUri("");
			FacebookPlatform.SetSysFacebookPhotoUri("");
			FacebookTokenStore.getInstance().removeAllTokens();
			FacebookPlatform.LogOut();
			break;
		}
		case MarsDefines.Platform.GOOGLE: {
			GooglePlatform.SetGoogleAccountDisplayName("");
			GooglePlatform.SetSysGoogleAccountDisplayName("");
			GooglePlatform.SetGoogleAccountEmail("");
			GooglePlatform.SetSysGoogleAccountEmail("");
			GooglePlatform.SetGoogleAccountUID("");
			GooglePlatform.SetSysGoogleAccountUID("");
			GooglePlatform.SetGoogleAccountPhotoUri("");
			GooglePlatform.SetSysGoogleAccountPhotoUri("");
			GooglePlatform.SetGoogleAccountType("");
			GooglePlatform.SetSysGoogleAccountType("");
			break;
		}
		case MarsDefines.Platform.TWITTER: {
			TwitterPlatform.SetTwitterAccountUID("");
			TwitterPlatform.SetSysTwitterAccountUID("");
			TwitterPlatform.SetTwitterAccountDisplayName("");
			TwitterPlatform.SetSysTwitterAccountDisplayName("");
			TwitterPlatform.SetTwitterAccountPhotoURL("");
			TwitterPlatform.SetSysTwitterAccountPhotoURL("");
			break;
		}
		}
	}
}
