package com.pribevan.mars;

import com.pribevan.mars.core.MarsFlags;
import com.pribevan.mars.core.common.utils.UjTools;

public class MarsSettings extends MarsFlags
{
    public static boolean messagesEnabled = true;

    public static int logLevel2 = 1;

    public static boolean useSystemData = true;

    /**
     * These static initialisers read resources when the class loads, so resources must be
     * available before MarsSettings is first touched.
     */
    public static String marsVersion = UjTools.GetStringResource("MarsVersion");

    /**
     * This resource value is the default. loadConfig replaces it when the settings contain
     * TermsOfServices.
     */
    public static int termsVersion = UjTools.GetIntResource("EnableAskUserRule");

    // 個資保護暨資料處理告知事項版本
    public static int privacyPolicyVersion = 0;

    // 接受用戶協議倒數
    public static int agreementCountdown = 5;

    // Environment derived from the configured service address
    public static String serviceEnvironment = !UjTools.GetStringResource("Mars_Service").contains("service.example") ?
            "Trunk" :  UjTools.GetStringResource("Mars_Service").contains("test") ?
            "dev" : "prod";

    public static boolean maintenanceMode = false;

    // Settings download state: 0 not requested, 1 requesting, 2 loaded
    public static int settingsState = 0;

    // Bit of the "Flags" pref (LoginMgr.GetSwitchFlags): set once the nickname need not be sent
    public static int nicknameFlag = 1;

    // "Flags" before anything is stored: nickname still to be sent
    public static int defaultFlags = 0;

    public static boolean backKeyStepsBack = true;

    public static int userRuleCacheSeconds = 600;

    // fan page
    public static String fanPageUrl = "";

    // news
    public static String newsUrl = "";

    // faq
    public static String faqUrl = "";

	public static int mailVerifyResendSeconds = 30;

	public static boolean replaceUnknownSerial = true;

	public static boolean advertisingIdAsDeviceId = true;
}
