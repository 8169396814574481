/*
 * Turns a fired alarm into a posted notification. Without an image URL, onReceive decodes the
 * optional byte array and posts on the calling thread. With a URL, it keeps the broadcast open
 * through goAsync, downloads on a new thread and posts from there. post reads the id, title,
 * message and ticker from the extras LocalNotificationManager set. It creates the notification
 * channel on Android 8+ when missing and posts under the same id, so the same id replaces an
 * earlier notification.
 */
package com.pribevan.mars.LocalNotification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.resources.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts the notification that LocalNotificationManager scheduled, when its alarm fires. With an
 * image (bytes, or a URL that is downloaded first) it shows as a big picture. Tapping it opens the
 * app's launch activity.
 */
public class LocalNotificationReceiver extends BroadcastReceiver {
	/**
	 * Read here and written by LocalNotificationManager through these same constants.
	 */
	static final String EXTRA_ID = "id";
	static final String EXTRA_TITLE = "title";
	static final String EXTRA_MESSAGE = "message";
	static final String EXTRA_TICKER = "ticker";
	static final String EXTRA_IMAGE = "image";
	static final String EXTRA_IMAGE_URL = "imageUrl";
	/**
	 * One channel serves every notification from this receiver. It is created on the first post,
	 * named with the app's label.
	 */
	private static final String ChannelId = "mars_local_notification";

	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		final String imageUrl = intent.getStringExtra(EXTRA_IMAGE_URL);
		// LocalNotificationManager never stores an empty URL, so only null means there is nothing
		// to download.
		if (imageUrl == null)
		{
			byte[] imageBytes = intent.getByteArrayExtra(EXTRA_IMAGE);
			// Bytes that fail to decode give null, and post then falls back to the big-text style.
			Bitmap image = imageBytes != null ? BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length) : null;
			post(context, intent, image);
			return;
		}

		// The download may not run on the main thread; the broadcast stays alive until finish().
		final PendingResult pendingResult = goAsync();
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					post(context, intent, download(imageUrl));
				}
				finally
				{
					// In finally, so the broadcast is released even if post throws. download
					// returns null instead of throwing.
					pendingResult.finish();
				}
			}
		}.start();
	}

	private static Bitmap download(String imageUrl)
	{
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(imageUrl).openConnection();
			// Connecting and each read wait at most 10 seconds. Any failure, including an error
			// status that makes getInputStream throw, is logged and gives null, so the
			// notification is posted without the image.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			InputStream in = connection.getInputStream();
			try
			{
				return BitmapFactory.decodeStream(in);
			}
			finally
			{
				in.close();
			}
		}
		catch (Exception e)
		{
			UjLog.LogErr("LocalNotification image download failed: " + e.toString());
			return null;
		}
		finally
		{
			if (connection != null)
				connection.disconnect();
		}
	}

	private static void post(Context context, Intent intent, Bitmap image)
	{
		// A missing id extra reads as 0.
		int id = intent.getIntExtra(EXTRA_ID, 0);
		String title = intent.getStringExtra(EXTRA_TITLE);
		String message = intent.getStringExtra(EXTRA_MESSAGE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// Checked on every post, so a channel deleted in the meantime is created again.
			if (manager.getNotificationChannel(ChannelId) == null)
			{
				CharSequence name = context.getApplicationInfo().loadLabel(context.getPackageManager());
				manager.createNotificationChannel(new NotificationChannel(ChannelId, name, NotificationManager.IMPORTANCE_DEFAULT));
			}
		}

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, ChannelId)
			.setSmallIcon(R.drawable.push_notification_icon)
			.setContentTitle(title)
			.setContentText(message)
			.setTicker(intent.getStringExtra(EXTRA_TICKER))
			.setAutoCancel(true);

		// Using id as the request code keeps each notification's tap intent separate. Without a
		// launch intent, a tap only dismisses the notification through auto-cancel.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (launch != null)
		{
			builder.setContentIntent(PendingIntent.getActivity(context, id, launch, PendingIntent.FLAG_UPDATE_CURRENT | LocalNotificationManager.immutableFlag()));
		}

		// An image serves as both the large icon and the expanded picture, with the message as the
		// summary under it. Without one, the message is shown as expandable big text.
		if (image != null)
		{
			builder.setLargeIcon(image);
			builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(image).setSummaryText(message));
		}
		else
		{
			builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
		}

		NotificationManagerCompat.from(context).notify(id, builder.build());
	}
}
