/*
 * Wraps one private SharedPreferences file as a singleton string store. init must run first with a
 * non-null Activity; until then saveData does nothing and getData returns null, and
 * saveDataInitState reports whether init has succeeded. The public key fields hold entry names for
 * callers to pass as the key argument.
 */
package com.mirevia.data.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class SaveData {

    private static volatile SaveData mInstance;

    public static synchronized SaveData getInstance() {
        if (mInstance == null) {
            synchronized (SaveData.class) {
                if (mInstance == null) {
                    mInstance = new SaveData();
                }
            }
        }
        return mInstance;
    }

    public String gaid = "hero_bdc_gaid";
    public String oaid = "hero_bdc_oaid";
    public String deviceInfo = "hero_bdc_device_info";
    public String appInstall = "hero_bdc_app_install";
    public String lastActiveTime = "hero_bdc_last_active_time";

    private SharedPreferences sharedPreferences = null;

    public void init(Activity activity) {
        try {
            if (activity == null) {
                MLog.error("SaveData", "初始化时传入的Activity为null，初始化失败");
                return;
            }
            // Uses the application context so the preferences object is not tied to the lifetime
            // of the Activity passed in.
            sharedPreferences = activity.getApplicationContext().getSharedPreferences("hero_new_bdc_sdk", Context.MODE_PRIVATE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean saveDataInitState() {
        return sharedPreferences != null;
    }

    public void saveData(String key, String value) {
        try {
            if (sharedPreferences == null) {
                MLog.error("SaveData", "当前SharedPreferences为null，本次保存数据失败");
                return;
            }
            // apply updates the in-memory value at once and writes to disk in the background, so a
            // following getData already sees the new value.
            sharedPreferences.edit().putString(key, value).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getData(String key) {
        try {
            if (sharedPreferences == null) {
                MLog.error("SaveData", "当前SharedPreferences为null，本次获取数据失败，直接返回null");
                return null;
            }
            // Returns null for a key that was never saved.
            return sharedPreferences.getString(key, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
