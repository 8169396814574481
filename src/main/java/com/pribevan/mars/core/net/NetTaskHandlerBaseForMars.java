/*
 * Builds the encrypted form body for requests and unpacks batched, encrypted replies for handlers
 * that extend it. GetPostData adds the stored pass keys to the request, encrypts it and
 * URL-encodes it. DoNetReply decrypts the reply text and walks each entry under "SVRCB", routing
 * it by its "reply" code. Pass-key, client-setting, error and bound-SNS entries update shared
 * state in LoginMgr, MarsDefines and the platform singletons. The entry whose code equals
 * _replyID, or any unclaimed entry when _isAdditionalProtocol is set, goes to the subclass via
 * resDataForHandler and OnNetReply.
 */
package com.pribevan.mars.core.net;

import com.pribevan.mars.MarsDefine;
import com.pribevan.mars.MarsDefines;
import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.net.NetworkDefine;
import com.pribevan.mars.net.marsagent.ServiceReplyResolver;
import com.pribevan.mars.platform.FacebookPlatform;
import com.pribevan.mars.platform.GooglePlatform;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class NetTaskHandlerBaseForMars extends NetTaskHandlerBase
{
	protected int _requestID = -99;
    /**
     * Reply code this handler answers to; subclasses set it, and the branch order means a value of
     * 51, 56 or 74 is taken by the shared branches first.
     */
    protected int _replyID = -999;
    /**
     * When true, every entry that no earlier branch claims is passed to OnNetReply as well.
     */
    protected boolean _isAdditionalProtocol = false;

    /**
     * Holds the reply entry being delivered; it is set just before each OnNetReply call, so a
     * batch can overwrite it several times.
     */
    public JSONObject resDataForHandler;
	
	public NetTaskHandlerBaseForMars(int requestID)
	{
		super(requestID);
	}
	
	@Override
	public void DoNetReply()
	{
		DoHandleBatchReply(resData);
	}
	
    /**
     * Changes the caller's object in place; a second call replaces the same "keys" entry rather
     * than adding another one.
     */
    public void HavePasskeyAndTryAdd(JSONObject reqData)
    {
    	if(LoginMgr.Instance().GetPassKey() != null)
    	{
    		try
    		{
    			reqData.put("keys", LoginMgr.Instance().GetPassKey_JsonArray());
			}
    		catch (JSONException e)
    		{
				e.printStackTrace();
			}
    	}
    }
    
    /**
     * Returns a form body, not a URL: "p=" + URL-encoded encrypted JSON + "&e=" + URL-encoded
     * protocol string.
     */
    public String GetPostData(JSONObject reqData)
	{
		HavePasskeyAndTryAdd(reqData);
		
		String completeUrl = "";

		String _tranData = reqData.toString();
		UjLog.LogInfo("ReqData : " + _tranData);
		
		StringBuilder sb = new StringBuilder("");
		try
		{
			sb.append("p=");
			sb.append(URLEncoder.encode(NetworkDefine.En_EncryptString(_tranData), "UTF-8"));
			sb.append("&e=");
			sb.append(URLEncoder.encode(NetworkDefine.En_ProtoString(), "UTF-8"));
		}
		catch (UnsupportedEncodingException e)
		{
			// On this exception the body built so far, such as just "p=", is still returned.
			exception = "LoginByHashedAccountIdHandler GetTransmitData UnsupportedEncodingException=" + e.toString();
			System.out.println(exception);
		}
		completeUrl = sb.toString();

		return completeUrl;
	}
    
	public void DoHandleBatchReply(String resBatchData)
	{
		// Replaces the raw reply text in resData with its decrypted form before parsing.
		resData = NetworkDefine.Decrypt_Reply(resBatchData);
		UjLog.LogInfo("DoHandleBatchReply : " + resData);

		// A JSONException at any entry stops the loop, so the entries after it in the batch are
		// not handled.
		try
		{
			JSONObject repliesJson = new JSONObject(resData);

			JSONObject replyJson = repliesJson.getJSONObject("SVRCB");
			Iterator<String> elementIterator = replyJson.keys();
			while (elementIterator.hasNext())
			{
				String tagName = elementIterator.next();
				if (!replyJson.has(tagName))
				{
					continue;
				}
				
				JSONObject reply = replyJson.getJSONObject(tagName);
				// 51: pass key update
				if (reply.getInt("reply") == 51)
				{
					DoUpdatePassKey(reply);
				}
				// 12: client setting
				else if(reply.getInt("reply") == 12)
				{
					// A nonzero status skips this reply; the later replies of the batch are still handled.
					if(Integer.parseInt(reply.getString("status")) != 0)
					{
						continue;
					}
					
					if (reply.has("setting"))
					{
						DoUpdateSettings(reply);
					}
					if (reply.has("menu"))
					{
						DoUpdateEnabledUserMenuList(reply);
					}
					if (reply.has("platform"))
					{
						DoUpdateEnabledPlatformList(reply);
					}
					if (reply.has("management"))
					{
						DoUpdateEnabledManagementMenuList(reply);
					}
					
					
					// Only reached when the status is 0, so a handler waiting on code 12 is not
					// told about a failed settings reply.
					if (reply.getInt("reply") == _replyID)
					{
						resDataForHandler = reply;
						OnNetReply();
					}
					// Set only after a settings reply with status 0 has been applied.
					MarsDefine.CLIENT_SETTING_STATUS = 2;
				}
				else if (reply.getInt("reply") == _replyID)
				{
					resDataForHandler = reply;
					OnNetReply();
					
				}
				// 56: error reply
				else if(reply.getInt("reply") == 56)
					{
					ServiceReplyResolver.ErrorResolve(reply);
				}
				// 74: bound SNS data
				else if(reply.getInt("reply") == 74)
				{
					DoUpdateBindSNSData(reply);
				}
				else if(_isAdditionalProtocol)
				{
					resDataForHandler = reply;
					OnNetReply();
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	private void DoUpdatePassKey(JSONObject reply)
	{
		try
		{
			if (reply.has("keys"))
			{
				LoginMgr.Instance().SetPassKey(reply.getString("keys"));
			}
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	private void DoUpdateSettings(JSONObject reply)
	{
		try
		{
			JSONObject channel = reply.getJSONObject("setting");
			Iterator<String> elementIterator = channel.keys();
			while (elementIterator.hasNext())
			{
				elementIterator.next();
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	private void DoUpdateEnabledUserMenuList(JSONObject reply)
	{
		try
		{
			JSONObject user_reply = reply.getJSONObject("menu");
			Iterator<String> elementIterator = user_reply.keys();
			// Each settings reply replaces the list: it is cleared, then filled with the mapped
			// values. For example {"a":"News","b":"News"} yields [3], because the contains check
			// drops the duplicate.
			MarsDefines.GetEnabledUserMenu().clear();
			while (elementIterator.hasNext())
			{
				String tagName = elementIterator.next();
				if(!MarsDefines.GetEnabledUserMenu().contains(UISwitchStringToInt(user_reply.getString(tagName))))
				{
					MarsDefines.GetEnabledUserMenu().add(UISwitchStringToInt(user_reply.getString(tagName)));
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	private void DoUpdateEnabledManagementMenuList(JSONObject reply)
	{
		try
		{
			JSONObject management_reply = reply.getJSONObject("management");
			Iterator<String> elementIterator = management_reply.keys();
			MarsDefines.GetEnabledManagementMenuList().clear();
			while (elementIterator.hasNext())
			{
				String tagName = elementIterator.next();
				if(!MarsDefines.GetEnabledManagementMenuList().contains(UISwitchStringToInt(management_reply.getString(tagName))))
				{
					MarsDefines.GetEnabledManagementMenuList().add(UISwitchStringToInt(management_reply.getString(tagName)));
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	private void DoUpdateEnabledPlatformList(JSONObject reply)
	{
		try
		{
			JSONObject platform_reply = reply.getJSONObject("platform");
			Iterator<String> elementIterator = platform_reply.keys();
			// Platform names map to their own numbers, which can equal menu numbers ("GooglePlay"
			// and "News" both give 3); they are only compared within this list.
			MarsDefines.GetEnabledPlatformList().clear();
			while (elementIterator.hasNext())
			{
				String userMenu = elementIterator.next();
				if(!MarsDefines.GetEnabledPlatformList().contains(UISwitchStringToInt(platform_reply.getString(userMenu))))
				{
					MarsDefines.GetEnabledPlatformList().add(UISwitchStringToInt(platform_reply.getString(userMenu)));
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	private void DoUpdateBindSNSData(JSONObject reply)
	{
		try
		{
			// Each key names a platform and must hold an object; a non-object value throws and
			// aborts the remaining keys and the rest of the batch.
			JSONObject bindSnsData_reply = reply.getJSONObject("bindSnsData");
			Iterator<String> elementIterator = bindSnsData_reply.keys();
			while (elementIterator.hasNext())
			{
				String sns = elementIterator.next();
				JSONObject data = bindSnsData_reply.getJSONObject(sns);
				switch(sns)
				{
					case "_FB_":
						// Server values fill a profile field only while it is still empty, so
						// values already set on the device are kept. toString turns a numeric uid
						// into text.
						if(FacebookPlatform.Instance().GetFacebookUID().equals("") && data.has("uid"))
						{
							FacebookPlatform.Instance().SetFacebookUID(data.get("uid").toString());
							FacebookPlatform.Instance().SetSysFacebookUID(data.get("uid").toString());
						}
						if(FacebookPlatform.Instance().GetFacebookDisplayName().equals("") && data.has("displayName"))
						{
							FacebookPlatform.Instance().SetFacebookDisplayName(data.get("displayName").toString());
							FacebookPlatform.Instance().SetSysFacebookDisplayName(data.get("displayName").toString());
						}
						if(FacebookPlatform.Instance().GetFacebookPhotoUri().equals("") && data.has("photoURL"))
						{
							FacebookPlatform.Instance().SetFacebookPhotoUri(data.get("photoURL").toString());
							FacebookPlatform.Instance().SetSysFacebookPhotoUri(data.get("photoURL").toString());
						}
						break;
					case "_GO_":
						if(GooglePlatform.Instance().GetGoogleAccountUID().equals("") && data.has("uid"))
						{
							GooglePlatform.Instance().SetGoogleAccountUID(data.get("uid").toString());
							GooglePlatform.Instance().SetGoogleAccountUID(data.get("uid").toString());
						}
						if(GooglePlatform.Instance().GetGoogleAccountDisplayName().equals("") && data.has("displayName"))
						{
							GooglePlatform.Instance().SetGoogleAccountDisplayName(data.get("displayName").toString());
							GooglePlatform.Instance().SetSysGoogleAccountDisplayName(data.get("displayName").toString());
						}
						if(GooglePlatform.Instance().GetGoogleAccountPhotoUri().equals("") && data.has("photoURL"))
						{
							GooglePlatform.Instance().SetGoogleAccountPhotoUri(data.get("photoURL").toString());
							GooglePlatform.Instance().SetGoogleAccountPhotoUri(data.get("photoURL").toString());
						}
						break;
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Turns a server name into the list value. Unknown names give -100, which the contains checks
	 * let into a list at most once.
	 */
	private int UISwitchStringToInt(String str)
    {
    	switch(str)
    	{
    		// user and management menu entries
    		case "BindPlatform":
    			return 0;
    		case "AccountManagement":
    			return 1;
    		case "ChangeAccount":
    			return 2;
    		case "News":
    			return 3;
    		case "Report":
    			return 4;
    		case "ChangePassword":
    			return 5;
    		case "TelephoneVerify":
    			return 6;
    		// platform entries
    		case "Telephone":
    			return 18;
    		case "GooglePlay":
    			return 3;
    		case "Facebook":
    			return 1;
    		case "GameCenter":
    			return 21;
    		case "Twitter":
    			return 6;
    		default:
    			return -100;
    	}
    }
}
