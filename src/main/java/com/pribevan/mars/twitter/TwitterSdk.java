/*
 * Runs the OAuth 1.0a login and tweet posting against the configured API hosts, always on
 * background threads. Every call goes through request or uploadMedia, which sign with
 * authorizationHeader using the app keys from setCredentials plus an optional token pair, and
 * readResponse turns each connection into a code and a body. The login is split in two: login
 * stores a request token in volatile fields, and setOauthVerifier later takes and clears it, so
 * each request token serves one verifier. Posting uses the token pair saved by a finished login,
 * or the pair from setCredentials when none is saved.
 */
package com.pribevan.mars.twitter;

import com.pribevan.mars.MarsDefines;
import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.common.SharedPrefs;
import com.pribevan.mars.core.common.SystemSetting;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.common.utils.UjTools;
import com.pribevan.mars.core.plugin.OperationBase;
import com.pribevan.mars.platform.TwitterPlatform;
import com.pribevan.mars.view.FrameManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import android.util.Base64;

import org.json.JSONObject;

/**
 * <p>Twitter登入與發推 (OAuth 1.0a, HMAC-SHA1)</p>
 * The API hosts are the string settings Twitter_API_URL and Twitter_Upload_URL; the callback is
 * Twitter_Callback_URL. login(): request token -> authorize page in frame 126 (SimpleWebFrame,
 * TwitterCallbackClient) -> setOauthVerifier() -> access token -> verify credentials ->
 * Set[Sys]TwitterAccount*, "6"/"1" {userId, screenName}, RequestDispatcherSns(TWITTER, "token,id,name,photoUrl");
 * any failure "6"/"2" {reason}. postTweet/postTweetWithImage: "6"/"3" {tweetId} or "6"/"4" {reason}.
 */
public class TwitterSdk
{
	private static TwitterSdk instance = null;

	public static TwitterSdk getInstance()
	{
		if (instance == null)
			instance = new TwitterSdk();
		return instance;
	}

	// App keys and default (app owner) token, from the settings reply "twitterSettings"
	private String apiKey = "";
	private String apiKeySecret = "";
	/**
	 * accessToken and accessTokenSecret are the fallback that userToken and userTokenSecret return
	 * when no user token is saved.
	 */
	private String accessToken = "";
	private String accessTokenSecret = "";

	// Request token of the login in progress
	private volatile String requestToken = "";
	/**
	 * volatile because login writes these on a worker thread and setOauthVerifier reads them on
	 * the caller's thread; an empty requestToken means no login is waiting.
	 */
	private volatile String requestTokenSecret = "";

	private final SecureRandom random = new SecureRandom();

	/**
	 * Set this before login or posting: every signature uses apiKey and apiKeySecret, which start
	 * empty.
	 */
	public void setCredentials(String apiKey, String apiKeySecret, String accessToken, String accessTokenSecret)
	{
		this.apiKey = apiKey;
		this.apiKeySecret = apiKeySecret;
		this.accessToken = accessToken;
		this.accessTokenSecret = accessTokenSecret;
	}

