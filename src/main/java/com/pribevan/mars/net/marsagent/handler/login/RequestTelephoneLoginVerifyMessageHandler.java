/*
 * Sends a phone verification code to the server and, when the reply's status is zero, fills
 * LoginMgr with the returned account data and starts a login. GetTransmitData builds the request
 * from args in the order session, code, number. OnNetReply passes the reply in resDataForHandler
 * on to ReplyDataHandler. The outcome goes out through MarsMain as a verify result of "0" or "1".
 */
package com.pribevan.mars.net.marsagent.handler.login;

import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.net.NetTaskHandlerBaseForMars;
import com.pribevan.mars.net.NetworkDefine;
import com.pribevan.mars.platform.TelephoneLoginPlatform;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestTelephoneLoginVerifyMessageHandler extends NetTaskHandlerBaseForMars {

    //Constructor
    public RequestTelephoneLoginVerifyMessageHandler(int requestID) {
        super(requestID);
        // The requestID argument goes to super but is then overwritten, so this handler always
        // sends command 109 and expects reply 110.
        this._requestID = 109;
        this._replyID = 110;
    }

    //Methods

    @Override
    public String GetTransmitData(){
        String session = args[0];
        String verifyCode = args[1];
        String telephoneNumber = args[2];

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("cmd", this._requestID);
            jsonObject.put("session", session);
            // The os and regID entries are fixed values and are not taken from args.
            jsonObject.put("os", 1);
            jsonObject.put("action", TelephoneLoginPlatform.Action_VerifyMessageAndLogin);
            jsonObject.put("verifyCode", verifyCode);
            jsonObject.put("telephoneNumber", telephoneNumber);
            jsonObject.put("regID", "NOREGID");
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
            // status arrives as a string and is parsed to an int. Any non-zero value is reported
            // as result "0" and LoginMgr is left untouched.
            int errCode = Integer.parseInt(resDataForHandler.getString("status"));

            if (errCode != 0) {
                MarsMain.Instance().SendMessage("11" ,TelephoneLoginPlatform.TELEPHONE_LOGIN_PLATFORM_VERIFY_MESSAGE_RESULT, new String[]{"0"});
                return;
            }
            JSONObject jsonData = resDataForHandler.getJSONObject("data");
            // data is keyed by position strings: "0" is the account ID, "1" the player ID, "2" the
            // new-account flag and "3" the one-click password. The same ID and player values also
            // fill the Sys copies below.
            LoginMgr.Instance().SetAccountID(jsonData.getString("0"));
            LoginMgr.Instance().SetPlayerID(jsonData.getString("1"));
            LoginMgr.Instance().SetIsNewAccount(jsonData.getString("2"));
            LoginMgr.Instance().SetOnClickPassword(jsonData.getString("3"));
            LoginMgr.Instance().SetLoginedMarsUrl(NetworkDefine.URL_MARS_SERVICE);
            LoginMgr.Instance().SetSysAccount(jsonData.getString("0"));
            LoginMgr.Instance().SetSysPlayerID(jsonData.getString("1"));

            // "4" is optional. When it is absent or JSON null, the stored password versions keep
            // their previous values.
            if(!jsonData.isNull("4")) {
                LoginMgr.Instance().SetPasswordVersion(jsonData.getString("4"));
                LoginMgr.Instance().SetSysPasswordVersion(jsonData.getString("4"));
            }

            if (LoginMgr.Instance().IsNewAccount() == true) {
                LoginMgr.ShowSuccessFrame = true;
            }
            // Result "1" is sent before LoginByHashAccountId. A JSONException anywhere above is
            // only logged, and then no result message is sent at all.
            MarsMain.Instance().SendMessage("11" ,TelephoneLoginPlatform.TELEPHONE_LOGIN_PLATFORM_VERIFY_MESSAGE_RESULT, new String[]{"1"});
            LoginMgr.Instance().LoginByHashAccountId();
        } catch (JSONException e) {
            UjLog.LogErr(this.getClass().getSimpleName(), e);
        }
    }
}
