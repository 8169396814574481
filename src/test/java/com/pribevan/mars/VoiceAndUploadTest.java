/*
 * Drives the SDK's voice, image and host-info calls through MarsPlatform and RealTimeVoicePlatform
 * as a game would, and checks the "@@@"-separated replies the SDK sends back, which are taken with
 * await from SdkTest. Each test starts with newGuest, so the SDK's singletons hold a new guest
 * account. microphoneRecords acts as the microphone by writing bytes to the path the recorder
 * chose. playOut advances the main looper until a play reply arrives. ShadowMediaPlayer must be
 * given a path's duration before the SDK plays it, so each play comes after an addMediaInfo.
 */
package com.pribevan.mars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.pribevan.mars.DSS.DSSManager;
import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.common.utils.WaitProgress;
import com.pribevan.mars.platform.MarsPlatform;
import com.pribevan.mars.platform.RealTimeVoicePlatform;
import com.pribevan.mars.recordofvoice.VoiceRecorder;
import com.pribevan.mars.view.FrameManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/** Jobs 19 (voice record, upload, download and play; volume), 20 (image uploads) and 29 (host info, recent image delete). */
public class VoiceAndUploadTest extends SdkTest {
    /** WaitProgress and FrameManager keep the dialog of the first test's activity, whose window is gone later. */
    @Test
    public void messageVoiceRecordsUploadsDownloadsAndPlays() throws IOException {
        newGuest();
        MarsPlatform.RecordStart_SyncLock(false);
        String clip = microphoneRecords();
        MarsPlatform.RecordStop_SyncLock();
        // Only waits for the reply that follows the stop; its body is not checked.
        await("1@@@25@@@");
        // A 5000 ms clip at the recorded path keeps playback running when IsPlayingTemporaryVoice
        // is asked, because the looper is not advanced in between; without media info the shadow
        // player refuses the data source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VoiceRecorder.Instance().currentVoicePath), new ShadowMediaPlayer.MediaInfo(5000, 0));
        MarsPlatform.PlayTemporaryVoice();
        assertTrue(MarsPlatform.IsPlayingTemporaryVoice());
        MarsPlatform.StopTemporaryVoice();
        // Stopping early still gives the 1@@@12@@@ reply, which carries the clip's file name.
        assertEquals("1@@@12@@@" + clip, await("1@@@12@@@"));
        MarsPlatform.UploadTemporaryVoice();
        // A good upload replies 1@@@11@@@1###<key>; the part after ### is the storage key,
        // voice/<player id>/<clip>.
        String key = await("1@@@11@@@1###").split("###")[1];
        assertEquals("voice/" + LoginMgr.Instance().GetPlayerID() + "/" + clip, key);

        // The downloaded copy is expected in the app's external files dir, under
        // DSSManager.FolderName and named as the clip; a 100 ms duration lets playOut's 50 ms
        // steps reach the end quickly.
        File cached = new File(activity.getExternalFilesDir(DSSManager.FolderName), clip);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached.getPath()), new ShadowMediaPlayer.MediaInfo(100, 0));
        MarsPlatform.DownloadAndPlayFile(key);
        // The reply names the storage key, not the local file.
        assertEquals("1@@@12@@@" + key, playOut());
        // Deleting the cached copy makes the second call fetch the file again, which the exists
        // check below confirms.
        assertTrue(cached.delete());
        MarsPlatform.DownloadAndPlayFile(key);
        assertEquals("1@@@12@@@" + key, playOut());
        assertTrue(cached.exists());
        MarsPlatform.DownloadAndPlayFile("voice/nobody/none.m4a");
        // A key with nothing stored gives 1@@@13@@@ with that key in place of a play.
        assertEquals("1@@@13@@@voice/nobody/none.m4a", await("1@@@13@@@"));

        // Volume is clamped to 0..15: 99 reads back as 15, and -4 as 0.
        MarsPlatform.SetVolume(99);
        assertEquals(15, MarsPlatform.GetVolume());
        MarsPlatform.SetVolume(-4);
        assertEquals(0, MarsPlatform.GetVolume());
    }

    @Test
    public void personalVoiceChecksItsIndexAndStopsAndUploadsByItself() throws IOException {
        newGuest();
        MarsPlatform.RecordPersonalVoiceStart_SyncLock("dev", "box", 6, 1, true);
        // Index 6 is refused at once with 0###13; index 3 below is accepted and records.
        assertEquals("1@@@24@@@0###13", await("1@@@24@@@"));
        MarsPlatform.RecordPersonalVoiceStart_SyncLock("dev", "box", 3, 1, true);
        String clip = microphoneRecords();
        // The file name carries the call's arguments and the player id.
        assertTrue(clip.startsWith("1_3_" + LoginMgr.Instance().GetPlayerID() + "_dev_box_"));
        // the 1 s limit stops the recording and the upload follows without RecordStop_SyncLock
        assertEquals("1@@@24@@@1###voice/" + LoginMgr.Instance().GetPlayerID() + "/" + clip, await("1@@@24@@@"));
    }

    @Test
    public void refusingTheMicrophoneIsReportedToTheGame() {
        newGuest();
        // With RECORD_AUDIO denied, the SDK must ask for it, and it shows its own dialogs first.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        MarsPlatform.RecordStart_SyncLock(true);
        // Lets the first dialog appear before it is answered.
        settle();
        answer(DialogInterface.BUTTON_NEGATIVE);   // not now, to the explanation before the system request
        answer(DialogInterface.BUTTON_POSITIVE);   // OK, to "recording needs the microphone"
        // The refusal ends in an empty 1@@@15@@@ reply.
        assertEquals("1@@@15@@@", await("1@@@15@@@"));
    }

    @Test
    public void imagesUploadWithinTheLimitAndRecentImagesDelete() {
        newGuest();
        String pid = LoginMgr.Instance().GetPlayerID();
        // 307200 bytes is accepted and 307201 is refused with 0###10, so the image limit is 307200
        // bytes, inclusive.
        MarsPlatform.UploadPersonalImage("dev", "avatar", "me.png", new byte[307200]);
        assertEquals("1@@@17@@@1###image/" + pid + "/avatar/me.png", await("1@@@17@@@"));
        MarsPlatform.UploadPersonalImage("dev", "avatar", "big.png", new byte[307201]);
        assertEquals("1@@@17@@@0###10", await("1@@@17@@@"));
        // A second array of 307201 bytes is refused even when the first one is small.
        MarsPlatform.UploadMessageImage(new byte[10], new byte[307201]);
        assertEquals("1@@@18@@@0###10", await("1@@@18@@@"));
        MarsPlatform.UploadMessageImage(new byte[10], new byte[20]);
        // The third "@@@" field, split on ###, is status, key, key; the first key is the second
        // one plus _thumb.
        String[] message = await("1@@@18@@@1###").split("@@@")[2].split("###");
        assertEquals(message[2] + "_thumb", message[1]);

        MarsPlatform.UploadRecentImage("recent", "r.png", new byte[5]);
        assertEquals("1@@@17@@@1###image/" + pid + "/recent/r.png", await("1@@@17@@@"));
        // Deletion takes folder/name and replies with the bare name; a second delete finds nothing
        // and replies with status 0.
        RealTimeVoicePlatform.DeleteRecentImage("recent/r.png");
        assertEquals("10@@@4@@@1###r.png", await("10@@@4@@@"));
        RealTimeVoicePlatform.DeleteRecentImage("recent/r.png");
        assertEquals("10@@@4@@@0###r.png", await("10@@@4@@@"));
    }

    @Test
    public void hostInfoIsCommittedThenSyncedAndChecked() throws JSONException {
        newGuest();
        RealTimeVoicePlatform.SyncAllHostInfo();
        // A new guest has no hosts, so the sync gives an empty JSON object.
        assertEquals("10@@@2@@@{}", await("10@@@2@@@"));
        RealTimeVoicePlatform.CommitHostInfo("", "10");
        // An empty host is refused with status 0.
        assertTrue(await("10@@@3@@@").startsWith("10@@@3@@@0"));
        // The name is new on each run, so no value stored by an earlier run can match it.
        String host = "voice" + System.nanoTime() + ".example";
        RealTimeVoicePlatform.CommitHostInfo(host, "42");
        assertEquals("10@@@3@@@1###" + host, await("10@@@3@@@"));
        RealTimeVoicePlatform.CheckHostInfo(host);
        assertEquals("10@@@1@@@" + host + "###42", await("10@@@1@@@"));
        RealTimeVoicePlatform.CheckHostInfo("unknown.example");
        // An unknown host replies with nothing after ###.
        assertEquals("10@@@1@@@unknown.example###", await("10@@@1@@@"));
        RealTimeVoicePlatform.SyncAllHostInfo();
        // The sync's body is a JSON object that maps each committed host to its value.
        assertEquals("42", new JSONObject(await("10@@@2@@@").split("@@@")[2]).getString(host));
    }

    /**
     * Clicks the given button of the newest dialog, then settles so the SDK reacts before the next
     * step.
     */
    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        settle();
    }

    /** A fresh guest: the SDK's singletons keep the last test's account, which a game clears to switch accounts. */
    static void newGuest() {
        LoginMgr.Instance().ClearMarsInfoForLogin();
        loginAsGuest();
    }

    /** The device's microphone: once the SDK has started recording, the clip lands in the file it named. */
    private String microphoneRecords() throws IOException {
        // Gives the SDK time to start recording, so that currentVoicePath names the new clip.
        settle();
        File file = new File(VoiceRecorder.Instance().currentVoicePath);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Four bytes stand in for the audio; the test never decodes them.
            out.write("clip".getBytes());
        }
        // Only the name is returned, because the SDK's replies and keys use the name.
        return file.getName();
    }

    /** Lets the clip the SDK plays run to its end and returns what the SDK then reports. */
    private String playOut() {
        // Up to 40 steps of 50 ms, 2 s in all, which is well past the 100 ms clip.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            for (String message : messages()) {
                // The first 1@@@12@@@ or 1@@@13@@@ reply ends the loop, and await takes that exact
                // message.
                if (message.startsWith("1@@@12@@@") || message.startsWith("1@@@13@@@")) return await(message);
            }
            settle();
        }
        // If no reply comes within 2 s, the last wait is left to await.
        return await("1@@@12@@@");
    }
}
