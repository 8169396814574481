/*
 * Bridges the game layer to Google Play billing, Play Games services, Google sign-in, local
 * notifications and stored Google account data through one shared instance. Results arrive as
 * string message codes. DoMessageProcess looks each code up in a reflective table built by the
 * constructor and invokes the matching MsgProcess handler. That handler forwards the String[]
 * payload to the static Callback listener, or logs an error when none is set. Billing entry points
 * delegate to GoogleBillingManager and, on a failure code, show a toast and post an init-finished
 * or purchase-fail message through MarsMain with the payload those handlers parse. Account getters
 * merge values kept in SharedPrefs with system-level values from SystemSetting.
 */
package com.pribevan.mars.platform;

import android.content.Intent;

import com.android.billingclient.api.SkuDetails;
import com.pribevan.mars.GooglePlay.GooglePlayService;
import com.pribevan.mars.GooglePlay.GoogleLoginProxyActivity;
import com.pribevan.mars.LocalNotification.LocalNotificationManager;
import com.pribevan.mars.MarsDefines;
import com.pribevan.mars.MarsSettings;
import com.pribevan.mars.billing.GoogleBillingManager;
import com.pribevan.mars.billing.PurchaseManager;
import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.common.SharedPrefs;
import com.pribevan.mars.core.common.SystemSetting;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.common.utils.UjTools;
import com.pribevan.mars.core.common.utils.WaitProgress;
import com.pribevan.mars.core.plugin.OperationBase;
import com.pribevan.mars.net.NetworkManager;
import com.pribevan.mars.region.RegionFlags;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlatform extends BasePlatform {
    
	/**
	 * Message codes used as keys into messageMethods and as the msgType sent through MarsMain; the
	 * handlers compare them only as strings, so a new code needs both a constant and a constructor
	 * entry.
	 */
	public static String GOOGLE_PLATFORM_INIT_FINISHED_MSG = "1";
	public static String GOOGLE_PLATFORM_PURCHASE_FINISHED_MSG ="2";
	public static String GOOGLE_PLATFORM_CANCEL_PURCHASE_MSG = "3";
	public static String GOOGLE_PLATFORM_PURCHASE_FAIL_MSG = "4";
	public static String GOOGLE_PLATFORM_GOOGLE_PLAY_SERVICE_NOT_SUPPORTED_MSG = "5";
	public static String GOOGLE_PLATFORM_MISS_GOOGLE_ACCOUNT_MSG = "6";
	public static String GOOGLE_PLATFORM_GOOGLE_RSA_KEY_NOT_MATCH = "7";
	public static String GOOGLE_PLATFORM_VERIFY_FAIL_MSG = "9";
	public static String GOOGLE_PLATFORM_SEND_UJ_ORDER_LIST = "10";
	public static String GOOGLE_PLATFORM_GOOGLE_PLAY_API_INIT_RESULT_MSG = "11";
	public static String GOOGLE_LOGIN_SUCCESS_MSG = "12";
	public static String GOOGLE_LOGIN_FAIL_MSG = "13";
	public static String GOOGLE_LOGIN_CANCEL_MSG = "14";
	public static String GOOGLE_REVOKE_ACCESS_MSG = "15";
	public static String GOOGLE_PLATFORM_QUERY_INVENTORY_MSG= "16";
	public static String GOOGLE_PLATFORM_GPP_SEND_ORDER_INFO= "17";
    /**
     * Maps each message code to the public handler that takes a single String[]; filled once in
     * the constructor and only read afterwards by DoMessageProcess.
     */
    private Map<String, Method> messageMethods =  Collections.synchronizedMap(new HashMap<String, Method>());

	/**
	 * Lazily created shared instance returned by Instance(); DoMessageProcess always invokes
	 * handlers on it.
	 */
	private static GooglePlatform instance = null;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     * Because the constructor is public, an object built directly is a different object from this
     * one.
     */
    public static GooglePlatform Instance()
    {
    	if(instance==null)
    	{
    		instance = new GooglePlatform();
    	}
        return instance;
    }
	
    /**
     * Set to true when an init-finished message carries "1", and set to false on any other init
     * result or on an RSA-key mismatch.
     */
    private boolean initSucceeded = false;
    /**
     * Static listener shared by every instance; each handler checks it for null and, when unset,
     * logs an error and drops the event instead of throwing.
     */
    static public MessageProcess Callback=null;

    /**
     * Registers the platform as GOOGLE with the base class, then builds the code-to-handler table
     * by reflection. All lookups share one try block, so if one name fails to resolve, every entry
     * after it stays unregistered and its messages cannot be dispatched.
     */
    public GooglePlatform()
    {
        super(MarsDefines.Platform.GOOGLE);
        try
        {
        	messageMethods.put(GOOGLE_PLATFORM_INIT_FINISHED_MSG, getClass().getMethod("MsgProcessInitFinished",String[].class));
        	messageMethods.put(GOOGLE_PLATFORM_PURCHASE_FINISHED_MSG, getClass().getMethod("MsgProcessPurchaseFinished",String[].class));
        	messageMethods.put(GOOGLE_PLATFORM_CANCEL_PURCHASE_MSG, getClass().getMethod("MsgProcessCancelPurchase",String[].class));
        	messageMethods.put(GOOGLE_PLATFORM_PURCHASE_FAIL_MSG, getClass().getMethod("MsgProcessPurchaseFail",String[].class));
        	messageMethods.put(GOOGLE_PLATFORM_GOOGLE_PLAY_SERVICE_NOT_SUPPORTED_MSG, getClass().getMethod("MsgProcessDeviceNotSupportGooglePlayService",String[].class));
        	messageMethods.put(GOOGLE_PLATFORM_MISS_GOOGLE_ACCOUNT_MSG, getClass().getMethod("MsgProcessMissGoogleAccount",String[].class));
        	messageMethods.put(GOOGLE_PLATFORM_GOOGLE_RSA_KEY_NOT_MATCH, getClass().getMethod("MsgProcessRSAKeyNotMatch",String[].class));
        	messageMethods.put(GOOGLE_PLATFORM_VERIFY_FAIL_MSG, getClass().getMethod("MsgProcessVerifyFail",String[].class));
        	messageMethods.put(GOOGLE_PLATFORM_SEND_UJ_ORDER_LIST, getClass().getMethod("MsgProcessUJOrderListCount",String[].class));
        	messageMethods.put(GOOGLE_PLATFORM_GOOGLE_PLAY_API_INIT_RESULT_MSG, getClass().getMethod("MsgProcessGooglePlayApiInitResult",String[].class));
        	messageMethods.put(GOOGLE_LOGIN_SUCCESS_MSG, getClass().getMethod("MsgProcessLoginSuccess",String[].class));
        	messageMethods.put(GOOGLE_LOGIN_FAIL_MSG, getClass().getMethod("MsgProcessLoginFail",String[].class));
        	messageMethods.put(GOOGLE_LOGIN_CANCEL_MSG, getClass().getMethod("MsgProcessLoginCancel",String[].class));
        	messageMethods.put(GOOGLE_REVOKE_ACCESS_MSG, getClass().getMethod("MsgProcessRevokeAccess",String[].class));
        	messageMethods.put(GOOGLE_PLATFORM_QUERY_INVENTORY_MSG, getClass().getMethod("MsgProcessQueryInventory",String[].class));
        	// getDeclaredMethod finds a method declared on the runtime class whatever its
        	// visibility, while the other entries use getMethod, which finds only public methods,
        	// including inherited ones.
        	messageMethods.put(GOOGLE_PLATFORM_GPP_SEND_ORDER_INFO, getClass().getDeclaredMethod("MsgProcessSendGPPOrderInfo",String[].class));
        }
        catch(NoSuchMethodException e)
        {
        	e.printStackTrace();
        }
    }

    /**
     * No platform-side setup happens here; billing is started separately through InitGoogleIAB, so
     * success is reported unconditionally.
     */
    @Override
    protected boolean DoInitialize(Object[] param)
    {
        UjLog.LogInfo("GooglePlatform : do init");

        return true;
    }


    /**
     * Returns false without starting anything when NetworkManager reports no connection. A true
     * result means only that the login activity was launched; the outcome arrives later as a
     * message.
     */
    @Override
    protected boolean DoLogin(Object[] param)
    {
        UjLog.LogInfo("GooglePlatform : do init");

        if (!NetworkManager.getInstance().isConnected())
        {
            return false;
        }

        // LoginGooglePlay is static, so calling it through this behaves the same as
        // GooglePlatform.LoginGooglePlay().
        this.LoginGooglePlay();

        return true;
    }

    /**
     * Dispatches a message to its handler. An unknown msgType makes get return null, so the invoke
     * line throws a NullPointerException. A handler that throws, for example on a non-numeric
     * info[0], surfaces as an InvocationTargetException. Both are caught and printed, and the
     * message is dropped.
     */
    public void DoMessageProcess(String msgType , final String[] info)
    {
    	try
        {	
    		 // invoke takes varargs Object[], so the String[] is wrapped in an outer array;
    		 // passing info directly would spread its elements as separate arguments and fail the
    		 // one-parameter signature.
    		 Object[] args = {info};
             messageMethods.get(msgType).invoke(this.Instance(), args );
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * info[0] must parse as an integer. "1" marks success, and any other number such as "0", which
     * the InitGoogleIAB methods post on failure, marks failure. A non-numeric value throws before
     * initSucceeded changes.
     */
    public void MsgProcessInitFinished(final String[] info)
    {
        int result = Integer.parseInt(info[0]);
        if(result==1)
        {
            this.initSucceeded = true;

            if (GooglePlatform.Callback == null)
            {
            	UjLog.LogErr("[Interface not implement exception] Please implement an instance for GooglePlatform.Callback doEventInitSucceeded");
            }
            else
            {
            	GooglePlatform.Callback.doEventInitSucceeded(info);
            }
        }
        else
        {
            this.initSucceeded = false;

            if (GooglePlatform.Callback == null)
            {
            	UjLog.LogErr("[Interface not implement exception] Please implement an instance for GooglePlatform.Callback doEventInitFailed");
            }
            else
            {
            	GooglePlatform.Callback.doEventInitFailed(info);
            }
        }


    }
    /**
     * Forwards the payload unchanged; its layout is decided by whatever posted the
     * purchase-finished message.
     */
    public void MsgProcessPurchaseFinished(final String[] info)
    {	
        if (GooglePlatform.Callback == null)
        {
        	UjLog.LogErr("[Interface not implement exception] Please implement an instance for GooglePlatform.Callback doEventPurchaseSucceeded");
        }
        else {
            GooglePlatform.Callback.doEventPurchaseSucceeded(info);
        }

    }
    public void MsgProcessCancelPurchase(final String[] info)
    {
        if (GooglePlatform.Callback == null)
        {
        	UjLog.LogErr("[Interface not implement exception] Please implement an instance for GooglePlatform.Callback doEventUserCanceled");
        }
        else {
            GooglePlatform.Callback.doEventUserCanceled(info);
        }

    }
    /**
     * DoPurchase posts this code with the billing error code as info[0].
     */
    public void MsgProcessPurchaseFail(final String[] info)
    {
        // The parsed value is not kept, but a non-numeric or missing info[0] throws here, so the
        // failure callback is reached only when info[0] is an integer.
        Integer.parseInt(info[0]);

        if (GooglePlatform.Callback == null)
        {
        	UjLog.LogErr("[Interface not implement exception] Please implement an instance for GooglePlatform.Callback doEventPurchaseFailed");
        }
        else {
            GooglePlatform.Callback.doEventPurchaseFailed(info);
        }

    }
    /**
     * Each handler from here down follows the same shape: null-check Callback, then pass info
     * straight through to the matching doEvent method.
     */
    public void MsgProcessDeviceNotSupportGooglePlayService(final String[] info)
    {
        if (GooglePlatform.Callback == null)
        {
        	UjLog.LogErr("[Interface not implement exception] Please implement an instance for GooglePlatform.Callback doEventDeviceNotSupportGooglePlayService");
        }
        else {
            GooglePlatform.Callback.doEventDeviceNotSupportGooglePlayService(info);
        }

    }
    public void MsgProcessMissGoogleAccount(final String[] info)
    {
        if (GooglePlatform.Callback == null)
        {
        	UjLog.LogErr("[Interface not implement exception] Please implement an instance for GooglePlatform.Callback doEventMissGoogleAccount");
        }
        else {
            GooglePlatform.Callback.doEventMissGoogleAccount(info);
        }

    }
    /**
     * Besides notifying the listener, this marks initialization as not succeeded, since a key
     * mismatch arrives instead of a usable init result.
     */
    public void MsgProcessRSAKeyNotMatch(final String[] info)
    {
        this.initSucceeded = false;
        UjLog.LogErr("Google RSA Key is not match between server and client.");

        if (GooglePlatform.Callback == null)
        {
        	UjLog.LogErr("[Interface not implement exception] Please implement an instance for GooglePlatform.Callback doEventRSAKeyNotMatch");
        }
        else {
            GooglePlatform.Callback.doEventRSAKeyNotMatch(info);
        }

    }
    public void MsgProcessVerifyFail(final String[] info)
    {
        if (GooglePlatform.Callback == null)
        {
        	UjLog.LogErr("[Interface not implement exception] Please implement an instance for GooglePlatform.Callback doEventVerifyFail");
        }
        else {
            GooglePlatform.Callback.doEventVerifyFail(info);
        }

    }
    /**
     * info[0] is the order count. The listener is called only when it is above zero, for example
     * "3" calls doEventRequestGold, while "0" or a negative count is ignored silently.
     */
    public void MsgProcessUJOrderListCount(final String[] info)
    {
        int orderListCount = Integer.parseInt(info[0]);
        if (orderListCount > 0)
        {
            if (GooglePlatform.Callback == null)
            {
            	UjLog.LogErr("[Interface not implement exception] Please implement an instance for GooglePlatform.Callback doEventRequestGold");
            }
            else {
                GooglePlatform.Callback.doEventRequestGold(info);
            }

        }
    }
    /**
     * Reads info[0] as an integer: 1 reports a connected API, and any other number, for example 0,
     * is reported as a suspended connection.
     */
    public void MsgProcessGooglePlayApiInitResult(final String[] info)
    {
        if (Integer.parseInt(info[0]) == 1)
        {
            if (GooglePlatform.Callback == null)
            {
            	UjLog.LogErr("[Interface not implement exception] Please implement an instance for GooglePlatform.Callback doEventGooglePlayApiConnected");
            }
            else {
                GooglePlatform.Callback.doEventGooglePlayApiConnected(info);
            }

        }
        else
        {
            if (GooglePlatform.Callback == null)
            {
            	UjLog.LogErr("[Interface not implement exception] Please implement an instance for GooglePlatform.Callback doEventGooglePlayApiConnectionSuspended");
            }
            else {
                GooglePlatform.Callback.doEventGooglePlayApiConnectionSuspended(info);
            }

        }
    }
    /**
     * Login, login-fail, login-cancel and revoke-access messages each map one-to-one onto a
     * listener method with the payload untouched.
     */
    public void MsgProcessLoginSuccess(final String[] info)
    {
        if (GooglePlatform.Callback == null)
        {
        	UjLog.LogErr("[Interface not implement exception] Please implement an instance for GooglePlatform.Callback doEventGooglePlayLoginSuccess");
        }
        else {
            GooglePlatform.Callback.doEventGooglePlayLoginSuccess(info);
        }

    }
    public void MsgProcessLoginFail(final String[] info)
    {
        if (GooglePlatform.Callback == null)
        {
        	UjLog.LogErr("[Interface not implement exception] Please implement an instance for GooglePlatform.Callback doEventGooglePlayLoginFail");
        }
        else {
            GooglePlatform.Callback.doEventGooglePlayLoginFail(info);
        }

    }
    public void MsgProcessLoginCancel(final String[] info)
    {
        if (GooglePlatform.Callback == null)
        {
        	UjLog.LogErr("[Interface not implement exception] Please implement an instance for GooglePlatform.Callback doEventGooglePlayLoginCancel");
        }
        else {
            GooglePlatform.Callback.doEventGooglePlayLoginCancel(info);
        }

    }
    public void MsgProcessRevokeAccess(final String[] info)
    {
        if (GooglePlatform.Callback == null)
        {
        	UjLog.LogErr("[Interface not implement exception] Please implement an instance for GooglePlatform.Callback doEventGooglePlayRevokeAccess");
        }
        else {
            GooglePlatform.Callback.doEventGooglePlayRevokeAccess(info);
        }

    }
    
    /**
     * Unlike the other handlers, this one turns the payload into typed SkuDetails objects before
     * calling the listener, and its error log names this handler rather than
     * doEventQueryInventory.
     */
    public void MsgProcessQueryInventory(final String[] info)
    {
        if (GooglePlatform.Callback == null)
        {
        	UjLog.LogErr("[Interface not implement exception] Please implement an instance for GooglePlatform.Callback MsgProcessQueryInventory");
        }
        else {
        	
        	try 
            {
        		// info[0] is echoed back to the listener as the request string so it can match the
        		// reply to its query.
        		String originRequest = info[0];
        		List<SkuDetails> data = new ArrayList<>();
        		
            	//parse product List
        		if(info.length > 1)
        		{
        			// info[1], when present, must be a JSON array whose elements are the JSON text
        			// of single products; with only one element the listener receives an empty
        			// array.
        			JSONArray skuJsonArray = new JSONArray(info[1]);
        			UjLog.LogDebug(" get Inventory : " + skuJsonArray.length());
                	for(int i=0;i<skuJsonArray.length();i++){
                		
                		UjLog.LogDebug("sku "+i+" : " + skuJsonArray.optString(i));
                		// The SkuDetails constructor parses the JSON string and throws
                		// JSONException if it is invalid; one bad element aborts the whole reply,
                		// so the listener is not called at all.
                		SkuDetails skuDetails = new SkuDetails(skuJsonArray.optString(i));
                		
                		data.add(skuDetails);
                	}
        		}
            	// A zero-length array argument lets toArray allocate a result of exactly the
            	// list's size.
            	SkuDetails[] skuArray = data.toArray(new SkuDetails[0]);
            	
            	GooglePlatform.Callback.doEventQueryInventory(originRequest, skuArray);
            }
            catch(Exception e)
            {
                // Any parse failure lands here, so the listener gets no failure event for a
                // malformed inventory reply.
                e.printStackTrace();
            }
        	

        }

    }
    
    public void MsgProcessSendGPPOrderInfo(final String[] info)
    {
        if (GooglePlatform.Callback == null)
        {
        	UjLog.LogErr("[Interface not implement exception] Please implement an instance for GooglePlatform.Callback doEventGotGPPOrderInfo");
        }
        else {
            GooglePlatform.Callback.doEventGotGPPOrderInfo(info);
        }

    }

    /**
     * Kept only so old callers still compile; it logs a warning and does nothing.
     */
    @Deprecated
	public static void InitGoogleIAB(final String base64EncodedPublicKey)
	{
		UjLog.LogWarn("This method is deprecated.");
	}
	
	/**
	 * Same as the five-argument form with region flag 0.
	 */
	public int InitGoogleIAB(final String base64EncodedPublicKey, String cusID, String pid, String sid)
	{
		return InitGoogleIAB(base64EncodedPublicKey, cusID, pid, sid, 0);
	}
	
	/**
	 * Starts billing through GoogleBillingManager and returns its code. 0 and 41009 are the two
	 * codes treated as not failed; any other code shows a toast and posts an init-finished message
	 * with "0". An exception also dismisses the wait dialog and returns 67001.
	 */
	public int InitGoogleIAB(final String base64EncodedPublicKey, String cusID, String pid, String sid, int regionFlag)
	{
		try
		{
    		int code = GoogleBillingManager.getInstance().initialize(base64EncodedPublicKey,cusID, pid, sid, regionFlag);
    		if (code != 0 && code != 41009)
    		{
    			// %S upper-cases each formatted argument, so the message becomes the upper-cased
    			// resource text, then " - [", the code, and "]", for example "... - [5]" for code
    			// 5.
    			UjTools.SafeToast(String.format("%S - [%S]", UjTools.GetStringResource("InitializeIAPFail"), String.valueOf(code)));
    			// "0" is the payload MsgProcessInitFinished reads as a failed init, so the failure
    			// reaches the same listener path as a real init result.
    			MarsMain.Instance().SendMessage(OperationBase.PLATFORM_GOOGLE_AGENT, GooglePlatform.GOOGLE_PLATFORM_INIT_FINISHED_MSG, new String[]{"0"});
    		}
    		return code;
		}
		catch(Exception e)
		{
            UjTools.SafeToast(UjTools.GetStringResource("InitializeIAPFail"));
            // Only the exception path dismisses the progress dialog; the error-code path leaves it
            // to the caller.
            WaitProgress.Instance().DismissProgress();
	        UjLog.LogWarn(e.getMessage());
			MarsMain.Instance().SendMessage(OperationBase.PLATFORM_GOOGLE_AGENT, GooglePlatform.GOOGLE_PLATFORM_INIT_FINISHED_MSG, new String[]{"0"});
			return 67001;
		}
	}
	
	/**
	 * Same flow as the five-argument InitGoogleIAB, except the region flag comes from RegionFlags
	 * for the given country code; an exception from that lookup also falls into the catch and
	 * returns 67001.
	 */
	public int InitGoogleIABWithCountryCode(final String base64EncodedPublicKey, String cusID, String pid, String sid, String countryCode)
	{
		try
		{
			int regionFlag = RegionFlags.getRegionFlag(countryCode);
    		int code = GoogleBillingManager.getInstance().initialize(base64EncodedPublicKey, cusID, pid, sid, regionFlag);
    		if (code != 0 && code != 41009)
    		{
    			UjTools.SafeToast(String.format("%S - [%S]", UjTools.GetStringResource("InitializeIAPFail"), String.valueOf(code)));
    			MarsMain.Instance().SendMessage(OperationBase.PLATFORM_GOOGLE_AGENT, GooglePlatform.GOOGLE_PLATFORM_INIT_FINISHED_MSG, new String[]{"0"});
    		}
    		return code;
		}
		catch(Exception e)
		{
            UjTools.SafeToast(UjTools.GetStringResource("InitializeIAPFail"));
            WaitProgress.Instance().DismissProgress();
	        UjLog.LogWarn(e.getMessage());
			MarsMain.Instance().SendMessage(OperationBase.PLATFORM_GOOGLE_AGENT, GooglePlatform.GOOGLE_PLATFORM_INIT_FINISHED_MSG, new String[]{"0"});
			return 67001;
		}
	}
	
	@Deprecated
	public void RecheckProductList()
	{
		UjLog.LogWarn("This method is deprecated.");
	}
	
	/**
	 * Starts a purchase and returns the billing manager's code. On any non-zero code it shows a
	 * toast and posts a purchase-fail message whose info[0] is that code, which
	 * MsgProcessPurchaseFail parses as an integer.
	 */
	public int DoPurchase(String sku, String message)
	{
		UjLog.LogInfo("request uj order id");
		int code = GoogleBillingManager.getInstance().startPurchase(sku, message);
		if (code!= 0)
		{
			// %S%S joins the upper-cased resource text and the code with no separator between
			// them.
			UjTools.SafeToast(String.format("%S%S", UjTools.GetStringResource("PurchaseFail"), String.valueOf(code)));
			MarsMain.Instance().SendMessage(OperationBase.PLATFORM_GOOGLE_AGENT, GooglePlatform.GOOGLE_PLATFORM_PURCHASE_FAIL_MSG, new String[]{String.valueOf(code)});
		}
		return code;
	}
	
	@Deprecated
	public void DoPurchase(String sku, String message, String mobileNumber, String saleContent, String salePwdAndMaxAmount)
	{
		UjLog.LogWarn("This method is deprecated.");
	}
	
	/**
	 * Returns the billing manager's result code; any order count comes back later as a separate
	 * message.
	 */
	public int RequestUJOrderList()
	{
		return GoogleBillingManager.getInstance().requestOrderList();
	}
	
	@Deprecated
	public void RequestUJOrderList(String mobileNumber, String saleContent, String salePwdAndMaxAmount)
	{
		UjLog.LogWarn("This method is deprecated.");
	}
	
	/**
	 * Queries only the listed SKUs; the reply is expected back as a query-inventory message.
	 */
	public void queryInventoryInApp(List<String> skuList)
	{
		GoogleBillingManager.getInstance().queryInventory(skuList);
	}
	
	/**
	 * Queries the billing manager's full set of in-app products rather than a caller-supplied
	 * list.
	 */
	public void queryInventoryInApp()
	{
		GoogleBillingManager.getInstance().queryInAppProducts();
	}
	
	public void queryPurchases()
	{
		GoogleBillingManager.getInstance().queryPurchases();
	}
	
	/**
	 * Returns -1 when the billing manager holds no details for the SKU, for example before
	 * inventory has been queried.
	 */
	public static long GetSkuPriceAmountMicros(String sku)
	{
		SkuDetails details = GoogleBillingManager.getInstance().getSkuDetails(sku);
		if (details != null)
			return details.getPriceAmountMicros();
		else
			return -1;
	}
	
	/**
	 * Converts micros to currency units as a float, for example 1990000 micros gives "1.99"; an
	 * unknown SKU gives the string "-1". Float precision limits large amounts.
	 */
	public static String GetSkuPrice(String sku)
	{
		SkuDetails details = GoogleBillingManager.getInstance().getSkuDetails(sku);
		if (details != null)
			return String.valueOf(details.getPriceAmountMicros()/1000000.0f);
		else
			return "-1";
	}
	
	/**
	 * Returns the currency code from the cached details, or the string "-1" when the SKU is
	 * unknown.
	 */
	public static String GetSkuCurrency(String sku)
	{
		SkuDetails details = GoogleBillingManager.getInstance().getSkuDetails(sku);
		if (details != null)
			return details.getPriceCurrencyCode();
		else
			return "-1";
	}
	
	/**
	 * Returns the store's ready-formatted price text, or "-1" when the SKU is unknown.
	 */
	public static String GetSkuFormatPrice(String sku)
	{
		SkuDetails details = GoogleBillingManager.getInstance().getSkuDetails(sku);
		if (details != null)
			return details.getPrice();
		else
			return "-1";
	}

	public static void ConsumeAllForTest()
	{
	}
	
	/**
	 * Play Games calls below pass straight through to GooglePlayService, which keeps its own
	 * state.
	 */
	public static void InitGooglePlayApi()
	{
		GooglePlayService.getInstance().initialize();
	}

	public static void ShowArchievemet()
	{
		GooglePlayService.getInstance().showAchievements();
	}
	
	/**
	 * achievementId and forceUnlock are handed to GooglePlayService unchanged.
	 */
	public static void UnlockAchievement(final String achievementId, final boolean forceUnlock)
	{
		GooglePlayService.getInstance().unlockAchievement(achievementId, forceUnlock);
	}
	
	public static void IncrementAchievements(final String achievementId, final int num)
	{
		GooglePlayService.getInstance().incrementAchievement(achievementId, num);
	}
	
	
	/**
	 * Schedules a local notification delaySeconds from now; the id is what CancelNotify uses to
	 * remove it later.
	 */
	public static void Notify(final String title, final int id,final String msg, final String tickerMessage, final long delaySeconds)
	{
		LocalNotificationManager.getInstance().showNotification(title, id, msg, tickerMessage, delaySeconds);
	}
	
	public static void NotifyWithImage(final String title, final int id, final String msg, final String tickerMessage, final long delaySeconds, final byte[] imagebyte)
	{
		LocalNotificationManager.getInstance().showNotificationWithImage(title, id, msg, tickerMessage, delaySeconds, imagebyte);
	}
	
	public static void NotifyWithURL(final String title, final int id, final String msg, final String tickerMessage, final long delaySeconds, final String imgurl)
	{
		LocalNotificationManager.getInstance().showNotificationWithUrl(title, id, msg, tickerMessage, delaySeconds, imgurl);
	}
	
	/**
	 * Cancels by the id given when the notification was scheduled.
	 */
	public static void CancelNotify(final int id)
	{
		LocalNotificationManager.getInstance().cancelNotification(id);
	}
	
	public static void CancelAllNotify()
	{
		LocalNotificationManager.getInstance().cancelAllNotifications();
	}
	
	/**
	 * Login, logout and revoke all launch the same proxy activity and differ only in the "action"
	 * extra. This needs a live Activity from MarsMain, because startActivity is called on it.
	 */
	public static void LoginGooglePlay()
	{
		Intent intent = new Intent(MarsMain.Instance().GetContext(), GoogleLoginProxyActivity.class);
		intent.putExtra("action", "Login" );
		MarsMain.Instance().GetActivity().startActivity(intent);
	}
	
	/**
	 * Starts the proxy activity with the "Logout" action; the log call uses the error level.
	 */
	public static void SignOut()
	{
		UjLog.LogErr("Googleplay SignOut");
		Intent intent = new Intent(MarsMain.Instance().GetContext(), GoogleLoginProxyActivity.class);
		intent.putExtra("action", "Logout" );
		MarsMain.Instance().GetActivity().startActivity(intent);
	}
	
	/**
	 * Starts the proxy activity with the "RevokeAccess" action; a revoke-access message is then
	 * expected back.
	 */
	public static void RevokeAccess()
	{
		UjLog.LogErr("Googleplay RevokeAccess");
		Intent intent = new Intent(MarsMain.Instance().GetContext(), GoogleLoginProxyActivity.class);
		intent.putExtra("action", "RevokeAccess" );
		MarsMain.Instance().GetActivity().startActivity(intent);
	}
	
	
	/**
	 * Writes only the local SharedPrefs copy; the system copy is set through
	 * SetSysGoogleAccountDisplayName.
	 */
	public static void SetGoogleAccountDisplayName(final String displayName)
	{
		SharedPrefs.getInstance().setString("Google_Display_Name", displayName);
	}
	
	/**
	 * The system-level value wins only when system data is in use and that value is non-empty.
	 * Otherwise the locally stored value is returned, defaulting to "".
	 */
	public static String GetGoogleAccountDisplayName()
	{
		String local =  SharedPrefs.getInstance().getString("Google_Display_Name", "");
		// The system value is read twice, once for the check and once for the return.
		if( MarsSettings.useSystemData && !GetSysGoogleAccountDisplayName().equals("") ) 
		{
			return GetSysGoogleAccountDisplayName();
		}
		else
		{
			return local;
		}
		
	}
	
	/**
	 * Setters and getters for email, UID, type and photo URI follow the same pattern as the
	 * display name, each under its own SharedPrefs key.
	 */
	public static void SetGoogleAccountEmail(final String email)
	{
		SharedPrefs.getInstance().setString("Google_Email", email);
	}
	
	/**
	 * The system email wins only when system data is enabled and that email is non-empty;
	 * otherwise the local value, or "", is returned.
	 */
	public static String GetGoogleAccountEmail()
	{
		String local =  SharedPrefs.getInstance().getString("Google_Email", "");
		if( MarsSettings.useSystemData && !GetSysGoogleAccountEmail().equals("") ) 
		{
			return GetSysGoogleAccountEmail();
		}
		else
		{
			return local;
		} 
	}
	
	public static void SetGoogleAccountUID(final String UID)
	{
		SharedPrefs.getInstance().setString("Google_Uid", UID);
	}
	
	/**
	 * Same precedence rule, applied to the UID.
	 */
	public static String GetGoogleAccountUID()
	{
		String local =  SharedPrefs.getInstance().getString("Google_Uid", "");
		if( MarsSettings.useSystemData && !GetSysGoogleAccountUID().equals("") ) 
		{
			return GetSysGoogleAccountUID();
		}
		else
		{
			return local;
		} 
	}
	
	public static void SetGoogleAccountType(final String type)
	{
		SharedPrefs.getInstance().setString("Google_Type", type);
	}
	
	public static String GetGoogleAccountType()
	{
		String local =  SharedPrefs.getInstance().getString("Google_Type", "");
		if( MarsSettings.useSystemData && !GetSysGoogleAccountType().equals("") ) 
		{
			return GetSysGoogleAccountType();
		}
		else
		{
			return local;
		} 
	}
	
	public static void SetGoogleAccountPhotoUri(final String photoUri)
	{
		SharedPrefs.getInstance().setString("Google_Photo_Uri", photoUri);
	}
	
	public static String GetGoogleAccountPhotoUri()
	{
		String local =  SharedPrefs.getInstance().getString("Google_Photo_Uri", "");
		if( MarsSettings.useSystemData && !GetSysGoogleAccountPhotoUri().equals("") ) 
		{
			return GetSysGoogleAccountPhotoUri();
		}
		else
		{
			return local;
		} 
	}
	
	/**
	 * System-level copies live in SystemSetting under "SYS_"-prefixed keys, apart from the
	 * SharedPrefs values that the plain getters fall back to.
	 */
	public static void SetSysGoogleAccountDisplayName(final String displayName)
	{
		SystemSetting.getInstance().setValue("SYS_Google_Display_Name", displayName);
	}
	
	/**
	 * Returned without a null check or default; the public getter above calls equals on this
	 * result.
	 */
	public static String GetSysGoogleAccountDisplayName()
	{
		return SystemSetting.getInstance().getValue("SYS_Google_Display_Name");
	}
	
	public static void SetSysGoogleAccountEmail(final String email)
	{
		SystemSetting.getInstance().setValue("SYS_Google_Email", email);
	}
	
	public static String GetSysGoogleAccountEmail()
	{
		return  SystemSetting.getInstance().getValue("SYS_Google_Email");
	}
	
	public static void SetSysGoogleAccountUID(final String UID)
	{
		SystemSetting.getInstance().setValue("SYS_Google_Uid", UID);
	}
	
	public static String GetSysGoogleAccountUID()
	{
		return SystemSetting.getInstance().getValue("SYS_Google_Uid");
	}
	
	public static void SetSysGoogleAccountType(final String type)
	{
		SystemSetting.getInstance().setValue("SYS_Google_Type", type);
	}
	
	public static String GetSysGoogleAccountType()
	{
		return SystemSetting.getInstance().getValue("SYS_Google_Type");
	}
	
	public static void SetSysGoogleAccountPhotoUri(final String photoUri)
	{
		SystemSetting.getInstance().setValue("SYS_Google_Photo_Uri", photoUri);
	}
	
	public static String GetSysGoogleAccountPhotoUri()
	{
		return SystemSetting.getInstance().getValue("SYS_Google_Photo_Uri");
	}	
	
	/**
	 * Reads the "_GO_" entry from the local bind list. If it is "{}" or empty and the system
	 * account is in use, the system bind list is read instead. A missing key gives "".
	 */
	public static String GetBindGoogleUID()
	{
		// Starts empty, so a JSONException from a missing key returns "".
		String uid= "";
		
		try
		{
            // getString throws when "_GO_" is absent, which jumps to the catch and skips the
            // system-list fallback entirely.
            uid = LoginMgr.Instance().GetBindPlatformList().getString("_GO_");
            
            if(uid.equals(new JSONObject().toString()) || uid.equals("") )
            {
                if( LoginMgr.Instance().CheckUseSysAccount() )
                {
                    // optString returns "" rather than throwing when the system list also lacks
                    // the key.
                    uid = LoginMgr.Instance().GetSysBindPlatformList().optString("_GO_");
                }
            }
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		
		return uid;
		
	}
	
	/**
	 * Checks only the local bind list and only whether the key exists, so an entry holding "{}" or
	 * "" still counts as bound, and a system-only binding does not.
	 */
	public static boolean IsBindGoogle()
	{
		return LoginMgr.Instance().GetBindPlatformList().has("_GO_");
	
	}

	/**
	 * Returns the billing manager's connection state, not a stored debug flag.
	 */
	public static boolean IsBillingDebugEnabled()
	{
		return GoogleBillingManager.getInstance().isBillingConnected();
	}
	
	/**
	 * Passes the flag straight to the billing manager's debug mode.
	 */
	public static void EnableBillingDebug(boolean enabled)
	{
		GoogleBillingManager.getInstance().setDebugMode(enabled);
	}
	
	/**
	 * Hands the given order ids to PurchaseManager's confirmSent.
	 */
	public static void GPPClaimOrder(String[] orderIds)
	{
		PurchaseManager.getInstance().confirmSent(orderIds);
	}
	
	/**
	 * Asks PurchaseManager to requeue its verified orders, with no ids needed from the caller.
	 */
	public static void GPPClaimAllOrder()
	{
		PurchaseManager.getInstance().requeueVerified();
	}

    /**
     * Listener contract for Callback. Each method receives the message payload exactly as posted,
     * except doEventQueryInventory, which gets the echoed request string and parsed products.
     */
    public interface MessageProcess
    {
		void doEventInitSucceeded(final String[] parameters);

		void doEventInitFailed(final String[] parameters);

		void doEventPurchaseSucceeded(final String[] parameters);

		void doEventUserCanceled(final String[] parameters);

		void doEventPurchaseFailed(final String[] parameters);

		void doEventRequestGold(final String[] parameters);

		void doEventDeviceNotSupportGooglePlayService(final String[] parameters);

		void doEventMissGoogleAccount(final String[] parameters);

		void doEventRSAKeyNotMatch(final String[] parameters);

		void doEventVerifyFail(final String[] parameters);

		void doEventGotGPPOrderInfo(final String[] parameters);

		void doEventGooglePlayApiConnected(final String[] parameters);

		void doEventGooglePlayApiConnectionSuspended(final String[] parameters);

		void doEventGooglePlayLoginSuccess(final String[] parameters);

		void doEventGooglePlayLoginFail(final String[] parameters);

		void doEventGooglePlayLoginCancel(final String[] parameters);

		void doEventGooglePlayRevokeAccess(final String[] parameters);
		
		/**
		 * products is empty, never null, when the reply carried no product list.
		 */
		void doEventQueryInventory(String request_str, SkuDetails[] products);
    }

}
