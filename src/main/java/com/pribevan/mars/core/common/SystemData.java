/*
 * Serializable key-value container that stores an encoded device serial under the reserved key
 * "check". It returns stored values only while that entry decodes back to the serial field kept
 * beside it. put refuses the reserved key, and get returns null for every key once the check
 * fails.
 */
package com.pribevan.mars.core.common;

import android.os.Build;

import com.pribevan.mars.MarsSettings;
import com.pribevan.mars.core.common.utils.TokenCodec;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.common.utils.UjTools;

import java.io.Serializable;
import java.util.HashMap;

public class SystemData implements Serializable {

    private String serial = "";
    private HashMap<Object, Object> data = new HashMap<>();

    public SystemData() {
        serial = Build.SERIAL;
        UjLog.LogInfo("[Debug] Build Serial : " + serial);
        // A serial reported as "unknown" is replaced by a generated device ID only when the
        // setting is enabled.
        if (MarsSettings.replaceUnknownSerial && serial.equals("unknown")) {
            serial = UjTools.GetUniqueUIDForDevice();
            UjLog.LogInfo("[Debug] Change Serial : " + serial);
        }
        data.put("check", TokenCodec.encode(serial, "MARS"));
    }

    public void put(Object key, Object value) {
        // Only keys whose class is exactly String are screened; a null key throws
        // NullPointerException here.
        if (key.getClass().equals(String.class)) {
            String name = (String) key;
            if (name.equals("check")) {
                UjLog.LogErr("Mars Err, Invalid key [" + name + "]");
                return;
            }
        }
        data.put(key, value);
    }

    public Object get(Object key) {
        if (!verifyCheck())
            return null;

        // A key stored with a null value and an absent key both return null.
        return (data.containsKey(key)) ? data.get(key) : null;
    }


    private boolean verifyCheck() {
        Object checkKey = data.get("check");
        if (checkKey == null)
            return false;

        if (checkKey.getClass().equals(String.class)) {
            String decodeStr = TokenCodec.decode((String) checkKey, "MARS");
            // The check compares against the serial field serialized along with the data, so both
            // must survive deserialization unchanged.
            if (decodeStr.equals(serial))
                return true;
        }

        UjLog.LogErr("SystemData check invalid");
        return false;
    }
}
