/*
 * Checks account settings and a log upload from what reaches the game and what is printed to
 * standard output. The first test follows one session: it sets the service URL, logs in, sends the
 * session to the game server, and clears the stored login. The second captures System.out around
 * two identical error logs and counts how often the text appears.
 */
package com.pribevan.mars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.platform.MarsPlatform;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** Jobs 30 and 32: settings and service URL, clearing the login, session to the game server, error log upload. */
public class AccountSettingsTest extends SdkTest {
    @Test
    public void settingsServiceUrlClearAndGameSession() {
        assertEquals("Trunk", MarsPlatform.GetEnvironment());
        // Pointing the service at the local address is answered with a code-22 message.
        LoginMgr.Instance().SetServiceURL("http://127.0.0.1:18480/mars");
        await("1@@@22");

        loginAsGuest();
        LoginMgr.SendSessionToGameServer();          // the game server accepts the login token
        String reply = await("1@@@9@@@");
        assertTrue(reply, reply.contains("\"status\":\"0\"") && reply.contains(LoginMgr.Instance().GetPlayerID()));
        // The access token stays empty after the session is sent.
        assertEquals("", LoginMgr.Instance().GetAccessToken());

        LoginMgr.Instance().ClearMarsInfoForLogin();
        await("1@@@10");
        assertFalse(LoginMgr.Instance().HasInfoForLogin());
        assertEquals(LoginMgr.LoginState.NOT_LOGIN, LoginMgr.Instance().GetLoginState());
        LoginMgr.Instance().LoginByHashAccountId();  // nothing stored: nothing is sent
        settle();
        assertTrue(messages().toString(), messages().isEmpty());
    }

    /** Job 32: an error sent to the agent reaches the backend once, however often it is logged. */
    @Test
    public void errorLogReachesBackendOnce() {
        // The nano time makes the text unique, so earlier output cannot match it.
        String text = "error-" + System.nanoTime();
        PrintStream out = System.out;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        System.setOut(new PrintStream(seen, true));
        try {
            UjLog.LogErr(text, true);
            UjLog.LogErr(text, true);
            // Waits up to 40 settle rounds for the text, then settles once more so a second upload
            // would also show.
            for (int i = 0; i < 40 && !seen.toString().contains(text); i++) settle();
            settle();
        } finally {
            System.setOut(out);
        }
        String log = seen.toString();
        assertTrue(log, log.contains("errlog") && log.contains(text));
        // The first and last index are equal only if the text appears exactly once.
        assertEquals(log.indexOf(text), log.lastIndexOf(text));
    }
}
