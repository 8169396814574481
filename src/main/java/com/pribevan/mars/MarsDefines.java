package com.pribevan.mars;

import com.pribevan.mars.core.common.prefs.SettingsPrefs;
import com.pribevan.mars.core.common.utils.UjTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;

public class MarsDefines
{
    /**
     * These collections are static and shared by every caller. The getters return the objects
     * themselves, so a caller that modifies a returned list changes what every later membership
     * check sees.
     */
    static private ArrayList<Integer> userCenterMenus = new ArrayList<>();
    static private ArrayList<Integer> platformOrder = new ArrayList<>();
    static private ArrayList<Integer> managementMenus = new ArrayList<>();
    static private HashMap<Integer, String> fanPageUrls = new HashMap<>();

    /**
     * A JSONException aborts the rest of the method. For example, a non-numeric AgreementCountDown
     * makes getInt throw, and then the platform order, fan pages and menus are not loaded, so they
     * keep whatever values they had before.
     */
    public static void loadConfig()
    {
        try
        {
            Iterator<String> itr = SettingsPrefs.getInstance().getSettingData().keys();
            while(itr.hasNext())
            {
                String key = itr.next();
                // Matching is exact and case-sensitive, and any key not listed here is ignored.
                switch (key)
                {
                    case "FaqURL":
                        MarsSettings.faqUrl = SettingsPrefs.getInstance().getSettingData().getString(key);
                        break;
                    case "NewsURL":
                        MarsSettings.newsUrl = SettingsPrefs.getInstance().getSettingData().getString(key);
                        break;
                    case "FanPageURL":
                        MarsSettings.fanPageUrl = SettingsPrefs.getInstance().getSettingData().getString(key);
                        break;
                    case "AgreementCountDown":
                        MarsSettings.agreementCountdown = SettingsPrefs.getInstance().getSettingData().getInt(key);
                        break;
                    case "PrivacyPolicy":
                        MarsSettings.privacyPolicyVersion = SettingsPrefs.getInstance().getSettingData().getInt(key);
                        break;
                    case "TermsOfServices":
                        MarsSettings.termsVersion = SettingsPrefs.getInstance().getSettingData().getInt(key);
                        break;
                }
            }
            Iterator<String> itrPlatform = SettingsPrefs.getInstance().getPlatform().keys();
            // Splitting into two buckets puts high-priority ids first while keeping key-iteration
            // order inside each bucket. For example, parsed values low 3, high 13, low 1 give the
            // order 13, 3, 1. Duplicate ids are not removed.
            ArrayList<Integer> highPriority = new ArrayList<>();
            ArrayList<Integer> lowPriority = new ArrayList<>();
            while(itrPlatform.hasNext())
            {
                String platform = itrPlatform.next();
                int platformId = UjTools.UISwitchStringToInt(SettingsPrefs.getInstance().getPlatform().getString(platform));
                if(UjTools.IsHighPriorityPlatform(platformId))
                    highPriority.add(platformId);
                else
                    lowPriority.add(platformId);
            }
            // Clearing before refilling makes a repeated call replace the platform order instead
            // of appending to it.
            getPlatformOrder().clear();
            getPlatformOrder().addAll(highPriority);
            getPlatformOrder().addAll(lowPriority);
            // The fan page map is never cleared, so entries from earlier calls remain. Keys match
            // by substring and are tested Facebook, then NaverCafe, then Twitter, so the first
            // match wins. Empty values are skipped, and a later key for the same platform
            // overwrites an earlier one.
            Iterator<String> itrFanPage = SettingsPrefs.getInstance().getFanPage().keys();
            while(itrFanPage.hasNext())
            {
                String key = itrFanPage.next();
                if(key.contains("Facebook") && !SettingsPrefs.getInstance().getFanPage().getString(key).isEmpty())
                {
                    getFanPageUrls().put(FANS_PAGE_PLATFORM.FACEBOOK, SettingsPrefs.getInstance().getFanPage().getString(key));
                }
                else if(key.contains("NaverCafe") && !SettingsPrefs.getInstance().getFanPage().getString(key).isEmpty())
                {
                    getFanPageUrls().put(FANS_PAGE_PLATFORM.NAVERCAFE, SettingsPrefs.getInstance().getFanPage().getString(key));
                }
                else if(key.contains("Twitter") && !SettingsPrefs.getInstance().getFanPage().getString(key).isEmpty())
                {
                    getFanPageUrls().put(FANS_PAGE_PLATFORM.TWITTER, SettingsPrefs.getInstance().getFanPage().getString(key));
                }
            }
            // When exactly one fan page is known, its URL replaces the FanPageURL value read
            // above. With zero or several, that value stays. The count includes entries kept from
            // earlier calls.
            if(getFanPageUrls().size() == 1)
            {
                Map.Entry<Integer, String> entry = getFanPageUrls().entrySet().iterator().next();
                MarsSettings.fanPageUrl = entry.getValue();
            }

            // This list is never cleared here, so management menu entries add up across calls. Each
            // id is added once.
            Iterator<String> itrManage = SettingsPrefs.getInstance().getManagement().keys();
            while(itrManage.hasNext())
            {
                String key = itrManage.next();
                // UISwitchStringToInt runs twice per key, once for the duplicate check and once
                // for the add. Both calls must give the same id for the no-duplicates rule to
                // hold.
                if(!getManagementMenus().contains(UjTools.UISwitchStringToInt(SettingsPrefs.getInstance().getManagement().getString(key))))
                    getManagementMenus().add(UjTools.UISwitchStringToInt(SettingsPrefs.getInstance().getManagement().getString(key)));
            }

            Iterator<String> itrMenu = SettingsPrefs.getInstance().getMenu().keys();
            // The user-center menu list is rebuilt on every call, without duplicates and in first-seen
            // order.
            getUserCenterMenus().clear();
            while (itrMenu.hasNext())
            {
                String key = itrMenu.next();
                if (!getUserCenterMenus().contains(UjTools.UISwitchStringToInt(SettingsPrefs.getInstance().getMenu().getString(key))))
                    getUserCenterMenus().add(UjTools.UISwitchStringToInt(SettingsPrefs.getInstance().getMenu().getString(key)));
            }

        }
        catch (JSONException e)
        {
            // The exception is only printed, so callers get no signal that loading stopped partway
            // through.
            e.printStackTrace();
        }
    }

