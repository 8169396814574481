/*
 * Drives the account screens through their views as a player would. The current screen is checked
 * through FrameManager's frame id together with its layout root, and screens are reached by
 * clicks, typing and clickRow from SdkTest. The tests also cover back navigation through
 * FrameManager's history: which screens add an entry, how back walks it, and how a user center
 * opened for login rebuilds destroyed screens. A login ends with the login reply and "1@@@14@@@",
 * after which no frame may be showing.
 */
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

import org.junit.Test;

/** The account screens as a player uses them (PLAN §3 screens; analysis/view.md §6 flows 1-10). */
public class ScreensTest extends SdkTest {
    /** 109 -> guest row -> 110 with the new account -> start game: login result, screens closed. */
    @Test
    public void loginScreenGuestLoginShowsNewAccount() {
        MarsPlatform.OpenLoginAccountPanel();
        settle();
        shows(109, "view_login_main");
        // Row 0 is picked by position, not by name.
        clickRow(0); // the guest icon; the big button is Google while Google is in the platform order
        // The guest account is created over the network, so this polls up to 10 settle rounds for
        // frame 110.
        for (int i = 0; i < 10 && FrameManager.getInstance().getCurrentFrameId() != 110; i++) settle();
        shows(110, "view_account_info");
        assertEquals(LoginMgr.Instance().GetPlayerID(), text("textAccountValue"));
        assertTrue(text("textPwdValue").length() > 0);
        assertEquals(text("textPwdValue"), LoginMgr.Instance().GetOneClickPassword());
        click("btnStartGame");
        // The login reply's arguments are split on "###"; the second one must equal the session
        // LoginMgr now holds.
        assertEquals(LoginMgr.Instance().GetLoginSession(), await("1@@@1@@@").split("###")[1]);
        await("1@@@14@@@");
        assertFalse(FrameManager.getInstance().isShowing());
    }

    /** 114: format check, wrong password, then the right one logs in and closes the screens. */
    @Test
    public void idPasswordScreenLogsIn() {
        loginAsGuest();
        String id = LoginMgr.Instance().GetPlayerID(), password = LoginMgr.Instance().GetOneClickPassword();
        // The guest is remembered and then cleared, so the password screen must log in again with
        // only the id and password.
        LoginMgr.Instance().ClearMarsInfoForLogin();
        MarsPlatform.OpenLoginPasswordPanel();
        settle();
        shows(114, "view_account_login");
        type("ipAccount", "x");
        type("ipPwd", password);
        click("btnSend");
        // The id "x" fails the format check before any request, which shows only as a toast.
        assertEquals(UjTools.GetStringResource("MailAPI_WrongAccountFormat"), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        type("ipAccount", id);
        type("ipPwd", password + "9");
        click("btnSend");
        settle();
        // A wrong password leaves the screen on 114, with nothing sent to the game.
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
        // Each row holds a string resource, a frame id and a layout name; back must return to 121
        // after each one.
        String[][] rows = {{"title_change_pwd", "119", "view_change_pwd"},
                {"title_phone_vertify", "123", "view_mobile_phone_vertify"}, {"title_email_verify", "127", "view_email_verify"}};
        for (String[] row : rows) {
            clickRow(row[0]);
            shows(Integer.parseInt(row[1]), row[2]);
            click("btnTitleBarBack");
            shows(121, "view_account_management");
        }
        RecyclerView list = (RecyclerView) view("list_menu");
        RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(0); // change password: no link status
        ((RecyclerView.Adapter) list.getAdapter()).bindViewHolder(first, 1);   // the row recycled for phone verification
        assertEquals(View.VISIBLE, first.itemView.findViewById(activity.getResources()
                .getIdentifier("imgLinkStatus", "id", activity.getPackageName())).getVisibility());
        clickRow("main_changeaccount");
        shows(109, "view_login_main");
        // The change-account menu reuses the login screen 109, and its title bar shows the menu's
        // text.
        assertEquals(UjTools.GetStringResource("main_changeaccount"), text("textTitleBar"));
        click("btnSwitchAccount");
        shows(114, "view_account_login");
        click("btnTitleBarClose");
        // Closing the login screen sends "1@@@14@@@" and leaves no history behind.
        await("1@@@14@@@");
        assertFalse(FrameManager.getInstance().isShowing());
        assertFalse(FrameManager.getInstance().hasPreviousFrame());
    }

    /** The ids the panels pass build their screens; the title back returns through them in order. */
    @Test
    public void panelsOpenTheirScreensAndBackReturnsInOrder() {
        loginAsGuest();
        MarsPlatform.OpenPlatformBindingPanel();
        settle();
        shows(122, "view_account_binding");
        // A panel opened with no history shows no back button.
        assertNull(view("btnTitleBarBack"));
        MarsPlatform.OpenModifyPasswordPanel();
        settle();
        shows(119, "view_change_pwd");
        assertEquals(LoginMgr.Instance().GetPlayerID(), text("textAccountValue"));
        MarsPlatform.OpenModifyPasswordPanel(); // the shown screen again: rebuilt, no history entry
        settle();
        MarsPlatform.OpenFanPagePanel();
        settle();
        shows(124, "view_fanpage");
        MarsPlatform.OpenTelephoneVertifyPanel();
        settle();
        shows(123, "view_mobile_phone_vertify");
        // 119 comes back only once, because opening it a second time added no entry.
        int[] back = {124, 119, 122};
        for (int frame : back) {
            click("btnTitleBarBack");
            assertEquals(frame, FrameManager.getInstance().getCurrentFrameId());
        }
        assertFalse(FrameManager.getInstance().hasPreviousFrame());
        assertNull(view("btnTitleBarBack"));

        // the user center as a login opens it destroys the screens of the history: back rebuilds one and leaves it
        MarsPlatform.OpenModifyPasswordPanel();
        settle();
        // Frame 111 opened this way drops the screens kept in history.
        FrameManager.getInstance().showFrameOnUi(111, false, true, false, null);
        settle();
        FrameManager.getInstance().returnToPreviousFrame();
        settle();
        // Back still reaches 122 by rebuilding it, and the history ends there.
        shows(122, "view_account_binding");
        assertFalse(FrameManager.getInstance().hasPreviousFrame());
    }

    /**
     * Checks the frame id and that the layout's root view is shown, since a matching id alone does
     * not prove the screen was built.
     */
    private void shows(int frameId, String layout) {
        assertEquals(frameId, FrameManager.getInstance().getCurrentFrameId());
        assertNotNull(layout + " not shown", view(layout));
    }

    private String text(String idName) {
        return ((TextView) view(idName)).getText().toString();
    }
}
