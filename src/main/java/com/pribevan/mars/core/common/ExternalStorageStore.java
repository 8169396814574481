/*
 * Persists serialized objects as one file per key under a "pribevan" folder in external storage,
 * inside a subfolder named after the part of MarsSettings.marsVersion before its first dot.
 * writeData and readData both refuse to run when scoped storage is in use, when the version has no
 * dot, or when storage permission is missing. Both derive the same file name by Base64-encoding
 * the project-prefixed key and stripping symbol characters. Writes also fill an in-memory cache
 * that reads consult first, so a value written in this process comes back without touching the
 * disk.
 */
package com.pribevan.mars.core.common;

import android.Manifest;
import android.os.Environment;

import com.pribevan.mars.core.common.utils.Base64Kit;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.common.utils.UjTools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.StreamCorruptedException;
import java.util.HashMap;

import com.pribevan.mars.MarsSettings;

public class ExternalStorageStore {
    private static ExternalStorageStore instance = null;
    /**
     * Static but assigned by the constructor; for a version "12.4" it becomes "12".
     */
    private static String projectName = "";

    /**
     * True only once projectName has been parsed; both public methods bail out while it is false.
     */
    private boolean ready = false;
    /**
     * Keyed by the derived file name, not the caller's key, and holds the written object itself.
     */
    private HashMap<String, Object> cache;

    public ExternalStorageStore()
    {
        try {
            cache = new HashMap<>();

            String version = MarsSettings.marsVersion;
            int index = version.indexOf(".");

            // A version with no dot, such as "12", gives index -1 and leaves the store permanently
            // not ready.
            if(index == -1){
                ready = false;
                UjLog.LogErr("MarsDefine.VERSION parse error.", true);
                return;
            }

            projectName = version.substring(0, index);
            ready = true;

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static ExternalStorageStore getInstance() {
        if(instance == null){
            instance = new ExternalStorageStore();
        }
        return instance;
    }

    public void writeData(String key_name, Object value){

        if (UjTools.IsUseScopedStorage()) {
            UjLog.LogWarn("[SystemSetting WriteData] : This operate is not allowed in Android 11 or newer, because system is used scoped storage.");
            return;
        }

        if(!ready) {
            UjLog.LogErr("Project name error, not ready.");
            return;
        }

        if(!PermissionManager.Instance().CheckPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
            UjLog.LogErr("Write storage permission denied");
            return;
        }

        // Must stay identical to the derivation in readData, or files written here can no longer
        // be found; removing "/" keeps the name a single path segment, and removing "=" drops the
        // padding.
        key_name = Base64Kit.Encode((projectName + "_" + key_name).getBytes());
        key_name = key_name.replace("+", "");
        key_name = key_name.replace("-", "");
        key_name = key_name.replace("/", "");
        key_name = key_name.replace("_", "");
        key_name = key_name.replace("=", "");

        // Cached before the disk write, so readData in this process returns the value even if the
        // write below fails.
        cache.put(key_name, value);

        String folder = Environment.getExternalStorageDirectory().toString()+ File.separator + "pribevan";
        String projectFolder = folder + File.separator + projectName;
        String filePath = projectFolder + File.separator + key_name;
        UjLog.LogInfo("UJ write data, folder path = > " + projectFolder + ", file path => " + filePath);
        try{
            File rootDir = new File(folder);
            File projectDir = new File(projectFolder);
            File file = new File(filePath);

            // mkdir creates one level only, so the root folder is made first to give the project
            // folder an existing parent.
            if(!rootDir.exists()){
                rootDir.mkdir();
            }

            if(!projectDir.exists()){
                projectDir.mkdir();
            }

            // value must be Serializable; otherwise writeObject throws an IOException, which is
            // caught and printed below.
            try (FileOutputStream fs = new FileOutputStream(file);
                 ObjectOutputStream os = new ObjectOutputStream(fs)) {
                os.writeObject(value);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public Object readData(String key_name) {

        if (UjTools.IsUseScopedStorage()) {
            UjLog.LogWarn("[SystemSetting ReadData] : This operate is not allowed in Android 11 or newer, because system is used scoped storage.");
            return null;
        }

        if(!ready) {
            UjLog.LogErr("Project name error, not ready.");
            return null;
        }

        if(!PermissionManager.Instance().CheckPermission(Manifest.permission.READ_EXTERNAL_STORAGE)){
            UjLog.LogErr("Read storage permission denied");
            // Permission denial returns the string "-1" instead of null, so callers can tell it
            // apart from missing or unreadable data.
            return "-1";
        }

        key_name = Base64Kit.Encode((projectName + "_" + key_name).getBytes());
        key_name = key_name.replace("+", "");
        key_name = key_name.replace("-", "");
        key_name = key_name.replace("/", "");
        key_name = key_name.replace("_", "");
        key_name = key_name.replace("=", "");

        String folder = Environment.getExternalStorageDirectory().toString()+ File.separator + "pribevan";
        String projectFolder = folder + File.separator + projectName;
        String filePath = projectFolder + File.separator + key_name;
        UjLog.LogInfo("UJ read data, folder path = > " + projectFolder + ", file path => " + filePath);
        try{

            // A cache hit skips both the existence check and deserialization.
            if(cache.containsKey(key_name))
                return cache.get(key_name);

            File file = new File(filePath);

            if(!file.exists()){
                UjLog.LogErr("SystemData Read error. path => " + filePath);
                return null;
            }

            // Any app with storage permission can replace this file: only the classes that writeData stores are read.
            try (FileInputStream fs = new FileInputStream(file);
                 ObjectInputStream os = new ObjectInputStream(fs) {
                     @Override
                     protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                         // Every class descriptor in the stream passes through here, including
                         // those of values nested inside a SystemData or HashMap; a stored
                         // Integer, for example, is rejected, and the read ends in the IOException
                         // branch returning null.
                         if (!desc.getName().equals(SystemData.class.getName()) && !desc.getName().equals(HashMap.class.getName())) {
                             throw new InvalidClassException(desc.getName(), "not stored by ExternalStorageStore");
                         }
                         return super.resolveClass(desc);
                     }
                 }) {
                return os.readObject();
            }
        } catch (StreamCorruptedException e) {
            // StreamCorruptedException is an IOException, so it has to be caught before the
            // general branch; it covers files that are not object streams.
            e.printStackTrace();
            return null;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // Reached if the file disappears between the exists check and opening it, and is
            // reported like a permission failure.
            return "-1";
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }
}
