// Stand-in for Facebook's Graph API "/me/friends", which cannot be reached here: a Robolectric shadow of
// GraphRequest.executeAsync that answers that call from the friends a test hands it for a Facebook user
// (setFriends): "data" lists the friends who play the game ({id, name}) and "summary.total_count" counts all the
// user's friends. It answers for the user of the request's access token, and refuses a request without a valid
// token as the Graph API does. The callback runs on the main thread. Every other Graph call goes on to the real
// library. Registered in robolectric.properties (shadows, instrumentedPackages).
package standin.facebook;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestAsyncTask;
import com.facebook.GraphResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(value = GraphRequest.class, isInAndroidSdk = false)
public class ShadowGraphRequest {
    private static final Map<String, JSONObject> friendsOf = new ConcurrentHashMap<>();

    @RealObject
    private GraphRequest request;

    /** The friends of this Facebook user: totalCount in all, of whom these play the game (id, name, id, name...). */
    public static void setFriends(String userId, int totalCount, String... idAndName) throws JSONException {
        JSONArray data = new JSONArray();
        for (int i = 0; i + 1 < idAndName.length; i += 2) {
            data.put(new JSONObject().put("id", idAndName[i]).put("name", idAndName[i + 1]));
        }
        friendsOf.put(userId, new JSONObject().put("data", data)
                .put("summary", new JSONObject().put("total_count", totalCount)));
    }

    @Implementation
    protected GraphRequestAsyncTask executeAsync() throws JSONException {
        if (!"/me/friends".equals(request.getGraphPath())) {
            return reflector(GraphRequestReflector.class, request).executeAsync();
        }
        AccessToken token = request.getAccessToken();
        final GraphResponse response;
        if (token == null || token.isExpired()) {
            response = new GraphResponse(request, null, new FacebookRequestError(2500, "OAuthException",
                    "An active access token must be used to query information about the current user."));
        } else {
            JSONObject friends = friendsOf.get(token.getUserId());
            if (friends == null) {
                friends = new JSONObject().put("data", new JSONArray())
                        .put("summary", new JSONObject().put("total_count", 0));
            }
            response = new GraphResponse(request, null, friends.toString(), friends);
        }
        new Handler(Looper.getMainLooper()).post(() -> request.getCallback().onCompleted(response));
        return null;
    }

    @ForType(GraphRequest.class)
    interface GraphRequestReflector {
        @Direct
        GraphRequestAsyncTask executeAsync();
    }
}