    /**
     * Each check is a linear contains() over the live list and compares boxed Integer values by
     * equals().
     */
    public static ArrayList<Integer> getUserCenterMenus() { return userCenterMenus; }
    public static boolean isUserCenterMenu(int menuType) { return getUserCenterMenus().contains(menuType); }
    public static ArrayList<Integer> getPlatformOrder() { return platformOrder; }
    public static boolean isInPlatformOrder(int platform) { return getPlatformOrder().contains(platform); }
    public static ArrayList<Integer> getManagementMenus() { return managementMenus; }
    public static boolean isManagementMenu(int menuType) { return getManagementMenus().contains(menuType); }
    public static HashMap<Integer, String> getFanPageUrls() { return fanPageUrls; }
    public static boolean hasFanPageUrl(Integer key) {
        boolean result = false;
        try {
            // Together with the inner test, result is true only when the key maps to a non-null,
            // non-empty string. A missing key, a null value, or "" all return false.
            if (!(MarsDefines.fanPageUrls.containsKey(key) && MarsDefines.fanPageUrls.get(key) == null)) {
                if (MarsDefines.fanPageUrls.containsKey(key) && MarsDefines.fanPageUrls.get(key) != null) {
                    result = !MarsDefines.fanPageUrls.get(key).isEmpty();
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return result;
    }

	public static int schemaVersion = 2;

    /**
     * These ids are the keys of fanPageUrls, and MAX_FANPAGE_NUM equals the count of the three ids
     * 0 to 2.
     */
    public static class FANS_PAGE_PLATFORM
    {
        public static final int NAVERCAFE = 0;
        public static final int TWITTER = 1;
        public static final int FACEBOOK = 2;
        public static final int MAX_FANPAGE_NUM = 3;
    }

    public static class OS
    {
        public static final int OS_ANDROID = 1;
        public static final int OS_IOS = 2;
    }

	public static class PaySource
	{
		public static final int UNKNOWN = 0;
		public static final int ANDROID = 1;
		public static final int IOS =2;
		public static final int WINDOWS = 3;
		public static final int MAC = 4;
		public static final int STEAM = 5;
		public static final int ONESTORE = 6;
		public static final int BOT = 7;
		public static final int DMM_PC = 8;
		public static final int UBITUS_SWITCH = 9;
		public static final int UJ_PLATFORM = 10;
		public static final int DMM_GAME_STORE = 11;
		public static final int DMM_PC_R18 = 12;
		public static final int DMM_GAME_STORE_R18 = 13;
	}

    /**
     * MAX_PLATFORM_NUM is one more than the highest id listed, DmmAppStoreMobile at 26.
     * SPECIALCASE and TEST_ONE are negative, so they fall outside 0 to 26.
     */
    public static class Platform
    {
        public static final int MAX_PLATFORM_NUM = 27;
        public static final int SPECIALCASE = -1;
        public static final int TESTER = 0;
        public static final int FACEBOOK = 1;
        public static final int YAHOO = 2;
        public static final int GOOGLE = 3;
        public static final int GAMEBASE = 4;
        public static final int BAHAMUT = 5;
        public static final int TWITTER = 6;
        public static final int PLURK = 7;
        public static final int MSN = 8;
        public static final int ONECLICK = 9;
        public static final int PRIBEVAN = 10;
        public static final int UJACCOUNT = 11;
        public static final int XIAOMI = 12;
        public static final int MARS = 13;
        public static final int LINE = 14;
        public static final int BELUGA = 15;
        public static final int USERJOYBYFACEBOOK = 16;
        public static final int USERJOYBYGOOGLE = 17;
        public static final int TELEPHONEVERIFY = 18;
        public static final int MOBILEMAIL = 19;
        public static final int UBITUSNS = 20;
        public static final int GAMECENTER = 21;
        public static final int DMM = 22;
        public static final int APPLE = 23;
        public static final int ONE_STORE = 24;
        public static final int DmmGamePlayer = 25;
		public static final int DmmAppStoreMobile = 26;
		public static final int TEST_ONE = -126;
    }

    /**
     * These ids are what the user-center and management menu lists hold. MAX_USER_MENU_NUM is one
     * more than the highest id, CHANGE_ACCOUNT at 9.
     */
    public static class UserMenu
    {
        public static final int ACCOUNT_BINDING = 0;
        public static final int ACCOUNT_MANAGEMENT = 1;
        public static final int UJ_PLATFORM_NEWS = 2;
        public static final int FAN_PAGE = 3;
        public static final int CUSTOM_SERVICE = 4;
        public static final int FAQ_SERVICE = 5;
        public static final int CHANGE_PASSWORD = 6;
        public static final int MOBILE_PHONE_VERTIFY = 7;
        public static final int EMAIL_VERIFY = 8;
		public static final int CHANGE_ACCOUNT = 9;
        public static final int MAX_USER_MENU_NUM = 10;
    }
}
