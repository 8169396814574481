/*
 * play builds a fresh MediaPlayer, attaches its completion and error listeners, then sets the
 * source and volume and prepares before starting. Each of the three ways out (completion, playback
 * error, failure during setup) releases the player before sending its message.
 */
package com.pribevan.mars.recordofvoice;

import android.media.MediaPlayer;

import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.plugin.OperationBase;
import com.pribevan.mars.platform.MarsPlatform;

/**
 * Plays one voice clip with a MediaPlayer. When the clip ends, VOICE_PLAY_COMPLETE is sent with
 * its key; when it cannot be played, VOICE_PLAY_ERROR. In both cases the MediaPlayer is released
 * and getMediaPlayer returns null, which DSSManager takes as "finished".
 */
public class VoicePlayer
{
	/**
	 * Player volume for voice clips, on the same 0..15 scale as VoiceRecorder.SetVolume; 15 is full
	 * volume. It applies to clips started after it is set.
	 */
	private static int volume = 15;

	private MediaPlayer mediaPlayer;

	/**
	 * Clamps to 0..15, e.g. -3 becomes 0 and 20 becomes 15.
	 */
	public static void setVolume(int value)
	{
		if (value < 0)
		{
			value = 0;
		}
		if (value > 15)
		{
			value = 15;
		}
		volume = value;
	}

	public MediaPlayer getMediaPlayer()
	{
		return mediaPlayer;
	}

	public void play(String path, final String key)
	{
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer mp)
			{
				UjLog.LogInfo("VoicePlayer complete : " + key);
				release(mp);
				MarsMain.Instance().SendMessage(OperationBase.PLATFORM_MARS_AGENT, MarsPlatform.MARS_PLATFORM_MSG_VOICE_PLAY_COMPLETE, new String[]{key});
			}
		});
		mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener()
		{
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra)
			{
				UjLog.LogErr("VoicePlayer error : " + key + " what=" + what + " extra=" + extra);
				release(mp);
				MarsMain.Instance().SendMessage(OperationBase.PLATFORM_MARS_AGENT, MarsPlatform.MARS_PLATFORM_MSG_VOICE_PLAY_ERROR, new String[]{key});
				// Returning true marks the error as handled, so MediaPlayer does not also call the
				// completion listener.
				return true;
			}
		});

		try
		{
			mediaPlayer.setDataSource(path);
			// The 0..15 volume is scaled to MediaPlayer's 0..1 range: 15 gives 1.0 and 6 gives
			// 0.4.
			mediaPlayer.setVolume(volume / 15f, volume / 15f);
			// prepare is the blocking form, so play returns only after the source is ready, and
			// failures here land in the catch below rather than in onError.
			mediaPlayer.prepare();
			mediaPlayer.start();
		}
		catch (Exception e)
		{
			UjLog.LogErr("VoicePlayer play fail : " + path + " " + e.toString());
			release(mediaPlayer);
			MarsMain.Instance().SendMessage(OperationBase.PLATFORM_MARS_AGENT, MarsPlatform.MARS_PLATFORM_MSG_VOICE_PLAY_ERROR, new String[]{key});
		}
	}

	private void release(MediaPlayer mp)
	{
		mp.release();
		// The check stops the field from being cleared when an older player ends after a later
		// play call has stored a newer one.
		if (mediaPlayer == mp)
		{
			mediaPlayer = null;
		}
	}
}
