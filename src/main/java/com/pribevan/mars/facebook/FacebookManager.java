/*
 * Handles Facebook login, permission requests, sharing, friend-list requests and app-event logging
 * through a lazily created singleton. Login and friend-list requests run a FacebookAsyncTask whose
 * background thread polls the static FacebookLoginState.loginResult every 10 ms until it is
 * non-zero. onPreExecute resets that value to 0 first, and onPostExecute resets it again after the
 * completion step. Work that needs a Facebook screen is posted to the UI thread, which starts a
 * dedicated activity and passes its arguments in an intent bundle. The event-logging methods do
 * nothing until initEventLogger has created the logger.
 */
package com.pribevan.mars.facebook;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.pribevan.mars.MarsDefines;
import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.common.utils.UjTools;
import com.pribevan.mars.core.plugin.OperationBase;
import com.pribevan.mars.facebook.GraphApi.FacebookFriendList;
import com.pribevan.mars.net.NetworkManager;
import com.pribevan.mars.platform.MarsPlatform;

import java.util.Arrays;

/**
 * <p>FB登錄管理器</p>
 */
public class FacebookManager{
	private static FacebookManager instance; // 單例物件

    private AppEventsLogger eventLogger = null;
	
	/** 
	 * 獲取單例物件
	 *
	 * @return FacebookManager單例物件
	 */
	public static FacebookManager getInstance() {
		if(instance == null)
			instance = new FacebookManager();
		return instance;
	}
	
	/*<!-- == = = = = = = = = = = = = = = = = = = = = = = = =Facebook Operation = = = = = = = = = = = = = = = = = = = = = = = = = == -->*/

	/**
	 * 請求登入FB
	 *
	 * @param permissions the permissions
	 * @param platform    the platform
	 */
	public void requestLogin(final String[] permissions, final int platform) {

        // onPrepare runs on the UI thread just after loginResult is reset, so when the token is
        // valid it sets 1 and the background wait ends at once.
        FacebookCallback facebookCallback = new FacebookCallback() {
            @Override
            public void onPrepare() {
                if (isTokenValid()) {
                    FacebookLoginState.loginResult = 1;

                    // Joins token, profile id, name and picture URL with commas and leaves a field
                    // empty when no profile is loaded, so with no profile the string is the token
                    // followed by three commas; the picture is requested at 960 by 960.
                    String userInfo = AccessToken.getCurrentAccessToken().getToken() + ","
                            + (Profile.getCurrentProfile() != null ? Profile.getCurrentProfile().getId() : "") + ","
                            + (Profile.getCurrentProfile() != null ? Profile.getCurrentProfile().getName() : "") + ","
                            + (Profile.getCurrentProfile() != null ? Profile.getCurrentProfile().getProfilePictureUri(960, 960).toString() : "");
                    LoginMgr.Instance().RequestDispatcherSns(platform, userInfo);
                } else {
                    logOut(); //force logout if access token is not effective
                    // The background wait then lasts until loginResult becomes non-zero;
                    // launchFacebookLogin sets 3 itself only when posting to the UI thread throws.
                    FacebookManager.getInstance().launchFacebookLogin(permissions, platform);
                }
            }
            @Override
            public void awaitResult() {
                try {
                    // This loop blocks the AsyncTask worker thread, not the UI thread, and has no
                    // time limit.
                    while (FacebookLoginState.loginResult == 0) {
                        Thread.sleep(10);
                    }
                } catch (Exception e) {
                    UjLog.LogErr(this.getClass().getSimpleName(), e);
                }
            }
            @Override
            public void onComplete() { }
        };

        FacebookAsyncTask task = new FacebookAsyncTask(facebookCallback);
        task.execute();
	}

    public void logOut()
    {
        LoginManager.getInstance().logOut();
    }
	
	public void launchFacebookLogin(final String[] permissions, final int platform) {
		try {
			// The catch covers only failures before the runnable is posted; any exception inside
			// run happens later on the UI thread and is not caught here.
			MarsMain.Instance().GetActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// 扔出Activity登入
					Intent intent = new Intent(MarsMain.Instance().GetActivity(), FacebookLoginActivity.class);
					Bundle bundle = new Bundle();
					bundle.putStringArray("permission", permissions); //Message中的内容以键值对的形式传递
					bundle.putInt("platform", platform); //Message中的内容以键值对的形式传递
					intent.putExtras(bundle);
					MarsMain.Instance().GetActivity().startActivity(intent);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			FacebookLoginState.loginResult = 3; // no login activity: end the waiting thread
		}
	}

