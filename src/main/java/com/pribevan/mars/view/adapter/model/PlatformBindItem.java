package com.pribevan.mars.view.adapter.model;

import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.common.utils.UjTools;

/**
 * Wraps one platform type id and maps it to string resource and icon keys. Any id without a case
 * gets "" from every lookup.
 */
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
    /**
     * The title comes from string resources. An id with no case here returns an empty title, never
     * null.
     */
    public String getTitle()
    {
        String result = "";
        // cases are platform type ids
        switch(m_PlatformType)
        {
            case 9:
                result = UjTools.GetStringResource("main_quick_login");
                break;
            case 1:
                result = UjTools.GetStringResource("platform_text_fb");
                break;
            case 3:
                result = UjTools.GetStringResource("platform_text_google");
            	break;
            case 6:
                result = UjTools.GetStringResource("platform_text_twitter");
            	break;
            case 18:
                result = UjTools.GetStringResource("title_phone_vertify");
                break;
            case 22:
                result = UjTools.GetStringResource("platform_text_dmm");
                break;
            case 21:
                result = UjTools.GetStringResource("platform_text_gamecenter");
                break;
        }
        return result;
    }
    /**
     * The bound state is read from LoginMgr on every call and is never cached in the item.
     */
    public boolean isBound()
    {
        return LoginMgr.Instance().IsBindPlatform(m_PlatformType);
    }
    /**
     * BindMenuItem returns the same unbind and bind keys.
     */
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
        String result = "";
        switch(platform)
        {
            case 1:
            	result = "butn_08_03";
                break;
            case 3:
            	result = "butn_08_01";
                break;
            case 6:
                result = "butn_08_04";
            	break;
            case 9:
                result = "butn_08_06";
                break;
            case 18:
                result = "butn_08_05";
                break;
            case 21:
                result = "butn_08_02";
                break;
            case 23:
                result = "butn_08_07";
                break;
            case 22:
                result = "butn_08_08";
                break;
        }
        return result;
    }
    /**
     * Gives the selected-state icon. Ids without a case get "".
     */
    public static String getSelectedIconKeyFor(int platform)
    {
        String result = "";
        switch(platform)
        {
            case 1:
            	result = "butn_15_04";
                break;
            case 3:
            	result = "butn_15_02";
                break;
            case 6:
                result = "butn_15_05";
            	break;
            case 18:
                result = "butn_15_06";
                break;
            case 21:
                result = "butn_15_03";
                break;
            case 23:
                result = "butn_15_07";
                break;
            case 22:
                result = "butn_19_08";
                break;
        }
        return result;
    }
}
