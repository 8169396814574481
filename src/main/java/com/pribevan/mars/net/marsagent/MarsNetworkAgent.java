/*
 * Builds NetTask request objects for BaseNetAgent from a numeric protocol id, and declares the int
 * and string constants that go with them. The constructor adds fifteen protocol ids to the
 * inherited protocolIds collection. createRequest turns an id into a concrete request, after first
 * setting the message on the object returned by WaitProgress.Instance() and the agent's retry
 * flag, and it may also show progress. createAdditionalRequest does the same for the one
 * sub-protocol id, passing a sequence order through, and leaves progress and retry alone. The
 * remaining constants are data key strings, protocol ids, server status codes, and small codes for
 * operating system, SNS action and account choice.
 */
package com.pribevan.mars.net.marsagent;

import com.pribevan.mars.core.common.utils.UjTools;
import com.pribevan.mars.core.common.utils.WaitProgress;
import com.pribevan.mars.core.net.BaseNetAgent;
import com.pribevan.mars.core.net.NetTask;
import com.pribevan.mars.net.marsagent.request.AddProtocolRequest;
import com.pribevan.mars.net.marsagent.request.ErrorLogRequest;
import com.pribevan.mars.net.marsagent.request.GetSettingsRequest;
import com.pribevan.mars.net.marsagent.request.SessionKeyRequest;
import com.pribevan.mars.net.marsagent.request.SetNicknameRequest;
import com.pribevan.mars.net.marsagent.request.UserRuleInfoRequest;
import com.pribevan.mars.net.marsagent.request.UserRuleStatusRequest;
import com.pribevan.mars.net.marsagent.request.hostinfo.CommitHostInfoRequest;
import com.pribevan.mars.net.marsagent.request.hostinfo.DeleteRecentImageRequest;
import com.pribevan.mars.net.marsagent.request.hostinfo.RequestHostInfoRequest;
import com.pribevan.mars.net.marsagent.request.mail.DoMailBindRequest;
import com.pribevan.mars.net.marsagent.request.mail.MailVerifyStatusRequest;
import com.pribevan.mars.net.marsagent.request.mail.SendMailBindRequest;
import com.pribevan.mars.net.marsagent.request.onestore.OneStoreCreateOrderRequest;
import com.pribevan.mars.net.marsagent.request.onestore.OneStoreRequestAllProductIdRequest;
import com.pribevan.mars.net.marsagent.request.onestore.OneStoreUjOrderListRequest;
import com.pribevan.mars.net.marsagent.request.onestore.OneStoreVerifyOrderRequest;
import com.pribevan.mars.net.marsagent.platformbind.BindPlatformRequest;
import com.pribevan.mars.net.marsagent.platformbind.ForgotPasswordRequest;
import com.pribevan.mars.net.marsagent.platformbind.HashedAccountLogin;
import com.pribevan.mars.net.marsagent.platformbind.LoginOneClickRequest;
import com.pribevan.mars.net.marsagent.platformbind.LoginOneClickV2Request;
import com.pribevan.mars.net.marsagent.platformbind.LoginPlatformRequest;
import com.pribevan.mars.net.marsagent.platformbind.LoginPlatformV2Request;
import com.pribevan.mars.net.marsagent.platformbind.LoginPlayerIdRequest;
import com.pribevan.mars.net.marsagent.platformbind.MobileMailLogin;
import com.pribevan.mars.net.marsagent.platformbind.MobileMailModifyPassword;
import com.pribevan.mars.net.marsagent.platformbind.ModifyPlayerIdPasswordRequest;
import com.pribevan.mars.net.marsagent.platformbind.PlatformUnbind;
import com.pribevan.mars.net.marsagent.platformbind.RequestMobileMailAccountRequest;
import com.pribevan.mars.net.marsagent.platformbind.TelephoneLoginConfirm;
import com.pribevan.mars.net.marsagent.platformbind.TelephoneLoginVerify;
import com.pribevan.mars.net.marsagent.platformbind.TlCheckIsRobotRequest;
import com.pribevan.mars.net.marsagent.purchase.OrderCompleteRequest;
import com.pribevan.mars.net.marsagent.purchase.OrderListRequest;
import com.pribevan.mars.net.marsagent.purchase.BillingTokenReply;
import com.pribevan.mars.net.marsagent.purchase.CreateOrderRequest;
import com.pribevan.mars.net.marsagent.purchase.DesignOrderRequest;
import com.pribevan.mars.net.marsagent.purchase.InventoryQueryRequest;
import com.pribevan.mars.net.marsagent.purchase.ObfuscatedOrderRequest;
import com.pribevan.mars.net.marsagent.purchase.OrderListQuery;
import com.pribevan.mars.net.marsagent.purchase.OrderStateRequest;
import com.pribevan.mars.net.marsagent.purchase.PayVerifyRequest;
import com.pribevan.mars.net.marsagent.purchase.PlatformInitRequest;
import com.pribevan.mars.net.marsagent.purchase.PurchaseVerifyRequest;
import com.pribevan.mars.net.marsagent.purchase.VerifyOrderRequest;
import com.pribevan.mars.net.marsagent.telephoneverify.TelephoneAreaCode;
import com.pribevan.mars.net.marsagent.telephoneverify.TelephoneBindStart;
import com.pribevan.mars.net.marsagent.telephoneverify.TelephoneBindVerify;
import com.pribevan.mars.net.marsagent.telephoneverify.TelephoneRequestPass;
import com.pribevan.mars.net.marsagent.telephoneverify.TelephoneSendCode;
import com.pribevan.mars.net.marsagent.telephoneverify.TelephoneStatusUpdate;

