/*
 * Maps a fan page type to its menu title string and its icon drawable name. Both lookups are
 * static, so a row can be labelled from its pageType alone.
 */
package com.pribevan.mars.view.adapter.model;

import com.pribevan.mars.MarsDefines;
import com.pribevan.mars.core.common.utils.UjTools;

/**
 * One entry of the fan page menu, keyed by fan page type (MarsDefines.FANS_PAGE_PLATFORM:
 * 0 NaverCafe, 1 Twitter, 2 Facebook). Types outside that range get "" for title and icon.
 */
public class FanPageMenuItem
{
    public int pageType;

    public FanPageMenuItem(int pageType)
    {
        this.pageType = pageType;
    }

    public static String getTitle(int pageType)
    {
        // The switch has no default, so any other type keeps this empty title.
        String result = "";
        switch(pageType)
        {
            case MarsDefines.FANS_PAGE_PLATFORM.NAVERCAFE:
                result = UjTools.GetStringResource("fanpage_navercafe");
                break;
            case MarsDefines.FANS_PAGE_PLATFORM.TWITTER:
                result = UjTools.GetStringResource("platform_text_twitter");
                break;
            case MarsDefines.FANS_PAGE_PLATFORM.FACEBOOK:
                result = UjTools.GetStringResource("platform_text_fb");
                break;
        }
        return result;
    }

    /**
     * Drawable name of the row icon: the platform icons PlatformBindItem uses, and butn_08_09 for
     * NaverCafe.
     */
    public static String getIconKey(int pageType)
    {
        // Unknown types fall through to this empty name.
        String result = "";
        switch(pageType)
        {
            case MarsDefines.FANS_PAGE_PLATFORM.NAVERCAFE:
                result = "butn_08_09";
                break;
            case MarsDefines.FANS_PAGE_PLATFORM.TWITTER:
                // The Twitter and Facebook rows reuse the same icon name as the platform binding
                // rows, so both menus show the same icon.
                result = PlatformBindItem.getIconKeyFor(MarsDefines.Platform.TWITTER);
                break;
            case MarsDefines.FANS_PAGE_PLATFORM.FACEBOOK:
                result = PlatformBindItem.getIconKeyFor(MarsDefines.Platform.FACEBOOK);
                break;
        }
        return result;
    }
}
