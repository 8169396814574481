/*
 * Twitter login and posting channel. Login, when the network is connected, starts the TwitterSdk
 * flow. Outcomes for login verification and tweet posts come in through DoMessageProcess, which
 * looks up a reflected handler by message id "1" to "4" and invokes it on the shared Instance().
 * Each handler forwards to the matching Callback method. Account uid, display name and photo URL
 * are stored in SharedPrefs, and the SystemSetting copies are preferred when
 * MarsSettings.useSystemData is on; binding and unbinding go through LoginMgr.
 */
package com.pribevan.mars.platform;

import com.pribevan.mars.MarsDefines;
import com.pribevan.mars.MarsSettings;
import com.pribevan.mars.twitter.TwitterSdk;
import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.common.SharedPrefs;
import com.pribevan.mars.core.common.SystemSetting;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.net.NetworkManager;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class TwitterPlatform extends BasePlatform
{
    /**
     * Implemented by the game; each method receives the event arguments exactly as they were
     * passed to DoMessageProcess.
     */
    public interface MessageProcess
    {
        void doTwitterEventLoginVerifySucceeded(String[] eventArgs);

        void doTwitterEventLoginVerifyFailed(String[] eventArgs);

        void doTwitterEventPostTweetSucceeded(String[] eventArgs);

        void doTwitterEventPostTweetFailed(String[] eventArgs);
    }

    /**
     * Must be set before events arrive; while it is null, each handler logs an error and the event
     * is lost.
     */
    public static TwitterPlatform.MessageProcess Callback;

    /**
     * Message ids that the constructor maps to the four handlers.
     */
    public static String TWITTER_PLATFORM_LOGIN_VERIFY_SUCCEEDED = "1";
    public static String TWITTER_PLATFORM_LOGIN_VERIFY_FAILED     = "2";
    public static String TWITTER_PLATFORM_POST_TWEET_SUCCEEDED    = "3";
    public static String TWITTER_PLATFORM_POST_TWEET_FAILED       = "4";

    private static TwitterPlatform instance = null;
    /**
     * Lazily creates the shared instance; DoMessageProcess runs every handler on it rather than on
     * the receiver.
     */
    public static TwitterPlatform Instance()
    {
        if (null == instance)
            instance = new TwitterPlatform();
        return instance;
    }

    public TwitterPlatform()
    {
        super(MarsDefines.Platform.TWITTER);

        //Set up the message handlers
        try
        {
            // Handlers are found by name through getMethod, so they must stay public and take one
            // String[]. If one is missing, the exception is printed and the remaining puts in this
            // block are skipped.
            handlers.put(TWITTER_PLATFORM_LOGIN_VERIFY_SUCCEEDED, this.getClass().getMethod("MsgProcessLoginVerifySucceeded", String[].class));
            handlers.put(TWITTER_PLATFORM_LOGIN_VERIFY_FAILED, this.getClass().getMethod("MsgProcessLoginVerifyFailed", String[].class ));
            handlers.put(TWITTER_PLATFORM_POST_TWEET_SUCCEEDED, this.getClass().getMethod("MsgProcessPostTweetSucceeded", String[].class));
            handlers.put(TWITTER_PLATFORM_POST_TWEET_FAILED, this.getClass().getMethod("MsgProcessPostTweetFailed", String[].class));
        }
        catch(NoSuchMethodException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Field initializers run after super(...) returns and before the constructor body, so this map
     * already exists when the handlers are put.
     */
    private Map<String, Method> handlers = Collections.synchronizedMap(new HashMap<String, Method>());

    public void DoMessageProcess(String msgId, String[] eventArgs)
    {
        try
        {
            Object[] args = new Object[] { eventArgs };
            // An unregistered id yields null and a NullPointerException. That and any handler
            // exception are caught and printed, never rethrown. Wrapping eventArgs in an Object[]
            // makes it a single argument to invoke.
            handlers.get(msgId).invoke(Instance(), args);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void MsgProcessLoginVerifySucceeded(String[] eventArgs)
    {
        if(null == Callback)
            UjLog.LogErr("[Interface not implement exception] Please implement an instance for TwitterPlatform.Callback doTwitterEventLoginVerifySucceeded");
        else
            Callback.doTwitterEventLoginVerifySucceeded(eventArgs);
    }

    public void MsgProcessLoginVerifyFailed(String[] eventArgs)
    {
        if(null == Callback)
            UjLog.LogErr("[Interface not implement exception] Please implement an instance for TwitterPlatform.Callback doTwitterEventLoginVerifyFailed");
        else
            Callback.doTwitterEventLoginVerifyFailed(eventArgs);
    }

    public void MsgProcessPostTweetSucceeded(String[] eventArgs)
    {
        if(null == Callback)
            UjLog.LogErr("[Interface not implement exception] Please implement an instance for TwitterPlatform.Callback doTwitterEventPostTweetSucceeded");
        else
            Callback.doTwitterEventPostTweetSucceeded(eventArgs);
    }

    public void MsgProcessPostTweetFailed(String[] eventArgs)
    {
        if(null == Callback)
            UjLog.LogErr("[Interface not implement exception] Please implement an instance for TwitterPlatform.Callback doTwitterEventPostTweetFailed");
        else
            Callback.doTwitterEventPostTweetFailed(eventArgs);
    }

    @Override
    protected boolean DoInitialize(Object[] initData)
    {
        UjLog.LogInfo("TwitterPlatform : do init");
        return true;
    }

    @Override
    protected boolean DoLogin(Object[] loginData)
    {
        // Without a connection the SDK is not called and login reports false.
        if (!NetworkManager.getInstance().isConnected())
            return false;

        UjLog.LogInfo("TwitterPlatform : do login");
        String[] loginDataStr = (String[]) loginData;
        // The true here means the flow was started, not that login succeeded; verification
        // outcomes are handled by the id 1 and 2 handlers.
        TwitterSdk.getInstance().login();
        return true;
    }

    public static void SetTwitterAccountUID(String uid)
    {
        // Writes the local value that GetTwitterAccountUID reads back; the Sys setter writes a
        // separate key in SystemSetting.
        SharedPrefs.getInstance().setString("Twitter_Uid", uid);
    }

    public static String GetTwitterAccountUID()
    {
        String pribevanUid = SharedPrefs.getInstance().getString("Twitter_Uid", "");
        // With system data in use, a non-empty system value wins over the locally stored one;
        // otherwise the stored value, or "" if none, is returned.
        if(MarsSettings.useSystemData && !GetSysTwitterAccountUID().equals(""))
            return GetSysTwitterAccountUID();
        else
            return pribevanUid;
    }

    public static void SetTwitterAccountDisplayName(String name)
    {
        SharedPrefs.getInstance().setString("Twitter_Display_Name", name);
    }

    public static String GetTwitterAccountDisplayName()
    {
        String userDisplayName = SharedPrefs.getInstance().getString("Twitter_Display_Name", "");
        // If the stored name is "a" and the system name is "b", this returns "b" with
        // useSystemData on and "a" with it off; with nothing stored it falls back to "".
        if(MarsSettings.useSystemData && !GetSysTwitterAccountDisplayName().equals(""))
            return GetSysTwitterAccountDisplayName();
        else
            return userDisplayName;
    }

    public static void SetTwitterAccountPhotoURL(String url)
    {
        SharedPrefs.getInstance().setString("Twitter_Photo_Url", url);
    }

    public static String GetTwitterAccountPhotoURL()
    {
        String pribevanPhotoUrl = SharedPrefs.getInstance().getString("Twitter_Photo_Url", "");
        // A system URL of "" with useSystemData on still returns the stored URL, or "" if none was
        // saved.
        if(MarsSettings.useSystemData && !GetSysTwitterAccountPhotoURL().equals("")) {
            return GetSysTwitterAccountPhotoURL();
        } else {
            return pribevanPhotoUrl;
        }
    }

    public static void SetSysTwitterAccountUID(String uid) {
        // System copies live in SystemSetting under SYS_-prefixed keys, apart from the SharedPrefs
        // values.
        SystemSetting.getInstance().setValue("SYS_Twitter_Uid", uid);
    }

    public static String GetSysTwitterAccountUID() {
        // The public getters call equals on this result when useSystemData is on, so it must not
        // be null then.
        return SystemSetting.getInstance().getValue("SYS_Twitter_Uid");
    }

    public static void SetSysTwitterAccountDisplayName(String name) {
        SystemSetting.getInstance().setValue("SYS_Twitter_Display_Name", name);
    }

    public static String GetSysTwitterAccountDisplayName() {
        return SystemSetting.getInstance().getValue("SYS_Twitter_Display_Name");
    }

    public static void SetSysTwitterAccountPhotoURL(String url) {
        SystemSetting.getInstance().setValue("SYS_Twitter_Photo_Url", url);
    }

    public static String GetSysTwitterAccountPhotoURL() {
        return SystemSetting.getInstance().getValue("SYS_Twitter_Photo_Url");
    }

    /**
     * 使用TWITTER會員登入
     */
    public static void LoginByTwitter()
    {
        LoginMgr.Instance().LoginByTwitter();
    }

    /**
     * 使用Twitter會員登入（進行會員綁定用）
     */
    public static void BindByTwitter()
    {
        LoginMgr.Instance().BindByTwitter();
    }

    /**
     * 解除Twitter會員綁定
     */
    public static void UnBindByTwitter(){

        LoginMgr.Instance().UnBindTwitter();
    }

    /**
     * 確認Twitter綁定狀態
     */
    public static boolean IsBindTwitter(){
        // True when the bound-platform list from LoginMgr has an entry for "_TW_".
        return LoginMgr.Instance().GetBindPlatformList().has("_TW_");
    }

    public static void LogOut()
    {
    }

    /**
     * 發tweet
     */
    public static void PostTweet(String message)
    {
        // Returns no result; post outcomes are handled by the id 3 and 4 handlers.
        TwitterSdk.getInstance().postTweet(message);
    }

    /**
     * 發tweet, 附加圖片
     */
    public static void PostTweetWithImage(String message, byte[] imageData)
    {
        TwitterSdk.getInstance().postTweetWithImage(message, imageData);
    }
}
