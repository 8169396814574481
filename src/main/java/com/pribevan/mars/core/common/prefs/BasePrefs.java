/*
 * Layers a per-scope JSON cache over the default SharedPreferences. Each set* call puts the value
 * into cache, saves the whole cache as one JSON string under storageKey, and also saves the value
 * under its own plain key. Each get* looks in cache first, then at the plain key, then falls back
 * to the caller's default. The *Forever setters write only the plain key and do not touch the
 * blob. Subclasses pick the scope with loadScope in their constructor, and reload re-reads the
 * saved blob into cache.
 */
package com.pribevan.mars.core.common.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.pribevan.mars.MarsSettings;

import org.json.JSONException;
import org.json.JSONObject;

public  abstract  class  BasePrefs {
    protected SharedPreferences prefs;
    protected JSONObject cache = new JSONObject();
    private String keyPrefix = "";
    private String scope = "";

    // 此範圍內所有值以 JSON 一併保存時使用的鍵
    protected String storageKey()
    {
        // Environment "dev" and scope "Mars_Prefs_Dictionary" give "dev-Mars_Prefs_Dictionary";
        // until loadScope runs, the scope is empty.
        return keyPrefix + scope;
    }

    public  BasePrefs(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String servEnv = MarsSettings.serviceEnvironment;
        keyPrefix = ((servEnv != null && !servEnv.equals(""))? servEnv + "-" : "");
    }

    protected boolean loadScope(String scope)  {
        this.scope = scope;
        return reload();
    }
    protected boolean reload()  {

        try {
            // A missing blob reads as "{}" and gives an empty cache; an unparsable one is printed
            // and the old cache is kept, and true is returned either way.
            String savedData = prefs.getString(storageKey(), new JSONObject().toString());
            cache = new JSONObject(savedData);
        } catch (Exception e) {
            e.printStackTrace();
        }
          return true;
    }

    protected void log(String msg)
    {
    }

    public void setString(String key, String val)
    {
        log("Pref - SetValue : " + key);
        try
        {
            cache.put(key, val);
        }
        catch (JSONException e)
        {
                e.printStackTrace();
        }

        // The blob and the plain key are written in two separate asynchronous edits, blob first;
        // the plain key is written even if the cache put failed.
        prefs.edit().putString(storageKey(), cache.toString()).apply();
        prefs.edit().putString(key, val).apply();
    }

    public String getString(String key, String val)
    {
        try
        {
            // JSONObject.getString coerces stored numbers or booleans to text, so a value saved
            // with setInt reads back here as its digits.
            if (cache.has(key))
                return cache.getString(key);

            return  prefs.getString(key, val);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        // Reached only after an exception, for instance when a plain key holds a non-string; this
        // returns "" rather than the caller's default.
        return "";
    }

    public void setInt(String key, int val)
    {
        log("Pref - SetValue : " + key);
        try
        {
            cache.put(key, val);
        }
        catch (JSONException e)
        {
                e.printStackTrace();
        }

        prefs.edit().putString(storageKey(), cache.toString()).apply();
        prefs.edit().putInt(key, val).apply();
    }

    public int getInt(String key, int val)
    {
        try
        {
            if (cache.has(key))
                return cache.getInt(key);

            return  prefs.getInt(key, val);
        }
        catch (Exception ex)
        {
                ex.printStackTrace();
        }

        // On any failure the result is 0, not the caller's default; getLong and getBoolean
        // likewise fall back to 0 and false.
        return 0;
    }

    public void setLong(String key, Long val)
    {
        log("Pref - SetValue : " + key);
        try
        {
            cache.put(key, val);
        }
        catch (JSONException e)
        {
                e.printStackTrace();
        }

        prefs.edit().putString(storageKey(), cache.toString()).apply();
        prefs.edit().putLong(key, val).apply();
    }

    public Long getLong(String key, Long val)
    {
        try
        {
            if (cache.has(key))
                return cache.getLong(key);

            return  prefs.getLong(key, val);
        }
        catch (Exception ex)
        {
                ex.printStackTrace();
        }

        return Long.valueOf("0");
    }

    public void setBoolean(String key, boolean val)
    {
        log("Pref - SetValue : " + key);
        try
        {
            cache.put(key, val);
        }
        catch (JSONException e)
        {
                e.printStackTrace();
        }

        prefs.edit().putString(storageKey(), cache.toString()).apply();
        prefs.edit().putBoolean(key, val).apply();
    }

    public boolean getBoolean(String key, boolean val)
    {
        try
        {
            if (cache.has(key))
                return cache.getBoolean(key);

            return  prefs.getBoolean(key, val);
        }
        catch (Exception ex)
        {
                ex.printStackTrace();
        }

        return false;
    }

    public void setIntForever(String key, int val)
    {
        log("Pref - SetValueForever : " + key);
        // If the same key is also in cache from an earlier set* call, get* keeps returning that
        // cached value, because cache is checked first.
        prefs.edit().putInt(key, val).apply();
    }

    public void setStringForever(String key, String val)
    {
        log("Pref - SetValueForever : " + key);

        prefs.edit().putString(key, val).apply();
    }

    public void setLongForever(String key, Long val)
    {
        log("Pref - SetValueForever : " + key);

        prefs.edit().putLong(key, val).apply();
    }

    public void clearMarsPrefs() {
        log(this.getClass().getName() + " - clear mars prefs...");

        clearPrefs();
    }
    public void clearAllPrefs() {
        log(this.getClass().getName() + " - clear all prefs...");

        clearAllData();
    }

    public abstract void clearPrefs();
    public abstract void clearAllData();

    public void setJson(String key, JSONObject val)
    {
        log("Pref - SetValue : " + key);
        try
        {
            // The JSONObject itself is nested in the blob, while the plain key holds its text.
            cache.put(key, val);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        prefs.edit().putString(storageKey(), cache.toString()).apply();
        prefs.edit().putString(key, val.toString()).apply();
    }

    public JSONObject getJson(String key, JSONObject val)
    {
        try
        {
            // A nested object is coerced to its JSON text by getString and parsed into a new
            // JSONObject.
            if (cache.has(key))
                return  new JSONObject(cache.getString(key));

            return  new JSONObject(prefs.getString(key, val.toString()));
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        // When the key is not cached, a null default or text that does not parse ends here with
        // null.
        return null;
    }

}
