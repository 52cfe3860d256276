/*
 * Exposes a flat set of show, availability, entrance, float-view, share, server-address and
 * debug-mode calls behind a lazily created singleton. Most methods pass their arguments unchanged
 * to a method on the object returned by f.c() and return its result, so the behaviour lives there;
 * this class holds no state besides its own instance. getVersionName and getVersionCode return
 * constants, and isClubAvailable, isPrayAvailable and isShopAvailable return true without
 * delegating.
 */
package com.torsato;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.torsato.utils.f;
import com.ultrasdk.bean.ShareInfo;
import com.ultrasdk.listener.IShareListener;

/**
 * Android BlocSdk 独立抽出来
 */
public class BlocSdk {

    private static final String TAG = "frameLib.BlocSdk";

    /**
     * volatile makes the instance written inside the synchronized block visible to threads that
     * read it in the unsynchronized first check.
     */
    private static volatile BlocSdk mInstance;

    /**
     * Private, so getInstance is the only way to obtain an instance.
     */
    private BlocSdk() {
    }

    /**
     * 获取BlocSdk实例
     */
    public static BlocSdk getInstance() {
        // Checked once without the lock so later calls skip synchronization, then again under the
        // lock so two threads racing on first use create only one instance.
        if (mInstance == null) {
            synchronized (BlocSdk.class) {
                if (mInstance == null) {
                    mInstance = new BlocSdk();
                }
            }
        }
        return mInstance;
    }

    /**
     * 初始化
     *
     * @param activity Activity
     */
    public void initBlocSdk(Activity activity) {
        // Only forwards the activity; this class tracks no initialized state, so nothing here
        // stops other calls from running before it.
        f.c().h(activity);
    }

    /**
     * 初始化悬浮 Bloc，类型默认为 "phone"
     *
     * @param activity Activity
     */
    public void initFloatView(Activity activity, int x, int y, int direction) {
        // Makes the same call as the overload below with type fixed to "phone"; x, y and direction
        // are passed through unchanged.
        f.c().i(activity, "phone", x, y, direction);
    }

    /**
     * 初始化悬浮 Bloc
     *
     * @param activity     Activity
     * @param type         悬浮 Bloc 类型
     */
    public void initFloatView(Activity activity, String type, int x, int y, int direction) {
        f.c().i(activity, type, x, y, direction);
    }

    /**
     * 获取当前版本
     *
     * @return 当前版本
     */
    public String getVersionName() {
        return "5.0.0.07";
    }


    /**
     * 获取当前版本号
     */
    public int getVersionCode() {
        return 50007;
    }

    /**
     * 获取版本描述
     */
    public String getVersionDesc() {
        return getVersionName() + "_" + getVersionCode() + "_20250224_1456";
    }

    /**
     * 隐藏 Bloc
     *
     * @param activity Activity
     */
    public void hideFloatView(Activity activity) {
        // Hiding and showing go to separate delegate methods, and no visibility state is kept
        // here.
        f.c().g(activity);
    }


    /**
     * 显示 Bloc
     *
     * @param activity Activity
     */
    public void showFloatView(Activity activity) {
        f.c().T(activity);
    }


    /**
     * 显示-手机绑定界面
     *
     * @param activity Activity
     */
    public void showBindPhoneFloat(Activity activity) {
        f.c().P(activity);
    }


    /**
     * 隐藏-手机绑定界面
     *
     * @param activity Activity
     */
    public void hideBindPhoneFloat(Activity activity) {
        f.c().f(activity);
    }

    /**
     * 判断该入口是否开启
     */
    public boolean isShowEntrance(Context context, String apiName) {
        // isShowEntrance, showEntrance and isShowRedPot all take the same apiName string and pass
        // it through unchanged.
        return f.c().u(context, apiName);
    }

    /**
     * 打开入口
     */
    public void showEntrance(Activity activity, String apiName) {
        f.c().R(activity, apiName);
    }

    /**
     * 打开入口
     */
    public void showEntrance(Activity activity, String apiName, String extras) {
        f.c().S(activity, apiName, extras);
    }

    /**
     * 判断该入口是否显示红点
     */
    public boolean isShowRedPot(Context context, String apiName) {
        return f.c().v(context, apiName);
    }

    /**
     * 显示俱乐部
     *
     * @param activity Activity
     */
    public void showClub(Activity activity) {
        Log.d(TAG, "showClub");
        f.c().Q(activity);
    }

    /**
     * 显示攻略
     *
     * @param activity Activity
     */
    public void showStrategy(Activity activity) {
        f.c().c0(activity);
    }


    /**
     * 显示活动
     *
     * @param activity Activity
     */
    public void showActivity(Activity activity) {
        f.c().O(activity);
    }

    /**
     * 显示祈愿
     *
     * @param activity Activity
     */
    public void showPray(Activity activity) {
        Log.d(TAG, "showPray");
        f.c().W(activity);
    }


