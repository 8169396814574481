/*
 * Requests a web billing token and opens the returned billing URL either in a web view frame or by
 * handing it to the game. buildRequestData stores some params in static fields that handleReply
 * reads later to choose the frame data and the mode. These values are shared by all instances and
 * hold whatever the most recently built request set. handleReply acts only when status is "0", the
 * reply code is 87, and the game and player IDs match LoginMgr. Other cases are logged, and a
 * nonzero status also shows an error toast.
 */
package com.pribevan.mars.net.marsagent.purchase;

import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.common.utils.UjTools;
import com.pribevan.mars.core.net.BatchReplyRequest;
import com.pribevan.mars.platform.MarsPlatform;
import com.pribevan.mars.view.FrameManager;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingTokenReply extends BatchReplyRequest {
	public BillingTokenReply(int i) {
		super(i);
		invalidReplyCode = 86;
		mainReplyCode = 87;
	}

	
	/**
	 * buildRequestData assigns these from params: redirectNo from index 5, setId from index 2,
	 * characterId from index 6 and nickname from index 0.
	 */
	private static String redirectNo = "";
	private static String setId = "";
	private static String characterId = "";
	private static String nickname = "";
	// 0 opens the web view, 1 sends the URL to the game
	private static int mode = 0;
	
	@Override
	public String buildRequestData() {

            // Without an eighth entry (StartWebBilling sends seven) showtype is "0", the web view.
            // Item ID and type are read only when there are ten or more, and the country code only at eleven or more; otherwise they are sent as
            // empty strings.
            String uuid = params[0];
            // params needs at least seven entries.
            String carrier = params[1];
            String device = params[2];
            String lan = params[3];
            String version = params[4];
            String key = params[5];
            String redirectNo = params[6];
            String showtype = getParam(7, "0");
            String itemID = "";
            String itemType = "";
            // With exactly nine entries, params[8] is ignored because the item fields need index 9
            // as well. Ten entries fill itemID and itemType but leave countryCode "".
            if(params.length >= 10){
                itemID = params[8];
                itemType = params[9];
            }
            String countryCode = "";
            if(params.length >=11) countryCode = params[10];
            // The class name is needed because the local redirectNo hides the static field. The
            // static field gets params[5], and characterId gets the local value, params[6].
            BillingTokenReply.redirectNo = key;
            setId = device;
            characterId = redirectNo;
            nickname = uuid;
            // A non-numeric showtype throws NumberFormatException before any request data is
            // built. A number other than 0 or 1 is accepted but matches no case in handleReply, so
            // nothing opens.
            mode = Integer.parseInt(showtype);
            JSONObject requestData = new JSONObject();
            try {
                requestData.put("cmd", invalidReplyCode);
                requestData.put("session", LoginMgr.Instance().GetLoginSession());
                requestData.put("keys", LoginMgr.Instance().GetPassKey());
                requestData.put("gameid", LoginMgr.Instance().GetGameID());
    			requestData.put("playerid", LoginMgr.Instance().GetPlayerID());
    			requestData.put("nickname", uuid);
    			requestData.put("devicetype", carrier);
    			requestData.put("setid", device);
    			requestData.put("lan", lan);
    			requestData.put("ctype", version);
    			// "redirectno" carries params[5] and "characterID" carries params[6].
    			requestData.put("redirectno", key);
    			requestData.put("characterID", redirectNo);
                    requestData.put("itemid",itemID);
                    requestData.put("itemtype", itemType);
                    requestData.put("countrycode", countryCode);
    		} catch (JSONException e) {
    			UjLog.LogErr(getClass().getSimpleName(), e);
    		}
            return getTransmitData(requestData);
	}

	@Override
	public void processResult() {
		handleReply();
	}
	
	public void handleReply() {
        try
        {

        	String status =  currentReply.getString("status");
            if(status.equals("0"))
            {
                // url and the IDs are read before the reply code is checked, so a missing url key
                // throws JSONException even for a mismatched reply.
                int value = currentReply.getInt("reply");
                String gameID = currentReply.getString("gameid");
                String playerID = currentReply.getString("playerid");
                String redirectUrl = currentReply.getString("url");
                // "&showtype=1" is appended as is, whatever mode was chosen.
                redirectUrl += "&showtype=1";
                if(value != 87)
                {
                    UjLog.LogErr("NetworkDefine.UJWEB_BILLING_GETTOKEN_REPLY ID not match.");
                    return;
                }

                if(gameID.compareTo(LoginMgr.Instance().GetGameID()) != 0 )
                {
                    UjLog.LogErr("NetworkDefine.UJWEB_BILLING_GETTOKEN_REPLY GameID not match.ID1 = " + gameID + ", ID2 = " + LoginMgr.Instance().GetGameID());
                    return;
                }

                if(playerID.compareTo(LoginMgr.Instance().GetPlayerID()) != 0 )
                {
                    UjLog.LogErr("NetworkDefine.UJWEB_BILLING_GETTOKEN_REPLY PlayerID not match. reply playerID = " + playerID + ", current playerID : " + LoginMgr.Instance().GetPlayerID());
                    return;
                }

                switch (mode) {
                case 0:
                	// Frame 4 always gets the URL and the static redirectNo (params[5]) first. The
                	// other three slots are blanked, nickname included, only when both setId and
                	// characterId are empty.
                	if(setId.equals("") && characterId.equals("")) {
		                FrameManager
		                .getInstance()
		                .openFrameWithData(4, new Object[] {redirectUrl, redirectNo, "", "", ""});
                	} else {
		                FrameManager
		                .getInstance()
		                .openFrameWithData(4, new Object[] {redirectUrl, redirectNo, setId, characterId, nickname});
                	}
                    break;
                case 1:
                	// Channel "1" receives the URL as the only array element.
                	MarsMain.Instance().SendMessage("1", MarsPlatform.MARS_PLATFORM_MSG_GET_UJ_WEB_URL, new String[]{redirectUrl});
                	break;
                }
            }
            else
            {
                String error = "status = " + status + ", errMsg : ";
                // errmsg is optional; without it the logged text ends at "errMsg : ".
                if ( currentReply.has("errmsg") )
                    error += currentReply.getString("errmsg");
                UjLog.LogErr(error);
                UjTools.SafeToast(UjTools.GetStringResource("ujwebconfirmerror"));
            }
        }
        catch( JSONException e)
        {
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
