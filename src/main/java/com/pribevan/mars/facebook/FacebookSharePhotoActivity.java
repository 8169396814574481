/*
 * Shares the image held in FacebookManager.sharePhotoBytes instead of a link, using the parent's
 * dialog and result handling.
 */
package com.pribevan.mars.facebook;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.facebook.share.model.ShareContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.pribevan.mars.platform.FacebookPlatform;

/**
 * <p>FB分享圖片Activity</p>
 * The image is FacebookManager.sharePhotoBytes (set by FacebookManager.sharePhoto). Result:
 * "4"/"1" {SharePhoto, postId}, "4"/"2" {SharePhoto} or "4"/"3" {SharePhoto, error}.
 */
public class FacebookSharePhotoActivity extends FacebookSharerActivity
{
	@Override
	protected ShareContent<?, ?> buildContent()
	{
		byte[] imageBytes = FacebookManager.sharePhotoBytes;
		// The bitmap is null when there are no bytes or when they cannot be decoded.
		Bitmap image = imageBytes != null ? BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length) : null;
		if (image == null)
		{
			sendResult(FacebookPlatform.FACEBOOK_PLATFORM_CALLBACK_ONERROR_MSG, "Image cannot be decoded");
			// Returning null after sendResult makes onCreate stop before building a dialog,
			// because the error is already sent and the activity is finishing.
			return null;
		}

		SharePhoto photo = new SharePhoto.Builder().setBitmap(image).build();
		return new SharePhotoContent.Builder().addPhoto(photo).build();
	}

	@Override
	protected String apiName()
	{
		return FacebookPlatform.SHAREPHOTO_API;
	}
}
