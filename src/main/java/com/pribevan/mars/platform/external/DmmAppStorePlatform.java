/*
 * Connects a DMM app-store account to the platform framework through three flows: setup, login and
 * orders. InitDmmGameStore stores the account parameters once and posts an init message.
 * LoginByDmmAppStore goes through PlatformMgr to this platform's Login, and DoLogin hands the
 * collection id to LoginMgr. CreateUJOrder builds a JSON order and sends an agent request, and
 * onPlatformEvent reports the outcome. Each result is posted under one of the three message keys,
 * resolved in onPlatformMessage to a reflected MsgProcess* method, and passed to the static
 * Callback. The storeInitialized flag gates login and orders and is never cleared, so
 * InitDmmGameStore acts only on its first call.
 */
package com.pribevan.mars.platform.external;

import com.pribevan.mars.MarsDefines;
import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.common.utils.UjTools;
import com.pribevan.mars.net.NetworkDefine;
import com.pribevan.mars.net.NetworkManager;
import com.pribevan.mars.platform.BasePlatform;
import com.pribevan.mars.platform.PlatformMgr;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/*=============================================================================
	【類別成員】DmmAppStorePlatform
=============================================================================*/
public class DmmAppStorePlatform extends BasePlatform
{
	//Handler 訊息索引名稱
	public static String DMM_APP_STORE_PLATFORM_INIT_MSG = "1";
	/**
	 * Message keys posted with SendMessageWithPlatformId; each must match a key registered in
	 * handlerMethods, or the message reaches no handler.
	 */
	public static String DMM_APP_STORE_PLATFORM_CREATE_ORDER_MSG = "2";
	public static String DMM_APP_STORE_PLATFORM_GET_UJ_ORDER_LIST = "3";
	/**
	 * Lazily created shared instance; the constructor is public, so separately built instances can
	 * also exist.
	 */
	private static DmmAppStorePlatform instance;
	public static DmmAppStorePlatform Instance() 
	{
		if (instance == null) 
		{
			instance = new DmmAppStorePlatform();
		}
		return instance;
	}
	public DmmAppStorePlatform()
	{
		super(MarsDefines.Platform.DmmAppStoreMobile);
		/*----------------------------------------------------------
		 * 建立訊息的索引，key 用 Message.what 來索引
		-------------------------------------------------------------
		 * 在有新增 method 的情況下要記得來註冊 protected Map<String, Method> handlerMethods;
		 -----------------------------------------------------------*/
		handlerMethods = Collections.synchronizedMap(new HashMap<String, Method>());
		try
		{
			// getMethod finds only public methods, so each MsgProcess* handler must stay public
			// with an (int, String[]) signature; a rename shows up only as the stack trace printed
			// below.
			handlerMethods.put(DMM_APP_STORE_PLATFORM_INIT_MSG, this.getClass().getMethod("MsgProcessInitResult", int.class,String[].class));
			handlerMethods.put(DMM_APP_STORE_PLATFORM_CREATE_ORDER_MSG, this.getClass().getMethod("MsgProcessCreateOrder", int.class,String[].class));
			handlerMethods.put(DMM_APP_STORE_PLATFORM_GET_UJ_ORDER_LIST, this.getClass().getMethod("MsgProcessUJOrderListCount", int.class,String[].class));
		}
		catch(NoSuchMethodException e)
		{
			// If a lookup fails, the map keeps only the handlers put before it.
			e.printStackTrace();
		}
	}
	/*----------------------------------------------------------
	 '* 方法: DoInitialize
	 '*
	 '* 目的: 覆寫 BasePlatform.DoInitialize
	 '*
	 '* 傳入: Object[] values
	 '*
	 '* 傳回: boolean
	 '*----------------------------------------------------------*/
	@Override
	protected boolean DoInitialize(Object[] values)
	{
		UjLog.LogInfo("DmmAppStorePlatform : do init");
		return true;
	}
	/*----------------------------------------------------------
	 '* 方法: DoLogin
	 '*
	 '* 目的: 覆寫 BasePlatform.DoLogin
	 '*
	 '* 傳入: Object[] values
	 '*
	 '* 傳回: boolean
	 '*---------------------------------------------------------*/
	@Override
	protected boolean DoLogin(Object[] values)
	{
		// Login is refused without a network connection or without a collection id; false means no
		// request was sent.
		if (!UjTools.CheckNetworkConnection())
		{
			return false;
		}
		
		if (values.length < 1)
		{
			return false;
		}
		
		UjLog.LogInfo("DmmAppStorePlatform : do login");
		// values[0] must be a String, which is what LoginByDmmAppStore passes.
		String collectionId = (String)values[0];
		// The login outcome is not known here; true only means the dispatcher request was made.
		LoginMgr.Instance().RequestDispatcherSns(MarsDefines.Platform.DmmAppStoreMobile, collectionId);
		
		return true;
	}
	
