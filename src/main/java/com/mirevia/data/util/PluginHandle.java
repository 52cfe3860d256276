/*
 * Keeps a registry of plugin callbacks keyed by plugin name and broadcasts SDK events to them.
 * Registration, removal and the plugin* broadcasts are instance methods, but the map is static, so
 * it is shared by every instance, including any made with the public constructor. Each broadcast
 * wraps one PluginCallBack method in a lambda and hands it to forEachPluginCallBack, which applies
 * it to each registered callback in turn.
 */
package com.mirevia.data.util;

import android.text.TextUtils;

import com.mirevia.data.callback.PluginCallBack;

import java.util.HashMap;
import java.util.Map;

/**
 * 单例类
 * 主要是用来保存所有注册的插件回调
 */
public class PluginHandle {

    private static volatile PluginHandle mInstance;

    public static synchronized PluginHandle getInstance() {
        if (mInstance == null) {
            synchronized (PluginHandle.class) {
                if (mInstance == null) {
                    mInstance = new PluginHandle();
                }
            }
        }
        return mInstance;
    }

    public PluginHandle() {
    }

    /**
     * HashMap gives no iteration order, so plugins receive a broadcast in no fixed order.
     */
    private static Map<String, PluginCallBack> pluginCallBackMap = new HashMap<>();

    public void setPluginCallback(String pluginName, PluginCallBack pluginCallBack) {
        try {
            // A null callback is rejected before anything is stored, so this method never puts a
            // null value into the map.
            if (pluginCallBack == null) {
                MLog.error("注册插件为null：", pluginName + " 注册插件时请勿传入空值。");
                return;
            }
            MLog.info("注册插件：", pluginName);
            // A second registration under the same name replaces the first: the old entry is
            // removed and the new one stored, with an error logged to flag the duplicate.
            if (pluginCallBackMap.containsKey(pluginName)) {
                pluginCallBackMap.remove(pluginName);
                MLog.error("重复注册插件：", pluginName + " 已移除旧插件，保留本次新注册插件。");
            }
            pluginCallBackMap.put(pluginName, pluginCallBack);
            MLog.info("注册插件成功：", pluginName);
        } catch (Exception e) {
            MLog.error("setPluginCallback", "接口发生异常");
            e.printStackTrace();
        }
    }

    public void removePluginCallback(String pluginName) {
        try {
            // Null and empty names are rejected via TextUtils.isEmpty; an unknown name only logs
            // an error and changes nothing.
            if (TextUtils.isEmpty(pluginName)) {
                MLog.error("移除插件：", " 移除插件时请勿传入空值。");
                return;
            }
            if (pluginCallBackMap.containsKey(pluginName)) {
                pluginCallBackMap.remove(pluginName);
                MLog.success("成功移除注册插件：", pluginName);
            } else {
                MLog.error("未注册过插件：", pluginName);
            }
        } catch (Exception e) {
            MLog.error("removePluginCallback", "接口发生异常");
            e.printStackTrace();
        }
    }

    public void removeAllPluginCallback() {
        try {
            // The count is logged before clear, so it shows how many plugins are being dropped.
            MLog.info("开始移除所有注册插件，当前注册插件数量：", pluginCallBackMap.size() + "");
            pluginCallBackMap.clear();
            MLog.success("成功移除所有注册插件", "");
        } catch (Exception e) {
            MLog.error("removeAllPluginCallback", "接口发生异常");
            e.printStackTrace();
        }
    }

    public void pluginInit(boolean isHeroActions) {
        forEachPluginCallBack(pluginCallBack -> pluginCallBack.init(isHeroActions));
    }

    public void pluginOnLogin(String userId, String action) {
        forEachPluginCallBack(pluginCallBack -> pluginCallBack.onLogin(userId, action));
    }

    public void pluginOnLogout() {
        forEachPluginCallBack(PluginCallBack::onLogout);
    }

    public void pluginOnTrack(String eventName) {
        forEachPluginCallBack(pluginCallBack -> pluginCallBack.onTrack(eventName));
    }

    public void pluginOnUsed(String eventName, String info) {
        forEachPluginCallBack(pluginCallBack -> pluginCallBack.onUsed(eventName, info));
    }

    public void pluginSetOAID(String oaid) {
        forEachPluginCallBack(pluginCallBack -> pluginCallBack.setOAID(oaid));
    }

    public void pluginSetGaid(String gaid) {
        forEachPluginCallBack(pluginCallBack -> pluginCallBack.setGaid(gaid));
    }

    public void pluginFirstLogUploadSuccess(boolean isStart) {
        forEachPluginCallBack(pluginCallBack -> pluginCallBack.logUploadSuccess(isStart));
    }

    private void forEachPluginCallBack(PluginCallbackAction action) {
        try {
            // The try wraps the whole loop, so an exception from one callback ends this broadcast
            // and the plugins not yet reached are not called for this event.
            for (String pluginName : pluginCallBackMap.keySet()) {
                PluginCallBack pluginCallBack = pluginCallBackMap.get(pluginName);
                if (pluginCallBack != null) {
                    action.apply(pluginCallBack);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
