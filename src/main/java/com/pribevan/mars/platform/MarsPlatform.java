/*
 * Bridges a host caller and the SDK's login, web, image, voice and settings services through one
 * singleton and mostly static entry points. Outbound calls open frames by numeric ID, send
 * NetworkManager requests, or hand recording, upload and playback to VoiceRecorder and DSSManager,
 * reporting early failures with MarsMain.SendMessage under the matching result key. Inbound
 * results reach DoMessageProcess as a key and a String[]; the key picks a reflected handler that
 * forwards to the static Callback listener, or logs an error when none is set. The login-account
 * and user-center panels wait for settings through WaitSettigs, which polls
 * MarsSettings.settingsState for up to 10 seconds.
 */
package com.pribevan.mars.platform;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import com.pribevan.mars.DSS.DSSManager;
import com.pribevan.mars.MarsDefines;
import com.pribevan.mars.MarsSettings;
import com.pribevan.mars.agreement.AgreementManager;
import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.common.PermissionManager;
import com.pribevan.mars.core.common.SystemSetting;
import com.pribevan.mars.core.common.prefs.AccountPrefs;
import com.pribevan.mars.core.common.utils.AdvertisingIdHelper;
import com.pribevan.mars.core.common.utils.UjAlertDialog;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.common.utils.UjTools;
import com.pribevan.mars.core.plugin.OperationBase;
import com.pribevan.mars.net.NetworkDefine;
import com.pribevan.mars.net.NetworkManager;
import com.pribevan.mars.net.apiagent.ApiAgent;
import com.pribevan.mars.net.dssagent.ImageMessageUploadAgent;
import com.pribevan.mars.net.dssagent.ImagePersonalUploadAgent;
import com.pribevan.mars.net.gameagent.GameAgent;
import com.pribevan.mars.net.marsagent.MarsNetworkAgent;
import com.pribevan.mars.recordofvoice.VoicePlayer;
import com.pribevan.mars.recordofvoice.VoiceRecorder;
import com.pribevan.mars.unity.UnityPlugin;
import com.pribevan.mars.view.FrameManager;
import com.pribevan.mars.view.adapter.model.BindMenuItem;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Passes MarsDefines.Platform.MARS to BasePlatform; DoInitialize and DoLogin override its hooks,
 * while the rest of the class adds public entry points and result handlers.
 */
public class MarsPlatform extends BasePlatform 
{
    /**
     * Filled lazily by Instance(). DoMessageProcess invokes every handler on this object, not on
     * whichever instance received the call, since the constructor is public and more instances can
     * be made.
     */
    private static MarsPlatform instance = null;
    /**
     * Both storage permissions are checked and requested together, on API 23 and above, before the
     * login UI opens.
     */
    private static String[] storagePermissions = { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };
    /**
     * Listener contract for result messages. Most keys map to one method, but each upload-result
     * key maps to a Success/Fail pair chosen by the first element of the message. Each method
     * receives the message array as the handler got it.
     */
    public interface MessageProcess{
        void doMsgProcessDelegateTest(String[] message);
        void doMsgProcessDelegateSuccess(String[] message);
        void doMsgProcessDelegateError(String[] message);
        void doMsgProcessDelegateNetError(String[] message);
        void doMsgProcessDelegateBindSuccess(String[] message);
        void doMsgProcessDelegateAdditionalProtocol(String[] message);
        void doMsgProcessPasswordModified(String[] message);
		void doMsgProcessPasswordHadBeenModified(String[] message);
        void doMsgProcessClearUserInfo(String[] message);
        void doMsgProcessVoiceMessageUploadSuccess(String[] message);
        void doMsgProcessVoiceMessageUploadFail(String[] message);
        void doMsgProcessVoiceRecordComplete(String[] message);
        void doMsgProcessVoicePlayComplete(String[] message);
        void doMsgProcessVoicePlayError(String[] message);
        void doMsgProcessLoginViewClose(String[] message);
        void doMsgProcessUserCancelVoicePermission(String[] message);
        void doMsgProcessVoicePermissionDeny(String[] message);
        void doMsgProcessImagePersonalUploadSuccess(String[] message);
        void doMsgProcessImagePersonalUploadFail(String[] message);
        void doMsgProcessImageMessageUploadSuccess(String[] message);
        void doMsgProcessImageMessageUploadFail(String[] message);
        void doMsgProcessUserRuleNeedUpdate(String[] message);
        void doMsgProcessGetUJWebURL(String[] message);

        void doMsgProcessDelegateUnBindSuccess(String[] message);
        void doMsgProcessGetSettingComplete(String[] message);
        void doMsgProcessNeedRelogin(String[] message);
        void doMsgProcessVoicePersonalUploadSuccess(String[] message);
        void doMsgProcessVoicePersonalUploadFail(String[] message);
        void doMsgProcessReplyUserRuleInfo(String[] message);
    }
    /**
     * Single static listener shared by every instance. While it is null, each handler logs an
     * error and drops the message, so results that arrive before it is set are lost.
     */
    public static MessageProcess Callback = null;
    /**
     * Each key is registered in the constructor with its handler. Because these fields are not
     * final, reassigning one after construction leaves the map keyed by the old value.
     */
    public static String MARS_PLATFORM_TEST_MSG = "0";
    public static String MARS_PLATFORM_MSG_SUCCESS = "1";
    public static String MARS_PLATFORM_MSG_ERROR = "2";
    public static String MARS_PLATFORM_MSG_NET_ERROR = "3";
    public static String MARS_PLATFORM_MSG_BIND_SUCCESS = "4";
    public static String MARS_PLATFORM_MSG_MODIFY_SUCCESS = "5";
    public static String MARS_PLATFORM_MSG_PASSWORD_HAD_BEEN_MODIFIED = "6";
    public static String MARS_PLATFORM_MSG_ADD_PROTOCOL = "9";
    public static String MARS_PLATFORM_MSG_CLEAR_USERINFO = "10";
    public static String MARS_PLATFORM_MSG_VOICE_MESSAGE_UPLOAD_RESULT = "11";
    public static String MARS_PLATFORM_MSG_VOICE_PLAY_COMPLETE = "12";
    public static String MARS_PLATFORM_MSG_VOICE_PLAY_ERROR = "13";
    public static String MARS_PLATFORM_MSG_LOGIN_VIEW_CLOSE = "14";
    public static String MARS_PLATFORM_MSG_USER_CANCEL_VOICE_PERMISSION = "15";
    public static String MARS_PLATFORM_MSG_VOICE_PERMISSION_DENY = "16";
    public static String MARS_PLATFORM_MSG_IMAGE_PERSONAL_UPLOAD_RESULT = "17";
    public static String MARS_PLATFORM_MSG_IMAGE_MESSAGE_UPLOAD_RESULT = "18";
    public static String MARS_PLATFORM_MSG_USER_RULE_NEED_UPDATE = "19";
    public static String MARS_PLATFORM_MSG_GET_UJ_WEB_URL = "20";

    public static String MARS_PLATFORM_MSG_UNBIND_SUCCESS = "21";
    public static String MARS_PLATFORM_MSG_GET_SETTINGS_COMPLETE = "22";
    public static String MARS_PLATFORM_MSG_NEED_RELOGIN = "23";
    public static String MARS_PLATFORM_MSG_VOICE_PERSONAL_UPLOAD_RESULT = "24";
    public static String MARS_PLATFORM_MSG_VOICE_RECORD_COMPLETE = "25";
    public static String MARS_PLATFORM_MSG_REPLY_USER_RULE_INFO = "26";