public class MarsNetworkAgent extends BaseNetAgent {
    /**
     * These are plain string keys, and several values differ from their constant names: JDKEY_BIGQ
     * holds "bigQuery", JDKEY_USERIP holds "ip", JDKEY_GMCMD holds "cmdstr" and JDKEY_PASSKEYS
     * holds "keys". A search for a key string has to look for the value, not the name, and
     * changing a value changes the key itself for every user of the constant.
     */
    public static final String JDKEY_SESSION = "session";
    public static final String JDKEY_BIGQ = "bigQuery";
    public static final String JDKEY_USERIP = "ip";
    public static final String JDKEY_OS = "os";
    /**
     * There are three separate password keys, "newujpassword", "password" and "ujpassword". The
     * first and last differ only by the "new" prefix, so a typo between them still compiles and
     * silently picks the other key.
     */
    public static final String JDKEY_NEWPASSWORD = "newujpassword";
    public static final String JDKEY_PASSWORD = "password";
    public static final String JDKEY_UJPASSWORD = "ujpassword";
    public static final String JDKEY_UJACCOUNT = "ujaccount";
    /**
     * The mobile mail keys mirror the uj ones as a new password key, a password key and an account
     * key, each with its own distinct value.
     */
    public static final String JDKEY_NEW_MOBILEMAILPASSWORD = "newmobilemailpassword";
    public static final String JDKEY_MOBILEMAILPASSWORD = "mobilemailpassword";
    public static final String JDKEY_MOBILEMAILACCOUNT = "mobilemailaccount";
    public static final String JDKEY_GMCMD = "cmdstr";
    public static final String JDKEY_SETTING_VERSION = "setting_version";
    public static final String JDKEY_BUNDLE_NAME = "bundle_name";
    public static final String JDKEY_BUNDLE_VERSION = "bundle_version";
    /**
     * "SVRCB" is the only upper-case value among these keys. Keep its case exactly when building
     * or matching it, because Java string comparison is case-sensitive.
     */
    public static final String JDKEY_SVRCB = "SVRCB";
    public static final String JDKEY_CMD = "cmd";
    public static final String JDKEY_DATA = "data";
    public static final String JDKEY_REPLY = "reply";
    public static final String JDKEY_ERROR = "error";
    public static final String JDKEY_PASSKEYS = "keys";
    public static final String JDKEY_STATUS = "status";
    public static final String JDKEY_PROFPHP = "profphp";
    /**
     * "drc" is the short value behind the debug request counter key, and it is unlike its constant
     * name.
     */
    public static final String JDKEY_DEBUG_REQ_COUNTER = "drc";
    /**
     * The batch pair "cmds" and "count" is distinct from the single JDKEY_CMD value "cmd". A batch
     * list and a single command therefore never share a key.
     */
    public static final String JDKEY_BATCH_CMD_LIST = "cmds";
    public static final String JDKEY_BATCH_CMD_COUNT = "count";
    /**
     * Passes type unchanged to BaseNetAgent, then registers fifteen ids: six login ids from quick
     * login to platform v2, both user rule ids, three mobile mail account ids (login, request,
     * forgot), settings, and the three telephone login ids. Ids outside this list, such as the
     * order and binding ids, still get requests from createRequest, which never reads protocolIds.
     */
    public MarsNetworkAgent(String type) {
        super(type);
        protocolIds.add(PROTOCOL_LOGIN_QUICKLOGIN);
        protocolIds.add(PROTOCOL_LOGIN_ONECLICK);
        protocolIds.add(PROTOCOL_LOGIN_ONECLICK_V2);
        protocolIds.add(PROTOCOL_LOGIN_PLAYERID);
        protocolIds.add(PROTOCOL_LOGIN_PLATFORM);
        protocolIds.add(PROTOCOL_LOGIN_PLATFORMV2);
        protocolIds.add(PROTOCOL_ASK_USER_RULE_OUTER);
        protocolIds.add(PROTOCOL_ASK_USER_RULE_INNER);
        protocolIds.add(PROTOCOL_LOGIN_MOBILEMAILACCOUNT);
        protocolIds.add(PROTOCOL_REQUEST_MOBILEMAILACCOUNT);
        protocolIds.add(PROTOCOL_FORGOT_MOBILEMAILACCOUNT);
        protocolIds.add(PROTOCOL_REQUEST_SETTINGS);
        protocolIds.add(PROTOCOL_TL_CHECK_IS_ROBOT);
        protocolIds.add(PROTOCOL_TL_VERIFY_AND_SEND_MESSAGE);
        protocolIds.add(PROTOCOL_TL_VERIFY_MESSAGE_AND_LOGIN);
    }