	/*----------------------------------------------------------
	 '* 方法: onPlatformMessage
	 '*
	 '* 目的: 覆寫 BasePlatform.onPlatformMessage
	 '*
	 '* 傳入: String msgKey, int msgOffset, String[] msgParas
	 '*
	 '* 傳回: 無
	 '*---------------------------------------------------------*/
	@Override
	protected void onPlatformMessage(String msgKey, int msgOffset, String[] msgParas) 
	{		
		/*----------------------------------------------------------------
		 * 透過 HandlerThread 來處理 MarsMain.SendMessage 下來的任務分配。
		 * 確認 HandlerThread 的 msgKey 後直接連結到該 function 執行相對應的 Method
		 *---------------------------------------------------------------*/	
		try 
		{
			// The argument order matches the (int, String[]) handler signature, and msgOffset is
			// autoboxed.
			Object[] handlerArgs = new Object[] {msgOffset, msgParas};			
			// An unregistered key yields null, so invoke throws and the catch below only prints
			// it.
			Method handlerMethod = handlerMethods.get(msgKey);
			handlerMethod.invoke(this, handlerArgs);	
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}	
	}
	
	//dmm參數
	private String appId = "";
	/**
	 * These stay null until InitDmmGameStore sets them.
	 */
	private String userId;
	private String sessionKey;
	private String authToken;
	private boolean isAdult;
	
	//須給第三方遊戲回呼的 Class
	public interface MessageProcess
	{
		public void doEventInitResult(int value, String[] message);
		public void doEvenCreateOrder(int value, String[] message);
		public void doEventRequestGold(int value, String[] message);
	}	
	/**
	 * Static, so every instance reports to the same receiver; while null, each handler logs an
	 * error and drops the result.
	 */
	public static MessageProcess Callback;
	
	//給 Mars Dmm 使用的參數
	private boolean storeInitialized = false;
	public String get_dmmAppId()
	{
		return appId;
	}
	
	/**
	 * Logs a warning each time it is read while still false.
	 */
	public boolean is_isInit() 
	{
		if (!storeInitialized) 
		{
			UjLog.LogWarn("Lost dmm parameters, please set first. !!!");
		}
		return storeInitialized;
	}
	
	/**
	 * Always returns 0; a call after the first one changes nothing, and no second init message is
	 * posted.
	 */
	public int InitDmmGameStore(final String dmmAppId, final String userid, final String token, final String auth,final boolean isAdult)
	{
		if (!storeInitialized) 
		{
			UjLog.LogDebug("Init DmmGameStore.");
			this.appId = dmmAppId;
			this.userId = userid;
			this.sessionKey = token;
			this.authToken = auth;
			this.isAdult = isAdult;
			storeInitialized = true;	
			// Reports success to Callback.doEventInitResult through the init key.
			MarsMain.Instance().SendMessageWithPlatformId( MarsDefines.Platform.DmmAppStoreMobile, DmmAppStorePlatform.DMM_APP_STORE_PLATFORM_INIT_MSG, new String[]{ String.valueOf( 0 ) } );
		}
		return 0;
	}
	
	
	
