/*
 * Tests phone binding and phone login, mail verification and mail accounts against the SDK's
 * backend. Codes are "sent" by the backend printing a line to standard out. Tap copies every
 * println into the static log, and code() reads the newest code for a number or address back from
 * it. Numbers and addresses are random, so the log can grow over the whole run without old lines
 * being matched.
 */
package com.pribevan.mars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;
import android.widget.TextView;

import com.pribevan.mars.TelephoneVerify.TelephoneVerify;
import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.common.SharedPrefs;
import com.pribevan.mars.platform.MailVerifyPlatform;
import com.pribevan.mars.platform.MarsPlatform;
import com.pribevan.mars.platform.MobileMailPlatform;
import com.pribevan.mars.platform.TelephoneLoginPlatform;
import com.pribevan.mars.platform.TelephoneVerifyPlatform;
import com.pribevan.mars.unity.UnityPlugin;
import com.pribevan.mars.view.FrameManager;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;

import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Jobs 12-15: phone verification (frame 123), phone login, e-mail verification (frame 127), mobile-mail account. */
public class VerifyTest extends SdkTest {
    /**
     * Static, so it keeps growing across tests; StringBuffer's appends are synchronized.
     */
    private static final StringBuffer log = new StringBuffer();
    private static final Random random = new Random();

    /** Keeps what the stand-in prints, where it "sends" its SMS and mail; each test is a new player on a new device. */
    @Before
    public void readStandInLogOnNewDevice() throws Exception {
        // Tap is installed only once; wrapping System.out again in later tests would log every
        // line twice.
        if (!(System.out instanceof Tap)) System.setOut(new Tap(System.out));
        SharedPrefs.getInstance().setString("Mars_DeviceId", "");
    }

    /**
     * Only println(String) is captured; print and the other println overloads bypass the log.
     */
    private static final class Tap extends PrintStream {
        Tap(PrintStream out) {
            super(out, true);
        }

        @Override
        public void println(String line) {
            log.append(line).append('\n');
            super.println(line);
        }
    }

    /** The last verify code the stand-in sent to this phone number or mail address. */
    static String code(String to) {
        Matcher m = Pattern.compile("to " + Pattern.quote(to) + " \\(.*verify code (?:[A-Z]+-)?(\\d+)").matcher(log);
        String code = null;
        while (m.find()) code = m.group(1);
        return code;
    }

    private static String wrong(String code) {
        // Always differs from the real code; it fails with an exception if code is null.
        return code.equals("000000") ? "111111" : "000000";
    }

    /** A Taiwan mobile number nobody has used: +8869 and 8 digits. */
    static String phone() {
        // 10000000 + nextInt(90000000) lies in 10000000..99999999, so the number always has eight
        // digits, e.g. +88691234567.
        return "+8869" + (10000000 + random.nextInt(90000000));
    }

    private static TelephoneVerifyPlatform phoneVerify() {
        return TelephoneVerifyPlatform.Instance();
    }

    private static String phoneStatus() {
        // Cleared first so await returns this status and not one sent earlier in the test.
        UnityPlayer.messages.clear();
        phoneVerify().GetTelephoneVerifyStatus();
        return await("7@@@1@@@");
    }

    /** Job 12: status, bind on frame 123 with the SMS code (the number typed with its leading 0). */
    @Test
    public void phoneBindOnFrame() {
        loginAsGuest();
        assertTrue(phoneStatus().startsWith("7@@@1@@@0###"));
        MarsPlatform.OpenTelephoneVertifyPanel();
        settle();
        assertEquals(123, FrameManager.getInstance().getCurrentFrameId());
        assertEquals("Taiwan(+886)", ((Spinner) view("spinner_Areacode")).getSelectedItem());
        String number = phone();
        type("ipPhoneNumber", "0" + number.substring(4));          // typed with the leading 0: +88609 -> +8869
        click("btnGetVertifyCode");
        await("7@@@4@@@0");
        assertTrue(view("btnPhoneVerfiySend").isEnabled());
        type("ipVerifyCode", code(number));
        click("btnPhoneVerfiySend");
        assertEquals("7@@@2@@@1", await("7@@@2@@@"));
        assertTrue(phoneVerify().IsBind());
        // Once a number is bound, starting another bind is refused with 4.
        assertEquals(4, phoneVerify().StartTelephoneBind(phone()));
        assertEquals(8, phoneVerify().RequestTelephoneVerifyPass());  // the pass of the bind still holds
        assertEquals(8, phoneVerify().DoTelephoneVerifyPass("123456"));
    }

