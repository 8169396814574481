/*
 * Shows the share dialog for the content from buildContent and reports exactly one result to the
 * Facebook agent, then finishes. The result comes from the dialog callback, from a failed canShow
 * check, from an exception, or from an activity result the callback manager does not take.
 * sendResult keeps a one-shot flag so later paths do nothing. Subclasses replace buildContent and
 * apiName.
 */
package com.pribevan.mars.facebook;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.plugin.OperationBase;
import com.pribevan.mars.platform.FacebookPlatform;

/**
 * <p>FB分享網址Activity</p>
 * Extra "appLinkUrl": the link to share. Result: "4"/"1" {Sharer, postId}, "4"/"2" {Sharer}
 * or "4"/"3" {Sharer, error}.
 */
public class FacebookSharerActivity extends Activity
{
	private CallbackManager callbackManager = null;
	/**
	 * Set by the first sendResult; every later call returns at once.
	 */
	private boolean resultSent = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		try
		{
			ShareContent<?, ?> content = buildContent();
			// Null means the subclass has already sent an error and finished, so no dialog is
			// created.
			if (content == null)
				return;

			ShareDialog shareDialog = new ShareDialog(this);
			callbackManager = CallbackManager.Factory.create();
			shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>()
			{
				@Override
				public void onSuccess(Sharer.Result result)
				{
					// A null post id becomes "", so a success always carries two arguments.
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

			// Checked after the callback is registered; when the dialog cannot show the content,
			// an error is sent and show is never called.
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

	/** The content to share, or null once an error has been sent. */
	protected ShareContent<?, ?> buildContent()
	{
		String link = getIntent().getStringExtra("appLinkUrl");
		// A missing extra yields an empty Uri, not an exception.
		return new ShareLinkContent.Builder()
				.setContentUrl(Uri.parse(link != null ? link : ""))
				.build();
	}

	/** The API name that leads every result. */
	protected String apiName()
	{
		return FacebookPlatform.SHARER_API;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// An unclaimed or unexpected result counts as cancel; the flag ignores it when a result
		// was already sent.
		if (callbackManager == null || !callbackManager.onActivityResult(requestCode, resultCode, data))
			sendResult(FacebookPlatform.FACEBOOK_PLATFORM_CALLBACK_ONCANCEL_MSG, null);
	}

	protected void sendResult(String code, String detail)
	{
		if (resultSent)
			return;
		resultSent = true;
		UjLog.LogInfo("[" + getClass().getSimpleName() + "] result " + code + (detail != null ? " " + detail : ""));
		// Cancel passes a null detail, which gives {apiName} alone. An error gives {apiName,
		// message}, for example {SHARER_API, "ShareDialog cannot show this content"}.
		String[] args = detail != null
				? new String[]{apiName(), detail}
				: new String[]{apiName()};
		MarsMain.Instance().SendMessage(OperationBase.PLATFORM_FACEBOOK_AGENT, code, args);
		finish();
	}
}