	/*============================================================================================
	
										以下為公開 method
	
	==============================================================================================*/
	
	/**
	 * 使用DMMAppStorePlatform 登入
	 * @param collectionID
	 */
	public int LoginByDmmAppStore(String collectionID)
	{
		if ( !is_isInit() )
		{
			// 67001 is the not-initialized code, also returned by requestUJOrder.
			return 67001;
		}
		//設定登入畫面為呼叫第三方登入
		LoginMgr.Instance().SetIsUJLoginUI(false);
		//設定登入請求模式
		LoginMgr.Instance().SetRequestMode( 0 );
		//透過 DMM 平台登入
		PlatformMgr.Instance().Get( MarsDefines.Platform.DmmAppStoreMobile ).Login( new String[]{ collectionID } );
		return 0;
	}
	

	//確認dmm資料是否不一致
	private boolean checkInfoConsistent( String userId, String sessionKey, String authToken)
	{	
		// Consistent means all three values are empty or all are non-empty; ("u1", "", "") is
		// mixed, so it returns false.
		if( userId.equals("") && sessionKey.equals("") && authToken.equals("") )
		{
			return true;
		}
		else if( !userId.equals("") && !sessionKey.equals("") && !authToken.equals("") )
		{
			return true;
		}
		else
		{
			UjLog.LogWarn("miss some character info");
			return false;
		}	
	}	
	
	/**
     * create and request uj order id
     */
	public int CreateUJOrder(String productId, String itemId, int quantity, int unitPrice, String desp)
	{
		//get uj order id
		int errorCode = requestUJOrder( productId, itemId, quantity, unitPrice, desp);
		// On failure the error code is posted so the game sees it; on success the order id arrives
		// later through onPlatformEvent. When sendAgentRequest fails, requestUJOrder has already
		// posted "1", so the game gets two messages: "1" and then "67005".
		if( errorCode != 0 )
		{
			//通知 request uj order id fail
			MarsMain.Instance().SendMessageWithPlatformId( MarsDefines.Platform.DmmAppStoreMobile, DmmAppStorePlatform.DMM_APP_STORE_PLATFORM_CREATE_ORDER_MSG, new String[]{ String.valueOf( errorCode ) } );
		}
		return errorCode;
	}
	
	private int requestUJOrder(String productId, String itemId, int quantity, int unitPrice, String desp)
	{
		if ( !is_isInit() )
		{
			return 67001;
		}
		
		//確認參數資料有效
		if( !checkInfoConsistent( userId, sessionKey, authToken ) )
		{
			return 67026;
		}
		
		UjLog.LogInfo("[DMM] request uj order id");	
		
		try 
		{
			// Quantity and unit price are sent as strings, while isAdult stays a JSON boolean.
			JSONObject params = null;
			JSONObject item = new JSONObject();
			item.put("id", itemId);
			item.put("quantity", String.valueOf( quantity ) );	
			item.put("unit_price", String.valueOf( unitPrice ) );	
			
			params = new JSONObject();
			params.put("app_id", get_dmmAppId() );
			params.put("paymentId", productId );
			params.put("isAdult", isAdult);
			params.put("item", item);
			
			// The pay source depends on isAdult: 13 (DMM_GAME_STORE_R18) when it is true, 11 (DMM_GAME_STORE) otherwise.
			if( sendAgentRequest(productId, isAdult?13:11, userId, sessionKey, authToken, desp, params) == -1 )
			{
				//Return error because request Product fail.
				MarsMain.Instance().SendMessageWithPlatformId( MarsDefines.Platform.DmmAppStoreMobile, DmmAppStorePlatform.DMM_APP_STORE_PLATFORM_CREATE_ORDER_MSG, new String[]{ "1" } );
				return 67005;
			}
		} 
		catch (JSONException e) 
		{
			// JSON and runtime failures map to 67005 without posting; CreateUJOrder posts that
			// code.
			e.printStackTrace();
			return 67005;
		} 
		catch(RuntimeException e)
		{
			e.printStackTrace();
			return 67005;
		}
		return 0;
	}
	