    /** Job 12 rules: number format, no code yet, code running, wrong codes until the lock. */
    @Test
    public void phoneNumberRulesAndLockAfterWrongCodes() {
        loginAsGuest();
        phoneStatus();
        // Each of these fails the number check with 2 before anything is sent.
        assertEquals(2, phoneVerify().StartTelephoneBind(""));
        assertEquals(2, phoneVerify().StartTelephoneBind("0912345678"));     // no area code
        assertEquals(2, phoneVerify().StartTelephoneBind("+886812345678"));  // +886 mobiles start with 9
        assertEquals(2, phoneVerify().StartTelephoneBind("+88691234567"));   // one digit short
        // 3 means no code has been asked for yet.
        assertEquals(3, phoneVerify().DoTelephoneBind("123456"));            // no code asked for
        String number = phone();
        assertEquals(0, phoneVerify().StartTelephoneBind(number));
        await("7@@@4@@@0");
        // While the code for number is still running, any further start gets 6.
        assertEquals(6, phoneVerify().StartTelephoneBind(phone()));
        assertEquals(6, phoneVerify().StartTelephoneBind("01020105678"));   // only the leading 010 becomes +8210
        // Each wrong code reports 7@@@2@@@0 and then a fresh status. After the first try 4 remain,
        // so the fifth wrong code uses them up and locks the bind.
        for (int i = 1; i <= 5; i++) {
            UnityPlayer.messages.clear();
            assertEquals(0, phoneVerify().DoTelephoneBind(wrong(code(number))));
            assertEquals("7@@@2@@@0", await("7@@@2@@@"));
            await("7@@@1@@@");
            if (i == 1) assertEquals(4, phoneVerify().GetBindCodeRemainingCount());
        }
        assertTrue(phoneVerify().GetBindFailTime() > 0);
        assertEquals(3, phoneVerify().DoTelephoneBind(code(number)));         // the code died with the lock
        phoneVerify().StartTelephoneBind(number);
        // A start while locked reports 7@@@4@@@1 instead of sending a code.
        assertEquals("7@@@4@@@1", await("7@@@4@@@"));
        assertTrue(!phoneVerify().IsBind());
    }

