/*
 * Asks the server to unlink a third-party platform from the logged-in account, then applies the
 * reply to local state. GetTransmitData packs the token and platform type into one comma-joined
 * field under the current login session, and OnNetReply routes the reply to ReplyDataHandler. On
 * success it clears that platform's cached profile and replaces the bind-platform list in
 * LoginMgr. It then broadcasts an unbind-success message with the player ID and type, and
 * refreshes all frames if the login UI is active.
 */
package com.pribevan.mars.net.marsagent.handler.login;

import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.common.utils.UjTools;
import com.pribevan.mars.core.net.NetTaskHandlerBaseForMars;
import com.pribevan.mars.net.marsagent.ServiceReplyResolver;
import com.pribevan.mars.platform.FacebookPlatform;
import com.pribevan.mars.platform.GooglePlatform;
import com.pribevan.mars.platform.MarsPlatform;
import com.pribevan.mars.view.ViewMgr;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestUnBindPlatformHandler extends NetTaskHandlerBaseForMars {

    public RequestUnBindPlatformHandler(int requestID) {
        super(requestID);
        // The constructor argument is overridden, so this handler always sends command 38 and
        // expects reply 39.
        this._requestID = 38;
        this._replyID = 39;
    }


    @Override
    public String GetTransmitData(){
        String accessToken = args[0];
        String platformType = args[1];

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("cmd", this._requestID);
            jsonObject.put("session", LoginMgr.Instance().GetLoginSession());
            // For example, args {"abc", "3"} produce data "abc,3".
            jsonObject.put("data", accessToken + "," + platformType);
        } catch (JSONException e) {
            UjLog.LogErr(this.getClass().getSimpleName(), e);
        }
        return GetPostData(jsonObject);
    }

    @Override
    public void OnResponseCodeError(String strResCode, int status) {
    }

    @Override
    public void OnNetError(String errorMsg) {
    }

    @Override
    public void OnNetReply() {
        ReplyDataHandler();
    }

    public void ReplyDataHandler() {
        try {
            int errCode = Integer.parseInt(resDataForHandler.getString("status"));
            if (errCode != 0) {
                // A non-zero status is handed to ServiceReplyResolver, and no local state changes.
                ServiceReplyResolver.StatusResolve(resDataForHandler);

            } else {
                // If the returned account or player ID differs from LoginMgr, the mismatch is only
                // logged and processing continues either way.
                if (LoginMgr.Instance().GetAccountID().equals(resDataForHandler.getString("0")) == false) {
                    UjLog.LogErr("AccountId not match");
                }
                if (LoginMgr.Instance().GetPlayerID().equals(resDataForHandler.getString("1")) == false) {
                    UjLog.LogErr("PlayerId not match");
                }

                UjTools.SafeToast(UjTools.GetStringResource("UnBindSuccess"));
                // "2" is the unbound platform type. A value of 1 or 3 clears cached Facebook or
                // Google data, and any other value leaves the platform caches as they are.
                int unbindType = resDataForHandler.getInt("2");
                HandleUnbindPlatformUniqueEvent(unbindType);
                // bNeedRestart is read only for the log line at the end.
                int bNeedRestart = resDataForHandler.getInt("3");

                JSONObject jsonObject;
                // When "5" is missing or JSON null, the bind list becomes an empty object.
                // Otherwise the string is parsed as JSON, and a parse failure lands in the catch
                // after the toast and the cache clearing have already happened.
                if (resDataForHandler.isNull("5"))
                    jsonObject = new JSONObject();
                else
                    jsonObject = new JSONObject((resDataForHandler.getString("5")));

                LoginMgr.Instance().SetBindPlatformList(jsonObject);
                LoginMgr.Instance().SetSysBindPlatformList(jsonObject);
                MarsMain.Instance().SendMessage("1" , MarsPlatform.MARS_PLATFORM_MSG_UNBIND_SUCCESS, new String[]{LoginMgr.Instance().GetPlayerID(), Integer.toString(unbindType)});


                // All frames are marked for update only while the login UI is active.
                if( LoginMgr.Instance().IsLoginUI())
                    ViewMgr.Instance().SendMessageToViewMgr(ViewMgr.MESSAGE_UPDATE_ALL_FRAME, null);

                UjLog.LogInfo("Platform " + unbindType + " Is Bind, need restart? " + bNeedRestart);
            }
        } catch (JSONException e) {
            UjLog.LogErr(this.getClass().getSimpleName(), e);
        }
    }

    /**
     * Each field is set to the empty string in both its normal and its Sys copy.
     */
    private void HandleUnbindPlatformUniqueEvent(int type){

        switch (type){
            // Facebook
            case 1: {
                FacebookPlatform.Instance().SetFacebookDisplayName("");
                FacebookPlatform.Instance().SetSysFacebookDisplayName("");
                FacebookPlatform.Instance().SetFacebookUID("");
                FacebookPlatform.Instance().SetSysFacebookUID("");
                FacebookPlatform.Instance().SetFacebookPhotoUri("");
                FacebookPlatform.Instance().SetSysFacebookPhotoUri("");
            }
            break;

            // Google
            case 3: {
                GooglePlatform.Instance().SetGoogleAccountDisplayName("");
                GooglePlatform.Instance().SetSysGoogleAccountDisplayName("");
                GooglePlatform.Instance().SetGoogleAccountEmail("");
                GooglePlatform.Instance().SetSysGoogleAccountEmail("");
                GooglePlatform.Instance().SetGoogleAccountUID("");
                GooglePlatform.Instance().SetSysGoogleAccountUID("");
                GooglePlatform.Instance().SetGoogleAccountUID("");
                GooglePlatform.Instance().SetGoogleAccountPhotoUri("");
                GooglePlatform.Instance().SetSysGoogleAccountPhotoUri("");
                GooglePlatform.Instance().SetGoogleAccountType("");
                GooglePlatform.Instance().SetSysGoogleAccountType("");
            }
            break;
        }
    }
}
