/*
 * Handles mail-and-password accounts as a login platform: DoLogin sends the login request over the
 * network, while the static helpers validate input, lowercase the address and pass the request to
 * LoginMgr. Server results come back as message codes that DoMessageProcess routes by reflection
 * to handlers forwarding to the static Callback. The helpers share LoginMgr's IsUJLoginUI flag:
 * calls made from code clear it, and the Open panel methods set it before showing a frame. Binding
 * state is read from LoginMgr's bind-platform lists under the key _UJ_MM_.
 */
package com.pribevan.mars.platform;

import com.pribevan.mars.MarsDefines;
import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.common.utils.UjTools;
import com.pribevan.mars.net.NetworkDefine;
import com.pribevan.mars.net.NetworkManager;
import com.pribevan.mars.net.marsagent.MarsNetworkAgent;
import com.pribevan.mars.view.FrameManager;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MobileMailPlatform extends BasePlatform {


    public static String LOGIN = "Login";
    public static String CREATE_ACCOUNT = "CreateAccount";
    public static String MODIFY_PASSWORD = "ModifyPassword";
    public static String FORGOT_PASSWORD = "ForgotPassword";

    /**
     * Set by the host in Callback; the success and error handlers hand over the params array
     * exactly as received.
     */
    public interface MessageProcess {
        public void doMobileMailCallbackOnSuccess(String[] params);
        public void doMobileMailCallbackOnError(String[] params);
    };

    /**
     * Stays null until the host assigns it; while null, results are logged and dropped.
     */
    public static MessageProcess Callback;
    private static MobileMailPlatform instance = null;
    public static MobileMailPlatform Instance() {
        if (instance == null) {
            instance = new MobileMailPlatform();
        }
        return instance;
    }
    /**
     * Keyed by message code; getMethod finds only public methods, so both handlers must stay
     * public with a single String[] parameter.
     */
    private Map<String, Method> callbackMethods = Collections.synchronizedMap(new HashMap<String, Method>());

    @Override
    protected boolean DoInitialize(Object[] params)
    {
        // Logs and always reports success; no setup happens here.
        UjLog.LogInfo("MobileMailPlatform : do init");
        return true;
    }

    @Override
    protected boolean DoLogin(Object[] params)
    {
        // Returns false without sending when offline. A true result only means the login request was
        // sent with the device ID, account and password, not that login succeeded. params needs at
        // least two non-null entries.
        if(!NetworkManager.getInstance().isConnected()) return false;

        UjLog.LogInfo("MobileMailPlatform : do login");
        // toString is used, so non-String entries are sent in their string form.
        String account = params[0].toString();
        String password = params[1].toString();

        NetworkManager
                .getInstance()
                .sendRequest(
                        NetworkDefine.AgentType.MarsAgent,
                        MarsNetworkAgent.PROTOCOL_LOGIN_MOBILEMAILACCOUNT,
                        new String[] {
                                LoginMgr.Instance().GetDeviceID(),
                                account,
                                password
                        });
        return true;
    }

    public MobileMailPlatform()
    {
        // MOBILEMAIL is this platform's ID, matching PlatformMgr and the BindBySNS call below.
        super(MarsDefines.Platform.MOBILEMAIL);
        try {
            // The message-code fields are static, so they are already set when the constructor
            // reads them even though they are declared further down.
            callbackMethods.put(MOBILEMAIL_PLATFORM_MSG_SUCCESS, getClass().getMethod("MsgProcessSuccess", String[].class));
            callbackMethods.put(MOBILEMAIL_PLATFORM_MSG_ERROR, getClass().getMethod("MsgProcessError", String[].class));
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    public void DoMessageProcess(String msg, String[] params)
    {
        try {
            // The array travels as one argument; an unknown msg or a failing handler throws, and
            // the catch only prints the trace.
            Object args[] = new Object[]{params};
            callbackMethods.get(msg).invoke(Instance(), args);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void MsgProcessSuccess(String[] params)
    {
        if(Callback == null) {
            UjLog.LogErr("[Interface not implement exception] Please implement an instance for MobileMailPlatform.Callback doMobileMailCallbackOnSuccess");
            return;
        }else {
            Callback.doMobileMailCallbackOnSuccess(params);
        }
    }
    public void MsgProcessError(String[] params)
    {
        if(Callback == null) {
            UjLog.LogErr("[Interface not implement exception] Please implement an instance for MobileMailPlatform.Callback doMobileMailCallbackOnError");
            return;
        }else {
            Callback.doMobileMailCallbackOnError(params);
        }
    }

    /**
     * Codes the dispatcher understands: 1 reaches MsgProcessSuccess, 2 reaches MsgProcessError,
     * and any other code reaches no handler.
     */
    public static String MOBILEMAIL_PLATFORM_MSG_SUCCESS = "1";
    public static String MOBILEMAIL_PLATFORM_MSG_ERROR = "2";

    public static String GetBindMailUID()
    {
        String mailUid = "";
        try {
            // getString throws when the key is absent, so an unbound account skips the fallback
            // and returns "" through the catch.
            mailUid = LoginMgr.Instance().GetBindPlatformList().getString("_UJ_MM_");

            // An empty value or an empty JSON object ("{}") falls back to the system list, but
            // only when a system account is in use. If that list lacks the key, "" is returned.
            if(mailUid.equals(new JSONObject().toString()) || mailUid.equals("") ) {
                if( LoginMgr.Instance().CheckUseSysAccount()){
                    mailUid = LoginMgr.Instance().GetSysBindPlatformList().optString("_UJ_MM_");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mailUid;
    }

    //  是否有綁定 Mail
    public static boolean IsBindEmail() {
        // Checks only that the key exists; an entry whose value is empty still counts as bound
        // here, while GetBindMailUID treats such a value as missing and tries the system list.
        return LoginMgr.Instance().GetBindPlatformList().has("_UJ_MM_");
    }

    /**
     * Same key test against the system account's list, independent of the list IsBindEmail reads.
     */
    public static boolean IsBindSysEmail() {
        return LoginMgr.Instance().GetSysBindPlatformList().has("_UJ_MM_");
    }

    // Mail綁定
    public static void BindEmailAccount(String account, String password) {
        // Each check toasts a string resource and returns before LoginMgr is called; the address
        // failure is also written to the error log.
        if (UjTools.IsEmailAddress(account)==false) {
            UjLog.LogErr(UjTools.GetStringResource("MailFormatError")		);
            UjTools.SafeToast(UjTools.GetStringResource("MailFormatError"));
            return;
        }
        if (UjTools.CheckPasswordFormat(password) == false) {
            UjTools.SafeToast(UjTools.GetStringResource("PasswordFormatError"));
            return;
        }

        LoginMgr.Instance().BindBySNS(MarsDefines.Platform.MOBILEMAIL, 0, new String[] { account.toLowerCase(), password });

    }

    // Mail解除綁定
    public static void UnBindEmailAccount(String account, String password) {
        if (UjTools.IsEmailAddress(account)==false) {
            UjLog.LogErr(UjTools
                    .GetStringResource("MailFormatError"));
            UjTools.SafeToast(UjTools.GetStringResource("MailFormatError"));
            return;
        }
        if (UjTools.CheckPasswordFormat(password) == false) {
            UjTools.SafeToast(UjTools.GetStringResource("PasswordFormatError"));
            return;
        }

        // Same two checks as binding; the lowercased address and the password are handed to
        // LoginMgr.
        LoginMgr.Instance().UnBindMobileMailAccount(account.toLowerCase(), password);

    }


    public static void CreateEmailAccount(String account, String password)
    {
        // 電郵格式檢查
        if (UjTools.IsEmailAddress(account)==false) {
            UjLog.LogErr(UjTools
                    .GetStringResource("MailFormatError"));
            UjTools.SafeToast(UjTools.GetStringResource("MailFormatError"));
            return;
        }

        // 密碼格式檢查
        if (UjTools.CheckPasswordFormat(password) == false) {
            UjTools.SafeToast(UjTools.GetStringResource("PasswordFormatError"));
            return;
        }
        // The flag is cleared only after both checks pass, so a rejected call leaves it as it was.
        LoginMgr.Instance().SetIsUJLoginUI(false);
        LoginMgr.Instance().CreateMobileMailAccount(account.toLowerCase(), password);
    }


    public static void LoginEmailAccount(String account, String password) {
        // 電郵格式檢查
        if (UjTools.IsEmailAddress(account)==false) {
            UjLog.LogErr(UjTools
                    .GetStringResource("MailFormatError"));
            UjTools.SafeToast(UjTools.GetStringResource("MailFormatError"));
            return;
        }

        // 密碼格式檢查
        if (UjTools.CheckPasswordFormat(password) == false) {
            UjTools.SafeToast(UjTools.GetStringResource("PasswordFormatError"));
            return;
        }
        LoginMgr.Instance().SetIsUJLoginUI(false);
        LoginMgr.Instance().LoginByMobileMailAccount(account.toLowerCase(), password);

    }


    //  change password
    public static void ModifyEmailAccountPassword(String account, String oldPassword, String newPassword)
    {
        // 電郵格式檢查
        if (UjTools.IsEmailAddress(account)==false) {
            UjLog.LogErr(UjTools
                    .GetStringResource("MailFormatError"));
            UjTools.SafeToast(UjTools.GetStringResource("MailFormatError"));
            return;
        }

        // Both passwords are checked separately: a bad old password shows PasswordFormatError, a
        // bad new one NewPasswordFormatError, and the old check runs first.
        if (UjTools.CheckPasswordFormat(oldPassword) == false) {
            UjTools.SafeToast(UjTools.GetStringResource("PasswordFormatError"));
            return;
        }

        if (UjTools.CheckPasswordFormat(newPassword) == false) {
            UjTools.SafeToast(UjTools.GetStringResource("NewPasswordFormatError"));
            return;
        }
        LoginMgr.Instance().SetIsUJLoginUI(false);
        LoginMgr.Instance().ModifyMobileMailAccountPassword(account.toLowerCase(), oldPassword, newPassword);
    }

    // forgot Password
    public static void ForgotEmailAccountPassword(String account) {
        // Only the address is validated, since no password is supplied.
        if(UjTools.IsEmailAddress(account)==false)
        {
            UjLog.LogErr(UjTools.GetStringResource("MailFormatError"));
            UjTools.SafeToast(UjTools.GetStringResource("MailFormatError"));
            return;
        }

        LoginMgr.Instance().SetIsUJLoginUI(false);
        LoginMgr.Instance().ForgotMobileMailAccountPassword(account.toLowerCase());
    }


    public static void OpenLoginPanel(){
        // Each Open method sets the flag to true before opening its frame: 102 here, 101 for
        // create, 105 for modify, 103 for forgot.
        LoginMgr.Instance().SetIsUJLoginUI(true);
        FrameManager.getInstance().openFrame(102);
    }
    public static void OpenCreatePanel(){
        LoginMgr.Instance().SetIsUJLoginUI(true);
        FrameManager.getInstance().openFrame(101);
    }
    public static void OpenModifyPanel(){
        LoginMgr.Instance().SetIsUJLoginUI(true);
        FrameManager.getInstance().openFrame(105);
    }

    public static void OpenForgotPanel(){
        LoginMgr.Instance().SetIsUJLoginUI(true);
        FrameManager.getInstance().openFrame(103);
    }

    /**
     * Read and write the stored account through LoginMgr without validation or lowercasing.
     */
    public static String GetMobileMailAccount(){
        return LoginMgr.Instance().GetMobileMailAccount();
    }

    public static void SetMobileMailAccount(String account){
        LoginMgr.Instance().SetMobileMailAccount(account);
    }
}
