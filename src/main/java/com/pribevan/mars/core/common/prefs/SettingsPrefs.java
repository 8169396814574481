/*
 * Stores app-wide Mars settings in one shared BasePrefs scope, "Mars_Prefs_Dictionary" behind the
 * environment prefix, through a lazily created singleton. It holds a long setting version, the
 * setting data and four JSON sections: fan page, management, menu and platform. Every setter here
 * goes through a cached BasePrefs setter, so each value sits both in the scope blob and under its
 * own plain key, and clearPrefs removes all of them. The JSON getters read the value back as text
 * and parse it, returning an empty JSONObject when nothing is stored or parsing fails.
 */
package com.pribevan.mars.core.common.prefs;

import android.content.Context;

import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.common.utils.UjLog;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsPrefs extends  BasePrefs{
    private static SettingsPrefs instance = null;
    public  static SettingsPrefs getInstance()  {
        try {
            // If the context lookup throws, the error is printed and null is returned, and
            // creation is tried again on the next call.
            if (instance == null) {
                UjLog.LogDebug("create new prefs_settings");
                instance = new SettingsPrefs(MarsMain.Instance().GetContext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return instance;
    }

    public SettingsPrefs (Context context)  {
        super(context);
        try {
            super.loadScope("Mars_Prefs_Dictionary");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public  void clearPrefs()  {
        try {
            // Reads the saved blob rather than cache and removes each key it lists, then the blob
            // itself, so reload leaves cache empty; a malformed blob is logged and nothing is
            // removed.
            JSONObject jsonObject = new JSONObject(prefs.getString(storageKey(), new JSONObject().toString()));
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                prefs.edit().remove(key).apply();
            }
            prefs.edit().remove(storageKey()).apply();
            reload();
        }catch (JSONException e){
            UjLog.LogErr(e.getMessage());
        }
    }

    @Override
    public  void clearAllData()  {
        // Wipes the whole default preferences file, which every BasePrefs subclass shares, but
        // reloads only this object's cache.
        prefs.edit().clear().apply();
        reload();
    }

    // 設定檔
    public  void setSettingVersion(long settingVersion)  {
        super.setLong("Mars_SettingVersion", settingVersion);
    }

    public  Long getSettingVersion()  {
        // Returns 0 when no version has been saved.
        return super.getLong("Mars_SettingVersion", Long.valueOf(0));
    }

    public void setSettingData(JSONObject settingData) {
        // Saved with setJson, unlike the sections below, which are saved as strings.
        super.setJson("Mars_SettingData", settingData);
    }

    public JSONObject getSettingData() {
        // When cached, the nested object comes back coerced to its JSON text and is parsed again
        // into a new object.
        String stored = super.getString("Mars_SettingData", "");

        try {
            if (stored.isEmpty())
                return new JSONObject();

            return new JSONObject(stored);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return new JSONObject();
    }

    // 粉絲頁
    public  void setFanPage(JSONObject fanPageSettings)  {
        // Stored as text, so the section is parsed again on every read.
        super.setString("Mars_FanPage", fanPageSettings.toString());
    }

    public  JSONObject getFanPage()  {
        String stored = super.getString("Mars_FanPage", "");
        try {
            if (stored.isEmpty())
                return new JSONObject();
            return new JSONObject(stored);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return new JSONObject();
    }

    // 後台管理
    public  void setManagement(JSONObject managementSettings)  {
        super.setString("Mars_Management", managementSettings.toString());
    }

    public  JSONObject getManagement()  {
        String stored = super.getString("Mars_Management", "");
        try {
            if (stored.isEmpty())
                return new JSONObject();

            return new JSONObject(stored);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return new JSONObject();
    }

    // 遊戲選單
    public  void setMenu(JSONObject menuSettings)  {
        super.setString("Mars_Menu", menuSettings.toString());
    }

    public  JSONObject getMenu()  {
        String stored = super.getString("Mars_Menu", "");
        try {
            if (stored.isEmpty())
                return new JSONObject();

            return new JSONObject(stored);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return new JSONObject();
    }

    // 遊戲平台
    public  void setPlatform(JSONObject platformSettings)  {
        super.setString("Mars_Platform", platformSettings.toString());
    }

    public  JSONObject getPlatform()  {
        String stored = super.getString("Mars_Platform", "");
        try {
            if (stored.isEmpty())
                return new JSONObject();

            return new JSONObject(stored);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return new JSONObject();
    }
}