    /**
     * Returns a new request for protocolId, or null when the switch has no case for it. The null
     * cases include NONE, PROTOCOL_LOGIN_SESSION, PROTOCOL_REQUEST_SUBSCRIPTION_VERIFY,
     * PROTOCOL_BILLING_CLIENT_RECHECK_HISTORY, the five STOREKIT ids and 999. Every request here
     * is constructed with the same argument, 1002. The progress message and retry flag are set
     * before the switch, so even a null result leaves them changed.
     */
    @Override
    public NetTask createRequest(int protocolId) {
        // This is the default text for every call. Cases that call SetProgressMessage replace it,
        // and cases that only call ShowProgress display it. For example, id 2
        // (PROTOCOL_LOGIN_ONECLICK) shows the "GetingUserData" resource text.
        WaitProgress.Instance().SetProgressMessage(UjTools.GetStringResource("GetingUserData"));
        // Each call sets retry to true before the switch. Only four ids then set it to false:
        // PROTOCOL_REQUEST_BILLING_VERIFY, PROTOCOL_REQUEST_UJORDER,
        // PROTOCOL_ONESTORE_CREATE_ORDER and PROTOCOL_ONESTORE_VERIFY_ORDER. Every other id leaves
        // this method with retry on.
        setRetryEnabled(true);
        NetTask request = null;
        switch (protocolId) {
            // Settings neither shows progress nor sets its own text. This method therefore leaves
            // the "GetingUserData" message set but does not display it.
            case PROTOCOL_REQUEST_SETTINGS:
                request = new GetSettingsRequest(1002);
                break;
            // Id 1 builds HashedAccountLogin and replaces the text with "NowLogining". In every
            // case that does both, the message is set before ShowProgress is called.
            case PROTOCOL_LOGIN_QUICKLOGIN:
                WaitProgress.Instance().SetProgressMessage(UjTools.GetStringResource("NowLogining"));
                WaitProgress.Instance().ShowProgress();
                request = new HashedAccountLogin(1002);
                break;
            // One-click login, its v2 and player id login show progress without setting their own
            // text, so they display the default set at the top of the method.
            case PROTOCOL_LOGIN_ONECLICK:
                WaitProgress.Instance().ShowProgress();
                request = new LoginOneClickRequest(1002);
                break;
            case PROTOCOL_LOGIN_ONECLICK_V2:
                WaitProgress.Instance().ShowProgress();
                request = new LoginOneClickV2Request(1002);
                break;
            case PROTOCOL_LOGIN_PLAYERID:
                WaitProgress.Instance().ShowProgress();
                request = new LoginPlayerIdRequest(1002);
                break;
            // Both platform login versions and the bind and unbind platform cases use the
            // "Authing" text.
            case PROTOCOL_LOGIN_PLATFORM:
                WaitProgress.Instance().SetProgressMessage(UjTools.GetStringResource("Authing"));
                WaitProgress.Instance().ShowProgress();
                request = new LoginPlatformRequest(1002);
                break;
            case PROTOCOL_LOGIN_PLATFORMV2:
                WaitProgress.Instance().SetProgressMessage(UjTools.GetStringResource("Authing"));
                WaitProgress.Instance().ShowProgress();
                request = new LoginPlatformV2Request(1002);
                break;
            // Nine cases use "NowLoading": the four mobile mail account cases, the two user rule
            // cases and the three host info cases (request, commit and delete recent image).
            case PROTOCOL_LOGIN_MOBILEMAILACCOUNT:
                WaitProgress.Instance().SetProgressMessage(UjTools.GetStringResource("NowLoading"));
                WaitProgress.Instance().ShowProgress();
                request = new MobileMailLogin(1002);
                break;
            case PROTOCOL_REQUEST_MOBILEMAILACCOUNT:
                WaitProgress.Instance().SetProgressMessage(UjTools.GetStringResource("NowLoading"));
                WaitProgress.Instance().ShowProgress();
                request = new RequestMobileMailAccountRequest(1002);
                break;
            // Id 103 has a case here although the constructor does not register it. Only the
            // switch decides what gets built.
            case PROTOCOL_MODIFY_MOBILEMAILACCOUNT_PASSWORD:
                WaitProgress.Instance().SetProgressMessage(UjTools.GetStringResource("NowLoading"));
                WaitProgress.Instance().ShowProgress();
                request = new MobileMailModifyPassword(1002);
                break;
            case PROTOCOL_FORGOT_MOBILEMAILACCOUNT:
                WaitProgress.Instance().SetProgressMessage(UjTools.GetStringResource("NowLoading"));
                WaitProgress.Instance().ShowProgress();
                request = new ForgotPasswordRequest(1002);
                break;
            // INNER (40) builds UserRuleStatusRequest and OUTER (39) builds UserRuleInfoRequest.
            // The order of cases in a switch has no effect on which one runs.
            case PROTOCOL_ASK_USER_RULE_INNER:
                WaitProgress.Instance().SetProgressMessage(UjTools.GetStringResource("NowLoading"));
                WaitProgress.Instance().ShowProgress();
                request = new UserRuleStatusRequest(1002);
                break;
            case PROTOCOL_ASK_USER_RULE_OUTER:
                WaitProgress.Instance().SetProgressMessage(UjTools.GetStringResource("NowLoading"));
                WaitProgress.Instance().ShowProgress();
                request = new UserRuleInfoRequest(1002);
                break;
            case PROTOCOL_REQUEST_BINDPLATFORM:
                WaitProgress.Instance().SetProgressMessage(UjTools.GetStringResource("Authing"));
                WaitProgress.Instance().ShowProgress();
                request = new BindPlatformRequest(1002);
                break;
            case PROTOCOL_REQUEST_UNBINDPLATFORM:
                WaitProgress.Instance().SetProgressMessage(UjTools.GetStringResource("Authing"));
                WaitProgress.Instance().ShowProgress();
                request = new PlatformUnbind(1002);
                break;
            // The error log, goods list and nickname requests are built without progress and with
            // retry left on. Id 70 (PROTOCOL_GET_GOODS_LIST) builds PlatformInitRequest.
            case PROTOCOL_SEND_LOGTOSERVER:
                request = new ErrorLogRequest(1002);
                break;
            case PROTOCOL_GET_GOODS_LIST:
                request = new PlatformInitRequest(1002);
                break;
            case PROTOCOL_NICKNAME_SET:
                request = new SetNicknameRequest(1002);
                break;
            // Billing verify turns retry off first, then shows "VerifyOrder". The UJ order case
            // and both OneStore order cases follow the same pattern, and these four are the only
            // cases that change the retry flag.
            case PROTOCOL_REQUEST_BILLING_VERIFY:
                setRetryEnabled(false);
                WaitProgress.Instance().SetProgressMessage(UjTools.GetStringResource("VerifyOrder"));
                WaitProgress.Instance().ShowProgress();
                request = new VerifyOrderRequest(1002);
                break;
            // Id 10 builds CreateOrderRequest with the "RequestUJOrder" text and retry off.
            // PROTOCOL_CREATE_BILLING_ORDER (105) is a separate id that builds DesignOrderRequest
            // silently with retry on.
            case PROTOCOL_REQUEST_UJORDER:
                setRetryEnabled(false);
                WaitProgress.Instance().SetProgressMessage(UjTools.GetStringResource("RequestUJOrder"));
                WaitProgress.Instance().ShowProgress();
                request = new CreateOrderRequest(1002);
                break;
            case PROTOCOL_CREATE_BILLING_ORDER:
                request = new DesignOrderRequest(1002);
                break;
            // The UJ order list (12) builds OrderListQuery and all product ids (13) builds
            // InventoryQueryRequest, both silently. Neither should be confused with
            // OrderListRequest, which id 54 builds.
            case PROTOCOL_REQUEST_UJ_ORDER_LIST:
                request = new OrderListQuery(1002);
                break;
            case PROTOCOL_REQUEST_ALL_PRODUCT_ID:
                request = new InventoryQueryRequest(1002);
                break;
            // The player id password change uses its own "PasswordModifying" text rather than the
            // shared loading text.
            case PROTOCOL_MODIFY_PLAYERID_PASSWORD:
                WaitProgress.Instance().SetProgressMessage(UjTools.GetStringResource("PasswordModifying"));
                WaitProgress.Instance().ShowProgress();
                request = new ModifyPlayerIdPasswordRequest(1002);
                break;
            // Id 15 builds BillingTokenReply with the "ujwebbillingCreate" text. It is the only
            // case using that resource key.
            case PROTOCOL_REQUEST_WEB_BILLING_TOKEN_GET:
                WaitProgress.Instance().SetProgressMessage(UjTools.GetStringResource("ujwebbillingCreate"));
                WaitProgress.Instance().ShowProgress();
                request = new BillingTokenReply(1002);
                break;
            case PROTOCOL_REQUEST_HOST_INFO:
                WaitProgress.Instance().SetProgressMessage(UjTools.GetStringResource("NowLoading"));
                WaitProgress.Instance().ShowProgress();
                request = new RequestHostInfoRequest(1002);
                break;
            case PROTOCOL_COMMIT_HOST_INFO:
                WaitProgress.Instance().SetProgressMessage(UjTools.GetStringResource("NowLoading"));
                WaitProgress.Instance().ShowProgress();
                request = new CommitHostInfoRequest(1002);
                break;
            case PROTOCOL_DELETE_RECENT_IMAGE:
                WaitProgress.Instance().SetProgressMessage(UjTools.GetStringResource("NowLoading"));
                WaitProgress.Instance().ShowProgress();
                request = new DeleteRecentImageRequest(1002);
                break;
            // From the session key case through the mail bind cases no progress call is made. Only
            // the default message set at the top stays in place, with nothing shown.
            case PROTOCOL_REQUEST_UPLOAD_SESSION_KEY:
                request = new SessionKeyRequest(1002);
                break;
            case PROTOCOL_REQUEST_TELEPHONE_VERIFY_STATUS:
                request = new TelephoneStatusUpdate(1002);
                break;
            case PROTOCOL_REQUEST_START_TELEPHONE_BIND:
                request = new TelephoneBindStart(1002);
                break;
            case PROTOCOL_REQUEST_DO_TELEPHONE_BIND:
                request = new TelephoneBindVerify(1002);
                break;
            case PROTOCOL_REQUEST_TELEPHONE_VERIFY_PASS:
                request = new TelephoneSendCode(1002);
                break;
            case PROTOCOL_REQUEST_DO_TELEPHONE_VERIFY_PASS:
                request = new TelephoneRequestPass(1002);
                break;
            case PROTOCOL_REQUEST_MAIL_VERIFY_STATUS:
                request = new MailVerifyStatusRequest(1002);
                break;
            case PROTOCOL_REQUEST_SEND_MAIL_BIND:
                request = new SendMailBindRequest(1002);
                break;
            case PROTOCOL_REQUEST_DO_MAIL_BIND:
                request = new DoMailBindRequest(1002);
                break;
            case PROTOCOL_BILLING_CLIENT_VERIFY:
                request = new OrderCompleteRequest(1002);
                break;
            case PROTOCOL_BILLING_CLIENT_CONSUME:
                request = new PayVerifyRequest(1002);
                break;
            case PROTOCOL_BILLING_CLIENT_CREATE:
                request = new ObfuscatedOrderRequest(1002);
                break;
            case PROTOCOL_BILLING_CLIENT_GET_ORDER_LIST:
                request = new OrderListRequest(1002);
                break;
            // OneStore order creation (41) mirrors id 10, with retry off and the "RequestUJOrder"
            // text. OneStore verification (42) mirrors billing verify, with retry off and the
            // "VerifyOrder" text.
            case PROTOCOL_ONESTORE_CREATE_ORDER:
                setRetryEnabled(false);
                WaitProgress.Instance().SetProgressMessage(UjTools.GetStringResource("RequestUJOrder"));
                WaitProgress.Instance().ShowProgress();
                request = new OneStoreCreateOrderRequest(1002);
                break;
            case PROTOCOL_ONESTORE_VERIFY_ORDER:
                setRetryEnabled(false);
                WaitProgress.Instance().SetProgressMessage(UjTools.GetStringResource("VerifyOrder"));
                WaitProgress.Instance().ShowProgress();
                request = new OneStoreVerifyOrderRequest(1002);
                break;
            // The OneStore order list (43) and all product ids (44) are built silently with retry
            // on, just like ids 12 and 13.
            case PROTOCOL_ONESTORE_REQUEST_UJ_ORDER_LIST:
                request = new OneStoreUjOrderListRequest(1002);
                break;
            case PROTOCOL_ONESTORE_REQUEST_ALL_PRODUCT_ID:
                request = new OneStoreRequestAllProductIdRequest(1002);
                break;
            case PROTOCOL_REQUEST_TELEPHONE_VERIFY_AREA_CODE:
                request = new TelephoneAreaCode(1002);
                break;
            // GPP order info (37) is built silently. GPP claim (38) shows "VerifyOrder" but,
            // unlike the other cases with that text, leaves retry on.
            case PROTOCOL_GPP_CHECK_ORDER_INFO:
                request = new OrderStateRequest(1002);
                break;
            case PROTOCOL_GPP_CLAIM_ORDER:
                WaitProgress.Instance().SetProgressMessage(UjTools.GetStringResource("VerifyOrder"));
                WaitProgress.Instance().ShowProgress();
                request = new PurchaseVerifyRequest(1002);
                break;
            // The three telephone login ids are registered by the constructor but are built here
            // without any progress call.
            case PROTOCOL_TL_CHECK_IS_ROBOT:
                request = new TlCheckIsRobotRequest(1002);
                break;
            case PROTOCOL_TL_VERIFY_AND_SEND_MESSAGE:
                request = new TelephoneLoginVerify(1002);
                break;
            case PROTOCOL_TL_VERIFY_MESSAGE_AND_LOGIN:
                request = new TelephoneLoginConfirm(1002);
                break;
            // Any id without a case falls through to here, and request stays null when it is
            // returned.
            default:
                break;
        }
        return request;
    }

