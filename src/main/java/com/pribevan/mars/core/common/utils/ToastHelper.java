/*
 * Shows toasts through one cached Toast that is reused, with its text and duration updated on each
 * call. The static initializer reflects into the toast's private mTN object and its mHandler.
 * hookToast swaps that handler for a HookedHandler whose dispatchMessage catches and prints
 * exceptions and passes messages on to the original handler's handleMessage.
 */
package com.pribevan.mars.core.common.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.lang.reflect.Field;

public class ToastHelper
{
    private static Toast cachedToast;
    private static Field toastTnField;
    private static Field toastHandlerField;

    /**
     * If either field lookup fails, the fields stay null, and hookToast's later failure is caught
     * and printed, leaving the toast unhooked.
     */
    static
    {
        try
        {
        	toastTnField = Toast.class.getDeclaredField("mTN");
        	toastTnField.setAccessible(true);

            toastHandlerField = toastTnField.getType().getDeclaredField("mHandler");
            toastHandlerField.setAccessible(true);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void show(Context context, CharSequence text, int duration)
    {
        if (cachedToast == null)
        {
            // The toast is held in a static field, so it is built on the application context
            // rather than the caller's context.
            cachedToast = Toast.makeText(context.getApplicationContext(), text, duration);
            hookToast(cachedToast);
        }
        else
        {
        	cachedToast.setDuration(duration);
            cachedToast.setText(text);
        }

        cachedToast.show();
    }
    
    // Replaces the toast's internal handler with one that swallows exceptions thrown while dispatching
    private static void hookToast(Toast toast)
    {
        try
        {
            Object tn = toastTnField.get(toast);
            Handler preHandler = (Handler) toastHandlerField.get(tn);
            toastHandlerField.set(tn, new HookedHandler(preHandler));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    private static class HookedHandler extends Handler
    {
        private Handler target;

        public HookedHandler(Handler target)
        {
            this.target = target;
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
            // For plain messages, super.dispatchMessage ends in this override, so the original
            // handler runs inside the try.
            target.handleMessage(msg);
        }
    }
}
