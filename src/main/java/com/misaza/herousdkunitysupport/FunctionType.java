package com.misaza.herousdkunitysupport;

/**
 * 支持的回调类型
 */

public enum FunctionType {
    /**
     * The declaration order fixes each constant's ordinal. Add new types at the end so existing
     * ordinals keep their values.
     */
    Init,// 初始化回调
    Login,// 登录回调
    Switch,// 切换账号回调
    Pay,// 支付回调
    Logout, // 注销回调
    ShowUserCenter,// 显示用户中心
    GetGaid,// 获取gaid
    GetOAID,// 获取oaid
    Share,// 分享
    OpenInnerBrowser,// 打开WebView
    ShowAdBanner,// 展示广告Banner
    ShowAdInterstialBanner,// 展示广告全屏Banner
    ShowAdVideo,// 激励视频
    GetGoogleSkuDetails,// 获取商品信息
    GetAppSetId,//获取 AppsetID
    GetAppsflyerOneLinkUrl,//获取Appsflyer一键链接
    GetIDEA,//获取 字符串格式的设备信息
    GetIDFV,//获取 idfv
    CpKickOffCallBackWith,//当CP拉活登录失败时
    ScreenShotCallBack,//截屏分享回调
    AccountCancel,//账号删除
    LoginInvalid,//登录失效
    AgreeProtocol,//同意协议
    AccountUnCanncel,//账号取消注销
    TrackDataCallBack,//是否需要获取自定义数据上报事件
    GlobalBindStateCallBack, //是否需要返回全平台关联状态
    GlobalBindAccountCallBack, //是否需要返回全平台关联帐号
    AdPlayCallBack, //广告播放状态回调
    Exit,//退出游戏
    setProxyAppsFlyerConversionListener, // 代理HAS SDK 替unity接收 AppsFlyerConversionListener 回调
    OpenInnerBrowserNew, // 替代 OpenInnerBrowser

}