    /**
     * Only PROTOCOL_REQUEST_ADDITIONAL_PROTOCOLS (999) is recognised, and every other id returns
     * null. sequenceOrder is passed to AddProtocolRequest together with the same 1002 argument.
     * Unlike createRequest, this method touches neither WaitProgress nor the retry flag.
     */
    @Override
    public NetTask createAdditionalRequest(int protocolId, int sequenceOrder) {
        NetTask request = null;
        switch (protocolId) {
            case PROTOCOL_REQUEST_ADDITIONAL_PROTOCOLS:
                request = new AddProtocolRequest(1002, sequenceOrder);
                break;
        }
        return request;
    }

    /**
     * Every protocol id declared here is 0 or above, so -1 matches no case in either switch.
     */
    public static final int NONE = -1;
    /**
     * The ids are not contiguous: 19 to 24, 45 to 49, 52, 56 to 59, 65 to 69, 71 to 79 and 84 to
     * 100 are unused.
     */
    public static final int PROTOCOL_REQUEST_SETTINGS = 0;
    public static final int PROTOCOL_LOGIN_QUICKLOGIN = 1;
    public static final int PROTOCOL_LOGIN_ONECLICK = 2;
    public static final int PROTOCOL_LOGIN_ONECLICK_V2 = 3;
    public static final int PROTOCOL_LOGIN_PLAYERID = 4;
    public static final int PROTOCOL_LOGIN_PLATFORM = 5;
    public static final int PROTOCOL_SEND_LOGTOSERVER = 6;
    public static final int PROTOCOL_REQUEST_BINDPLATFORM = 7;
    public static final int PROTOCOL_LOGIN_PLATFORMV2 = 8;
    /**
     * Id 9 is declared but has no case in createRequest, so asking for it yields null.
     */
    public static final int PROTOCOL_LOGIN_SESSION = 9;
    public static final int PROTOCOL_REQUEST_UJORDER = 10;
    public static final int PROTOCOL_REQUEST_BILLING_VERIFY = 11;
    public static final int PROTOCOL_REQUEST_UJ_ORDER_LIST = 12;
    public final static int PROTOCOL_REQUEST_ALL_PRODUCT_ID = 13;
    public static final int PROTOCOL_MODIFY_PLAYERID_PASSWORD = 14;
    public final static int PROTOCOL_REQUEST_WEB_BILLING_TOKEN_GET = 15;
    public final static int PROTOCOL_NICKNAME_SET = 16;
    /**
     * Id 17 likewise has no case, and it falls in the numeric run between 16 and 18.
     */
    public final static int PROTOCOL_REQUEST_SUBSCRIPTION_VERIFY = 17;
    public final static int PROTOCOL_REQUEST_UNBINDPLATFORM = 18;
    public final static int PROTOCOL_REQUEST_TELEPHONE_VERIFY_STATUS = 25;
    public final static int PROTOCOL_REQUEST_START_TELEPHONE_BIND = 26;
    public final static int PROTOCOL_REQUEST_DO_TELEPHONE_BIND = 27;
    public final static int PROTOCOL_REQUEST_TELEPHONE_VERIFY_PASS = 28;
    public final static int PROTOCOL_REQUEST_DO_TELEPHONE_VERIFY_PASS = 29;
    public final static int PROTOCOL_REQUEST_UPLOAD_SESSION_KEY = 30;
    public final static int PROTOCOL_GPP_CHECK_ORDER_INFO = 37;
    public final static int PROTOCOL_GPP_CLAIM_ORDER = 38;
    public final static int PROTOCOL_ASK_USER_RULE_OUTER = 39;
    public final static int PROTOCOL_ASK_USER_RULE_INNER = 40;
    public final static int PROTOCOL_ONESTORE_CREATE_ORDER = 41;
    public final static int PROTOCOL_ONESTORE_VERIFY_ORDER = 42;
    public final static int PROTOCOL_ONESTORE_REQUEST_UJ_ORDER_LIST = 43;
    public final static int PROTOCOL_ONESTORE_REQUEST_ALL_PRODUCT_ID = 44;
    public final static int PROTOCOL_BILLING_CLIENT_VERIFY = 50;
    public final static int PROTOCOL_BILLING_CLIENT_CONSUME = 51;
    public final static int PROTOCOL_BILLING_CLIENT_CREATE = 53;
    public final static int PROTOCOL_BILLING_CLIENT_GET_ORDER_LIST = 54;
    public final static int PROTOCOL_BILLING_CLIENT_RECHECK_HISTORY = 55;
    /**
     * The five STOREKIT ids, 60 to 64, have no cases in either factory method.
     */
    public final static int PROTOCOL_STOREKIT_VERIFY = 60;
    public final static int PROTOCOL_STOREKIT_CONSUME = 61;
    public final static int PROTOCOL_STOREKIT_PRODUCT_ID = 62;
    public final static int PROTOCOL_STOREKIT_CREATE = 63;
    public final static int PROTOCOL_STOREKIT_GET_ORDER_LIST = 64;
    /**
     * Id 70 stands alone between the unused 65 to 69 and 71 to 79 ranges.
     */
    public static final int PROTOCOL_GET_GOODS_LIST = 70;
    public final static int PROTOCOL_REQUEST_MAIL_VERIFY_STATUS = 80;
    public final static int PROTOCOL_REQUEST_SEND_MAIL_BIND = 81;
    public final static int PROTOCOL_REQUEST_DO_MAIL_BIND = 82;
    public final static int PROTOCOL_REQUEST_TELEPHONE_VERIFY_AREA_CODE = 83;
    /**
     * Ids 101 to 104 are the mobile mail account ids. Id 105 belongs to DesignOrderRequest rather
     * than to that group.
     */
    public static final int PROTOCOL_LOGIN_MOBILEMAILACCOUNT = 101;
    public static final int PROTOCOL_REQUEST_MOBILEMAILACCOUNT = 102;
    public static final int PROTOCOL_MODIFY_MOBILEMAILACCOUNT_PASSWORD = 103;
    public static final int PROTOCOL_FORGOT_MOBILEMAILACCOUNT = 104;
    public static final int PROTOCOL_CREATE_BILLING_ORDER = 105;