	/**
	 * 顯性申請有限的權限 此方法是線程的非阻塞方法
	 *
	 * @param type        登入類型
	 * @param permissions 權限字串 需要Facebook定義的字串
	 */
	public void requestExtendedPermissions(final int type, final String[] permissions) {

        // The loop stops at the first missing permission, and an empty array counts as all
        // granted.
        boolean allGranted = true;
        for (String permission : permissions) {
            if (!hasPermission(permission)) {
                allGranted = false;
                break;
            }
        }
        //already authorized
        if (allGranted) {
            // Setting 1 ends any wait in progress at once, which is how requestFriendList skips
            // the permission screen.
            FacebookLoginState.loginResult = 1;
            
            //若處於綁定模式，回報綁定成功
            if (LoginMgr.Instance().GetBindMode() != -1)
            {
                // Reports bind success with the player id and USERJOYBYFACEBOOK, then sets bind mode back
                // to -1.
                MarsMain.Instance().SendMessage(OperationBase.PLATFORM_MARS_AGENT, MarsPlatform.MARS_PLATFORM_MSG_BIND_SUCCESS,
                        new String[]{LoginMgr.Instance().GetPlayerID(),
                                Integer.toString(MarsDefines.Platform.USERJOYBYFACEBOOK)});

                // 回復Bind Mode
                LoginMgr.Instance().SetBindMode(-1);
            }
            return;
        }
        //needs authorization
        else {
            // Resetting to 0 keeps a waiting task polling while the permission screen is shown.
            FacebookLoginState.loginResult = 0;

            UjLog.LogInfo("[RequestExtendedPermission permissionCheck = false , ForceLogOut]");
            logOut(); //force logout if permission is not effective
            try {
                // 扔出Activity登入
                MarsMain.Instance().GetActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(MarsMain.Instance().GetActivity(), RequestExtendedPermissionActivity.class);
                        Bundle bundle = new Bundle();
                        // The activity receives the request type and the permission array as the
                        // type and permission extras.
                        bundle.putInt("type", type); //Message中的内容以键值对的形式传递
                        bundle.putStringArray("permission", permissions);
                        intent.putExtras(bundle);
                        MarsMain.Instance().GetActivity().startActivity(intent);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                FacebookLoginState.loginResult = 3; // no permission activity: end the waiting thread
            }
        }

    }

    public boolean hasPermission(String permission) {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // An existing token that lacks the permission is logged as an error, but an expired token
        // that has it returns false without a log.
        if(accessToken != null && !accessToken.getPermissions().contains(permission)){
            UjLog.LogErr("[HasContainPermission Error] Permission:[" + permission + "] not found in :" + Arrays.toString(accessToken.getPermissions().toArray()));
        }
        // True only for a non-expired token that lists the permission.
        return (accessToken != null && accessToken.getPermissions().contains(permission) && !accessToken.isExpired());
    }

