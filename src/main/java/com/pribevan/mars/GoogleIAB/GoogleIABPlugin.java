/*
 * Drives Google Play in-app billing: it sets up an IabHelper with a public key, asks the game
 * server to open an order, opens a proxy activity for the store purchase, sends each returned
 * purchase to the server for verification, and then consumes it. Verification runs one purchase at
 * a time. _waitingVerifyPurchase holds the purchase in flight and _purchaseList queues the rest,
 * and each consume or recorded failure either pulls the next purchase or falls through to
 * DoRecheck. Inventory queries run in batches of at most ten skus; they store SkuDetails for the
 * price getters and collect owned purchases for verification. The flags _isTryToPurchase,
 * _isWaitingInventory and _isRequestRecheckProductList block repeated taps while a flow is
 * running, and outcomes reach the host through SendMessage.
 */
package com.pribevan.mars.GoogleIAB;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.pribevan.mars.GoogleIAB.util.IabHelper;
import com.pribevan.mars.GoogleIAB.util.IabResult;
import com.pribevan.mars.GoogleIAB.util.Inventory;
import com.pribevan.mars.GoogleIAB.util.Purchase;
import com.pribevan.mars.GoogleIAB.util.SkuDetails;
import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.common.utils.UjTools;
import com.pribevan.mars.core.common.utils.WaitProgress;
import com.pribevan.mars.facebook.FacebookPlugin;
import com.pribevan.mars.net.NetMgr;
import com.pribevan.mars.net.NetworkDefine;
import com.pribevan.mars.platform.GooglePlatform;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleIABPlugin extends GoogleIABPluginBase
{
	// Singleton
	private static GoogleIABPlugin _instance;
	/**
	 * Lazily creates the shared instance on the first call and returns that same object on every
	 * later call.
	 */
	public static GoogleIABPlugin Instance()
	{
		if(_instance == null)
		{
			_instance = new GoogleIABPlugin();
		}
		return _instance;
	}
	
	// Instance variables
	private IabHelper		_helper 		= null;
	/**
	 * Set only after startSetup reports success. When it is true, Init skips setup and just
	 * resends the init-finished message and the server request.
	 */
	private Boolean			_isInited 			= false;
	/**
	 * Set by SendRSAKeyNotMatchEvent and never cleared in this class. Once it is true,
	 * RequestUJOrder and RecheckProductList refuse with a toast.
	 */
	private Boolean 		_isRSAKeyNotMatch 	= false;
	/**
	 * Non-null while a purchase is being verified or consumed, and doPurchaseVerify ignores calls
	 * during that time. It is cleared after a consume, after a recorded failure, or when the
	 * verify command cannot be sent.
	 */
	private Purchase		_waitingVerifyPurchase	= null;
	/**
	 * Sku from the last DoPurchase call. It is read only by the analytics event logged for
	 * response -1005.
	 */
	private String 			_logSku 		= "";
	
	// 重複驗證的 array
	private List<Purchase> _purchaseList	= new ArrayList<Purchase>();
	// google 公鑰
	private String 			_googleRSAKey 		= "";
	// Sku list 資料列表, 專供 consumeItems 暫用。
	private List<String>	_skuList 			= new ArrayList<String>();
	// Sku list 資料列表, 專供 RecheckProductList 暫用。
	private List<String>	_recheckSkuList 	= new ArrayList<String>();

	// 在背景 task 中切回 UI thread 開啟購買用的 proxy activity
	private class GoogleActionTask extends AsyncTask<Void, Void, Integer>
	{
		String _sku;
		String _token;
		
        private GoogleActionTask(String sku, String token)
        {
            _sku = sku;
            _token = token;
        }

        @Override
        protected void onPreExecute()
        {
        	UjLog.LogInfo("GoogleActionTask onPreExecute]");
        }

        @Override
        protected Integer doInBackground(Void... voids)
        {
        	UjLog.LogInfo("GoogleActionTask doInBackground]");
    	    // The activity is started from the UI thread, and the task returns 1 right after
    	    // posting; onPostExecute ignores that value.
    	    GetActivity().runOnUiThread(new Runnable() {
    			public void run() {
    				Intent intent = new Intent(GetActivity(), GoogleIABProxyActivity.class);
    				// The sku and token travel as intent extras under these exact keys, so the
    				// proxy activity must read the same names.
    				intent.putExtra("sku", _sku);
    				intent.putExtra("token", _token);
    				GetActivity().startActivity(intent);
    			}
    		});
    	    
    		return 1;
        }

        @Override
        protected void onPostExecute(Integer success)
        {
        	UjLog.LogInfo("GoogleActionTask onPostExecute]");
        }
    }
	
	/**
	 * Host hook that the purchase listener calls for response 7. Callback may stay null, in which
	 * case nothing is called.
	 */
	public interface MessageProcess
	{
		void doEventItemAlreadyOwned() ;
	}

	public static MessageProcess Callback = null;
	/**
	 * Largest batch passed to one queryInventoryAsync call. For example, 23 skus are queried as
	 * 10, then 10, then 3.
	 */
	private final int 		MaxConsumeNumber = 10;
	// 暫停等待 inventory 開關以及 request sku detail list
	private Boolean			_isWaitingInventory 		= false;
	/**
	 * Filled across batches by the inventory listener and emptied by each consumeItems call. The
	 * GetSku getters return "-1" for any sku that is missing here.
	 */
	private Map<String, SkuDetails> _skuDetailList 		= new HashMap<String, SkuDetails>();
	/**
	 * The batch currently being queried. The listener reads it to decide which details to store,
	 * so it must stay unchanged while a query is pending.
	 */
	private List<String>	_tempSkuList 		= new ArrayList<String>();
	// 開關，預防重複購買 & 等待驗證、consume item 期間按其他 button
	private Boolean _isTryToPurchase = false;
	// 開關，預防 loop 自 request check
	private Boolean _isRequestRecheckProductList = false;
	// 記錄驗證失敗的 pucharse info
	private Map<String, RecheckPurchase> _recheckPurchaseList = new HashMap<String, RecheckPurchase>();

	public void Init(String GoogleRSAKey)
	{
		// check if client have been initialized
		if(_isInited)
        {
			// Already set up, so the same success message and server request are repeated without
			// running a second setup.
			SendMessage(GooglePlatform.GOOGLE_PLATFORM_INIT_FINISHED_MSG, new String[]{"1"});
			// Send event getting registered product id
			NetMgr.Instance().TransmitCmd(NetworkDefine.AgentID.MarsAgent, 13, new String[]{_googleRSAKey});
			return;
        }
		// check login status
		if(!IsLoginStatus()) return;
        // check network connection
        if(UjTools.CheckNetworkConnection() == false) return;

        UjLog.LogInfo("start init google IAB");
        // start init
        
        _googleRSAKey = GoogleRSAKey;
        // The key is kept so that a later Init, finding the client ready, can send it to the
        // server again.
        _helper = new IabHelper(GetActivity(), _googleRSAKey);
        // Fresh lists drop any queued purchases and pending sku batches left from an earlier
        // session.
        _purchaseList = new ArrayList<Purchase>();
        _skuList = new ArrayList<String>();
        // make sure clean 上一次記錄的 data list
        _recheckSkuList.clear();
        _recheckPurchaseList.clear();
        
        _helper.startSetup(new IabHelper.OnIabSetupFinishedListener()
		{
			public void onIabSetupFinished(IabResult result)
			{
				if(!result.isSuccess())
				{
					// Clearing the helper turns DoPurchase and launchPurchaseFlow into no-ops and
					// makes handleActivityResult return false until a later Init succeeds.
					_helper = null;
					_isInited = false;
					// init failed
					if(result.getResponse() == 3)
					{
						// Response 3 gets its own toast and an extra host message, then falls
						// through to the shared failure message below.
						UjTools.SafeToast(UjTools.GetStringResource("NoAccountFound"));
						SendMessage(GooglePlatform.GOOGLE_PLATFORM_MISS_GOOGLE_ACCOUNT_MSG, new String[]{"0"});
					}
					else
					{
						UjTools.SafeToast(UjTools.GetStringResource("InitializeIAPFail"));
					}
					SendMessage(GooglePlatform.GOOGLE_PLATFORM_INIT_FINISHED_MSG, new String[]{"0"});
				}
				else// init OK
				{
					UjLog.LogInfo("init done, request all product id");
					_isInited = true;
					// Make message for init finished
					SendMessage(GooglePlatform.GOOGLE_PLATFORM_INIT_FINISHED_MSG, new String[]{"1"});
					// Send event getting registered product id
					NetMgr.Instance().TransmitCmd(NetworkDefine.AgentID.MarsAgent, 13, new String[]{_googleRSAKey});
				}
			}
		});
	}
	
	public Boolean IsInited()
	{
		return _isInited;
	}
	
	public int GetPurchaseListCount()
	{
		return _purchaseList.size();
	}
	
	public void SetTryToPurchase(Boolean flag)
	{
		_isTryToPurchase = flag;
	}
	
	public void DoDispose()
	{
		// client dispose
		if(_helper != null)
		{
			_helper.dispose();
		}
		// status reset
		_isInited = false;
		// With both fields cleared, the next Init runs the full setup again instead of only
		// resending the ready messages.
		_helper = null;
	}
	
	public void RequestUJOrder(String productID, String charID, String serverID, String charName, String serial)
	{
		if(!IsLoginStatus()) return;
		
		if(_isRSAKeyNotMatch)
		{
			// Show msg to warn player if there is any problen with their key.
			UjTools.SafeToast(UjTools.GetStringResource("GoogleRSAKeyNotMatch"));
			return;
		}
		
		// check if helper has been initialized
		if(!_isInited || _helper==null)
        {
			UjLog.LogWarn(UjTools.GetStringResource("InitializeIAPBlock"));
			return;
        }
		// avoid duplicate call event
		if(_isTryToPurchase)
		{
			return;
		}
		// check if character info is valid: all empty or all filled
		if((charID.equals("")&&serverID.equals("")&&charName.equals("")))
		{
		}
		else if(!charID.equals("")&&!serverID.equals("")&&!charName.equals(""))
		{
		}
		else
		{
			UjLog.LogWarn("miss some character info");
			return;
		}
		
		// Set before the order is sent, so another tap is ignored. It stays set through the store
		// flow and verification, and is cleared on store failure, on send failure, or when
		// DoRecheck ends the flow.
		_isTryToPurchase = true;
		// Send ujorder cmd to server
		if(NetMgr.Instance().TransmitCmd(NetworkDefine.AgentID.MarsAgent, 10, new String[]{productID, charID, serverID, charName, serial}) == -1)
		{
			// A -1 result from TransmitCmd resets the flag and closes the progress so the player
			// can try again.
			_isTryToPurchase = false;
			WaitProgress.Instance().DismissProgress();
		}
	}
	
	public void DoPurchase(final String SKU, final String token)
	{
		if(_helper == null) return;

		// start google billing service
		UjLog.LogInfo("start google billing");
		
		// Kept only for the analytics event logged on response -1005.
		_logSku = SKU;
		
		WaitProgress.Instance().HideProgress();
		// The task opens the proxy activity with this sku and token; it does not call the helper
		// itself.
		GoogleActionTask googleActionTast = new GoogleActionTask(SKU, token);
		googleActionTast.execute();
	}

	public void RequestUJOrderList(String accountID, String charID, String serverID)
	{
		if(!IsLoginStatus()) return;
		
		// check character valid
		if((accountID.equals("")&&charID.equals("")&&serverID.equals(""))
			||(!accountID.equals("")&&!charID.equals("")&&!serverID.equals("")))
		{}
		else
		{
			// Reached only when the three ids mix empty and filled values. Unlike RequestUJOrder,
			// this request sets no in-flight flag, so repeated calls each send command 12.
			UjLog.LogWarn("miss some character info");
			return;
		}
		
		// Send order list cmd to server
		NetMgr.Instance().TransmitCmd(NetworkDefine.AgentID.MarsAgent, 12, new String[]{accountID, charID, serverID});
	}

	public void launchPurchaseFlow(Activity activity, String sku, String payload)
	{
		if(_helper == null) return;
		// 10001 is the request code for the store activity. Its result has to come back through
		// handleActivityResult for _purchaseFinishedListener to run.
		_helper.launchPurchaseFlow(activity, sku, 10001, _purchaseFinishedListener, payload);
	}

	/**
	 * On success the purchase goes straight to server verification and _isTryToPurchase stays set.
	 * On failure the flag is cleared, and the response code decides the progress UI, the analytics
	 * event and the host message.
	 */
	IabHelper.OnIabPurchaseFinishedListener _purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
	{
		public void onIabPurchaseFinished(IabResult result, Purchase purchase)
		{
			// 確認購買是否正常取得 product info
			if(result.isSuccess())
			{
				// post to server verify the receipt
				doPurchaseVerify(purchase);
			}
			else
			{
				_isTryToPurchase = false;
				// 使用者取消
				if(result.getResponse() == -1005)
				{
					// For -1005 the warning stays visible and the progress closes after 3000 ms. A
					// checkout event is also logged with the sku remembered by DoPurchase.
					WaitProgress.Instance().SetWarningMessage(UjTools.GetStringResource("PurchaseCancel"));
					WaitProgress.Instance().HideProgress();
					WaitProgress.Instance().DelayDismissProgress(3000);

					/*FB Log*/
					Bundle params = new Bundle();
			        params.putString("fb_content_type", "product");
			        params.putString("fb_content_id", _logSku);
			        params.putInt("fb_num_items", 1);
			        params.putInt("fb_payment_info_available", 0);
			        // The currency in this event is always TWD; it is not read from the sku
			        // details.
			        params.putString("fb_currency", "TWD");
			        FacebookPlugin.Instance().LogEvent("fb_mobile_initiated_checkout", params);
			        
			        SendMessage(GooglePlatform.GOOGLE_PLATFORM_CANCEL_PURCHASE_MSG, new String[]{result.getResponse() + ""});
				}
				else // 結帳失敗
				{
					WaitProgress.Instance().DismissProgress();
					// item already owned
					if(result.getResponse() == 7)
					{
						if(Callback != null)
							Callback.doEventItemAlreadyOwned();
					}
					
					// print error log
					UjLog.LogErr("[GoogleIAB]google purchase fail,result = " + result.toString(), true);
					// The toast shows the raw response code appended to the localized failure
					// text.
					UjTools.SafeToast(UjTools.GetStringResource("PurchaseFail") + result.getResponse());
					
					SendMessage(GooglePlatform.GOOGLE_PLATFORM_PURCHASE_FAIL_MSG, new String[]{result.getResponse() + ""});
				}
			}
		}
	};

	/**
	 * 查詢 inventory 結果：記錄 sku detail，其餘 sku 分批再查詢，
	 * 全部查完後將未完成的購買送驗證
	 */
	IabHelper.QueryInventoryFinishedListener _receivedInventoryListener = new IabHelper.QueryInventoryFinishedListener()
	{
		public void onQueryInventoryFinished(IabResult result, Inventory inventory)
	    {
			// Cleared on entry and set again only when another batch is queued. Once the chain
			// ends, consumeItems accepts a new call.
			_isWaitingInventory = false;
	        // check inventory result
	        if(result.isSuccess())
	        {
		        // record sku detail
	        	for(String SKU:_tempSkuList)
	        	{
	        		// Only skus for which the store returned details are stored; the others stay
	        		// absent, and the getters report "-1" for them.
	        		if(inventory.hasDetails(SKU))
	        		{
	        			_skuDetailList.put(SKU, inventory.getSkuDetails(SKU));
	        		}
	        	}
	        	
	        	// check is finished
	        	if(!_skuList.isEmpty())
	        	{
	        		// query next 10 sku items
	        		if(_skuList.size()>MaxConsumeNumber)
	        		{
	        			// Example with 23 skus: consumeItems queried 10 and left 13 here. This
	        			// branch takes 10 more and leaves 3, the next callback takes the last 3
	        			// through the else branch, and the callback after that finds _skuList
	        			// empty and moves on to purchases.
	        			_tempSkuList.clear();
	        			for(int index=0; index<MaxConsumeNumber; index++)
	        			{
	        				_tempSkuList.add(_skuList.remove(0));
	        			}
	        			_isWaitingInventory = true;
	    				// The listener registers itself again, so each callback starts the next
	    				// batch until _skuList is empty.
	    				_helper.queryInventoryAsync(true, _tempSkuList, _receivedInventoryListener);
	        		}
	        		else  // query last data
	        		{
	        			_tempSkuList.clear();
	        			_tempSkuList.addAll(_skuList);
	        			_skuList.clear();
	        			_isWaitingInventory = true;
	    				_helper.queryInventoryAsync(true, _tempSkuList, _receivedInventoryListener);
	        		}
	        	}
	        	else
	        	{
	        	    // The owned purchases reported by this final inventory are queued, and the
	        	    // first is sent for verification. The rest follow one at a time as each is
	        	    // consumed or recorded as failed.
	        	    if (!inventory.getAllPurchases().isEmpty()) {
                        if(_isRequestRecheckProductList)
                        {
                            // Clearing the recheck flag makes the recheck button usable again, and
                            // skips the "nothing found" toast shown on the empty path.
                            _isRequestRecheckProductList = false;
                        }

                        // 將既有道具送驗證
                        _purchaseList.addAll(inventory.getAllPurchases());
                        doPurchaseVerify(_purchaseList.remove(0));
	        		} else {
	        			// Nothing is left to verify and no consume will follow, so the progress is
	        			// closed here.
	        			WaitProgress.Instance().DismissProgress();
	        			// if this request is from request recheck product list, and there is no any product left. show result to player
	        			if(_isRequestRecheckProductList)
	        		    {
	        		        _isRequestRecheckProductList = false;
	        		        UjTools.SafeToast(UjTools.GetStringResource("LookingForUnfinishOrderLost"));
	        		    }
	        		}
	        	}
	        }
	        else
	        {
	        	// show msg to let player know this process has been aborted
	            WaitProgress.Instance().DismissProgress();
	            // A failed query during a recheck produces a toast; other callers only get the log
	            // line below.
	            if(_isRequestRecheckProductList)
                {
                    _isRequestRecheckProductList = false;
                    UjTools.SafeToast(UjTools.GetStringResource("LookingForUnfinishOrderFail"));
                }
	            
	        	UjLog.LogErr("[GoogleIAB]check goods failed, info=" + result.toString(), true);
	        }
	    }
	};
	
	/**
	 * Does not set _isWaitingInventory or reset any list, so the shared listener continues from
	 * whatever _skuList and _tempSkuList already hold.
	 */
	public void consumeItem() {
		_helper.queryInventoryAsync(_receivedInventoryListener);
	}

	public void consumeItems(List<String> skuList) {
		// check and prevent from dup call consume action
		if(_isWaitingInventory) return;

		// Emptying these drops purchases and details left over from an earlier pass before the new
		// batches start.
		_skuList.clear();
		_purchaseList.clear();
		_skuDetailList.clear();

		// query first 10 sku items
		if(skuList.size()>MaxConsumeNumber)
		{
			_tempSkuList.clear();
			for(int index=0; index<MaxConsumeNumber; index++)
			{
				// The first ten skus are removed from the caller's own list, and that same list
				// object becomes _skuList. RecheckProductList passes a copy, which keeps
				// _recheckSkuList intact.
				_tempSkuList.add(skuList.remove(0));
			}
			_skuList = skuList;
			_isWaitingInventory = true;
			_helper.queryInventoryAsync(true, _tempSkuList, _receivedInventoryListener);
		}
		else  // query all data
		{
			_tempSkuList.clear();
			_tempSkuList.addAll(skuList);
			_isWaitingInventory = true;
			_helper.queryInventoryAsync(true, _tempSkuList, _receivedInventoryListener);
		}
	}

	public void doConsumeAsync()
	{
		// Does nothing unless a purchase is in flight. _consumeFinishedListener then clears it and
		// moves the queue on.
		if(_waitingVerifyPurchase == null) return;
		UjLog.LogInfo("consume item...");
		_helper.consumeAsync(_waitingVerifyPurchase, _consumeFinishedListener);
	}

	/**
	 * consume 完成後繼續驗證下一筆購買，並通知 consume 結果
	 */
	IabHelper.OnConsumeFinishedListener _consumeFinishedListener = new IabHelper.OnConsumeFinishedListener()
	{
		// Both branches do the same queue work. They differ only in the host message ("1" or "0")
		// and the error log.
		public void onConsumeFinished(Purchase purchase, IabResult result)
	    {
	    	if(result.isSuccess())
            {
                // The key comes from _waitingVerifyPurchase, not from the purchase argument.
                // Removing the entry stops DoRecheck from queuing this sku again, whatever the
                // consume outcome.
                if(_recheckPurchaseList.size()>0
                        && _recheckPurchaseList.containsKey(_waitingVerifyPurchase.getSku()))
                {
                    _recheckPurchaseList.remove(_waitingVerifyPurchase.getSku());
                }
                
                
                // Must be cleared before doPurchaseVerify, which ignores calls while a purchase is
                // in flight.
                _waitingVerifyPurchase = null;
                if(!_purchaseList.isEmpty())
                {
                    doPurchaseVerify(_purchaseList.remove(0));
                }
                else
                {
                    DoRecheck();
                }
                
                
                SendMessage(GooglePlatform.GOOGLE_PLATFORM_PURCHASE_FINISHED_MSG, new String[]{"1"});
            }
            else
            {
                if(_recheckPurchaseList.size()>0
                        && _recheckPurchaseList.containsKey(_waitingVerifyPurchase.getSku()))
                {
                    _recheckPurchaseList.remove(_waitingVerifyPurchase.getSku());
                }
                
                
                _waitingVerifyPurchase = null;
                if(!_purchaseList.isEmpty())
                {
                    doPurchaseVerify(_purchaseList.remove(0));
                }
                else
                {
                    DoRecheck();
                }
                
                
                SendMessage(GooglePlatform.GOOGLE_PLATFORM_PURCHASE_FINISHED_MSG, new String[]{"0"});
                UjLog.LogErr("[GoogleIAB]google consume order fail,result = " + result.toString(), true);
            }
	    }
	};
	
	/**
	 * log the result of consuming all purchases
	 */
	IabHelper.OnConsumeMultiFinishedListener _consumeMultiFinishedListener = new IabHelper.OnConsumeMultiFinishedListener()
	{
	    @Override
        public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results)
	    {
            // Builds a JSON object keyed by developer payload. Purchases that share a payload
            // overwrite each other's entry, and null pairs are skipped.
            JSONObject result = new JSONObject();
	        try
	        {
	            for(int index=0; index<purchases.size(); index++)
	            {
	                Purchase purchase = purchases.get(index);
	                IabResult resultInfo = results.get(index);
	                if(purchase != null && resultInfo != null)
	                {
	                    String info = "consume success";
	                    if(resultInfo.isFailure())
	                    {
	                        info = "consume fail";
	                    }
	                    result.put(purchase.getDeveloperPayload(), info);
	                }
	            }
	            
	            // The whole map is logged through LogErr even when every consume succeeded. The
	            // queue and flags are not touched here.
	            UjLog.LogErr("[GoogleIAB]consume all result:" + result.toString(), true);
	        }
	        catch (JSONException e)
	        {
	            e.printStackTrace();
	        }
	    }
	};

	// 把 activity 的結果回傳給 IabHelper
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns false when there is no helper, so the caller can treat the result as unhandled.
		return _helper != null && _helper.handleActivityResult(requestCode, resultCode, data);
	}

	/**調用網路 agent */
	public void doPurchaseVerify(Purchase purchase)
	{
		// retrun when current process is not finished
		if(_waitingVerifyPurchase != null)
		{
			// A purchase passed in while another is pending is dropped, not queued. The queued
			// path goes through _purchaseList instead.
			return;
		}
		UjLog.LogInfo("start purchase verify");
		// record the purchase info that is processing
		_waitingVerifyPurchase = purchase;
		
		// Command 11 carries the store signature and the original purchase JSON for the server to
		// check.
		if(NetMgr.Instance().TransmitCmd(NetworkDefine.AgentID.MarsAgent,
				11, new String[]{purchase.getSignature(), purchase.getOriginalJson()}) == -1)
		{
			// If sending fails, the in-flight purchase and the purchase flag are both reset, and
			// the progress closes.
			_waitingVerifyPurchase = null;
			_isTryToPurchase = false;
			WaitProgress.Instance().DismissProgress();
		}
	}
	
	// Setting the message for submitting google rsa key not match to developer
	public void SendRSAKeyNotMatchEvent()
	{
		// Stays set for the life of the instance and blocks later order and recheck requests.
		_isRSAKeyNotMatch = true;
		// Make message for rsa key not match
	    SendMessage(GooglePlatform.GOOGLE_PLATFORM_GOOGLE_RSA_KEY_NOT_MATCH, new String[]{"0"});
	}
	
	/**
	 * Returns the store's display price text, or "-1" when no details were stored for the sku.
	 */
	public String GetSkuPrice(String sku)
	{
		if(_skuDetailList.containsKey(sku))
		{
			UjLog.LogInfo(_skuDetailList.get(sku).toString());
			return _skuDetailList.get(sku).getPrice();
		}
		else
		{
			return "-1";
		}
	}
	
	public String GetSkuCurrency(String sku) {
		if(_skuDetailList.containsKey(sku)) {
			try {
				// Parses the SkuDetails string as JSON after skipping its first 11 characters. A
				// parse failure or a missing currency field falls through to "-1".
				JSONObject obj = new JSONObject(_skuDetailList.get(sku).toString().substring(11));
				return obj.getString("price_currency_code");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return "-1";
		} else {
			return "-1";
		}
	}

	public String GetSkuFormatPrice(String sku) {
        if(_skuDetailList.containsKey(sku)) {
            try {
            	String ccy,price;
                JSONObject obj = new JSONObject(_skuDetailList.get(sku).toString().substring(11));
                ccy = obj.getString("price_currency_code");
                // The format uses the device locale for symbol placement and grouping, but the
                // sku's own currency.
                NumberFormat f = NumberFormat.getCurrencyInstance(Locale.getDefault());
                f.setCurrency(Currency.getInstance(ccy));
                // The amount is taken from the micros, not the store's text, whose decimal mark
                // differs by locale ("12,99 €"). For example, 1234500000 becomes "1234.500000",
                // which is then formatted for the default locale using the sku's currency.
                price = BigDecimal.valueOf(obj.getLong("price_amount_micros"), 6).toPlainString();
                if(price.contains("."))
                {
                	String[] numList = price.split("\\.");
                	if(numList.length != 2)
                	{
                		return "-1";
                	}
                	// Keeps only the digits on each side of the point, so "1234.500000" passes
                	// through unchanged. It is then parsed as a float, which holds about seven
                	// significant digits.
                	price = numList[0].replaceAll("\\D", "") + "." + numList[1].replaceAll("\\D", "");
                	return f.format(Float.parseFloat(price));
                }
                else
                {
                	price = price.replaceAll("\\D", "");
                	return f.format(Integer.parseInt(price));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return "-1";
        } else {
            return "-1";
        }
    }
	
	public void ConsumeAll()
	{
		if(_waitingVerifyPurchase != null)
		{
			// The in-flight purchase goes back into the queue, so it is consumed together with the
			// rest.
			_purchaseList.add(_waitingVerifyPurchase);
			_waitingVerifyPurchase = null;
		}
		
		if(_purchaseList.isEmpty())
		{
			return;
		}
		
	    // Runs on the UI thread and hands over _purchaseList itself. The list is not cleared
	    // afterwards, and the results are only logged.
	    GetActivity().runOnUiThread(new Runnable() {
			public void run() {
				_helper.consumeAsync(_purchaseList, _consumeMultiFinishedListener);
			}
		});
	}

	public void SetRecheckSkuList(ArrayList<String> purchaseIDList)
	{
		// keep a copy of the given list
		_recheckSkuList = new ArrayList<String>(purchaseIDList);
	}
	
	/**
	 * Starts a search for unfinished orders over the skus from SetRecheckSkuList. It reuses
	 * consumeItems, so the owned purchases found go through the normal verify-and-consume queue.
	 */
	public void RecheckProductList()
	{
		// check login status
        if(!IsLoginStatus()) return;
        
        // check if RSAKey not match
        if(_isRSAKeyNotMatch)
        {
            UjTools.SafeToast(UjTools.GetStringResource("GoogleRSAKeyNotMatch"));
            return;
        }
        
        if(!_isInited)
        {
            UjLog.LogWarn(UjTools.GetStringResource("InitializeIAPBlock2"));
            return;
        }
        
        // prevent from player try to press this obj duplicated. like fat finger
        if(_isRequestRecheckProductList) return;
        // Cleared by the inventory listener on each path that ends the batch chain. A copy of
        // _recheckSkuList is passed because consumeItems removes entries from the list it
        // receives.
        _isRequestRecheckProductList = true;
        // show wait progress bar with special message
        WaitProgress.Instance().SetProgressMessage(UjTools.GetStringResource("LookingForUnfinishOrder"));
        WaitProgress.Instance().ShowProgress();
        // call consume items
        consumeItems(new ArrayList<String>(_recheckSkuList));
	}
	
	/**
	 * Records a verification failure for the in-flight purchase under its sku, then moves to the
	 * next queued purchase, or to DoRecheck when the queue is empty. It does nothing when no
	 * purchase is in flight.
	 */
	public void RecordVerifyFailAndContinue(String failReason)
	{
	    // check if current data is not null
	    if(_waitingVerifyPurchase != null)
	    {
	        // has this record already?
	        String purchaseID = _waitingVerifyPurchase.getSku();
            // Repeated failures of the same sku update one RecheckPurchase entry, which then
            // decides through CanTryAgain whether another attempt is allowed.
            if(_recheckPurchaseList.containsKey(purchaseID))
	        {
	            // record already exists, record another verify fail
	            _recheckPurchaseList.get(purchaseID).RecordVerifyFail(failReason);
	        }
	        else
	        {
	            RecheckPurchase item = new RecheckPurchase(_waitingVerifyPurchase);
	            item.RecordVerifyFail(failReason);
	            // 	this record is first time, so put in a new data obj
	            _recheckPurchaseList.put(purchaseID, item);
	        }
            
            // 	reset current waiting verifying data
            _waitingVerifyPurchase = null;
            // continue with the next purchase
            if(_purchaseList.size()>0)
            {
                // Same advance step as after a consume: the next purchase is verified, or
                // DoRecheck closes the round.
                doPurchaseVerify(_purchaseList.remove(0));
            }
            else
            {
                DoRecheck();
            }
	    }
	}
	
	/**
	 * Runs on the timer's thread after the scheduled delay and only closes the progress.
	 */
	private class DismissProgressTask extends TimerTask
	{
	    @Override
	    public void run()
	    {
	        WaitProgress.Instance().DismissProgress();
	    }
	}
	
	/**
	 * Ends a verification round. Failed purchases that CanTryAgain still allows are queued again
	 * and verification restarts; otherwise the progress closes.
	 */
	private void DoRecheck() {
		// check _recheckPurchaseList still has product that verify fail
		if (_recheckPurchaseList.size() > 0) {
			// Entries are not removed here. They leave the map only when their purchase is
			// consumed, so each round re-adds them for as long as CanTryAgain allows.
			for(String key:_recheckPurchaseList.keySet())
			{
				RecheckPurchase item = _recheckPurchaseList.get(key);
				if(item.CanTryAgain())
				{
					// add in verify list, make it verify again
					_purchaseList.add(item.GetPurchase());
				}
			}
			// continue logic if list can find any data
			if(_purchaseList.size()>0) {
				UjTools.SafeToast(UjTools.GetStringResource("VerifyOrderTryAgain"));
				doPurchaseVerify(_purchaseList.remove(0));
			} else {
				// destroy progress bar and end this process when no purchase can be tried again
				if(_isTryToPurchase) {
					_isTryToPurchase = false;
					// When a purchase flow is ending, the progress closes after 2000 ms on a
					// daemon timer thread, leaving the last message readable. Other flows close it
					// at once.
					new Timer(true).schedule(new DismissProgressTask(), 2000);
				} else WaitProgress.Instance().DismissProgress();
			}
		} else {
			// destroy progress bar and end whole recheck process
			if(_isTryToPurchase) {
				_isTryToPurchase = false;
				new Timer(true).schedule(new DismissProgressTask(), 2000);
			} else WaitProgress.Instance().DismissProgress();
		}
	}
	
	private boolean IsLoginStatus()
	{
	    // NOT_LOGIN, DUPLICATE and DIRTY each block the action with their own toast. Any other
	    // state counts as logged in.
	    switch(LoginMgr.Instance().GetLoginState())
        {
            case NOT_LOGIN:		UjTools.SafeToast(UjTools.GetStringResource("PleaseLoginFirst"));		return false;
            case DUPLICATE:		UjTools.SafeToast(UjTools.GetStringResource("IllegalSession"));		return false;
            case DIRTY:			UjTools.SafeToast(UjTools.GetStringResource("IllegalPasskey"));		return false;
        }
	    return true;
	}

}