    /**
     * Filled by the constructor and read by DoMessageProcess. It holds both instance and static
     * handlers; Method.invoke ignores the receiver for the static ones.
     */
    private Map<String , Method> messageMethods = Collections.synchronizedMap(new HashMap<String, Method>());
    /**
     * Set to true by the first get-settings-complete message and not reset anywhere in this class;
     * IsGetSettingComplete reports it. It is separate from MarsSettings.settingsState, which
     * drives the panel-opening waits.
     */
    private static boolean settingsComplete = false;
    /**
     * No setup beyond a log line; it returns true unconditionally.
     */
    @Override
	protected boolean DoInitialize(Object[] args)
    {
        UjLog.LogInfo("MarsPlatform : do init");

        return true;
    }
    /**
     * Needs at least two elements in args; fewer throws ArrayIndexOutOfBoundsException before any
     * request is made. It returns true once the request is handed to LoginMgr, so the return value
     * says nothing about whether the login succeeded.
     */
    @Override
	protected boolean DoLogin(Object[] args)
    {
        UjLog.LogInfo("MarsPlatform : do login");

        // Both arguments must be Strings. They are joined with one comma; for example "u1" and
        // "t9" become "u1,t9".
        String platformUserId = (String)args[0];
        String passwordOrToken = (String)args[1];
        // The combined string goes to RequestHashedAccountIdBySnsV2 under the MARS platform type.
        LoginMgr.Instance().RequestHashedAccountIdBySnsV2(MarsDefines.Platform.MARS, platformUserId + "," + passwordOrToken);

        return true;
    }

    /**
     * Lazily creates the singleton. The first call runs the constructor, which performs every
     * getMethod lookup for messageMethods.
     */
    public static MarsPlatform Instance() 
    {
        if (instance == null)
            instance = new MarsPlatform();
        return instance;
    }