    /**
     * Area codes: the settings' switch has the phone row of the account menu ask the server (83); 123 shows its list.
     * The server sent no fix list, so the built-in one fixes the number.
     */
    @Test
    public void areaCodesFromServer() throws Exception {
        // TelephoneVerify keeps its area-code list in a static instance; clearing it by reflection
        // forces a new one that fetches the list again.
        Field instance = TelephoneVerify.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);                       // no list left by an earlier test
        backend.areaCodeHotFix = true;
        try {
            // A new plugin restarts the SDK so it reads settings that now include the area-code
            // switch. The 1@@@22 message marks that start.
            new UnityPlugin(activity, null);
            await("1@@@22");
            loginAsGuest();
            MarsPlatform.OpenUserCenterPanel();
            settle();
            clickRow("title_acc_profile");
            clickRow("title_phone_vertify");
            // Settles at most 100 times until the server's area codes have arrived.
            for (int i = 0; i < 100 && TelephoneVerify.Instance().GetTmpAreaCode() == null; i++) settle();
            Thread.sleep(2100);                             // the wait dialog closes 2 s after the list came (a timer)
            settle();
            Spinner spinner = (Spinner) view("spinner_Areacode");
            List<Object> codes = new ArrayList<>();
            for (int i = 0; i < spinner.getCount(); i++) codes.add(spinner.getItemAtPosition(i));
            assertTrue(codes.toString(), codes.contains("Japan(+81)"));   // the server's list, not the built-in one
            String number = phone();
            // Typed with the 0 after +886; the built-in rules turn +8860… into +8869…, so the code
            // is found under number.
            assertEquals(0, phoneVerify().StartTelephoneBind("+8860" + number.substring(4)));  // no fix list came: built-in rules
            await("7@@@4@@@0");
            assertTrue(code(number) != null);
        } finally {
            // Reset in finally so a failure here cannot leave later tests with the server list.
            backend.areaCodeHotFix = false;
        }
    }

    /** Jobs 13 and 12: captcha, SMS code, login (then the job-3 re-login); pass check on the number; the number is taken. */
    @Test
    public void phoneLoginThenNumberIsTaken() {
        List<String> events = new ArrayList<>();
        String number = phone();
        TelephoneLoginPlatform login = TelephoneLoginPlatform.Instance();
        // RequestSendMessage must cope with a null Callback.
        TelephoneLoginPlatform.Callback = null;                        // a Unity game sets no Callback
        login.RequestSendMessage("", phone());
        // The proxy records the name of each callback method in call order; its return value from
        // add is not used by the SDK here.
        TelephoneLoginPlatform.Callback = (TelephoneLoginPlatform.MessageProcess) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class[]{TelephoneLoginPlatform.MessageProcess.class},
                (proxy, method, args) -> events.add(method.getName()));
        try {
            login.StartTelephoneLogin();
            // The robot code to type is the third field of the 11@@@1@@@ message.
            String robot = await("11@@@1@@@").split("@@@")[2];
            login.RequestSendMessage(robot + "1", number);
            login.RequestSendMessage(robot, "+886812345678");
            // With an expiry of 0, the verify that follows reports a timeout.
            login.SetVerifyCodeExpiry(0);
            login.VerifyMessage("123456");
            assertEquals(List.of("doTLEventVerifyRobotCodeNotMatch", "doTLEventTelephoneNumberFormatIncorrect",
                    "doTLEventVerifyCodeTimeout"), events);
            login.RequestSendMessage(robot, number);
            assertEquals("11@@@2@@@1", await("11@@@2@@@"));
            login.VerifyMessage(wrong(code(number)));
            assertEquals("11@@@3@@@0", await("11@@@3@@@"));
            login.VerifyMessage(code(number));
            assertEquals("11@@@3@@@1", await("11@@@3@@@"));
            await("1@@@1@@@");
        } finally {
            // Callback is static, so it is reset even if an assertion failed.
            TelephoneLoginPlatform.Callback = null;
        }
        String phonePlayer = LoginMgr.Instance().GetPlayerID();
        assertTrue(phoneStatus().startsWith("7@@@1@@@1###"));     // bound to the number, no pass yet
        // Checking a pass before asking for one gives 3; asking gives 0, and asking again while
        // that code runs gives 6.
        assertEquals(3, phoneVerify().DoTelephoneVerifyPass("123456"));
        assertEquals(0, phoneVerify().RequestTelephoneVerifyPass());
        await("7@@@4@@@0");
        assertEquals(6, phoneVerify().RequestTelephoneVerifyPass());
        String bound = TelephoneVerify.Instance().GetBoundPhoneNumber();
        assertEquals(number, bound);
        phoneVerify().DoTelephoneVerifyPass(wrong(code(number)));
        assertEquals("7@@@3@@@0", await("7@@@3@@@"));
        assertEquals(0, phoneVerify().DoTelephoneVerifyPass(code(number)));
        assertEquals("7@@@3@@@1", await("7@@@3@@@"));
        // After a good pass, asking again gives 8.
        assertEquals(8, phoneVerify().RequestTelephoneVerifyPass());

        LoginMgr.Instance().ClearMarsInfoForLogin();
        loginAsGuest();
        assertTrue(!phonePlayer.equals(LoginMgr.Instance().GetPlayerID()));
        phoneStatus();
        // The start is accepted with 0, but the server then reports 7@@@4@@@2 because another
        // player owns the number.
        assertEquals(0, phoneVerify().StartTelephoneBind(bound));
        assertEquals("7@@@4@@@2", await("7@@@4@@@"));
    }

    /** Job 14: status, mail format, bind on frame 127 with a wrong then the right code, bound mail refused. */
    @Test
    public void mailBindOnFrame() {
        loginAsGuest();
        MailVerifyPlatform mail = MailVerifyPlatform.Instance();
        mail.GetMailVerifyStatus();
        assertTrue(await("14@@@1@@@").startsWith("14@@@1@@@0###"));
        // An address without '@' fails the format check with 2; binding before any code was asked
        // for gives 3.
        assertEquals(2, mail.GetVerifyCodeWithServer("player.example.com"));
        assertEquals(3, mail.DoEmailBinding("123456"));
        String address = "p" + random.nextInt(1000000) + "@example.com";
        FrameManager.getInstance().openFrame(127);
        settle();
        type("ipEmailAddress", address);
        click("btnGetVerifyCode");
        assertEquals("14@@@3@@@0", await("14@@@3@@@"));
        settle();
        // Mail codes carry an upper-case prefix, shown on its own in the frame as "PREFIX -"
        // beside the digits field.
        Matcher prefix = Pattern.compile("to " + Pattern.quote(address) + " \\(.*verify code ([A-Z]+)-").matcher(log);
        assertTrue(prefix.find());
        assertEquals(prefix.group(1) + " -", ((TextView) view("verifyCodePrefix")).getText().toString());
        UnityPlayer.messages.clear();
        type("ipVerifyCode", wrong(code(address)));
        click("btnSendVerify");
        assertEquals("14@@@2@@@0", await("14@@@2@@@"));
        await("14@@@1@@@");
        // One wrong code leaves 4 tries.
        assertEquals(4, mail.GetBindCodeRemainingCount());
        type("ipVerifyCode", code(address));
        click("btnSendVerify");
        assertEquals("14@@@2@@@1", await("14@@@2@@@"));
        assertTrue(mail.IsBind());
        mail.GetVerifyCodeWithServer(address);
        // Asking a code for the already bound address reports 14@@@3@@@3.
        assertEquals("14@@@3@@@3", await("14@@@3@@@"));
    }

    /** Job 15: create, login, bind, change and forgotten password, re-login by mail, unbind; format and password rules. */
    @Test
    public void mobileMailAccount() {
        loginAsGuest();
        String guest = LoginMgr.Instance().GetPlayerID();
        // The mixed-case address and its lower-case form name the same account, so creating mail
        // after address fails with ###1.
        String address = "M" + random.nextInt(1000000) + "@Example.com", mail = address.toLowerCase();
        UnityPlayer.messages.clear();
        // A too-short password and an address without '@' are both rejected before anything is
        // sent, so no message arrives.
        MobileMailPlatform.CreateEmailAccount(address, "abc");            // password format: nothing is sent
        MobileMailPlatform.CreateEmailAccount("player.example.com", "abc123");
        settle();
        assertTrue(messages().toString(), messages().isEmpty());
        MobileMailPlatform.CreateEmailAccount(address, "abc123");
        assertEquals("9@@@1@@@CreateAccount###0", await("9@@@"));
        MobileMailPlatform.CreateEmailAccount(mail, "abc123");
        assertEquals("9@@@2@@@CreateAccount###1", await("9@@@"));
        MobileMailPlatform.LoginEmailAccount(mail, "abc124");
        assertEquals("9@@@2@@@Login###3", await("9@@@"));

        // Binding reports as Login###0 and then as a bind on the guest.
        MobileMailPlatform.BindEmailAccount(address, "abc123");
        assertEquals("9@@@1@@@Login###0", await("9@@@"));
        await("1@@@4@@@");
        assertTrue(MobileMailPlatform.IsBindEmail());
        MobileMailPlatform.ModifyEmailAccountPassword(mail, "abc124", "abc456");
        assertEquals("9@@@2@@@ModifyPassword###3", await("9@@@"));
        MobileMailPlatform.ModifyEmailAccountPassword(mail, "abc123", "abc456");
        assertEquals("9@@@1@@@ModifyPassword###0", await("9@@@"));
        MobileMailPlatform.ForgotEmailAccountPassword(address);
        assertEquals("9@@@1@@@ForgotPassword###0", await("9@@@"));
        // Forgot-password mails a new password and makes abc456 invalid; the line is read back
        // from the log.
        Matcher sent = Pattern.compile("to " + Pattern.quote(mail) + ": your new password is (\\w+)").matcher(log);
        assertTrue(sent.find());
        MobileMailPlatform.UnBindEmailAccount(mail, "abc456");           // replaced by the one mailed
        assertEquals("9@@@2@@@Login###3", await("9@@@"));

        LoginMgr.Instance().ClearMarsInfoForLogin();
        // Logging in with the mailed password returns the guest the mail was bound to.
        MobileMailPlatform.LoginEmailAccount(mail, sent.group(1));
        assertEquals("9@@@1@@@Login###0", await("9@@@"));
        await("1@@@1@@@");
        assertEquals(guest, LoginMgr.Instance().GetPlayerID());
        MobileMailPlatform.UnBindEmailAccount(mail, sent.group(1));
        assertEquals("9@@@1@@@Login###0", await("9@@@"));
        await("1@@@21@@@");
        assertTrue(!MobileMailPlatform.IsBindEmail());
    }
}
