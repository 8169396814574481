/*
 * Static helpers open account panels through FrameManager and send order, billing and web-page
 * requests to the network agent, each as a positional string array. RequestUJOrderList checks its
 * three ids with validateOrderInfo before it sends anything. An order-count event reaches
 * DoMessageProcess with id "1", which looks up a reflected handler and invokes it on the shared
 * Instance(). That handler then forwards to the static Callback, which the game must set
 * beforehand.
 */
package com.pribevan.mars.platform;

import android.os.Build;

import com.pribevan.mars.MarsDefines;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.common.utils.UjTools;
import com.pribevan.mars.net.NetworkDefine;
import com.pribevan.mars.net.NetworkManager;
import com.pribevan.mars.view.FrameManager;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class PribevanPlatform extends BasePlatform
{
	/**
	 * Implemented by the game to hear about a positive order count; it receives the raw event
	 * arguments unchanged.
	 */
	public interface MessageProcess
	{
		void doUJEventRequestGold(String[] eventArgs);
	}

    /**
     * Static and shared by every instance; while it is null, order-count events are logged as
     * errors and dropped.
     */
    public static MessageProcess Callback;

    /**
     * Result codes of RequestUJOrderList: 0 when sent, 1 when validateOrderInfo rejects the ids, 2
     * when sendRequest returns -1.
     */
    public static final int STATUS_PRIBEVAN_PLATFORM_SUCCESS = 0;
    public static final int STATUS_PRIBEVAN_PLATFORM_MISS_SOME_CHARACTER_DATA = 1;
    public static final int STATUS_PRIBEVAN_PLATFORM_SEND_REQUEST_ERROR = 2;

    // 網頁開啟模式
    public static final int OptionAutoOpenURL = 0;       // 自動開啟區網頁 => 主動開啟瀏覽器
    public static final int OptionPassURL = 1;           // 直接傳遞交易網址 前端自行轉換成點擊後開啟區網頁


	public static String PRIBEVAN_PLATFORM_SEND_UJ_ORDER_LIST = "1";

    private static PribevanPlatform instance = null;
    /**
     * Creates the shared instance on the first call; DoMessageProcess always invokes handlers on
     * this object, not on the receiver.
     */
    public static PribevanPlatform Instance()
    {
        if (null == instance)
            instance = new PribevanPlatform();
        return instance;
    }

    public PribevanPlatform()
    {
        super(MarsDefines.Platform.PRIBEVAN);

        //Set up the message handlers
        try
        {
            // getMethod only finds public methods, so the handler must stay public and take
            // exactly one String[]. If it is renamed, the exception is printed, the map gets no
            // entry, and id "1" then fails inside DoMessageProcess.
            handlers.put(PRIBEVAN_PLATFORM_SEND_UJ_ORDER_LIST, this.getClass().getMethod("MsgProcessUJOrderListCount", String[].class));
        }
        catch(NoSuchMethodException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Maps each message id to its handler method. The field initializer creates the map before the
     * constructor body fills it, even though it is declared later.
     */
    private Map<String, Method> handlers = Collections.synchronizedMap(new HashMap<String, Method>());

    public void DoMessageProcess(String msgId, String[] eventArgs)
    {
        try
        {
            Object[] args = new Object[] { eventArgs };
            // An unknown id gives null from the map, and invoke wraps any handler exception; both
            // are caught and only printed, so callers get no signal. Wrapping eventArgs in an
            // Object[] keeps invoke from spreading the array into separate arguments.
            handlers.get(msgId).invoke(Instance(), args);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void MsgProcessUJOrderListCount(String[] eventArgs) {
        // Only the first argument is read as the count. For example, {"3", ...} passes the whole
        // array to Callback, while {"0"} does nothing; a non-numeric value throws
        // NumberFormatException.
        int ujOrderCount = Integer.parseInt(eventArgs[0]);
        if(ujOrderCount > 0) {
        	if(null == Callback)
        		UjLog.LogErr("[Interface not implement exception] Please implement an instance for PribevanPlatform.Callback doEventRequestGold");
        	else
        		Callback.doUJEventRequestGold(eventArgs);
        }
    }

	@Override
	protected boolean DoInitialize(Object[] initData) {
		UjLog.LogInfo("PribevanPlatform : do init");
		return true;
	}

	@Override
	protected boolean DoLogin(Object[] loginData) {
		UjLog.LogInfo("PribevanPlatform : do login");
		return true;
	}

    /**
     * 開啟註冊頁面
     */
    public static void OpenFirstLoginPanel() {
        // Each Open* method opens its frame on the shared FrameManager.
        FrameManager.getInstance().openFrame(109);
    }

    /**
     * Open developer login web panel
     */
    public static void OpenDevLoginPanel() {
        FrameManager.getInstance().openFrame(108);
    }

    /**
     * 開啟登入頁面
     */
    public static void OpenLoginUJAccountPanel() {
        FrameManager.getInstance().openFrame(102);
    }

    /**
     * 開啟建立帳號頁面
     */
    public static void OpenCreateUJAccountPanel() {
        FrameManager.getInstance().openFrame(101);
    }

    /**
     * 開啟密碼變更頁面
     */
    public static void OpenModifyUJPasswordPanel() {
        FrameManager.getInstance().openFrame(105);
    }

    /**
     * 開啟忘記密碼頁面
     */
    public static void OpenForgotWebview() {
        FrameManager.getInstance().openFrame(104);
    }

	/**
	 * 要求儲值的ORDER列表
	 * @return 1:遺漏相關資訊, 2:發送request至server時發生錯誤, 0:成功
	 */
	public static int RequestUJOrderList(String uj_id, String server_id, String character_id) {
        // Examples: ("", "", "") passes and is sent, while ("u1", "s1", "") returns 1 before any
        // request is made.
        if(!validateOrderInfo(uj_id, server_id, character_id))
        {
            return STATUS_PRIBEVAN_PLATFORM_MISS_SOME_CHARACTER_DATA;
        }
		UjLog.LogDebug("RequestUJOrderList");
        // Only a -1 from sendRequest counts as failure; any other value is reported as success.
        if (NetworkManager.getInstance().sendRequest(NetworkDefine.AgentType.MarsAgent, 12, new String[]{uj_id, server_id, character_id}) == -1) {
            return STATUS_PRIBEVAN_PLATFORM_SEND_REQUEST_ERROR;
        }
        else
        {
            return STATUS_PRIBEVAN_PLATFORM_SUCCESS;
        }
	}

    public static void StartWebBilling(String server_id, String productName, String orderId, String jsonStr) {
        // The device label is the build brand and model joined by an underscore, and the methods
        // below build it the same way.
        String platformDevice = android.os.Build.BRAND + "_" + android.os.Build.MODEL;
        NetworkManager.getInstance().sendRequest(NetworkDefine.AgentType.MarsAgent, 15, new String[] { server_id, platformDevice, productName, orderId, jsonStr, "3", "" });
    }

    /**
     * 開啟Web
     */
    public static void StartUJWeb(String categoryId, String orderKind, String language, String productId, String key) {
        // Reorders the arguments to match the six-argument overload, so productId and language
        // still land in their own parameters; subfolder is sent empty.
        StartUJWeb(categoryId, orderKind, productId, language, key, "");
    }

    public static void StartUJWeb(String serverId, String ujType, String characterId, String folder) {
        // Maps serverId to categoryId, ujType to orderKind and characterId to productId, with
        // empty language and key. The empty language is then replaced by the SDK language.
        StartUJWeb(serverId, ujType, characterId, "", "", folder);
    }

    /**
     * 開啟Web
     */
    public static void StartUJWeb(String categoryId, String orderKind, String productId, String language, String key, String subfolder) {
        String platformDevice = android.os.Build.BRAND + "_" + android.os.Build.MODEL;

        // A null or empty language falls back to the SDK language as converted by UjTools; a
        // supplied language is sent as given.
        if (language == null || language.equals(""))
            language = UjTools.LanguageCodeConverter(UjTools.GetSDKLanguage());

        // Sends eight fields in fixed positions; the last is OptionAutoOpenURL as the string "0".
        NetworkManager.getInstance().sendRequest(NetworkDefine.AgentType.MarsAgent, 15, new String[]{categoryId, platformDevice, orderKind, language, key, productId, subfolder, OptionAutoOpenURL + ""});
    }


    /**
     * Start web by country code
     **/
    public static void StartUJWebWithCountryCode(String categoryId, String orderKind, String productId, String language, String key, String subfolder, String countryCode) {
        String platformDevice = android.os.Build.BRAND + "_" + android.os.Build.MODEL;

        if (language == null || language.equals(""))
            language = UjTools.LanguageCodeConverter(UjTools.GetSDKLanguage());

        // Sends the same first eight fields as StartUJWeb, then two empty fields and the country
        // code at index 10.
        NetworkManager.getInstance().sendRequest(NetworkDefine.AgentType.MarsAgent, 15, new String[]{categoryId, platformDevice, orderKind, language, key, productId, subfolder, OptionAutoOpenURL + "", "", "", countryCode});
    }

    /**
     * 開啟Web
     */
    public static void StartUJWebExtend(String categoryId, String orderKind, String productId, String language, String key, String subfolder, int passOpen, String sysId) {
        String platformDevice = android.os.Build.BRAND + "_" + android.os.Build.MODEL;

        if (language == null || language.equals(""))
            language = UjTools.LanguageCodeConverter(UjTools.GetSDKLanguage());

        // Like StartUJWebWithCountryCode, but the caller picks the open mode at index 7
        // (OptionAutoOpenURL 0 or OptionPassURL 1), and sysId takes index 10.
        NetworkManager.getInstance().sendRequest(NetworkDefine.AgentType.MarsAgent, 15,
                new String[]{categoryId, platformDevice, orderKind, language, key, productId, subfolder, passOpen + "", "", "", sysId});
    }

    /**
     * 進行交易, 主動開啟WEB
     */
    public static void DoPurchase(String categoryId, String key, String orderKind, String subfolder, String jsonStr) {
        String platformDevice = android.os.Build.BRAND + "_" + android.os.Build.MODEL;
        // Unlike StartUJWeb, the language here always comes from the SDK and cannot be overridden.
        String language = UjTools.LanguageCodeConverter(UjTools.GetSDKLanguage());
        // The field order differs from StartUJWeb: orderKind comes first and categoryId third,
        // with key at index 6 and the open mode at index 7.
        NetworkManager.getInstance().sendRequest(NetworkDefine.AgentType.MarsAgent, 15, new String[]{orderKind, platformDevice, categoryId, language, "", "3", key, OptionAutoOpenURL +"", subfolder, jsonStr});
    }

    /**
     * 進行交易, 主動開啟WEB
     *
     * @param countryCode: 國家代碼
     */
    public static void DoPurchaseWithCountryCode(String categoryId, String key, String orderKind, String subfolder, String jsonStr, String countryCode) {
        String platformDevice = android.os.Build.BRAND + "_" + android.os.Build.MODEL;
        String language = UjTools.LanguageCodeConverter(UjTools.GetSDKLanguage());
        // Sends the same ten fields as DoPurchase, plus countryCode at index 10.
        NetworkManager.getInstance().sendRequest(NetworkDefine.AgentType.MarsAgent, 15, new String[]{orderKind, platformDevice, categoryId, language, "", "3", key, OptionAutoOpenURL +"", subfolder, jsonStr, countryCode});
    }

    /**
     * 開啟取回帳號頁面
     */
    public static void OpenGetBackPanel() {
        FrameManager.getInstance().openFrame(1);
    }

	/**
	 * 關閉所有的panel
	 */
	public static void CloseAllPanell() {
		// Frame 0 with no data: the message that closes every open panel.
		FrameManager.getInstance().sendFrameMessage(0, null);
	}

    /**
     * 確認訂單資訊
     */
    private static boolean validateOrderInfo(String uid, String serverId, String character_id) {
        // All three empty counts as valid and is still sent; only a partial set is rejected. Every
        // argument must be non-null, since equals is called on each one.
        if( uid.equals("") && serverId.equals("") && character_id.equals("") ) {
            return true;
        }
        else if ( uid.equals("")        || serverId.equals("")   ||
                character_id.equals("") ) {
            UjLog.LogWarn("miss some character info");
            return false;
        }
        return true;
    }

}