	//-----------------------------------------------------------------
	//向 UJ 取得 DMM Gold 列表
	//-----------------------------------------------------------------
	/**
     * Get the Dmm gold total to current user
     * 
     */
    public int RequestUJOrderList()
    {
    	// Unlike requestUJOrder, this does not check is_isInit; it returns NetworkManager's result
    	// unchanged.
    	if ( !checkInfoConsistent( userId, sessionKey, authToken ) )
    	{
    		return 67026;
    	}   	   
	    UjLog.LogDebug("DmmAppStorePlatform-doRequestUJOrderList");   	    
    	return NetworkManager.getInstance().sendRequest( NetworkDefine.AgentType.MarsAgent, 12 ,userId, sessionKey, authToken );
    }


    
    /*============================================================================================
	
										以下為只 Platform 使用 action ( for 系統使用，第三方不可呼叫 )
	
	==============================================================================================*/
	//建立 UJ 訂單結果的回調函數
	@Override
	protected void onPlatformEvent(int errorCode, String data, String[] params )
	{
		// Success posts ["0", data], so the game receives the order data; a failure posts only the
		// code.
		UjLog.LogDebug( "V_OnCreateUjOrder: "+errorCode+", "+data);
		if(errorCode == 0)
		{
			//success
			//通知uj order id
			MarsMain.Instance().SendMessageWithPlatformId( MarsDefines.Platform.DmmAppStoreMobile, DmmAppStorePlatform.DMM_APP_STORE_PLATFORM_CREATE_ORDER_MSG, new String[]{ String.valueOf( errorCode ), data } );
		}
		else
		{
			// Only 67005 is logged as an error, but every nonzero code still shows the failure
			// toast.
			if( errorCode == 67005 )
			{
				UjLog.LogErr("STATUS_CREATE_UJ_ORDER_FAIL (code = "+errorCode+")");
			}
			UjTools.SafeToast( UjTools.GetStringResource("CreateOrderFail")+errorCode );
			//通知request uj order id fail
			MarsMain.Instance().SendMessageWithPlatformId( MarsDefines.Platform.DmmAppStoreMobile, DmmAppStorePlatform.DMM_APP_STORE_PLATFORM_CREATE_ORDER_MSG, new String[]{ String.valueOf( errorCode ) } );
		} 
	}
	
	//啟動初始化完成結果
	public void MsgProcessInitResult(int value, String[] message)
	{
		if( Callback == null )
		{
			UjLog.LogErr("[Interface not implement exception] Please implement an instance for DmmAppStorePlatform.Callback doEventInitResult");
		}
		else
		{
			Callback.doEventInitResult( value, message );
		}
		
	}
	
	//開啟儲值頁面結果
	public void MsgProcessCreateOrder(int value, String[] message)
	{
		if( Callback == null )
		{
			UjLog.LogErr("[Interface not implement exception] Please implement an instance for DmmAppStorePlatform.Callback doEvenCreateOrder");
		}
		else
		{
			Callback.doEvenCreateOrder( value, message );
		}
	}
	
	//返回 Uj Order 中 的 gold 總和
	public void MsgProcessUJOrderListCount(int value, String[] message)
	{
		if( Callback == null )
		{
			UjLog.LogErr("[Interface not implement exception] Please implement an instance for DmmAppStorePlatform.Callback doEvenCreateOrder");
		}
		else
		{
			// Passes on the gold total from the order-list request.
			Callback.doEventRequestGold( value, message );
		}
	}
}
