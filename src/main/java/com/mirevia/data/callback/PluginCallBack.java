/*
 * Declares the events a registered plugin receives; as DataUtilTest shows, PluginHandle passes
 * each of its plugin calls to the matching method of every registered plugin.
 */
package com.mirevia.data.callback;

/**
 * 插件回调，由插件实现并通过 PluginHandle 注册
 */
public interface PluginCallBack {

    void init(boolean isHeroActions);

    void onLogin(String userId, String action);

    void onLogout();

    void onTrack(String eventName);

    void onUsed(String eventName, String info);

    void setOAID(String oaid);

    void setGaid(String gaid);

    void logUploadSuccess(boolean isStart);
}
