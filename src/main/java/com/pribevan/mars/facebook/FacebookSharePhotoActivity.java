package com.pribevan.mars.facebook;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.platform.FacebookPlatform;

/**
 * <p>FB分享圖片Activity</p>
 * The image is FacebookManager.sharePhotoBytes (set by FacebookManager.sharePhoto). Result:
 * "4"/"1" {SharePhoto, postId}, "4"/"2" {SharePhoto} or "4"/"3" {SharePhoto, error}.
 */
public class FacebookSharePhotoActivity extends Activity
{
	private CallbackManager callbackManager = null;
	private boolean resultSent = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		try
		{
			byte[] imageBytes = FacebookManager.sharePhotoBytes;
			Bitmap image = imageBytes != null ? BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length) : null;
			if (image == null)
			{
				sendResult(FacebookPlatform.FACEBOOK_PLATFORM_CALLBACK_ONERROR_MSG, "Image cannot be decoded");
				return;
			}

			SharePhoto photo = new SharePhoto.Builder().setBitmap(image).build();
			SharePhotoContent content = new SharePhotoContent.Builder().addPhoto(photo).build();

			ShareDialog shareDialog = new ShareDialog(this);
			callbackManager = CallbackManager.Factory.create();
			shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>()
			{
				@Override
				public void onSuccess(Sharer.Result result)
				{
					sendResult(FacebookPlatform.FACEBOOK_PLATFORM_CALLBACK_ONSUCCESS_MSG,
							result.getPostId() != null ? result.getPostId() : "");
				}

				@Override
				public void onCancel()
				{
					sendResult(FacebookPlatform.FACEBOOK_PLATFORM_CALLBACK_ONCANCEL_MSG, null);
				}

				@Override
				public void onError(FacebookException error)
				{
					sendResult(FacebookPlatform.FACEBOOK_PLATFORM_CALLBACK_ONERROR_MSG, error.getMessage());
				}
			});

			if (!shareDialog.canShow(content))
			{
				sendResult(FacebookPlatform.FACEBOOK_PLATFORM_CALLBACK_ONERROR_MSG, "ShareDialog cannot show this content");
				return;
			}
			shareDialog.show(content);
		}
		catch (Exception e)
		{
			UjLog.LogErr(this.getClass().getSimpleName(), e);
			sendResult(FacebookPlatform.FACEBOOK_PLATFORM_CALLBACK_ONERROR_MSG, e.getMessage());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (callbackManager == null || !callbackManager.onActivityResult(requestCode, resultCode, data))
			sendResult(FacebookPlatform.FACEBOOK_PLATFORM_CALLBACK_ONCANCEL_MSG, null);
	}

	private void sendResult(String code, String detail)
	{
		if (resultSent)
			return;
		resultSent = true;
		UjLog.LogInfo("[FacebookSharePhoto] result " + code + (detail != null ? " " + detail : ""));
		String[] args = detail != null
				? new String[]{FacebookPlatform.SHAREPHOTO_API, detail}
				: new String[]{FacebookPlatform.SHAREPHOTO_API};
		MarsMain.Instance().SendMessage("4", code, args);
		finish();
	}
}
