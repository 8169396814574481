/*
 * Wraps a login-platform id for one row of a platform binding list, giving its icon key,
 * selected-icon key, localized title and bound state. The instance icon getters delegate to the
 * static lookups, so other code can fetch icons by platform id without building an item. Every
 * lookup switches on the id and falls back to an empty string for a platform it does not list. The
 * bound state comes entirely from LoginMgr.
 */
package com.pribevan.mars.view.adapter.model;

import com.pribevan.mars.MarsDefines;
import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.common.utils.UjTools;

public class PlatformBindItem
{
    //*************************************************************************
    //var
    //*************************************************************************
    public int m_PlatformType;

    //*************************************************************************
    //function
    //*************************************************************************
    public PlatformBindItem(int platform)
    {
        // Not validated, so an unknown id only shows up as empty strings from the getters.
        m_PlatformType = platform;
    }
    public String getIconKey()
    {
        return getIconKeyFor(m_PlatformType);
    }
    public String getSelectedIconKey()
    {
        return getSelectedIconKeyFor(m_PlatformType);
    }
    public String getTitle()
    {
        String result = "";
        // cases are platform type ids
        switch(m_PlatformType)
        {
            // Seven platforms have titles here. APPLE has icon keys below but no title case, so
            // getTitle returns "" for it.
            case MarsDefines.Platform.ONECLICK:
                result = UjTools.GetStringResource("main_quick_login");
                break;
            case MarsDefines.Platform.FACEBOOK:
                result = UjTools.GetStringResource("platform_text_fb");
                break;
            case MarsDefines.Platform.GOOGLE:
                result = UjTools.GetStringResource("platform_text_google");
            	break;
            case MarsDefines.Platform.TWITTER:
                result = UjTools.GetStringResource("platform_text_twitter");
            	break;
            case MarsDefines.Platform.TELEPHONEVERIFY:
                // Uses the same "title_phone_vertify" resource as BindMenuItem's
                // MOBILE_PHONE_VERTIFY row, so both lists show the same wording.
                result = UjTools.GetStringResource("title_phone_vertify");
                break;
            case MarsDefines.Platform.DMM:
                result = UjTools.GetStringResource("platform_text_dmm");
                break;
            case MarsDefines.Platform.GAMECENTER:
                result = UjTools.GetStringResource("platform_text_gamecenter");
                break;
        }
        return result;
    }
    public boolean isBound()
    {
        // Nothing is cached: each call asks LoginMgr again, so a row reflects a bind or unbind as
        // soon as LoginMgr does.
        return LoginMgr.Instance().IsBindPlatform(m_PlatformType);
    }
    public String getUnbindKey()
    {
        return "butn_25_17";
    }
    public String getBindKey()
    {
        return "butn_25_19";
    }

    //*************************************************************************
    //Static function
    //*************************************************************************
    public static String getIconKeyFor(int platform)
    {
        // Covers eight platforms, including APPLE and ONECLICK. Any other id yields "".
        String result = "";
        switch(platform)
        {
            case MarsDefines.Platform.FACEBOOK:
            	result = "butn_08_03";
                break;
            case MarsDefines.Platform.GOOGLE:
            	result = "butn_08_01";
                break;
            case MarsDefines.Platform.TWITTER:
                result = "butn_08_04";
            	break;
            case MarsDefines.Platform.ONECLICK:
                result = "butn_08_06";
                break;
            case MarsDefines.Platform.TELEPHONEVERIFY:
                result = "butn_08_05";
                break;
            case MarsDefines.Platform.GAMECENTER:
                result = "butn_08_02";
                break;
            case MarsDefines.Platform.APPLE:
                result = "butn_08_07";
                break;
            case MarsDefines.Platform.DMM:
                result = "butn_08_08";
                break;
        }
        return result;
    }
    public static String getSelectedIconKeyFor(int platform)
    {
        // ONECLICK has no case here, so getSelectedIconKeyFor(ONECLICK) is "" even though
        // getIconKeyFor gives it "butn_08_06". DMM's selected key comes from the butn_19 series,
        // not butn_15.
        String result = "";
        switch(platform)
        {
            case MarsDefines.Platform.FACEBOOK:
            	result = "butn_15_04";
                break;
            case MarsDefines.Platform.GOOGLE:
            	result = "butn_15_02";
                break;
            case MarsDefines.Platform.TWITTER:
                result = "butn_15_05";
            	break;
            case MarsDefines.Platform.TELEPHONEVERIFY:
                result = "butn_15_06";
                break;
            case MarsDefines.Platform.GAMECENTER:
                result = "butn_15_03";
                break;
            case MarsDefines.Platform.APPLE:
                result = "butn_15_07";
                break;
            case MarsDefines.Platform.DMM:
                result = "butn_19_08";
                break;
        }
        return result;
    }
}
