/*
 * Stores Facebook access tokens as Gson JSON in the default SharedPreferences, under keys prefixed
 * with the service environment name and a dash. Saved key names are also kept in a JSON index
 * under Facebook_Prefs_Dictionary so removeAllTokens can find them. getInstance builds the
 * singleton, loads the index and sets the prefix.
 */
package com.pribevan.mars.facebook;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.facebook.AccessToken;
import com.google.gson.Gson;
import com.pribevan.mars.MarsSettings;
import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.common.utils.UjLog;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookTokenStore 
{
	private static FacebookTokenStore instance; 
	private static SharedPreferences preferences;
	private static JSONObject keysIndex; 
	private static String prefix = "";

	/**獲取單例**/
	public static FacebookTokenStore getInstance(){
		if(instance == null)
			instance = new FacebookTokenStore(MarsMain.Instance().GetContext());
		if(keysIndex == null){
			try {
				String serviceEnv = MarsSettings.serviceEnvironment;
				// For example, an environment of prod produces keys like prod-name, while a null
				// or empty environment adds no prefix. A corrupt index is logged and leaves
				// keysIndex null.
				prefix = serviceEnv != null && !serviceEnv.equals("") ? serviceEnv + "-" : "";
				keysIndex = new JSONObject(preferences.getString("Facebook_Prefs_Dictionary", new JSONObject().toString()));
			} catch (JSONException e) {
				UjLog.LogErr(e.getMessage());
			}
		}
		return instance;
	}
	public FacebookTokenStore(Context context) {
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	public void saveToken(String key, AccessToken token) {
		try {
			// Only the key names in the index matter; they are stored without the prefix, which is
			// added when the token itself is written.
			keysIndex.put(key, "");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Gson gson = new Gson();
		String tokenJson = gson.toJson(token);
		preferences.edit().putString(prefix + key, tokenJson).apply();
		preferences.edit().putString("Facebook_Prefs_Dictionary", keysIndex.toString()).apply();
	}

	public AccessToken loadToken(String key, String permission) {
		Gson gson = new Gson();
		SharedPreferences prefs;
		// Reads the prefixed key when present and otherwise falls back to the bare key.
		if (preferences.contains(prefix + key)){
			prefs = preferences;
			key = prefix + key;
		}
		else {
			prefs = preferences;
		}
		return gson.fromJson(prefs.getString(key, ""), AccessToken.class);
	}
	
	public void removeAllTokens() {
		try {
			// Re-reads the index from storage instead of relying on the in-memory copy.
			keysIndex = new JSONObject(preferences.getString("Facebook_Prefs_Dictionary", new JSONObject().toString()));
			Iterator<String> it = keysIndex.keys();
			while(it.hasNext()){
				String key = it.next();
				UjLog.LogDebug( "[Facebook Prefs] Delete data:"+key);
				preferences.edit().remove(prefix + key).apply();
			}
			preferences.edit().remove("Facebook_Prefs_Dictionary").apply();
			// Dropping both makes the next getInstance reload the index and recompute the prefix.
			instance = null;
			keysIndex = null;
		} catch (JSONException e) {
			UjLog.LogErr(e.getMessage());
		}
	}

	public void clearPreferences() {
		// Clears every entry in the default preferences file, not only the token keys.
		preferences.edit().clear().apply();
	}
}
