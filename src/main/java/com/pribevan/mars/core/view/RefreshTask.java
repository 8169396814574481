/*
 * Asks the VM for a garbage collection on a background thread, logging first; the result is always
 * null.
 */
package com.pribevan.mars.core.view;

import android.os.AsyncTask;

import com.pribevan.mars.core.common.utils.UjLog;

/**
 * Run after frames are closed or refreshed: asks the VM to collect the released frames and views
 * off the UI thread.
 */
public class RefreshTask extends AsyncTask<Void, Void, Void>
{
    @Override
    protected Void doInBackground(Void... params)
    {
        UjLog.LogDebug("RefreshTask - System.gc");
        System.gc();
        return null;
    }
}
