/*
 * Singleton preferences store on BasePrefs, scoped to "Mars_Prefs_Dictionary" and created from the
 * MarsMain context on first use. clearPrefs removes only the keys recorded in the stored JSON
 * dictionary, plus the dictionary entry itself. clearAllData wipes every key in the preferences
 * file. Both then reload.
 */
package com.pribevan.mars.core.common;

import android.content.Context;

import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.common.prefs.BasePrefs;
import com.pribevan.mars.core.common.utils.UjLog;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SharedPrefs extends BasePrefs {
    private static SharedPrefs instance;

    public static SharedPrefs getInstance(){

        if( instance == null ){
            UjLog.LogDebug("create new prefs");
            instance = new SharedPrefs(MarsMain.Instance().GetContext());
        }

        return instance;
    }

    public SharedPrefs(Context context){
        super(context);
        super.loadScope("Mars_Prefs_Dictionary");
    }

    @Override
    public void clearPrefs() {
        try {

            // A missing dictionary parses as an empty object, so only the dictionary entry itself
            // is removed.
            JSONObject jobj = new JSONObject(prefs.getString(storageKey(), new JSONObject().toString()));

            // Remove every key recorded in the stored dictionary
            Iterator<String> iterator = jobj.keys();
            while(iterator.hasNext()) {
                String key = iterator.next();
                // Each key is removed in its own edit and applied asynchronously.
                prefs.edit().remove(key).apply();
            }

            prefs.edit().remove(storageKey()).apply();
            reload();
        } catch (JSONException e) {
            // Malformed JSON leaves every key in place and skips the reload.
            UjLog.LogErr(e.getMessage());
        }
    }

    @Override
    public void clearAllData() {
        prefs.edit().clear().apply();
        reload();
    }
}
