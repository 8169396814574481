/*
 * Drives login flows through LoginMgr, MarsPlatform and the frames, then checks the messages sent
 * to the game. A message reads as "1@@@<code>@@@<payload>", and the fields inside the payload are
 * joined by "###". Most tests log in as a guest first. A local refusal shows as a toast and leaves
 * the game's message list empty.
 */
package com.pribevan.mars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.pribevan.mars.agreement.AgreementManager;
import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.common.SharedPrefs;
import com.pribevan.mars.core.common.utils.UjTools;
import com.pribevan.mars.platform.MarsPlatform;
import com.pribevan.mars.view.FrameManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Jobs 3, 4, 5, 16, 17: re-login, ID + password login, password change, nickname, user-rule gate. */
public class AccountLoginTest extends SdkTest {
    private static LoginMgr mgr() {
        return LoginMgr.Instance();
    }

    /** Asserts that the last toast is this string resource and that nothing reached the game. */
    private static void assertRefused(String toastName) {
        // Settles first so the toast and any stray message are in place before the check.
        settle();
        assertEquals(UjTools.GetStringResource(toastName), ShadowToast.getTextOfLatestToast());
        assertTrue(messages().toString(), messages().isEmpty());
    }

    /** Job 3: a stored account logs in again with a new session; a queued action runs instead of the reply. */
    @Test
    public void reloginWithStoredAccountRunsQueuedAction() {
        String[] first = loginAsGuest();
        mgr().LoginByHashAccountId();
        // The payload's field at index 1 is the session, so the relogin must produce a different
        // one from the guest login.
        String[] again = await("1@@@1@@@").split("@@@")[2].split("###");
        assertNotEquals(first[1], again[1]);
        assertEquals(again[1], mgr().GetLoginSession());

        // With no session, opening the news panel first triggers a login. The panel is queued and
        // runs after that login instead of the login reply going to the game.
        mgr().SetLoginSession("");                 // session gone: the news panel must log in first
        MarsPlatform.OpenNewsPanel();
        settle();
        assertEquals(LoginMgr.LoginState.LOGIN_SUCCESS, mgr().GetLoginState());
        assertEquals(LoginMgr.ActionAfterLogin.ACTION_NONE, mgr().GetActionAfterLogin());
        assertEquals(120, FrameManager.getInstance().getCurrentFrameId());
        assertFalse(messages().toString(), messages().toString().contains("1@@@1@@@"));
    }

    /** Job 4: format checks come first; a wrong password is refused; the right one logs in. */
    @Test
    public void playerIdPasswordLogin() {
        loginAsGuest();
        String id = mgr().GetPlayerID(), password = mgr().GetOneClickPassword();
        // The stored password passes the format check, so each refusal below comes only from the
        // argument that was changed.
        assertTrue(UjTools.CheckPasswordFormat(password));
        // An id that fails the account format is refused by a toast before anything is sent.
        mgr().LoginByPlayerIDWithPassword("ab", password);
        assertRefused("MailAPI_WrongAccountFormat");
        mgr().LoginByPlayerIDWithPassword(id, "12");
        assertRefused("PasswordFormatError");

        // A well-formed but wrong password reaches the server and comes back as the code-2 failure
        // reply.
        mgr().LoginByPlayerIDWithPassword(id, password + "x");
        assertEquals("1@@@2@@@42###71002", await("1@@@2@@@"));
        mgr().LoginByPlayerIDWithPassword(id, password);
        await("1@@@1@@@");
        assertEquals(id, mgr().GetPlayerID());
    }