	/**
	 * 取得request token後開啟授權頁(frame 126)
	 */
	public void login()
	{
		// Every public call starts its own thread; results come back only as messages.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					Map<String, String> oauthExtra = new HashMap<String, String>();
					// The callback travels as a signed oauth parameter, not in the body.
					oauthExtra.put("oauth_callback", UjTools.GetStringResource("Twitter_Callback_URL"));
					// No user token exists yet, so this call is signed with the app secret alone
					// and an empty token secret.
					Response response = request("POST", apiUrl() + "/oauth/request_token", oauthExtra,
							new HashMap<String, String>(), "", "");
					if (response.code != 200)
					{
						loginFailed("request_token " + response.code);
						return;
					}
					Map<String, String> values = parseForm(response.body);
					// A field missing from the reply becomes "", and an empty token stops the
					// login just below.
					requestToken = values.containsKey("oauth_token") ? values.get("oauth_token") : "";
					requestTokenSecret = values.containsKey("oauth_token_secret") ? values.get("oauth_token_secret") : "";
					if (requestToken.isEmpty())
					{
						loginFailed("request_token empty");
						return;
					}

					String authorizeUrl = apiUrl() + "/oauth/authorize?oauth_token=" + encode(requestToken);
					UjLog.LogInfo("[Twitter] authorize " + authorizeUrl);
					// The flow pauses here and continues only when setOauthVerifier is called
					// while requestToken is still stored.
					FrameManager.getInstance().openFrameWithData(126, new Object[]{authorizeUrl});
				}
				catch (Exception e)
				{
					UjLog.LogErr("[Twitter] login", e);
					loginFailed(e.getMessage());
				}
			}
		}).start();
	}

	/**
	 * 授權頁回到callback後，以verifier換取access token並確認帳號
	 */
	public void setOauthVerifier(final String oauthVerifier)
	{
		// The request token is used once: a second callback page load finds none and is ignored.
		final String token = requestToken;
		final String tokenSecret = requestTokenSecret;
		requestToken = "";
		requestTokenSecret = "";
		if (token.isEmpty())
		{
			UjLog.LogWarn("[Twitter] no login in progress, verifier ignored");
			return;
		}

		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// An empty or null verifier has already used up the request token, so the user
					// must start the login again.
					if (oauthVerifier == null || oauthVerifier.isEmpty())
					{
						// The user denied the app on the authorize page.
						loginFailed("denied");
						return;
					}

					Map<String, String> oauthExtra = new HashMap<String, String>();
					oauthExtra.put("oauth_verifier", oauthVerifier);
					// Signed with the request token pair taken above.
					Response response = request("POST", apiUrl() + "/oauth/access_token", oauthExtra,
							new HashMap<String, String>(), token, tokenSecret);
					if (response.code != 200)
					{
						loginFailed("access_token " + response.code);
						return;
					}
					Map<String, String> values = parseForm(response.body);
					String userToken = values.containsKey("oauth_token") ? values.get("oauth_token") : "";
					// These become the user's token pair, used for verify_credentials and later
					// saved for posting.
					String userTokenSecret = values.containsKey("oauth_token_secret") ? values.get("oauth_token_secret") : "";

					Response verify = request("GET", apiUrl() + "/1.1/account/verify_credentials.json",
							new HashMap<String, String>(), new HashMap<String, String>(), userToken, userTokenSecret);
					if (verify.code != 200)
					{
						loginFailed("verify_credentials " + verify.code);
						return;
					}
					JSONObject user = new JSONObject(verify.body);
					// JSON values win and the access-token form values are the fallback, e.g. a
					// reply with user_id=42 and no id_str gives userId "42".
					String userId = user.optString("id_str", values.containsKey("user_id") ? values.get("user_id") : "");
					String screenName = user.optString("screen_name", values.containsKey("screen_name") ? values.get("screen_name") : "");
					// name falls back to the screen name, and photoUrl to "".
					String name = user.optString("name", screenName);
					String photoUrl = user.optString("profile_image_url_https", "");

					// Saved in both stores, which userToken and userTokenSecret read back for
					// posting.
					SystemSetting.getInstance().setValue("SYS_Twitter_Access_Token", userToken);
					SystemSetting.getInstance().setValue("SYS_Twitter_Access_Token_Secret", userTokenSecret);
					// SystemSetting stores nothing on Android 11+ (scoped storage): keep the user's token in the prefs too
					SharedPrefs.getInstance().setString("Twitter_Access_Token", userToken);
					SharedPrefs.getInstance().setString("Twitter_Access_Token_Secret", userTokenSecret);

					TwitterPlatform.SetTwitterAccountUID(userId);
					TwitterPlatform.SetSysTwitterAccountUID(userId);
					TwitterPlatform.SetTwitterAccountDisplayName(name);
					TwitterPlatform.SetSysTwitterAccountDisplayName(name);
					TwitterPlatform.SetTwitterAccountPhotoURL(photoUrl);
					TwitterPlatform.SetSysTwitterAccountPhotoURL(photoUrl);

					UjLog.LogInfo("[Twitter] login verified: " + userId + " @" + screenName);
					// The success message goes out before the SNS dispatch.
					MarsMain.Instance().SendMessage(OperationBase.PLATFORM_TWITTER_AGENT, TwitterPlatform.TWITTER_PLATFORM_LOGIN_VERIFY_SUCCEEDED,
							new String[]{userId, screenName});
					// Fields are joined by commas, e.g. token t, id 42, name N and no photo give
					// "t,42,N,".
					LoginMgr.Instance().RequestDispatcherSns(MarsDefines.Platform.TWITTER, userToken + "," + userId + "," + name + "," + photoUrl);
				}
				catch (Exception e)
				{
					UjLog.LogErr("[Twitter] verifier", e);
					loginFailed(e.getMessage());
				}
			}
		}).start();
	}

	public void postTweet(final String message)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// postStatus catches its own errors, so this thread needs no try.
				postStatus(message, null);
			}
		}).start();
	}

	public void postTweetWithImage(final String message, final byte[] imageData)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// The image is uploaded first, and only its media_id_string is passed on to
					// the status update.
					Response upload = uploadMedia(imageData);
					if (upload.code != 200)
					{
						tweetFailed("media/upload " + upload.code);
						return;
					}
					String mediaId = new JSONObject(upload.body).getString("media_id_string");
					postStatus(message, mediaId);
				}
				catch (Exception e)
				{
					UjLog.LogErr("[Twitter] postTweetWithImage", e);
					tweetFailed(e.getMessage());
				}
			}
		}).start();
	}

	/*<!-- == = = = = = = = = = = = = = = = = = = = = = = = =Internal Operation = = = = = = = = = = = = = = = = = = = = = = = = = == -->*/

	private void postStatus(String message, String mediaId)
	{
		try
		{
			Map<String, String> params = new HashMap<String, String>();
			params.put("status", message);
			if (mediaId != null)
				params.put("media_ids", mediaId);
			// The status text is a body param, so it is covered by the signature as well as sent
			// in the form.
			Response response = request("POST", apiUrl() + "/1.1/statuses/update.json",
					new HashMap<String, String>(), params, userToken(), userTokenSecret());
			if (response.code != 200)
			{
				tweetFailed(String.valueOf(response.code));
				return;
			}
			// A missing id_str still counts as success and sends an empty tweet ID.
			String tweetId = new JSONObject(response.body).optString("id_str", "");
			MarsMain.Instance().SendMessage(OperationBase.PLATFORM_TWITTER_AGENT, TwitterPlatform.TWITTER_PLATFORM_POST_TWEET_SUCCEEDED,
					new String[]{tweetId});
		}
		catch (Exception e)
		{
			UjLog.LogErr("[Twitter] postTweet", e);
			tweetFailed(e.getMessage());
		}
	}

	/** The signed-in user's token, else the token of the settings */
	private String userToken()
	{
		// The prefs value is read first, with the SystemSetting value only as its default when the
		// key is absent; the app token is used when both give nothing.
		String stored = SharedPrefs.getInstance().getString("Twitter_Access_Token", SystemSetting.getInstance().getValue("SYS_Twitter_Access_Token"));
		return stored != null && !stored.isEmpty() ? stored : accessToken;
	}

	private String userTokenSecret()
	{
		// The saved token, not the secret, decides between the saved secret and the app secret,
		// matching the choice userToken makes.
		String stored = SharedPrefs.getInstance().getString("Twitter_Access_Token", SystemSetting.getInstance().getValue("SYS_Twitter_Access_Token"));
		return stored != null && !stored.isEmpty()
				? SharedPrefs.getInstance().getString("Twitter_Access_Token_Secret", SystemSetting.getInstance().getValue("SYS_Twitter_Access_Token_Secret")) : accessTokenSecret;
	}

	private void loginFailed(String reason)
	{
		UjLog.LogErr("[Twitter] login failed: " + reason);
		// A null reason, as from an exception without a message, is sent as "".
		MarsMain.Instance().SendMessage(OperationBase.PLATFORM_TWITTER_AGENT, TwitterPlatform.TWITTER_PLATFORM_LOGIN_VERIFY_FAILED,
				new String[]{reason != null ? reason : ""});
	}

	private void tweetFailed(String reason)
	{
		UjLog.LogErr("[Twitter] tweet failed: " + reason);
		MarsMain.Instance().SendMessage(OperationBase.PLATFORM_TWITTER_AGENT, TwitterPlatform.TWITTER_PLATFORM_POST_TWEET_FAILED,
				new String[]{reason != null ? reason : ""});
	}

	private String apiUrl()
	{
		return UjTools.GetStringResource("Twitter_API_URL");
	}

	/**
	 * Status code and UTF-8 body of one HTTP exchange; the body is "" when no stream was
	 * available.
	 */
	private static class Response
	{
		int code;
		String body;
	}

	/**
	 * Signed request; params go in the query (GET) or as a form body (POST).
	 */
	private Response request(String method, String url, Map<String, String> oauthExtra, Map<String, String> params,
							 String token, String tokenSecret) throws Exception
	{
		// The signature uses the bare URL, and GET params are signed as params before being
		// appended as the query string.
		String authorization = authorizationHeader(method, url, oauthExtra, params, token, tokenSecret);
		String form = formEncode(params);

		// Example: a GET with {count=2} goes to url?count=2, while a POST with no params still
		// sends an empty form body.
		HttpURLConnection connection = (HttpURLConnection) new URL(
				method.equals("GET") && !form.isEmpty() ? url + "?" + form : url).openConnection();
		connection.setRequestMethod(method);
		// 15 s each for connecting and reading; the upload allows 30 s to read.
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(15000);
		connection.setRequestProperty("Authorization", authorization);
		if (method.equals("POST"))
		{
			byte[] body = form.getBytes("UTF-8");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(body);
			out.close();
		}
		return readResponse(connection);
	}

	private Response uploadMedia(byte[] imageData) throws Exception
	{
		String url = UjTools.GetStringResource("Twitter_Upload_URL") + "/1.1/media/upload.json";
		// Multipart bodies are not part of the OAuth signature.
		String authorization = authorizationHeader("POST", url, new HashMap<String, String>(),
				new HashMap<String, String>(), userToken(), userTokenSecret());
		// A random boundary makes a clash with the image bytes unlikely.
		String boundary = "----MarsTwitter" + Long.toHexString(random.nextLong());

		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod("POST");
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(30000);
		connection.setDoOutput(true);
		connection.setRequestProperty("Authorization", authorization);
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		OutputStream out = connection.getOutputStream();
		// One part named media: boundary line, headers, blank line, raw bytes, then the closing
		// boundary ending in two dashes.
		out.write(("--" + boundary + "\r\n"
				+ "Content-Disposition: form-data; name=\"media\"; filename=\"image\"\r\n"
				+ "Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
		out.write(imageData);
		out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
		out.close();
		return readResponse(connection);
	}

	private Response readResponse(HttpURLConnection connection) throws Exception
	{
		Response response = new Response();
		response.code = connection.getResponseCode();
		// Codes of 400 and above read the error stream, which can be null; in that case the body
		// stays empty.
		InputStream in = response.code < 400 ? connection.getInputStream() : connection.getErrorStream();
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		if (in != null)
		{
			byte[] chunk = new byte[4096];
			int n;
			while ((n = in.read(chunk)) != -1)
				buffer.write(chunk, 0, n);
			in.close();
		}
		response.body = buffer.toString("UTF-8");
		connection.disconnect();
		// Anything but 200 is logged here with URL and body, and callers in this class also treat
		// anything but 200 as failure.
		if (response.code != 200)
			UjLog.LogWarn("[Twitter] " + connection.getURL() + " -> " + response.code + " " + response.body);
		return response;
	}

	private String authorizationHeader(String method, String url, Map<String, String> oauthExtra,
									   Map<String, String> params, String token, String tokenSecret) throws Exception
	{
		// LinkedHashMap keeps insertion order for the header; the signature does not depend on
		// that order because its pairs are sorted.
		Map<String, String> oauth = new LinkedHashMap<String, String>();
		oauth.put("oauth_consumer_key", apiKey);
		// Two random longs in hex give a nonce of up to 32 characters, new for every request.
		oauth.put("oauth_nonce", Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong()));
		oauth.put("oauth_signature_method", "HMAC-SHA1");
		// Whole seconds, e.g. 12345678 ms gives "12345".
		oauth.put("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
		// Without a token, as for the request-token call, oauth_token is left out rather than sent
		// empty.
		if (token != null && !token.isEmpty())
			oauth.put("oauth_token", token);
		oauth.put("oauth_version", "1.0");
		// Extras such as oauth_callback or oauth_verifier are added last and are signed too.
		oauth.putAll(oauthExtra);

		// Signature base: METHOD&url&sorted(encoded oauth + request params)
		List<String> pairs = new ArrayList<String>();
		for (Map.Entry<String, String> entry : oauth.entrySet())
			pairs.add(encode(entry.getKey()) + "=" + encode(entry.getValue()));
		for (Map.Entry<String, String> entry : params.entrySet())
			pairs.add(encode(entry.getKey()) + "=" + encode(entry.getValue()));
		Collections.sort(pairs);
		StringBuilder paramString = new StringBuilder();
		for (String pair : pairs)
		{
			if (paramString.length() > 0)
				paramString.append('&');
			paramString.append(pair);
		}
		// Example: a POST to u with pairs a=1 and b=2 gives "POST&" + encode(u) +
		// "&a%3D1%26b%3D2".
		String baseString = method + "&" + encode(url) + "&" + encode(paramString.toString());
		// The key is the app secret and the token secret joined by &, so an empty token secret
		// leaves a trailing &.
		String signingKey = encode(apiKeySecret) + "&" + encode(tokenSecret != null ? tokenSecret : "");

		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(signingKey.getBytes("UTF-8"), "HmacSHA1"));
		String signature = Base64.encodeToString(mac.doFinal(baseString.getBytes("UTF-8")), Base64.NO_WRAP);
		// Added after signing so the signature is not part of its own input; it then goes into the
		// header with the other oauth fields.
		oauth.put("oauth_signature", signature);

		StringBuilder header = new StringBuilder("OAuth ");
		boolean first = true;
		for (Map.Entry<String, String> entry : oauth.entrySet())
		{
			if (!first)
				header.append(", ");
			first = false;
			header.append(encode(entry.getKey())).append("=\"").append(encode(entry.getValue())).append('"');
		}
		return header.toString();
	}

	/**
	 * Params in map order, each key and value encoded; an empty map gives "".
	 */
	private static String formEncode(Map<String, String> params) throws UnsupportedEncodingException
	{
		StringBuilder form = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet())
		{
			if (form.length() > 0)
				form.append('&');
			form.append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
		}
		return form.toString();
	}

	private static Map<String, String> parseForm(String body) throws UnsupportedEncodingException
	{
		Map<String, String> values = new HashMap<String, String>();
		// Pairs without "=" or with an empty key are skipped, e.g. "a=1&b&=2" yields only a=1.
		for (String pair : body.split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
				values.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return values;
	}

	/** RFC 3986 percent-encoding, as OAuth 1.0a requires */
	private static String encode(String value) throws UnsupportedEncodingException
	{
		// URLEncoder writes form encoding, so spaces become %20 instead of +, * becomes %2A and ~
		// stays literal; null is treated as "".
		return URLEncoder.encode(value != null ? value : "", "UTF-8")
				.replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}
}