    /**
     * These six ids fill 31 to 36, between the upload session key id 30 and the GPP id 37, even
     * though they are declared after the 100s. A new id has to be checked against this whole list,
     * not just the block above.
     */
    public final static int PROTOCOL_REQUEST_HOST_INFO = 31;
    public final static int PROTOCOL_COMMIT_HOST_INFO = 32;
    public final static int PROTOCOL_DELETE_RECENT_IMAGE = 33;
    /**
     * Ids 34 to 36 are the telephone login ids, and they are the only ones in this block that the
     * constructor registers.
     */
    public final static int PROTOCOL_TL_CHECK_IS_ROBOT = 34;
    public final static int PROTOCOL_TL_VERIFY_AND_SEND_MESSAGE = 35;
    public final static int PROTOCOL_TL_VERIFY_MESSAGE_AND_LOGIN = 36;


    //SubProtocol
    public static final int PROTOCOL_REQUEST_ADDITIONAL_PROTOCOLS = 999;

    /**
     * 遠端Server上的Function回傳狀態碼
     */
    public static final int STATUS_SUCCESS = 0;
    /**
     * Status values fall into separate ranges: 1 to 5 and 190 here, then 41001 to 41010, 36001 to
     * 36011, 67001 to 67038 and 71001 to 71004. Each range is contiguous, so a new code goes at
     * the end of the range whose names it matches.
     */
    public static final int STATUS_GET_PASSWORD_ENTITY_FAIL = 1;

