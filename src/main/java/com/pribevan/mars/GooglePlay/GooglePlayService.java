/*
 * Wraps Play Games sign-in and achievements in a lazily created singleton. initialize first asks
 * whether the player is already authenticated and starts an interactive sign-in only if not. Both
 * paths end in onSignInResult, which stores the connected flag and reports it to the game. The
 * achievement methods read that flag and only log until a sign-in has succeeded, so initialize
 * must be called and complete first.
 */
package com.pribevan.mars.GooglePlay;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.plugin.OperationBase;
import com.pribevan.mars.platform.GooglePlatform;

/**
 * Play Games achievements. initialize signs the player in to Play Games (silently if already
 * signed in) and sends GOOGLE_PLAY_API_INIT_RESULT "2"/"11" {"1"} when connected, {"0"} otherwise.
 * The achievement calls need a connected player and are dropped with a log line before that.
 */
public class GooglePlayService
{
	private static final int RC_ACHIEVEMENT_UI = 9003;

	private static GooglePlayService instance;

	/**
	 * Volatile, so the achievement calls see the value the sign-in callback wrote, whichever
	 * thread they run on.
	 */
	private volatile boolean connected = false;

	public static GooglePlayService getInstance()
	{
		if (instance == null)
		{
			instance = new GooglePlayService();
		}

		return instance;
	}

	public void initialize()
	{
		final Activity activity = MarsMain.Instance().GetActivity();
		PlayGamesSdk.initialize(activity);

		final GamesSignInClient signInClient = PlayGames.getGamesSignInClient(activity);
		signInClient.isAuthenticated().addOnCompleteListener(new OnCompleteListener<AuthenticationResult>()
		{
			@Override
			public void onComplete(Task<AuthenticationResult> task)
			{
				// A failed check is treated as not signed in, and the explicit sign-in is tried.
				// getResult is read only after isSuccessful, because it throws for a failed task.
				if (task.isSuccessful() && task.getResult().isAuthenticated())
				{
					onSignInResult(true);
					return;
				}

				signInClient.signIn().addOnCompleteListener(new OnCompleteListener<AuthenticationResult>()
				{
					@Override
					public void onComplete(Task<AuthenticationResult> signInTask)
					{
						// A failed or unauthenticated sign-in reports "0" and leaves connected
						// false. Calling initialize again runs the whole check again.
						onSignInResult(signInTask.isSuccessful() && signInTask.getResult().isAuthenticated());
					}
				});
			}
		});
	}

	private void onSignInResult(boolean success)
	{
		connected = success;
		UjLog.LogInfo("GooglePlayService connected: " + success);
		MarsMain.Instance().SendMessage(OperationBase.PLATFORM_GOOGLE_AGENT, GooglePlatform.GOOGLE_PLATFORM_GOOGLE_PLAY_API_INIT_RESULT_MSG, new String[]{success ? "1" : "0"});
	}

	public void showAchievements()
	{
		if (!connected)
		{
			UjLog.LogErr("GooglePlayService showAchievements: not connected");
			return;
		}

		final Activity activity = MarsMain.Instance().GetActivity();
		// The achievements UI opens only when the intent is fetched successfully. A failure here
		// is not reported to the game.
		PlayGames.getAchievementsClient(activity).getAchievementsIntent().addOnSuccessListener(new OnSuccessListener<Intent>()
		{
			@Override
			public void onSuccess(Intent intent)
			{
				activity.startActivityForResult(intent, RC_ACHIEVEMENT_UI);
			}
		});
	}

	/**
	 * forceUnlock unlocks at once on the server (unlockImmediate); otherwise the unlock may be
	 * batched by Play Games.
	 */
	public void unlockAchievement(String achievementId, boolean forceUnlock)
	{
		if (!connected)
		{
			UjLog.LogErr("GooglePlayService unlockAchievement: not connected " + achievementId);
			return;
		}

		// The task returned by either unlock call is not observed, so the game is never told
		// whether the server accepted it.
		AchievementsClient client = PlayGames.getAchievementsClient(MarsMain.Instance().GetActivity());
		if (forceUnlock)
			client.unlockImmediate(achievementId);
		else
			client.unlock(achievementId);
	}

	public void incrementAchievement(String achievementId, int num)
	{
		if (!connected)
		{
			UjLog.LogErr("GooglePlayService incrementAchievement: not connected " + achievementId);
			return;
		}

		// The returned task is not observed, and num is passed through unchanged.
		PlayGames.getAchievementsClient(MarsMain.Instance().GetActivity()).increment(achievementId, num);
	}
}