    /**
     * 显示赛事
     *
     * @param activity Activity
     */
    public void showMatch(Activity activity) {
        f.c().U(activity);
    }


    /**
     * 显示商城
     *
     * @param activity Activity
     */
    public void showShop(Activity activity) {
        Log.d(TAG, "showShop");
        f.c().b0(activity);
    }


    /**
     * 显示小游戏
     *
     * @param activity Activity
     */
    public void showMinGame(Activity activity) {
        f.c().V(activity);
    }


    /**
     * 显示拉新
     *
     * @param activity Activity
     */
    public void showPullNew(Activity activity) {
        f.c().a0(activity);
    }

    /**
     * 制作中心之繁星奖励
     */
    public void showProduceAward(Activity activity) {
        f.c().X(activity);
    }

    /**
     * 制作中心之制作论坛
     */
    public void showProduceForum(Activity activity) {
        f.c().Y(activity);
    }

    /**
     * 制作中心之LoFi音专区
     */
    public void showProduceZone(Activity activity) {
        f.c().Z(activity);
    }

    /**
     * 分享
     */
    @Deprecated
    public void share(final Activity activity, final ShareInfo shareInfo, boolean isScreenShot, int sharePoint, IShareListener shareListener) {
        // Deprecated, but still forwards every argument, including the listener, unchanged.
        f.c().N(activity, shareInfo, isScreenShot, sharePoint, shareListener);
    }

    /**
     * 是否可以显示俱乐部
     *
     * @return true:可以显示，false：不显示
     */
    public boolean isClubAvailable(Activity activity) {
        Log.d(TAG, "isClubAvailable");
        // Returns true whatever the activity, without consulting f.c(); the call is only logged.
        return true;
    }

    /**
     * 是否可以显示攻略
     *
     * @return true:可以显示，false：不显示
     */
    public boolean isStrategyAvailable(Activity activity) {
        // Unlike the club, pray and shop checks, this one asks f.c() for its answer.
        return f.c().w(activity);
    }


    /**
     * 是否可以显示活动
     *
     * @return true:可以显示，false：不显示
     */
    public boolean isActivityAvailable(Activity activity) {
        return f.c().j(activity);
    }

    /**
     * 是否可以显示祈愿
     *
     * @return true:可以显示，false：不显示
     */
    public boolean isPrayAvailable(Activity activity) {
        Log.d(TAG, "isPrayAvailable");
        // Like isClubAvailable, returns true unconditionally after logging.
        return true;
    }

    /**
     * 是否可以显示赛事
     *
     * @return true:可以显示，false：不显示
     */
    public boolean isMatchAvailable(Activity activity) {
        return f.c().m(activity);
    }

    /**
     * 是否可以显示商店
     *
     * @return true:可以显示，false：不显示
     */
    public boolean isShopAvailable(Activity activity) {
        Log.d(TAG, "isShopAvailable");
        // Like isClubAvailable, returns true unconditionally after logging.
        return true;
    }

    /**
     * 是否可以显示小游戏
     *
     * @return true:可以显示，false：不显示
     */
    public boolean isMinGameAvailable(Activity activity) {
        return f.c().n(activity);
    }

    /**
     * 是否可以显示拉新
     *
     * @return true:可以显示，false：不显示
     */
    public boolean isPullNewAvailable(Activity activity) {
        return f.c().s(activity);
    }

    /**
     * 是否可以显示制作中心之繁星奖励
     */
    public boolean isProduceAwardAvailable(Activity activity) {
        return f.c().p(activity);
    }

    /**
     * 是否可以显示制作中心之制作论坛
     */
    public boolean isProduceForumAvailable(Activity activity) {
        return f.c().q(activity);
    }

    /**
     * 是否可以显示制作中心之LoFi音专区
     */
    public boolean isProduceZoneAvailable(Activity activity) {
        return f.c().r(activity);
    }

    /**
     * 设置服务器地址
     */
    public void setServerUrl(String[] addresses) {
        // This class neither copies nor checks the array before handing it over.
        f.c().M(addresses);
    }

    /**
     * 获取服务器地址
     */
    public String[] getServerUrl() {
        // Returns the delegate's array as received, with no copy made here.
        return f.c().e();
    }

    /**
     * 设置是否强制关闭Float
     */
    public void setIsForbidFloat(boolean isForbidFloat) {
        f.c().K(isForbidFloat);
    }

    /**
     * 设置BlocSdk调式模式
     *
     * @param debug 是否为调式模式
     */
    public void setBlocDebugMode(boolean debug) {
        f.c().J(debug);
    }

    /**
     * 获取BlocSdk调式模式
     *
     * @return 返回是否为调式模式
     */
    public boolean getBlocDebugMode() {
        // Read through f.c(), as setBlocDebugMode writes through it; this class keeps no copy of
        // the flag.
        return f.c().b();
    }
}
