/*
 * Keeps the device's advertising id in a lazily created shared helper, mirrored between the
 * "mars_aaid" preference and the "SYS_mars_aaid" system setting. Creating the helper copies the
 * system setting into an empty preference and starts a background read of the id. The read's
 * result is stored on the main thread, and that is the only place tracking becomes allowed. When
 * the device limits ad tracking, the read wipes both stored copies and drops the shared instance,
 * so the next getInstance starts over. reset and syncAdvertisingId touch the stored ids only when
 * the storage permissions are granted.
 */
package com.pribevan.mars.core.common.utils;

import android.Manifest;
import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.common.SharedPrefs;
import com.pribevan.mars.core.common.PermissionManager;
import com.pribevan.mars.core.common.SystemSetting;

import java.io.IOException;

public class AdvertisingIdHelper {
    private static AdvertisingIdHelper instance = null;
    /**
     * Both must be granted before reset clears the stored ids or syncAdvertisingId copies between
     * the preference and the system setting.
     */
    private static String[] requiredPermissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Empty until a background read succeeds; getAdvertisingId uses it only as the default passed
     * for the stored preference.
     */
    private String advertisingId = "";
    private boolean adTrackingAllowed = false;

    public static AdvertisingIdHelper getInstance(){
        // instance is set back to null by reset and by a read that finds tracking limited; the
        // next call then builds a fresh helper, which starts another read.
        if(instance == null){
            instance = new AdvertisingIdHelper();
        }
        return instance;
    }

    public AdvertisingIdHelper() {
        // Seeds the preference only when it is empty; a preference that already holds an id is
        // left alone even if the system setting differs, which syncAdvertisingId settles.
        if (SharedPrefs.getInstance().getString("mars_aaid", "").equals("")) {
            if (!SystemSetting.getInstance().getValue("SYS_mars_aaid").equals("")) {
                SharedPrefs.getInstance().setString("mars_aaid", SystemSetting.getInstance().getValue("SYS_mars_aaid"));
            }
        }
        // Read at each start, a kept id too: whether tracking is allowed is the player's choice of now.
        new AdvertisingIdTask().execute(new String[0]);
    }

    public void reset(){
        // Both are cleared before the permission check, so without permission the singleton is
        // still dropped while both stored ids stay.
        advertisingId = "";
        instance = null;
        boolean isAllowed = PermissionManager.Instance().CheckPermissions(requiredPermissions);
        if (!isAllowed) {
            return ;
        }
        SystemSetting.getInstance().setValue("SYS_mars_aaid", "");
        SharedPrefs.getInstance().setString("mars_aaid", "");
        // This task belongs to the dropped instance: its result sets that instance's fields, but
        // the id it writes to the preference is what the next instance's getAdvertisingId returns.
        new AdvertisingIdTask().execute(new String[0]);
    }

    public boolean isAdTrackingAllowed(){
        return adTrackingAllowed;
    }

    public String getAdvertisingId(){
        // Clearing the login info clears the stored copy; the id read this run stays the device's id.
        return SharedPrefs.getInstance().getString("mars_aaid", advertisingId);
    }

    public void syncAdvertisingId() {
        boolean isAllowed = PermissionManager.Instance().CheckPermissions(requiredPermissions);
        if (!isAllowed) {
            return ;
        }
        // The system setting wins: system "abc" with a preference of "" or "xyz" makes the
        // preference "abc"; an empty system setting is filled from a non-empty preference; equal
        // or both-empty values change nothing.
        if (!SystemSetting.getInstance().getValue("SYS_mars_aaid").equals("") && SharedPrefs.getInstance().getString("mars_aaid", "").equals(SystemSetting.getInstance().getValue("SYS_mars_aaid")) == false) {
            SharedPrefs.getInstance().setString("mars_aaid", SystemSetting.getInstance().getValue("SYS_mars_aaid"));
        } else if (SystemSetting.getInstance().getValue("SYS_mars_aaid").equals("") && SharedPrefs.getInstance().getString("mars_aaid", "").equals("") == false) {
            SystemSetting.getInstance().setValue("SYS_mars_aaid", SharedPrefs.getInstance().getString("mars_aaid", ""));
        }
    }
    /**
     * Raw AsyncTask: doInBackground runs fetchAdvertisingId off the main thread and onPostExecute
     * hands its string to storeAdvertisingId on the main thread.
     */
    private class AdvertisingIdTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] objects) {
            // The cast holds only because execute is always given a String[] as the whole varargs
            // array; fetchAdvertisingId never reads the parameters.
            return fetchAdvertisingId((String[])objects);
        }

        @Override
        protected void onPostExecute(Object id) {
            storeAdvertisingId((String)id);
        }

        protected String fetchAdvertisingId(String... params) {
            String id = "";

            try {
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(MarsMain.Instance().GetContext());

                boolean isLAT = adInfo.isLimitAdTrackingEnabled();
                // On limited tracking the returned id stays "", so storeAdvertisingId returns
                // early and adTrackingAllowed stays false; dropping instance makes the next
                // getInstance start a fresh read.
                if(isLAT){
                    adTrackingAllowed = false;
                    advertisingId = "";
                    instance = null;
                    // The player opted out: the id kept from before is served no more.
                    SharedPrefs.getInstance().setString("mars_aaid", "");
                    SystemSetting.getInstance().setValue("SYS_mars_aaid", "");
                }else{
                    id = adInfo.getId();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (GooglePlayServicesNotAvailableException e) {
                e.printStackTrace();
            } catch (GooglePlayServicesRepairableException e) {
                e.printStackTrace();
            } catch(Exception e){
                e.printStackTrace();
            }
            return id;
        }

        protected void storeAdvertisingId(String id) {
            if(id.equals("")){
                return;
            }
            advertisingId = id;
            SharedPrefs.getInstance().setString("mars_aaid", advertisingId);
            // Allowed only once the id is kept: while tracking is allowed, GetDeviceID takes this id.
            adTrackingAllowed = true;
        }
    }
}
