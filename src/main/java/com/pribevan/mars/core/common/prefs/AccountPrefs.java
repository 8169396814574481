/*
 * Holds per-player preferences: each player's values live in a BasePrefs scope named after the
 * player id, and getInstance keeps one cached instance that it replaces whenever a different id is
 * asked for. The rule and privacy update times are written with setLongForever, so here they go
 * only under their own player-prefixed keys and are not added to the scope's JSON blob. getLong
 * therefore finds them through the SharedPreferences fallback. clearPrefs, which only removes keys
 * listed in the blob, leaves them in place, while clearAllData removes them.
 */
package com.pribevan.mars.core.common.prefs;

import android.content.Context;

import androidx.annotation.NonNull;

import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.common.utils.UjLog;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountPrefs extends BasePrefs {
    private  String playerId = "";
    private static AccountPrefs instance = null;
    public  static AccountPrefs getInstance(@NonNull final  String playerId)  {
        try {
            // Any failure here, including a failed context lookup, leaves the previous instance,
            // possibly null, as the result.
            if (instance == null || !playerId.equals(instance.getPlayerId())) {
                UjLog.LogDebug("create new prefs_account");
                instance = new AccountPrefs(MarsMain.Instance().GetContext(), playerId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return instance;
    }

    public  AccountPrefs (Context context, @NonNull final  String playerId)  {
        super(context);
        try {
            // An empty id is only printed: no scope is loaded, so the cache stays empty and
            // storageKey is just the environment prefix.
            if (playerId.equals("")) throw new Exception("PlayerId Is Null");
            this.playerId = playerId;
            UjLog.LogDebug("Load player data: " + playerId);
            super.loadScope(this.playerId + "-Mars_Prefs_Dictionary");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public  void clearPrefs()  {
        try {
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
        prefs.edit().clear().apply();
        reload();
    }

    public String getPlayerId() {
        return playerId;
    }


    private  String playerKey(String key) {
        // With environment "dev" and player "p1", this gives
        // "dev-p1-Mars_Prefs_Dictionary-PrivacyUpdateTime".
        return (storageKey() + "-" + key);
    }

    // 玩家同意規則相關資料
    public  void setUserRuleUpdateTime(Long val)  {
        super.setLongForever(playerKey("UserRuleUpdateTime"), val);
    }

    public  Long getUserRuleUpdateTime( Long def)  {
        return super.getLong(playerKey("UserRuleUpdateTime"), def);
    }

    // 玩家同意隱私權政策相關資料
    public  void setPrivacyUpdateTime(Long val)  {
        super.setLongForever(playerKey("PrivacyUpdateTime"), val);
    }

    public  Long getPrivacyUpdateTime( Long def)  {
        return super.getLong(playerKey("PrivacyUpdateTime"), def);
    }

}
