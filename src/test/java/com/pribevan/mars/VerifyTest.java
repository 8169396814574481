package com.pribevan.mars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import com.pribevan.mars.TelephoneVerify.TelephoneVerify;
import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.common.SharedPrefs;
import com.pribevan.mars.core.common.utils.UjTools;
import com.pribevan.mars.net.NetworkDefine;
import com.pribevan.mars.net.NetworkManager;
import com.pribevan.mars.platform.MailVerifyPlatform;
import com.pribevan.mars.platform.MarsPlatform;
import com.pribevan.mars.platform.TelephoneLoginPlatform;
import com.pribevan.mars.platform.TelephoneVerifyPlatform;
import com.pribevan.mars.view.FrameManager;

import org.junit.Before;
import org.junit.Test;

import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Jobs 12, 13, 14: phone verification (frame 123), phone login, e-mail verification (frame 127). */
public class VerifyTest extends SdkTest {
    private static final StringBuffer log = new StringBuffer();
    private static final Random random = new Random();

    /** Keeps what the stand-in prints, where it "sends" its SMS and mail; each test is a new player on a new device. */
    @Before
    public void readStandInLogOnNewDevice() {
        if (!(System.out instanceof Tap)) System.setOut(new Tap(System.out));
        LoginMgr.Instance().ClearMarsInfoForLogin();
        SharedPrefs.getInstance().setString("Mars_DeviceId", "");
        LoginMgr.Instance().SetIsUJLoginUI(false);
    }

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
        Matcher m = Pattern.compile("to " + Pattern.quote(to) + " \\(.*verify code (\\d+)").matcher(log);
        String code = null;
        while (m.find()) code = m.group(1);
        return code;
    }

    private static String wrong(String code) {
        return code.equals("000000") ? "111111" : "000000";
    }

    /** A Taiwan mobile number nobody has used: +8869 and 8 digits. */
    static String phone() {
        return "+8869" + (10000000 + random.nextInt(90000000));
    }

    private static TelephoneVerifyPlatform phoneVerify() {
        return TelephoneVerifyPlatform.Instance();
    }

    private static String phoneStatus() {
        phoneVerify().GetTelephoneVerifyStatus();
        return await("7@@@1@@@");
    }

    /** Job 12: status, bind on frame 123 with the SMS code, then a pass check on the bound number. */
    @Test
    public void phoneBindOnFrameThenPass() {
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
        assertEquals(4, phoneVerify().StartTelephoneBind(phone()));
        assertEquals(8, phoneVerify().RequestTelephoneVerifyPass());  // the pass of the bind still holds

        TelephoneVerify.Instance().SetPassTime(0);                     // ... until it runs out
        assertEquals(3, phoneVerify().DoTelephoneVerifyPass("123456"));
        assertEquals(0, phoneVerify().RequestTelephoneVerifyPass());
        await("7@@@4@@@0");
        assertEquals(6, phoneVerify().RequestTelephoneVerifyPass());
        assertEquals(0, phoneVerify().DoTelephoneVerifyPass(code(number)));
        assertEquals("7@@@3@@@1", await("7@@@3@@@"));
        assertTrue(phoneVerify().GetPassTime() > 0);
    }

    /** Job 12 rules: number format, no code yet, code running, wrong codes until the lock. */
    @Test
    public void phoneNumberRulesAndLockAfterWrongCodes() {
        loginAsGuest();
        phoneStatus();
        assertEquals(2, phoneVerify().StartTelephoneBind(""));
        assertEquals(2, phoneVerify().StartTelephoneBind("0912345678"));     // no area code
        assertEquals(2, phoneVerify().StartTelephoneBind("+886812345678"));  // +886 mobiles start with 9
        assertEquals(2, phoneVerify().StartTelephoneBind("+88691234567"));   // one digit short
        assertEquals(3, phoneVerify().DoTelephoneBind("123456"));            // no code asked for
        String number = phone();
        assertEquals(0, phoneVerify().StartTelephoneBind(number));
        await("7@@@4@@@0");
        assertEquals(6, phoneVerify().StartTelephoneBind(phone()));
        for (int i = 1; i <= 5; i++) {
            assertEquals(0, phoneVerify().DoTelephoneBind(wrong(code(number))));
            assertEquals("7@@@2@@@0", await("7@@@2@@@"));
            await("7@@@1@@@");
            if (i == 1) assertEquals(4, phoneVerify().GetBindCodeRemainingCount());
        }
        assertTrue(phoneVerify().GetBindFailTime() > 0);
        assertEquals(5, phoneVerify().GetBindFailHistory());
        assertEquals(3, phoneVerify().DoTelephoneBind(code(number)));         // the code died with the lock
        phoneVerify().StartTelephoneBind(number);
        assertEquals("7@@@4@@@1", await("7@@@4@@@"));
        assertTrue(!phoneVerify().IsBind());
    }

    /** Area codes (83) as the account menu asks for them in hot-fix mode: {name: code}, shown as "name(code)". */
    @Test
    public void areaCodesFromServer() {
        loginAsGuest();
        NetworkManager.getInstance().sendRequest(NetworkDefine.AgentType.MarsAgent, 83, null);
        for (int i = 0; i < 100 && TelephoneVerify.Instance().GetTmpAreaCode() == null; i++) settle();
        TelephoneVerify.Instance().SetHotFixModeStatus(true);
        List<String> codes = java.util.Arrays.asList(UjTools.GetAreaCodeList());
        TelephoneVerify.Instance().SetHotFixModeStatus(false);
        assertTrue(codes.toString(), codes.contains("Taiwan(+886)"));
    }

    /** Job 13: captcha, SMS code, login (then the job-3 re-login); the number is then taken for binding. */
    @Test
    public void phoneLoginThenNumberIsTaken() {
        List<String> events = new ArrayList<>();
        TelephoneLoginPlatform login = TelephoneLoginPlatform.Instance();
        TelephoneLoginPlatform.Callback = null;                        // a Unity game sets no Callback
        login.RequestSendMessage("", phone());
        TelephoneLoginPlatform.Callback = (TelephoneLoginPlatform.MessageProcess) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class[]{TelephoneLoginPlatform.MessageProcess.class},
                (proxy, method, args) -> events.add(method.getName()));
        try {
            login.StartTelephoneLogin();
            String robot = await("11@@@1@@@").split("@@@")[2];
            String number = phone();
            login.RequestSendMessage(robot + "1", number);
            login.RequestSendMessage(robot, "+886812345678");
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
            TelephoneLoginPlatform.Callback = null;
        }
        String phonePlayer = LoginMgr.Instance().GetPlayerID();
        assertTrue(phoneStatus().startsWith("7@@@1@@@1###"));
        assertTrue(phoneVerify().IsBind());

        LoginMgr.Instance().ClearMarsInfoForLogin();
        loginAsGuest();
        assertTrue(!phonePlayer.equals(LoginMgr.Instance().GetPlayerID()));
        phoneStatus();
        String taken = TelephoneVerify.Instance().GetBoundPhoneNumber();
        assertEquals(0, phoneVerify().StartTelephoneBind(taken));
        assertEquals("7@@@4@@@2", await("7@@@4@@@"));
    }

    /** Job 14: status, mail format, bind on frame 127 with a wrong then the right code, bound mail refused. */
    @Test
    public void mailBindOnFrame() {
        loginAsGuest();
        MailVerifyPlatform mail = MailVerifyPlatform.Instance();
        mail.GetMailVerifyStatus();
        assertTrue(await("14@@@1@@@").startsWith("14@@@1@@@0###"));
        assertEquals(2, mail.GetVerifyCodeWithServer("player.example.com"));
        assertEquals(3, mail.DoEmailBinding("123456"));
        String address = "p" + random.nextInt(1000000) + "@example.com";
        FrameManager.getInstance().openFrame(127);
        settle();
        type("ipEmailAddress", address);
        click("btnGetVerifyCode");
        assertEquals("14@@@3@@@0", await("14@@@3@@@"));
        type("ipVerifyCode", wrong(code(address)));
        click("btnSendVerify");
        assertEquals("14@@@2@@@0", await("14@@@2@@@"));
        await("14@@@1@@@");
        assertEquals(4, mail.GetBindCodeRemainingCount());
        type("ipVerifyCode", code(address));
        click("btnSendVerify");
        assertEquals("14@@@2@@@1", await("14@@@2@@@"));
        assertTrue(mail.IsBind());
        mail.SetIsWaitToVerify(false);
        mail.GetVerifyCodeWithServer(address);
        assertEquals("14@@@3@@@3", await("14@@@3@@@"));
    }
}
