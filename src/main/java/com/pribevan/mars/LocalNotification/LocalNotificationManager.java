/*
 * Schedules, cancels and tracks local notifications. The three show methods differ only in the
 * image they attach, and all go through schedule. schedule puts the content into a broadcast
 * intent for LocalNotificationReceiver, sets an RTC_WAKEUP alarm keyed by the notification id, and
 * records the id. The cancel methods find the alarm's PendingIntent by that id without creating
 * one, cancel it and any posted notification, and prune the id history. The history is kept as a
 * JSON array string in SharedPrefs.
 */
package com.pribevan.mars.LocalNotification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.common.SharedPrefs;
import com.pribevan.mars.core.common.utils.UjLog;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Schedules local notifications with AlarmManager; LocalNotificationReceiver posts them when the
 * alarm fires. The ids of scheduled notifications are kept in the pref "LocalNotificationHistory"
 * (a JSON array) so that cancelAllNotifications can cancel alarms that have not fired yet.
 */
public class LocalNotificationManager {
	private static LocalNotificationManager instance;
	/**
	 * Pref key for the JSON array of scheduled ids, such as "[3,7]". Nothing here removes an id
	 * when its alarm fires, so ids stay listed until they are cancelled.
	 */
	private static final String HistoryKey = "LocalNotificationHistory";

	public static LocalNotificationManager getInstance()
	{
		if (instance == null)
		{
			instance = new LocalNotificationManager();
		}

		return instance;
	}

	public void showNotification(String title, int id, String msg, String tickerMessage, long delaySeconds)
	{
		schedule(title, id, msg, tickerMessage, delaySeconds, null, null);
	}

	public void showNotificationWithImage(String title, int id, String msg, String tickerMessage, long delaySeconds, byte[] imageBytes)
	{
		schedule(title, id, msg, tickerMessage, delaySeconds, imageBytes, null);
	}

	public void showNotificationWithUrl(String title, int id, String msg, String tickerMessage, long delaySeconds, String imageUrl)
	{
		schedule(title, id, msg, tickerMessage, delaySeconds, null, imageUrl);
	}

	public void cancelNotification(int id)
	{
		Context context = MarsMain.Instance().GetContext();
		cancelAlarm(context, id);
		NotificationManagerCompat.from(context).cancel(id);
		removeHistory(id);
	}

	public void cancelAllNotifications()
	{
		Context context = MarsMain.Instance().GetContext();
		JSONArray history = loadHistory();
		for (int i = 0; i < history.length(); i++)
		{
			cancelAlarm(context, history.optInt(i));
		}
		NotificationManagerCompat.from(context).cancelAll();
		// Reset to "[]" rather than removed, so the next loadHistory parses an empty array.
		SharedPrefs.getInstance().setString(HistoryKey, new JSONArray().toString());
	}

	private void schedule(String title, int id, String msg, String tickerMessage, long delaySeconds, byte[] imageBytes, String imageUrl)
	{
		Context context = MarsMain.Instance().GetContext();

		// The extras carry the whole notification, so the receiver needs no other state when the
		// alarm fires. cancelAlarm finds the alarm by rebuilding an intent with the same component
		// and the id as request code.
		Intent intent = new Intent(context, LocalNotificationReceiver.class);
		intent.putExtra(LocalNotificationReceiver.EXTRA_ID, id);
		intent.putExtra(LocalNotificationReceiver.EXTRA_TITLE, title);
		intent.putExtra(LocalNotificationReceiver.EXTRA_MESSAGE, msg);
		intent.putExtra(LocalNotificationReceiver.EXTRA_TICKER, tickerMessage);
		if (imageBytes != null)
			intent.putExtra(LocalNotificationReceiver.EXTRA_IMAGE, imageBytes);
		if (imageUrl != null && !imageUrl.isEmpty())
			intent.putExtra(LocalNotificationReceiver.EXTRA_IMAGE_URL, imageUrl);

		// The same id replaces an earlier alarm for that id.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | immutableFlag());
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Negative delays count as zero: a delaySeconds of 90 sets the alarm 90000 ms from now.
		// AlarmManager.set is inexact on newer Android versions, so the alarm may fire later than
		// that.
		long triggerAt = System.currentTimeMillis() + Math.max(0, delaySeconds) * 1000L;
		alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);

		// The id is recorded after the alarm is set, and an id scheduled twice is kept only once.
		addHistory(id);
		UjLog.LogInfo("LocalNotification scheduled id=" + id + " in " + delaySeconds + "s");
	}

	private void cancelAlarm(Context context, int id)
	{
		Intent intent = new Intent(context, LocalNotificationReceiver.class);
		// The match uses the request code and the intent's component, not its extras.
		// FLAG_NO_CREATE returns null when nothing matches, so an unknown or already cancelled id
		// does nothing here.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_NO_CREATE | immutableFlag());
		if (pendingIntent != null)
		{
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(pendingIntent);
			// Cancelling the PendingIntent as well means a later FLAG_NO_CREATE lookup for this id
			// finds nothing.
			pendingIntent.cancel();
		}
	}

	static int immutableFlag()
	{
		// FLAG_IMMUTABLE exists from API 23, and below that no flag is added. The receiver uses
		// the same helper for its content intent.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
	}

	private JSONArray loadHistory()
	{
		// An empty value and an unparsable value both give an empty array, so a corrupt pref loses
		// the history rather than failing the call.
		String saved = SharedPrefs.getInstance().getString(HistoryKey, "");
		if (saved == null || saved.isEmpty())
			return new JSONArray();

		try
		{
			return new JSONArray(saved);
		}
		catch (JSONException e)
		{
			UjLog.LogErr(e.getMessage());
			return new JSONArray();
		}
	}

	private void addHistory(int id)
	{
		JSONArray history = loadHistory();
		for (int i = 0; i < history.length(); i++)
		{
			// optInt gives 0 for an entry that is not a number, so such an entry compares as id 0.
			if (history.optInt(i) == id)
				return;
		}
		history.put(id);
		SharedPrefs.getInstance().setString(HistoryKey, history.toString());
	}

	private void removeHistory(int id)
	{
		JSONArray history = loadHistory();
		JSONArray kept = new JSONArray();
		for (int i = 0; i < history.length(); i++)
		{
			if (history.optInt(i) != id)
				kept.put(history.optInt(i));
		}
		SharedPrefs.getInstance().setString(HistoryKey, kept.toString());
	}
}
