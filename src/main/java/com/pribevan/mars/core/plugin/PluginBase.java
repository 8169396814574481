/*
 * Sets up the SDK's host side for one activity. The constructor records itself as the static
 * instance and gives itself to MarsMain. It fills a 256-slot processor table and posts UI setup to
 * the UI thread. Under syncLock, that setup runs initUi, adds a full-screen FrameLayout and
 * creates the Handler, then wakes waiters. SendMessageToPlugin then wraps values in MessageData
 * and posts them to that Handler. The Handler dispatches each message on the UI thread to
 * processers[msg.what]. Process-wide lifecycle callbacks drive billing: foregrounding re-queries
 * purchases and destruction disposes the billing manager.
 */
package com.pribevan.mars.core.plugin;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.pribevan.mars.MarsDefines;
import com.pribevan.mars.MarsSettings;
import com.pribevan.mars.billing.GoogleBillingManager;
import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.common.utils.AdvertisingIdHelper;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.common.utils.UjTools;
import com.pribevan.mars.core.common.utils.WaitProgress;
import com.pribevan.mars.core.view.MessageData;
import com.pribevan.mars.net.NetworkDefine;
import com.pribevan.mars.net.NetworkManager;
import com.pribevan.mars.net.marsagent.MarsNetworkAgent;
import com.pribevan.mars.view.FrameManager;

public class PluginBase implements LifecycleObserver {
    /**
     * One processor per message id; it is called on the UI thread with the message's payload.
     */
    public interface MessageProcesser {
        public void DoProcess(MessageData data);
    }

	/**
	 * Each constructor call overwrites this, so Instance() returns the most recently built plugin.
	 */
	private static PluginBase instance;
    private Activity activity = null;

	private LayoutInflater layoutInflater = null;
	private int pluginCounter = 0;
	private boolean isStarted = false;
	private boolean isResumed = false;

	private FrameLayout mainLayout = null;

    /**
     * Indexed by msg.what, 0 to 255; slots hold defaultProcesser until something protected or
     * inside the class replaces them.
     */
    protected MessageProcesser[] processers;
    protected MessageProcesser defaultProcesser = new MessageProcesser() {
            public void DoProcess(MessageData data) {
                UjLog.LogErr("!!!!! None process message");
            }
        };

    /**
     * Stays null until the UI-thread runnable in the constructor has run, so GetHandler and
     * SendMessageToPlugin need that to have happened first.
     */
    private Handler handler = null;
    /**
     * The UI runnable calls notifyAll on this once the Handler exists, so code waiting on
     * GetSyncLock() wakes when messages can be sent.
     */
    protected final Object syncLock = new Object();

	public PluginBase(Activity act){
		instance = this;
		activity = act;

        // Preload the AsyncTask class.
		try {
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {
            UjLog.LogErr("Preload Class Error", true);
        }

		MarsMain.Instance().SetPlugin(instance);
		layoutInflater = act.getLayoutInflater();

		mainLayout = new FrameLayout(act);

		// ProcessLifecycleOwner reports process-wide foreground and background events, not the
		// events of this activity alone.
		ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

		processers = new MessageProcesser[256];
		for(int i =0; i < 256; i++)
		{
			processers[i] = defaultProcesser;
		}

		// runOnUiThread runs at once when the constructor is already on the UI thread; otherwise
		// it is posted, and the Handler may still be null when the constructor returns.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				synchronized (syncLock)
                {
					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

                    initUi();

					activity.addContentView(mainLayout,params);

					// The no-argument Handler binds to the current thread's Looper, here the UI
					// thread, so every DoProcess call runs there.
					handler = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							MessageData data = (MessageData)msg.obj;
							// A msg.what outside 0 to 255 throws ArrayIndexOutOfBoundsException
							// here.
							processers[msg.what].DoProcess(data);
						}
					};

					syncLock.notifyAll();
				}
			}
		});


		// Any type other than PLUGIN_NATIVE is labelled UnityPlugin, PLUGIN_NULL included.
		UjLog.LogInfo("[MarsSDK] Set plugin for => " + ((MarsMain.Instance().GetPluginType() == OperationBase.PLUGIN_NATIVE) ? "NativePlugin" : "UnityPlugin"));
	}
	public static PluginBase Instance() {
		return instance;
    }
    public Context GetContext() {
        return activity;
    }

    public Activity GetActivity() {
        return activity;
    }

    public FrameLayout MainLayout() {
		return mainLayout;
	}

	public LayoutInflater GetLayoutInflater() {
		return layoutInflater;
	}

    public Object GetSyncLock() {
		return syncLock;
	}

	/**
	 * Returning true consumes every touch event delivered to the view it is set on.
	 */
	protected View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return true;
		}
	};

	protected View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			return;
		}
	};

	public void setLogThreadhold(int type){
		// Writes a static setting, so it changes the log threshold everywhere in the process.
		MarsSettings.logLevel = type;
	}

    public Handler GetHandler() {
        return handler;
    }

    public void SendMessageToPlugin(int msgId, String []values) {
    	// For example, SendMessageToPlugin(3, values) posts a message with what = 3, which reaches
    	// processers[3].DoProcess on the UI thread.
    	MessageData data = new MessageData(values);
		GetHandler().obtainMessage(msgId, data).sendToTarget();
	}

	/**
	 * Runs inside the UI runnable while syncLock is held, before mainLayout is added and before
	 * the Handler exists.
	 */
	protected void initUi() {
        FrameManager.getInstance();
        WaitProgress.Instance();

        // Apply the current SDK language.
		UjTools.SetSDKLanguage(UjTools.GetSDKLanguage(), false);

        // Load local config
        MarsDefines.loadConfig();

        // Initialize the advertising id helper
        AdvertisingIdHelper.getInstance();

        // Get mars config from server
        RequestSettings();
	}

	public void RequestSettings() {
		// The settings request carries a single value, the device ID from LoginMgr.
		NetworkManager.getInstance().sendRequest(NetworkDefine.AgentType.MarsAgent, MarsNetworkAgent.PROTOCOL_REQUEST_SETTINGS, new String[]{LoginMgr.Instance().GetDeviceID()});
	}

    // Lifecycle MARK: - App Background and Foreground
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void OnLifeCreate(){
        UjLog.LogDebug("Main - ON_CREATE");
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void OnLifeDestroy(){
        UjLog.LogDebug("Main - ON_DESTROY");

        // Disposal happens only when the billing manager reports that it can start a purchase.
        if(GoogleBillingManager.getInstance().canStartPurchase()) {
            UjLog.LogDebug("Detect App Destroy.., disconnect billing service");
            GoogleBillingManager.getInstance().dispose();
        }
    }
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void OnLifeResume(){
        UjLog.LogDebug("Main -ON_RESUME");

        // Purchases are re-queried every time the process comes to the foreground, but only when
        // billing is ready.
        if(GoogleBillingManager.getInstance().canStartPurchase()) {
            UjLog.LogDebug("Detect App To Foreground, query purchase..");
            GoogleBillingManager.getInstance().queryPurchases();
        }
    }
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void OnLifePause(){
        UjLog.LogDebug("Main - ON_PAUSE");
    }
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void OnLifeStop(){
        UjLog.LogDebug("Main - ON_STOP");
    }
}
