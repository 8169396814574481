/*
 * Fetches the current user's friends from the Graph API and caches them in static state shared by
 * every caller. RequestFriendList sends an asynchronous request; its callback stores the reported
 * total, adds each new id to a name map and an id list, and then posts a result message to the
 * Facebook agent. The static getters read this cache, so they only hold data once a callback has
 * run.
 */
package com.pribevan.mars.facebook.GraphApi;

import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.common.utils.UjTools;
import com.pribevan.mars.core.plugin.OperationBase;
import com.pribevan.mars.platform.FacebookPlatform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookFriendList {
    /**
     * Maps each friend id to the name it had when first seen; later names for the same id are not
     * stored.
     */
    private static Map<String,String>  friendNameMap = new HashMap<String, String>() ;
    /**
     * Ids in the order they first arrived, without duplicates; the shown code only adds to it and
     * never clears it.
     */
    private static List<String> friendIdList = new ArrayList<String>();
    /**
     * Taken from the response summary, so it can exceed the number of entries held in the id list.
     */
    private static int totalFriendCount = 0;

    public static void RequestFriendList()
    {
        Bundle param = new Bundle();
        param.putString("fields", "id");
        param.putString("fields", "name");
        // Runs asynchronously, so this method returns before any cached data changes.
        new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/friends", param, HttpMethod.GET, new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                if (null == response.getError())
                {
                    try {
                        JSONObject body = response.getJSONObject();
                        // A missing "summary" or "total_count" throws JSONException, which skips
                        // the loop but still reaches the finally block.
                        FacebookFriendList.totalFriendCount  = body.getJSONObject("summary").getInt("total_count");
                        JSONArray arrayData = response.getJSONObject().getJSONArray("data");
                        UjLog.LogInfo("[Total Friends : "+TotalFriends()+"]");
                        for(int idx = 0; idx < arrayData.length(); ++idx)
                        {
                            // The two duplicate checks are separate, so the map and the list each
                            // skip ids they already hold.
                            if (false == FacebookFriendList.friendNameMap.containsKey(arrayData.getJSONObject(idx).getString("id")))
                            {
                                FacebookFriendList.friendNameMap.put(arrayData.getJSONObject(idx).getString("id"),
                                        arrayData.getJSONObject(idx).getString("name"));
                            }
                            if (false == FacebookFriendList.friendIdList.contains(arrayData.getJSONObject(idx).getString("id")))
                            {
                                FacebookFriendList.friendIdList.add(arrayData.getJSONObject(idx).getString("id"));
                            }
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                    finally {
                        // Sent after parsing whether or not it threw, always with result "0".
                        MarsMain.Instance().SendMessage(OperationBase.PLATFORM_FACEBOOK_AGENT,
                                FacebookPlatform.FACEBOOK_PLATFORM_CALLBACK_ONSUCCESS_MSG,
                                new String[]{FacebookPlatform.FRIENDLIST_API,Integer.toString(0)});
                    }
                }
                else
                {
                    // The error path shows a toast with the error code and sends that code to the
                    // agent in place of "0".
                    UjTools.SafeToast(UjTools.GetStringResource("FailErrorCode")+ Integer.toString(response.getError().getErrorCode()));
                    MarsMain.Instance().SendMessage(OperationBase.PLATFORM_FACEBOOK_AGENT,
                            FacebookPlatform.FACEBOOK_PLATFORM_CALLBACK_ONERROR_MSG,
                            new String[]{FacebookPlatform.FRIENDLIST_API,Integer.toString(response.getError().getErrorCode())});
                }
            }
        }).executeAsync();
    }

    public static List<String> GetFriendList()
    {
        // Returns the stored list itself, the same object the callback appends to.
        return friendIdList;
    }

    public static String GetFriendName(String id)
    {
        return friendNameMap.get(id);
    }
    public static int TotalFriends()
    {
        return totalFriendCount;
    }
    public static int InGameFriendCount()
    {
        return GetFriendList().size();
    }
    public static int NotInGameFriendsCount()
    {
        // For example, a total of 10 with 4 cached ids gives 6.
        return TotalFriends() - InGameFriendCount();
    }
}