	/**
	 * getMethod finds only public methods, static or not, with exactly one String[] parameter,
	 * which is why every handler below has that signature. One try covers all the puts, so a
	 * single failed lookup skips every registration after it, and messages for those keys then
	 * fail in DoMessageProcess.
	 */
	public MarsPlatform() 
	{
		super(MarsDefines.Platform.MARS);
        try {
        	messageMethods.put(MARS_PLATFORM_TEST_MSG , this.getClass().getMethod("MsgProcessTest", new Class[] { String[].class }));
        	messageMethods.put(MARS_PLATFORM_MSG_SUCCESS , this.getClass().getMethod("MsgProcessSuccess", new Class[] { String[].class }));
        	messageMethods.put(MARS_PLATFORM_MSG_ERROR , this.getClass().getMethod("MsgProcessError", new Class[] { String[].class }));
        	messageMethods.put(MARS_PLATFORM_MSG_BIND_SUCCESS , this.getClass().getMethod("MsgProcessDelegateBindSuccess", new Class[] { String[].class }));
        	messageMethods.put(MARS_PLATFORM_MSG_MODIFY_SUCCESS , this.getClass().getMethod("MsgProcessPasswordModified", new Class[] { String[].class }));
            messageMethods.put(MARS_PLATFORM_MSG_PASSWORD_HAD_BEEN_MODIFIED , this.getClass().getMethod("MsgProcessPasswordHadBeenModified", new Class[] { String[].class }));
            messageMethods.put(MARS_PLATFORM_MSG_NET_ERROR, this.getClass().getMethod("MsgProcessNetError", new Class[] { String[].class }));
            messageMethods.put(MARS_PLATFORM_MSG_ADD_PROTOCOL, this.getClass().getMethod("MsgProcessAdditionalProtocol", new Class[] { String[].class }));
            messageMethods.put(MARS_PLATFORM_MSG_CLEAR_USERINFO, this.getClass().getMethod("MsgProcessClearUserInfo", new Class[] { String[].class }));
            messageMethods.put(MARS_PLATFORM_MSG_VOICE_MESSAGE_UPLOAD_RESULT, this.getClass().getMethod("MsgProcessVoiceMessageUploadResult", new Class[] { String[].class }));
            messageMethods.put(MARS_PLATFORM_MSG_VOICE_PLAY_COMPLETE, this.getClass().getMethod("MsgProcessVoicePlayComplete", new Class[] { String[].class }));
            messageMethods.put(MARS_PLATFORM_MSG_VOICE_PLAY_ERROR, this.getClass().getMethod("MsgProcessVoicePlayError", new Class[] { String[].class }));
            messageMethods.put(MARS_PLATFORM_MSG_LOGIN_VIEW_CLOSE, this.getClass().getMethod("MsgProcessLoginViewClose", new Class[] { String[].class }));
            messageMethods.put(MARS_PLATFORM_MSG_USER_CANCEL_VOICE_PERMISSION, this.getClass().getMethod("MsgProcessUserCancelVoicePermission", new Class[] { String[].class }));
            messageMethods.put(MARS_PLATFORM_MSG_VOICE_PERMISSION_DENY, this.getClass().getMethod("MsgProcessVoicePermissionDeny", new Class[] { String[].class }));
            messageMethods.put(MARS_PLATFORM_MSG_IMAGE_PERSONAL_UPLOAD_RESULT, this.getClass().getMethod("MsgProcessImagePersonalUploadResult", new Class[] { String[].class }));
            messageMethods.put(MARS_PLATFORM_MSG_IMAGE_MESSAGE_UPLOAD_RESULT, this.getClass().getMethod("MsgProcessImageMessageUploadResult", new Class[] { String[].class }));
            messageMethods.put(MARS_PLATFORM_MSG_USER_RULE_NEED_UPDATE, this.getClass().getMethod("MsgProcessUserRuleNeedUpdate", new Class[] { String[].class }));
            messageMethods.put(MARS_PLATFORM_MSG_GET_UJ_WEB_URL, this.getClass().getMethod("MsgProcessGetUJWebURL", new Class[] { String[].class }));
            messageMethods.put(MARS_PLATFORM_MSG_UNBIND_SUCCESS, this.getClass().getMethod("MsgProcessDelegateUnBindSuccess", new Class[] { String[].class }));
            messageMethods.put(MARS_PLATFORM_MSG_GET_SETTINGS_COMPLETE, this.getClass().getMethod("MsgProcessDelegateGetSettingComplete", new Class[] { String[].class }));
            messageMethods.put(MARS_PLATFORM_MSG_NEED_RELOGIN, this.getClass().getMethod("MsgProcessDelegateNeedRelogin", new Class[] { String[].class }));
            messageMethods.put(MARS_PLATFORM_MSG_VOICE_PERSONAL_UPLOAD_RESULT, this.getClass().getMethod("MsgProcessDelegateVoicePersonalUploadResult", new Class[] { String[].class }));
            messageMethods.put(MARS_PLATFORM_MSG_VOICE_RECORD_COMPLETE, this.getClass().getMethod("MsgProcessVoiceRecordComplete", new Class[] { String[].class }));
            messageMethods.put(MARS_PLATFORM_MSG_REPLY_USER_RULE_INFO, this.getClass().getMethod("MsgProcessReplyUserRuleInfo", new Class[] { String[].class }));
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * Dispatches an incoming result: functionKey selects the handler, and message becomes its only
	 * argument. An unknown key leaves messageMethod null. That NullPointerException, like any
	 * exception thrown inside a handler (wrapped in InvocationTargetException), is printed and
	 * swallowed, so callers never see a failure.
	 */
	public void DoMessageProcess(String functionKey, String[] message)
    {
        try
        {
            // The array is wrapped in a one-element Object[] so invoke passes it as the single
            // String[] parameter. Passing message directly would spread its strings as separate
            // arguments and fail unless it had exactly one element.
            Object[] methodPara = new Object[1];
            methodPara[0] = message;

            Method messageMethod = messageMethods.get(functionKey);
            // Static handlers ignore this receiver; instance handlers run on the singleton.
            messageMethod.invoke(MarsPlatform.Instance(), methodPara);
        }catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Each handler below has the same shape: with no Callback it logs an error naming the listener
     * method and returns; otherwise it forwards the array unchanged. The first four are instance
     * methods and the rest static, which makes no difference to dispatch through getMethod and
     * invoke.
     */
    public void MsgProcessTest(final String[] message)
    {
        if (Callback == null) {
            UjLog.LogErr("[Interface not implement exception] Please implement an instance for MarsPlatform.Callback doMsgProcessDelegateTest");
        }
        else {
            Callback.doMsgProcessDelegateTest(message);
        }
    }
    public void MsgProcessSuccess(final String[] message)
    {
        if (Callback == null) {
            UjLog.LogErr("[Interface not implement exception] Please implement an instance for MarsPlatform.Callback doMsgProcessDelegateSuccess");
        }
        else {
            Callback.doMsgProcessDelegateSuccess(message);
        }
    }
    public void MsgProcessError(final String[] message)
    {
        if (Callback == null) {
            UjLog.LogErr("[Interface not implement exception] Please implement an instance for MarsPlatform.Callback doMsgProcessDelegateError");
        }
        else {
            Callback.doMsgProcessDelegateError(message);
        }
    }
    public void MsgProcessNetError(final String[] message)
    {
        if (Callback == null) {
            UjLog.LogErr("[Interface not implement exception] Please implement an instance for MarsPlatform.Callback doMsgProcessDelegateNetError");
        }
        else {
            Callback.doMsgProcessDelegateNetError(message);
        }
    }
    /**
     * Static, so it can also be called directly without the singleton; it behaves the same as when
     * dispatched.
     */
    public static void MsgProcessDelegateBindSuccess(final String[] message)
    {
        if (Callback == null) {
            UjLog.LogErr("[Interface not implement exception] Please implement an instance for MarsPlatform.Callback doMsgProcessDelegateBindSuccess");
        }
        else {
            Callback.doMsgProcessDelegateBindSuccess(message);
        }
    }
    public static void MsgProcessPasswordModified(final String[] message)
    {
        if (Callback == null) {
            UjLog.LogErr("[Interface not implement exception] Please implement an instance for MarsPlatform.Callback doMsgProcessPasswordModified");
        }
        else {
            Callback.doMsgProcessPasswordModified(message);
        }
    }
    public static void MsgProcessPasswordHadBeenModified(final String[] message)
    {
        if (Callback == null) {
            UjLog.LogErr("[Interface not implement exception] Please implement an instance for MarsPlatform.Callback doMsgProcessPasswordHadBeenModified");
        }
        else {
            Callback.doMsgProcessPasswordHadBeenModified(message);
        }
    }
    public static void MsgProcessAdditionalProtocol(final String[] message)
    {
        if (Callback == null) {
            UjLog.LogErr("[Interface not implement exception] Please implement an instance for MarsPlatform.Callback doMsgProcessDelegateAdditionalProtocol");
        }
        else {
            Callback.doMsgProcessDelegateAdditionalProtocol(message);
        }
    }
    public static void MsgProcessClearUserInfo(final String[] message)
    {
        if (Callback == null) {
            UjLog.LogErr("[Interface not implement exception] Please implement an instance for MarsPlatform.Callback doMsgProcessClearUserInfo");
        }
        else {
            Callback.doMsgProcessClearUserInfo(message);
        }
    }
    /**
     * Splits the result on message[0]: only a value that parses to 1 selects Success. For example,
     * {"0","7"} from RecordStart_SyncLock without a session key selects Fail with the whole array.
     * A non-numeric or missing first element throws; DoMessageProcess catches that, and neither
     * callback runs.
     */
    public static void MsgProcessVoiceMessageUploadResult(final String[] message)
    {
        if (Callback == null) {
            UjLog.LogErr("[Interface not implement exception] Please implement an instance for MarsPlatform.Callback doMsgProcessVoicePersonalUploadSuccess/Fail");
        }
        else{
            // Integer.parseInt also accepts forms such as "01" or "+1", which select Success as
            // well.
            int code = Integer.parseInt(message[0]);
            if (code == 1)
                Callback.doMsgProcessVoiceMessageUploadSuccess(message);
            else
                Callback.doMsgProcessVoiceMessageUploadFail(message);
        }
    }
    public static void MsgProcessVoiceRecordComplete(final String[] message)
    {
        if (Callback == null) {
            UjLog.LogErr("[Interface not implement exception] Please implement an instance for MarsPlatform.Callback doMsgProcessVoiceRecordComplete");
        }
        else {
            Callback.doMsgProcessVoiceRecordComplete(message);
        }
    }
    public static void MsgProcessVoicePlayComplete(final String[] message)
    {
        if (Callback == null) {
            UjLog.LogErr("[Interface not implement exception] Please implement an instance for MarsPlatform.Callback doMsgProcessVoicePlayComplete");
        }
        else {
            Callback.doMsgProcessVoicePlayComplete(message);
        }
    }
    public static void MsgProcessVoicePlayError(final String[] message)
    {
        if (Callback == null) {
            UjLog.LogErr("[Interface not implement exception] Please implement an instance for MarsPlatform.Callback doMsgProcessVoicePlayError");
        }
        else {
            Callback.doMsgProcessVoicePlayError(message);
        }
    }
    public static void MsgProcessLoginViewClose(final String[] message)
    {
        if (Callback == null) {
            UjLog.LogErr("[Interface not implement exception] Please implement an instance for MarsPlatform.Callback doMsgProcessLoginViewClose");
        }
        else {
            Callback.doMsgProcessLoginViewClose(message);
        }
    }
    public static void MsgProcessUserCancelVoicePermission(final String[] message)
    {
        if (Callback == null) {
            UjLog.LogErr("[Interface not implement exception] Please implement an instance for MarsPlatform.Callback doMsgProcessUserCancelVoicePermission");
        }
        else {
            Callback.doMsgProcessUserCancelVoicePermission(message);
        }
    }
    public static void MsgProcessVoicePermissionDeny(final String[] message)
    {
        if (Callback == null) {
            UjLog.LogErr("[Interface not implement exception] Please implement an instance for MarsPlatform.Callback doMsgProcessVoicePermissionDeny");
        }
        else {
            Callback.doMsgProcessVoicePermissionDeny(message);
        }
    }
    /**
     * Same split for personal image uploads. {"0","10"} from an oversized UploadPersonalImage
     * buffer and {"0","7"} from a missing session key both reach the Fail callback.
     */
    public static void MsgProcessImagePersonalUploadResult(final String[] message)
    {
        if (Callback == null) {
            UjLog.LogErr("[Interface not implement exception] Please implement an instance for MarsPlatform.Callback doMsgProcessImagePersonalUploadSuccess/Fail");
        }
        else{
            int code = Integer.parseInt(message[0]);
            if (code == 1)
                Callback.doMsgProcessImagePersonalUploadSuccess(message);
            else
                Callback.doMsgProcessImagePersonalUploadFail(message);
        }
    }

    /**
     * Same split for message images, fed by UploadMessageImage's early failures {"0","7"} and
     * {"0","10"}.
     */
    public static void MsgProcessImageMessageUploadResult(final String[] message)
    {
        if (Callback == null) {
            UjLog.LogErr("[Interface not implement exception] Please implement an instance for MarsPlatform.Callback doMsgProcessImageMessageUploadSuccess/Fail");
        }
        else{
            int code = Integer.parseInt(message[0]);
            if (code == 1)
                Callback.doMsgProcessImageMessageUploadSuccess(message);
            else
                Callback.doMsgProcessImageMessageUploadFail(message);
        }
    }
    public static void MsgProcessUserRuleNeedUpdate(final String[] message)
    {
        if (Callback == null) {
            UjLog.LogErr("[Interface not implement exception] Please implement an instance for MarsPlatform.Callback MsgProcessUserRuleNeedUpdate/Fail");
        }
        else{
            Callback.doMsgProcessUserRuleNeedUpdate(message);
        }
    }
    public static void MsgProcessGetUJWebURL(final String[] message)
    {
        if (Callback == null) {
            UjLog.LogErr("[Interface not implement exception] Please implement an instance for MarsPlatform.Callback MsgProcessGetUJWebURL/Fail");
        }
        else{
            Callback.doMsgProcessGetUJWebURL(message);
        }
    }
    public static void MsgProcessDelegateUnBindSuccess(final String[] message)
    {
        if (Callback == null) {
            UjLog.LogErr("[Interface not implement exception] Please implement an instance for MarsPlatform.Callback MsgProcessDelegateUnBindSuccess");
        }
        else{
            Callback.doMsgProcessDelegateUnBindSuccess(message);
        }
    }
    /**
     * Records completion before the listener check, so IsGetSettingComplete turns true even when
     * no Callback is set and the message itself is dropped.
     */
    public static void MsgProcessDelegateGetSettingComplete(final String[] message)
    { 
    	settingsComplete = true;
        if (Callback == null) {
            UjLog.LogErr("[Interface not implement exception] Please implement an instance for MarsPlatform.Callback MsgProcessDelegateGetSettingComplete");
        }
        else{
            Callback.doMsgProcessGetSettingComplete(message);
        }
    }
    public static void MsgProcessDelegateNeedRelogin(final String[] message)
    {
        if (Callback == null) {
            UjLog.LogErr("[Interface not implement exception] Please implement an instance for MarsPlatform.Callback MsgProcessDelegateNeedRelogin");
        }
        else{
            Callback.doMsgProcessNeedRelogin(message);
        }
    }

    /**
     * Same split for personal voice uploads. RecordPersonalVoiceStart_SyncLock sends {"0","7"}
     * without a session key and {"0","13"} when CheckUploadVoicePersonalKey rejects the length;
     * both land in the Fail callback.
     */
    public static void MsgProcessDelegateVoicePersonalUploadResult(final String[] message)
    {
        if (Callback == null) {
            UjLog.LogErr("[Interface not implement exception] Please implement an instance for MarsPlatform.Callback doMsgProcessVoicePersonalUploadSuccess/Fail");
        }
        else{
            int code = Integer.parseInt(message[0]);
            if (code == 1)
                Callback.doMsgProcessVoicePersonalUploadSuccess(message);
            else
                Callback.doMsgProcessVoicePersonalUploadFail(message);
        }
    }
    public static void MsgProcessReplyUserRuleInfo(final String[] message)
    {
        if (Callback == null) {
            UjLog.LogErr("[Interface not implement exception] Please implement an instance for MarsPlatform.Callback doMsgProcessPopupUserRule");
        }
        else {
            Callback.doMsgProcessReplyUserRuleInfo(message);
        }
    }
    
    /**
     * Writes straight to the global MarsSettings.useSystemData flag; it takes effect wherever that
     * flag is next read.
     */
    public static void UseSystemData(boolean enabled)
    {
    	MarsSettings.useSystemData = enabled;
    }
    /**
     * Sets LoginMgr's UJ-login-UI flag to true before opening frame 119, like the other panel
     * openers in this class; ModifyMarsPassword below sets it to false instead.
     */
    public static void OpenModifyPasswordPanel()
    {
        LoginMgr.Instance().SetIsUJLoginUI(true);
        FrameManager.getInstance().openFrame(119);
    }
    /**
     * Clears the UJ-login-UI flag first, the reverse of OpenModifyPasswordPanel, then passes
     * account and password to LoginMgr unchanged.
     */
    public static void ModifyMarsPassword(String account, String password)
    {
        LoginMgr.Instance().SetIsUJLoginUI(false);
        LoginMgr.Instance().ModifyMarsPassword(account, password);
    }
    /**
     * Checks run in order, and the first failure returns. An empty DSS session key sends
     * {"0","7"}; an oversized buffer sends {"0","10"}; both go under the personal image result
     * key. Only when both checks pass does the buffer move into DSSManager, and the request
     * carries only deviceId, directory and fileName.
     */
    public static void UploadPersonalImage(String deviceId, String directory, String fileName, byte [] buffer)
    {
        if(DSSManager.Instance().GetSessionKey().equals("")) {
            MarsMain.Instance().SendMessage(OperationBase.PLATFORM_MARS_AGENT, MARS_PLATFORM_MSG_IMAGE_PERSONAL_UPLOAD_RESULT, new String[]{"0", "7"});
            return;
        }
        // MaxImageSize is 300 × 1024 = 307200, so exactly 300 KB still passes and one byte more reports "0","10".
        // The buffer must not be null.
        if(buffer.length > DSSManager.MaxImageSize){
            UjLog.LogWarn("image size over 300KB");
            MarsMain.Instance().SendMessage(OperationBase.PLATFORM_MARS_AGENT, MARS_PLATFORM_MSG_IMAGE_PERSONAL_UPLOAD_RESULT, new String[]{"0", "10"});
            return;
        }
        // Stored before sendRequest so the bytes are already in DSSManager when the request is
        // issued.
        DSSManager.Instance().SetBuffer(buffer);
        NetworkManager.getInstance().sendRequest(NetworkDefine.AgentType.ImagePersonalUploadAgent, ImagePersonalUploadAgent.PROTOCOL_UPLOAD_IMAGE, new String[]{deviceId, directory, fileName});
    }
	/**
	 * Reuses the personal upload path with the literal "RecentImage" in the deviceId slot, so the
	 * same session and size checks and the same result key apply.
	 */
	public static void UploadRecentImage(String directory, String fileName, byte [] buffer)
    {
    	UploadPersonalImage("RecentImage", directory, fileName, buffer);
    }
    /**
     * Uses the same session-key check as UploadPersonalImage, then checks both buffers against
     * MaxImageSize. If either is over, nothing is stored and {"0","10"} is sent under the message
     * image key. Neither buffer may be null.
     */
    public static void UploadMessageImage(byte [] thumbnailBuffer, byte [] originBuffer)
    {
        if(DSSManager.Instance().GetSessionKey().equals("")) {
            MarsMain.Instance().SendMessage(OperationBase.PLATFORM_MARS_AGENT, MARS_PLATFORM_MSG_IMAGE_MESSAGE_UPLOAD_RESULT, new String[]{"0", "7"});
            return;
        }
        if(thumbnailBuffer.length > DSSManager.MaxImageSize || originBuffer.length > DSSManager.MaxImageSize){
            UjLog.LogWarn("image size over 300KB");
            MarsMain.Instance().SendMessage(OperationBase.PLATFORM_MARS_AGENT, MARS_PLATFORM_MSG_IMAGE_MESSAGE_UPLOAD_RESULT, new String[]{"0", "10"});
            return;
        }
        // The thumbnail goes into the same DSSManager slot that UploadPersonalImage uses, and the
        // full image into a separate origin slot.
        DSSManager.Instance().SetBuffer(thumbnailBuffer);
        DSSManager.Instance().SetOriginBuffer(originBuffer);
        // The device ID sent with the request is the logged-in player ID from LoginMgr rather than
        // a caller argument.
        String deviceId = LoginMgr.Instance().GetPlayerID();
        NetworkManager.getInstance().sendRequest(NetworkDefine.AgentType.ImageMessageUploadAgent, ImageMessageUploadAgent.PROTOCOL_UPLOAD_IMAGE, new String[]{deviceId});
    }
    /**
     * Forwards a caller-chosen command number and data to MarsAgent's additional-protocol request;
     * the two methods below do the same for GameAgent and ApiAgent. No checks are made here.
     */
    public static void AdditionalMarsProtocol(int cmd, String[] data)
    {
        NetworkManager.getInstance().sendAdditionalProtocol(NetworkDefine.AgentType.MarsAgent, MarsNetworkAgent.PROTOCOL_REQUEST_ADDITIONAL_PROTOCOLS, cmd, data);
    }
    public static void AdditionalGameProtocol(int cmd, String[] data)
    {
        NetworkManager.getInstance().sendAdditionalProtocol(NetworkDefine.AgentType.GameAgent, GameAgent.PROTOCOL_REQUEST_ADDITIONAL_PROTOCOLS, cmd, data);
    }
    public static void AdditionalApiProtocol(int cmd, String[] data)
    {
        NetworkManager.getInstance().sendAdditionalProtocol(NetworkDefine.AgentType.ApiAgent, ApiAgent.PROTOCOL_REQUEST_ADDITIONAL_PROTOCOLS, cmd, data);
    }
    /**
     * Both Unity calls pass null data with the message constant. UnityFC_OpenMainFrame2 instead
     * sends frame message 0 directly through FrameManager and, unlike these two, needs an
     * instance.
     */
    public static void UnityFC_OpenWebFrame() {
        UnityPlugin.Instance().SendMessageToPlugin(UnityPlugin.MESSAGE_OPEN_WEB_FRAME, null);
    }
    public static void UnityFC_OpenMainFrame() {
        UnityPlugin.Instance().SendMessageToPlugin(UnityPlugin.MESSAGE_OPEN_MAIN_FRAME, null);
    }
    public void UnityFC_OpenMainFrame2() {
        FrameManager.getInstance().sendFrameMessage(0, null);
    }

    /**
     * Sends request 3 to GameAgent with an empty argument array; the error-level log marks each
     * call.
     */
    public static void WebBillingTest_SendTradeData() {
        UjLog.LogErr("!!!!! WebBillingTest_SendTradeData");
        NetworkManager.getInstance().sendRequest(NetworkDefine.AgentType.GameAgent, 3, new String[0]);
    }

    /**
     * Returns MarsSettings.serviceEnvironment as currently stored.
     */
    public static String GetEnvironment()
    {
    	return MarsSettings.serviceEnvironment;
    }
    /**
     * Reports only whether a get-settings-complete message has been dispatched; it does not read
     * MarsSettings.settingsState.
     */
    public static boolean IsGetSettingComplete()
    {
    	return settingsComplete;
    }
    
    /**
     * These openers set the UJ-login-UI flag to true and then open a fixed frame ID: 114, 123, 122
     * and 124 in turn.
     */
    public static void OpenLoginPasswordPanel() {
        LoginMgr.Instance().SetIsUJLoginUI(true);
        FrameManager.getInstance().openFrame(114);
    }
    public static void OpenTelephoneVertifyPanel() {
        LoginMgr.Instance().SetIsUJLoginUI(true);
        FrameManager.getInstance().openFrame(123);
    }

    public static void OpenPlatformBindingPanel() {
        LoginMgr.Instance().SetIsUJLoginUI(true);
        FrameManager.getInstance().openFrame(122);
    }
    public static void OpenFanPagePanel(){
        LoginMgr.Instance().SetIsUJLoginUI(true);
        FrameManager.getInstance().openFrame(124);
    }

    /**
     * Reads the localized "PrivacyPolicy" setting; an empty value only logs a warning. Otherwise
     * the page opens through OpenURL with canGoBack false, so the "view_webview_notitle" layout
     * and an empty title are used.
     */
    public static void OpenPrivacyPanel() {
        String url = UjTools.GetMarsSettingWithSDKLanguage("PrivacyPolicy");
        if (url.equals(""))
            UjLog.LogWarn("URL invalid.");
        else{
            UjLog.LogDebug("OpenPrivacyPanel , url :" + url);
            OpenURL(url, false, "");
        }
    }

    /**
     * Same flow as OpenPrivacyPanel, but for the localized "UserRule" setting.
     */
    public static void OpenReadmePanel() {
        String url = UjTools.GetMarsSettingWithSDKLanguage("UserRule");
        if (url.equals(""))
            UjLog.LogWarn("URL invalid.");
        else{
            UjLog.LogDebug("OpenUserRulePanel , url :" + url);
            OpenURL(url, false, "");
        }
    }

    /**
     * Unlike the no-argument overload, opens frame 115 and passes the four values in this order:
     * isAgree, isPrivacyFrame, platformDisplayName, nickName.
     */
    public static void OpenReadmePanel(boolean isAgree, boolean isPrivacyFrame, String platformDisplayName, String nickName)
    {
        LoginMgr.Instance().SetIsUJLoginUI(true);
        FrameManager.getInstance().openFrameWithData(115, new Object[]{isAgree, isPrivacyFrame, platformDisplayName, nickName});
    }
    /**
     * Before login, records ACTION_OPEN_FAQ in LoginMgr, starts a hashed-account login and returns
     * without opening anything here. After login, an empty faqUrl opens the UJ web page with code
     * "8"; otherwise faqUrl opens in the embedded web view, titled from the FAQ menu item.
     */
    public static void OpenFaqPanel() {
        LoginMgr.Instance().SetIsUJLoginUI(true);
    	if(LoginMgr.Instance().GetLoginState().equals(LoginMgr.LoginState.NOT_LOGIN))
    	{
    		LoginMgr.Instance().SetActionAfterLogin(LoginMgr.ActionAfterLogin.ACTION_OPEN_FAQ);
    		LoginMgr.Instance().LoginByHashAccountId();
    	}
    	else{
            String platformDisplayName = LoginMgr.Instance().getPlatformDisplayName(LoginMgr.Instance().GetLastLoginPlatformType());
    		if(MarsSettings.faqUrl.equals(""))
    			PribevanPlatform.StartUJWeb(platformDisplayName, "", "8", "");
    		else
    			OpenURL(MarsSettings.faqUrl, true, new BindMenuItem(MarsDefines.UserMenu.FAQ_SERVICE).getTitle());
    	}
    }
    /**
     * Same flow as OpenFaqPanel, using ACTION_OPEN_NEWS, code "2" and newsUrl.
     */
    public static void OpenNewsPanel() {
        LoginMgr.Instance().SetIsUJLoginUI(true);
    	if(LoginMgr.Instance().GetLoginState().equals(LoginMgr.LoginState.NOT_LOGIN))
    	{
    		LoginMgr.Instance().SetActionAfterLogin(LoginMgr.ActionAfterLogin.ACTION_OPEN_NEWS);
    		LoginMgr.Instance().LoginByHashAccountId();
    	}
    	else{
            String platformDisplayName = LoginMgr.Instance().getPlatformDisplayName(LoginMgr.Instance().GetLastLoginPlatformType());
    		if(MarsSettings.newsUrl.equals(""))
    			PribevanPlatform.StartUJWeb(platformDisplayName, "", "2", "");
    		else
    			OpenURL(MarsSettings.newsUrl, true, new BindMenuItem(MarsDefines.UserMenu.UJ_PLATFORM_NEWS).getTitle());
    	}
    }

    /**
     * Posts to the activity's UI thread and hands the URL to whatever app handles VIEW intents,
     * unlike OpenURL, which opens frame 120.
     */
    public static void OpenURLWithSystemBrowser(final String url) {
        MarsMain.Instance().GetActivity().runOnUiThread(new Runnable() {
            public void run() {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent("android.intent.action.VIEW", uri);
                MarsMain.Instance().GetActivity().startActivity(intent);
            }
        });
    }

    /**
     * canGoBack only picks the layout: true uses "view_webview_embedded", false uses
     * "view_webview_notitle". hostTitle is passed either way.
     */
    public static void OpenURL(String pageURL, boolean canGoBack, String hostTitle) {
        if (canGoBack)
            openWebView(pageURL, hostTitle, "view_webview_embedded");
        else
            openWebView(pageURL, hostTitle, "view_webview_notitle");
    }

    /**
     * isHost picks between the two full-screen layouts, the titled one when true.
     */
    public static void OpenURLwithFullScreen(String pageURL, boolean isHost, String hostTitle) {
        if (isHost)
            openWebView(pageURL, hostTitle,"view_webview_fullscreen");
        else
            openWebView(pageURL, hostTitle,"view_webview_fullscreen_notitle");
    }
    /**
     * Every web view opener in this class ends here: frame 120 receives pageURL, hostTitle and
     * layoutName in that order.
     */
    private static void openWebView(String pageURL, String hostTitle, String layoutName){
        FrameManager.getInstance().openFrameWithData(120, new Object[]{pageURL, hostTitle, layoutName});
    }
    
    /**
     * Early failures go to the personal voice result key: an empty session key gives {"0","7"},
     * and a fileLength rejected by CheckUploadVoicePersonalKey gives {"0","13"}. Recording starts
     * only after both checks pass, and requestID is passed through to the permission check.
     */
    public static void RecordPersonalVoiceStart_SyncLock(String deviceId, String directory, int fileLength, int requestID, boolean autoUpload)
    {
        if(DSSManager.Instance().GetSessionKey().equals("")) {
            MarsMain.Instance().SendMessage(OperationBase.PLATFORM_MARS_AGENT, MARS_PLATFORM_MSG_VOICE_PERSONAL_UPLOAD_RESULT, new String[]{"0", "7"});
            return;
        }
        if (!DSSManager.Instance().CheckUploadVoicePersonalKey(fileLength)){
            MarsMain.Instance().SendMessage(OperationBase.PLATFORM_MARS_AGENT, MARS_PLATFORM_MSG_VOICE_PERSONAL_UPLOAD_RESULT, new String[]{"0", "13"});
            return;
        }
        // Auto-upload, the mode and the target are set before the permission check, so a recording
        // started inside that call sees them.
        VoiceRecorder.Instance().SetAutoUpload(autoUpload);
        VoiceRecorder.Instance().SetRecordMode(VoiceRecorder.PERSONAL_VOICE_MODE);
        VoiceRecorder.Instance().SetPersonalVoiceInfo(deviceId, directory, fileLength);
        VoiceRecorder.Instance().CheckPermissionAndRecordStart(requestID);
    }
    
    /**
     * Same as the overload above, with requestID fixed at 0.
     */
    public static void RecordPersonalVoiceStart_SyncLock(String deviceId, String directory, int fileLength, boolean autoUpload)
    {
        if(DSSManager.Instance().GetSessionKey().equals("")) {
            MarsMain.Instance().SendMessage(OperationBase.PLATFORM_MARS_AGENT, MARS_PLATFORM_MSG_VOICE_PERSONAL_UPLOAD_RESULT, new String[]{"0", "7"});
            return;
        }
        if (!DSSManager.Instance().CheckUploadVoicePersonalKey(fileLength)){
            MarsMain.Instance().SendMessage(OperationBase.PLATFORM_MARS_AGENT, MARS_PLATFORM_MSG_VOICE_PERSONAL_UPLOAD_RESULT, new String[]{"0", "13"});
            return;
        }
        VoiceRecorder.Instance().SetAutoUpload(autoUpload);
        VoiceRecorder.Instance().SetRecordMode(VoiceRecorder.PERSONAL_VOICE_MODE);
        VoiceRecorder.Instance().SetPersonalVoiceInfo(deviceId, directory, fileLength);
        VoiceRecorder.Instance().CheckPermissionAndRecordStart(0);
    }
    
    /**
     * Message recording checks only the session key and reports {"0","7"} under the message voice
     * key; no length check applies in this mode.
     */
    public static void RecordStart_SyncLock(int requestID, boolean autoUpload)
    { 
        if(DSSManager.Instance().GetSessionKey().equals("")) {
            MarsMain.Instance().SendMessage(OperationBase.PLATFORM_MARS_AGENT, MARS_PLATFORM_MSG_VOICE_MESSAGE_UPLOAD_RESULT, new String[]{"0", "7"});
            return;
        }
        VoiceRecorder.Instance().SetAutoUpload(autoUpload);
        VoiceRecorder.Instance().SetRecordMode(VoiceRecorder.MESSAGE_VOICE_MODE);
        // Message mode clears the personal target to empty strings and length 0, so values from an
        // earlier personal recording are not carried over.
        VoiceRecorder.Instance().SetPersonalVoiceInfo("", "", 0);
        VoiceRecorder.Instance().CheckPermissionAndRecordStart(requestID);
    }

    /**
     * Same as the overload above, with requestID fixed at 0.
     */
    public static void RecordStart_SyncLock(boolean autoUpload)
    {
        if(DSSManager.Instance().GetSessionKey().equals("")) {
            MarsMain.Instance().SendMessage(OperationBase.PLATFORM_MARS_AGENT, MARS_PLATFORM_MSG_VOICE_MESSAGE_UPLOAD_RESULT, new String[]{"0", "7"});
            return;
        }
        VoiceRecorder.Instance().SetAutoUpload(autoUpload);
        VoiceRecorder.Instance().SetRecordMode(VoiceRecorder.MESSAGE_VOICE_MODE);
        VoiceRecorder.Instance().SetPersonalVoiceInfo("", "", 0);
        VoiceRecorder.Instance().CheckPermissionAndRecordStart(0);
    }
    /**
     * The temporary-voice upload and discard calls hand off to VoiceRecorder with no checks here;
     * temporary-voice playback below goes through DSSManager instead.
     */
    public static void UploadTemporaryVoice(){
        VoiceRecorder.Instance().UploadTemporaryVoice();
    }
    public static void GiveUpTemporaryVoice(){
        VoiceRecorder.Instance().GiveUpTemporaryVoice();
    }
    /**
     * Stop and cancel delegate straight to VoiceRecorder with no state checks in this class.
     */
    public static void RecordStop_SyncLock()
    {
        VoiceRecorder.Instance().RecordStop_SyncLock();
    }
	public static void RecordCancel_SyncLock()
	{
		VoiceRecorder.Instance().RecordCancel_SyncLock();
	}
	public static void AdjustVolumeShowUI()
	{
		VoiceRecorder.Instance().AdjustVolumeShowUI();
	}
	/**
	 * Playback by download key goes through DSSManager's permission-checking play call;
	 * StopPlayingFile and IsPlayingFile take the same key.
	 */
	public static void DownloadAndPlayFile(String downloadKey)
	{
		DSSManager.Instance().CheckPermissionAndPlay(downloadKey);
	}

    public static void PlayTemporaryVoice()
    {
        DSSManager.Instance().PlayTemporaryVoice();
    }
    public static void StopTemporaryVoice()
    {
        DSSManager.Instance().StopTemporaryVoice();
    }
    public static boolean IsPlayingTemporaryVoice()
    {
        return DSSManager.Instance().IsPlayingTemporaryVoice();
    }
	public static void StopPlayingFile(String downloadKey)
	{
		DSSManager.Instance().StopPlayingFile(downloadKey);
	}
	public static void StopAllPlayingFiles()
	{
		DSSManager.Instance().StopAllPlayingFiles();
	}
	public static boolean IsPlayingFile(String downloadKey)
	{
		return DSSManager.Instance().IsPlayingFile(downloadKey);
	}
	/**
	 * Asks LoginMgr for the user-rule status; this method handles no result.
	 */
	public static void RequestUserRuleInfo()
	{
		LoginMgr.Instance().RequestUserRuleStatusOuter();
	}

	
	/**
	 * Background wait for MarsSettings.settingsState to reach 2, followed by a reflected call on
	 * the UI thread. The static instance tracks at most one wait at a time.
	 */
	public static class WaitSettigs extends AsyncTask<Void, Void, Void> {
		/**
		 * Replaced by each Instance(m) call and cleared by invokeWhenReady, so a finished task is
		 * not reused; an AsyncTask can execute only once.
		 */
		private static WaitSettigs instance = null;
		/**
		 * With 10000 ms and a 200 ms step, the loop makes at most 50 passes.
		 */
		private final int timeoutMillis = 10000;    // max wait time = 10s
		private int pollIntervalMillis = 200;       // poll every 200ms
		/**
		 * Counted per pass rather than measured, so time spent outside the sleep is not included.
		 */
		private int elapsedMillis;
		private Method method;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... voids) {
			// Stops on state 2, after 50 passes, or when cancel(true) from Instance(m) marks the
			// task cancelled. elapsedMillis grows before the sleep, so a sleep cut short still
			// counts 200 ms and the loop ends after the same 50 passes. Once the interrupt flag is
			// restored, later sleeps throw at once, so the remaining passes finish quickly.
			while (MarsSettings.settingsState != 2 && elapsedMillis < timeoutMillis && !isCancelled()) {
				try {
					elapsedMillis += pollIntervalMillis;
					Thread.sleep(pollIntervalMillis);
				} catch (InterruptedException e ) {
					// Restore interrupted status
					Thread.currentThread().interrupt();
				} catch (Exception e) {
	                e.printStackTrace();
	            }
			}
			return null;
		}

		/**
		 * Runs on the UI thread after the loop ends, and only when the task was not cancelled,
		 * since AsyncTask calls onCancelled instead; a replaced wait never runs its method.
		 */
		@Override
		protected void onPostExecute(Void result) {
			invokeWhenReady(result);
		}
		

		public WaitSettigs(Method method) {
			super();
			this.method = method;
			this.elapsedMillis = 0;
		}
		
		/**
		 * Any earlier wait is cancelled before a new one replaces it, so only the latest requested
		 * panel opens. Example: OpenLoginAccountPanel starts a wait, then OpenUserCenterPanel
		 * starts another before settings arrive; only _innerOpenUserCenterPanel runs.
		 */
		public static WaitSettigs Instance(Method m){
			if (instance == null)
				instance = new WaitSettigs(m);
			else{
				instance.cancel(true);
				instance = new WaitSettigs(m);
			}
			return instance;
		}
		/**
		 * On timeout, with the state still not 2, the state is reset to 0 so the next
		 * OpenLoginAccountPanel sends the settings request again, and the method is dropped.
		 * Otherwise the method runs with the context as receiver, which the static _inner methods
		 * ignore, and any exception is printed. Both branches clear instance and method.
		 */
		protected void invokeWhenReady(Void result) {
			super.onPostExecute(result);
			if(MarsSettings.settingsState != 2) {
				MarsSettings.settingsState = 0;
				method = null;
				instance = null;
			}
			else{
				if(method != null){
					try {
						method.invoke(MarsMain.Instance().GetContext());
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					} catch (InvocationTargetException e) {
						e.printStackTrace();
					}
				}
				method = null;
				instance = null;
			}
		}
	}
	
	public static void OpenLoginAccountPanel()
	{
		try {
			// State 0 sends the settings request (PROTOCOL_REQUEST_SETTINGS with the device ID) and
			// waits for it. State 1 does nothing. Any other state opens the panel directly.
			if(MarsSettings.settingsState == 0)
			{
				NetworkManager.getInstance().sendRequest(NetworkDefine.AgentType.MarsAgent, MarsNetworkAgent.PROTOCOL_REQUEST_SETTINGS, new String[]{LoginMgr.Instance().GetDeviceID()});
				// getMethod finds the public static _inner method by name; renaming it throws
				// NoSuchMethodException, which is caught below, and the panel never opens.
				// THREAD_POOL_EXECUTOR keeps the polling off AsyncTask's default serial queue, so
				// it does not wait behind other serial tasks.
				WaitSettigs.Instance(Instance().getClass().getMethod("_innerOpenLoginAccountPanel")).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			else if(MarsSettings.settingsState == 1) {
				//不處理
			}
			else
				_innerOpenLoginAccountPanel();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Runs on the UI thread. Below API 23 it opens the login UI at once, as it does when storage
	 * permissions are already granted. Otherwise it shows an explanation dialog, and only
	 * confirming that dialog sends the system permission request, whose callbacks decide what
	 * happens next.
	 */
	public static void _innerOpenLoginAccountPanel()
	{
		MarsMain.Instance().GetActivity().runOnUiThread(new Runnable(){
			@Override
			public void run() 
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)//6.0才用動態權限
				{
                    // A denial shows a dialog offering the app permission settings, and a grant
                    // opens the login UI. A cancel calls OpenLoginAccountPanel again and goes back
                    // through the settings check, so the explanation dialog can appear again while
                    // permissions are missing.
                    final PermissionManager.PermissionRequestCallbacks callbacks = new PermissionManager.PermissionRequestCallbacks(){
						@Override
						public void OnDenied(String[] permissions) {
							PermissionManager.PERMISSION_REQUEST_STATUS = PermissionManager.PERMISSION_NONE;
                            UjAlertDialog.Event event = new UjAlertDialog.Event() {
                                @Override
                                public void OnConfirm() {
                                    PermissionManager.Instance().OpenPermissionSetting();
                                }

                                @Override
                                public void OnCancel() {
                                }
                            };
                            UjAlertDialog.Instance().Create(UjTools.GetStringResource("gotopermissionsetting"), event);
						}

						@Override
						public void OnConfirm(String[] permissions) {
							UjLog.LogInfo("permission request OnConfirm");
                            PermissionManager.PERMISSION_REQUEST_STATUS = PermissionManager.PERMISSION_NONE;
							OpenLoginUIProcess();
						}
						@Override
						public void OnCancel(String[] permissions) {
							UjLog.LogInfo("permission request OnCancel");
                            PermissionManager.PERMISSION_REQUEST_STATUS = PermissionManager.PERMISSION_NONE;
                            OpenLoginAccountPanel();
						}
					};
					if (!PermissionManager.Instance().CheckPermissions(storagePermissions)) {
                        // PERMISSION_PROCESSING marks a prompt in progress. While a dialog
                        // is showing or a prompt is pending, this call returns without opening
                        // anything. Every exit path (denied, confirmed, cancelled, explanation
                        // dismissed) sets it back to PERMISSION_NONE so a later call can prompt again.
                        if (UjAlertDialog.Instance().IsShowing() || PermissionManager.PERMISSION_REQUEST_STATUS == PermissionManager.PERMISSION_PROCESSING)
                            return;
                        UjAlertDialog.Event event = new UjAlertDialog.Event() {
                            @Override
                            public void OnConfirm() {
                                PermissionManager.Instance().RequestPermissions(storagePermissions, callbacks, true);
                            }

                            @Override
                            public void OnCancel() {
                                PermissionManager.PERMISSION_REQUEST_STATUS = PermissionManager.PERMISSION_NONE;
                            }
                        };
                        if (!UjAlertDialog.Instance().IsShowing() && PermissionManager.PERMISSION_REQUEST_STATUS != PermissionManager.PERMISSION_PROCESSING) {
                            UjAlertDialog.Instance().Create(UjTools.GetStringResource("needpermission"), event);
                            // The status is set right after Create, so the guard above blocks a
                            // second prompt while this dialog is up.
                            PermissionManager.PERMISSION_REQUEST_STATUS = PermissionManager.PERMISSION_PROCESSING;
                        }
					}
					else {
						OpenLoginUIProcess();
					}
				}
				else
				{
					OpenLoginUIProcess();
				}
			}
		});
	}

    /**
     * Shared end point of the login flow: sets the UJ-login-UI flag and opens frame 109.
     */
    public static void OpenLoginUIProcess() {
        LoginMgr.Instance().SetIsUJLoginUI(true);
        FrameManager.getInstance().openFrame(109);
    }
	
	/**
	 * Unlike OpenLoginAccountPanel, any state other than 2 sends the settings request, state 1
	 * included. A request may therefore already be in flight when another is sent, and any pending
	 * wait is replaced.
	 */
	public static void OpenUserCenterPanel()
	{
		try {
			if(MarsSettings.settingsState != 2)
			{
				NetworkManager.getInstance().sendRequest(NetworkDefine.AgentType.MarsAgent, MarsNetworkAgent.PROTOCOL_REQUEST_SETTINGS, new String[]{LoginMgr.Instance().GetDeviceID()});
				WaitSettigs.Instance(Instance().getClass().getMethod("_innerOpenUserCenterPanel")).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			else
				_innerOpenUserCenterPanel();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Returns silently when LoginMgr has no login info. Each agreement is asked again only when
	 * its ask flag is enabled and the stored time is older than the server's; a missing stored
	 * time reads as 0. Example: a stored privacy time of 100 and a server time of 200 give
	 * needAskPrivacy true, so the agreement request goes out instead of frame 111 opening.
	 */
	public static void _innerOpenUserCenterPanel()
	{
		if(!LoginMgr.Instance().HasInfoForLogin())
			return;

        LoginMgr.Instance().SetIsUJLoginUI(true);
		long storedPrivacyTime = AccountPrefs.getInstance(LoginMgr.Instance().GetPlayerID()).getPrivacyUpdateTime(0L);
		long storedUserRuleTime = AccountPrefs.getInstance(LoginMgr.Instance().GetPlayerID()).getUserRuleUpdateTime(0L);
        boolean needAskPrivacy = UjTools.IsAskPrivacyEnabled() && storedPrivacyTime < AgreementManager.getInstance().getPrivacyUpdateTime();
        boolean needAskUserRule = UjTools.IsAskUserRuleEnabled() && storedUserRuleTime < AgreementManager.getInstance().getUserRuleUpdateTime();
		if (needAskPrivacy || needAskUserRule)
		{
			UjLog.LogDebug("_innerOpenUserCenterPanel, need reconfirm agreement.");
			// The action is recorded before PROTOCOL_ASK_USER_RULE_INNER goes out, so it is already in
			// place whenever the reply is handled.
			AgreementManager.getInstance().setAgreementAction(AgreementManager.AgreementAction.ACTION_AGREEMENT_OPEN_USER_CENTER_PANEL);
			NetworkManager.getInstance().sendRequest(NetworkDefine.AgentType.MarsAgent, MarsNetworkAgent.PROTOCOL_ASK_USER_RULE_INNER, null);
		}
		else
		{
			FrameManager.getInstance().openFrame(111);
		}
	}
	
	/**
	 * The advertising ID calls delegate to AdvertisingIdHelper; nothing is cached here.
	 */
	public static void ResetAdvertisingId() {
		AdvertisingIdHelper.getInstance().reset();
	}
	public static String GetAdvertisingId() {
		return AdvertisingIdHelper.getInstance().getAdvertisingId();
	}
	public static boolean IsEnabledAdvertisingId() {
		return AdvertisingIdHelper.getInstance().isAdTrackingAllowed();
	}
	/**
	 * Key-value pairs go to SystemSetting unchanged, and GetValue_SystemSetting reads back from
	 * the same store.
	 */
	public static void SetValue_SystemSetting(String key, String value) {
		SystemSetting.getInstance().setValue(key, value);
	}
	public static String GetValue_SystemSetting(String key) {
		return SystemSetting.getInstance().getValue(key);
	}
    /**
     * The recorder volume accessors delegate to VoiceRecorder; SetVoiceVolume below sets playback
     * volume through VoicePlayer instead.
     */
    public static int GetMAXVolume()
    {
        return VoiceRecorder.Instance().GetMAXVolume();
    }
	public static int GetVolume()
	{
		return VoiceRecorder.Instance().GetVolume();
	}
	public static void SetVolume(int value)
	{
		VoiceRecorder.Instance().SetVolume(value);
	}
	public static void SetVoiceVolume(int value)
	{
		VoicePlayer.setVolume(value);
	}
	/**
	 * Passed straight to DSSManager.
	 */
	public static void SetEnableMultiVoicePlayer(boolean enable)
	{
		DSSManager.Instance().SetEnableMultiVoicePlayer(enable);
	}

    public static void TouchStartTesting() {
    }
    public static void _innerTouchStartTesting() {
    }
}