    public static final int STATUS_CHECK_PASSWORD_FAIL = 2;
    public static final int STATUS_BLOCKED_TEMPORARILY = 3;
    public static final int STATUS_PARAM_ERROR = 4;
    public static final int STATUS_AUTH_FAIL = 5;
    /**
     * 190 is the only code between the single-digit values and the five-digit ranges.
     */
    public final static int STATUS_FACEBOOK_NOT_AUTH = 190;
    /**
     * This range runs without gaps from STATUS_INPUT_PARAMS_ERROR to STATUS_TOO_MANY_REQUEST.
     */
    public static final int STATUS_INPUT_PARAMS_ERROR = 41001;
    public static final int STATUS_PARAM_COUNT_ERROR = 41002;
    public static final int STATUS_GET_ACCOUNT_ID_FAIL = 41003;
    public static final int STATUS_GET_PLATFORM_MGR_EXCEPTION = 41004;
    public static final int STATUS_GET_UNKNOWN_EXCEPTION = 41005;
    public static final int STATUS_GET_NETWORK_ERROR = 41006;
    public static final int STATUS_GET_NET_RESPONSE_ERROR = 41007;
    public static final int STATUS_GET_SERVICE_ERROR = 41008;
    public static final int STATUS_PLAYER_NOT_LOGIN = 41009;
    public static final int STATUS_TOO_MANY_REQUEST = 41010;
    /**
     * 遠端SNS的ACCOUNT EXCEPTION
     */
    public static final int STATUS_INPUT_BIND_PARAMS_ERROR = 36001;
    /**
     * The bind range continues without gaps to 36011, STATUS_BIND_ACCOUNT_ALREADY_BIND_OTHER_SNS.
     */
    public static final int STATUS_PARAM_BIND_COUNT_ERROR = 36002;
    public static final int STATUS_ALREADY_BIND = 36003;
    public static final int STATUS_UNKNOWN_BIND_OPTION = 36004;
    public static final int STATUS_CREATE_PLAYER_ENTITY_FAIL = 36005;
    public static final int STATUS_EXECUTE_FUNCTION_FAIL = 36006;
    public static final int STATUS_ALREADY_BIND_OTHER = 36007;
    public static final int STATUS_UNBIND_ACCOUNT_NOT_MATCH = 36008;
    public static final int STATUS_UNBIND_UID_NOT_MATCH = 36009;
    public static final int STATUS_NOT_BIND = 36010;
    public static final int STATUS_BIND_ACCOUNT_ALREADY_BIND_OTHER_SNS = 36011;
    /**
     * 67001 to 67038 is the largest range and has no gaps. It includes STATUS_INVALID_ITEM at
     * 67035, which is declared below its own comment.
     */
    public static final int STATUS_UNKNOWN_ACTION = 67001;
    public static final int STATUS_GET_PARAMS_FOR_CREATE_ORDER_FAIL = 67002;
    public static final int STATUS_GET_ITEM_INFO_FAIL = 67003;
    public static final int STATUS_UNKNOWN_PLATFORM = 67004;
    public static final int STATUS_CREATE_UJ_ORDER_FAIL = 67005;
    public static final int STATUS_ORDER_ALREADY_EXISTS = 67006;
    public static final int STATUS_CREATE_ENTITY_FAIL = 67007;
    public static final int STATUS_GET_PARAMS_FOR_VERIFY_ANDROID_ORDER_FAIL = 67008;
    public static final int STATUS_ORDER_NOT_FOUND = 67009;
    public static final int STATUS_GET_ENTITY_FAIL = 67010;
    public static final int STATUS_PRODUCT_ID_NOT_MATCH = 67011;
    public static final int STATUS_BUYER_PLAYER_ID_NOT_MATCH = 67012;
    public static final int STATUS_UPDATE_UJ_ORDER_FAIL = 67013;
    public static final int STATUS_OFFER_PRODUCT_FAIL = 67014;
    public static final int STATUS_GET_PARAMS_FOR_VERIFY_IOS_ORDER_FAIL = 67015;
    public static final int STATUS_GET_PARAMS_FOR_UPDATE_ORDER_FAIL = 67016;
    public static final int STATUS_CHECK_SIGNATURE_FAIL = 67017;
    public static final int STATUS_ALREADY_OFFER_PRODUCT = 67018;
    public static final int STATUS_UJ_ORDER_ID_IS_EMPTY = 67019;
    public static final int STATUS_LOAD_ORDER_LIST_FAIL = 67020;
    public static final int STATUS_GET_ALL_PRODUCT_ID_FAIL = 67021;
    public static final int STATUS_GOOGLE_RSA_KEY_NOT_MATCH = 67022;
    public static final int STATUS_CHARACTER_NOT_EXIST = 67023;

