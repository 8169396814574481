/*
 * Shows text through a single shared Toast, reused on every later call, and wraps that toast's
 * internal message handler so that exceptions thrown while it processes messages are printed
 * instead of propagating. The static block looks up the private "mTN" field of Toast and the
 * "mHandler" field of its type once. The first show() creates the toast and hooks it. Later calls
 * only change its text and duration.
 */
package com.pribevan.mars.core.common.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.StringRes;
import android.widget.Toast;

import java.lang.reflect.Field;

public class ToastCompat
{
	/**
	 * Set by the static block; if the lookup fails they stay null, hook then throws inside its own
	 * try and the toast is shown unwrapped.
	 */
	private static Field _fieldTN;
	private static Field _fieldTNHandler;
	/**
	 * Built from the application context on the first show and kept for every later call.
	 */
	private static Toast _toast;
	
	static
	{
		try
		{
			_fieldTN = Toast.class.getDeclaredField("mTN");
			_fieldTN.setAccessible(true);
			
			_fieldTNHandler = _fieldTN.getType().getDeclaredField("mHandler");
		    _fieldTNHandler.setAccessible(true);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private ToastCompat()
	{
		
	}
	
	public static void show(Context context, CharSequence text, int duration)
	{
		if(_toast == null)
		{
			_toast = Toast.makeText(context.getApplicationContext(), text, duration);
			hook(_toast);
		}
		else
		{
			_toast.setDuration(duration);
			_toast.setText(text);
		}
		
		_toast.show();
	}

	public static void show(Context context, @StringRes int resId, int duration)
	{
		if(_toast == null)
		{
			_toast = Toast.makeText(context.getApplicationContext(), resId, duration);
			hook(_toast);
		}
		else
		{
			_toast.setDuration(duration);
			_toast.setText(context.getString(resId));
		}
			
		_toast.show();
	}
	
	private static void hook(Toast toast)
	{
		try
		{
			Object tn = _fieldTN.get(toast);
			Handler preHandler = (Handler) _fieldTNHandler.get(tn);
			// Keeps the original handler so SafeHandler can hand each message on to it.
			_fieldTNHandler.set(tn, new SafeHandler(preHandler));
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private static class SafeHandler extends Handler
	{
		private Handler _impl;

		public SafeHandler(Handler impl)
		{
			_impl = impl;
		}

		@Override
		public void dispatchMessage(Message msg)
		{
			try
			{
				super.dispatchMessage(msg);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		@Override
		public void handleMessage(Message msg)
		{
			_impl.handleMessage(msg);
		}
	}
}
