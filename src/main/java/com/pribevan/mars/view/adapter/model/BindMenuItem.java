/*
 * Turns a user-menu type id into what one menu row needs: a button image key, a localized title
 * and whether the row counts as bound. The type is fixed at construction, and each getter switches
 * on it. An id with no matching case gets an empty key, an empty title and false. isBound asks
 * LoginMgr for the binding row. For the phone and e-mail verify rows it reads a locally stored
 * flag when nobody is logged in, and asks the matching verify platform otherwise.
 */
package com.pribevan.mars.view.adapter.model;

import com.pribevan.mars.MarsDefines;
import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.common.SharedPrefs;
import com.pribevan.mars.core.common.utils.UjTools;
import com.pribevan.mars.platform.MailVerifyPlatform;
import com.pribevan.mars.platform.TelephoneVerifyPlatform;

public class BindMenuItem
{
    //*************************************************************************
    //var
    //*************************************************************************
    public int m_MenuType;
    /**
     * Starts false, and no method in this class reads or changes it, so any meaning it has comes
     * from the code that holds the item.
     */
    public boolean checked = false;
    //*************************************************************************
    //function
    //*************************************************************************
    public BindMenuItem(int menuType)
    {
    	// Stored without any check against the UserMenu ids, so an unknown id gives a row that is
    	// blank and unbound rather than an error.
    	m_MenuType = menuType;
    }
    public String getButtonKey()
    {
        // Stays "" when m_MenuType matches none of the ten cases below, and callers get that empty
        // key back unchanged.
        String result = "";
        switch(m_MenuType)
        {
        case MarsDefines.UserMenu.ACCOUNT_BINDING:
            result = "butn_16_01";
            break;
        case MarsDefines.UserMenu.ACCOUNT_MANAGEMENT:
        	result = "butn_16_02";
            break;
        case MarsDefines.UserMenu.UJ_PLATFORM_NEWS:
            result = "butn_16_04";
            break;
        case MarsDefines.UserMenu.FAN_PAGE:
            result = "butn_25_12";
            break;
        case MarsDefines.UserMenu.CUSTOM_SERVICE:
            result = "butn_16_05";
            break;
        case MarsDefines.UserMenu.FAQ_SERVICE:
            result = "butn_16_09";
            break;
        case MarsDefines.UserMenu.CHANGE_PASSWORD:
            result = "butn_16_06";
            break;
        case MarsDefines.UserMenu.MOBILE_PHONE_VERTIFY:
            result = "butn_16_07";
            break;
        case MarsDefines.UserMenu.EMAIL_VERIFY:
            result = "butn_25_20";
            break;
        case MarsDefines.UserMenu.CHANGE_ACCOUNT:
            result = "butn_16_03";
            break;
        }
        return result;
    }
    public String getTitle()
    {
        // Titles come from UjTools.GetStringResource by resource name. The names must exist in the
        // app's string resources, and CHANGE_ACCOUNT borrows the "main_changeaccount" string
        // instead of a title_ entry.
        String result = "";
        switch(m_MenuType)
        {
        case MarsDefines.UserMenu.ACCOUNT_BINDING:
            result = UjTools.GetStringResource("title_bind_account");
            break;
        case MarsDefines.UserMenu.ACCOUNT_MANAGEMENT:
        	result = UjTools.GetStringResource("title_acc_profile");
            break;
        case MarsDefines.UserMenu.UJ_PLATFORM_NEWS:
            result = UjTools.GetStringResource("title_news");
            break;
        case MarsDefines.UserMenu.FAN_PAGE:
            result = UjTools.GetStringResource("title_fan_page");
            break;
        case MarsDefines.UserMenu.CUSTOM_SERVICE:
            result = UjTools.GetStringResource("title_custom_service");
            break;
        case MarsDefines.UserMenu.FAQ_SERVICE:
            result = UjTools.GetStringResource("title_question_and_answer");
            break;
        case MarsDefines.UserMenu.CHANGE_PASSWORD:
            result = UjTools.GetStringResource("title_change_pwd");
            break;
        case MarsDefines.UserMenu.MOBILE_PHONE_VERTIFY:
            result = UjTools.GetStringResource("title_phone_vertify");
            break;
        case MarsDefines.UserMenu.EMAIL_VERIFY:
            result = UjTools.GetStringResource("title_email_verify");
            break;
        case MarsDefines.UserMenu.CHANGE_ACCOUNT:
            result = UjTools.GetStringResource("main_changeaccount");
            break;
        }
        return result;
    }

    /**
     * Only ACCOUNT_BINDING and the phone and e-mail verify types can report bound; others never.
     */
    public boolean isBound()
    {
        boolean result = false;

        // Assigned separately inside each verify case and never read by the other cases.
        boolean bAnonymous;

        switch(m_MenuType)
        {
        case MarsDefines.UserMenu.ACCOUNT_BINDING:
        	// ACCOUNT_BINDING counts as bound as soon as any platform is bound.
        	result = LoginMgr.Instance().IsBindAnyPlatform();
            break;
        case MarsDefines.UserMenu.MOBILE_PHONE_VERTIFY:
            // Only the NOT_LOGIN state takes the stored-flag path; any other login state asks
            // TelephoneVerifyPlatform directly.
            bAnonymous = LoginMgr.Instance().GetLoginState().equals(LoginMgr.LoginState.NOT_LOGIN);
            if(bAnonymous)
            {
                // Reads false when the key has never been written, so an anonymous user with no
                // stored flag shows as not verified.
                result = SharedPrefs.getInstance().getBoolean("TelephoneVerifyStoreBindStatus", false);
            }
            else
            {
                result = TelephoneVerifyPlatform.Instance().IsBind();
            }
            break;
        case MarsDefines.UserMenu.EMAIL_VERIFY:
            // As for the phone type, with the stored MailVerifyStatus flag or MailVerifyPlatform.
            bAnonymous = LoginMgr.Instance().GetLoginState().equals(LoginMgr.LoginState.NOT_LOGIN);
            if(bAnonymous)
            {
                result = SharedPrefs.getInstance().getBoolean("MailVerifyStatus", false);
            }
            else
            {
                result = MailVerifyPlatform.Instance().IsBind();
            }
            break;
        }
        return result;
    }
    public String getUnbindKey()
    {
        // Same key for every menu type, and the same string PlatformBindItem.getUnbindKey returns,
        // so both lists share the unbind button image.
        return "butn_25_17";
    }
    public String getBindKey()
    {
        // Constant for every type and shared with PlatformBindItem.getBindKey.
        return "butn_25_19";
    }
}