    /**
     * This range carries on directly from STATUS_CHARACTER_NOT_EXIST at 67023, despite the blank
     * line.
     */
    public static final int STATUS_LOAD_CHARACTER_DATA_LIST_FAIL = 67024;
    public static final int STATUS_GET_PARAMS_FOR_GET_ORDER_LIST_FAIL = 67025;
    public static final int STATUS_MISS_SOME_CHARACTER_DATA = 67026;
    public static final int STATUS_GET_PARAMS_FOR_VERIFY_IOS_SUBSCRIPTION_FAIL = 67027;
    public static final int STATUS_LOAD_SUBSCRIPTION_LIST_FAIL = 67028;
    public static final int STATUS_SUBSCRIPTION_ALREADY_EXISTS = 67029;
    public static final int STATUS_PAY_PRODUCT_ID_IS_EMPTY = 67030;
    public static final int STATUS_RENEWABLE_SUBSCRIPTION_NOT_FOUND = 67031;
    public static final int STATUS_PLAYER_ID_IS_EMPTY = 67032;
    public static final int STATUS_COME_FROM_BAN_COUNTRY = 67033;
    public static final int STATUS_GET_BILLING_ORDER_LIST_ENTITY_FAILED = 67034;

    // 資料庫商品項目不一致
    public static final int STATUS_INVALID_ITEM = 67035;

