/*
 * A single operation run against one registered plugin callback.
 */
package com.mirevia.data.util;

import com.mirevia.data.callback.PluginCallBack;

/**
 * 对每个已注册插件执行的操作
 */
public interface PluginCallbackAction {
    void apply(PluginCallBack pluginCallBack);
}
