package com.misaza.herousdkunitysupport;

/**
 * 适配 Unity 的 Listener
 */
public interface IUnityListener {
    /**
     * Unity 的回调
     *
     * @param method   回调函数
     * @param code     回调码
     * @param jsonData 回调信息
     */
    void UnityCallBack(String method, int code, String jsonData);
}