    /**
     * The final three order codes take 67036 to 67038 and close the range.
     */
    public final static int STATUS_ALREADY_IN_BILLING_LIST = 67036;
    public final static int STATUS_COME_FROM_BAN_IP = 67037;
    public final static int STATUS_SERVER_FORCE_CONSUME = 67038;

    /**
     * The password and player id codes form the last range, 71001 to 71004.
     */
    public final static int STATUS_PASSWORD_FORMAT_INVALID = 71001;
    public final static int STATUS_PASSWORD_NOT_MATCH = 71002;
    public final static int STATUS_PASSWORD_IS_EMPTY = 71003;
    public final static int STATUS_PLAYER_ID_NOT_EXISTS = 71004;

    /**
     * Unlike the JDKEY constants, these two hold one-letter values, "p" and "e", which are
     * different from each other.
     */
    public static final String POSTJS = "p";
    public static final String POSTEN = "e";

    /**
     * NO_REPLACE is 0, the same value as BIND_NO_REPLACE, while the OS codes below start at 1.
     */
    public static final int NO_REPLACE = 0;
    public static final int OS_ANDROID = 1;
    public static final int OS_IOS = 2;
    /**
     * The SNS action codes are 0 to 2, the same numbers as the BIND codes but a separate set of
     * constants.
     */
    public static final int SNS_LOGIN = 0;
    public static final int SNS_BIND = 1;
    public static final int SNS_UNBIND = 2;

    /**
     * The bind codes run 0 to 2. BIND_OLD_ACCOUNT and BIND_NEW_ACCOUNT have the same values, 1 and
     * 2, as CHOICE_OLD_ACCOUNT and CHOICE_NOW_ACCOUNT.
     */
    public final static int BIND_NO_REPLACE = 0;
    public final static int BIND_OLD_ACCOUNT = 1;
    public final static int BIND_NEW_ACCOUNT = 2;

    /**
     * The CHOICE set has no entry for 0, unlike the BIND set above.
     */
    public static final int CHOICE_OLD_ACCOUNT = 1;
    public static final int CHOICE_NOW_ACCOUNT = 2;
}
