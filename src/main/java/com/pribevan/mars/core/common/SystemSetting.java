/*
 * Keeps a string map (SystemData) on external storage through ExternalStorageStore, under one
 * fixed store key, with each entry keyed by service environment and the part of the Mars version
 * before its first dot. getInstance makes the single instance, whose constructor fills the shared
 * static prefix, version and storage flags, then loads the map; while the map is still null, every
 * call tries the load again. setValue and getValue run the same guards in the same order and
 * quietly give up at the first that fails: scoped storage in use, no map, storage not mounted,
 * version not parsed. Values pass through TokenCodec with "MARS" when written and when read, and
 * each write saves the whole map back.
 */
package com.pribevan.mars.core.common;

import android.os.Environment;

import com.pribevan.mars.MarsSettings;
import com.pribevan.mars.core.common.utils.TokenCodec;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.common.utils.UjTools;

// 使用可寫的外部儲存裝置保存與 App 反安裝後仍然可以重複讀取的資料。
public class SystemSetting
{
    private static SystemSetting instance = null;
    private static  String dataKey= "2bj4yvmp4";
    private static String versionName = "";
    private static String keyPrefix = "";
    private static boolean versionValid = false;
    private static boolean storageReady = false;
    private static SystemData data = null;

    public static SystemSetting getInstance() {
        if (instance == null) {
            instance = new SystemSetting();
        }
        if(data == null) {
            // The store's answer picks one of three cases: null means nothing is saved yet, "-1"
            // means access was refused, and anything else is the saved map.
            Object obj = ExternalStorageStore.getInstance().readData(dataKey);
            if(obj == null) {
                // 創建類實例
                UjLog.LogInfo("New SystemData");
                data = new SystemData();
            }
            else if (obj == "-1"){
                // 沒取得存取權，無法取代檔案
                UjLog.LogInfo("SystemData permission denied");
                // Left null so the next getInstance call tries the read again; until then setValue
                // and getValue stop at their data check.
                data = null;
            }
            else {
                // 取得序列化資料
                data = (SystemData)obj;
                UjLog.LogInfo("Get SystemData From Serializable Data");
            }
        }
        return instance;
    }

    public SystemSetting ()
    {

        try
        {
            String prefix = MarsSettings.serviceEnvironment;
            // A null or empty environment gives no prefix; "dev" gives "dev-".
            keyPrefix = ((prefix != null && !prefix.equals(""))? prefix + "-" : "");

            String version = MarsSettings.marsVersion;
            int dotPos = version.indexOf(".");
            if (dotPos == -1)
            {
                // Returns before the storage check, so this call sets neither versionValid nor
                // storageReady to true, and later gets and sets return early.
                versionValid = false;
                UjLog.LogErr("MarsDefine.VERSION parse error.", true);
                return;
            }

            // 測試外部儲存器
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) { //可寫入
                UjLog.LogInfo("External storage get.");
                storageReady = true;
            }

            // Keeps the text before the first dot: "3.2.1" gives "3", so entries saved while the
            // version is 3.x are not found once it becomes 4.x.
            versionName = version.substring(0, dotPos);
            versionValid = true;

            UjLog.LogInfo("SystemSetting Mars Version Name (Non Number) => " + versionName);
        }
        catch (Exception ex)
        {
            // A failure such as a null marsVersion is only printed, and the flags keep their
            // earlier values.
            ex.printStackTrace();
        }
    }

    public void setValue (String key, String value)
    {
        // 在手机储存权限上可用的权限也发生了改变，新系统采用了Scoped Storage特性，
        // 强制要求应用使用标准API如MediaStore或Storage Access Framework（SAF）来访问项目外的目录、多媒体内容时。
        if(UjTools.IsUseScopedStorage()) {
            UjLog.LogWarn("[SystemSetting SetValue] : This operate is not allowed in Android 11 or newer, because system is used scoped storage.");
            return;
        }

        if (data == null) {
            UjLog.LogWarn("_data = null");
            return;
        }
        if (!storageReady) {
            UjLog.LogWarn("external storage not ready.");
            return;
        }

        if (!versionValid)
        {
            UjLog.LogErr("SytemSetting  not ready.");
            return;
        }

        String encodeValue = TokenCodec.encode(value, "MARS");
        // With environment "dev", version "3.2.1" and key "uid", this gives "dev-3_uid".
        String saveKey = keyPrefix + versionName + "_" + key;
        UjLog.LogInfo("SystemSetting Key => " + saveKey + ", Set Value => " + encodeValue);
        data.put(saveKey, encodeValue);
        // Writes the whole map, not just the changed entry, on every call.
        ExternalStorageStore.getInstance().writeData(dataKey, data);
    }

    public String getValue (String key)
    {
        // 在手机储存权限上可用的权限也发生了改变，新系统采用了Scoped Storage特性，
        // 强制要求应用使用标准API如MediaStore或Storage Access Framework（SAF）来访问项目外的目录、多媒体内容时。
        if(UjTools.IsUseScopedStorage()) {
            UjLog.LogWarn("[SystemSetting GetValue] : This operate is not allowed in Android 11 or newer, because system is used scoped storage.");
            return "";
        }

        if (data == null)
        {
            UjLog.LogWarn("_data = null");
            return "";
        }
        if (!storageReady) {
            UjLog.LogWarn("external storage not ready.");
            return "";
        }

        if (!versionValid)
        {
            UjLog.LogErr("SytemSetting not ready.");
            return "";
        }

        String saveKey = keyPrefix + versionName + "_" + key;
        Object obj = data.get(saveKey);
        // A missing key and every failed guard above all yield "", so callers cannot tell them
        // apart.
        String output = "";
        if (obj != null)
            output = obj.toString();

        // Only non-empty stored text is decoded, using the same "MARS" argument that setValue
        // encoded with.
        if (!output.equals(""))
        {
            return TokenCodec.decode(output, "MARS");
        }

        return output;
    }
}