    /** Job 5: change password through the call and through frame 119; wrong old password gives "6". */
    @Test
    public void changePassword() {
        // With the session cleared, the call is refused locally.
        mgr().SetLoginSession("");
        MarsPlatform.ModifyMarsPassword("whatever1", "newpass1");
        assertRefused("PleaseLoginFirst");

        loginAsGuest();
        String id = mgr().GetPlayerID(), old = mgr().GetOneClickPassword();
        MarsPlatform.ModifyMarsPassword("wrong999", "newpass1");
        // A wrong old password gives two messages, code 6 carrying the player id and then the
        // code-2 failure, and both are awaited in that order.
        assertEquals("1@@@6@@@" + id + "###71002", await("1@@@6@@@"));
        assertEquals("1@@@2@@@72###71002", await("1@@@2@@@"));
        MarsPlatform.ModifyMarsPassword(old, "newpass1");
        assertEquals("1@@@5@@@" + id, await("1@@@5@@@"));
        assertEquals("newpass1", mgr().GetOneClickPassword());

        MarsPlatform.OpenModifyPasswordPanel();
        settle();
        // Through the frame, "abc" fails the new-password format. Then a mismatched confirmation
        // is refused, and only a matching pair is sent.
        type("ipNewPwd", "abc");
        type("ipNewPwdConfirm", "abc");
        click("btnSend");
        assertRefused("NewPasswordFormatError");
        type("ipNewPwd", "framepw22");
        type("ipNewPwdConfirm", "framepw23");
        click("btnSend");
        assertRefused("PasswordConfirmError");
        type("ipNewPwdConfirm", "framepw22");
        click("btnSend");
        await("1@@@5@@@");
        // Logging in with the new frame password shows that the server took the change.
        mgr().LoginByPlayerIDWithPassword(id, "framepw22");
        await("1@@@1@@@");
    }

    /** Job 16: the nickname is sent while its flag asks for it, once; a refused name keeps the old one. */
    @Test
    public void nicknameIsSentOnceWhenRequested() {
        loginAsGuest();
        String id = mgr().GetPlayerID();
        mgr().RequestSetNickname();
        mgr().CheckRequestSetNickname(id, "Neko");
        until(() -> "Neko".equals(LoginMgr.Nickname));
        // Masking the switch flags with nicknameFlag gives the flag itself, so the flag bit is
        // set.
        assertEquals(MarsSettings.nicknameFlag, mgr().GetSwitchFlags() & MarsSettings.nicknameFlag);

        mgr().CheckRequestSetNickname(id, "Other");  // flag set: nothing is sent
        mgr().SetNickname(id, "");                   // refused by the server
        settle();
        assertEquals("Neko", LoginMgr.Nickname);
    }

    /** Job 17: with newer rules, login opens frame 115 and tells the game "19"; agreeing logs in. */
    @Test
    public void userRuleGateAndInfo() {
        AgreementManager.getInstance().setAgreementData(0L, 0L, "", "");    // as on a first start:
        SharedPrefs.getInstance().setLong("Mars_UserRule_UpdateTime", 0L);  // rules not fetched yet
        loginAsGuest();
        mgr().LoginByOneClickV2();
        // The rule reply holds four "###" fields, and the first must be a positive number.
        String[] rule = await("1@@@19@@@").split("@@@")[2].split("###");
        assertEquals(4, rule.length);
        assertTrue(Long.parseLong(rule[0]) > 0);
        assertEquals(115, FrameManager.getInstance().getCurrentFrameId());
        click("readme_ask_decline");                 // declined: no login, asked again next time
        assertFalse(FrameManager.getInstance().isShowing());
        assertFalse(messages().toString(), messages().toString().contains("1@@@1@@@"));
        mgr().LoginByOneClickV2();
        settle();
        assertEquals(115, FrameManager.getInstance().getCurrentFrameId());
        // The first agree answers the agreement page and the second answers the privacy page that
        // follows it. Only then does the login reply arrive.
        click("readme_ask_agree");                   // agreement page; privacy page follows
        click("readme_ask_agree");
        await("1@@@1@@@");

        mgr().LoginByOneClickV2();                   // rules seen: straight to login
        await("1@@@1@@@");
        MarsPlatform.RequestUserRuleInfo();          // cached until the rule data expires
        String info = await("1@@@26@@@");
        assertTrue(info, info.contains("userrule_en.html"));

        MarsPlatform.OpenReadmePanel(false, false, "", "");   // built with no page, asked for the rules later
        settle();
        // Opening another panel in between shows that the later readme call still opens frame 115.
        MarsPlatform.OpenFanPagePanel();
        settle();
        MarsPlatform.OpenReadmePanel(true, false, "", "");
        settle();
        assertEquals(115, FrameManager.getInstance().getCurrentFrameId());
        click("readme_ask_agree");
        await("1@@@1@@@");
    }

    /**
     * Polls through up to 30 settle rounds until the condition holds. It then asserts once more,
     * so a timeout fails the test.
     */
    static void until(java.util.function.BooleanSupplier done) {
        for (int i = 0; i < 30 && !done.getAsBoolean(); i++) {
            settle();
        }
        assertTrue(done.getAsBoolean());
    }
}
