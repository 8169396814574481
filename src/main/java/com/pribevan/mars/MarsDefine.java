package com.pribevan.mars;

import com.pribevan.mars.core.MarsDefineBase;
import com.pribevan.mars.core.common.utils.UjTools;

/**
 * Fields are public static and not final, so any code can change them at runtime. Resource-backed
 * values are read once, when this class is first initialized; later resource changes are not
 * picked up.
 */
public class MarsDefine extends MarsDefineBase {

    // [Nicker] 設定遊戲暱稱為帳號內拿到的暱稱，1：是，0：否
    public static int FLAG_SET_NICKNAME = 1;

    // [Message] 是否發送登入系統訊息，true：是，false：否.
    public static boolean SendMessages = true;

    public static boolean USE_SYSTEM_DATA = true;

    // 完整版本號
    public static String VERSION = UjTools.GetStringResource("MarsVersion");
    
    // [Enable] 是否開放帳密註冊，0:不開放，1:開放
    public static int ENABLE_UJ_ACCOUNT = UjTools.GetIntResource("EnableUJAccount");

    // [Enable] 是否開放 Facebook 帳號登入，0:不開放，1:開放
    public static int ENABLE_FB_LOGIN = UjTools.GetIntResource("EnableFBLogin");
	
    // 環境：服務位址不含 "test" 且為正式主機時為 "prod"，否則為 "dev"
	public static String ENVIRONMENT_TYPE = (!UjTools.GetStringResource("Mars_Service").contains("test") && UjTools.GetStringResource("Mars_Service").contains("api.example")) ? "prod" : "dev";

	// 是否使用自家的 Facebook 外掛
    public static boolean USE_PRIBEVAN_FACEBOOK = false;

    // 由 Mars 下載 ClientSetting 的狀態
    public static int CLIENT_SETTING_STATUS = 0;

    // 是否使用另一套評分導頁規則
    public static boolean ENABLE_ANOTHER_PROMO_REVIEW_RULE = false;
    
}
