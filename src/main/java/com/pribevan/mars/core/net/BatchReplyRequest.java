/*
 * Builds the request body for a batch call and walks the batch reply that comes back. A subclass
 * hands a JSONObject to getTransmitData, which adds the shared fields and packs it into a
 * form-encoded "p=…&e=…" string. When the task finishes, handleResult passes the raw reply to
 * handleBatchReply. That method runs the text through NetworkDefine.Decrypt_Reply and visits each
 * entry under "SVRCB", routing it by its "reply" code: some codes update shared singletons and
 * settings, and the entry matching mainReplyCode, or any leftover entry when handleAllReplies is
 * set, goes to processResult with currentReply set first.
 */
package com.pribevan.mars.core.net;

import com.pribevan.mars.MarsDefines;
import com.pribevan.mars.MarsSettings;
import com.pribevan.mars.TelephoneVerify.TelephoneVerify;
import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.common.prefs.SettingsPrefs;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.common.utils.UjTools;
import com.pribevan.mars.mail.MailVerify;
import com.pribevan.mars.net.NetworkDefine;
import com.pribevan.mars.net.marsagent.MarsAgentResultHandler;
import com.pribevan.mars.platform.FacebookPlatform;
import com.pribevan.mars.platform.GooglePlatform;
import com.pribevan.mars.platform.TwitterPlatform;
import com.pribevan.mars.twitter.TwitterSdk;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A subclass picks which reply entries count as its own through mainReplyCode and
 * handleAllReplies. Both are read for each entry inside handleBatchReply, so they must hold their
 * final values before the reply is handled.
 */
public abstract class BatchReplyRequest extends NetTask   {
    public BatchReplyRequest(int iRequestCode)
    {
        super(iRequestCode);
    }

    /**
     * Set to the entry just before each processResult call, so processResult reads the entry that
     * triggered it. After the loop it still holds the last entry handed over, or null if none was.
     */
    public JSONObject currentReply = null;
    protected int invalidReplyCode = -99;//無效的code
    protected int mainReplyCode = -999;//當前RequestCode對應的回應code
    protected boolean handleAllReplies = false;//是否需要處理全部回應

    //region Override

    @Override
    public void handleResult()
    {
        // responseText holds the raw reply here, and handleBatchReply overwrites it with the
        // decrypted text.
        handleBatchReply(responseText);
    }

    //endregion

    //region Public

