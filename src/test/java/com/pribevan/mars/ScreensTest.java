package com.pribevan.mars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.common.utils.UjTools;
import com.pribevan.mars.platform.MarsPlatform;
import com.pribevan.mars.view.FrameManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The account screens as a player uses them (PLAN §3 screens; analysis/view.md §6 flows 1-10). */
public class ScreensTest extends SdkTest {
    /** LoginMgr keeps the last test's account in memory while Robolectric clears the stored agreement. */
    @Before
    public void forgetLogin() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        LoginMgr.Instance().ClearMarsInfoForLogin();
    }

    @After
    public void closeFrames() {
        FrameManager.getInstance().sendFrameMessage(0, (String[]) null);
        settle();
        System.out.println("AFTER frames " + FrameManager.getInstance().isShowing() + " wait " + org.robolectric.shadows.ShadowDialog.getShownDialogs().size());
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) System.out.println("AFTER " + d + " " + d.isShowing() + " " + d.getWindow().getDecorView());
        try { java.lang.reflect.Field f = android.view.WindowManagerGlobal.class.getDeclaredField("mViews"); f.setAccessible(true);
        System.out.println("AFTER WMG " + f.get(android.view.WindowManagerGlobal.getInstance())); } catch (Exception e) { e.printStackTrace(); }
    }

    /** 109 -> guest row -> 110 with the new account -> start game: login result, screens closed. */
    @Test
    public void loginScreenGuestLoginShowsNewAccount() {
        MarsPlatform.OpenLoginAccountPanel();
        settle();
        shows(109, "view_login_main");
        clickRow(0); // the guest icon; the big button is Google while Google is in the platform order
        await("1@@@");
        shows(110, "view_account_info");
        assertEquals(LoginMgr.Instance().GetPlayerID(), text("textAccountValue"));
        assertTrue(text("textPwdValue").length() > 0);
        assertEquals(text("textPwdValue"), LoginMgr.Instance().GetOneClickPassword());
        click("btnStartGame");
        assertEquals(LoginMgr.Instance().GetLoginSession(), await("1@@@1@@@").split("###")[1]);
        await("1@@@14@@@");
        assertFalse(FrameManager.getInstance().isShowing());
    }

    /** 114: format check, wrong password, then the right one logs in and closes the screens. */
    @Test
    public void idPasswordScreenLogsIn() {
        loginAsGuest();
        FrameManager.getInstance().sendFrameMessage(0, (String[]) null); // the new account's 110
        String id = LoginMgr.Instance().GetPlayerID(), password = LoginMgr.Instance().GetOneClickPassword();
        LoginMgr.Instance().ClearMarsInfoForLogin();
        MarsPlatform.OpenLoginPasswordPanel();
        settle();
        shows(114, "view_account_login");
        type("ipAccount", "x");
        type("ipPwd", password);
        click("btnSend");
        assertEquals(UjTools.GetStringResource("MailAPI_WrongAccountFormat"), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        type("ipAccount", id);
        type("ipPwd", password + "9");
        click("btnSend");
        settle();
        System.out.println("WRONG " + messages());
        shows(114, "view_account_login");
        type("ipPwd", password);
        click("btnSend");
        await("1@@@1@@@");
        assertEquals(id, LoginMgr.Instance().GetPlayerID());
        assertFalse(FrameManager.getInstance().isShowing());
    }

    /** 111 and its menus: bind 122, profile 121 and its rows 119/123/127, each back to where it came from; close. */
    @Test
    public void userCenterMenusLeadToTheirScreens() {
        loginAsGuest();
        MarsPlatform.OpenUserCenterPanel();
        settle();
        shows(111, "view_user_center");
        assertEquals(LoginMgr.Instance().GetPlayerID(), text("textAccountValue"));
        clickRow("title_bind_account");
        shows(122, "view_account_binding");
        click("btnTitleBarBack");
        shows(111, "view_user_center");
        clickRow("title_acc_profile");
        shows(121, "view_account_management");
        String[][] rows = {{"title_change_pwd", "119", "view_change_pwd"},
                {"title_phone_vertify", "123", "view_mobile_phone_vertify"}, {"title_email_verify", "127", "view_email_verify"}};
        for (String[] row : rows) {
            clickRow(row[0]);
            shows(Integer.parseInt(row[1]), row[2]);
            click("btnTitleBarBack");
            shows(121, "view_account_management");
        }
        click("btnTitleBarClose");
        await("1@@@14@@@");
        assertFalse(FrameManager.getInstance().isShowing());
        assertFalse(FrameManager.getInstance().hasPreviousFrame());
    }

    private void shows(int frameId, String layout) {
        assertEquals(frameId, FrameManager.getInstance().getCurrentFrameId());
        assertNotNull(layout + " not shown", view(layout));
    }

    private String text(String idName) {
        return ((TextView) view(idName)).getText().toString();
    }

    private void clickRow(Object row) {
        RecyclerView list = (RecyclerView) view("list_menu");
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(activity.getResources().getIdentifier("textItemName", "id", activity.getPackageName()));
            if (row.equals(i) || row instanceof String && UjTools.GetStringResource((String) row).equals(name.getText().toString())) {
                list.getChildAt(i).performClick();
                settle();
                return;
            }
        }
        throw new AssertionError("no row " + row);
    }
}
