/*
 * Relaunches the running app. restart() finds the current activity by reflection, then a
 * background thread starts the package's own launch intent and kills this process, while the
 * calling thread finishes the activity.
 */
package com.pribevan.mars.core.common.utils;

import android.app.Activity;
import android.content.Intent;

import java.lang.reflect.Field;

public class AppRestarter
{
	private Class<?> unityPlayerClass;
	private Field currentActivityField;
	public Activity activity;

	void findUnityActivity()
	{
		try
		{
			this.unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
			this.currentActivityField = unityPlayerClass.getField("currentActivity");
			// get on a static field ignores its argument; if any step throws, the exception is
			// logged and activity keeps its previous value.
			this.activity = (Activity)currentActivityField.get(unityPlayerClass);
		}
		catch (Exception e)
		{
			UjLog.LogInfo(e.toString());
		}
	}

	public void restart()
	{
		findUnityActivity();

		new Thread()
		{
			@Override
			public void run()
			{
				Intent intent = activity.getBaseContext().getPackageManager().getLaunchIntentForPackage(activity.getBaseContext().getPackageName());
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				activity.startActivity(intent);
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		}.start();

		activity.finish();
	}
}
