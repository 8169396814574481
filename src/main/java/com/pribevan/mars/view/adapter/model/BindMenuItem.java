package com.pribevan.mars.view.adapter.model;

import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.common.SharedPrefs;
import com.pribevan.mars.core.common.utils.UjTools;
import com.pribevan.mars.platform.MailVerifyPlatform;
import com.pribevan.mars.platform.TelephoneVerifyPlatform;

/**
 * One entry of the bind menu, keyed by menu type 0 to 9. Each type has its own button key and
 * title. Types outside that range get "" for both.
 */
public class BindMenuItem
{
    //*************************************************************************
    //var
    //*************************************************************************
    public int m_MenuType;
    /**
     * Starts unchecked. This class never changes it.
     */
    public boolean checked = false;
    //*************************************************************************
    //function
    //*************************************************************************
    public BindMenuItem(int MenuType)
    {
    	m_MenuType = MenuType;
    }
    public String getButtonKey()
    {
        String result = "";
        switch(m_MenuType)
        {
        case 0:
            result = "butn_16_01";
            break;
        case 1:
        	result = "butn_16_02";
            break;
        case 2:
            result = "butn_16_04";
            break;
        case 3:
            result = "butn_25_12";
            break;
        case 4:
            result = "butn_16_05";
            break;
        case 5:
            result = "butn_16_09";
            break;
        case 6:
            result = "butn_16_06";
            break;
        case 7:
            result = "butn_16_07";
            break;
        case 8:
            result = "butn_25_20";
            break;
        case 9:
            result = "butn_16_03";
            break;
        }
        return result;
    }
    public String getTitle()
    {
        String result = "";
        switch(m_MenuType)
        {
        case 0:
            result = UjTools.GetStringResource("title_bind_account");
            break;
        case 1:
        	result = UjTools.GetStringResource("title_acc_profile");
            break;
        case 2:
            result = UjTools.GetStringResource("title_news");
            break;
        case 3:
            result = UjTools.GetStringResource("title_fan_page");
            break;
        case 4:
            result = UjTools.GetStringResource("title_custom_service");
            break;
        case 5:
            result = UjTools.GetStringResource("title_question_and_answer");
            break;
        case 6:
            result = UjTools.GetStringResource("title_change_pwd");
            break;
        case 7:
            result = UjTools.GetStringResource("title_phone_vertify");
            break;
        case 8:
            result = UjTools.GetStringResource("title_email_verify");
            break;
        case 9:
            result = UjTools.GetStringResource("main_changeaccount");
            break;
        }
        return result;
    }

    /**
     * Only types 0, 7 and 8 can report bound. Every other type always returns false.
     */
    public boolean isBound()
    {
        boolean result = false;

        boolean bAnonymous;

        switch(m_MenuType)
        {
        case 0:
        	// Type 0 counts as bound as soon as any platform is bound.
        	result = LoginMgr.Instance().IsBindAnyPlatform();
            break;
        case 7:
            // In the NOT_LOGIN state the phone bind status comes from the flag stored in
            // SharedPrefs, which is false if it was never written. In any other state
            // TelephoneVerifyPlatform is asked.
            bAnonymous = LoginMgr.Instance().GetLoginState().equals(LoginMgr.LoginState.NOT_LOGIN);
            if(bAnonymous)
            {
                result = SharedPrefs.getInstance().getBoolean("TelephoneVerifyStoreBindStatus", false);
            }
            else
            {
                result = TelephoneVerifyPlatform.Instance().IsBind();
            }
            break;
        case 8:
            // Same split as type 7, using the stored MailVerifyStatus flag or MailVerifyPlatform.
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
        return "butn_25_17";
    }
    public String getBindKey()
    {
        return "butn_25_19";
    }
}