	public void shareLink(final String link) {
		MarsMain.Instance().GetActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// 扔出Activity分享网址
				Intent intent = new Intent(MarsMain.Instance().GetActivity(), FacebookSharerActivity.class);
				Bundle bundle = new Bundle();
				// The link reaches the sharing activity as the appLinkUrl extra.
				bundle.putString("appLinkUrl", link); //Message中的内容以键值对的形式传递
				intent.putExtras(bundle);
                MarsMain.Instance().GetActivity().startActivity(intent);
			}
		});
	}

    /**
     * The Byte image.
     */
    public static byte[] sharePhotoBytes;

    public void sharePhoto(byte[] byteImage) {
        if (byteImage == null) {
            UjLog.LogErr("DoSharePhotoWithAPI Image byte is null");
            return;
        }
        // The image is passed through the static sharePhotoBytes field rather than the bundle,
        // which stays empty. A null image is logged and no activity is started.
        sharePhotoBytes = byteImage;
        MarsMain.Instance().GetActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 扔出Activity分享图片
                Intent intent = new Intent(MarsMain.Instance().GetActivity(), FacebookSharePhotoActivity.class);
                Bundle bundle = new Bundle();
                intent.putExtras(bundle);
                MarsMain.Instance().GetActivity().startActivity(intent);
            }
        });
    }


	/**
	 * 請求好友列表，必要時先申請好友權限
	 */
	public void requestFriendList() {
        // Without a network connection the request is dropped with no callback or message.
        if (!NetworkManager.getInstance().isConnected())
            return;

        FacebookCallback facebookCallback = new FacebookCallback() {
            @Override
            public void onPrepare() {}
            @Override
            public void awaitResult() {
                try {
                    // Runs on the background thread. If the permissions are already granted it
                    // sets 1 and the loop below exits immediately; otherwise it posts the
                    // permission screen to the UI thread.
                    FacebookManager.getInstance().requestExtendedPermissions(
                            1, new String[] {"public_profile", "user_friends"});
                    while (FacebookLoginState.loginResult == 0) {
                        Thread.sleep(10);
                    }
                } catch (Exception e) {
                    UjLog.LogErr(this.getClass().getSimpleName(), e);
                }
            }
            @Override
            public void onComplete() {

                // Only a result of 1 continues, and any other value ends the request silently.
                // user_friends is checked again on the current token, so a result of 1 without it
                // shows the PermissionError string as a toast.
                if (FacebookLoginState.loginResult == 1) {
                    if (hasPermission("user_friends")) {
                        FacebookFriendList.RequestFriendList();

                    } else {
                        UjTools.SafeToast(UjTools.GetStringResource("PermissionError"));
                    }
                }
            }
        };
        FacebookAsyncTask task = new FacebookAsyncTask(facebookCallback);
        task.execute();
	}
	
	/*<!-- == = = = = = = = = = = = = = = = = = = = = = = = =Internal Operation = = = = = = = = = = = = = = = = = = = = = = = = = == -->*/
	
	boolean isTokenValid() {

        // Checks only that a current token exists and has not expired, not which permissions it
        // holds.
        return (AccessToken.getCurrentAccessToken() != null &&
                !AccessToken.getCurrentAccessToken().isExpired());
    }

    public void initEventLogger() {
        // Falls back to the older sdkInitialize when the SDK was not initialized automatically, so
        // activateApp has an initialized SDK.
        if (!FacebookSdk.isInitialized()) {
            UjLog.LogWarn("Facebook SDK not auto initialized before calling InitAppEventLogger, use deprecated initialize api");
            FacebookSdk.sdkInitialize(MarsMain.Instance().GetActivity());
        }
        AppEventsLogger.activateApp(MarsMain.Instance().GetActivity().getApplication());
        // 設置AppEventsLogger
        if(eventLogger == null){
            // The logger is created once and reused across later calls.
            eventLogger = AppEventsLogger.newLogger(MarsMain.Instance().GetContext());
        }
    }

    public void logEvent(String eventName) {
        // Each log method silently does nothing until initEventLogger has run.
        if (eventLogger != null) {
            eventLogger.logEvent(eventName);
        }
    }

    public void logEventWithParams(String eventName, @Nullable Bundle parameters) {
        if (eventLogger != null) {
            eventLogger.logEvent(eventName, parameters);
        }
    }

    public void logValueEvent(String eventName, double valueToSum, @Nullable Bundle parameters) {
        if (eventLogger != null) {
            eventLogger.logEvent(eventName, valueToSum, parameters);
        }
    }

	/*<!-- == = = = = = = = = = = = = = = = = = = = = = = = = AsyncTask = = = = = = = = = = = = = = = = = = = = = = = = = == -->*/

	/**
	 * The type Facebook async task.
	 */
	private class FacebookAsyncTask extends AsyncTask<Void, Void, Integer> {
		/**
		 * 建構子
		 */
		private FacebookAsyncTask(FacebookCallback callback) { this.callback = callback; }

		/** The on Prepare. */
		@Override
		protected void onPreExecute() {
			// Reset before onPrepare so a value left from an earlier run cannot end this wait
			// early, and so onPrepare can set 1 right away.
			FacebookLoginState.loginResult = 0;
            callback.onPrepare();
		}
		/** The Run itself. */
		@Override
		protected Integer doInBackground(Void... params) {
            // The returned value is constant; the outcome is read from loginResult in onComplete.
            callback.awaitResult();
            return 1;
		}
		/** After the run. */
		@Override
		protected void onPostExecute(Integer result) {
            callback.onComplete();
			// Cleared only after onComplete so that onComplete can still read the result.
			FacebookLoginState.loginResult = 0;
		}

        private FacebookCallback callback;

	}

    /**
     * By AsyncTask's contract, onPrepare and onComplete run on the UI thread and awaitResult runs
     * on the worker thread.
     */
    interface FacebookCallback {
        void onPrepare();
        void awaitResult();
        void onComplete();
    }
}