    public void addPassKeys(JSONObject jObj){
        // Pass keys are optional: when none is stored, the "keys" field is left out of the request
        // instead of being sent as null.
        if(LoginMgr.Instance().GetPassKey() != null){
            try {
                jObj.put("keys", LoginMgr.Instance().GetPassKey_JsonArray());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void addBundleVersion(JSONObject jObj){
        try {
            jObj.put("bundle_version", UjTools.GetBundleVersion());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void addBundleName(JSONObject jObj){
        try {
            jObj.put("bundle_name", MarsMain.Instance().GetContext().getPackageName());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void addOs(JSONObject jObj){
        try {
            jObj.put("os", MarsDefines.OS.OS_ANDROID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void addSettingVersion(JSONObject jObj){
        try {
            // The version stored here is the one handleBatchReply saves from a reply-12 entry, so
            // each request reports the settings version the client last accepted.
            jObj.put("setting_version", SettingsPrefs.getInstance().getSettingVersion());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Mutates the caller's object: the five shared fields are added to jObj itself before it is
     * serialised, and a key the caller already set under one of these names is replaced.
     */
    public String getTransmitData(JSONObject jObj){
        addPassKeys(jObj);
        addBundleVersion(jObj);
        addBundleName(jObj);
        addOs(jObj);
        addSettingVersion(jObj);

        // Serialised only after every add call, so the shared fields are inside the text that is
        // encoded into "p".
        String requestJson = jObj.toString();
        // The request carries pass keys, so its content is not logged
        UjLog.LogInfo("ReqData prepared");
        // The result has the form "p=<encoded body>&e=<encoded proto string>". Both parts are
        // URL-encoded, because the strings from NetworkDefine go into a form body.
        StringBuilder strBuf = new StringBuilder("");
        try {
            strBuf.append("p=");
            strBuf.append( URLEncoder.encode(NetworkDefine.En_EncryptString(requestJson), "UTF-8") );

            strBuf.append("&e=");
            strBuf.append( URLEncoder.encode(NetworkDefine.En_ProtoString(), "UTF-8") );
        } catch (UnsupportedEncodingException e) {
            // On failure the error text is kept in exception, and whatever was appended so far is
            // still returned; "p=" alone, for example, if the first encode throws. UTF-8 is a
            // charset every Java platform must support.
            exception = "LoginByHashedAccountIdHandler GetTransmitData UnsupportedEncodingException=" + e.toString();
            System.out.println("LoginByHashedAccountIdHandler GetTransmitData UnsupportedEncodingException=" + e.toString());
        }
        return strBuf.toString();
    }
    /**
     * Each entry is handled in the order JSONObject.keys() yields them, and side effects of
     * earlier entries are already applied when later ones run. Because processResult can run once
     * per matching entry, a subclass may see it called more than once for one reply.
     */
    public void handleBatchReply(String response){
        // From here on, responseText holds the decrypted reply, not the encrypted one.
        responseText = NetworkDefine.Decrypt_Reply(response);
        // The reply carries keys and credentials, so its content is not logged
        UjLog.LogInfo("DoHandleBatchReply received");
        try {
            // Expected shape: {"SVRCB": {"<code>": {"reply": n, ...}, ...}}. The whole loop sits
            // in one try block, so a JSONException on any entry ends the walk: later entries are
            // skipped, but earlier ones stay applied.
            JSONObject replyObj = new JSONObject(responseText);
            JSONObject jReply = replyObj.getJSONObject("SVRCB");
            Iterator<String> iter = jReply.keys();

            while (iter.hasNext()) {
                String currentReplyCode = iter.next();
                if (jReply.has(currentReplyCode)) {
                    JSONObject responseObj = jReply.getJSONObject(currentReplyCode);

                    //update keys
                    if (responseObj.getInt("reply") == 51) {
                        applyPassKeys(responseObj);
                        continue;
                    }

                    //update setting data
                    if (responseObj.getInt("reply") == 12)
                    {
                        // "status" arrives as a string. Any non-zero value skips this entry; the
                        // entries after it, the main reply among them, are still handled.
                        if(Integer.parseInt(responseObj.getString("status")) != 0){
                            continue;
                        }
                        // applySettings runs before applyFanpages, so when exactly one fan page
                        // URL survives, applyFanpages overwrites the FanPageURL value that
                        // applySettings just stored.
                        if(responseObj.has("setting")) {
                            applySettings(responseObj);
                        }
                        if(responseObj.has("menu")) {
                            applyMenu(responseObj);
                        }
                        if(responseObj.has("platform")) {
                            applyPlatforms(responseObj);
                        }
                        if(responseObj.has("management")) {
                            applyManagement(responseObj);
                        }
                        if(responseObj.has("fanpages")) {
                            applyFanpages(responseObj);
                        }
                        if(responseObj.has("version")) {
                            SettingsPrefs.getInstance().setSettingVersion(responseObj.getLong("version"));
                        }
                        if (responseObj.has("twitterSettings")) {
                            JSONObject twitterSettingsObj = responseObj.getJSONObject("twitterSettings");

                            // A missing field becomes an empty string, so setCredentials is always
                            // called with four non-null values once "twitterSettings" is present.
                            String apiKey = twitterSettingsObj.optString("apiKey", "");
                            String apiKeySecret = twitterSettingsObj.optString("apiKeySecret", "");
                            String accessToken = twitterSettingsObj.optString("accessToken", "");
                            String accessTokenSecret = twitterSettingsObj.optString("accessTokenSecret", "");

                            TwitterSdk.getInstance().setCredentials(apiKey, apiKeySecret, accessToken, accessTokenSecret);
                        }
                        if(responseObj.has("areaCodeHotFix")){
                            // Only the exact string "1" turns hot-fix mode on. Any other value,
                            // including "0" or "true", turns it off, and then no area-code data is
                            // applied.
                            TelephoneVerify.Instance().SetHotFixModeStatus(responseObj.optString("areaCodeHotFix").equals("1"));
                            if(TelephoneVerify.Instance().GetHotFixModeStatus()) {
                                if (responseObj.has("areaCode")) {
                                    applyAreaCode(responseObj);
                                    // applyAreaCode runs first, so if "fixFormatList" or
                                    // "checkPhoneNumberRule" is missing, the area code is already
                                    // stored when getJSONObject throws and ends the loop.
                                    TelephoneVerify.Instance().SetTmpFixFormatList(responseObj.getJSONObject("fixFormatList"));
                                    TelephoneVerify.Instance().SetTmpCheckPhoneNumberRule(responseObj.getJSONObject("checkPhoneNumberRule"));
                                }
                            }
                        }
                        //處理主要的回應
                        if(responseObj.getInt("reply") == mainReplyCode){
                            currentReply = responseObj;
                            processResult();
                        }
                        // Only set after a status-0 settings entry; a non-zero status skips this
                        // line along with the rest of the branch.
                        MarsSettings.settingsState = 2;
                        continue;
                    }
                    else if(responseObj.getInt("reply") == mainReplyCode){
                        currentReply = responseObj;
                        processResult();
                        continue;
                    }
                    else if(responseObj.getInt("reply") == 56) {
                        MarsAgentResultHandler.handleServiceNotice(responseObj);

                        onServiceError();

                        LoginMgr.Instance().SetActionAfterLogin(LoginMgr.ActionAfterLogin.ACTION_NONE);
                        continue;
                    }
                    else if(responseObj.getInt("reply") == 74) {
                        applySnsBindings(responseObj);
                        continue;
                    }
                    else if(responseObj.getInt("reply") == 89){
                        updateTelephoneStatus(responseObj);
                        continue;
                    }
                    else if(responseObj.getInt("reply") == 1221){
                        updateMailStatus(responseObj);
                        continue;
                    }
                    else if(handleAllReplies){
                        currentReply = responseObj;
                        processResult();
                        continue;
                    }

                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //endregion

    //region Private

    private void applyPassKeys(JSONObject obj){
        try {
            // With no "keys" field, the stored pass key stays unchanged.
            if(obj.has("keys")) {
                LoginMgr.Instance().SetPassKey(obj.getString("keys"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void applySettings(JSONObject obj){
        try {
            JSONObject tjSetting = obj.getJSONObject("setting");
            Iterator<String> tSetIter = tjSetting.keys();
            while(tSetIter.hasNext()) {
                String tCurrentKey = tSetIter.next();

                // Unknown keys are ignored here, yet the whole object, unknown keys included, is
                // saved at the end. A value of the wrong type throws, which skips the later keys
                // and the save.
                switch (tCurrentKey)
                {
                    case "TermsOfServices":
                        MarsSettings.termsVersion = tjSetting.getInt(tCurrentKey);
                        break;

                    case "PrivacyPolicy":
                        MarsSettings.privacyPolicyVersion = tjSetting.getInt(tCurrentKey);
                        break;

                    case "AgreementCountDown":
                        MarsSettings.agreementCountdown = tjSetting.getInt(tCurrentKey);
                        break;

                    case "FanPageURL":
                        MarsSettings.fanPageUrl = tjSetting.getString(tCurrentKey);
                        break;

                    case "NewsURL":
                        MarsSettings.newsUrl = tjSetting.getString(tCurrentKey);
                        break;

                    case "FaqURL":
                        MarsSettings.faqUrl = tjSetting.getString(tCurrentKey);
                        break;

                    case "MailVerifyCodeReSendTime":
                        MarsSettings.mailVerifyResendSeconds = tjSetting.getInt(tCurrentKey);
                        break;
                }
            }
            SettingsPrefs.getInstance().setSettingData(tjSetting);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void applyMenu(JSONObject obj){
        try {
            JSONObject jsonMenu = obj.getJSONObject("menu");
            Iterator<String> iterMenu = jsonMenu.keys();
            // The menu list is cleared and rebuilt on each call. A converted id already in it is
            // skipped, so if two keys convert to the same id, only the first is kept and the list
            // keeps key order.
            MarsDefines.getUserCenterMenus().clear();
            while(iterMenu.hasNext())
            {
                String currentKeyMenu = iterMenu.next();
                if(MarsDefines.getUserCenterMenus().contains(UjTools.UISwitchStringToInt(jsonMenu.getString(currentKeyMenu))))
                    continue;

                MarsDefines.getUserCenterMenus().add(UjTools.UISwitchStringToInt(jsonMenu.getString(currentKeyMenu)));
            }
            SettingsPrefs.getInstance().setMenu(jsonMenu);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void applyManagement(JSONObject obj){
        try {
            JSONObject jsonManagement = obj.getJSONObject("management");
            Iterator<String> iterManagement = jsonManagement.keys();
            MarsDefines.getManagementMenus().clear();
            while(iterManagement.hasNext())
            {
                String currentKeyManagement = iterManagement.next();
                if(MarsDefines.getManagementMenus().contains(UjTools.UISwitchStringToInt(jsonManagement.getString(currentKeyManagement))))
                    continue;

                MarsDefines.getManagementMenus().add(UjTools.UISwitchStringToInt(jsonManagement.getString(currentKeyManagement)));
            }
            SettingsPrefs.getInstance().setManagement(jsonManagement);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void applyPlatforms(JSONObject obj){
        try {
            JSONObject jsonPlatform = obj.getJSONObject("platform");
            Iterator<String> iterPlatform = jsonPlatform.keys();
            //將社群安排高優先序放到最前面
            ArrayList<Integer> highPriority = new ArrayList();
            ArrayList<Integer> lowPriority = new ArrayList();
            while(iterPlatform.hasNext())
            {
                String currentKeyPlatform = iterPlatform.next();
                int platformId = UjTools.UISwitchStringToInt(jsonPlatform.getString(currentKeyPlatform));
                if(UjTools.IsHighPriorityPlatform(platformId)){
                    highPriority.add(platformId);
                }
                else {
                    lowPriority.add(platformId);
                }
            }
            MarsDefines.getPlatformOrder().clear();
            MarsDefines.getPlatformOrder().addAll(highPriority);
            MarsDefines.getPlatformOrder().addAll(lowPriority);
            
            SettingsPrefs.getInstance().setPlatform(jsonPlatform);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void applySnsBindings(JSONObject obj){
        try {
            JSONObject jsnsdata = obj.getJSONObject("bindSnsData");
            Iterator<String> iter = jsnsdata.keys();
            while (iter.hasNext()) {
                String currentSnsCode = iter.next();
                JSONObject currentSns = jsnsdata.getJSONObject(currentSnsCode);
                // Unknown codes are ignored. For each field, a server value is applied only when
                // the local value is empty, so data already held on the device is never replaced.
                // Each value is written to both the normal and the Sys setter.
                switch(currentSnsCode){
                    case "_FB_":{
                        if (FacebookPlatform.GetFacebookUID().equals("") && currentSns.has("uid")) {
                            FacebookPlatform.SetFacebookUID(currentSns.get("uid").toString());
                            FacebookPlatform.SetSysFacebookUID(currentSns.get("uid").toString());
                        }
                        if (FacebookPlatform.GetFacebookDisplayName().equals("") && currentSns.has("displayName")) {
                            FacebookPlatform.SetFacebookDisplayName(currentSns.get("displayName").toString());
                            FacebookPlatform.SetSysFacebookDisplayName(currentSns.get("displayName").toString());
                        }
                        if (FacebookPlatform.GetFacebookPhotoUri().equals("") && currentSns.has("photoURL")) {
                            FacebookPlatform.SetFacebookPhotoUri(currentSns.get("photoURL").toString());
                            FacebookPlatform.SetSysFacebookPhotoUri(currentSns.get("photoURL").toString());
                        }

                    }break;
                    case "_GO_":{
                        if (GooglePlatform.GetGoogleAccountUID().equals("") && currentSns.has("uid")) {
                            GooglePlatform.SetGoogleAccountUID(currentSns.get("uid").toString());
                            GooglePlatform.SetSysGoogleAccountUID(currentSns.get("uid").toString());
                        }
                        if (GooglePlatform.GetGoogleAccountDisplayName().equals("") && currentSns.has("displayName")) {
                            GooglePlatform.SetGoogleAccountDisplayName(currentSns.get("displayName").toString());
                            GooglePlatform.SetSysGoogleAccountDisplayName(currentSns.get("displayName").toString());
                        }
                        if (GooglePlatform.GetGoogleAccountPhotoUri().equals("") && currentSns.has("photoURL")) {
                            GooglePlatform.SetGoogleAccountPhotoUri(currentSns.get("photoURL").toString());
                            GooglePlatform.SetSysGoogleAccountPhotoUri(currentSns.get("photoURL").toString());
                        }
                    }break;
                    case "_TW_":{
                        if (TwitterPlatform.GetTwitterAccountUID().equals("") && currentSns.has("uid")) {
                            TwitterPlatform.SetTwitterAccountUID(currentSns.get("uid").toString());
                            TwitterPlatform.SetSysTwitterAccountUID(currentSns.get("uid").toString());
                        }
                        if (TwitterPlatform.GetTwitterAccountDisplayName().equals("") && currentSns.has("displayName")) {
                            TwitterPlatform.SetTwitterAccountDisplayName(currentSns.get("displayName").toString());
                            TwitterPlatform.SetSysTwitterAccountDisplayName(currentSns.get("displayName").toString());
                        }
                        if (TwitterPlatform.GetTwitterAccountPhotoURL().equals("") && currentSns.has("photoURL")) {
                            TwitterPlatform.SetTwitterAccountPhotoURL(currentSns.get("photoURL").toString());
                            TwitterPlatform.SetSysTwitterAccountPhotoURL(currentSns.get("photoURL").toString());
                        }

                    }break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void applyFanpages(JSONObject obj){
        try {
            JSONObject jsonfanPages = obj.getJSONObject("fanpages");
            Iterator<String> iterfanPages = jsonfanPages.keys();
            MarsDefines.getFanPageUrls().clear();
            while(iterfanPages.hasNext())
            {
                String currentKeyfanPages = iterfanPages.next();

                // Keys are matched by substring, in the order Facebook, NaverCafe, Twitter, so a
                // key containing two of these names goes to the first. Empty values are skipped,
                // and a later key for the same platform replaces the earlier URL.
                if(currentKeyfanPages.contains("Facebook") && !jsonfanPages.getString(currentKeyfanPages).isEmpty())
                {
                    MarsDefines.getFanPageUrls().put(MarsDefines.FANS_PAGE_PLATFORM.FACEBOOK, jsonfanPages.getString(currentKeyfanPages));
                }else if(currentKeyfanPages.contains("NaverCafe") && !jsonfanPages.getString(currentKeyfanPages).isEmpty())
                {
                    MarsDefines.getFanPageUrls().put(MarsDefines.FANS_PAGE_PLATFORM.NAVERCAFE, jsonfanPages.getString(currentKeyfanPages));
                }else if(currentKeyfanPages.contains("Twitter") && !jsonfanPages.getString(currentKeyfanPages).isEmpty())
                {
                    MarsDefines.getFanPageUrls().put(MarsDefines.FANS_PAGE_PLATFORM.TWITTER, jsonfanPages.getString(currentKeyfanPages));
                }
            }
            SettingsPrefs.getInstance().setFanPage(jsonfanPages);
            // With exactly one usable fan page, its URL becomes the global fan page URL. With none
            // or several, the FanPageURL from the settings section stays in place.
            if (MarsDefines.getFanPageUrls().size() == 1){
                Map.Entry<Integer, String> entry = MarsDefines.getFanPageUrls().entrySet().iterator().next();
                MarsSettings.fanPageUrl = entry.getValue();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void updateTelephoneStatus(JSONObject obj){
        TelephoneVerify.Instance().UpdateStatusData(obj);
    }

    private void applyAreaCode(JSONObject obj){
        try {
            // The current SDK language is stored alongside the area code table, as the language
            // that data was received for.
            TelephoneVerify.Instance().SetTmpAreaCode(obj.getJSONObject("areaCode"));
            TelephoneVerify.Instance().SetTmpLanguageCode(UjTools.GetSDKLanguage());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void updateMailStatus(JSONObject obj){
        MailVerify.Instance().UpdateStatusData(obj);
    }

    //endregion
}
